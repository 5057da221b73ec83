/*
 * Drives the overlay shown over playback: a progress line with start, end and moving time labels,
 * a title and description panel, up and down arrows, and a child fragment of player buttons.
 * Events reaching onEvent open or close the seek bar and controls, and pass positions to progress.
 * progress picks a renderer from the global playback object type: live, vod or pack shot, or
 * trailer. For live playback the renderer finds the schedule entry that covers the position, loads
 * its content through Content.one and draws it through showSchedule and showContent. Fields such
 * as currentScheduleContent, lastShowSchedule, prevContent and focusContent stop the same item
 * being drawn twice. A single-thread scheduler created in onCreateView posts to a main-looper
 * handler every five seconds to refresh the clock label, and onDestroyView stops it.
 */
package ag.a24h._leanback.playback;

import ag.a24h.R;
import ag.a24h._leanback.playback.controls.PlayerButtonsFragment;
import ag.a24h._leanback.playback.dialog.PlaySourcesDialog;
import ag.a24h._leanback.playback.utils.PlaybackErrorManager;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.FailOver;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ContentEpisode;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.contents.ScheduleContentContent;
import ag.a24h.api.models.contents.Sources;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;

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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ControlsFragment extends Base24hFragment {
    private final static String TAG = "ControlsFragment";
    /**
     * Overlay views resolved in onCreateView; they are null until it runs, so every method that
     * touches them must run after the view exists.
     */
    private FrameLayout controls, progressLine, timeLineView, live_line, progressView, mainTop;
    private LinearLayout contentContainer;
    protected PlayerButtonsFragment playerButtonsFragment;
    protected Content currentContent;
    private FrameLayout contentView;
    protected ImageView top_arrow, down_arrow;
    private TextView timeStart, timeEnd, timeText, currentTime;
    protected ScheduleContent prevContent;
    protected PlaySourcesDialog playListDialog;
    /**
     * Bound to the main looper so currentTimer updates its TextView on the UI thread, even though
     * the scheduler sends the messages from its own thread.
     */
    private final Handler monitorHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            currentTimer();
        }
    };

    /**
     * Created in each onCreateView and shut down and nulled in onDestroyView, so a recreated view
     * gets a fresh scheduler and ticks from the old one stop.
     */
    private ScheduledExecutorService worker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        if (worker != null) {
            // shutdownNow stops further ticks; clearing the handler below also drops any tick
            // already queued, so currentTimer cannot run against a view that is being torn down.
            worker.shutdownNow();
            worker = null;
        }
        monitorHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * seekBarShow lets "seek_progress" positions through. seekBarShowProgress, while true, blocks
     * ordinary "progress" updates so a seek preview is not overwritten by the playing position.
     * showSeekBar(boolean) sets both flags, and several events clear them.
     */
    boolean seekBarShow = false, seekBarShowProgress = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_controls, container, false);
        init();
        // The dialog exists only when the host activity is an EventsActivity; otherwise it stays
        // null and the listeners below are not attached.
        playListDialog = getActivity() instanceof EventsActivity ? new PlaySourcesDialog((EventsActivity) getActivity()) : null;
        mainTop = (FrameLayout) mMainView.findViewById(R.id.titles);
        timeLineView = (FrameLayout) mMainView.findViewById(R.id.time_line_view);
        progressLine = (FrameLayout) mMainView.findViewById(R.id.progress_line);
        contentView = (FrameLayout) mMainView.findViewById(R.id.content);
        contentContainer = (LinearLayout) mMainView.findViewById(R.id.contentContainer);
        controls = (FrameLayout) mMainView.findViewById(R.id.controls);
        live_line = (FrameLayout) mMainView.findViewById(R.id.live_line);
        down_arrow = (ImageView) mMainView.findViewById(R.id.down_arrow);
        top_arrow = (ImageView) mMainView.findViewById(R.id.top_arrow);
        progressView = (FrameLayout) mMainView.findViewById(R.id.progress);
        timeStart = (TextView) mMainView.findViewById(R.id.timeStart);
        timeEnd = (TextView) mMainView.findViewById(R.id.timeEnd);
        timeText = (TextView) mMainView.findViewById(R.id.timeText);
        currentTime = (TextView) mMainView.findViewById(R.id.current_time_view);

        // Hides the controls at once with zero-length animations, so the overlay starts hidden;
        // this needs the views resolved above.
        showControlsQuick(false);
        // The buttons fragment is declared in the inflated layout, so it can only be found after
        // inflation.
        playerButtonsFragment = (PlayerButtonsFragment) getChildFragmentManager().findFragmentById(R.id.player_buttons);
        if (playListDialog != null) {
            // Dismissing the playlist unlocks the time line, since "lock_time_line" with value 1
            // locks it when the playlist opens.
            playListDialog.setOnDismissListener(di -> action("lock_time_line", 0L));
            // Cancelling waits 500 ms. It leaves playback with "press_back" if the error manager
            // reports an error, then redraws the panel for the current item. The handler is
            // created on the thread that runs the dialog callback.
            playListDialog.setOnCancelListener(di -> new Handler().postDelayed(() -> {
                if (PlaybackErrorManager.getInstance().isError()) action("press_back", 0L);
                restoreShowContent();
                Log.i(TAG, "playListDialog.setOnCancelListener");
            }, 500));
        }
        worker = Executors.newScheduledThreadPool(1);
        // An initial delay of 0 fills the clock at once. After that each tick comes 5000 ms after
        // the previous one finished, because the delay is fixed rather than the rate.
        worker.scheduleWithFixedDelay(() -> monitorHandler.sendMessage(monitorHandler.obtainMessage()), 0, 5000, TimeUnit.MILLISECONDS);


        return mMainView;
    }

    private void currentTimer() {
        // An OutOfMemoryError while formatting only prints a trace, and the next tick tries again.
        try {
            long time = System.currentTimeMillis();
            currentTime.setText(TimeFunc.timeShort2().format(time));
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Decides whether the seek bar or playlist may open. Trailers get nothing. For vod and pack
     * shot, content with no parent and no child contents checks its sources first, and run fires
     * only if they are not empty. Other vod content slides the panel in, locks the time line and
     * fires "seek_bar_next". For live, a visible down arrow takes the same path; otherwise the
     * seek bar opens, or collapses when the channel keeps no archive.
     */
    protected void showSeekBar(Runnable run) {
        // The dialog gets the current content before any early return, so it stays up to date even
        // for trailers.
        playListDialog.setCurrentContent(currentContent);
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.trailer) return;
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.vod ||
                PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.pack_shot) {
            Content content = Content.getCurrent();
            if (content != null) {
                if ((content.getParent() == null) &&
                        (content.contents == null || content.contents.length == 0)) {
                    Log.i(TAG, "check sources");
                    // Sources load asynchronously and the method returns straight after, so the
                    // synchronous steps below are skipped for this content. run fires later, or
                    // never if the sources are empty or the load fails.
                    content.sources(new Sources.Loader() {
                        @Override
                        public void onLoad(Sources sources) {
                            if (!sources.isEmpty()) {
                                if (run != null) run.run();
                                // Controls move up and turn transparent at once, without an
                                // animation; "dismiss_playlist" animates them back.
                                controls.setTranslationY(-GlobalVar.scaleVal(345));
                                controls.setAlpha(0);
                                mainTop.setAlpha(0);
                            }
                        }

                        @Override
                        public void onError(int code, ag.a24h.api.Message error) {
                        }
                    });
                    return;
                }
            }
            contentView.animate().alpha(1).translationX(GlobalVar.scaleVal(0)).setDuration(200).start();
            action("lock_time_line", 1L);
            action("seek_bar_next", 0L);
            if (run != null) run.run();
            return;
        }
        // For live, the down arrow is visible only after showArrow found episodes or sources for
        // the current content.
        if (down_arrow.getVisibility() == View.VISIBLE) {
            contentView.animate().alpha(1).translationX(GlobalVar.scaleVal(0)).setDuration(200).start();
            action("lock_time_line", 1L);
            action("seek_bar_next", 0L);
            if (run != null) run.run();
        } else {
            if (ChannelList.getCurrent() != null) {
                // With archivedDays 0 there is no archive to seek in, so the bar is collapsed
                // through "seek_bar_prev" instead of opened.
                if (ChannelList.getCurrent().archivedDays == 0)
                    action("seek_bar_prev", 0L);
                else action("show_seek_bar", 0);
            }
        }
    }

    /**
     * Works only for vod and pack shot. It climbs at most one parent level, not to the root. If
     * that content has no child contents, run waits for a non-empty sources result; otherwise run
     * fires at once. showDownArrow uses it to reveal the down arrow.
     */
    protected void checkShowSeekBar(Runnable run) {
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.trailer) return;
        if (!(PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.vod ||
                PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.pack_shot)) {
            return;
        }
        Content content = Content.getCurrent();
        if (content != null) {
            if (content.getParent() != null) {
                content = content.getParent();
            }

            if ((content.contents == null || content.contents.length == 0)) {
                Log.i(TAG, "check sources");
                content.sources(new Sources.Loader() {
                    @Override
                    public void onLoad(Sources sources) {
                        if (!sources.isEmpty()) {
                            if (run != null) run.run();
                        }
                    }

                    @Override
                    public void onError(int code, ag.a24h.api.Message error) {
                    }
                });
            } else{
                // Content with child contents runs the callback synchronously, so the down arrow
                // appears without any network call.
                run.run();
            }
        }
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        // The base class handles the event first, then this switch reacts to the actions it knows;
        // unknown actions are ignored.
        super.onEvent(action, value, intent);
        switch (action) {
            case "duration":
                // Values of zero or below are ignored, so a duration reported as unknown does not
                // wipe a known one. progressTrailer uses the value in milliseconds for the end
                // label and the bar position.
                if (value > 0) {
                    duration = value;
                    Log.i(TAG, "duration: " + duration);
                }
                return;
            case "show_seek_bar":
                // Enlarges the bar and turns on seek previews; showSeekBar(boolean) keeps previews
                // off for live channels without an archive.
                showSeekBar(true);
                return;
            case "seek_bar_next":
                showSeekBar(false);
                return;
            case "seek_bar_prev":
                showSeekBar(false);
                seekBarShow = false;
                seekBarShowProgress = false;
                return;
            case "show_seek_bar_up":
                // A live channel without an archive collapses the bar instead. The collapse is
                // posted 40 ms later rather than run inside this event.
                if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
                    if (ChannelList.getCurrent() != null) {
                        if (ChannelList.getCurrent().archivedDays == 0) {
                            new Handler().postDelayed(() -> action("seek_bar_prev", 0L), 40);
                            return;
                        }
                    }
                }
                action("show_seek_bar", 0L);
                return;
            case "seek_bar_next_quick":
                Log.i(TAG, "show: " + action);
                // Goes through showSeekBar(Runnable), so the trailer, sources and live checks
                // still apply; the runnable only slides the panel in and locks the time line.
                showSeekBar(() -> {
                    contentView.animate().alpha(1).translationX(GlobalVar.scaleVal(0)).setDuration(200).start();
                    action("lock_time_line", 1L);
                });
                return;
            case "seek_progress":
                Log.i(TAG, "seek_progress: " + value + " seekBarShow: " + seekBarShow +
                        " currentScheduleContent: " + (currentScheduleContent == null ? "null" : currentScheduleContent.getId() + " " + currentScheduleContent.name())
                );
                // Seek previews are drawn only while the bar is open, and only for positive
                // positions.
                if (seekBarShow && value > 0) {
                    progress(value);
                }
                return;
            case "progress":
                // Ordinary positions are dropped while a seek preview owns the bar. For a live
                // channel without an archive the flag stays false, so playback keeps moving the
                // bar even when it is enlarged.
                if (!seekBarShowProgress) progress(value);
                return;
            case "playback_object_type":
                // A new playback type resets the bar, labels and visibility for that type.
                playbackObjectType();
                return;
            case "hide_seek_bar":
                seekBarShow = false;
                seekBarShowProgress = false;
                return;
            case "hide_buttons":
                seekBarShow = false;
                seekBarShowProgress = false;
                showSeekBar(false);
                new Handler().postDelayed(() -> timeLineView.requestFocus(), 10);
                return;
            case "select_content_list":
                // Selecting the item already in focus does nothing, which avoids redrawing the
                // panel when the same list entry is reported again.
                Content content = (Content) intent.getSerializableExtra("obj");
                if (focusContent != null && content != null
                        && (focusContent.getId() == content.getId()))
                    return;
                focusContent = content;
                showFocusContent(focusContent);
                return;

            case "current_schedule":
                // Does nothing while the playlist dialog is open. If the dialog is null, the event
                // falls straight through to the update.
                if (playListDialog != null) {
                    if (playListDialog.isShowing()) return;
                    if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
                        ScheduleContent sc = (ScheduleContent) intent.getSerializableExtra("obj");
                        // A new, missing or different entry clears both schedule fields. This
                        // defeats the duplicate checks in the update below and in showSchedule, so
                        // the entry is redrawn.
                        if (currentScheduleContent == null || sc == null ||
                                sc.getId() != currentScheduleContent.getId()) {
                            currentScheduleContent = null;
                            lastShowSchedule = null;
                        }
                        // The description panel is hidden when the event carries no entry.
                        contentContainer.setVisibility(sc == null ? View.GONE : View.VISIBLE);
                        if (currentScheduleContent == null)
                            down_arrow.setVisibility(View.GONE);
                    }
                }
                // falls through: the schedule is then shown like an update

            case "update_schedule":
                if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
                    ScheduleContent scheduleContent = (ScheduleContent) intent.getSerializableExtra("obj");
                    if (scheduleContent != null && scheduleContent.content != null) {
                        Log.i(TAG, "action: " + action + " value:" + scheduleContent.content.name);
                        // An entry whose id matches the one already shown is skipped, so repeated
                        // updates do not reload its content.
                        if (currentScheduleContent != null &&
                                currentScheduleContent.getId() == scheduleContent.getId())
                            return;
                        // The down arrow is hidden until showSchedule has loaded episodes and
                        // decided whether to show it.
                        down_arrow.setVisibility(View.GONE);
                        contentContainer.setVisibility(View.VISIBLE);
                        showSchedule(scheduleContent);
                    }
                }
                return;
            case "start_playback_content":
                // Takes the globally current content as the playing item and shows it with
                // playFocuse true.
                currentContent = Content.getCurrent();
                showPlayContent(currentContent, true);
                return;
            case "dismiss_playlist":
                // Brings back the controls and titles that "will_seek_bar_next" slid away, over
                // 500 ms.
                controls.animate().translationY(0).alpha(1).setDuration(500).start();
                mainTop.animate().alpha(1).setDuration(500).start();
                return;
            case "show_controls":
                seekBarShow = false;
                seekBarShowProgress = false;
                // Resets the root view's position and opacity before animating. Value 1 shows the
                // controls; any other value hides them.
                mMainView.setTranslationY(0);
                mMainView.setAlpha(1);
                showControls(value == 1);
                return;
            case "show_controls_quick":
                seekBarShow = false;
                seekBarShowProgress = false;
                showControlsQuick(value == 1);
                return;

            case "will_seek_bar_next":
                // Skipped during failover and for trailers. Otherwise, once showSeekBar allows it,
                // controls and titles slide out and the playlist dialog opens 100 ms later. Value
                // 1 passes false to show, and any other value passes true.
                if (FailOver.isFailOver || PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.trailer)
                    return;
                showSeekBar(() -> {
                    action("show_controls_only", 0);
                    mMainView.setAlpha(1);
                    playListDialog.setCurrentContent(currentContent);
                    action("seek_bar_next", 0);
                    seekBarShow = true;
                    seekBarShowProgress = true;
                    controls.animate().translationY(-GlobalVar.scaleVal(345)).alpha(0).setDuration(500).start();
                    mainTop.animate().alpha(0).setDuration(500).start();
                    action("lock_time_line", 1);
                    new Handler().postDelayed(() -> playListDialog.show(value != 1), 100);
                });
                return;

        }
    }

    /**
     * Sets both flags from b, except for a live channel with archivedDays 0, where previews stay
     * off. Example: b true, live, archivedDays 0 gives seekBarShow true and seekBarShowProgress
     * false. Shown, the bar moves to scaled offset 0 with scaled height 8; hidden, it sits at
     * scaled offset 1 with height 6.
     */
    protected void showSeekBar(boolean b) {
        seekBarShow = b;
        seekBarShowProgress = b;
        if (b && PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live &&
                ChannelList.getCurrent() != null) {
            if (ChannelList.getCurrent().archivedDays == 0)
                seekBarShowProgress = false;
        }
        Log.i(TAG, "showSeekBar: " + b);
        progressLine.animate().translationY(GlobalVar.scaleVal(b ? 0 : 1)).setDuration(200).start();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) progressLine.getLayoutParams();
        params.height = GlobalVar.scaleVal(b ? 8 : 6);
        progressLine.setLayoutParams(params);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //если false стандартное поведение
        boolean flag = false;
        // Only key-down events are handled here; key-up and other actions go to the base class.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            if (GlobalVar.isEnter(event)) {
                flag = true;
                if (!FailOver.isFailOver) {
                    playerButtonsFragment.showButtons(0);
                    action("show_buttons", 0L);
                }
            } else if (!playerButtonsFragment.isShow())
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        action("show_seek_bar", 0L);
                        flag = true;
                        break;
                }
        if (!flag) {
            flag = super.dispatchKeyEvent(event);
        }
        return flag;
    }

    /**
     * Builds a ScheduleContent with an empty id. Its title comes from the topmost ancestor of the
     * playing content, and its episode comes from the focused content. The ancestor draws it with
     * playFocuse false. Nothing happens until currentContent is set.
     */
    protected void showFocusContent(Content content) {
        if (currentContent != null) {
            Content c = currentContent;
            // Walks up parents to the root, so a series title is shown above an episode's own
            // name.
            while (c.getParent() != null)
                c = c.getParent();

            ScheduleContent sc = new ScheduleContent();
            sc.setId("");
            sc.content = new ScheduleContentContent(c.getStringId(), c.name);
            // The subtitle is worked out once and stored on the content, and an existing subtitle
            // is kept. Example: season 2, series 5 gives the season string, then ", ", then the
            // series string; season 0, series 5 gives only the series string.
            if (getContext() != null && content.subtitle == null) {
                content.subtitle = "";
                if (content.season > 0)
                    content.subtitle = getContext().getString(R.string.season_n, content.season);
                if (content.series > 0) {
                    if (!content.subtitle.isEmpty()) content.subtitle += ", ";
                    content.subtitle += getContext().getString(R.string.series_n, content.series);
                }
            }
            sc.contentEpisode = new ContentEpisode(
                    content.getStringId(),
                    content.name,
                    content.subtitle,
                    content.season,
                    content.series
            );
            sc.contentEpisode.shortDescription = content.shortDescription;
            c.showContent(contentContainer, sc, false);
        }
    }

    /**
     * Draws the same title-plus-episode pair as showFocusContent, but for the given content and
     * with the caller's playFocuse flag; null content is ignored.
     */
    protected void showPlayContent(Content content, boolean playFocuse) {
        if (content == null) return;
        Content c = content;
        while (c.getParent() != null)
            c = c.getParent();

        ScheduleContent sc = new ScheduleContent();
        sc.setId("");
        sc.content = new ScheduleContentContent(c.getStringId(), c.name);
        if (getContext() != null && content.subtitle == null) {
            content.subtitle = "";
            if (content.season > 0)
                content.subtitle = getContext().getString(R.string.season_n, content.season);
            if (content.series > 0) {
                if (!content.subtitle.isEmpty()) content.subtitle += ", ";
                content.subtitle += getContext().getString(R.string.series_n, content.series);
            }
        }
        sc.contentEpisode = new ContentEpisode(
                content.getStringId(),
                content.name,
                content.subtitle,
                content.season,
                content.series
        );
        sc.contentEpisode.shortDescription = content.shortDescription;
        Log.i(TAG, ">showContent: " + sc.content.name);
        c.showContent(contentContainer, sc, playFocuse);
    }


    /**
     * lastPos is the bar position of the previous vod or trailer update and sets the animation
     * speed. currentProgress holds milliseconds on the vod and trailer path but scaled pixels on
     * the live path; each path compares it only with its own values.
     */
    protected int lastPos = 0;
    protected long currentProgress = 0;
    /**
     * currentScheduleContent is the live entry the bar is measured against. lastShowSchedule is
     * the last entry showSchedule drew and is used to skip repeats. duration is the vod length in
     * milliseconds from the "duration" event.
     */
    protected ScheduleContent currentScheduleContent = null;
    protected ScheduleContent lastShowSchedule = null;
    protected long duration;

    /**
     * Resets progress and duration, clears both edge labels, puts the bar at its zero position and
     * parks the time text at the same scaled 966 used as the right clamp in progress updates. Then
     * it sets per-type visibility.
     */
    protected void playbackObjectType() {
        currentProgress = 0;
        duration = 0;
        timeStart.setText("");
        timeEnd.setText("");
        timeText.setTranslationX(GlobalVar.scaleVal(966));
        progressView.setTranslationX(-GlobalVar.scaleVal(812));
        // The live line reads the playback type again 100 ms later, so it follows the type at that
        // moment rather than now.
        new Handler().postDelayed(() -> live_line.setVisibility((PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live ? View.VISIBLE : View.GONE)), 100);

        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case live:
                timeLineView.setVisibility(View.VISIBLE);
                top_arrow.setVisibility(View.VISIBLE);
                timeStart.setVisibility(View.VISIBLE);
                timeEnd.setVisibility(View.VISIBLE);
                // Live draws the current wall-clock time at once, with no animation, searching for
                // a schedule entry if none is set.
                progressLive(System.currentTimeMillis(), false);
                break;
            case vod:
                timeLineView.setVisibility(View.VISIBLE);
                timeStart.setVisibility(View.GONE);
                top_arrow.setVisibility(View.GONE);
                Log.i(TAG, "vod: " + (currentContent != null));
                // The time text is placed but hidden; the first progress update with a known
                // duration shows it.
                timeText.setTranslationX(GlobalVar.scaleVal(162 - 8));
                timeText.setVisibility(View.GONE);
                timeStart.setVisibility(View.VISIBLE);
                timeEnd.setVisibility(View.VISIBLE);
                break;
            case pack_shot:
                timeStart.setVisibility(View.GONE);
                timeEnd.setVisibility(View.GONE);
                timeLineView.setVisibility(View.VISIBLE);
                break;
            case trailer:
                timeLineView.setVisibility(View.VISIBLE);
                down_arrow.setVisibility(View.GONE);
                top_arrow.setVisibility(View.GONE);
                timeStart.setVisibility(View.GONE);
                break;

        }
    }

    /**
     * Positions are routed by playback type; live positions are epoch milliseconds, others are
     * milliseconds into the item.
     */
    protected void progress(long value) {
        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case live:
                progressLive(value);
                break;

            case pack_shot:
            case vod:
                progressVod(value);
                break;
            case trailer:
                progressTrailer(value);
                break;
        }
    }

    /**
     * For live, both schedule fields are cleared so showSchedule cannot treat the current entry as
     * already shown. Other types refocus and redraw the current content.
     */
    protected void restoreShowContent() {
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
            lastShowSchedule = null;
            currentScheduleContent = null;
            showSchedule(ScheduleContent.getScheduleContentCurrent());
        } else {
            focusContent = Content.getCurrent();
            showPlayContent(Content.getCurrent(), true);
        }
    }

    /**
     * The position of the lookup in flight. A repeat with the same value is skipped, and
     * completion resets it to 0 so the same position can be looked up again.
     */
    long searchScheduleTime = 0L;

    protected void progressVod(long value) {
        // Vod animates the bar toward each new position, while trailers jump straight to it.
        progressTrailer(value, true);
    }

    protected void progressTrailer(long value) {
        progressTrailer(value, false);
    }

    /**
     * Formats whole seconds as minutes and seconds without hours. Example: 125 gives "02:05"; 3725
     * gives "62:05".
     */
    private String showTime(long time) {
        long x = time;
        long s = x % 60;
        String ss = String.valueOf(s);
        if (s < 10) ss = "0" + ss;
        long m = (x - s) / 60;
        String sm = String.valueOf(m);
        if (m < 10) sm = "0" + sm;
        return sm + ":" + ss;
    }

    /**
     * Both value and duration are in milliseconds; pack shot always shows position 0. Example:
     * duration 120000 and value 30000 give "00:30", "-01:30" and a bar position of
     * scaleVal(203.25). The text x is scaled 194 plus that position, held between scaled 234 and
     * scaled 966.
     */
    protected void progressTrailer(long value, boolean stock) {
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.pack_shot)
            value = 0;
        timeText.setText(showTime((value / 1000)));
        timeStart.setVisibility(View.GONE);
        // Without a known duration the end label is blank and the bar does not move.
        if (duration > 0)
            timeEnd.setText("-" + showTime(((duration - value) / 1000)));
        else
            timeEnd.setText("");
        if (duration > 0) {
            int pos = GlobalVar.scaleVal(813.0F * value / duration);
            // An unchanged position moves nothing and leaves the end label's opacity as it was.
            if (currentProgress != value) {
                // Ten milliseconds per pixel moved; a jump of 50 pixels animates over 500 ms.
                int speed = Math.abs(pos - lastPos) * 10;
                if (speed < 0) speed = -speed;
                int timeTextX = GlobalVar.scaleVal(194) + pos;
                if (timeTextX < GlobalVar.scaleVal(234)) timeTextX = GlobalVar.scaleVal(234);
                if (timeTextX > GlobalVar.scaleVal(966)) timeTextX = GlobalVar.scaleVal(966);
                timeText.setVisibility(View.VISIBLE);
                if (stock) {
                    progressView.animate().setDuration(speed).translationX(pos - GlobalVar.scaleVal(812)).start();
                    timeText.animate().setDuration(speed).translationX(timeTextX).start();
                } else {
                    progressView.setTranslationX(pos - GlobalVar.scaleVal(812));
                    timeText.setTranslationX(timeTextX);

                }
                currentProgress = value;

                // The end label hides near the end. Example: duration 120000 and value 110000 give
                // 812 - 744.3 = 67.7, which is not above 120, so the label becomes transparent.
                showViewAlpha(timeEnd, 812.0F - ((value * 812.0F) / duration));
                lastPos = pos;
            }
        }

    }

    protected void progressLive(long value) {
        progressLive(value, true);
    }

    protected void progressLive(long value, boolean stock) {
        progressLive(value, stock, true);
    }

    /**
     * Hands the work to the current activity's UI thread, so callers may run on any thread; with
     * no current activity the update is dropped.
     */
    protected void progressLive(long value, boolean stock, boolean setNewScheduleOnSearch) {
        Activity a = WinTools.CurrentActivity();
        if (a != null)
            a.runOnUiThread(
                    () -> progressLiveInternal(value, stock, setNewScheduleOnSearch)
            );
    }

    /**
     * value is epoch milliseconds. Without an entry the method requests one and parks the time
     * text at scaled 600. Otherwise the bar position is seconds since the entry started, times
     * 812, divided by its length. Example: 900 s into a 3600 s entry gives p = 203.
     */
    protected void progressLiveInternal(long value, boolean stock, boolean setNewScheduleOnSearch) {
        timeStart.setVisibility(View.VISIBLE);
        timeText.setText(TimeFunc.timeShort().format(value));
        if (currentScheduleContent == null) {
            searchSchedule(value);
            timeText.setTranslationX(GlobalVar.scaleVal(600));
        } else {
            long currentTime = value / 1000;
            long nowTime = currentTime - currentScheduleContent.startTime();
            // This local shadows the field: it is the entry's length in seconds, preferring
            // realDuration when that is non-zero.
            long duration = currentScheduleContent.realDuration == 0 ? currentScheduleContent.duration : currentScheduleContent.realDuration;
            float p = nowTime * 812.0F / duration;
            int pos = GlobalVar.scaleVal(p);

            int timeTextX = GlobalVar.scaleVal(199) + pos;
            if (timeTextX < GlobalVar.scaleVal(234)) timeTextX = GlobalVar.scaleVal(234);
            if (timeTextX > GlobalVar.scaleVal(966)) timeTextX = GlobalVar.scaleVal(966);

            // Here currentProgress holds pixels, so small time changes that round to the same
            // pixel do not restart the animations.
            if (currentProgress != pos) {
                progressView.animate().setDuration(stock ? 300 : 0).translationX(pos - GlobalVar.scaleVal(812)).start();
                timeText.animate().setDuration(stock ? 300 : 0).translationX(timeTextX).start();

                currentProgress = pos;
                showViewAlpha(timeStart, p);
                showViewAlpha(timeEnd, 812 - p);
            }

            // Once the time falls outside the entry, the entry is cleared and a new lookup
            // replaces the rest of this update. The lookup is skipped when there is no channel,
            // the playlist is open or setNewScheduleOnSearch is false; the next call then finds no
            // entry and searches.
            if (currentScheduleContent != null) {
                if (currentScheduleContent.startTime() > currentTime ||
                        currentScheduleContent.endTime() < currentTime) {
                    currentScheduleContent = null;
                    if (ChannelList.getCurrent() != null && setNewScheduleOnSearch) {
                        if (playListDialog == null || !playListDialog.isShowing()) {
                            searchSchedule(value);
                            return;
                        }
                    }
                }
            }

            // When the entry's content is not the global current content, the entry becomes the
            // current schedule only if it belongs to the current channel. The full content is
            // loaded unless in failover.
            if (currentScheduleContent != null && currentScheduleContent.content != null) {
                if (Content.getCurrent() == null ||
                        (!Content.isCurrent(currentScheduleContent.content.getId()))) {
                    if (ChannelList.getCurrent() != null &&
                            currentScheduleContent.channel_id == ChannelList.getCurrent().id)
                        ScheduleContent.setScheduleContentCurrent(currentScheduleContent);
                    if (!FailOver.isFailOver)
                        updateCurrent(currentScheduleContent, currentScheduleContent.content.getStringId());
                }
            }
        }

    }

    /**
     * Asks the current channel for the entry at value seconds and shows the result. On error it
     * reports the error, clears the entry so the next progress call searches again, and resets the
     * pending time so the same position can be retried.
     */
    protected void searchSchedule(long value) {
        if (ChannelList.getCurrent() == null) return;
        if (searchScheduleTime == value) return;
        searchScheduleTime = value;
        ChannelList.getCurrent().currentSchedule(0, value / 1000, new ScheduleContent.LoaderOne() {
            @Override
            public void onLoad(ScheduleContent scheduleContent) {
                searchScheduleTime = 0L;
                showSchedule(scheduleContent);
            }

            @Override
            public void onError(int code, ag.a24h.api.Message error) {
                searchScheduleTime = 0L;
                GlobalVar.GlobalVars().error(error, 4L);
                currentScheduleContent = null;
                showSchedule(null);
            }
        });
    }

    /**
     * Allows one Content.one request at a time; calls made while one is pending are dropped, not
     * queued.
     */
    protected boolean isUpdate = false;

    protected void updateCurrent(final ScheduleContent scheduleContent, String id) {
        if (!isUpdate) {
            isUpdate = true;
            Content.one(id, new Content.LoaderOne() {
                @Override
                public void onLoad(Content content) {
                    Content.setCurrent(content);
                    isUpdate = false;
                }

                @Override
                public void onError(int code, ag.a24h.api.Message error) {
                    // On failure the lighter schedule content becomes current, so the mismatch
                    // check in progressLiveInternal stops asking again.
                    Content.setCurrent(scheduleContent.content);
                    isUpdate = false;
                }
            });
        }
    }

    /**
     * No fade: alpha is 1 only above 120, so a value of exactly 120 hides the view.
     */
    protected void showViewAlpha(View view, float pos) {
        if (pos > 120)
            view.setAlpha(1);
        else
            view.setAlpha(0);
    }

    @Override
    public boolean focus() {
        return true;
    }

    private boolean isShowControls = false;

    /**
     * Shows or hides in one step with zero-length animations. Hidden, the controls drop scaled
     * 120, the titles rise scaled 120 and the content panel shifts scaled 120 left, all fully
     * transparent.
     */
    protected void showControlsQuick(boolean b) {
        isShowControls = b;
        Log.i(TAG, "showControlsQuick:" + b);
        controls.animate().alpha(isShowControls ? 1 : 0).translationY(GlobalVar.scaleVal(isShowControls ? 0 : 120)).setDuration(0).start();
        mainTop.animate().alpha(isShowControls ? 1 : 0).translationY(GlobalVar.scaleVal(isShowControls ? 0 : -120)).setDuration(0).start();
        contentView.animate().alpha(isShowControls ? 1 : 0).translationX(GlobalVar.scaleVal(isShowControls ? 0 : -120)).setDuration(0).start();
        if (isShowControls)new Handler().postDelayed(this::focus, 10);
        showDownArrow();
    }

    /**
     * The same layout change as showControlsQuick, over 200 ms. Showing also brings up the player
     * buttons unless in failover.
     */
    protected void showControls(boolean b) {
        isShowControls = b;
        Log.i(TAG, "showControls:" + b);
        controls.animate().alpha(isShowControls ? 1 : 0).translationY(GlobalVar.scaleVal(isShowControls ? 0 : 120)).setDuration(200).start();
        mainTop.animate().alpha(isShowControls ? 1 : 0).translationY(GlobalVar.scaleVal(isShowControls ? 0 : -120)).setDuration(200).start();
        contentView.animate().alpha(isShowControls ? 1 : 0).translationX(GlobalVar.scaleVal(isShowControls ? 0 : -120)).setDuration(200).start();
        if(isShowControls)new Handler().postDelayed(this::focus, 10);
        showDownArrow();
        if(isShowControls&&!FailOver.isFailOver) {
            playerButtonsFragment.showButtons(0);
            action("show_buttons", 0L);
        }
    }

    /**
     * Only reveals the arrow for vod and pack shot, and never hides it; the live arrow is handled
     * by showArrow and loadShowArrow.
     */
    protected void showDownArrow() {
        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case pack_shot:
            case vod:
                checkShowSeekBar( ()->down_arrow.setVisibility(View.VISIBLE) );
                break;
        }
    }

    protected void showContent(Content content, ScheduleContent scheduleContent) {
        // A live entry from a channel other than the current one is dropped, so late lookups for a
        // previous channel cannot redraw the panel.
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live &&
                scheduleContent != null &&
                (ChannelList.getCurrent() == null ||
                        scheduleContent.channel_id != ChannelList.getCurrent().id))
            return;
        if (scheduleContent != null) {
            Log.i(TAG, "showContent: " + scheduleContent.getContentId());
        }
        // isChange decides whether to redraw and record the entry as current.
        if (isChange(scheduleContent)) {
            prevContent = scheduleContent;
            currentContent = content;
            focusContent = content;
            if (content == null) {
                Log.i(TAG, ">showContent:none");
                contentContainer.setVisibility(View.GONE);
            } else {
                Log.i(TAG, ">showContent:true");
                contentContainer.setVisibility(View.VISIBLE);
                content.showContent(contentContainer, scheduleContent);
            }
            currentScheduleContent = scheduleContent;
        }
        loadShowArrow();

        // After the block above has run with a non-null entry, prevContent already matches and
        // this is skipped. It redraws when isChange said no but the entry id differs from the one
        // last drawn, or when the entry is null.
        if (!(prevContent != null && scheduleContent != null && prevContent.getStringId().equals(scheduleContent.getStringId()))) {
            prevContent = scheduleContent;
            currentContent = content;
            focusContent = content;
            if (content == null) {
                contentContainer.setVisibility(View.GONE);
            } else {
                contentContainer.setVisibility(View.VISIBLE);
                content.showContent(contentContainer, scheduleContent);
            }
            loadShowArrow();
        }
    }

    /**
     * Acts only when id still matches the current content, so a late episode load for an earlier
     * item is ignored. The arrow hides with fewer than two episodes and no sources, and shows
     * otherwise.
     */
    protected void showArrow(long id) {
        if (currentContent != null) {
            if (currentContent.getId() == id) {
                if (currentContent.getEpisodes().length < 2 && currentContent.sourcesIsEmpty()) {
                    Log.i(TAG, "down_arrow GONE");
                    down_arrow.setVisibility(View.GONE);
                    return;
                } else {
                    Log.i(TAG, "down_arrow VISIBLE");
                    down_arrow.setVisibility(View.VISIBLE);
                }
            }
        } else {
            Log.i(TAG, "down_arrow GONE");
            down_arrow.setVisibility(View.GONE);
        }
    }

    /**
     * The id is captured before the asynchronous load, so showArrow can reject results that arrive
     * after the current content changed. A failed load leaves the arrow as it was.
     */
    protected void loadShowArrow() {
        Log.i(TAG, "loadShowArrow");
        if (currentContent != null) {
            long id = currentContent.getId();
            currentContent.loadEpisodes(new Content.LoaderEpisodesContents() {
                @Override
                public void onLoad(Content[] contents) {
                    showArrow(id);
                }

                @Override
                public void onError(int code, ag.a24h.api.Message error) {
                }
            });
        } else {
            Log.i(TAG, "down_arrow GONE");
            down_arrow.setVisibility(View.GONE);
        }
    }

    /**
     * The content last placed in the description panel; isChange and "select_content_list" compare
     * against it.
     */
    protected Content focusContent;

    /**
     * A missing current entry, focus content or new entry counts as a change. When the new entry
     * has an episode, only a different or missing current episode counts; example: both episodes
     * with id 7 give false. Otherwise it is a change when the focus id differs from the entry id,
     * or the entry id equals the current entry's content id.
     */
    protected boolean isChange(ScheduleContent scheduleContent) {
        if (currentScheduleContent == null) return true;
        if (focusContent == null) return true;
        if (scheduleContent == null) return true;
        if (scheduleContent.contentEpisode != null) {
            return !(currentScheduleContent.contentEpisode != null &&
                    currentScheduleContent.contentEpisode.getId() == scheduleContent.contentEpisode.getId());
        }
        if (focusContent.getId() != scheduleContent.getId()) return true;
        if (currentScheduleContent == null) return true;
        if (scheduleContent.getId() == currentScheduleContent.content.getId()) {
            return true;
        }
        return false;
    }

    /**
     * An entry with the same id as the last one only refreshes the arrow. A new entry is recorded
     * and passed to the dialog, and its full content is loaded if isChange says so. Entries
     * without content redraw the current content. The labels then show the entry's start and end.
     */
    protected void showSchedule(ScheduleContent scheduleContent) {
        if (scheduleContent != null) {
            Log.i(TAG, "showSchedule: " + scheduleContent.getContentId());
            if (lastShowSchedule != null && lastShowSchedule.getId() == scheduleContent.getId()) {
                if (scheduleContent.content != null)
                    showArrow(scheduleContent.content.getId());
                return;
            }
            lastShowSchedule = scheduleContent;

            if (playListDialog != null) playListDialog.setCurrentScheduleContent(scheduleContent);
            if (scheduleContent.content != null) {
                if (isChange(scheduleContent))
                    Content.one(scheduleContent.content.getStringId(), new Content.LoaderOne() {
                        @Override
                        public void onLoad(Content content) {
                            // Checked again because other events may have changed the shown entry
                            // while the load was pending.
                            if (isChange(scheduleContent)) {
                                Log.i(TAG, "isChange: " + scheduleContent.content.getId());
                                if (playListDialog != null) playListDialog.setCurrentContent(content);
                                if (content != null)
                                    action("show_content", content.getId(), content);
                                showContent(content, scheduleContent);
                            }
                        }

                        @Override
                        public void onError(int code, ag.a24h.api.Message error) {
                            // On failure a content built from the schedule fields is shown
                            // instead, so the title still appears.
                            focusContent = Content.fromScheduleContentContent(scheduleContent.content);
                            showContent(focusContent, scheduleContent);
                            currentScheduleContent = scheduleContent;
                            if (playListDialog != null)
                                playListDialog.setCurrentContent(null);
                            GlobalVar.GlobalVars().error(error, 4L);
                            loadShowArrow();
                        }
                    });
                else loadShowArrow();
            } else {
                showContent(currentContent, scheduleContent);
                loadShowArrow();
                playListDialog.setCurrentContent(null);
            }
            // startTime and endTime are in seconds and are turned into milliseconds for the
            // formatter.
            timeStart.setText(TimeFunc.dataShort().format(scheduleContent.startTime() * 1000L));
            timeEnd.setText(TimeFunc.dataShort().format((scheduleContent.endTime()) * 1000L));
        } else if (currentScheduleContent != null) {
            currentScheduleContent = null;
            timeEnd.setText("");
            timeStart.setText("");
        }
    }


}
