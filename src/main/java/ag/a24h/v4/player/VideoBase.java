package ag.a24h.v4.player;

import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.system.BlackOut;
import ag.a24h.common.Base24hFragment;
import ag.service.PlaybackOptions;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Base of the live/archive players of the older player screen (PlayActivity): Video (the
 * platform VideoView) and VideoEXO (ExoPlayer). The base keeps the playing channel and stream and
 * the clock of the playback, takes the player events of the activity, and runs the periodic
 * update. The subclasses drive their player and call action() with its states.
 * <p>
 * Times: startPlayback is the moment (ms since the epoch) shown at position 0 of the stream, so
 * the moment shown now is startPlayback + getCurrentPosition(), kept in positionPlayback.
 * <p>
 * Events taken (sent by Channel and PlayActivity through the activity):
 * "playUrl" / "play_stream" (value: start in seconds, 0 live; object: the Stream) start the
 * stream of Channel.current; "stop" and "stopVideo" stop; "pause", "resume", "togglePlay";
 * "restart" (value 1: asked for by the user) loads the stream again.
 */
public abstract class VideoBase extends Base24hFragment {
    private static final String TAG = VideoBase.class.getSimpleName();

    /**
     * The player the timer ticks go to: the one created last sets itself here.
     */
    protected static VideoBase self;

    /**
     * Takes the ticks of the subclass' timer thread onto the main thread and runs the periodic
     * update of the current player.
     */
    protected static final Handler monitorHandler = new Handler(Looper.getMainLooper(), msg -> {
        if (self != null && self.isAdded())
            self.updateTimer();
        return true;
    });

    protected Channel mChannel;
    protected Stream mStream;

    /**
     * Moment shown at position 0 of the stream, in ms since the epoch (see the class comment).
     */
    protected long startPlayback = 0;

    /**
     * Moment shown now, in ms since the epoch; updated by the timer while the stream plays.
     */
    protected long positionPlayback = 0;

    /**
     * Stream position (ms) at which "progress" and the watch statistics were last sent; 0 when a
     * stream starts.
     */
    protected long nPatchTime = 0;

    /**
     * Whether the player is playing (true also while it buffers to play).
     */
    protected abstract boolean isPlaying();

    /**
     * Position in the stream, in ms from the stream's start.
     */
    protected abstract long getCurrentPosition();

    /**
     * Reports a change of the playing state with action("playState", ...).
     */
    protected abstract void playState();

    /**
     * Resumes after pauseVideo.
     */
    protected abstract void play();

    protected abstract void stopVideo();

    /**
     * Stops and lets go of the video surface (the fragment's view is going).
     */
    protected abstract void stopVideoPlayback();

    /**
     * Asks the channel for its stream again and so starts over.
     *
     * @param userStart the user asked for it (the channel then may show an ad first)
     */
    protected abstract void restart(boolean userStart);

    /**
     * Starts the stream of the channel.
     *
     * @param stream  the stream, its url set by the channel
     * @param time    start in seconds since the epoch, 0 for live
     * @param channel the channel it belongs to
     */
    public void play(Stream stream, long time, Channel channel) {
        Log.i(TAG, "play: " + time);
        BlackOut.setIsBlackOut(false);
        // The tracks of the previous stream are gone; the player lists the new ones.
        PlaybackOptions.clear();
        mStream = stream;
        mChannel = channel;
        nPatchTime = 0;
    }

    protected void pauseVideo() {
        // The moment reached is kept, so a resume (restartWithReload) goes on from there.
        long position = getCurrentPosition();
        if (position > 0)
            positionPlayback = startPlayback + position;
        action("progress", positionPlayback);
    }

    /**
     * Loads the stream of the channel again at the moment reached (Channel.playBack treats a
     * moment within 30 s of now as live). Used to resume players that cannot resume in place.
     */
    protected void restartWithReload() {
        if (mChannel == null)
            return;
        long ts = positionPlayback > 0 ? positionPlayback / 1000 : 0;
        // Not a new start by the user: no ad before it.
        mChannel.playBack(ts, false, null);
    }

    /**
     * A playback error the player could not get over: the stream is asked for again, live from
     * now, or in the archive a little after the moment reached.
     */
    protected void error() {
        if (mChannel == null)
            return;
        if (Channel.bPlaybackLive || positionPlayback == 0) {
            mChannel.startPlayBack(false, null);
        } else {
            long pos = positionPlayback + 10000;
            action("progress", pos);
            mChannel.startPlayBack(pos / 1000, false, null);
        }
    }

    /**
     * The archive moment reached lies in a blackout: the subclass plays the blackout filler
     * instead of the stream (after calling this). The clock goes on from the moment reached.
     */
    protected void startBlackOut() {
        BlackOut.setIsBlackOut(true);
        startPlayback = startPlayback + getCurrentPosition();
        nPatchTime = 0;
        action("pbLoading", 0);
    }

    /**
     * Runs every tick of the timer (about five times a second): the playing state, the clock, once
     * a second of playback "progress" and the watch statistics, and the archive blackout.
     */
    void updateTimer() {
        playState();
        if (!isPlaying())
            return;
        long position = getCurrentPosition();
        if (position <= 0)
            return;
        positionPlayback = startPlayback + position;

        if (Math.abs(position - nPatchTime) < 1000)
            return;
        nPatchTime = position;
        action("progress", positionPlayback);
        // The stream sends the statistics no more often than the configured interval.
        if (mStream != null && !BlackOut.getIsBlackOut())
            mStream.update(position, false);

        if (!Channel.bPlaybackLive) {
            if (!BlackOut.getIsBlackOut()) {
                if (BlackOut.checkBlackOut(positionPlayback))
                    startBlackOut();
            } else if (!BlackOut.isBlackOutNow(positionPlayback / 1000) && mChannel != null) {
                // Past the blackout: the archive goes on from here.
                BlackOut.setIsBlackOut(false);
                mChannel.startPlayBack(positionPlayback / 1000, false, null);
            }
        }
    }

    /**
     * The server the stream comes from, for the playback info: host:port for stream type 1 (UDP
     * proxy), else the first path segment of the url. Empty without a stream or with a bad url.
     */
    protected String getPlayHost() {
        String name = "";
        if (mStream == null || mStream.url == null)
            return name;
        try {
            URL url = new URL(mStream.url);
            if (Stream.StreamType.current().getId() == 1) {
                name = url.getHost() + ":" + url.getPort();
            } else {
                Uri uri = Uri.parse(mStream.url);
                if (uri.getPathSegments().size() > 0)
                    name = uri.getPathSegments().get(0);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return name;
    }

    @Override
    protected void onEvent(String event, long value, Intent data) {
        super.onEvent(event, value, data);
        switch (event) {
            case "playUrl":
            case "play_stream": {
                Stream stream = data == null ? null : (Stream) data.getSerializableExtra("obj");
                if (stream != null && stream.url != null && Channel.current != null && getActivity() != null)
                    play(stream, value, Channel.current);
                break;
            }
            case "stop":
            case "stopVideo":
                stopVideo();
                break;
            case "pause":
                pauseVideo();
                break;
            case "resume":
                if (!isPlaying())
                    play();
                break;
            case "togglePlay":
                if (isPlaying())
                    pauseVideo();
                else
                    play();
                break;
            case "restart":
                restart(value == 1);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        stopVideoPlayback();
        if (self == this)
            self = null;
        super.onDestroyView();
    }
}
