/*
 * Shows a restart prompt over fullscreen playback when a history entry starts, either a live
 * schedule with history or a library item. Enter restarts the item from the beginning and Back
 * dismisses it. Without a key press the prompt hides itself after about five seconds. Events are
 * handled only in fullscreen, and isShow keeps the hide cleanup from running twice.
 */
package ag.a24h._leanback.playback.controls;

import ag.a24h.R;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

public class RestartPlaybackFragment extends Base24hFragment {
    protected static final String TAG = "RestartPlaybackFragment";
    /**
     * True from showButton until the delayed part of hide runs.
     */
    protected boolean isShow = false;
    protected ScheduleContent scheduleContent;
    /**
     * Id from "start_history_library", used here only for the metrics page.
     */
    protected long contentId;
    /**
     * A single handler and runnable let a pending auto-hide be cancelled and rescheduled.
     */
    private final Handler restartHideHandler = new Handler();
    private final Runnable restartHideRunnable = this::hide;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_restart_playback, container, false);
        init();
        return mMainView;
    }

    /**
     * Reports inactive outside fullscreen, even if the view is still visible.
     */
    public boolean isActive() {
        if (!ScreenState.isFullScreen())
            return false;
        return mMainView.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onEvent(String event, long id, Intent obj) {
        super.onEvent(event, id, obj);
        // Events that arrive while not in fullscreen are dropped.
        if (ScreenState.isFullScreen()) {
            switch (event) {
                case "start_history_library":
                    contentId = id;
                    Metrics.page("history_library", contentId);
                    showButton();
                    action("hide_controls", 0L);
                    break;
                case "start_history":
                    scheduleContent = (ScheduleContent) obj.getSerializableExtra("obj");
                    if (scheduleContent != null) {
                        Metrics.page("history", scheduleContent.getId());
                        Log.i(TAG, "current_schedule:" + Arrays.toString(scheduleContent.history));
                        showSchedule(scheduleContent);
                    }
                    break;
            }
        }
    }

    /**
     * The prompt is shown only when the schedule carries history.
     */
    protected void showSchedule(ScheduleContent f) {
        if (f.getHistory() != null) {
            showButton();
        }
    }

    /**
     * Cancels any pending hide, fades in over 500 ms and requests focus right away, then again at
     * 100 ms and 200 ms. The 200 ms callback restarts the 5-second auto-hide, so the timeout
     * counts from about 5.2 s after showing.
     */
    protected void showButton() {
        isShow = true;
        restartHideHandler.removeCallbacks(restartHideRunnable);
        Log.i(TAG, "restart visible");
        mMainView.setVisibility(View.VISIBLE);
        mMainView.requestFocus();
        mMainView.animate().alpha(1.0f).setDuration(500).start();
        new Handler().postDelayed(() -> {
            mMainView.requestFocus();
            restartHideHandler.removeCallbacks(restartHideRunnable);
            restartHideHandler.postDelayed(restartHideRunnable, 5 * 1000);
        }, 200);
        new Handler().postDelayed(() -> {
            mMainView.requestFocus();
            Log.i(TAG, "restart focus");
        }, 100);
    }

    /**
     * The view is set GONE after 100 ms even though the fade lasts 500 ms. Alpha is reset to 1 so
     * the next show starts opaque. Repeat calls after the first completes do nothing beyond the
     * fade.
     */
    protected void hide() {
        mMainView.animate().alpha(0).setDuration(500).start();
        new Handler().postDelayed(() -> {
            if (isShow) {
                isShow = false;
                if (!"play".equals(Metrics.getCurrentPage()))
                    Metrics.back("play");
                Log.i(TAG, "hide");
                mMainView.setVisibility(View.GONE);
                mMainView.setAlpha(1.0f);
                action("focus_playback", 0L);
            }
        }, 100);
    }

    /**
     * Back and Enter are checked independently. Enter restarts live from the schedule after
     * clearing its history, or restarts vod and pack_shot at position 0, and then hides. Unhandled
     * keys go to the base class.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            Log.i(TAG, "keyCode: " + keyCode);
            if (GlobalVar.isBack(event)) {
                Metrics.event("skip");
                result = true;
                hide();
            }
            if (GlobalVar.isEnter(event)) {
                Metrics.event("restart");
                result = true;
                switch (PlaybackObjectType.getPlaybackObjectType()) {
                    case live:
                        if (scheduleContent != null) {
                            scheduleContent.history = null;
                            scheduleContent.playBackInternal(playBackType -> {
                            });
                        }
                        break;
                    case vod:
                    case pack_shot:
                        Library.getCurrent().startPlayBack(Content.getCurrent(), true, 0, playBackType -> {
                        });
                        break;
                }
                hide();
            }
        }
        return result || super.dispatchKeyEvent(event);
    }

}
