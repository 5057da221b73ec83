/*
 * Shows a channel-number overlay on a TV screen and turns remote-control keys into channel
 * switches. Digit keys build a number of up to four characters, which is looked up to show the
 * channel's name and icon. After 3 seconds with no further handled key, that channel starts
 * playing and the overlay hides. Channel-up and page-up move to the next channel of the selected
 * category. That switch is deferred: playBack records a start time, and a 100 ms background tick
 * relayed through monitorHandler calls playTimer, which starts playback once the time is old
 * enough.
 */
package ag.a24h.frame;

import ag.a24h.R;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.system.Start;
import ag.a24h.api.models.system.property.StartType;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

public class ChannelNumber extends Base24hFragment {
    private final static String TAG = "ChannelNumber";

    private TextView textNumber;
    private TextView textName;
    private ImageView mCnlImage;
    private ChannelList mSelectChannel;
    private static final int UI_ANIMATION_DELAY = 3000;
    private ScheduledExecutorService mTimer;

    /**
     * Receives the 100 ms tick messages on the handler's own thread, so playTimer and the UI calls
     * it makes stay off the executor thread.
     */
    private final Handler monitorHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            playTimer();
        }
    };

    private final Handler mHideHandler = new Handler();
    /**
     * Runs 3000 ms after the last handled key (see updateTimer); an empty number means nothing is
     * pending and it does nothing.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                String t = (String) textNumber.getText();
                Log.i(TAG, "mHideRunnable:" + t.length());
                if( t.length() > 0) {
                    if( mSelectChannel != null) {
                        // Logs hide_error instead when the typed number matched no channel, and
                        // still clears the overlay.
                        Metrics.event("start_playback", mSelectChannel.id);

                        mSelectChannel.startPlayBack(true, null);
                    }else
                        Metrics.event("hide_error", 0);
                    Log.i(TAG, "mHideRunnable: " + t);
                    // Clearing the text before updateNameChannels makes that call reset the name
                    // and hide the overlay.
                    textNumber.setText("");
                    mCnlImage.setImageBitmap(null);
                    updateNameChannels();
                }
            }catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view starts hidden; showControl reveals it only once a digit has been typed.
        mMainView = inflater.inflate(R.layout.fragment_channel_number, container, false);
        init();
        mMainView.setVisibility(View.GONE);
        textNumber = mMainView.findViewById(R.id.textNumber);
        textName = mMainView.findViewById(R.id.textName);
        mCnlImage = mMainView.findViewById(R.id.cnlImage);

        //Timer
        mTimer = Executors.newScheduledThreadPool(1);
        // Fixed delay of 100 ms from a start of 0, so a pending deferred start is checked about
        // ten times a second.
        mTimer.scheduleWithFixedDelay(() -> {
            monitorHandler.sendMessage(monitorHandler.obtainMessage());
        },0,100, TimeUnit.MILLISECONDS);

        return mMainView;
    }

    @Override
    public void onDestroyView() {
        // Stops the tick thread and drops already queued ticks, so playTimer does not run against
        // a destroyed view.
        if (mTimer != null) {
            mTimer.shutdownNow();
            mTimer = null;
        }
        monitorHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    private void updateNameChannels(){
        // Cleared first so a lookup that finds nothing leaves no stale channel for mHideRunnable
        // to play.
        mSelectChannel = null;
        if(textNumber.getText().length()==0 || textNumber.getText().equals("")) {
            textName.setText("");
            mCnlImage.setImageBitmap( null);
        }else {
            mCnlImage.setImageBitmap( null);

            // At most four digits reach here, so the parse always fits an int; "0042" parses as
            // 42.
            mSelectChannel = ChannelList.get( Integer.parseInt((String) textNumber.getText()));
            if( mSelectChannel != null) {
                drawIcon( mSelectChannel);
                textName.setText( mSelectChannel.name);
            } else {
                textName.setText( textName.getContext().getString(R.string.not_found));
                mCnlImage.setImageBitmap( null);
                mCnlImage.setBackground( null);
            }
        }
        // Visibility follows the text: any digit shows the overlay, an empty string hides it.
        showControl( textNumber.getText().length() != 0);
    }

    private void showControl( boolean bView){
        if( bView) {
            // Metrics are reported only on a real change of visibility, not on every keystroke.
            if (mMainView.getVisibility() == View.GONE){
                Metrics.pageIndex("channel_number");
                mMainView.setVisibility(View.VISIBLE);
                mMainView.bringToFront();
            }
        }else{
            if (mMainView.getVisibility() == View.VISIBLE){
                Metrics.backPage();
                mMainView.setVisibility(View.GONE);
            }
        }
    }

    private void drawIcon(ChannelList channel) {
        GlobalVar.scaleVal(380);
        GlobalVar.scaleVal(228);

        // Image loading failures are swallowed so the icon view is still made visible.
        try{
            channel.image( mCnlImage, 380, 228);
        }catch (Exception e){
            e.printStackTrace();
        }
        mCnlImage.setVisibility(View.VISIBLE);
    }

    private void updateTimer(){
        // Removing the pending run first makes each handled key restart the full 3000 ms wait
        // instead of adding a second run.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, UI_ANIMATION_DELAY);
        Log.i(TAG, "updateTimer");
    }

    /**
     * Deletes the last digit, e.g. "123" becomes "12"; returns false on an empty number so the
     * back key falls through to other handlers.
     */
    private boolean onBackPressedState() {
        String t = (String) textNumber.getText();
        if (t.length() > 0) {
            t = t.substring(0, t.length() - 1);
            textNumber.setText(t);
            updateNameChannels();
        }else
            return false;//false - Do not process if empty
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

// Events
    private ChannelList nCurrentChannel = null;
    /**
     * Cached filtered channel list for channel-up; the "channel" event sets it to null so it is
     * rebuilt on next use.
     */
    private ChannelList[] list = null;

    @Override
    protected void onEvent(String action, long nValue, Intent data){
        // When the playing channel changes, the current channel is re-read and the cached list is
        // dropped.
        if( "channel".equals( action)){
            nCurrentChannel = Profiles.getChannel();
            list = null;
    }}

    private ChannelList[] getCurrentList(){
        if( list != null) return list;

        // The saved category id comes from the preference "selectCatalog".
        int selectCategorie = GlobalVar.GlobalVars().getPrefInt("selectCatalog");
        Log.i(TAG, "selectCategorie:" + selectCategorie);

        CategoryList category = CategoryList.getCategory(selectCategorie);
        nCurrentChannel = Profiles.getChannel();
        // If the saved category is missing, or does not hold the playing channel, the category
        // containing that channel is searched for instead.
        if( nCurrentChannel != null && category == null)
            category = CategoryList.search( (int)nCurrentChannel.getId());
        if( nCurrentChannel != null && (category == null || !category.existChannel( nCurrentChannel.getId())))
            category = CategoryList.search( (int)nCurrentChannel.getId());

        // With no category at all, every channel is returned; this result is not cached.
        if( category == null)
            return ChannelList.getAllChannelList();

        // Keep only channels known to DataMain
        int len = 0;
        // Two passes over the same channels: the first counts matches so the array is sized
        // exactly, the second fills it in order.
        for( ChannelList channel: category.getChannels())
            if( DataMain.instance().get( channel.getId()) != null)
                len ++;

        list = new ChannelList[len];

        len = 0;
        for( ChannelList channel: category.getChannels())
            if( DataMain.instance().get( channel.getId()) != null)
                list[len ++] =  channel;

        return list;
    }

    private int lastKeyCode = 0;
    private long lastTime = 0;
    @Override
    public boolean dispatchKeyEvent (KeyEvent event) {
        // Only key-down events are acted on; key-up goes to the base class.
        if( event.getAction() == KeyEvent.ACTION_UP) return super.dispatchKeyEvent(event);
        // Ignore fast repeats of channel/page keys
        if(event.getKeyCode() == lastKeyCode
                && (lastKeyCode == KeyEvent.KEYCODE_CHANNEL_UP || lastKeyCode == KeyEvent.KEYCODE_PAGE_UP || lastKeyCode == KeyEvent.KEYCODE_CHANNEL_DOWN || lastKeyCode == KeyEvent.KEYCODE_PAGE_DOWN)
                && (System.currentTimeMillis() - lastTime < 200)) return true;
        // Recorded for every key-down, so a repeat of the same channel or page key within 200 ms
        // of the last one is swallowed.
        lastTime = System.currentTimeMillis();
        lastKeyCode = event.getKeyCode();
        boolean end = true;
        switch( event.getKeyCode()){
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BACK:
                end = onBackPressedState();
                break;
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP: {
                Metrics.event("press_channel_up", event.getKeyCode());
                ChannelList [] mChannels = getCurrentList();
                // Returning false with no channels lets the key reach other handlers.
                if ( mChannels == null || mChannels.length == 0 ) return false;

                if( nCurrentChannel == null) nCurrentChannel = Profiles.getChannel();
                if( nCurrentChannel == null) nCurrentChannel = mChannels[0];

                // Pick the channel after the current one, or the first one
                ChannelList next = null;
                ChannelList prev = null;
                // next starts as the first item and is replaced by the item following the current
                // one. For [A, B, C]: current B gives C, current C or an unknown channel gives A,
                // so the list wraps.
                for( ChannelList itm : mChannels) {
                    if (next == null) next = itm;
                    if( prev != null && (prev.id == nCurrentChannel.id)) {
                        next = itm;
                        break;
                    }
                    prev = itm;
                }

                if(next!=null) {
                    Log.i(TAG, "CHANNEL_UP:" + next.name);
                    playBack(next);
                }
                // Returns here without updateTimer, so channel-up does not schedule mHideRunnable.
                return true;
            }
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
                String t = (String) textNumber.getText();
                if (t.length() < 4) {
                    // Digit key codes are consecutive, so KEYCODE_7 minus KEYCODE_0 is 7, giving
                    // the character '7'.
                    t += (char) ( event.getKeyCode() - KeyEvent.KEYCODE_0 + '0');
                    textNumber.setText(t);
                    updateNameChannels();
                } else
                    end = false;
                break;
            default:
                end = false;
                break;
        }
        // Every consumed key from the switch restarts the hide/playback delay.
        if(end) updateTimer();
        return end;
    }

    /**
     * Time of a requested deferred start, or -1 when no start is pending.
     */
    private long nStartTime = -1;

    private void playTimer(){
        if( nStartTime == -1) return;
        // playBack sets this 2000 ms in the past, so the first tick sees more than 1000 ms elapsed
        // and starts at once.
        if (System.currentTimeMillis()- nStartTime>1000) {
            // Reset before starting so the next tick cannot start the same channel twice.
            nStartTime = -1;
            Log.i(TAG, "play: " + nCurrentChannel.name);
            Metrics.event("play_channel", nCurrentChannel.id);
            nCurrentChannel.startPlayBack( true, new Start() {
                @Override
                public void result(StartType start) {
                    switch( start){
                        case ok:
                            // On success the catalog hides, the player shows, and its controls
                            // follow 100 ms later through a posted call.
                            action( "hideCatalog", 0);
                            action("showPlayer", 0);
                            int delay = 100;

                            new Handler().postDelayed(() -> action( "showPlayerControls", 0), delay);

                            break;
                    }
                }
            });
    }}

    private void playBack( ChannelList channel) {
        nCurrentChannel = channel;
        // hideCatalog is sent only when no start is pending, so rapid channel-up presses send it
        // once.
        if(nStartTime == -1) action( "hideCatalog", 0);
        nStartTime = System.currentTimeMillis() - 2000; // start on the next timer tick
        action( "view_channels", nCurrentChannel.getId());
        action("showPlayer", 0);
    }

    @Override
    public void action(String action, long nValue){
        // Every action is forwarded unchanged to the shared GlobalVar dispatcher.
        GlobalVar.GlobalVars().action( action, nValue);
    }

}
