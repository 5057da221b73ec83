/*
 * Shows a panel where the user types a channel number with remote digit keys, looks up the
 * matching channel after each digit, and starts it on Enter or after three seconds without input.
 * A worker thread posts a message every 100 ms to a main-looper handler. That handler runs
 * playTimer against nStartTime, which key handling refreshes and showControl(false) resets to -1.
 * Visibility is read from the view's alpha, so isVisibleChannel, showControl and dispatchKeyEvent
 * all rely on alpha being exactly 0 when the panel is hidden. channelList holds the current match
 * and is rebuilt on every change to the typed digits.
 */
package ag.a24h._leanback.playback.controls;

import ag.a24h.R;
import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NumberChannelsFragment extends Base24hFragment {
    protected static final String TAG = "NumberChannelsFragment";
    private ScheduledExecutorService  myScheduledExecutorService;
    /**
     * Bound to the main looper, so playTimer and the view changes it makes run on the UI thread
     * even though messages are sent from the executor's worker thread.
     */
    private final Handler monitorHandler =  new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            playTimer();
        }
    };

    /**
     * Time of the last relevant key-down in milliseconds; -1 means nothing is pending, and
     * playTimer then returns at once.
     */
    private long                      nStartTime = -1;
    private TextView                  channelNumber;
    private TextView                  channelName;
    private ImageView                 rlButtonLeft;
    /**
     * Channel matching the typed digits, or null when the text is empty or nothing matches; play
     * and playTimer only start playback when it is non-null.
     */
    private ChannelList               channelList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_number_channels, container, false);
        init();

        //создаем все объекты для работы
        rlButtonLeft = (ImageView) mMainView.findViewById(R.id.channel_image);
        channelNumber = (TextView) mMainView.findViewById(R.id.channel_number);
        channelName = (TextView) mMainView.findViewById(R.id.channel_name);

        // ticks every 100 ms on the main thread to check the input timeout
        if (myScheduledExecutorService != null) myScheduledExecutorService.shutdownNow();
        // The previous executor is stopped first, so a repeated onCreateView leaves only one
        // ticker posting messages.
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        myScheduledExecutorService.scheduleWithFixedDelay(
                () -> monitorHandler.sendMessage(monitorHandler.obtainMessage())
                , 0, 100
                , TimeUnit.MILLISECONDS);

        // Starting fully transparent makes isVisibleChannel false, so keys pass through until a
        // digit shows the panel.
        mMainView.setAlpha( 0 );

        return mMainView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the periodic ticks scheduled in onCreateView.
        myScheduledExecutorService.shutdown();
    }

    @Override
    protected void onEvent(String action, long id, Intent res) {
        super.onEvent(action, id, res);
        // Each of these actions hides the panel and clears the typed digits, including the
        // hide_channel that play's callbacks send.
        if ("hide_channel".equals(action) || "playback_object_type".equals(action) || "createPlayer".equals(action) || "resume_activity".equals(action)) {
            showControl( false );
        }

    }

    private void playTimer(  ) {

        if ( nStartTime == -1) return;
        // Example: last digit at t=10000 ms; the tick at t=10100 sees 100 ms and waits, and the
        // first tick after t=13000 acts. nStartTime is reset before acting so the next tick does
        // not act again.
        if (  System.currentTimeMillis() - nStartTime > 3000 )
        {
            nStartTime = -1;
            if (channelList != null) {
                // a channel matches the typed number, so play it
                Log.i(TAG, "play: "+ channelList.name);
                Metrics.event("play_channel", channelList.id);
                play();
            } else {
                // no channel matches the typed number, so hide
                showControl(false);
            }
        }

    }

    protected void  play(){
        if ( channelList != null )
        {
            // Clearing the timer stops playTimer from starting the same channel a second time;
            // both callbacks send hide_channel, which onEvent turns into showControl(false).
            nStartTime = -1;

            PlaybackManager.getPlaybackManager().playbackChannel(
                    channelList
                    , () -> {action( "hide_channel", 0);}
                    , () -> {action( "hide_channel", 0);}
            );
        }

    }
    /**
     * Metrics page that was current when the panel appeared; showControl(false) uses it to send
     * Metrics back there.
     */
    protected String current = null;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        //пока окно не видно все кнопки передаются дальше, кроме на скрытие
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // Only key-down events are handled here; key-up always goes to the base class.
            return super.dispatchKeyEvent(event);
        }

        // While the panel is visible, any key-down restarts the three-second wait, including keys
        // the switch ignores.
        if ( isVisibleChannel() )
            nStartTime = System.currentTimeMillis();


        CharSequence txt = channelNumber.getText();
        boolean used = false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                nStartTime = System.currentTimeMillis();
                used = true;
                // At most four digits are kept; a fifth is consumed but dropped. Example:
                // KEYCODE_7 minus KEYCODE_0 is 7, plus '0' gives '7'.
                if (txt.length() < 4) {
                    String newChar = "" + (char) (event.getKeyCode() -KeyEvent.KEYCODE_0+ '0');
                    channelNumber.setText(txt + newChar);
                    updateNameChannels();
                }
                break;
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BACK:
                // Deleting the last digit empties the text, and updateNameChannels then hides the
                // panel.
                if ( ! isVisibleChannel()) break;
                nStartTime = System.currentTimeMillis();
                if ( txt.length() <= 0 ) break;
                channelNumber.setText(txt.subSequence(0, txt.length() - 1));
                updateNameChannels();
                used = true;
                break;

            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if ( ! isVisibleChannel()) break;
                Log.i( TAG, "Visible: " + mMainView.getAlpha());
                nStartTime = System.currentTimeMillis();
                if ( channelNumber != null ) {
                    play();
                }
                used = true;
                break;
            default:
                break;
        }
        // While the panel is visible, every key-down is consumed here, even ones the switch did
        // not use.
        return used || isVisibleChannel() || super.dispatchKeyEvent(event);
    }

    private void updateNameChannels()
    {
        Activity activity = WinTools.CurrentActivity();
        if ( activity == null ) return;

        // The old match and logo are cleared first, so a failed lookup leaves no stale channel for
        // play to start.
        channelList = null;
        rlButtonLeft.setImageBitmap( null);
        rlButtonLeft.setBackground( null );

        String txt = channelNumber.getText().toString();
        if (txt.length() == 0) {
            channelName.setText( "" );
        } else {
            // The text holds only digits, at most four, so parsing cannot overflow; leading zeros
            // are accepted, e.g. "007" gives 7.
            int chNumber = Integer.parseInt( txt );
            ChannelList ch = ChannelList.getNumber( chNumber );
            if ( channelList != null && ch != null && channelList.getId() == ch.getId() ) {
                return;
            }
            if ( ch  != null) {
                channelList = ch;
                channelList.image(rlButtonLeft, 160, 90);
                channelName.setText(channelList.name);
                channelNumber.setTextColor( activity.getResources().getColor(R.color.focusing_label_focus) );
                channelName.setTextColor( activity.getResources().getColor(R.color.textLabel) );
                channelName.setSelected(true);
                channelName.requestFocus();
            } else {
                // no channel with this number
                channelNumber.setTextColor( activity.getResources().getColor(R.color.live) );
                channelName.setTextColor( activity.getResources().getColor(R.color.live) );
                channelName.setText(WinTools.getString( R.string.not_found_channel ));
            }
        }

        // Any non-empty text shows the panel, whether a channel was found or not; empty text hides
        // it, which also clears the timer.
        showControl( txt.length() != 0 );

    }

    protected boolean isVisibleChannel(){
        // Only exactly 0 counts as hidden, so the panel counts as visible for the whole of a fade
        // in or out.
        return mMainView.getAlpha() != 0;
    }

    public void showControl(boolean show) {
        Log.i( TAG, "showControl: "+show+ " alpha: " + mMainView.getAlpha());
        if (show) {
            mMainView.setVisibility(View.VISIBLE);
            if (mMainView.getAlpha() == 0) {
                // The page is recorded only when the panel goes from hidden to shown, not on each
                // digit.
                current = Metrics.getCurrentPage();
                Metrics.pageIndex("channel_number");
                mMainView.animate().alpha(1.0f).setDuration(500).start();
                mMainView.bringToFront();
            }
        } else {
            nStartTime = -1;
            channelNumber.setText("");
            // The fade-out starts whenever the panel is not fully hidden; text and timer are cleared in every case.
            if (mMainView.getAlpha() != 0) {

                // With a recorded page, Metrics returns to it unless it is already current, then
                // the view fades over 500 ms and is set to GONE after the same delay; the
                // no-argument Handler posts to the calling thread's looper.
                if ( current != null ) {
                    if ( ! current.equals( Metrics.getCurrentPage()) )
                        Metrics.back(current);
                    mMainView.animate().alpha( 0.0f).setDuration(500).start();
                    new Handler().postDelayed(() -> {
                        mMainView.setVisibility(View.GONE);
                    }, 500);
                } else {
                    // Cancelling first keeps a running fade-in from raising alpha again after it
                    // is forced to 0.
                    mMainView.animate().cancel();
                    mMainView.setAlpha( 0.0f );
                    mMainView.setVisibility( View.GONE );
                }
            }
        }
    }

}
