/*
 * Runs live and archive video through ExoPlayer inside a fragment. When the view is created,
 * initVideo builds the player with an adaptive track selector and fixed buffer sizes, and starts a
 * 200 ms tick. The tick is routed through a static handler and the static self reference into
 * updateTimer, which reports play state, records audio format and bitrate, and refreshes the info
 * overlay. play picks an HLS or progressive source for each stream and records the start time in
 * startPlayback and positionPlayback, which restart and the blackout handling reuse. Player
 * callbacks report state changes, and on errors they send metrics and Sentry tags and then call
 * error() after a delay.
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.settings.DisplayFormat;
import ag.a24h.api.models.system.BlackOut;
import ag.a24h.api.models.system.Track;
import ag.a24h.api.platform.Configuration;
import ag.a24h.common.PlayState;
import ag.a24h.system.MediaState;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.Vendor;
import ag.common.tools.VideoMods;
import ag.common.tools.WinTools;
import ag.common.tools.exo.ExoUtil;
import ag.common.wrapper.SentryWrapper;
import ag.counters.Metrics;
import ag.counters.TNSCounter;
import ag.receive.Receive;
import ag.service.PlaybackOptions;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.google.android.exoplayer2.upstream.DataSource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static com.google.android.exoplayer2.C.TRACK_TYPE_AUDIO;
import static com.google.android.exoplayer2.C.TRACK_TYPE_TEXT;

/**
 * Acts as its own Player.Listener, so every player callback below arrives once initVideo has
 * registered this fragment on the player.
 */
public class VideoEXO extends VideoBase implements Player.Listener {
    private static final String TAG = VideoEXO.class.getSimpleName();
    /**
     * Lets the static monitorHandler reach the live fragment. It is assigned at the end of
     * initVideo and cleared in onDestroy only while it still points to this instance.
     */
    private static VideoEXO self;
    private StyledPlayerView mVideo;
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private TrackNameProvider trackNameProvider;
    private SubtitleView subtitleView;
    private boolean playbackAudioSet = false;
    /**
     * Player position at which updateTimer last did its full work. It throttles that work and is
     * reset to 0 by play.
     */
    private long checkTime = 0;
    /**
     * Last video bitrate written to the "bitrate" preference, so the preference is only rewritten
     * when the value changes.
     */
    private int bitrate = 0;
    private static Track selectTrackSubtext;
    /**
     * Last play state sent through action("playState"), so playState only reports transitions.
     */
    private boolean isPlaying = false;
    /**
     * Offset added to the player position in getCurrentPosition. onTimelineChanged sets it to
     * minus the current period's position in its window.
     */
    private long exoStart = 0;
    /**
     * Key of the previous error. A repeat of the same key skips the metric event and the Sentry
     * capture.
     */
    private String lastError = "";
    private ScheduledExecutorService timerExecutor;

    /**
     * Messages sent from the timer thread are handled on the looper of the thread that created
     * this handler, so updateTimer runs there and not on the executor thread.
     */
    private static final Handler monitorHandler = new Handler((new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (self != null) self.updateTimer();
            return true;
        }
    }));


    /**
     * Only logs the number of cues while a subtitle view exists. Rendering is left to the player
     * view.
     */
    @Override
    public void onCues(List<Cue> cues) {
        if (subtitleView != null) {
            Log.i(TAG, "cues:" + cues.size());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_v4_video_exo, container, false);
        // Video part of the applications
        mVideo = mMainView.findViewById(R.id.Video);
        // Applies the device's caption style settings to the subtitle view.
        subtitleView = mMainView.findViewById(R.id.exo_subtitles);
        if (subtitleView != null) {
            subtitleView.setUserDefaultStyle();
        }
        // The player and the timer are only built when the layout provides the video view.
        if (mVideo != null) {
            initVideo();
        }
        return mMainView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the tick before self is cleared, so no further messages reach updateTimer on a
        // dead fragment.
        if (timerExecutor != null) {
            timerExecutor.shutdownNow();
            timerExecutor = null;
        }
        // Compared with this so that a newer instance that has already replaced self is not
        // detached.
        if (self == this) self = null;
        releasePlayer();
    }

    private void initVideo() {
        if (mVideo == null) return;
        if (getContext() == null) return;
        try {
            // Starts from the library's default selection parameters, built for this context.
            DefaultTrackSelector.Parameters trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder(getContext()).build();
            mVideo.setFocusable(false);
            mVideo.setFocusableInTouchMode(false);
            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(getContext(), trackSelectionFactory);
            trackSelector.setParameters(trackSelectorParameters);

            // getContext() is checked again because the builders below need a context.
            if (getContext() == null) return;

            RenderersFactory renderersFactory = ExoUtil.buildRenderersFactory(getContext());

            // Buffer durations are minBuffer 50000, maxBuffer 50000, bufferForPlayback 1000 and
            // bufferForPlaybackAfterRebuffer 5000 ms. The player therefore aims to hold 50 s of
            // media, starts after 1 s is buffered, and resumes after a stall once 5 s is buffered.
            player = new SimpleExoPlayer.Builder(getContext(), renderersFactory)
                    .setTrackSelector(trackSelector)
                    .setLoadControl(
                            new DefaultLoadControl.Builder()
                                    // minBufferMs specifies the minimum duration of media that the player will attempt to ensure that it is buffered.
                                    .setBufferDurationsMs(50000, 50000, 1000, 5000)
                                    .build()
                    ).build();

            // Hides the library's on-screen controls. Playback is driven through onEvent and
            // action instead.
            mVideo.setUseController(false);
            mVideo.setPlayer(player);

            player.addListener(this);

            //timer tick
            ScheduledExecutorService scheduleTaskExecutor = Executors.newScheduledThreadPool(1);
            // Shuts down an executor left from an earlier initVideo call, so only one 200 ms tick
            // runs at a time.
            if (timerExecutor != null) timerExecutor.shutdownNow();
            timerExecutor = scheduleTaskExecutor;
            // Scheduling is deferred by a post, and the isShutdown check skips it when onDestroy
            // has already shut the executor down. With delay 0 and a fixed delay of 200 ms,
            // updateTimer runs about five times per second.
            new Handler().post(() -> {
                if (!scheduleTaskExecutor.isShutdown()) {
                    scheduleTaskExecutor.scheduleWithFixedDelay(() -> {
                        monitorHandler.sendMessage(monitorHandler.obtainMessage());
                    }, 0, 200, TimeUnit.MILLISECONDS);
                }
            });

            mVideo.setOnClickListener(v -> {
                Log.i(TAG, "ClickVideo");
                action("ClickVideo", -1);

            });
        } catch (OutOfMemoryError e) {
            Activity activity = getActivity();
            if (activity != null) activity.finish();
        }
        // Whenever the video view gains focus, hideControls is requested 10 ms later.
        mVideo.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                new Handler().postDelayed(() ->
                        action("hideControls", 0), 10);
            }
        });

        // setOnClickListener marks a view clickable, so these calls after it leave the view
        // neither clickable nor focusable.
        mVideo.setClickable(false);
        mVideo.setFocusable(false);

        // Set last, so the timer can reach this instance only after the player, listener and
        // executor are in place.
        self = this;
    }

    @Override
    protected void onEvent(String event, long value, Intent data) {
        // On Sony devices a restart request is ignored while the player is actually playing.
        if (Vendor.isSony() && "restart".equals(event) && player.isPlaying()) {
            return;
        }
        // The base class handles the event first, then the cases below add player-specific work.
        super.onEvent(event, value, data);

        switch (event) {
            case "play_language":
                Track track = (Track) data.getSerializableExtra("obj");
                if (track != null) {
                    play_language(track);
                }
                break;
            case "play_subtitle":
                Track st = (Track) data.getSerializableExtra("obj");
                if (st != null) {
                    // The chosen language is saved so that subtitleTrack can reselect a track with
                    // the same language when the tracks are listed again.
                    GlobalVar.GlobalVars().setPrefStr("play_subtitle_lang", st.lang);
                    play_subtitle(st);
                }
                break;
            case "seek_bar_state":
                // A nonzero value lifts the subtitles by the scaled 210 units, for example to
                // clear a visible seek bar. Zero puts them back at once, since the duration is 0.
                subtitleView.animate()
                        .translationY(value == 0 ? 0: -ag.common.tools.GlobalVar.scaleVal(210))
                        .setDuration(0)
                        .start();
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (player != null) {
            // Stopping moves the player to idle, and play prepares it again with a new source.
            player.stop();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sony devices keep playing when the fragment pauses. Other devices stop the player.
        if (Vendor.isSony()) {
            return;
        }
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Sizes and places the video view for the display type from settings and the current channel's
     * aspect ratio. It reads mChannel, so mChannel must be set before this is called.
     */
    private void playerProperty() {
        try {
            int player_type = (int) DisplayFormat.displayType().getId();
            RelativeLayout.LayoutParams lp;
            lp = (RelativeLayout.LayoutParams) mVideo.getLayoutParams();
            // Clears the alignment rules and margins from the previous channel, so each display
            // type starts from a clean layout.
            lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            lp.setMargins(0, 0, 0, 0);

            Log.i(TAG, "Aspect ration:" + mChannel.ar + " player_type:" + player_type);
            switch (player_type) {
                // Wide or known non-4:3 channels get a scaled width of 1280. For 4:3 or unknown
                // ratios the width is 960 with 160 on each side, which fills the same 160 + 960 +
                // 160 = 1280 span.
                case 1:
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

                    if (mChannel.ar != null && !mChannel.ar.equals("4:3")) {
                        lp.width = GlobalVar.scaleVal(1280);
                        lp.setMargins(0, 0, 0, 0);
                    } else {
                        lp.width = GlobalVar.scaleVal(960);
                        lp.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);
                    }
                    break;
                case 2:
                    // Only 4:3 or unknown ratios are pinned to all four parent edges. Other ratios
                    // keep the size from the layout, and the width drives the scaling.
                    if (mChannel.ar == null || mChannel.ar.equals("4:3")) {
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    }
                    mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
                    break;
                case 3:
                    // Need to adjust/Scaling video to non FULL MODE device.
                    if (mChannel.ar == null || mChannel.ar.equals("4:3")) {
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    }
                    mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                    break;
                // Fits the whole picture inside the view, inset by scaled 160 margins on the left
                // and right.
                case 4:
                    mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    lp.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);
                    break;
            }
            mVideo.setLayoutParams(lp);
            Log.i(TAG, "channel:" + mChannel.getId() +
                    " name:" + mChannel.getId() +
                    " Aspect ration:" + mChannel.ar +
                    " player_type:" + player_type +
                    " margin left:" + lp.leftMargin +
                    " right:" + lp.rightMargin +
                    " resize mode: " + mVideo.getResizeMode());
        } catch (NoSuchFieldError | NoSuchMethodError e) {
            e.printStackTrace();

        }

    }

    @Override
    protected boolean isPlaying() {
        // Reports the intent to play, not whether frames are being shown, so a buffering player
        // with playWhenReady set counts as playing.
        if (player == null) return false;
        return player.getPlayWhenReady();
    }

    @Override
    protected void pauseVideo() {
        super.pauseVideo();
        if(player != null) {
            player.setPlayWhenReady(false);
            @Player.State int state = player.getPlaybackState();
            // When the use_pause resource is false, pausing becomes a full stop that releases the
            // loaded media. Playback then needs a new prepare through play or restart.
            if (!getResources().getBoolean(R.bool.use_pause)) player.stop();
        }
    }
    @Override
    protected void play() {
        if(player != null) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void stopVideo() {
        if(player != null) {
            player.stop();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            Log.i(TAG, "releasePlayer");
            // The fields are nulled after release so that the null checks elsewhere treat the
            // player as gone.
            player.release();
            player = null;
            trackSelector = null;
        }
    }

    @Override
    protected void stopVideoPlayback() {
        player.setPlayWhenReady(false);
        // Detaches the player from the view without stopping or releasing it.
        mVideo.setPlayer(null);
    }

    @Override
    protected void restart(boolean fromStart) {
        // In HLS mode a start within 30 s of now is moved back to now minus 30 s. For example,
        // startPlayback = now − 10000 gives a gap of 10000 < 30000, so positionPlayback becomes
        // now − 30000.
        if (GlobalVar.GlobalVars().videoMode() == VideoMods.HLS && Math.abs(startPlayback - System.currentTimeMillis()) < 30000) {
            positionPlayback = System.currentTimeMillis() - 30000;
        }
        mChannel = Channel.current;
        Log.i(TAG, "restart:" + (mChannel == null));
        if (mChannel != null) {
            Log.i(TAG, "restart:" + startPlayback);
            // Live playback passes 0. Archive playback passes positionPlayback converted from
            // milliseconds to seconds.
            mChannel.playBack(Channel.bPlaybackLive ? 0 : (positionPlayback / 1000) , Channel.bPlaybackGuideLive, true, fromStart, null);
        }
    }

    @Override
    protected void updateTimer() {
        // playState runs on every tick, before the throttle below, so pause and play changes are
        // reported within about 200 ms.
        playState();
        super.updateTimer();

        // The rest runs only while playing and after the position has passed checkTime by more
        // than 100 ms. With checkTime 5000, position 5080 is skipped and 5120 proceeds. After a
        // seek backwards it stays skipped until the old checkTime + 100 is passed.
        if (!isPlaying() || getCurrentPosition() - checkTime <= 100) return;

        // When no audio track has been recorded yet, the current format is stored as a placeholder
        // track with -1 ids, once its MIME type and language are known.
        if (PlaybackOptions.getAudioTrack() == null ) {
            Format format = player.getAudioFormat();
            if (format != null && format.sampleMimeType != null && format.language != null) {
                PlaybackOptions.setAudioTrack(new Track(-1,"", 0, -1, -1,"",TRACK_TYPE_AUDIO, format));
            }
        }

        checkTime = getCurrentPosition();
        checkBitrate();

        // The info overlay shows only while the show_playback_info preference is on. It is hidden
        // again when the preference is turned off.
        if (GlobalVar.GlobalVars().getPrefBoolean("show_playback_info") && mMainView.findViewById(R.id.videoInfo) != null) {
            String vinfo = "ExoPlayer2:" + getVideoString() +  "\naudio: " + getAudioString();
            ((TextView) mMainView.findViewById(R.id.videoInfo)).setText(vinfo);
            if (mMainView.findViewById(R.id.videoInfo).getVisibility() == View.GONE) {
                mMainView.findViewById(R.id.videoInfo).setVisibility(View.VISIBLE);
            }
        } else {
            if (mMainView.findViewById(R.id.videoInfo).getVisibility() != View.GONE) {
                mMainView.findViewById(R.id.videoInfo).setVisibility(View.GONE);
            }
        }

    }

    /**
     * The bitrate is recorded only after 30 s of playback, when adaptive selection has had time to
     * settle, and the preference is written only when the value changes.
     */
    private void checkBitrate(){
        Format format = player.getVideoFormat();
        if(format != null && format.bitrate > 0 && getCurrentPosition() > 30000) {
            if(format.bitrate != bitrate){
                bitrate = format.bitrate;
                GlobalVar.GlobalVars().setPrefInt("bitrate", bitrate);
            }
        }
    }

    /**
     * Builds the overlay's video line from the host, stream type, MIME type, format id, resolution
     * and bitrate. It returns an empty string when the player, the format or the decoder counters
     * are missing.
     */
    protected String getVideoString() {
        if(player == null) return "";
        Format format = player.getVideoFormat();
        DecoderCounters decoderCounters = player.getVideoDecoderCounters();
        String str = "";
        if (format == null || decoderCounters == null) return str;

        str = getPlayHost();
        String stream = Stream.StreamType.current().getName();

        str += " type: " + stream;
        str += " " + format.sampleMimeType;
        str += " id: " + format.id;
        str += " " + format.width + "x" + format.height;
        // Converts bits to kilobits with rounding. For example, 2500000 becomes 2500 kBIT/s.
        if(format.bitrate > 0) str += " bitrate: " + Math.round(format.bitrate / 1000f) + " kBIT/s";
        str +=  " " + MediaState.getProperty();
        return str;
    }

    private String getAudioString() {
        Format format = player.getAudioFormat();
        if (format == null) return "";
        return getAudioString(format);
    }

    private String getAudioString(Format format) {
        DecoderCounters decoderCounters = player.getAudioDecoderCounters();
        // Returns "no" while the audio decoder has no counters yet.
        if(decoderCounters == null) return("no");
        return format.sampleMimeType +
                " (id:" + format.id +
                " language:" + format.language +
                " hz:" + format.sampleRate + " ch:" + format.channelCount +
                getDecoderCountersBufferCountString(decoderCounters) + ")";
    }


    /**
     * ensureUpdated makes the decoder counters current before they are read into the short
     * sib/sb/rb/db/mcdb/dk summary.
     */
    private static String getDecoderCountersBufferCountString(DecoderCounters counters) {
        if (counters == null) {
            return "";
        }
        counters.ensureUpdated();
        return " sib:" + counters.skippedInputBufferCount + " sb:" + counters.skippedOutputBufferCount + " rb:" + counters.renderedOutputBufferCount + " db:" + counters.droppedBufferCount + " mcdb:" + counters.maxConsecutiveDroppedBufferCount + " dk:" + counters.droppedToKeyframeCount;
    }

    /**
     * Plays the blackout filler clip as a progressive source with repeat off.
     * onPlaybackStateChanged restarts it when it ends. If no filler URL is configured,
     * playWhenReady is still set, so whatever media is already loaded resumes.
     */
    @Override
    protected void startBlackOut() {
        super.startBlackOut();

        // Set the item to be played.
        // Prepare the player.
        DataSource.Factory dataSourceFactory = ExoUtil.getDataSourceFactory(getContext());
        String url = Configuration.getCatchupBlackoutMattressUrl();
        if(url != null) {
            MediaItem mediaItem = MediaItem.fromUri(url);
            ProgressiveMediaSource media = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            player.setMediaSource(media);
            player.prepare();
            player.setRepeatMode(Player.REPEAT_MODE_OFF);
        }
        player.setPlayWhenReady(true);
        Log.i(TAG, "startBlackOut");
    }

    /**
     * Loads and starts a stream. time is in seconds, and 0 means live from now. The preferences,
     * the guide search and the start positions are updated only after the source has been prepared
     * without a link error.
     */
    @Override
    public void play(Stream stream, long time, Channel channel) {
        super.play(stream, time, channel);
        // Resets per-stream state so that audio can be selected again and the updateTimer throttle
        // starts from position 0.
        playbackAudioSet = false;
        GlobalVar.GlobalVars().hideError(3); // hide message if exists
        action("pbLoading", 1);
        checkTime = 0;

        mStream = stream;
        // Assigned before playerProperty, which reads mChannel.ar.
        mChannel = channel;

        playerProperty();

        String streamUrl = stream.url;
        Uri videoURI = Uri.parse(streamUrl);

        action("loadTime", System.currentTimeMillis());

        try {
            Log.i(TAG, "play url:" + videoURI + " time: " + TimeFunc.fullDate().format(time == 0 ? System.currentTimeMillis() : time * 1000));
            DataSource.Factory dataSourceFactory = ExoUtil.getDataSourceFactory(getContext());
            MediaItem mediaItem = MediaItem.fromUri(videoURI);

            boolean filter = false;
            // A stream type with id 1 always uses HLS. Otherwise HLS is chosen only when the URL
            // contains .m3u8, and every other URL goes through the progressive path.
            if (Stream.streamType().getId() == 1) filter = true;

            if (filter || stream.url.indexOf(".m3u8") != -1) {
                HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
                //Prepare the player with the source.
                player.setMediaSource(mediaSource);
            } else {
                // The TS extractor is allowed to treat non-IDR keyframes as keyframes, so
                // transport streams can start decoding without waiting for an IDR frame.
                DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                extractorsFactory.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);
                Receive.start();
                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(mediaItem);
                //Prepare the player with the source.
                player.setMediaSource(mediaSource);
            }
            // Seeks to window 0 at position 2 ms before prepare, so loading starts at the
            // beginning of the new source.
            player.seekTo(0, 2);
            player.prepare();
            action("pbLoading", 1);
            player.setPlayWhenReady(true);

            //Start the playback.
        } catch (UnsatisfiedLinkError e) {
            if (GlobalVar.GlobalVars().getPrefBoolean("player_type")) {
                WinTools.alert(getString(R.string.title_error), getString(R.string.error_init_play), (dialog, which) -> action("showSettings", 0));
            }
            return;
        }
        GlobalVar.GlobalVars().setPrefInt("channel", channel.id);
        action("channel", channel.id);
        // For live playback the start is now. Otherwise it is the requested seconds converted to
        // milliseconds, so time 1000 gives startPlayback 1000000. positionPlayback then starts at
        // the same value.
        if (time == 0) {
            int fix_time = GlobalVar.GlobalVars().getPrefInt("timeError");
            startPlayback = System.currentTimeMillis();
            Log.i(TAG, "!FixTime: server:" + TimeFunc.dateFormat().format(startPlayback) + " second:" + startPlayback + " || device: " + TimeFunc.timeShort().format(startPlayback + fix_time));
            action("search_guide", System.currentTimeMillis());
        } else {
            startPlayback = time * 1000;
            action("search_guide", startPlayback);
        }
        positionPlayback = startPlayback;


        Channel.startingPlayback = false;
        // Live playback passes the start time in seconds to the counter. Archive playback passes
        // 0.
        TNSCounter.call(Channel.bPlaybackLive ? (startPlayback / 1000) : 0, false);
    }

    @Override
    protected long getCurrentPosition() {
        // Returns 0 without a player. Otherwise exoStart shifts the player's window position to
        // the current period. For example, a period starting 4000 ms into the window with position
        // 10000 gives 6000.
        return player == null ? 0 : exoStart + player.getCurrentPosition();
    }

    @Override
    protected void playState(){
        boolean playing = isPlaying();
        // Sends playState only when the result differs from the last reported value, so the 200 ms
        // tick does not repeat the same state.
        if(isPlaying == playing) return;
        if( isPlaying()) {
            action("playState", PlayState.PLAYING.getText());
        } else {
            action("playState", PlayState.PAUSED.getText());
        }
        isPlaying = isPlaying();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        try {
            // When the current period index is beyond the timeline, which includes an empty
            // timeline, the offset falls back to 0.
            if (player.getCurrentPeriodIndex() >= timeline.getPeriodCount()) {
                // the current period is not in the timeline yet, so start from zero
                exoStart = 0;
                return;
            }
            // A NullPointerException, for example once the player has been released, is logged and
            // leaves exoStart unchanged.
            exoStart = -timeline.getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period()).getPositionInWindowMs();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends each subtitle track that has a language to the shared list, with ids continuing from
     * the list size. It selects tracks whose language matches the saved play_subtitle_lang
     * (default "--"), and when several match, the last one wins.
     */
    protected void subtitleTrack(int renderIndex, TrackGroupArray trackGroups) {
        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
            TrackGroup group = trackGroups.get(groupIndex);
            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                String last = GlobalVar.GlobalVars().getPrefStr("play_subtitle_lang", "--");
                Format format = group.getFormat(trackIndex);
                if (format.language != null) {
                    Log.i(TAG, "subtext:" + format.language);
                    String name1 = trackNameProvider.getTrackName(group.getFormat(trackIndex));
                    Track track = new Track(PlaybackOptions.getSubtitleTracks().size() + 1, name1, renderIndex, groupIndex, trackIndex, format.language, TRACK_TYPE_TEXT, format);
                    PlaybackOptions.getSubtitleTracks().add(track);
                    Log.i(TAG, "subtext:" + format.language + " name:" + name1 + " size:" + PlaybackOptions.getSubtitleTracks().size());
                    if (format.language.equals(last)) {
                        PlaybackOptions.setSubtitleTrack(track);
                    }
                }

            }
        }
        Log.i(TAG, "subtext count:" + PlaybackOptions.getSubtitleTracks().size());
    }


    /**
     * Lists the audio tracks into PlaybackOptions with ids continuing from the list size. When
     * Vendor.fixAC3() is on, AC-3 tracks and tracks without a MIME type are skipped. Each kept
     * format is also added to a summary for the log line.
     */
    protected void audioTrack(int renderIndex, TrackGroupArray trackGroups){
        Log.i(TAG, "fixAS3:" + Vendor.fixAC3());
        boolean isRussian = false;
        Track trackRus = null;
        StringBuilder sb = new StringBuilder();
        int audioTrack= 0;
        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
            TrackGroup group = trackGroups.get(groupIndex);

            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                Format format = group.getFormat(trackIndex);
                if(Vendor.fixAC3() && (format.sampleMimeType == null || format.sampleMimeType.equals("audio/ac3"))) continue;
                sb.append("\n");
                sb.append(getAudioString(format));
                audioTrack++;
                try {
                    String name = trackNameProvider.getTrackName(group.getFormat(trackIndex));
                    // Keeps only the part of the display name before the first comma. For example,
                    // "Russian, Stereo" becomes "Russian".
                    if (name.contains(",")) {
                        name = name.substring(0, name.indexOf(","));
                    }
                    Track track = new Track(PlaybackOptions.getAudioTracks().size() + 1, name, renderIndex, groupIndex, trackIndex, format.language, TRACK_TYPE_AUDIO, format);
                    Log.i(TAG, "Audio add group: " + groupIndex + " trackIndex: "+trackIndex + " sampleMimeType: " + format.sampleMimeType);
                    PlaybackOptions.getAudioTracks().add(track);
                    if (format.language != null && format.language.equals("ru") && format.sampleMimeType != null && !format.sampleMimeType.contains("ac3")) {
                        isRussian = format.sampleMimeType.contains("ac3") || isRussian;
                        if( getResources().getBoolean(R.bool.fix_as3)) {
                            if (trackRus == null) {
                                trackRus = track;
                            }
                        }

                    }

                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
            if(!isRussian) {
                trackRus = null;
            }

            // Checked after each group. A Russian candidate is applied only when no audio choice
            // has been made yet, and either nothing is playing or the candidate differs from the
            // current format in both language and MIME type.
            if (!playbackAudioSet && trackRus != null) {
                Format current = player.getAudioFormat();
                Format format = trackRus.getFormat();
                if(format.sampleMimeType != null && (current == null || !trackRus.lang.equals(current.language) && !format.sampleMimeType.equals(current.sampleMimeType))){
                    this.play_language(trackRus);
                }
            }
        }
        // Called once, after all groups have been added.
        PlaybackOptions.prepareAudioTracks();
        Log.i(TAG, "All Audio:" + audioTrack + sb + " url:" + mStream.url);

    }

    private void play_language(Track track){
    }

    private void play_subtitle(Track track) {
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        Log.i(TAG, "onLoadingChanged:" + isLoading);
    }


    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // When the blackout filler ends, startPlayback is advanced by the time played and the
        // filler restarts from 0. For example, startPlayback 1000000 after 20000 ms of filler
        // becomes 1020000.
        if(playbackState == Player.STATE_ENDED && BlackOut.getIsBlackOut()){
            // stub move forward to mattress length and start mattress from begin
            startPlayback = getCurrentPosition() + startPlayback;
            player.seekTo(0);
            return;
        }
        // Reports play state from playWhenReady, the same source isPlaying uses, so the overlay
        // and the timer agree.
        if( player.getPlayWhenReady()) {
            action("playState", PlayState.PLAYING.getText());
        } else {
            action("playState", PlayState.PAUSED.getText());
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        long StartTime = positionPlayback;
        error.printStackTrace();
        Log.i(TAG, "error playback live:" + Channel.bPlaybackLive + " positionPlayback:" + StartTime + " StartTime:" + startPlayback);
        if (getContext() != null) {
            // The on-screen message needs a context for getString, so it is skipped once the
            // fragment is detached.
            GlobalVar.GlobalVars().error(new ag.a24h.api.Message(new ag.a24h.api.Message.Error(getString(R.string.error_playback_video_stream))), 3);
        }
        // Falling behind the live window is not tagged with the error code.
        if (error.errorCode != PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW && Channel.current != null) {
            SentryWrapper.addTag("exo_error_code", String.valueOf(error.errorCode));
        }
        SentryWrapper.addTag("code_name", error.getErrorCodeName());
        // Builds a key from playback mode, stream type key and error code. A live stream with type
        // key k and code 2001 gives playback_error_live_k_ex_2001.
        String eStr = "playback_error_" + (Channel.bPlaybackLive ? "live" : "arh") + "_" + Stream.StreamType.current().key;

        eStr = eStr + "_ex_" + error.errorCode;
        // Only a key that differs from the previous error sends a metric and a Sentry capture. The
        // retry below runs either way.
        if (!lastError.equals(eStr)) {
            if (Channel.current != null) {
                Metrics.event(eStr, Channel.current.id);
                SentryWrapper.addTag("channel", String.valueOf(Channel.current.id));
            }
            if (mStream != null && mStream.url != null) {
                SentryWrapper.addTag("stream", mStream.url);
            }
            SentryWrapper.addTag("playback_error_type", String.valueOf(error.errorCode));
            if (Channel.current != null) {
                SentryWrapper.addTag("playback_channel_id", String.valueOf(Channel.current.id));
            }
            SentryWrapper.addTag("playback_type", Channel.bPlaybackLive ?  "live" : "arh");
            try {
                // For stream type id 1 the tag is host:port, where the port is -1 if the URL has
                // none. Otherwise it is the first path segment. A URL that cannot be parsed skips
                // the domain tag and goes on to the breadcrumb.
                URL hostUrl = new URL(mStream.url);
                if (Stream.StreamType.current().getId() == 1) {
                    SentryWrapper.addTag("stream_domain", hostUrl.getHost() + ":"+ hostUrl.getPort());
                } else {
                    Uri videoURI = Uri.parse(mStream.url);
                    if (videoURI.getPathSegments().size() > 0) {
                        SentryWrapper.addTag("stream_domain", videoURI.getPathSegments().get(0));
                    }
                }

            } catch (MalformedURLException malformedURLException) {
                malformedURLException.printStackTrace();
            }
            SentryWrapper.recordBreadcrumb("event:"+ eStr);
            SentryWrapper.capture(error);
        }
        lastError = eStr;

        // Recovery is deferred. After 1000 ms a further 10 ms post calls error(), so the message
        // and tags are recorded about 1010 ms before the retry.
        final Handler mHideHandler = new Handler();
        mHideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "ERROR");
                new Handler().postDelayed(() -> {
                    error();
                }, 10);
                mHideHandler.removeCallbacks(this);
            }
        }, 1000);

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onRepeatModeChanged(int i) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean b) {
    }
}
