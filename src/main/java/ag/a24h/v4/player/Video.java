/*
 * Plays channel streams in a VideoView and reports player state back through action commands such
 * as pbLoading, playState and channel. play stops any current playback, applies the display-format
 * layout, sets the new URI, starts it and records the start time that restart and error recovery
 * build on. initVideo wires the MediaPlayer callbacks and a one-thread scheduler that posts to
 * monitorHandler every 200 ms until onDestroyView shuts it down. A playback error triggers one
 * retry five seconds later, and while the blackout flag is on, errors and stream completion switch
 * playback to the blackout URL instead.
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.settings.DisplayFormat;
import ag.a24h.api.models.system.BlackOut;
import ag.a24h.api.platform.Configuration;
import ag.a24h.common.PlayState;
import ag.a24h.system.MediaState;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.VideoMods;
import ag.common.tools.WinTools;
import ag.receive.Receive;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Video extends VideoBase implements MediaPlayer.OnInfoListener
        , MediaPlayer.OnErrorListener
        , MediaPlayer.OnPreparedListener
        , MediaPlayer.OnVideoSizeChangedListener {
    private final static String TAG = "Video";
    private VideoView mVideo;
    /**
     * Last play state reported by playState, so that it emits only on changes.
     */
    private boolean isPlaying = false;
    /**
     * Time of the last handled error, for the 5-second throttle in onError.
     */
    private long tmLastError = 0;
    private ScheduledExecutorService scheduleTaskExecutor;

    /**
     * Set on the first onInfo callback; while null, track details are left out of the info text.
     */
    protected MediaPlayer mediaPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_video, container, false);

        mVideo = mMainView.findViewById(R.id.Video);

        if (mVideo != null) {
            initVideo();
            mVideo.setFocusable(false);
            mVideo.setFocusableInTouchMode(false);
            mVideo.setOnPreparedListener(this);
            // Replaces the focus listener initVideo set just before, so gaining focus also posts
            // hideControls 10 ms later.
            mVideo.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    action("FocusVideo", -1L);
                    new Handler().postDelayed(() -> action("hideControls", 0), 10);
                }
            });
        }


        self = this;

        return mMainView;
    }

    @Override
    void updateTimer() {
        // Re-reads show_playback_info on each call, refreshing the info text and showing the
        // overlay, or hiding it; visibility is only changed when it differs. Runtime exceptions
        // are logged and not rethrown.
        super.updateTimer();
        try {
            if (GlobalVar.GlobalVars().getPrefBoolean("show_playback_info")) {
                String info = getVideoString() + "\n" + getAudioString();
                ((TextView) mMainView.findViewById(R.id.videoInfo)).setText(info);

                if (mMainView.findViewById(R.id.videoInfo).getVisibility() == View.GONE)
                    mMainView.findViewById(R.id.videoInfo).setVisibility(View.VISIBLE);
            } else {
                if (mMainView.findViewById(R.id.videoInfo).getVisibility() != View.GONE)
                    mMainView.findViewById(R.id.videoInfo).setVisibility(View.GONE);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public String getInfoInline(MediaPlayer.TrackInfo ti) {
        return new StringBuilder(128).toString();
    }

    protected String getVideoString() {
        // Builds "Video." plus the play host and stream type name; on API 21 and up while playing
        // it adds inline info for the first track, then a line with MediaState's property text.
        StringBuilder info = new StringBuilder("Video.");
        info.append(getPlayHost());
        info.append(" ");
        info.append("type: ")
                .append(Stream.StreamType.current().getName());

        if (isPlaying() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int i = 0;
            // getTrackInfo can throw IllegalStateException in some player states; the text is then
            // returned without the track part.
            try {
                if (mediaPlayer != null && mediaPlayer.getTrackInfo() != null) {
                    for (MediaPlayer.TrackInfo ti : mediaPlayer.getTrackInfo()) {
                        // only the first track is described, and only when it is a video track
                        if (ti.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                            if (i == 0) {
                                info.append(" info: ").append(getInfoInline(ti));
                            }
                        }
                        i++;
                    }
                }
            } catch (java.lang.IllegalStateException e1) {
                e1.printStackTrace();
            }
        }

        info.append("\n");
        info.append(MediaState.getProperty());

        return info.toString();
    }

    protected String getAudioString() {
        StringBuilder info = new StringBuilder("audio:");
        if (isPlaying() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mediaPlayer != null) {
                mediaPlayer.getTrackInfo();
            }
        }

        return info.toString();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Playback is stopped whenever the fragment stops, as well as on pause below.
        if (mVideo != null) mVideo.stopPlayback();
    }

    @Override
    public void onDestroyView() {
        // Stops the 200 ms monitor task before the view goes away, and clears the field so it is
        // not shut down twice.
        if (scheduleTaskExecutor != null) {
            scheduleTaskExecutor.shutdownNow();
            scheduleTaskExecutor = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // An IllegalArgumentException from stopping is logged so pausing still completes.
            if (mVideo != null) mVideo.stopPlayback();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {

        Log.i(TAG, "IsBlackOut: "+BlackOut.getIsBlackOut());
        // With the blackout flag on, any error switches to the blackout stream; returning true
        // marks the error as handled, so the completion listener is not called for it.
        if (BlackOut.getIsBlackOut()) {
            startBlackOut();
            return true;
        }


        // Errors within 5000 ms of the last handled one are swallowed, so a burst of failures
        // yields one message and one retry.
        if (System.currentTimeMillis() - tmLastError < 5000) return true;
        tmLastError = System.currentTimeMillis();

        // Shown in error slot 3, which play clears when a new stream starts.
        GlobalVar.GlobalVars().error(new Message(new Message.Error(getString(R.string.error_playback_video_stream))), 3);

        final Handler mHideHandler = new Handler();
        Runnable mHideRunnable = new Runnable() {
            @Override
            public void run() {
                // Live playback restarts at the live point; archive playback resumes 10 minutes
                // past positionPlayback.
                if (Channel.bPlaybackLive) {
                    mChannel.startPlayBack(false, null);
                } else {
                    long pos = positionPlayback + 10 * 60 * 1000;
                    // pos is in ms; dividing by 10000 then multiplying by 10 gives seconds rounded
                    // down to a multiple of 10, so 1700000123456 ms becomes 1700000120 s. The
                    // progress action receives the unrounded millisecond value.
                    mChannel.startPlayBack(pos / 10000 * 10, false, null);
                    action("progress", pos);
                }
                mHideHandler.removeCallbacks(this);
            }
        };

        // The retry waits 5 s, the same span as the error throttle.
        mHideHandler.postDelayed(mHideRunnable, 5000);

        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        Log.i(TAG, "what:" + what + " extra:" + extra);


        // Kept for the track info in getVideoString; the size listener is registered again on
        // every info event.
        this.mediaPlayer = mediaPlayer;

        Log.i(TAG, String.format("VideoSizeChanged w:%d h:%d",
                mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight()));

        mediaPlayer.setOnVideoSizeChangedListener(this);

        // Buffering end or the first rendered frame sends pbLoading 0, the opposite of the 1 play
        // sends at start; buffering start reports the BUFFERING state.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                action("pbLoading", 0);
                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                action("playState", PlayState.BUFFERING.getText());
                break;

        }
        return false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, final int width, final int height) {
        Log.i(TAG, String.format("VideoSizeChanged w:%d h:%d", width, height));
    }

    private void initVideo() {
        if (mVideo == null) return;

        // NoSuchMethodError is caught so setup continues, without info events, on a platform
        // lacking this method.
        try {
            mVideo.setOnInfoListener(this);
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }

        // One background thread posts to monitorHandler every 200 ms with no initial delay, from
        // here until onDestroyView.
        scheduleTaskExecutor = Executors.newScheduledThreadPool(1);

        scheduleTaskExecutor.scheduleWithFixedDelay(() -> monitorHandler.sendMessage(monitorHandler.obtainMessage()), 0, 200, TimeUnit.MILLISECONDS);

        mVideo.setOnClickListener(v -> {
            Log.i(TAG, "ClickVideo");
            action("ClickVideo", -1L);
        });

        mVideo.setOnErrorListener(this);

        mVideo.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) action("FocusVideo", -1L);
        });

        mVideo.setClickable(false);
        mVideo.setFocusable(false);

        mVideo.setOnCompletionListener(mediaPlayer -> {

            // When the stream ends with the blackout flag set, blackout starts 10 ms later through
            // a Handler on the callback's thread.
            if (BlackOut.getIsBlackOut()) {
                Log.i(TAG, "setOnCompletionListener startBlackOut: " +  getCurrentPosition());
                Log.i(TAG, "setOnCompletionListener startBlackOut: " +  TimeFunc.fullDate().format(startPlayback));
                new android.os.Handler().postDelayed(() -> startBlackOut(), 10);
            }

        });
    }

    @Override
    public void playState() {
        try {
            // Compares the VideoView's state with the cached flag and acts only on a change; a
            // start also sends pbLoading 0 before reporting PLAYING.
            if (isPlaying == mVideo.isPlaying()) return;
            if (mVideo.isPlaying()) {
                action("pbLoading", 0);
                action("playState", PlayState.PLAYING.getText());
            } else action("playState", PlayState.PAUSED.getText());
            isPlaying = mVideo.isPlaying();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * В зависимости от настроек применяем ограничения на изображение
     */
    private void playerProperty() {
        // Clears the four parent-edge rules, margins and padding, then applies the branch for the
        // display type: 4 adds scaled 160 left and right margins, 3 pins all four edges and sets
        // negative scaled 160 horizontal padding, and 2 or any other value keeps the cleared
        // layout. The params are applied again after the switch in every case.
        final int type = (int) DisplayFormat.displayType().getId();
        RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) mVideo.getLayoutParams();
        para.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        para.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        para.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        para.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        para.setMargins(0, 0, 0, 0);
        mVideo.setPadding(0, 0, 0, 0);

        Log.i(TAG, "player_type :" + type);
        switch (type) {
            case 4:
                para.setMargins(
                        GlobalVar.scaleVal(160),
                        0,
                        GlobalVar.scaleVal(160),
                        0
                );
                break;

            case 3:
                para.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                para.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                para.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                para.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                mVideo.setPadding(
                        -GlobalVar.scaleVal(160),
                        0,
                        -GlobalVar.scaleVal(160),
                        0
                );
                break;

            case 2:
                mVideo.setLayoutParams(para);
                break;
        }

        mVideo.setLayoutParams(para);
    }

    @Override
    protected void startBlackOut() {
        // Replaces the current stream with the catch-up blackout URL. If setting it fails, an
        // alert offering settings appears only when player_type is true, and playback is not
        // started.
        super.startBlackOut();
        try {
            mVideo.stopPlayback();
            Log.i(TAG, "startBlackOut: " + Configuration.getCatchupBlackoutMattressUrl());
            mVideo.setVideoURI(Uri.parse(Configuration.getCatchupBlackoutMattressUrl()));
        } catch (UnsatisfiedLinkError | IllegalStateException e) {
            e.printStackTrace();
            if (GlobalVar.GlobalVars().getPrefBoolean("player_type"))
                WinTools.alert(getString(R.string.title_error)
                        , getString(R.string.error_init_play)
                        , (dialog, which) -> action("showSettings", 0)
                );
            return;
        }
        mVideo.start();

    }

    @Override
    public void play(Stream stream, long pos, Channel ch) {
        // The old stream is stopped before the new URI is set, and the channel is saved to
        // preferences and announced only after start; a setup failure returns before either
        // happens.
        super.play(stream, pos, ch);
        GlobalVar.GlobalVars().hideError(3);
        action("StartTime", pos);

        action("pbLoading", 1);
        nPatchTime = 0L;

        mStream = stream;
        mChannel = ch;


        playerProperty();


        // Receive is started for every stream type id except 1.
        if (Stream.streamType().getId() != 1) {
            Receive.start();
        }

        Uri videoPath = Uri.parse(stream.url);
        action("loadTime", System.currentTimeMillis());

        mVideo.stopPlayback();
        try {
            Log.i(TAG, "play:" + videoPath);
            mVideo.setVideoURI(videoPath);
        } catch (UnsatisfiedLinkError | IllegalStateException e) {
            if (GlobalVar.GlobalVars().getPrefBoolean("player_type"))
                WinTools.alert(getString(R.string.title_error)
                        , getString(R.string.error_init_play)
                        , (dialog, which) -> action("showSettings", 0)
                );
            return;
        }

        mVideo.start();
        GlobalVar.GlobalVars().setPrefInt("channel", ch.id);
        action("channel", ch.id);


        // pos 0 means playback from now, so the start time is the current clock in ms; otherwise
        // pos is in seconds and is converted to ms. The timeError offset is only used in the log
        // line.
        if (pos == 0) {
            int timeErrorIs = GlobalVar.GlobalVars().getPrefInt("timeError");
            startPlayback = System.currentTimeMillis();

            Log.i(TAG, "!FixTime: server:"
                    + TimeFunc.dateFormat().format(startPlayback)
                    + " second:" + startPlayback +
                    " || device: "
                    + TimeFunc.timeShort().format(startPlayback + timeErrorIs));


            action("search_guide", System.currentTimeMillis());
        } else {
            startPlayback = pos * 1000;
            action("search_guide", startPlayback);
        }

        // positionPlayback starts at the same instant; onError advances from it for archive
        // retries.
        positionPlayback = startPlayback;

        Channel.startingPlayback = false;
    }

    @Override
    protected long getCurrentPosition() {
        // Reports 0 before the view exists.
        return mVideo == null ? 0 : mVideo.getCurrentPosition();
    }

    @Override
    protected boolean isPlaying() {
        // A player in an invalid state counts as not playing.
        try {
            return mVideo.isPlaying();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void pauseVideo() {
        super.pauseVideo();
        mVideo.pause();
    }

    @Override
    protected void stopVideo() {
        mVideo.stopPlayback();
    }

    @Override
    protected void stopVideoPlayback() {
        mVideo.stopPlayback();
    }

    @Override
    protected void restart(boolean bPause) {
        // In HLS mode a start within 30 s of now moves positionPlayback to 30 s before now. The
        // channel then restarts at 0 for live or at startPlayback in seconds for archive, passing
        // bPause on.
        if (GlobalVar.GlobalVars().videoMode() == VideoMods.HLS) {
            if (Math.abs(startPlayback - System.currentTimeMillis()) < 30000) {
                positionPlayback = System.currentTimeMillis() - 30000;
            }
        }
        if (mChannel != null) mChannel.startPlayBack(
                Channel.bPlaybackLive ? 0 : startPlayback / 1000
                , bPause, null);
    }

    @Override
    protected void play() {
        restartWithReload();
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        int nWidth = mp.getVideoWidth();
        int nHeight = mp.getVideoHeight();

        // The preview is hidden 300 ms after the player is prepared.
        new Handler().postDelayed(() -> {
            action("hidePreview", 0);
        }, 300);

    }

}
