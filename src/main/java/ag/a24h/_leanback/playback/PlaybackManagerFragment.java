/*
 * Hosts the video player and its overlay controls in a Leanback screen, and starts, pauses,
 * resizes and restores playback of live channels, VOD, trailers and ads. onCreateView wires the
 * views, creates the player through a PlayerSelector and starts a one-second tick that runs
 * updateTimer on the main thread to hide idle controls. Remote keys go through dispatchKeyEvent,
 * which offers each key to a chain of handlers before acting on back, enter and the D-pad. Most
 * work arrives as named actions in onEvent. These update shared flags such as isControlsShow,
 * epgIsShow, seekIsShow, lockTimeLine and playNotStart, plus a static progress value that
 * restartPlayback and getSaveState read later.
 */
package ag.a24h._leanback.playback;

import ag.a24h.Managers.DeepLinkManger;
import ag.a24h.R;
import ag.a24h._leanback.activities.BaseActivity;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.playback.controls.AgeFragment;
import ag.a24h._leanback.playback.controls.NumberChannelsFragment;
import ag.a24h._leanback.playback.controls.RestartPlaybackFragment;
import ag.a24h._leanback.playback.controls.SeekBarFragment;
import ag.a24h._leanback.playback.dialog.EpgPlayDialog;
import ag.a24h._leanback.playback.dialog.LearningScreenDialog;
import ag.a24h._leanback.playback.dialog.PlayerMoreDialog;
import ag.a24h._leanback.playback.models.SaveState;
import ag.a24h._leanback.playback.players.PlayerBase;
import ag.a24h._leanback.playback.players.PlayerExo;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h._leanback.playback.players.PlayerValvoro;
import ag.a24h._leanback.playback.players.ad.AdOverlay;
import ag.a24h._leanback.playback.utils.PlayStartStatus;
import ag.a24h._leanback.playback.utils.PlaybackErrorManager;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h._leanback.system.ScreenServer;
import ag.a24h._leanback.system.audio.AudioFocusManager;
import ag.a24h.api.FailOver;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.History;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.Trailers;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.contents.StreamContent;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.property.AutoPlayback;
import ag.a24h.api.models.system.property.OnlyTV;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.advertising.AdStarter;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.system.SysKey;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PlaybackManagerFragment extends Base24hFragment {

    protected static final String TAG = "PlaybackManagerFragment";

    /**
     * Created in onCreate, before onCreateView runs createPlayer, which hands it the
     * PlayerSelector; playbackChannel and return_playback start playback through it.
     */
    protected PlaybackManager playbackManager;
    /**
     * Last size delivered by the "video_size" event; updateVideoSize reads it to keep the aspect
     * ratio in preview mode.
     */
    protected PlayerExo.VideoSizeObject currentVideoSize;
    /**
     * Age view found by R.id.channel_age; dispatchKeyEvent offers it each key after the restart
     * fragment and before KeyManager.
     */
    protected AgeFragment channelView;
    /**
     * Overlay container that showControls, showControlsOnly and hideControls fade in and out;
     * isControlsShow tracks whether it counts as shown.
     */
    protected FrameLayout controls;
    /**
     * Dimming layer whose alpha showFide moves between 0 and 0.7.
     */
    protected ImageView fade;
    /**
     * Cover view shown by stop_play and return_playback, and hidden again by start_play,
     * start_object, onResume and the switch to full screen.
     */
    protected FrameLayout hider;
    /**
     * Snapshot taken on "start_object_play" with the current progress; getSaveState creates it
     * lazily and hands out clones.
     */
    protected SaveState saveState;
    /**
     * Exit dialog built by processBack; it is kept in a field so that a second back press while it
     * shows dismisses it instead of opening another.
     */
    protected PlayerMoreDialog playerMoreDialog;
    protected PlayerSelector playerSelector;
    /**
     * Taken from the child fragment manager; while it reports isActive() it receives every key
     * exclusively.
     */
    protected RestartPlaybackFragment restartPlaybackFragment;

    /**
     * Set only when the hosting activity is an EventsActivity; showEpg, hide_epg, skip_ad and
     * app_restart2 all work on this one instance.
     */
    private EpgPlayDialog epgDialog;

    /**
     * Static handle to the fragment whose onCreateView ran last; isPlay(), getEpgIsShow() and
     * monitorHandler reach the fragment through it.
     */
    private static PlaybackManagerFragment self;

    /**
     * One-thread scheduler from initSchedules; onDestroyView shuts it down so the tick stops with
     * the view.
     */
    private ScheduledExecutorService myScheduledExecutorService;

    /**
     * Created in onCreateView; "progress" events refresh it, and key presses, idle resets and the
     * tick while not playing clear it.
     */
    protected TimeoutControl timeoutControl;

    /**
     * Tick receiver on the main looper, so updateTimer runs on the UI thread even though the
     * scheduler fires on its own thread; it goes through getSelf() rather than the enclosing
     * instance.
     */
    private final Handler monitorHandler = new Handler (Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            PlaybackManagerFragment.getSelf().updateTimer();
        }
    };

    /**
     * Play state remembered by onStop and by the EPG dismiss listener; app_restart2 reads it to
     * decide whether to resume. It shares its name with the static isPlay() method.
     */
    boolean isPlay = false;

    /**
     * Set in onStop and cleared 100 ms after onResume.
     */
    private boolean isStop = false;


    public PlaybackManagerFragment() {
        super();
        // Idle period of 10 000 ms; updateTimer and hideControls hide the controls only once this
        // much time has passed since idleTime.
        showTime = 10 * 1000L;
        isControlsShow = false;
        focusCheckTime = 0L;
        epgIsShow = false;
        seekIsShow = false;
        epg_show = 0;
        isActive = false;
        playNotStart = true;
        lockTimeLine = false;
    }

    /**
     * The R.id.videoHolder view; its layout params are cast to FrameLayout.LayoutParams, so its
     * parent must be a FrameLayout.
     */
    protected RelativeLayout playerContainer;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before createPlayer, which calls playbackManager.setPlayerSelector.
        playbackManager = new PlaybackManager();
    }

    /**
     * Null until some instance has run onCreateView.
     */
    public static PlaybackManagerFragment getSelf(){
        return self;
    }

    /**
     * True only when a fragment exists, its selector has a video holder and that holder reports
     * playing.
     */
    public static boolean isPlay(){
        if (self != null && self.playerSelector.getVideoHolder() != null) {
            return self.playerSelector.getVideoHolder().isPlaying();
        } else {
            return false;
        }
    }

    /**
     * Sets absolute pixel dimensions on the player container and asks it to redraw.
     */
    public void setSize(int w, int h){
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();
        params.width = w;
        params.height = h;
        playerContainer.setLayoutParams(params);
        playerContainer.invalidate();
        Log.i(TAG, "enable: w: " + w + " h: " + h);
    }

    /**
     * Static switches shared by every instance: allowControls gates the seek and controls actions,
     * allowExit gates hidePlayback, and allowPlaylist is a plain flag.
     */
    public static boolean allowControls = true;
    public static boolean allowExit = true;
    public static boolean allowPlaylist = true;
    /**
     * When set, focus(true) schedules hidePlayback after 500 ms and "show_epg" is ignored;
     * return_epg clears it.
     */
    public static boolean noPlay;

    /**
     * While false, dispatchKeyEvent skips all handling, previewSize(boolean) forces the player to
     * fill its parent, and updateVideoSize does nothing.
     */
    protected boolean enable = true;

    /**
     * Only disabling changes the views; enabling just sets the flag, and start_show_epg also sets
     * it directly.
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
        Log.i(TAG, "enable: " + enable);
        if (!enable) {
            mMainView.setFocusable(false);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();
            // When disabled, the player fills its parent and the view stops taking focus.
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            playerContainer.setLayoutParams(params);
            playerContainer.invalidate();
        }
    }

    protected void clearTimeout() {
        if (timeoutControl != null) {
            timeoutControl.clearTimeout();
        }
    }

    /**
     * Timestamp of the last key press or idle reset. showControls(false) sets it 5 s ahead, so
     * quick controls hide about 15 s after they appear instead of 10 s.
     */
    protected long idleTime;

    /**
     * Number-entry view; dispatchKeyEvent offers it keys after KeyManager.
     */
    private View channelNumber;
    /**
     * Created only when a context is available, and closed in onDestroy.
     */
    private AudioFocusManager audioFocusManager;

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_playback_manager, container, false);

        Context context = getContext();

        if (context != null) {
            Log.i(TAG, "create audioFocusManager");
            audioFocusManager = new AudioFocusManager(context);
        }
        self = this;
        timeoutControl = new TimeoutControl();

        init();

        // The dialog is opened and closed at once; later calls reuse this instance through
        // show(value, progress) and dismiss.
        if (getActivity() instanceof EventsActivity) {
            epgDialog = new EpgPlayDialog((EventsActivity) getActivity());
            epgDialog.show();
            epgDialog.dismiss();
        }

        channelNumber = mMainView.findViewById(R.id.number_channels);

        playerContainer = mMainView.findViewById(R.id.videoHolder);

        controls = mMainView.findViewById(R.id.player_controls);
        fade = mMainView.findViewById(R.id.player_fade);
        hider = mMainView.findViewById(R.id.hider);
        // Starts with the cover hidden.
        hider(false);

        createPlayer();

        // After 100 ms, force-hides the controls without animation if they have been shown by
        // then.
        new Handler().postDelayed(()->{
            hideControls(false, true);
        }, 100);

        FragmentManager supportFragmentManager = getChildFragmentManager();

        // The restart fragment and the age view come from the layout's child fragments, so the
        // child fragment manager must be used.
        restartPlaybackFragment = (RestartPlaybackFragment) supportFragmentManager.findFragmentById(R.id.play_from_begin);

        initSchedules();

        channelView = (AgeFragment)supportFragmentManager.findFragmentById(R.id.channel_age);

        // The number overlay starts hidden.
        NumberChannelsFragment numberChannelsFragment = (NumberChannelsFragment) supportFragmentManager.findFragmentById(R.id.number_channels);

        if (numberChannelsFragment != null) {
            numberChannelsFragment.showControl(false);
        }

        return mMainView;
    }

    @Override
    public void onDestroy() {
        // Releases the audio focus manager created in onCreateView.
        super.onDestroy();

        if (audioFocusManager != null) {
            audioFocusManager.close();
        }
    }

    @Override
    public void onDestroyView() {
        // shutdownNow stops further ticks, so monitorHandler gets no messages after the view is
        // gone.
        super.onDestroyView();
        if (myScheduledExecutorService != null) {
            myScheduledExecutorService.shutdownNow();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Marks the fragment inactive, which makes "play_stream" ignored until onResume, and then
        // records the play state for app_restart2.
        super.onStop();

        isStop = true;
        Log.i(TAG, "OnStop");

        isActive = false;
        if (playerSelector == null || playerSelector.getVideoHolder() == null) {
            return;
        }
         // Remembered across stop: app_restart2 uses isPlay to decide whether to resume. A
         // PlayerValvoro holder always counts as playing. NoClassDefFoundError is caught so that,
         // when that class is not available at run time, stop still proceeds.
         isPlay = playerSelector.getVideoHolder().isPlaying();
        try {
            if (playerSelector.getVideoHolder() instanceof PlayerValvoro) {
                isPlay = true;
            }
        }catch (java.lang.NoClassDefFoundError e){
            e.printStackTrace();
        }
        Log.i(TAG, "isPause> isPlay: " + isPlay);
        if (isPlay) {
            // Raises "player_pause" before stopping, and only when something was playing.
            action("player_pause", 0);
        }
        // The selector is stopped on every stop that has a holder, whether or not it was playing.
        playerSelector.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // isStop is cleared 100 ms later, while isActive becomes true at once, so play_stream is
        // accepted immediately after resume.
        new Handler().postDelayed(()->{
            isStop = false;
        }, 100);
        isActive = true;
        hider(false);
        // Resetting this flag stops dispatchKeyEvent from passing keys straight to super because
        // of an ad load.
        AdStarter.isLoad = false;
    }

    /**
     * Sends one message to monitorHandler every 1000 ms, starting with no delay. Scheduling is
     * posted to the main handler, and the isShutdown check keeps a view that has already been
     * destroyed from scheduling on a dead executor, which would throw RejectedExecutionException.
     */
    private void initSchedules () {
        try {
            ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
            myScheduledExecutorService = executor;
            new Handler().post(()-> {
                if (!executor.isShutdown()) {
                    executor.scheduleWithFixedDelay( () -> monitorHandler.sendMessage(monitorHandler.obtainMessage()), 0, 1000, TimeUnit.MILLISECONDS);
                }
            });
        }catch (OutOfMemoryError e){
            // If the thread pool cannot be created for lack of memory, no tick runs and controls
            // are not hidden automatically.
            e.printStackTrace();
        }
    }

    /**
     * The selector is created once and shared with playbackManager; later calls reuse it and only
     * rebuild the player. onCreateView and playStream pass true for parentControl, while
     * app_restart2 and update_player pass false.
     */
    private void createPlayer(boolean parentControl) {
        if(playerSelector == null) {
            playerSelector = new PlayerSelector(getChildFragmentManager());
            playbackManager.setPlayerSelector(playerSelector);
        }
        playerSelector.createPlayer(parentControl);
    }

    private void createPlayer() {
        createPlayer(true);
    }

    /**
     * Consumes back only in full screen, returning true whichever branch runs; otherwise it
     * returns false so the caller lets super handle the key. Priority is: close the EPG, then hide
     * the controls, then the exit dialog or leaving to preview.
     */
    protected boolean processBack() {
        if (ScreenState.isFullScreen()){
            if (epgIsShow) {
                action("hide_epg", 0L);
            } else if (isControlsShow) {
                action("hide_controls", 0L);
            } else {

                // In OnlyTV, failover or deep-link mode, back opens an exit dialog instead of
                // shrinking to preview.
                if (OnlyTV.isActive() || FailOver.isFailOver || DeepLinkManger.isUse()) {

                    // A second back press while the dialog shows just closes it.
                    if (playerMoreDialog != null && playerMoreDialog.isShowing()) {
                        playerMoreDialog.dismiss();
                    } else {

                        FragmentActivity activity = getActivity();
                        if (activity instanceof EventsActivity) {
                            Metrics.pageIndex("playback_exit");
                            playerMoreDialog = new PlayerMoreDialog((EventsActivity) activity);
                            // The page metric returns to "play" on dismiss only when the dialog
                            // reports it was cancelled.
                            playerMoreDialog.setOnDismissListener( dialog -> {
                                if (playerMoreDialog.isCancel()) {
                                    if (!"play".equals(Metrics.getCurrentPage())) {
                                        Metrics.back("play");
                                    }
                                }
                            });
                            // Cancelling also restarts the stream at its saved position (toStart
                            // false) if a holder exists but has stopped playing.
                            playerMoreDialog.setOnCancelListener( dialog -> {
                                if (!"play".equals(Metrics.getCurrentPage())) {
                                    Metrics.back("play");
                                }

                                if (playerSelector.getVideoHolder() != null && !playerSelector.getVideoHolder().isPlaying()) {
                                    restartPlayback(false);
                                }
                            });
                            playerMoreDialog.show();
                            // Passes the holder's position to the dialog.
                            if (playerSelector.getVideoHolder() != null) {
                                playerMoreDialog.setProgress((playerSelector.getVideoHolder().getPosition()));
                            }
                        }
                    }
                } else {
                    hidePlayback();
                }
            }
            return true;
        }else {
            return false;
        }
    }

    /**
     * Final and set only in the constructor.
     */
    protected final long showTime;
    private boolean isControlsShow = false;

    private long focusCheckTime = 0;

    /**
     * Shows the EPG only for live playback and only when it is not already open. It first
     * force-hides the controls without animation and returns true once the dialog has been asked
     * to show. For other content it hides the controls with animation, but only after the idle
     * period, and returns false.
     */
    protected boolean showEPG() {
        if (!epgIsShow) {
            if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
                hideControls(false, true);
                if (epgDialog != null) {
                    Log.i(TAG, "epgDialog: " + epgDialog.isShowing());
                    if (!epgDialog.isShowing()) {
                        showEpg(0);
                        action("show_epg", 0L);
                        return true;
                    }
                }
            } else {
                hideControls(true, false);
            }
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Disabled mode: keys go to the default handling untouched.
        if (!enable) {
            return super.dispatchKeyEvent(event);
        }

        boolean result = false;
        if (enable) {
            // Each event, including key-up, resets the idle clock and clears the timeout.
            idleTime = System.currentTimeMillis();

            clearTimeout();

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int keyCode = event.getKeyCode();

                Log.i(TAG, ">keyCode: " + keyCode + " screen: " + ScreenState.isFullScreen());

                // In preview, the first key-down only requests full screen and is reported as
                // unhandled.
                if (!ScreenState.isFullScreen()) {
                    action("full_screen", 0);
                    return false;
                }

                // System keys are never intercepted.
                if (SysKey.isSysKey(keyCode)) {
                    return super.dispatchKeyEvent(event);
                }

                // While an ad overlay is showing, it owns every key.
                if (AdOverlay.adShow && AdOverlay.getCurrent() != null) {
                    // Let the ad overlay handle the event first.
                    Log.i(TAG, "AdOverlay.adShow: skip");

                    return AdOverlay.getCurrent().dispatchKeyEvent(event);
                }

                // While AdStarter reports a load in progress, keys go to the default handling.
                if (AdStarter.isLoad) {
                    return super.dispatchKeyEvent(event);
                }

                // An active restart prompt takes every key, ahead of the age view, KeyManager and
                // the channel number view.
                if (restartPlaybackFragment.isActive()) {
                    return restartPlaybackFragment.dispatchKeyEvent(event);
                }

                // Each of these handlers can consume the key and end dispatch.
                if (channelView.dispatchKeyEvent(event)) {
                    return true;
                }

                if (KeyManager.press(event.getKeyCode())) {
                    return true;
                }

                if (channelNumber != null && channelNumber.dispatchKeyEvent(event)) {
                    Log.i(TAG, "channelNumber: skip: " + event.getKeyCode());
                    return true;
                }

                Log.i(TAG, "keyCode: " + keyCode);

                // Back and enter are checked independently; if either one handles the key, the
                // switch below is skipped.
                if (GlobalVar.isBack(event)) {
                    result = processBack();
                }
                // Enter opens the controls with animation only when neither the controls nor the
                // EPG are showing.
                if (GlobalVar.isEnter(event)) {
                    Log.i(TAG, "isEnter isControlsShow: " + isControlsShow + " epgIsShow: " + epgIsShow);
                    if (!isControlsShow && !epgIsShow) {
                        showControls(true);
                        result = true;
                    }
                }

                // Keys still unhandled get defaults; apart from the early returns, every path
                // through the switch marks the key consumed.
                if (!result) {
                    switch (keyCode) {
                        // Up opens the EPG for live playback; otherwise the key goes to the
                        // default handling.
                        case KeyEvent.KEYCODE_DPAD_UP: {
                            result = showEPG();
                            return result || super.dispatchKeyEvent(event);
                        }

                        // Down asks the seek bar to move to its next section.
                        case KeyEvent.KEYCODE_DPAD_DOWN: {
                            action("will_seek_bar_next", 1L);

                        }
                        break;

                        // With the controls visible, seek keys go to the focused control. When the
                        // seek bar's hide time applies, the quick controls appear after 100 ms and
                        // "show_seek_bar" follows 100 ms later, setting seekIsShow. In all other
                        // cases the key just restores focus.
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_RIGHT: {
                            if (allowControls) {
                                if (isControlsShow) {
                                    return super.dispatchKeyEvent(event);
                                } else if (SeekBarFragment.isHideTime()) {
                                    new Handler().postDelayed(() -> {
                                        Log.i(TAG, ">>show_seek_bar: " + isControlsShow);
                                        showControls(false);
                                        new Handler().postDelayed(() -> {
                                            action("show_seek_bar", 0L);
                                        }, 100);
                                    }, 100);
                                } else {
                                    focus(0);
                                }
                            } else {
                                focus(0);
                            }
                        }
                        break;
                        // Any other key opens the controls with animation, unless the EPG is open,
                        // in which case the key is passed on.
                        default: {
                            if (!epgIsShow) {
                                if (!isControlsShow) {
                                    showControls(true);
                                }
                            } else {
                                return super.dispatchKeyEvent(event);
                            }
                        }
                    }
                    result = true;
                }
            }
        }

        // Returns true when this method handled the key or the default dispatch did.
        if (result || super.dispatchKeyEvent(event)) {
            return true;
        } else return false;
    }

    /**
     * Runs once a second. Example: if the last key was at t = 0 and showTime is 10 000 ms, the
     * tick at t ≈ 10 s or later hides visible controls, provided playback is running. While
     * nothing plays, each tick clears the timeout.
     */
    protected void updateTimer(){


        if (System.currentTimeMillis() - idleTime >= showTime) {
            if (isControlsShow && isPlay()) hideControls(true, false);
        }

        if (!isPlay()) clearTimeout();
    }


    /**
     * mode chooses a 300 ms fade after a 10 ms post, or an instant hide. force skips the idle
     * check. The view becomes GONE 300 ms later in both cases. isControlsShow turns false only
     * inside the posted runnable, so it stays true for up to 10 ms after the call.
     */
    protected void hideControls(boolean mode, boolean force) {
        // While the timeline is locked ("lock_time_line" with value 1), nothing hides the
        // controls.
        if (lockTimeLine) {
            return;
        }
        if (isControlsShow) {
            Log.i(TAG, "seekIsShow:" + mode + " immediately: " + force + " seekIsShow:" + seekIsShow);
            if (System.currentTimeMillis() - idleTime >= showTime || force) {
                new Handler().postDelayed(() -> {
                    action("hide_buttons", 0L);
                    action("hide_all_controls", 0L);
                    showFide(false, mode);

                    controls.animate()
                            .alpha(0.0f)
                            .setDuration(mode ? 300: 0)
                            .start();

                    new Handler().postDelayed(() -> {
                        controls.setVisibility(View.GONE);
                    }, 300);

                    isControlsShow = false;
                    Log.i(TAG, "hide isControlsShow: " + mode);

                    // Focus goes back to the fragment unless the EPG is open, since the EPG keeps
                    // its own focus.
                    if (!epgIsShow) {
                        focus(0);
                    }
                }, mode ? 10 : 0);
            }

        }
    }

    /**
     * Fades in the controls and the dim layer without setting isControlsShow or raising any
     * action; hidePlay uses it through "show_controls_only".
     */
    protected void showControlsOnly() {
        showFide(true, true);

        controls.setAlpha(0.0f);
        controls.setVisibility(View.VISIBLE);

        controls.animate()
                .alpha(1.0f)
                .setDuration(200)
                .start();
    }

    /**
     * Does nothing while the EPG is open, in preview, or when the controls already count as shown.
     * mode true fades in over 200 ms; false shows them at once and pushes idleTime 5 s ahead. When
     * allowControls is off, the EPG opens instead of the control actions, and the age view is
     * notified in every case.
     */
    protected void showControls(boolean mode) {
        if (epgIsShow)
            return;

        if (!ScreenState.isFullScreen()) {
            return;
        }

        if (isControlsShow) {
            return;
        }

        Log.i(TAG, "showControls: " + mode);
        if (mode){
            showFide(true, true);
        } else {
            idleTime = 5 * 1000L + System.currentTimeMillis();
            showFide(true, false);
        }

        if (mode) {

            controls.setAlpha(0.0f);
            controls.setVisibility(View.VISIBLE);

            controls.animate()
                    .alpha(1.0f)
                    .setDuration(200)
                    .start();
        }else{
            controls.setVisibility(View.VISIBLE);
            controls.setAlpha(1.0f);
        }
        isControlsShow = true;
        Log.i(TAG, ">isControlsShow: " + (mode ? "show_controls" : "show_controls_quick") );
        if (allowControls) {
            action(mode ? "show_controls": "show_controls_quick", 1L);
        } else {
            showEpg(0);
        }
        action("show_channel_age", 1);
    }

    /**
     * visible true means shrinking into the preview box and false means full screen; while
     * disabled, the container simply fills its parent.
     */
    protected void previewSize(boolean visible) {
        Log.i(TAG, "previewSize enable: " + enable);
        if (enable) {
            previewSize(visible, true);
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params.height =FrameLayout.LayoutParams.MATCH_PARENT;
            playerContainer.setLayoutParams(params);
        }
    }

    /**
     * Full screen uses a scaled 1280×720. In preview, non-live video with a known size keeps a
     * height of 506 and scales the width by aspect: 1920×1080 gives 1920×506/1080 ≈ 899.6 before
     * GlobalVar.scaleVal. Live video, or video with no known size, keeps its current params, which
     * are reapplied.
     */
    protected void updateVideoSize(){
        if (enable) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();
            if (ScreenState.isFullScreen()) {
                params.height = GlobalVar.scaleVal(720);
                params.width = GlobalVar.scaleVal(1280);
            } else {
                if (currentVideoSize != null && PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.live) {
                    int _h = 506;
                    params.height = GlobalVar.scaleVal(_h);
                    params.width = GlobalVar.scaleVal(currentVideoSize.width * (float) _h / currentVideoSize.height);
                }
            }
            playerContainer.setLayoutParams(params);
            Log.i(TAG, "updateVideoSize width: " + params.width + " height: " + params.height);
        }
    }

    /**
     * The full-screen flag becomes !visible before any layout change, so the EPG check, the
     * controls visibility and the final "full_screen" action all see the new state. Preview
     * targets a scaled 900×506; full screen targets the display's pixel size.
     */
    protected void previewSize(boolean visible, boolean animation) {
        if (enable) {

            // visible selects playerProperty(3), and full screen selects the no-argument form.
            if (playerSelector.getVideoHolder() != null){
                if (visible) {
                    playerSelector.getVideoHolder().playerProperty(3);
                } else {
                    playerSelector.getVideoHolder().playerProperty();
                }
            }
            ScreenState.setFullScreen(!visible);

            // Going full screen with the EPG open closes it without animation.
            if (ScreenState.isFullScreen() && epgIsShow) action("hide_epg_quick", 0L);

            action("update_player_property", 0L);

            controls.setVisibility(ScreenState.isFullScreen() ? View.VISIBLE :View.GONE);
            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();

            // The starting size is captured once, so every animation frame interpolates from the
            // same origin.
            final int oldWidth = params.width;
            final int oldHeight = params.height;


            DisplayMetrics metrics = new DisplayMetrics();
            if (getActivity() != null) {
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            }

            final int h = metrics.heightPixels;
            final int w = metrics.widthPixels;

            // Animates over 200 ms. Example: going from a width of 900 to a 1920-pixel display at
            // interpolatedTime 0.5 gives 900 + round(1020 × 0.5) = 1410.
            if (animation) {
                Animation a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        if (visible) {
                            params.width = oldWidth + Math.round((GlobalVar.scaleVal(900) - oldWidth) * interpolatedTime);
                            params.height = oldHeight + Math.round((GlobalVar.scaleVal(506) - oldHeight) * interpolatedTime);

                        } else {
                            params.width = oldWidth + Math.round((w - oldWidth) * interpolatedTime);
                            params.height = oldHeight + Math.round((h - oldHeight) * interpolatedTime);
                        }
                        playerContainer.setLayoutParams(params);
                    }
                };

                a.setDuration(200);
                playerContainer.startAnimation(a);
            } else {


                // Without animation, the sums reduce to the target size directly.
                if (visible) {
                    params.width = oldWidth + Math.round(GlobalVar.scaleVal(900) - oldWidth);
                    params.height = oldHeight + Math.round(GlobalVar.scaleVal(506) - oldHeight);
                } else {
                    params.width = oldWidth + Math.round((w - oldWidth));
                    params.height = oldHeight + Math.round((h - oldHeight));
                }

                Log.i(TAG, "w: " + params.width + " h: " + params.height);
                playerContainer.setLayoutParams(params);
            }

            // Announces the new mode as 1 for full screen and 0 for preview.
            action("full_screen", ScreenState.isFullScreen() ? 1L : 0L);

            // Entering full screen clears the cover 50 ms later.
            if (ScreenState.isFullScreen()) {
                new Handler().postDelayed(()->{
                    hider(false);
                }, 50);
            }
        }
    }


    private void hider(boolean visible) {
        hider.setVisibility(visible ? View.VISIBLE : View.GONE);
        Log.i(TAG, "HIDER: " + visible);
    }

    /**
     * Reads the flag through the static self reference, so a fragment must already exist.
     */
    public static boolean getEpgIsShow() {
        return getSelf().epgIsShow;
    }

    /**
     * epgIsShow is true from showEpg until the EPG is cancelled, dismissed or hidden; seekIsShow
     * follows the seek bar events.
     */
    protected boolean epgIsShow = false, seekIsShow = false;
    /**
     * Counter sent with the "epg_show" metric; it grows each time the EPG opens while the current
     * page is "play".
     */
    protected int epg_show = 0;

    private void showEpg(long value) {
        showEpg(value, 0L);
    }

    /**
     * The flag is set at once, but the dialog opens 100 ms later. The cancel and dismiss listeners
     * are registered again on every call, replacing the earlier ones.
     */
    private void showEpg(long value, long progress) {
        epgIsShow = true;
        new Handler().postDelayed(() -> {
            try {
                if ("play".equals(Metrics.getCurrentPage())) {
                    Metrics.event("epg_show", epg_show++);
                }
                epgDialog.show(value, progress);
            } catch (OutOfMemoryError error) {
                // On out-of-memory, the activity is cast to EventsActivity and asked to free
                // memory.
                if (getActivity() != null) ((EventsActivity)getActivity()).freeMemory();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }, 100);

        if (epgDialog != null) {
            // Cancelling with no current channel, a playback error or an ad pending falls back to
            // processBack; otherwise focus returns to the player. Android also dismisses a
            // cancelled dialog, so the dismiss listener runs as well.
            epgDialog.setOnCancelListener((dialog) -> {
                epgIsShow = false;
                Log.i(TAG, "setOnCancelListener: " + PlaybackErrorManager.getInstance().isError());
                if (ChannelList.getCurrent() == null || PlaybackErrorManager.getInstance().isError() || PlaybackErrorManager.getInstance().isAd()) {
                    processBack();
                } else {
                    focus(false);
                }
            });
            // Closing the EPG force-hides the controls and clears the flag, then decides what
            // happens next.
            epgDialog.setOnDismissListener(dialog1 -> {

                hideControls(false, true);

                epgIsShow = false;

                // On a first start with no channel playing, the long seek bar is requested.
                if (ChannelList.getCurrent() == null) {
                    if (getActivity() != null && getActivity().getIntent().getBooleanExtra("FirstStart", false)) {
                        action("seek_bar_long", 0L);
                    }
                }

                // While a fresh start is pending, the play state is rechecked. OnlyTV starts the
                // profile's channel if nothing plays or is about to play. A dialog opened with
                // showValue 2 and nothing playing leaves to preview. Every other case refocuses
                // the player.
                if (playNotStart) {

                    isPlay = playerSelector.getVideoHolder() != null && playerSelector.getVideoHolder().isPlaying();

                    if (OnlyTV.isActive()) {
                        if (!isPlay && !WillPlay.is() && Profiles.getChannel() != null) {
                            playbackChannel(Profiles.getChannel());
                        }
                        focus();
                    } else if (epgDialog.showValue == 2 && !WillPlay.is() && !isPlay) {
                        hidePlayback();
                    } else {
                        focus();
                    }
                }
                else focus();
            });
        }
    }

    /**
     * Last position in milliseconds from the "progress" event; the restart code divides it by
     * 1000.
     */
    public static long getProgress(){
        return progress;
    }


    /**
     * Does not start playback; it refocuses and re-runs the age check for the current item. If
     * parental control fails, keys are blocked, playback hides after 10 ms and keys unblock after
     * 100 ms.
     */
    protected void restartPause() {

        Log.i(TAG, "restartPause: " + ScreenState.isFullScreen() + "getPlaybackObjectType: "+ PlaybackObjectType.getPlaybackObjectType());

        if ((ScreenState.isFullScreen() || OnlyTV.isActive())  && !isControlsShow) {
            focus(0);
        }

        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case live:
            case ad:{
                // Live and ad fall back to the profile's channel when no current channel is set.
                ChannelList channel = ChannelList.getCurrent();
                if (channel == null) {
                    channel = Profiles.getChannel();
                }

                if (channel != null) {
                    Log.i(TAG, "ChannelList: " + channel.id);

                    // For live-edge playback, the stored position is reset.
                    if (ChannelList.playbackLive) {
                        progress = 0;
                    }

                    channel.setIsLoad(false);

                    // A channel without age access, or a current schedule item without it,
                    // triggers the parental prompt.
                    if (!channel.ageAccess() || ScheduleContent.getScheduleContentCurrent() != null && !ScheduleContent.getScheduleContentCurrent().ageAccess()) {
                            playerSelector.parentControl(()->{
                            }, ()->{
                                WinTools.blockKeyEvents(true);

                                new Handler().postDelayed(this::hidePlayback, 10);
                                new Handler().postDelayed(()->WinTools.blockKeyEvents(false), 100);
                                });
                    }
                }
            } break;

            case vod:
            case pack_shot:{
                // For VOD and pack shots, only the current content's age access is checked.
                Content content = Content.getCurrent();

                if (content != null) {

                    if (!content.ageAccess()) {
                            playerSelector.parentControl(()->{
                            }, ()->{
                                WinTools.blockKeyEvents(true);

                                new Handler().postDelayed(this::hidePlayback, 10);
                                new Handler().postDelayed(()->WinTools.blockKeyEvents(false), 100);
                            });
                    }
                }
            }
            break;

            default:

        }
    }

    /**
     * Restarts the current item from the static progress; toStart is passed through for live
     * playback. Ad falls through into live after resetting progress. Trailers replay through an
     * action, and other types are ignored.
     */
    protected void restartPlayback(boolean toStart){

        Log.i(TAG, "restartPlayback: " + ScreenState.isFullScreen() + " PlaybackObjectType: " + PlaybackObjectType.getPlaybackObjectType());

        if ((ScreenState.isFullScreen() || OnlyTV.isActive()) && !isControlsShow) {
            focus(0);
        }

        switch (PlaybackObjectType.getPlaybackObjectType()) {
            // Ad restarts from position 0, then uses the live path.
            case ad:
                progress = 0;
            case live:{
                ChannelList channel = ChannelList.getCurrent();
                if (channel == null) {
                    channel = Profiles.getChannel();
                }

                if (channel != null) {
                    Log.i(TAG, "ChannelList: " + channel.id + " progress: " + progress);

                    // Live playback resets the position in three cases: the channel has no
                    // archive, toStart is false, or progress is within 30 s of now. Example:
                    // progress = now − 20 000 is reset to 0, while now − 300 000 with an archive
                    // and toStart true is passed on as a seek of progress / 1000 seconds.
                    if (ChannelList.playbackLive && channel.archivedDays == 0) {
                        progress = 0;
                    }

                    if (ChannelList.playbackLive && !toStart) {
                        progress = 0;
                    }

                    if (ChannelList.playbackLive && System.currentTimeMillis() - progress < 30 * 1000L) {
                        progress = 0;
                    }

                    channel.setIsLoad(false);
                        PlaybackManager.getPlaybackManager().playbackChannel(toStart, progress / 1000, channel,
                        ()->{
                        }
                        ,()->{
                                    // On failure, an open EPG is closed first; otherwise playback
                                    // leaves to preview.
                                    if (epgIsShow) {
                                        action("hide_epg", 0L);
                                    } else {
                                        hidePlayback();
                                    }
                                });
                }
            } break;

            case vod:
            case pack_shot:{
                // VOD needs both a current library and a current content, or nothing starts.
                Library library = Library.getCurrent();
                Content content = Content.getCurrent();

                if (library != null && content != null) {
                    Log.i(TAG, "playbackContentAge: " + progress);
                    PlaybackManager.getPlaybackManager().playbackContentAge(progress / 1000, library, content, ()->{},

                            () -> {
                                hidePlayback();
                            });
                }
                break;
            }

            // A trailer without current content leaves playback instead.
            case trailer:{
                Content content = Content.getCurrent();
                if (content == null) {
                    action("hide_playback_call", 0L);
                }else {
                    action("play_trailer", content.getId(), content);
                }

                break;
            }

        }

    }

    /**
     * Any running fade is cancelled first, so an old animation cannot overwrite the new target.
     * show targets alpha 0.7 and hide targets 0; mode picks a 300 ms animation or an instant set.
     */
    protected void showFide(boolean show, boolean mode) {
        Log.i(TAG, "showFide: " + show + " animate:" + mode);
        fade.animate().cancel();

        if (show) {
            if (mode) {
                fade.animate()
                        .alpha(0.7f)
                        .setDuration(300)
                        .start();
            } else {
                fade.setAlpha(0.7f);
            }
        } else {
            if (mode) {
                fade.animate()
                        .alpha(0.0f)
                        .setDuration(300)
                        .start();
            } else {
                fade.setAlpha(0.0f);
            }
        }
    }

    /**
     * True between onResume and onStop; "play_stream" needs it.
     */
    protected boolean isActive;
    /**
     * Set true by start_object, play_channel and play_stream; the EPG dismiss listener reads it to
     * choose between restarting and just refocusing.
     */
    protected boolean playNotStart = true;
    /**
     * While true, hideControls returns at once; "hide_controls" clears it.
     */
    protected boolean lockTimeLine = false;
    /**
     * Static, so every instance shares the last position, which "progress" updates.
     */
    protected static long progress;

    /**
     * Synchronized lazy creation: the first call snapshots the current progress. Callers get a
     * clone, so changing the result does not touch the stored state. If cloning is refused, a
     * fresh state carrying only the position is returned.
     */
    public synchronized SaveState getSaveState() {
        if (saveState == null){
            saveState = new SaveState();
            saveState.setPosition(progress);
        }

        try {
            return saveState.clone();
        } catch (CloneNotSupportedException e) {
            SaveState state = new SaveState();
            state.setPosition(progress);
            return state;
        }
    }

    /**
     * Stops the video, then returns to wherever playback was started from: the EPG, the controls,
     * the next seek bar section, or a simulated back press.
     */
    protected void hidePlay() {
        action("stop_play", 0L);

        Log.i(TAG, "cancelDialog: " + PlayStartStatus.getCurrentStatus());

        switch (PlayStartStatus.getCurrentStatus()) {
            case epg: {
                action("show_epg_main", 0L);
            } break;
            case controls: {
                action("show_controls_only", 0L);
            }break;
            case playlist: {
                action("will_seek_bar_next", 1L);
                break;
            }
            // Any other start status goes through "press_back", which resets the controls flag and
            // runs processBack.
            default:
                {
                    action("press_back", 0L);
            }
        }
    }


    /**
     * Central handler for named actions; the superclass sees each one first.
     */
    @Override
    protected void onEvent(String action, final long value, Intent intent) {
        super.onEvent(action, value, intent);

        switch (action) {
            // Only value 0 disables; other values are ignored here.
            case "enable": {
                if (value == 0) {
                    setEnable(false);
                }
            } break;

            case "show_fide": {
                showFide(true, false);
            } break;
            // Catalog and deep-link starts fade the dim layer out.
            case "def_catalog":
            case "deep_start": {
                showFide(false, true);
            }
            break;

            // Value 2 turns ScreenServer on, and any other value turns it off.
            case "playState": {
                if (value == 2) {
                    ScreenServer.on();
                } else {
                    ScreenServer.off();
                }
            } break;

            case "state_ready": {
                Log.i(TAG, "showStopScreen:start_play");
            }
            break;

            // The error name arrives as the "obj" extra and is shown through PlaybackErrorManager.
            case "playback_error": {
                Name err = (Name) intent.getSerializableExtra("obj");
                playbackError(err);
            } break;

            // End of playback triggers completeVOD only in full screen, and never for live, ad or
            // pack-shot playback.
            case "playback_ended": {
                if (PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.live
                        && PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.ad
                        && PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.pack_shot
                        && ScreenState.isFullScreen()) {
                    completeVOD();
                }
            } break;

            case "dismiss_playlist":
            case "restore_page":
            case "dismiss": {
                if (!"play".equals(Metrics.getCurrentPage()) && !PlaybackErrorManager.getInstance().isError()) {
                    Metrics.back("play");
                }
            } break;

            // Stores the reported size, then recomputes the container.
            case "video_size": {
                currentVideoSize = (PlayerExo.VideoSizeObject) intent.getSerializableExtra("obj");
                updateVideoSize();
            } break;

            // Closing the EPG brings the controls view back and refocuses the player after 300 ms,
            // once the dialog is gone.
            case "hide_epg": {
                if (!"play".equals(Metrics.getCurrentPage())) {
                    Metrics.back("play");
                }
                epgIsShow = false;
                controls.setVisibility(View.VISIBLE);
                epgDialog.dismiss();
                new Handler().postDelayed(this::focus, 300);
            }
            break;

            // Quick close: no metric, no refocus, and the controls stay hidden.
            case "hide_epg_quick": {
                epgIsShow = false;
                controls.setVisibility(View.GONE);
                epgDialog.dismissQuick();
            }
            break;

            // Re-enables the fragment, goes full screen without animation, clears the dim layer
            // and hides the controls before asking for the EPG.
            case "start_show_epg":{
                focus();
                enable = true;
                action("hide_channel", 0L);
                previewSize(false, false);
                showFide(false, false);
                controls.setVisibility(View.GONE);
                action("show_epg", 0L);
            } break;

            // The value is passed through to the dialog's show call.
            case "show_epg_main": {
                previewSize(false, false);
                showEpg(value);
                showFide(false, false);
                controls.setVisibility(View.GONE);
            } break;

            // Opens the EPG with 1 and the event value as its progress argument.
            case "show_epg_category": {
                focus();
                action("hide_channel", 0L);
                previewSize(false, false);
                showEpg(1, value);
                showFide(false, false);
                controls.setVisibility(View.GONE);
            } break;

            case "focus_playback": {
                focus(0);
            } break;

            // Full-screen starts take focus unless the controls are up.
            case "start_play_live":
            case "play_library_fullScreen": {
                previewSize(false);
                if (!isControlsShow) focus();
            } break;

            // Switches back to live after an ad. In full screen, an open EPG only takes focus and
            // the switch exits early; otherwise the ad flag is set and hidePlay routes back by
            // start status.
            case "skip_ad": {
                action("stop_play", 0L);
                PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);
                if (ScreenState.isFullScreen()) {
                    if (epgDialog.isShowing()) {
                        epgDialog.focus();
                        break;
                    }
                    PlaybackErrorManager.getInstance().setAd(true);
                    hidePlay();
                }
            } break;
            // Stops only the video through the selector.
            case "pause_play": {
                Log.i(TAG, "pause_play");
                playerSelector.stopVideo();
            } break;

            // Leaving playback shrinks to preview with animation; hidePlayback raises this action.
            case "hide_playback": {
                if (ScreenState.isFullScreen()) {
                    previewSize(true);
                }
            } break;

            // Ignored while the EPG is open.
            case "hide_playback_call": {
                if (!epgIsShow) {
                    hidePlayback(value);
                }
            } break;

            // Only in full screen. On the vendor branch, a channel without archive always
            // restarts; otherwise, and on other devices, focus returns after 100 ms and playback
            // restarts only if it is not running.
            case "resume_activity":{
                if (ScreenState.isFullScreen()) {
                    if (Vendor.isKvant()) {
                        ChannelList channel = ChannelList.getCurrent();
                        if (channel != null && channel.archivedDays == 0) {
                            action("app_restart2", 0L);
                        } else {
                            new Handler().postDelayed(this::focus, 100);
                            if (!isPlay()) {
                                action("app_restart2", 0L);
                            }
                        }

                    }else {
                        new Handler().postDelayed(this::focus, 100);
                        Log.i(TAG, "resume_activity: " + Vendor.isKvant() + " isPlay: " + isPlay());
                        if (!isPlay()) {
                            action("app_restart2", 0L);
                        }
                    }
                }

            } break;

            // Resumes when playback was running at onStop, or when the current channel has no
            // archive. The player is rebuilt without the parental check and restarted from the
            // start, but not while the EPG is showing. Otherwise restartPause only re-checks age
            // access.
            case "app_restart2": {
                if (ScreenState.isFullScreen()) {
                    Log.i(TAG, "app_restart: " + isPlay);
                    focus();
                    ChannelList channel = ChannelList.getCurrent();
                    boolean restart = isPlay || channel != null && channel.archivedDays == 0;
                    Log.i(TAG, "app_restart: " + restart);
                    if (restart) {
                        if (!epgDialog.isShowing()) {
                            createPlayer(false);
                            restartPlayback(true);
                            Log.i(TAG, ">> hide_controls");
                            if (!isControlsShow) {
                                new Handler().postDelayed(this::focus, 50);
                            }
                        }
                    } else {
                        restartPause();
                    }
                }
            }
            break;
            // Focuses now and again after 100 ms, once the layout has settled.
            case "start_playback_content": {
                Log.i(TAG, "start_playback_content");

                previewSize(false, false);
                if (!isControlsShow) {
                    new Handler().postDelayed(this::focus, 100);
                    focus();
                }

            } break;

            // Asks the selector to restart only when there is no video holder.
            case "player_play":{
                if (playerSelector.getVideoHolder() == null) {
                    playerSelector.restartPlayback();
                }

            } break;

            // Stores the position for restarts, passes it to the selector and keeps the timeout
            // alive. An open alert dialog clears the timeout instead, and the EPG suppresses both.
            case "progress":{
                progress = value;
                if (playerSelector != null) playerSelector.setProgress(value);

                if (!epgIsShow) {
                    if (WinTools.getAlertDialog() == null) {
                        timeoutControl.update();
                    } else clearTimeout();
                }
            } break;

            // Closing the seek bar force-hides the controls with animation and refocuses.
            case "hide_seek_bar": {
                seekIsShow = false;
                hideControls(true, true);
                focus(0);
            } break;

            case "show_seek_bar": {
                Log.i(TAG, "show_seek_bar");
                seekIsShow = true;
            } break;

            // Leaving the seek bar upward shows the buttons, except in failover.
            case "seek_bar_prev": {
                seekIsShow = false;
                if (!FailOver.isFailOver) {
                    action("show_buttons", 0L);
                }
            } break;

            case "seek_bar_next": {
                seekIsShow = false;
                action("show_scroll_down", 0L);
            } break;

            // Falls through to show_epg_return unless noPlay is set.
            case "show_epg": {
                if (noPlay) {
                    break;
                }
            }
            // Live only. With no current channel, after 100 ms the pending start is cleared and
            // showValue is set to 2, so that dismissing the EPG leaves to preview.
            case "show_epg_return": {
                if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {

                    showEpg(value);
                    epgIsShow = true;
                    controls.setVisibility(View.GONE);
                    if (ChannelList.getCurrent() == null ) {
                        new Handler().postDelayed(() -> {
                            if (epgDialog != null) {
                                WillPlay.set(false);
                                epgDialog.showValue = 2;
                            }

                        }, 100);
                    }
                }
            } break;

            case "focus_play": {
                focus();
            } break;

            // Unlocks the timeline first, so hideControls is not blocked, then refocuses after 150
            // ms.
            case "hide_controls": {
                lockTimeLine = false;
                new Handler().postDelayed(() -> focus(0), 150);
                hideControls(true, true);
            }
            break;

            case "toggle_play": {
                showControls(true);
            }break;

            // Clearing the flag lets showControls(false) run again even when the controls already
            // count as shown.
            case "show_controls": {

                isControlsShow = false;
                showControls(false);
            }break;

            case "show_controls_only": {

                showControlsOnly();
            }break;

            case "start_object_epg": {
                Log.i(TAG, "start_object_epg");
            }break;

            // Snapshots the current progress for getSaveState.
            case "start_object_play": {
                saveState = new SaveState();
                saveState.setPosition(progress);
            }break;

            case "show_player_loader": {
                if (value == 0 && PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.live) {
                    Log.i(TAG, "showStopScreen: hide");
                }
            }break;


            // Clears the cover now and again after 50 ms.
            case "start_play": {
                Log.i(TAG, "showStopScreen:start_play");
                hider(false);
                new Handler().postDelayed(()->{
                    hider(false);
                }, 50);
            } break;

            case "start_history_playback": {
                previewSize(false);
                focus();
                hideControls(false, true);
            } break;

            // Returns from elsewhere to live playback with the EPG: full screen, resume the
            // player, clear noPlay, then show the EPG with value 1.
            case "return_epg": {
                previewSize(false);
                action("player_play", 0L);
                noPlay = false;
                PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);
                action("show_epg_return", 1L);
            } break;

            // The cover appears only while enabled, before the video stops.
            case "stop_play": {
                Log.i(TAG, "showStopScreen:stop_play");
                if (enable)hider(true);
                Log.i(TAG, "stop_play");
                playerSelector.stopVideo();
            } break;

            // Restores a saved session from the "obj" extra; without one, only the cover, full
            // screen and focus take effect.
            case "return_playback":{

                hider(true);
                previewSize(false);
                focus();
                SaveState saveState = (SaveState) intent.getSerializableExtra("obj");
                if (saveState != null) {
                    Log.i(TAG, "saveState: " + saveState.getPosition());

                    if (saveState.getPlaybackObjectType() == PlaybackObjectType.live) {
                        // This local shadows the static progress; a live resume seeks to it in
                        // seconds only when the current channel has an archive, and starts at 0
                        // otherwise.
                        long progress = saveState.getPosition() / 1000;

                        playbackChannel(
                                ChannelList.getCurrent() != null && ChannelList.getCurrent().archivedDays != 0 ? progress : 0,
                                saveState.getChannelList()
                        );
                    } else {
                        // Non-live content resumes at the saved position in seconds.
                        playbackManager.playbackContent(saveState.getPosition() / 1000, saveState.getLibrary(), saveState.getContent()
                                , ()->{
                                    Log.i(TAG, "playbackChannel - Ok");
                                    previewSize(false);
                                    PlayStartStatus.setStatus(PlayStartStatus.home);
                            }
                                , ()->{
                                    Log.i(TAG, "playbackChannel - skip");
                                    // The full-screen flag is true only around hidePlayback(1L)
                                    // and false again straight afterwards.
                                    ScreenState.setFullScreen(true);
                                    hidePlayback(1L);
                                    ScreenState.setFullScreen(false);
                                });
                    }
                }
            } break;


            // Rebuilds the player without the parental check, and restarts at the saved position
            // only if it was playing before.
            case "update_player":
                {
                boolean isPlay = isPlay();
                createPlayer(false);
                if (isPlay) {
                    restartPlayback(false);
                }

            } break;

            // Clearing the flag makes processBack skip its hide-controls branch.
            case "press_back": {
                isControlsShow = false;
                processBack();
            } break;

            case "clearIdle": {
                idleTime = System.currentTimeMillis();
                clearTimeout();
            } break;

            // Marks a fresh start, hands off the object and clears the cover after 20 ms.
            case "start_object": {
                playNotStart = true;
                DataObject object = (DataObject) intent.getSerializableExtra("obj");
                startObject(object);

                new Handler().postDelayed(()->{
                    hider(false);
                }, 20);
            }
                break;

            // restart_playback starts from the beginning, while the continue and error variants
            // use toStart false.
            case "restart_playback": {
                if (!"play".equals(Metrics.getCurrentPage())) {
                    Metrics.back("play");
                }
                restartPlayback(true);
            }break;

            case "restart_playback_continue":
            case "restart_playback_error": {
                if (!"play".equals(Metrics.getCurrentPage())) {
                    Metrics.back("play");
                }
                restartPlayback(false);

            } break;

            // Sets VOD type; playLibrary only logs the value and raises "play_stream" with 0.
            case "play_library": {
                Stream stream = (Stream) intent.getSerializableExtra("obj");
                PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.vod);
                playLibrary(value, stream);
            } break;
            // Marks a fresh start and plays the channel from position 0.
            case "play_channel": {

                playNotStart = true;
                ChannelList channel = (ChannelList) intent.getSerializableExtra("obj");
                playbackChannel(channel);

            } break;

            case "hide_controls_quick": {
                hideControls(false, true);
            }break;

            // Plays only while active, and only in full screen or when a start is pending through
            // WillPlay.
            case "play_stream": {
                playNotStart = true;
                Log.i(TAG, "play_stream:" + isActive);
                if (isActive) {
                    if (ScreenState.isFullScreen() || WillPlay.is()) {
                        Stream stream = (Stream) intent.getSerializableExtra("obj");
                        Log.i(TAG, "play_stream getStreamContent:" + stream.getStreamContent());
                        playStream(stream, value);
                    }
                }
            }break;

            // Value 1 locks the timeline and any other value unlocks it; the idle clock is reset
            // either way.
            case "lock_time_line": {
                idleTime = System.currentTimeMillis();
                lockTimeLine = (value == 1);
            } break;

            // Starts the trailer at 0, while play_trailer_position uses the event value as the
            // start position.
            case "play_trailer": {

                Content content = (Content) intent.getSerializableExtra("obj");
                if (content != null) {
                    playTrailer(content, 0);
                }
            } break;

            case "play_trailer_position": {

                Content content = (Content) intent.getSerializableExtra("obj");
                if (content != null) {
                    playTrailer(content, value);
                }
            } break;

        }
    }

    @Override
    public boolean focus() {
        return focus(true);
    }

    /**
     * With val true and noPlay set, playback hides 500 ms later. Unless there is an error, the
     * page metric returns to "play". Returns whether the view took focus.
     */
    public boolean focus(boolean val) {
        Log.i(TAG, "focus: " + val);

        if (noPlay && val) {
            new Handler().postDelayed(this::hidePlayback, 500);
        }

        if (!PlaybackErrorManager.getInstance().isError()) {
            if (!"play".equals(Metrics.getCurrentPage())) {
                Metrics.back("play");
            }
        }

        return mMainView.requestFocus();
    }

    /**
     * Retries every 10 ms until the view takes focus, with at most 100 attempts counting from 0,
     * which is roughly one second. It has none of the metric or noPlay side effects of
     * focus(boolean).
     */
    public void focus(int count) {
        if (count < 100) {
            boolean f = mMainView.requestFocus();
            if (!f) {
                new Handler().postDelayed(()->focus(count + 1), 10);
            }
        }
    }


    /**
     * Runs only when BaseActivity.startObject allows it. Adapter wrappers are unwrapped first.
     * Channels start live playback, and history items only switch to full screen after 50 ms.
     */
    protected void startObject(DataObject object) {
        if (!BaseActivity.startObject) {
            return;
        }

        if (object instanceof DataObjectAdapter.DataView) {
            object = ((DataObjectAdapter.DataView) object).object;
        }

        if (object != null) {
            Log.i(TAG, "start_object:" + object.getClass());
        }


        // The dim layer fades out for any object, including null.
        showFide(false, true);
        // Opening a channel sets the "play" page, focuses and forces live type before deciding
        // whether to restart.
        if (object instanceof ChannelList) {
            if (!"play".equals(Metrics.getCurrentPage())) {
                Metrics.pageIndex("play");
            }
            focus();
            ChannelList channel = (ChannelList) object;

            PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);
            Log.i(TAG, "start_object:" + channel.id);

            // Reopening the channel that is already playing live does not restart it. A
            // PlayerValvoro holder is always restarted.
            boolean skip = ChannelList.isCurrent(channel) && isPlay() && PlaybackObjectType.live == PlaybackObjectType.getPlaybackObjectType() && ChannelList.getCurrent().isLive();

            if (skip) {
                try {
                    if (PlayerSelector.getPlayerSelector().getVideoHolder() instanceof PlayerValvoro) {
                        skip = false;
                    }
                }catch (java.lang.NoClassDefFoundError e){
                    e.printStackTrace();
                }
            }

            // An already playing channel is only brought to full screen and the learning screen.
            if (skip) {

                Log.i(TAG, "start_object:" +channel.id + " skip");
                previewSize(false);
                LearningScreenDialog.start();
            } else {
                // The channel's load flag is cleared before the new start.
                channel.setIsLoad(false);

                if (ChannelList.getCurrent() != null) {
                    Log.i(TAG, "isLive: " + PlaybackObjectType.getPlaybackObjectType() + " channel Live: " + ChannelList.getCurrent().isLive() + " is current:" + ChannelList.isCurrent(channel));
                }

                playbackChannel(channel);
            }
        }
        if (object instanceof History) {
            new Handler().postDelayed(()->{
                previewSize(false);
            }, 50);
        }
    }

    /**
     * Unblocks keys first, since playbackChannel blocks them while starting.
     */
    protected void hidePlayback() {
        WinTools.blockKeyEvents(false);
        hidePlayback(0);
    }
    /**
     * Does nothing when allowExit is off; OnlyTV keeps focus on the player instead of leaving.
     */
    protected void hidePlayback(long value) {

        if (allowExit) {
            if (OnlyTV.isActive()) {
                mMainView.requestFocus();
            } else {
                action("hide_playback", value);
            }
        }
    }

    /**
     * Decides what follows the end of a VOD. Auto-playback id 2 leaves at once, and so does
     * content that is missing or has neither a parent nor episodes. Otherwise the episode list of
     * the parent, or of the content itself, is loaded. Id 0 plays the next episode directly, and
     * any other id asks first.
     */
    protected void completeVOD(){

        Content content = Content.getCurrent();

        if (AutoPlayback.currentObject().getId() == 2) {
            hidePlayback();
            return;
        }

        if (content == null){
            hidePlayback();
        }else if(content.getParent() == null && (content.episodes == null || content.episodes.length == 0)){
            hidePlayback();
        }else {
            // Each loaded episode gets the series as its parent, and the list replaces
            // prev.episodes so that getNext and playNext scan it.
            Content prev = content.getParent() != null ? content.getParent() : content;

            prev.loadEpisodes(new Content.LoaderEpisodesContents() {
                @Override
                public void onLoad(Content[] episodes) {

                    for (Content _content : episodes) {
                        _content.setParent(prev);
                    }
                    prev.episodes = episodes;


                    if (AutoPlayback.currentObject().getId() == 0) {
                        playNext(prev);
                    } else {
                        Content next = getNext(prev);
                        if (next != null) {

                            // Offers the next episode by name; accept plays it and decline leaves
                            // playback.
                            BaseDialog.confirm(
                                    prev.name,
                                    getString(R.string.autoplay_desciption_title, next.name),
                                    getString(R.string.dialog_ok),
                                    getString(R.string.dialog_no),
                                    new BaseDialog.ConfirmAction() {
                                        @Override
                                        public void onAccept() {
                                            playNext(prev);
                                        }

                                        @Override
                                        public void onCancel() {
                                            hidePlayback();
                                        }
                                    }).show();
                        }else{
                            // With no episode after the current one, playback leaves.
                            hidePlayback();
                        }
                    }
                }

                // A loading failure is reported through GlobalVar with code 4, and playback stays
                // where it is.
                @Override
                public void onError(int code, ag.a24h.api.Message err) {
                    GlobalVar.GlobalVars().error(err, 4L);
                }
            });
        }
    }

    protected void playbackError(Name message){
        Log.i(TAG, "network_connection_error");
        PlaybackErrorManager.getInstance().show(message);
    }

    /**
     * Returns the episode right after the one whose id matches the current content, or null.
     * Example: with [A, B, C] and B current, the check against the previous element is true when
     * reaching C, so C is returned; with C current, null.
     */
    protected Content getNext(Content content){
        Content next = null, current = Content.getCurrent();
        boolean check;
        for(Content _content: content.episodes ) {
            check = (next != null && next.getId() == current.getId());
            next = _content;
            if (check) {
                return _content;
            }
        }
        return null;
    }

    /**
     * Uses the same scan as getNext but starts the following episode through the current library;
     * a start error leaves playback. When no following episode is found, hidePlay returns to the
     * start point.
     */
    protected void playNext(Content content){
        Content next = null, current = Content.getCurrent();
        boolean find = false;
        for(Content _content: content.episodes ) {
            if (next != null && next.getId() == current.getId()) {
                Library library = Library.getCurrent();
                if (library != null) {
                    library.startPlayBack(_content, false, error -> {
                        switch (error) {
                            case error:
                                hidePlayback();
                                break;
                        }

                    });
                }
                find = true;
                break;
            }

            next = _content;
        }
        if (!find) {
            hidePlay();
        }

    }


    protected void playbackChannel(ChannelList channel){
        playbackChannel(0, channel);
    }

    /**
     * Blocks keys and marks full screen as pending before starting. Success goes full screen, sets
     * the home start status and shows the learning screen. Skip briefly sets full screen so
     * hidePlayback(1L) runs with it, then clears it.
     */
    protected void playbackChannel(long value, ChannelList channel){

        Log.i(TAG, "playbackChannel position: " + value);

        WinTools.blockKeyEvents(true);

        ScreenState.setWillFullScreen();
        playbackManager.playbackChannel(value, channel,
                ()-> {
                    Log.i(TAG, "playbackChannel - Ok");
                    previewSize(false);
                    PlayStartStatus.setStatus(PlayStartStatus.home);
                    LearningScreenDialog.start();
                }, ()-> {
                    Log.i(TAG, "playbackChannel - skip");
                    ScreenState.setFullScreen(true);
                    hidePlayback(1L);
                    ScreenState.setFullScreen(false);
                });
    }

    protected void playLibrary(Long value, Stream stream) {
        Log.i(TAG, "library:" + value + "getStreamContent: " + stream.getStreamContent());
        GlobalVar.GlobalVars().action("play_stream", 0, stream);
    }

    /**
     * Uses only the first trailer; content without trailers starts nothing. Once its stream loads,
     * the channel and schedule are cleared, the stream is marked as VOD with the requested start
     * position, and the trailer type and current content are set. Then start_play_trailer,
     * start_playback_content and play_stream are raised in that order.
     */
    protected void playTrailer(Content content, long  value) {
        if (content.trailers != null && content.trailers.length > 0) {
            content.trailers[0].stream(new Stream.LoaderOne() {
                @Override
                public void onLoad(Stream stream) {
                    ChannelList.setCurrent(null);
                    stream.startPosition = value;

                    Trailers.setCurrentTrailerStream(stream);

                    stream.setStreamContent(StreamContent.vod);

                    ScheduleContent.setScheduleContentCurrent(null);
                    PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.trailer);
                    previewSize(false);

                    Content.setCurrent(content);

                    focus();
                    // If the controls are up, their buttons take focus.
                    if (isControlsShow) {
                        action("focus_buttons", 0L);
                    }
                    GlobalVar.GlobalVars().action("start_play_trailer", 0);
                    GlobalVar.GlobalVars().action("start_playback_content", content.getId(), content);
                    GlobalVar.GlobalVars().action("play_stream", 0, stream);
                }

                // A load error reports code 2, logs a metric with the trailer id and, when an
                // activity exists, shows an alert whose buttons both leave playback.
                @Override
                public void onError(int code, ag.a24h.api.Message err) {
                    GlobalVar.GlobalVars().error(err,  2L);

                    String err_mess = WinTools.getString(R.string.error_playback_url);
                    Metrics.page("playback_trailer_load_error", content.trailers[0].getId());
                    if (WinTools.CurrentActivity() != null) BaseDialog.alert(
                            WinTools.getContext().getString(R.string.error_playback_title),
                            err_mess, WinTools.getString(R.string.button_close),
                            new BaseDialog.ConfirmAction() {
                                @Override
                                public void onAccept() {
                                    hidePlayback();
                                }

                                @Override
                                public void onCancel() {
                                    hidePlayback();
                                }
                            }).show();
                }
            });
        }
    }

    /**
     * Makes the fragment and the player view visible. A null stream stops there. Otherwise the
     * player is created if needed, and after 10 ms the stream plays on whatever holder the
     * selector has by then, passing value as the start position.
     */
    protected void playStream(Stream stream, long value) {

        mMainView.setVisibility(View.VISIBLE);
        if (playerSelector.getVideoHolder() != null && playerSelector.getVideoHolder().getMainView() != null) {
            playerSelector.getVideoHolder().getMainView().setVisibility(View.VISIBLE);
        }
        if (stream != null) {

            createPlayer();
            Log.i(TAG, "play_url: hls=" + stream.hls + " udp=" + stream.url + " type: " + stream.getStreamContent());

            new Handler().postDelayed(()->{
                PlayerBase playerBase;
                    playerBase = playerSelector.getVideoHolder();

                Log.i(TAG, "playerBase: " + playerBase);
                if (playerBase != null) {
                    playerBase.play(stream, value);
                }
            }, 10);


        }
    }

}
