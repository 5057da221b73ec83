/*
 * Builds its screen in code: a full-size holder for the player fragment, a line at the top with
 * the title and time, and, only for videos with more than one episode, a hidden episode panel at
 * the bottom. dispatchKeyEvent turns keys into player actions sent with action(). The player's
 * answers come back through call(): progress updates the time, a new episode updates the title,
 * and "finish" closes the screen. The field position holds the last progress value and is shared
 * by showInfo and call. The panel's view id is saved across recreation so the restored episode
 * fragment finds its container again.
 */
package ag.a24h.v4.vod;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.v5.archive.EpisodeFragment;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Plays a video of the older catalog: intent extras "video" (the Video), "episode_id" and
 * "position" (seconds to start at; 0 resumes from the saved history), read by the player
 * (VodPlayerEXOFragment). A video with several episodes also gets the episode list
 * (EpisodeFragment) over the bottom of the picture: Up, Down or Menu opens it, picking an episode
 * plays it here and closes the list ("hide_mode_video"), Back closes it. OK or Play/Pause pauses
 * and resumes, Left/Right and Rewind/Forward step through the video. The screen closes on Back or
 * at the end of the video; the player saves where the user stopped.
 */
public class VodActivity extends EventsActivity {
    private static final String TAG = VodActivity.class.getSimpleName();

    /**
     * How long the title and time stay on screen after a key, in ms.
     */
    private static final long INFO_TIME = 5000;

    protected Video video;
    protected View episodesHolder;
    protected TextView info;
    protected long position = 0;
    private int episodesId = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideInfo = () -> {
        if (info != null)
            info.setVisibility(View.GONE);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is set before anything else, so the early finish below also returns none.
        setResult(ActivityResult.none.index());
        video = (Video) getIntent().getSerializableExtra("video");
        // Every later method reads video without a null check, so without one the screen closes
        // here.
        if (video == null) {
            finish();
            return;
        }
        Metrics.page("vod_player", video.getId());
        // The saved panel id has to be read before createView, which uses it.
        if (savedInstanceState != null)
            episodesId = savedInstanceState.getInt("episodes_id", 0);
        setContentView(createView());
        // After recreation the fragment manager restores both fragments into their containers, so
        // adding them again here would create duplicates.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.videoHolder, new VodPlayerEXOFragment())
                    .commit();
            if (episodesHolder != null)
                getSupportFragmentManager().beginTransaction()
                        .replace(episodesHolder.getId(), new EpisodeFragment())
                        .commit();
        }
        // info only exists once createView has run, so this has to come after setContentView.
        showInfo();
    }

    protected View createView() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        FrameLayout videoHolder = new FrameLayout(this);
        videoHolder.setId(R.id.videoHolder);
        root.addView(videoHolder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        info = new TextView(this);
        info.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(24));
        info.setTextColor(getResources().getColor(R.color.dialog_title_color));
        info.setShadowLayer(4, 0, 0, 0xFF000000);
        info.setPadding(GlobalVar.scaleVal(48), GlobalVar.scaleVal(32), GlobalVar.scaleVal(48), 0);
        root.addView(info, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // With one episode or none, no panel is created and episodesHolder stays null, so Up, Down
        // and Menu do nothing.
        if (video.episodes != null && video.episodes.length > 1) {
            FrameLayout episodes = new FrameLayout(this);
            // A new id is generated on first creation; after recreation the saved id is reused so
            // it matches the restored fragment's container.
            episodes.setId(episodesId > 0 ? episodesId : View.generateViewId());
            episodesId = episodes.getId();
            episodes.setBackgroundColor(0xCC000000);
            episodes.setVisibility(View.GONE);
            root.addView(episodes, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    GlobalVar.scaleVal(360), Gravity.BOTTOM));
            episodesHolder = episodes;
        }
        return root;
    }

    protected String title() {
        String title = video.name == null ? "" : video.name;
        // The episode comes from the intent's "episode_id" (0 if missing). Its name is appended
        // only when there are several episodes, giving for example "Name - Episode 3".
        Video.Episode episode = video.get(getIntent().getLongExtra("episode_id", 0));
        if (episode != null && video.episodes.length > 1 && episode.name != null && !episode.name.isEmpty())
            title += " - " + episode.name;
        return title;
    }

    /**
     * Example: 3725000 ms is 3725 s, which gives "1:02:05"; 125000 ms gives "2:05". Locale.US
     * keeps the digits ASCII.
     */
    protected static String time(long ms) {
        long s = ms / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    protected void showInfo() {
        // Before the first progress value, position is 0 and only the title is shown.
        info.setText(position > 0 ? title() + "  " + time(position) : title());
        info.setVisibility(View.VISIBLE);
        // Removing before posting restarts the countdown on every key, so only one hide is pending
        // at a time.
        handler.removeCallbacks(hideInfo);
        handler.postDelayed(hideInfo, INFO_TIME);
    }

    protected boolean episodesShown() {
        return episodesHolder != null && episodesHolder.getVisibility() == View.VISIBLE;
    }

    protected void showEpisodes() {
        if (episodesHolder == null)
            return;
        Metrics.event("show_episodes", video.getId());
        episodesHolder.setVisibility(View.VISIBLE);
        // The list marks the episode playing now. The fragment can still be null if it is not yet
        // attached, and then nothing is marked.
        EpisodeFragment fragment = (EpisodeFragment) getSupportFragmentManager().findFragmentById(episodesHolder.getId());
        if (fragment != null)
            fragment.select(video.get(getIntent().getLongExtra("episode_id", 0)));
        // Focus moves into the panel so the arrow keys navigate the episode list.
        episodesHolder.requestFocus();
    }

    protected void hideEpisodes() {
        if (episodesHolder != null)
            episodesHolder.setVisibility(View.GONE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key presses are handled here; key releases and keys while the screen is blocked get
        // the default handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN || getIsBlocked())
            return super.dispatchKeyEvent(event);
        int keyCode = event.getKeyCode();
        // While the panel is open, only Back is taken here; every other key goes to the list.
        if (episodesShown()) {
            if (GlobalVar.isBack(event)) {
                hideEpisodes();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        // Each handled key sends its action and then shows the title and time again, and the key
        // is consumed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                action("togglePlay", 0);
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                action("resume", 0);
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                action("pause", 0);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                action("forward", 0);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                action("rewind", 0);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_MENU:
                showEpisodes();
                break;
            default:
                if (GlobalVar.isBack(event)) {
                    // Playback is stopped before the screen closes.
                    action("stopVideo", 0);
                    finish();
                    return true;
                }
                // Unhandled keys do not show the info line.
                return super.dispatchKeyEvent(event);
        }
        showInfo();
        return true;
    }

    @Override
    public void call(String action, long value, JObject obj) {
        super.call(action, value, obj);
        switch (action) {
            case "vodProgress":
                // The value is passed to time() as milliseconds. The text is updated only while
                // the line is visible, so progress alone never brings it back.
                position = value;
                if (info != null && info.getVisibility() == View.VISIBLE)
                    info.setText(title() + "  " + time(position));
                break;
            case "vodVideo":
            case "vodVideoRestart":
                // The episode picked in the list is the one playing now.
                getIntent().putExtra("episode_id", value);
                // Resetting position makes the info line show only the new title until the first
                // progress value of the new episode arrives.
                position = 0;
                if (info != null)
                    showInfo();
                break;
            case "hide_mode_video":
                hideEpisodes();
                break;
            case "finish":
                Log.i(TAG, "finish");
                finish();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate so the episode panel is given the same id again.
        outState.putInt("episodes_id", episodesId);
    }

    @Override
    public void onDestroy() {
        // A pending hide would otherwise run after the activity is gone.
        handler.removeCallbacks(hideInfo);
        super.onDestroy();
    }
}
