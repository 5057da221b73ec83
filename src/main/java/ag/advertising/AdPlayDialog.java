/*
 * Shows a full-screen video ad dialog and reports back through a result code that the caller reads
 * with getResult once the dialog closes. Playback itself runs elsewhere: playVideo publishes the
 * ad URL as the current Stream and sends a global "play_stream" action. It then learns about
 * progress, duration, completion and skip timing through onEvent, and re-emits them as "ad_*"
 * actions. A once-a-second timer, started in show and stopped in dismiss, drives updateTimer
 * through a static handler and the static self reference. The media file must be set before show,
 * or passed later to play(mediaFile).
 */
package ag.advertising;

import ag.a24h.R;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.Stream;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.EventDialog;
import ag.advertising.models.XMLVastModels;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AdPlayDialog extends EventDialog implements Player.Listener {
    /**
     * Static link to the most recently created dialog, set in onCreate; the static monitorHandler
     * has no instance of its own and reaches the dialog only through this field.
     */
    private static AdPlayDialog self;

    protected static final String TAG = "AdPlayDialog";

    protected Button skip, payment;
    private XMLVastModels.MediaFile mediaFile;

    protected TextView advTitle, link, adCounter;
    protected FrameLayout linkButton, buttons;
    protected ImageView openLink;

    /**
     * Starts as ad_return_empty; onEvent and payOk overwrite it with ad_return, ad_return_skip or
     * ad_start_payment.
     */
    protected int result = ActivityResult.ad_return_empty.index();
    private boolean allowDisable;
    /**
     * Makes sure "ad_complete" is sent at most once, whether the end comes from
     * onPlaybackStateChanged or a "complete_playback" event; stop() also sets it, so later
     * "duration" events are ignored.
     */
    private boolean AdComplete = false;
    protected AdPlay.Info info;
    protected AdPlay.ClickInfo clickInfo;

    protected TextView infoView;


    protected FrameLayout progressView;
    /**
     * Progress value the bar was last animated to, used by showProgress to size the next step and
     * its animation time.
     */
    long prevProgress = 0;


    protected Activity activity;

    protected ExoPlayer player;

    /**
     * Starts at -1 so the first timer tick still sends "ad_progress" when progress is 0.
     */
    private long positionPlayback = -1;


    private long duration = 0;
    /**
     * Last duration reported by updateTimer, so "ad_duration" is re-sent only when the duration
     * changes.
     */
    private long durationSave = 0;
    protected long progress;

    private QuickPackets[] quickPackets;
    /**
     * Time of the last key press; buttons that are fully shown are hidden once 5000 ms pass
     * without a key.
     */
    protected long idleTime = 0;
    protected long percent = 0;

    /**
     * Handler(Callback) binds to the Looper of the thread that initializes the class; each message
     * just forwards to updateTimer on the current dialog, if any.
     */
    private static final Handler monitorHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if ( self != null ){
                self.updateTimer();
            }
            return true;
        }
    });

    private ScheduledExecutorService myScheduledExecutorService;

    AdPlayDialog(EventsHandler handler) {
        super(handler, R.style.full_screen_dialog );
        activity = handler.getActivity();
    }

    public void setPackets(QuickPackets[] packets) {
        quickPackets = packets;
    }


    /**
     * Views exist only after onCreate, so before that the value is only stored, and onCreate's own
     * showInfo call displays it.
     */
    public void setInfo(AdPlay.Info info) {
        this.info = info;
        if (infoView != null)
            showInfo();
    }

    public void setClickInfo(AdPlay.ClickInfo clickInfo) {
        this.clickInfo = clickInfo;
        if (linkButton != null)
            showClickInfo();
    }

    protected void showInfo() {
        if (info != null) {
            infoView.setText(info.Title +" "+ info.Url);
        } else {
            infoView.setText("");
        }
    }
    /**
     * The link row needs both click info and the vendor check. Only the host part of the URL is
     * shown, without scheme or path.
     */
    protected void showClickInfo() {
        if ( clickInfo != null && Vendor.isSberValue() ) {
                linkButton.setVisibility(View.VISIBLE);
            if ( clickInfo.Url != null ) {
                Uri uri = Uri.parse(clickInfo.Url);
                link.setText(uri.getHost());
            }
        } else {
            linkButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "create");
        // Must be set before the timer starts in show, so that monitor ticks reach this instance.
        self = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_ad_play);

        infoView = findViewById(R.id.info_view);
        openLink = findViewById(R.id.open_link);
        linkButton = findViewById(R.id.link_button);
        link = findViewById(R.id.link);
        advTitle = findViewById(R.id.adv_title);
        progressView = findViewById(R.id.ad_progress);
        adCounter = findViewById(R.id.ad_counter);

        showInfo();
        showClickInfo();
        payment = findViewById(R.id.payment);
        payment.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) Metrics.event("focus_payment");
        });

        skip = findViewById(R.id.skip);
        skip.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) Metrics.event("focus_skip");
        });

        buttons = findViewById(R.id.buttons);
        // Buttons start invisible and shifted 20 scaled units down; dispatchKeyEvent treats alpha
        // 0 as hidden, and the first key press reveals them.
        buttons.setAlpha(0f);
        buttons.setTranslationY(GlobalVar.scaleVal(20));


        showQuickPackets();
        Window win = getWindow();
        if (win != null) {
            win.setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            win.setBackgroundDrawableResource(R.color.transparent);
            win.getAttributes().windowAnimations = R.style.AdDialogAnimation;
        }
        Log.i(TAG, "mediaFile: " + mediaFile);
        // Plays here only if setMediaFile ran before the dialog was created; otherwise
        // play(mediaFile) starts it later.
        if (mediaFile != null)
            play();

        adCounter.setText(WinTools.getContext().getResources().getString(R.string.adv_ad_n, AdPlay.getPlayIndex()));

        action("hide_controls", 0);

        linkButton.setOnFocusChangeListener((v, hasFocus) -> {
            focusClick(hasFocus);
        });

        // Applies the unfocused colours up front, because the focus listener fires only on a later
        // change.
        focusClick(false);
        // Opens the ad URL with ACTION_VIEW from the current activity; this needs both a current
        // activity and a non-null URL.
        linkButton.setOnClickListener(v -> {
            if (clickInfo != null) {
                Log.i(TAG, "click: " + clickInfo.Url);
                action("ad_link_click", 0);
                Activity activity = WinTools.CurrentActivity();
                if (activity != null && clickInfo.Url != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(clickInfo.Url));
                    activity.startActivity(i);
                    Log.i(TAG, "click: " + clickInfo.Url);
                }
            }
        });

    }

    /**
     * Every colour flips between its focused and unfocused resource according to hasFocus.
     */
    protected void focusClick(boolean hasFocus) {
        advTitle.setTextColor(advTitle.getResources().getColor(hasFocus ? R.color.settings_text_color_focus : R.color.ad_bg_focus));
        link.setTextColor(advTitle.getResources().getColor(hasFocus ? R.color.settings_text_color_focus : R.color.ad_bg_focus));
        linkButton.setBackgroundColor(advTitle.getResources().getColor(hasFocus ? R.color.ad_bg_focus : R.color.ad_link_bg));
        openLink.setColorFilter(advTitle.getResources().getColor(hasFocus ? R.color.settings_text_color_focus : R.color.ad_bg_focus));
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    void setMediaFile(XMLVastModels.MediaFile file) {
        Log.i(TAG,"setMediaFile:" + file.value);
        mediaFile = file;
    }

    /**
     * Entry point for an ad shown after the dialog exists: it replays, resets the skip position
     * and refreshes the counter text. The counter is null-checked because it exists only after
     * onCreate.
     */
    public void play(XMLVastModels.MediaFile mediaFile) {
        Log.i(TAG,"play:" + mediaFile.value);
        this.mediaFile = mediaFile;
        play();
        skipPos(0);
        if (adCounter != null) {
            adCounter.setText(WinTools.getContext().getResources().getString(R.string.adv_ad_n, AdPlay.getPlayIndex()));
        }
    }

    private void showQuickPackets() {
        if (quickPackets != null && quickPackets.length > 0) {
            String title = getContext().getResources().getString(R.string.adv_payment);
            payment.setText(title);
        }
        String title = getContext().getResources().getString(R.string.adv_payment);
        payment.setText(title);
    }

    /**
     * Only "video/mp4" is played; any other type sends "ad_error". mediaFile must already be set.
     */
    private void play() {

        String type = mediaFile.getType();
        if (skip != null)
            skip.setVisibility(View.GONE);
        if (payment != null)
            payment.requestFocus();
        Log.i(TAG, "type:" + type);
        switch (type) {
            case "video/mp4":
                initControls();
                skipPos(GlobalVar.scaleVal( -160));
                playVideo();

                break;
            default:
                action("ad_error", 0);

        }
    }

    /**
     * Hands the URL to the app-wide playback path instead of playing it locally. duration is reset
     * to 0, so showProgress keeps the bar parked off-screen until a "duration" event arrives.
     */
    private void playVideo() {
        initControls();
        AdComplete = false;

        // Makes the owner activity the global current activity, so that global actions such as
        // "play_stream" are dispatched against it.
        if ( getOwnerActivity() != null )
            GlobalVar.GlobalVars().setActivity(getOwnerActivity());

        PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.ad);
        Stream stream = new Stream();
        stream.url = mediaFile.getValue();
        Log.i(TAG, "playVideo url:" + stream.url);
        Stream.setCurrent(stream);
        GlobalVar.GlobalVars().action("play_stream", 0, stream);
        duration = 0;
        skipPos(0, false);

    }

    /**
     * Runs on each show; dismiss shuts the executor down, and its ticks are posted to the static
     * handler rather than touching views from the pool thread.
     */
    private void initProgressVideo() {
        // Ticks updateTimer() on the main thread once per second
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        myScheduledExecutorService.scheduleWithFixedDelay(() -> {
                    monitorHandler.sendMessage(monitorHandler.obtainMessage());
                },
                0, 1000,
                TimeUnit.MILLISECONDS);

        action("pause", 0);
    }

    /**
     * Player.Listener callback; on STATE_ENDED it reports completion through the same AdComplete
     * guard as the "complete_playback" event.
     */
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if ( playbackState == Player.STATE_ENDED ) {
            if (!AdComplete) {
                AdComplete = true;
                action("ad_complete", 0);
            }
        }
    }

    /**
     * Slides the bar from -1280 (hidden at the left) toward 0 in proportion to progress. For
     * example, with duration 10000, prevProgress 4000 and progress 5000, the target is
     * 1280*6000/10000-1280 = -512 scaled units, animated over 1000*1.1 = 1100 ms.
     */
    protected void showProgress() {
        if ( duration > 0 ) {
            // Clamped so a backward jump in progress gives a zero-length animation instead of a
            // negative one.
            long width = progress - prevProgress;
            if (width < 0)
                width = 0;
            progressView.animate()
                    .translationX(GlobalVar.scaleVal(1280f * (progress + progress - prevProgress) / duration - 1280))
                    .setDuration(Math.round(width * 1.1f)).start();
            prevProgress = progress;
        }
        else {
            progressView.setTranslationX(GlobalVar.scaleVal( -1280 ));
        }

    }

    @Override
    public void onPlayerError(PlaybackException error) {
        action("ad_error", 0);
    }

    /**
     * Dispatches playback and control events: some only set the result code, some update the skip
     * button or progress bar, and some close or pause the dialog.
     */
    @Override
    protected void onEvent(String action, long param, Intent data) {
        super.onEvent(action, param, data);
        switch (action) {
            case "ad_stop":
                Log.i(TAG, "action: " + action);
                stop();
                break;
            case "adv_complete":
                setResult(ActivityResult.ad_return.index());
                break;
            case "ad_play_complete":
                Log.i(TAG, action);
                setResult(ActivityResult.ad_return.index());
                break;
            case "ad_cancel":
                cancel();
                break;
            case "adv_cancel":
                Log.i(TAG, action);
                setResult(ActivityResult.ad_return_skip.index());
                dismiss();
                break;
            case "progress":
                Log.i(TAG, "position: " + param + " duration: " + duration);
                this.progress = param;
                showProgress();
                break;
            // A changed duration is forwarded as "ad_duration" and the skip button is
            // repositioned; once the ad is complete, duration events are ignored entirely.
            case "duration":

                Log.i(TAG, "ad_duration: " + param + " AdComplete: " + AdComplete + " duration: " + duration+" skip: "+skip);
                if (!AdComplete){
                    if ( duration != param ) {
                        action("ad_duration", param);
                        skipPos(GlobalVar.scaleVal(-160), false);
                    }

                    duration = param;
                }
                break;

            case "complete_playback":
                if (!AdComplete) {
                    AdComplete = true;
                    action("ad_complete", 0);
                }
                break;

            // Both percent events move the skip button the same way, through
            // show_skip_time_percent.
            case "ad_till_skip_percent":
            case "ad_till_end_percent":
                show_skip_time_percent(param);
                break;

            // Leaving full screen (param 0) cancels the dialog.
            case "full_screen":

                if (param == 0) {
                    cancel();
                }
                break;

            // Skipping is now allowed: the skip button becomes visible and focusable, with the
            // skip-all label.
            case "ad_skip":
                skip.setVisibility(View.VISIBLE);
                skip.setFocusable(true);
                skip.setText(WinTools.getString(R.string.adv_skip_all));

                break;

            // Countdown until skipping is allowed, in milliseconds, rounded to seconds (4600
            // becomes 5). Focus moves to payment first, because skip is about to become
            // unfocusable.
            case "ad_skip_time_lost":
                if (skip.isFocused())
                    payment.requestFocus();
                skip.setVisibility(View.VISIBLE);
                skip.setFocusable(false);
                skip.setText(TimeFunc.time2String(Math.round(param / 1000f)));
                break;
            case "ad_pause":
                pause();
                break;

            case "ad_pay_ok":
                payOk();
                break;

            // A param of 1 allows it. initControls reads the flag when play runs, so it must
            // arrive before play to affect the payment button.
            case "allow_disable":
                setAllowDisable(param == 1);
                break;
            case "ad_resume":
                Log.i(TAG, "ad_resume");
                resume();
                break;


        }
    }

    protected void payOk() {
        setResult(ActivityResult.ad_start_payment.index());
        dismiss();
    }


    /**
     * Returns the metrics page to "advertising" if another page became current while the ad was
     * paused.
     */
    void resume() {
        if ( !"advertising".equals( Metrics.getCurrentPage() )) {
            Metrics.back("advertising");
        }
        action("player_play", 0);
    }

    void pause() {
        action("player_pause", 0);
        if (player != null)
            player.setPlayWhenReady(false);
    }

    /**
     * Marks the ad complete before pausing, so late "duration" or "complete_playback" events do
     * not emit "ad_complete" again.
     */
    void stop() {
        Log.i(TAG,"stop");
        AdComplete = true;
        action("player_pause", 0);
        if (player != null)
            player.setPlayWhenReady(false);
    }

    /**
     * Runs once per second while the dialog is showing: it auto-hides idle buttons and sends
     * "ad_duration" and "ad_progress" only when their values change.
     */
    protected void updateTimer() {

        if (!isShowing())
            return;

        if ((System.currentTimeMillis() - idleTime) > 5000 && buttons.getAlpha()==1) {
            hideButtons();
        }

        if (duration > 0 && (durationSave <= 0 || durationSave != duration))   {
            durationSave = duration;
            action("ad_duration", duration);
        }

        if ( progress != positionPlayback ) {
            action("ad_progress", progress);
            positionPlayback = progress;
        }

    }

    /**
     * Variant of updateTimer that reads duration and position from the local ExoPlayer; it reports
     * position only while playing, and does nothing without a player or after STATE_ENDED.
     */
    protected void updateTimerPlayer() {

        if ( !isShowing() || player == null || player.getPlaybackState() == Player.STATE_ENDED)
            return;

        if ((System.currentTimeMillis() - idleTime) > 5000 && buttons.getAlpha()==1) {
            hideButtons();
        }


        Log.i(TAG, "ad_duration: " + duration);

        if (duration <= 0 || duration != player.getDuration())   {
            duration = player.getDuration();
            action("ad_duration", duration);
        }
        if (isPlaying()) {
            long pos = player.getCurrentPosition();
            if (pos != positionPlayback) {
                Log.i(TAG, "progress: " + pos + " duration: " + duration);
                action("ad_progress", pos);
                positionPlayback = pos;
            }
        }
    }

    /**
     * Counts as playing when playWhenReady is set and playback has not ended, even if the player
     * is still buffering.
     */
    protected boolean isPlaying() {
        if (player == null)
            return false;
        return player.getPlayWhenReady() && player.getPlaybackState() != ExoPlayer.STATE_ENDED;
    }


    /**
     * Every key press resets the idle timer. Back goes to skipColl, and any other key while the
     * buttons are hidden only reveals them; that key is consumed, so it cannot also trigger a
     * focused button.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
            idleTime = System.currentTimeMillis();
            Log.i(TAG, "dispatchKeyEvent: " + event.getKeyCode());
            if (GlobalVar.isBack(event)) {
                skipColl();
                result = true;
            }
            else if ( buttons != null && buttons.getAlpha() == 0f ) {
                result = true;
                showButtons();
            }
        }

        return  result || super.dispatchKeyEvent(event);
    }

    /**
     * The first Back hides visible buttons. A Back with the buttons already hidden sends
     * "ad_skip_coll" with the content position, or 0 if there is no player.
     */
    protected void skipColl() {
        if (buttons != null && buttons.getAlpha() != 0) {
            hideButtons();
        } else {
            action("ad_skip_coll", player == null ? 0 : player.getContentPosition());
        }
    }

    /**
     * Focus moves to skip after 100 ms, once the fade-in animation has started.
     */
    protected void showButtons() {
        Log.i(TAG, "showButtons");
        buttons.animate()
                .alpha(1.0f)
                .translationY(GlobalVar.scaleVal(0))
                .setDuration(300)
                .start();
        new Handler().postDelayed(() -> {
            skip.requestFocus();
        },100);

    }

    protected void hideButtons() {
        buttons.animate()
                .alpha(0.0f)
                .translationY(GlobalVar.scaleVal(20))
                .setDuration(300)
                .start();
        new Handler().postDelayed(() -> {
            skip.requestFocus();
        },100);
    }

    /**
     * Records the advertising page first. super.show creates the dialog (onCreate) on first use,
     * and only then is the once-a-second timer started.
     */
    @Override
    public void show() {
        if ( !"advertising".equals( Metrics.getCurrentPage() )) {
            Metrics.pageIndex("advertising");
        }
        Log.i(TAG, "show()");
        super.show();
        initProgressVideo();
    }

    /**
     * Restores the owner activity as the global activity and stops the timer before closing, so no
     * more ticks target the dialog.
     */
    @Override
    public void dismiss() {
        Log.i(TAG, "dismiss");

        if ( getOwnerActivity() != null ) {
            GlobalVar.GlobalVars().setActivity(getOwnerActivity());
        }
        if (myScheduledExecutorService != null) {
            myScheduledExecutorService.shutdown();
            myScheduledExecutorService = null;
        }

        super.dismiss();
    }

    /**
     * The player is released on detach, not on dismiss.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releasePlayer();
    }

    private void releasePlayer() {
        Log.i(TAG, "releasePlayer");
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Maps 0..100 percent onto -160..0 for the skip button: 25 gives 160*0.25-160 = -120.
     * realTime, which is only logged, adds 1000 ms to that share of duration, e.g. 20000 at 25%
     * gives 6000.
     */
    private void show_skip_time_percent(long percentSet) {

        float realTime = duration * percentSet / 100f + 1000;
        float pos = 160 * percentSet / 100f - 160;
        Log.i(TAG, "percent skip: " + percentSet + "  pos: " + pos + " realTime: " + realTime);
        percent = percentSet;

        skipPos(pos);
    }

    /**
     * The one-argument form always animates; the two-argument form only logs the position.
     */
    protected void skipPos(float pos) {
        skipPos(pos, true);
    }

    void skipPos(float pos, boolean animation) {
        Log.i(TAG, "skipPos: " + pos);
    }

    /**
     * The payment button is visible and focusable only when allowDisable is set. Click listeners
     * are reassigned on each call, so repeated play() calls do not stack them.
     */
    protected void initControls() {
        Log.i(TAG, "initControls allowDisable:"+allowDisable);

        if (payment != null) {
            payment.setVisibility(allowDisable ? View.VISIBLE : View.GONE);
            payment.setFocusable(allowDisable);
            payment.setVisibility(allowDisable ? View.VISIBLE : View.GONE);
            payment.setFocusable(allowDisable);
        }
        if (skip != null) {
            skip.setOnClickListener(v -> {
                Metrics.event("click_skip");
                clickTime();
                Log.i(TAG, "ad_click");
            });
        }

        if (payment != null) {
            payment.setOnClickListener(v -> {
                Metrics.event("click_payment");
                Log.i(TAG, "ad_payment");
                clickPayment();
            });
        }
    }

    /**
     * Hooks for the skip and payment buttons; each forwards its own action for the advertising
     * flow to handle.
     */
    protected void clickTime() {
        action("ad_click", 0);
    }

    protected void clickPayment() {
        action("ad_payment", 0);
    }

    public void setAllowDisable(boolean allow) {
        allowDisable = allow;
        Log.i(TAG,"allow_disable:"+ allowDisable);
    }
}
