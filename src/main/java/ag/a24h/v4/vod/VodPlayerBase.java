package ag.a24h.v4.vod;

import ag.a24h.api.Message;
import ag.a24h.api.models.Video;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

/**
 * Base of the video-on-demand player of the older screens (VodPlayerEXOFragment). The base finds
 * the stream of a video or of one of its episodes, keeps the playback clock, remembers where the
 * user stopped (users/self/history) and sends the watch statistics; the subclass drives the player.
 * <p>
 * Times are in ms. The player's position 0 is getStartPlayback() in the video, so the moment
 * reached is getStartPlayback() + getCurrentPosition(). A stream asked for from a later moment
 * ("partial" stream, see seek) starts there.
 * <p>
 * What to play comes from the activity's intent ("video": the Video, "episode_id", "position":
 * seconds to start at, else the saved history) or from the events "vodVideo" / "vodVideoRestart"
 * (value: episode id, object: the Video) that the episode list sends. Other events: "pause",
 * "resume", "togglePlay", "forward", "rewind", "stopVideo".
 */
public abstract class VodPlayerBase extends Base24hFragment {
    private static final String TAG = VodPlayerBase.class.getSimpleName();

    /**
     * The history (the resume point) is saved at most this often, in ms of playback.
     */
    private static final long SAVE_INTERVAL = 30000;

    protected View pbLoading;

    /**
     * The video being played.
     */
    protected Video mVideoPlay;

    /**
     * The stream being played (urls, DRM data, history and statistics ids).
     */
    protected Video.Episode.Stream stream;

    /**
     * End of the video in ms, 0 while not known.
     */
    protected long duration = 0;

    /**
     * Where to start once the player plays (ms in the video): the saved history. Cleared once
     * reached, so the user can seek back before it.
     */
    protected long autoStartPosition = 0;

    private long startPlayback = 0;
    private long episodeId = 0;
    private long lastSave = 0;
    private boolean init = false;

    private final Handler timer = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (isAdded() && stream != null) {
                boolean first = init;
                init = false;
                updateTimer(first);
            }
            timer.postDelayed(this, 1000);
        }
    };

    protected abstract boolean isPlaying();

    /**
     * Position of the player, in ms from getStartPlayback().
     */
    protected abstract long getCurrentPosition();

    /**
     * Plays the url from its start.
     */
    public abstract void play(String url);

    /**
     * Plays the url keeping getStartPlayback().
     */
    protected abstract void playUrl(String url);

    /**
     * Moves the player to the position, in ms from getStartPlayback().
     */
    protected abstract void seekTo(long milliseconds);

    protected abstract void forward();

    protected abstract void rewind();

    protected abstract void VideoPause();

    protected abstract void VideoStart();

    protected abstract void VideoStop();

    protected long getDuration() {
        return duration;
    }

    public long getStartPlayback() {
        return startPlayback;
    }

    public void setStartPlayback(long startPlayback) {
        this.startPlayback = startPlayback;
    }

    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        if (activity == null || activity.getIntent() == null || stream != null)
            return;
        Video video = (Video) activity.getIntent().getSerializableExtra("video");
        if (video != null)
            playVideo(video, activity.getIntent().getLongExtra("episode_id", 0), activity.getIntent().getLongExtra("position", 0));
    }

    /**
     * Asks for the stream of the episode (or of the video when it has no episodes) and plays it.
     *
     * @param position where to start, in seconds; 0 starts at the saved history, -1 at the start
     */
    protected void playVideo(Video video, long episodeId, long position) {
        mVideoPlay = video;
        this.episodeId = episodeId;
        Video.Episode episode = video.get(episodeId);
        if (pbLoading != null)
            pbLoading.setVisibility(View.VISIBLE);
        Video.Episode.Stream.LoaderOne loader = new Video.Episode.Stream.LoaderOne() {
            @Override
            public void onLoad(Video.Episode.Stream result) {
                if (!isAdded())
                    return;
                stream = result;
                duration = 0;
                lastSave = 0;
                init = true;
                long resume = position;
                if (resume == 0 && result.history != null)
                    resume = result.history.seconds;
                autoStartPosition = resume > 0 ? resume * 1000 : 0;
                Log.i(TAG, "playVideo: " + video.id + " episode: " + episodeId + " from: " + autoStartPosition);
                play(result.hls);
            }

            @Override
            public void onError(int code, Message message) {
                if (pbLoading != null)
                    pbLoading.setVisibility(View.GONE);
                GlobalVar.GlobalVars().error(message, 4);
            }
        };
        if (episode != null)
            episode.one(video, 0, true, 0, loader);
        else
            video.stream(0, 0, loader);
    }

    /**
     * Goes to the moment (ms in the video). Within the loaded stream the player seeks; before its
     * start the stream is asked for again from that moment and starts there.
     *
     * @param position the moment, in ms
     * @param from     passed on to the stream request as the position in the video list
     */
    protected void seek(long position, int from) {
        if (stream == null || mVideoPlay == null)
            return;
        autoStartPosition = 0;
        if (position >= getStartPlayback()) {
            seekTo(position - getStartPlayback());
            VideoStart();
            return;
        }
        long ts = position / 1000;
        Video.Episode.Stream.LoaderOne loader = new Video.Episode.Stream.LoaderOne() {
            @Override
            public void onLoad(Video.Episode.Stream result) {
                if (!isAdded())
                    return;
                stream = result;
                init = true;
                // A partial stream begins at the moment asked for; a whole one at 0.
                boolean partial = "partial".equals(result.type);
                setStartPlayback(partial ? ts * 1000 : 0);
                playUrl(result.hls);
                if (!partial)
                    seekTo(position);
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 4);
            }
        };
        Video.Episode episode = mVideoPlay.get(episodeId);
        if (episode != null)
            episode.one(mVideoPlay, ts, true, from, loader);
        else
            mVideoPlay.stream(ts, from, loader);
    }

    /**
     * Saves where the user is (the resume point of users/self/history), position in ms.
     */
    protected void saveTime(long position) {
        if (stream == null)
            return;
        lastSave = position;
        stream.patch(position / 1000, new Video.Episode.Stream.LoaderOne() {
            @Override
            public void onLoad(Video.Episode.Stream result) {
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "saveTime error: " + code);
            }
        });
    }

    /**
     * Runs once a second while a stream is loaded; init is true on the first run for a stream.
     * Sends "vodProgress" (ms in the video), saves the history every SAVE_INTERVAL and sends the
     * watch statistics.
     */
    protected void updateTimer(boolean init) {
        if (!isPlaying())
            return;
        long position = getStartPlayback() + getCurrentPosition();
        getDuration();
        if (autoStartPosition > 0) {
            // The player is still on its way to the saved point: nothing is saved before it.
            if (position < autoStartPosition)
                return;
            autoStartPosition = 0;
        }
        action("vodProgress", position);
        if (Math.abs(position - lastSave) >= SAVE_INTERVAL)
            saveTime(position);
        stream.patchStat(position / 1000, stream.from, new Video.Episode.Stream.LoaderOne() {
            @Override
            public void onLoad(Video.Episode.Stream result) {
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "patchStat error: " + code);
            }
        });
    }

    @Override
    protected void onEvent(String event, long value, Intent data) {
        super.onEvent(event, value, data);
        switch (event) {
            case "vodVideo":
            case "vodVideoRestart": {
                Video video = data == null ? null : (Video) data.getSerializableExtra("obj");
                if (video == null)
                    break;
                if (stream != null && isPlaying())
                    saveTime(getStartPlayback() + getCurrentPosition());
                // A restart plays the episode from its start, not from the saved history.
                playVideo(video, value, "vodVideoRestart".equals(event) ? -1 : 0);
                break;
            }
            case "pause":
                VideoPause();
                break;
            case "resume":
                VideoStart();
                break;
            case "togglePlay":
                if (isPlaying())
                    VideoPause();
                else
                    VideoStart();
                break;
            case "forward":
                forward();
                break;
            case "rewind":
                rewind();
                break;
            case "stopVideo":
                if (stream != null)
                    saveTime(getStartPlayback() + getCurrentPosition());
                VideoStop();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        timer.removeCallbacks(tick);
        timer.post(tick);
    }

    @Override
    public void onPause() {
        super.onPause();
        timer.removeCallbacks(tick);
        if (stream != null && isPlaying()) {
            saveTime(getStartPlayback() + getCurrentPosition());
            VideoPause();
        }
    }
}
