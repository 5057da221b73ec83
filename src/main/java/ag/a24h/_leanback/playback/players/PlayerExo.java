/*
 * Plays streams through an ExoPlayer shown in a StyledPlayerView and reports playback state to the
 * surrounding player UI through action(...) calls. onCreateView inflates the layout and calls
 * initVideo, which builds the track selector and renderers factory before createPlayer.
 * playInternal then turns a Stream into a MediaSource (Widevine or PlayReady DASH, UDP/MPEG
 * transport stream, DASH, HLS or progressive) and prepares it. The Player.Listener callbacks do
 * the rest: onPlaybackStateChanged runs resume seeks, loaders, end of stream and blackout looping;
 * onTracksChanged rebuilds the audio and subtitle lists in PlaybackOptions and picks defaults;
 * onPlayerError reports the error and rebuilds the player. playInternal sets the flags isLoad,
 * isFirst, startingPlayback, playbackAudioSet and fixLiveWindow, and the callbacks clear them, so
 * they carry state from one play request to its events.
 */
package ag.a24h._leanback.playback.players;

import ag.a24h.R;
import ag.a24h._leanback.playback.players.models.PlaybackErrorCounter;
import ag.a24h._leanback.playback.players.models.PlaybackErrorMessage;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Language;
import ag.a24h.api.Message;
import ag.a24h.api.drm.DRMStream;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.system.BlackOut;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.Track;
import ag.a24h.api.platform.Configuration;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.PlayState;
import ag.common.data.DataObject;
import ag.common.data.HTTPStat;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.tools.exo.ExoUtil;
import ag.counters.Metrics;
import ag.receive.Receive;
import ag.service.PlaybackOptions;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.UUID;

public class PlayerExo extends PlayerBase implements Player.Listener {
    private static final String TAG = "PlayerExo";


    /**
     * Set on every createPlayer call, even when a player already exists. playInternal reads it to
     * skip the initial seek for DRM streams.
     */
    protected boolean useDrm = false;
    boolean isAC3Support = false;

    /**
     * Last visibility passed to showVideo. On API 26 and above it is only updated when mVideo
     * exists.
     */
    protected boolean isShowVideo=false;

    /**
     * Read from the "show_log" preference in onCreateView. When true, getCurrentPosition logs
     * every position it returns.
     */
    private boolean isLog=false;

    /**
     * Null before createPlayer, after releasePlayer, and for a moment while onPlayerError rebuilds
     * it. Most methods check it before use, but several listener callbacks do not.
     */
    private ExoPlayer player;
    private StyledPlayerView mVideo;
    /**
     * Overlay that covers the video below API 26, where showVideo toggles this view instead of
     * mVideo's visibility.
     */
    private FrameLayout hide;
    /**
     * Created in initVideo before createPlayer, so the builder receives it. play_language and
     * play_subtitle change its parameters, and onTracksChanged reads its mapped track info to list
     * tracks per renderer.
     */
    private DefaultTrackSelector trackSelector;
    /**
     * Read by play_subtitle when subtitles are switched off, and cleared there on the track id -2
     * path.
     */
    protected Track currentTrackSubtext;
    /**
     * Created once, lazily, in initVideo. It supplies the display names for the audio and text
     * tracks listed in onTracksChanged.
     */
    private TrackNameProvider trackNameProvider;

    /**
     * Built in initVideo and used by mediaSource and the DRM builders. startBlackOut builds its
     * own local factory instead.
     */
    private DataSource.Factory dataSourceFactory;
    protected DefaultRenderersFactory renderersFactory;

    /**
     * Last size reported by onVideoSizeChanged. It stays null until the first size callback.
     */
    protected VideoSizeObject currentVideoSize;

    /**
     * Immutable pixel dimensions sent as the payload of the "video_size" action. The constructor
     * logs each new size.
     */
    public static class VideoSizeObject extends DataObject{
        public final int width;
        public final int height;

        public VideoSizeObject(int width, int height) {
            this.width = width;
            this.height = height;
            Log.i(TAG,"VideoSizeObject w: "+width+" h: "+height);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView: " + getClass());
        mMainView = inflater.inflate(R.layout.fragment_player_exo, container, false);

        init();

        mVideo = mMainView.findViewById(R.id.Video);
        hide = mMainView.findViewById(R.id.hide);
        isLog = GlobalVar.GlobalVars().getPrefBoolean("show_log", false);

        initVideo();

        return mMainView;
    }



    @Override
    public void onDetach() {
        super.onDetach();
        releasePlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        releasePlayer();
    }

     /**
      * player is nulled and detached from the view even if release() throws AbstractMethodError,
      * so a later createPlayer always builds a fresh instance.
      */
     private void releasePlayer() {
        if (player != null) {
            try {
                Log.i(TAG, "releasePlayer");
                player.release();
            }catch (AbstractMethodError e){
                e.printStackTrace();
            }
            player = null;
            mVideo.setPlayer(null);
        }

    }

    /**
     * drm is stored before the early return, so useDrm follows the latest request while an
     * existing player keeps the load control it was built with. DRM players get ExoPlayer's
     * default load control.
     */
    protected void createPlayer(boolean drm){
        if(getContext()==null){
            return;
        }
        useDrm=drm;
        if(player!=null){
            return;
        }
        Log.i(TAG,"useDrm: "+useDrm);
        Log.i(TAG,"createPlayer: "+drm);

        useDrm=drm;

        ExoPlayer.Builder builder=new ExoPlayer.Builder(getContext(),renderersFactory)
                .setTrackSelector(trackSelector)
                ;
        // Non-DRM buffer settings: minimum and maximum buffer both 50 000 ms, playback starts once
        // 1 000 ms is buffered and resumes after a rebuffer at 5 000 ms, and time thresholds win
        // over the byte target.
        if(!useDrm){
            builder
                .setLoadControl(
                    new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(1000 * 50, 1000 * 50, 1000,1000 * 5)
                        .setTargetBufferBytes(DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES)
                        .setPrioritizeTimeOverSizeThresholds(true)
                        .build()
        );
        Log.i(TAG, "setLoadControl");
        }

        player=builder
            .build();
        player.setPlaybackSpeed(1.0f);
        mVideo.setPlayer(player);
    }

    @Override
    protected void initVideo() {
        if(mVideo==null){
            return;
        }
        if(getContext()==null){
            return;
        }
        try {
            Log.i(TAG, "initVideo");
            // Built before any MediaSource is made; mediaSource depends on this field.
            this.dataSourceFactory = ExoUtil.getDataSourceFactory(getContext());

            DefaultTrackSelector.Parameters trackSelectorParameters=new DefaultTrackSelector.Parameters.Builder(getContext()).build();

            mVideo.setFocusable(false);
            mVideo.setFocusableInTouchMode(false);

            AdaptiveTrackSelection.Factory trackSelectionFactory=new AdaptiveTrackSelection.Factory();

            trackSelector=new DefaultTrackSelector(getContext(),trackSelectionFactory);
            trackSelector.setParameters(trackSelectorParameters);

            if(getContext()==null) {
                return;
            }
            renderersFactory = new DefaultRenderersFactory(getContext());

            // When an extension decoder and a platform decoder can both handle a format, the
            // extension renderer is used.
            renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

            // Stream.isDRM() decides the load control here. Calls made later with a player already
            // present only update useDrm.
            createPlayer(Stream.isDRM());

            // The built-in controller is disabled; the player UI is driven by action events
            // instead.
            mVideo.setUseController(false);

            mVideo.setOnClickListener(v -> {
                Log.i(TAG, "ClickVideo");
                action("ClickVideo",-1);
            });
            super.initVideo();

            // Registered after super.initVideo. If createPlayer left player null, the
            // NullPointerException here is a RuntimeException and is caught below.
            player.addListener(this);
            mVideo.setClickable(false);
            mVideo.setFocusable(false);

            if(trackNameProvider==null) {
                trackNameProvider = new DefaultTrackNameProvider(getResources());
            }
        }catch (NoClassDefFoundError e){
            e.printStackTrace();
        }catch (RuntimeException e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean isPlaying() {
        return player == null ? false : player.getPlayWhenReady();
    }

    @Override
    public void pauseVideo() {
        super.pauseVideo();
        Log.i(TAG, "pauseVideo");
        // playWhenReady is only flipped when it is set, so repeated pauses log "pauseVideo - set"
        // just once.
        if (player != null && player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
            Log.i(TAG, "pauseVideo - set");
        }
    }

    @Override
    public void stopVideo() {
        super.stopVideo();
        if( PlaybackObjectType.getPlaybackObjectType()==PlaybackObjectType.live) {
            clearScreen(true);
        }
        if( PlaybackObjectType.getPlaybackObjectType()==PlaybackObjectType.ad  ) {
            if (player != null) {
                super.stopVideo();
                Log.i(TAG, ">stopVideo");
                player.setPlayWhenReady(false);
            }
        }else{
            if (player != null) {
                player.setPlayWhenReady(false);
                showVideo(false);
            }
        }
    }

    protected void showVideo(boolean isShow){
        Log.i(TAG, "showVideo: "+isShow );
        // From API 26 the video view itself is set to GONE or VISIBLE. Below that, mVideo stays
        // visible and the hide overlay is shown over it, with inverted visibility:
        // showVideo(false) on API 24 makes hide VISIBLE.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            if( mVideo!=null) {
                isShowVideo=isShow;
                mVideo.setVisibility(isShow ? View.VISIBLE : View.GONE);
            }
        }else{
            Log.i(TAG, "onPlayerStateChanged showVideo: "+isShow );
            isShowVideo=isShow;
            if(hide!=null) {
                hide.setVisibility(isShow ? View.GONE : View.VISIBLE);
            }

        }
    }

    /**
     * Offset added to the player's window position in getCurrentPosition. It is reset to 0 in
     * playInternal and when the current period index is out of range.
     */
    private long exoStart = 0;

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        if(player!=null) {
            // Guards against a timeline with fewer periods than the current index, for example an
            // empty timeline with 0 periods.
            if (player.getCurrentPeriodIndex() >= timeline.getPeriodCount()) {
                exoStart = 0;
                return;
            }
            // offset of the current period inside its window, added to the player position
            Timeline.Period curPeriod = timeline.getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period());
            // Example: a period that begins 120 000 ms before its window gives
            // getPositionInWindowMs() = -120 000, so exoStart = 120 000, and a player position of
            // 30 000 is reported as 150 000.
            exoStart = -curPeriod.getPositionInWindowMs();
        }
    }

    @Override
    protected long getCurrentPosition() {
        // Returns 0 without a player. isLog makes this log on every call, and updateTimer and the
        // resume seek call it often.
        long l= player==null ? 0 : exoStart+player.getCurrentPosition();
        if(isLog){
            Log.i(TAG, "position: "+l);
        }
        return l;
    }

    @Override
    protected long getDuration() {
        // 0 without a player. ExoPlayer returns C.TIME_UNSET, a negative value, while the duration
        // is unknown.
        return player==null ? 0 : player.getDuration();
    }

    @Override
    public void onPlayWhenReadyChanged(final boolean playWhenReady, int reason) {
        Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
        Log.i(TAG, "onPlayWhenReadyChanged: "+playWhenReady+" reason: "+reason);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        Player.Listener.super.onVideoSizeChanged(videoSize);

        // A new object is created on every size change and sent as the "video_size" payload.
        currentVideoSize=new VideoSizeObject(videoSize.width,videoSize.height);

        action("video_size",0,currentVideoSize);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.Listener.super.onIsPlayingChanged(isPlaying);
        Log.i(TAG, "IsPlaying: "+isPlaying);
    }

    @Override
    public void onRenderedFirstFrame() {
        Player.Listener.super.onRenderedFirstFrame();
        Log.i(TAG, "onRenderedFirstFrame");

    }

    @Override
    public void onPlaybackStateChanged(final int playbackState) {
        Log.i(TAG, "onPlayerStateChanged:"+playbackState+" startPosition:"+(Stream.current==null ? -1 : Stream.current.startPosition)+" position: "+(player!=null ? player.getCurrentPosition() : -1));
        if( playbackState==Player.STATE_READY) {
            action("state_ready",0);
        }
        if((Stream.current!=null) && Stream.current.startPosition>0 && playbackState != Player.STATE_IDLE){
            // startPosition is in seconds. With startPosition 120 the target is 119 500 ms. At
            // position 0 it seeks to 120 000; once the position reaches at least 119 500, the else
            // branch clears startPosition so the seek is not repeated.
            if( Stream.current.startPosition*1000-500>=getCurrentPosition()){
                // Clamps a start beyond the inherited duration to 5 s before the end: with
                // duration 100 000 and startPosition 200, it becomes (100 000 - 5 000) / 1000 =
                // 95, so the seek goes to 95 000.
                if((duration>0) && (Stream.current.startPosition*1000>duration)){
                    Stream.current.startPosition=(duration-(10*500))/1000;
                }
                player.seekTo(Stream.current.startPosition*1000);
                Log.i(TAG, "onPlayerStateChanged player.seekTo:"+Stream.current.startPosition);
                // updateStream(true) is posted 100 ms after the seek, on the thread that delivered
                // this callback.
                new Handler().postDelayed(() -> updateStream(true), 100);
            }else {
                Log.i(TAG, "onPlayerStateChanged:" + playbackState + " playbackState:" + (Stream.current==null ? 0 : Stream.current.startPosition) + " position:" + getCurrentPosition()+" seek finish");
                Stream.current.startPosition = 0;
                Log.i(TAG, "onPlayerStateChanged: clear");
            }
        }
        // The loader is shown only while buffering and is hidden on every other state, including
        // IDLE and ENDED.
        if(playbackState == Player.STATE_BUFFERING){
            action("show_player_loader",1);
        }else{
            action("show_player_loader",0);
        }

        // During a blackout, the end of the mattress clip does not finish playback. The played
        // length is added to the start offset, for example 60 000 + 30 000 = 90 000, and the clip
        // restarts from 0. startBlackOut turns repeat off, so this loop is what repeats it.
        if (playbackState == Player.STATE_ENDED) {
            if (BlackOut.getIsBlackOut()) {
                setStartPlayback(getCurrentPosition() + getStartPlayback());
                player.seekTo(0);
            } else {
                // Outside a blackout, the end completes playback and sets isStop, which makes
                // onTracksChanged and the later part of onPlayerError return early.
                complete();
                isStop = true;
                player.setPlayWhenReady(false);
            }
        } else {
            // A "playState" action is sent only when playWhenReady differs from the last value
            // sent, so repeated buffering and ready changes do not repeat it.
            if (currentPlayWhenReady != player.getPlayWhenReady()) {
                currentPlayWhenReady = player.getPlayWhenReady();
                if (currentPlayWhenReady) {action("playState", PlayState.PLAYING.getText()); } else { action("playState", PlayState.PAUSED.getText()); }
            }
        }

    }

    /**
     * Starts false, so the first non-ended state with playWhenReady true sends PLAYING.
     */
    private boolean currentPlayWhenReady = false;


    @Override
    protected void startBlackOut() {

        super.startBlackOut();

        if (player == null) {
            return;
        }
        DataSource.Factory  dataSourceFactory = ExoUtil.getDataSourceFactory(getContext());

        if (Configuration.getCatchupBlackoutMattressUrl() != null) {
            MediaItem mediaItem=MediaItem.fromUri(Configuration.getCatchupBlackoutMattressUrl());
            MediaSource mediaSource =
                new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);

            player.setMediaSource(mediaSource);
            player.prepare();
            player.setRepeatMode(Player.REPEAT_MODE_OFF);
            showVideo(true);
            player.setPlayWhenReady(true);
            Log.i(TAG, "startBlackOut");
        }
    }

    @Override
    protected void updateTimer() {
        // Skipped entirely without a player, including the base class timer work.
        if(player==null){
            return;
        }
        super.updateTimer();
        if (this.isPlaying() ) {
            // The info text is rebuilt on each tick while play is requested and the
            // "show_playback_info" preference is on. When play is not requested, the overlay keeps
            // whatever visibility it had.
            if(GlobalVar.GlobalVars().getPrefBoolean("show_playback_info") && mMainView.findViewById(R.id.videoInfo) != null) {
                String videoInfo = "";

                videoInfo = "ExoPlayer2: " + getVideoString() + "\naudio: " + getAudioString();
                String subtitleString = getSubsString();
                if (!subtitleString.isEmpty()) {
                    videoInfo += "\nsubtitle: " + subtitleString;
                }
                videoInfo += "\n" + HTTPStat.show();

                ((TextView) mMainView.findViewById(R.id.videoInfo)).setText(videoInfo);
                if (mMainView.findViewById(R.id.videoInfo).getVisibility() == View.GONE) {
                    mMainView.findViewById(R.id.videoInfo).setVisibility(View.VISIBLE);
                }
            }else{
                if (mMainView.findViewById(R.id.videoInfo).getVisibility() != View.GONE) {
                    mMainView.findViewById(R.id.videoInfo).setVisibility(View.GONE);
                }
            }
        }

    }

    @Override
    protected void seekPlay(long position) {
        // Seeks, then requests play. Without a player nothing happens.
        if( player != null) {
            player.seekTo(position);
            Log.i(TAG, "onPlayerStateChanged: seekPlay:"+position);
            player.setPlayWhenReady(true);
        }
    }



    @Override
    protected void resumePlay() {
        Log.i(TAG, "resumePlay:?");
        // super.resumePlay runs before the player check, so base class state changes even without
        // a player.
        super.resumePlay();
        if (player != null) {
            player.setPlayWhenReady(true);
            Log.i(TAG, "resumePlay:");
        }
    }

    private String getAudioString(){
        // Empty when no audio format has been selected yet.
        Format format=player.getAudioFormat();
        if(format==null) {
            return "";
        }
        return getAudioString(format);
    }
    private String getSubsString(){
        // The subtitle Format goes through the audio formatter, so the text also carries the audio
        // decoder counters, or is "no" when there are none.
        Track track= PlaybackOptions.getSubtitleTrack();
        if((track==null) || (track.getFormat()==null)){
            return "";
        }
        return getAudioString(track.getFormat());
    }

    protected String getVideoString(){
        StringBuilder result=new StringBuilder();
        if(player==null){
            return "";
        }
        Format format=player.getVideoFormat();
        DecoderCounters decoder=player.getVideoDecoderCounters();

        // Both a video format and decoder counters are needed; before the video decoder starts,
        // the string stays empty.
        if((format!=null) && (decoder!=null )){

            result.append(format.sampleMimeType).append(" ").append(getPlayHost()).append(" type: ").append(Stream.StreamType.current().getName());
            result   .append("  id: ").append(format.id)
                    .append(" ").append(format.width).append("x").append(format.height);
            // Format.bitrate is Format.NO_VALUE (-1) when unknown, so it is skipped. Otherwise it
            // is rounded to kbit/s: 2 500 000 becomes 2500.
            if (format.bitrate > 0) {
                result.append(" bitrate: ").append(Math.round(format.bitrate / 1000f)).append(" kBit/s");
            }
        }
        return result.toString();
    }

    @Override
    protected String getPlayHost(){
        String host="";
        if(this.streamBase !=null){
            try {
                URL streamUrl=new URL(this.streamBase.url);
                if(Stream.StreamType.current().getId()==1){
                    host=streamUrl.getHost()+":"+streamUrl.getPort();
                }else{
                    Uri uri=Uri.parse(this.streamBase.url);
                    List<String> list=uri.getPathSegments();
                    if(list.size()>0) {
                        host = uri.getPathSegments().get(0);
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }}
        return  host;
    }

    private static String getDecoderCountersBufferCountString(DecoderCounters counters) {
        if (counters == null) {
            return "";
        }
        // Syncs the counters before they are read, so the values match the renderer's current
        // state.
        counters.ensureUpdated();
        StringBuilder result=new StringBuilder();
        result .append(" sib:").append(counters.skippedInputBufferCount)
                .append(" sb:").append(counters.skippedOutputBufferCount)
                .append(" rb:").append(counters.renderedOutputBufferCount)
                .append(" db:").append(counters.droppedBufferCount)
                .append(" mcdb:").append(counters.maxConsecutiveDroppedBufferCount)
                .append(" dk:").append(counters.droppedToKeyframeCount)
        ;
        return result.toString();

    }

    private String getAudioString(Format format){
        // ExoPlayer returns null counters while no audio decoder is enabled, which yields "no".
        DecoderCounters decoder=player.getAudioDecoderCounters();
        if(decoder==null){
            return "no";
        }
        return  format.sampleMimeType+" (id:"+format.id+" language:"+format.language+" hz:"+format.sampleRate+" ch:"+format.channelCount+getDecoderCountersBufferCountString(decoder)+")";
    }

    @Override
    protected void play_language(Track selectAudio) {

        Log.i(TAG,"play_language audioCodec: > lang: "+selectAudio.lang+" name: "+selectAudio.name+" mimeType: "+selectAudio.name+" group: "+selectAudio.group_id+" track: "+selectAudio.track_id);
        DefaultTrackSelector.Parameters.Builder builder=trackSelector.buildUponParameters();
        // The chosen track's renderer is always enabled, whatever the id.
        builder.setRendererDisabled(selectAudio.render_index,false);
        if(selectAudio.track_id==-2){
            builder.clearOverridesOfType(C.TRACK_TYPE_AUDIO);
        }else if(selectAudio.track_id==-1){
            builder.clearOverridesOfType(C.TRACK_TYPE_AUDIO);
        } else {
            // Overrides are cleared first so only the new track remains. If no mapping exists yet,
            // none is added and the selector picks freely.
            builder.clearOverridesOfType(C.TRACK_TYPE_AUDIO);
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo=trackSelector.getCurrentMappedTrackInfo();
            if(mappedTrackInfo!=null) {
                TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(selectAudio.render_index);
                builder.addOverride(new TrackSelectionOverride(trackGroupArray.get(selectAudio.group_id), selectAudio.track_id));
                Log.i(TAG,"audioCodec: > Override: "+selectAudio.lang+" name: "+selectAudio.name+" mimeType: "+selectAudio.getFormat().sampleMimeType+" group: "+selectAudio.group_id+" track: "+selectAudio.track_id);
                // For AC3 the channel limit is raised to 6, and the audio attributes are reapplied
                // with audio focus handling on.
                if("audio/ac3".equals(selectAudio.getFormat().sampleMimeType)){
                    builder.setMaxAudioChannelCount(6);
                    player.setAudioAttributes(AudioAttributes.DEFAULT, true);
                }
            }
        }
        // Parameters go through the player, not the selector, and are dropped when there is no
        // player.
        if(player!=null) {
            player.setTrackSelectionParameters( builder.build());
        }

        Format format = selectAudio.getFormat();
        if(selectAudio.getFormat() != null) {
            Log.i(TAG, "audio  trackSelector.setParameters lang: " + format.language + " sampleMimeType:" + format.sampleMimeType);
        }

        // Marks the audio as chosen, so searchAudio does not replace it until the next
        // playInternal resets the flag.
        playbackAudioSet=true;
        super.play_language(selectAudio);
    }


    /**
     * Each text format with a language becomes a Track whose id continues from the current list
     * size, counting from 1. Example: group 0 with en and ru, then group 1 with en, gives ids 1, 2
     * and 3. Formats without a language are skipped and take no id.
     */
    protected void textTrack(int rail, TrackGroupArray trackGroups) {
        for(int group = 0; group < trackGroups.length ; group++) {
            TrackGroup trackGroup = trackGroups.get(group);
            for(int track = 0 ; track < trackGroup.length ; track++) {
                Format format = trackGroup.getFormat(track);
                if(format.language != null) {
                    String name=GlobalVar.showValue(trackNameProvider.getTrackName(trackGroup.getFormat(track)));
                    PlaybackOptions.getSubtitleTracks().add(new Track(PlaybackOptions.getSubtitleTracks().size() + 1, name, rail, group, track, format.language, C.TRACK_TYPE_TEXT,format));
                }
            }
        }
        // Called after each text renderer is scanned, not once at the end.
        PlaybackOptions.prepareTextTracks();
        Log.i(TAG,"SubtitleTracks: "+PlaybackOptions.getSubtitleTracks().size() );
    }

    /**
     * The loop does not stop at the first match, so the last track whose language equals the
     * preference wins. The match is exact and case-sensitive, and no match leaves the subtitle
     * selection unchanged.
     */
    protected void searchText() {
        String textLanguage = Language.AudioLanguage.getTextLanguage();

        for (Track trackAudio : PlaybackOptions.getSubtitleTracks()) {
            Format format=trackAudio.getFormat();
            if( format.language!=null) {
                if (format.language.equals(textLanguage)) {
                    PlaybackOptions.setSubtitleTrack(trackAudio);
                }
            }
        }

    }


    /**
     * Only live playback with a channel codec gives a value. The empty string means searchAudio
     * applies no codec preference.
     */
    protected String getAudioMimeType() {
        String audioCodec = "";
        if (PlaybackObjectType.getPlaybackObjectType()==PlaybackObjectType.live && mChannel != null && mChannel.audioCodec != null) {
            audioCodec = mChannel.audioCodec;
        }
        return audioCodec;
    }

    /**
     * Each audio format becomes a Track whose id continues from the list size, counting from 1. A
     * name is cut at its first comma, so "English, Stereo" becomes "English".
     */
    protected void audioTrack(int rail, TrackGroupArray trackGroups) {
        boolean isAC3Fix = Vendor.fixAC3();

        Log.i(TAG, "fixAS3:"+isAC3Fix);

        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
            TrackGroup trackGroup = trackGroups.get(groupIndex);


            for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                Format format = trackGroup.getFormat(trackIndex);
                getAudioString(format);
                try {

                    String name = trackNameProvider.getTrackName(trackGroup.getFormat(trackIndex));

                    if( name.contains(",")) {
                        name=name.substring(0, name.indexOf(","));
                    }
                    Log.i(TAG,"audioCodec: "+format.language+" name: "+name+" mimeType: "+format.sampleMimeType+" groupIndex:"+groupIndex+" trackIndex: "+trackIndex);

                    Track track = new Track(PlaybackOptions.getAudioTracks().size() + 1, GlobalVar.showValue(name), rail, groupIndex, trackIndex, format.language, C.TRACK_TYPE_AUDIO, format);

                    PlaybackOptions.getAudioTracks().add(track);

                } catch (Resources.NotFoundException e) {
                    // A name lookup that throws Resources.NotFoundException skips only that track;
                    // the rest of the loop continues.
                    e.printStackTrace();
                }
            }
        }
        PlaybackOptions.prepareAudioTracks();
        Log.i(TAG, "AudioTracks: " + PlaybackOptions.getAudioTracks().size());
        Log.i(TAG,"VideoTrack:" + PlaybackOptions.getVideoTracks().size());

    }

    protected void videoTrack(int rail, TrackGroupArray trackGroups){
        trackSelector.buildUponParameters();

        for (int g = 0; g < trackGroups.length; g++) {
            TrackGroup group = trackGroups.get(g);
            Integer[] tracks=new Integer[group.length];
        }
    }

    /**
     * For live playback with no channel, returns true. With a channel, it compares ids with
     * ChannelList's current channel and returns false when there is none. Every other playback
     * type returns false.
     */
    protected boolean isCurrent(){

        if(PlaybackObjectType.getPlaybackObjectType()==PlaybackObjectType.live){
            if(mChannel==null ){
                return true;
            }else{
                if(ChannelList.getCurrent() == null){
                    Log.i(TAG,"ChannelList.getCurrent null");
                    return false;
                }
                return mChannel.getId()==ChannelList.getCurrent().getId();
            }
        }

        return false;
    }

    @Override
    public void onTracksChanged(Tracks trackGroups) {
        Player.Listener.super.onTracksChanged(trackGroups);

        if(getActivity() ==null){
            return;
        }

        Log.i(TAG, "onTracksChanged: " +isLoad+" isStop: "+isStop+" isFirst: "+isFirst);
        if(isStop){
            return;
        }

        action("show_player_loader",0);
        action("cancel_error",0);

        if(isFirst) {
            // The preview is hidden 300 ms later, only on the first load since the fragment was
            // created.
            new Handler().postDelayed(() -> action("hidePreview",0), 300);
        }

        // startingPlayback makes the delayed showVideo(true) run once per playInternal, 500 ms
        // after the first track change.
        if(startingPlayback) {
            new Handler().postDelayed(() -> showVideo(true), 500);

            startingPlayback=false;
        }
        // Play is requested on every track change that gets this far, even if the user had paused.
        player.setPlayWhenReady(true);
        Log.i(TAG,"PlayWhenReady: "+player.getPlayWhenReady());


        // start_play carries the channel id, or 0 without a channel. The main loader is hidden
        // only on loads after the first one.
        if(isLoad) {
            if(!isFirst) {
                action("hide_main_loader",0);
            }
            action("start_play",  (mChannel!=null) ? mChannel.getId(): 0);
        }
        PlaybackOptions.clear();

        // Without a mapping the method returns before isLoad and isFirst are cleared, so the next
        // track change is still handled as the first one of this load.
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo=trackSelector.getCurrentMappedTrackInfo();
        if(mappedTrackInfo==null){
            Log.i(TAG, "mappedTrackInfo: null");
            return;
        }
        Log.i(TAG, "mappedTrackInfo.getRendererCount: " + mappedTrackInfo.getRendererCount());

        for (int rail = 0; rail < mappedTrackInfo.getRendererCount(); rail++) {
            TrackGroupArray rendererTrackGroups = mappedTrackInfo.getTrackGroups(rail);
            if (rendererTrackGroups.length != 0) {
                // The renderer type decides which list a renderer's groups go to. Video only calls
                // videoTrack, and other types are ignored.
                int trackType=player.getRendererType(rail);

                switch (trackType) {
                    case C.TRACK_TYPE_AUDIO:
                        audioTrack(rail, rendererTrackGroups);
                        if(isLoad) {
                            searchAudio();
                        }
                        break;
                    case C.TRACK_TYPE_VIDEO:
                        videoTrack(rail,rendererTrackGroups);

                        break;
                    case C.TRACK_TYPE_TEXT:
                        textTrack(rail, rendererTrackGroups);
                        if(isLoad) {
                            searchText();
                        }
                        break;
                    default:
                        break;
                }

            }
        }

        isLoad=false;
        isFirst=false;

        Log.i(TAG, "Track load");

    }


    /**
     * Runs only with more than one audio track. Among tracks whose language equals the lower-cased
     * preference, the first one is taken; when a live channel codec is set and differs, tracks
     * whose MIME type contains "ac3" are skipped. With no match, the first track is used.
     */
    protected void searchAudio() {
        Log.i(TAG,"searchAudio: "+PlaybackOptions.getAudioTracks().size() );
        if( PlaybackOptions.getAudioTracks().size()>1 ) {
            String selectLanguage = Language.AudioLanguage.getAudioLanguage().toLowerCase();
            String audioCodec = getAudioMimeType();
            Track selectAudio = null;
            Log.i(TAG,"audioCodec: "+audioCodec+" selectLanguage: "+selectLanguage);
            for (Track trackAudio : PlaybackOptions.getAudioTracks()) {
                Format format = trackAudio.getFormat();

                Log.i(TAG,"audio:"+format.language+" search: "+selectLanguage);
                if( format.language==null ){
                    continue;
                }
                if (!format.language.equals(selectLanguage)) {
                    continue;
                }
                // Example: with codec "audio/mp4a-latm" and Russian tracks audio/ac3, audio/eac3
                // and audio/mp4a-latm in that order, the first two are skipped because both
                // contain "ac3", and the third is chosen.
                if( !audioCodec.isEmpty() && !audioCodec.equals(format.sampleMimeType)){
                    // another codec is expected: skip AC3 tracks
                    if( format.sampleMimeType!=null) {
                        if (!format.sampleMimeType.contains("ac3") && selectAudio==null) {
                            selectAudio=trackAudio;
                        }
                    }else if(selectAudio==null){
                        selectAudio=trackAudio;
                    }
                } else{
                    if(selectAudio==null){
                        selectAudio=trackAudio;
                    }
                }
            }


            if (selectAudio == null) {
                selectAudio = PlaybackOptions.getAudioTracks().get(0);
                if(selectAudio!=null)
                    Log.i(TAG, "fixTrack default: " + selectAudio.lang);
            }
            // The default is applied only when the user has not picked a track, and either nothing
            // plays yet or both language and MIME type differ from the current format. For
            // example, current ru and mp4a-latm with chosen en and mp4a-latm leaves it unchanged.
            if (!playbackAudioSet && selectAudio != null) {
                Format formatCurrent = player.getAudioFormat();
                Format format = selectAudio.getFormat();
                // A chosen track without a MIME type is never applied.
                if (format.sampleMimeType !=null)
                if(formatCurrent==null || (!selectAudio.lang.equals(formatCurrent.language) && !format.sampleMimeType.equals(formatCurrent.sampleMimeType))) {
                  PlaybackOptions.setAudioTrack(selectAudio);
                }
            }
        }
    }



    @Override
    public void onPlayerError(PlaybackException error) {
        Log.i(TAG, "onPlayerError: isStop:" + isStop+" playbackErrorCount: "+PlaybackErrorCounter.getCounterCount()+" isFull: "+ScreenState.isFullScreen());

        Log.i(TAG, "onPlayerError: "+error.getErrorCodeName()+"\n url:" + (streamBase == null ? "" : streamBase.url)+"\n type: "+ PlaybackObjectType.getPlaybackObjectType(), error);
        error.printStackTrace();

        long positionPlayback=this.positionPlayback;
        // a live stream fell behind the live window: retry once from the default position
        if(error.errorCode==PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW && !fixLiveWindow){
            Log.i(TAG, "fixLiveWindow skip" );
            // The same media is prepared again at the live edge. fixLiveWindow is reset in
            // playInternal, so this happens once per play, and it runs even when isStop is set.
            player.seekToDefaultPosition();
            player.prepare();
            fixLiveWindow=true;
            return;
        }

        // After a stop, errors are only logged, and the player is neither released nor rebuilt.
        if(isStop) {
            return;
        }

        // Ads, pack shots and playback outside full screen send one action each and return,
        // keeping the failed player as it is.
        if( PlaybackObjectType.getPlaybackObjectType()==PlaybackObjectType.ad) {
            action("ad_error",0);
            return;
        }
        if( PlaybackObjectType.getPlaybackObjectType()==PlaybackObjectType.pack_shot) {
            action("pack_shot_error",0);
            return;
        }
        if(!ScreenState.isFullScreen()) {
            action("playback_error_preview",0);
            return;
        }
        // The first five errors of a series are reported to Metrics and shown to the user. The retry
        // via error() is delayed by PlaybackErrorCounter.nextStart(). Position is sent in whole
        // seconds.
        if( PlaybackErrorCounter.isNewError() ){
            // In full screen, a new error is reported to Metrics, shown as a message, and given a
            // delayed error() call and a "playback_error" action.
            Log.i(TAG, "NewError");

            Throwable cause=error.getCause();
            // The cause's message and class are used when present, since the PlaybackException
            // wraps the underlying failure.
            String message = cause==null ? error.getMessage() : cause.getMessage();
            String classLog = ((cause==null) ? error.getClass() : cause.getClass()).getName();

            // Channel id only for live playback and library id only for VOD; 0 otherwise or when
            // no current item exists.
            long currentChannel = PlaybackObjectType.getPlaybackObjectType()==PlaybackObjectType.live && ChannelList.getCurrent()!=null ? ChannelList.getCurrent().getId() : 0;
            long currentLibrary=PlaybackObjectType.getPlaybackObjectType()==PlaybackObjectType.vod && Library.getCurrent()!=null ?  Library.getCurrent().getId() :0;

            Metrics.playbackError(error.errorCode,classLog, Stream.StreamType.currentType(),(this.streamBase==null || this.streamBase.url==null )? "empty" : this.streamBase.url,( player.getCurrentPosition() / 1000),message,currentLibrary,currentChannel);


            Log.i(TAG, "error playback live:" + ChannelList.playbackLive + " positionPlayback:"+positionPlayback+" message: "+message+" StartTime:", error);
            if( ScreenState.isFullScreen()) {

                if(getContext()!=null){
                    GlobalVar.GlobalVars().error(new Message(new Message.Error(getString(R.string.error_playback_video_stream))), 3);
                }
                new Handler().postDelayed(this::error, PlaybackErrorCounter.nextStart());
                String host=streamBase!=null ? streamBase.host() : "";

                PlaybackErrorMessage info=new PlaybackErrorMessage(message,host);
                action("playback_error",0,new Name(0,info.getValue()));
            }
        }else{
            // Later errors of the same series only update the "playback_error" action, with no
            // metrics and no retry posted here.
            Throwable cause=error.getCause();
            String host=streamBase!=null ? streamBase.host() : "";
            PlaybackErrorMessage info=new PlaybackErrorMessage(cause==null ? error.getMessage() : cause.getMessage(),host);
            action("playback_error",0,new Name(0,info.getValue()));

            Log.i(TAG, "onPlayerError: isStop:"+PlaybackErrorCounter.getCounterCount() );
        }

        // Memory is freed only when the current activity is an EventsActivity.
        Activity a=WinTools.CurrentActivity();
        if( a instanceof EventsActivity) {
            ((EventsActivity) a).freeMemory();
        }

        // The failed player is released, and initVideo builds an empty one with a new track
        // selector. No media is set on it here.
        if(player!=null) {
            player.release();
            player=null;
            initVideo();
        }

    }



    @Override
    public void playerProperty(int ar) {
        try {
            if(mVideo!=null) {
                RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams) mVideo.getLayoutParams();
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.setMargins(0, 0, 0, 0);
                String ratio="16:9";
                if(mChannel!=null) {
                    // The channel is reloaded by id to get its current aspect ratio. If the id is
                    // no longer listed, mChannel is kept.
                    ChannelList channel=ChannelList.get(mChannel.getId());
                    // The channel's ratio replaces the 16:9 default only when the channel is still
                    // listed.
                    if(channel!=null) {
                        mChannel=channel;
                        Log.i(TAG, "Aspect ration:" + mChannel.getAspectRatio() + " player_type:" + ar + " channel: " + mChannel.getId());
                        ratio = mChannel.getAspectRatio();
                    }
                }
                // Ads always use mode 1 at 16:9, whatever ar and the channel say.
                if( PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.ad){
                    ar=1;
                    ratio="16:9";
                }
                Log.i(TAG, "player_type:" + ar + " ar:" + ratio);
                switch (ar) {
                    case 1:
                        layoutParams.width=ViewGroup.LayoutParams.MATCH_PARENT;
                        layoutParams.height=ViewGroup.LayoutParams.MATCH_PARENT;
                        // A null ratio takes the 4:3 branch here. Its margins of 160 + 960 + 160
                        // make the same scaled 1280 total as the 16:9 width.
                        if ((ratio != null) && !ratio.equals("4:3")) {
                            layoutParams.width=GlobalVar.scaleVal(1280);
                            layoutParams.setMargins(0, 0, 0, 0);
                        }else {
                            layoutParams.width=GlobalVar.scaleVal(960);
                            layoutParams.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);
                        }
                        mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                        break;
                    case 2:
                        // For 4:3, or an unknown ratio, the view is pinned to all four parent
                        // edges before zooming. Other ratios keep the cleared rules.
                        if ((ratio == null) || ratio.equals("4:3")) {
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        }
                        mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                        break;
                    case 3:
                        if ((ratio == null) || ratio.equals("4:3")) {
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        }

                        mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

                        break;
                    // Keeps the current width and height and adds the same scaled 160 side margins
                    // used for 4:3 in mode 1.
                    case 4:
                        mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                        layoutParams.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);
                        break;
                    case 5:
                        mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
                        break;
                    case 6:
                        mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
                        break;
                    default:
                        break;
                }
                mVideo.setLayoutParams(layoutParams);
                if(mChannel!=null) {
                    Log.i(TAG, "channel:" + mChannel.getId() + " name:" + mChannel.getId() + " Aspect ration:" + mChannel.getAspectRatio() + " player_type:" + ar + " margin left:" + layoutParams.leftMargin + " right:" + layoutParams.rightMargin + " resize mode: " + mVideo.getResizeMode());
                }
            }

        } catch ( NoSuchFieldError | NoSuchMethodError| NullPointerException e) {
            e.printStackTrace();

        }
    }



    @Override
    protected void onEvent(String eventAction, final long event, Intent intent){
        super.onEvent(eventAction, event, intent);
        switch (eventAction){
            case "show_controls_quick":
            case "show_controls":
                Log.i(TAG, "show_controls");
                break;
            case "hide_all_controls":

                break;
            default:
                break;
        }
    }


    protected MediaSource mediaSourceDRM(DataSource.Factory dataSourceFactory, DRMStream drm) {
        Uri uri=Uri.parse(drm.url);
        String licenseServer=drm.license;
        // Widevine system UUID, used by ExoUtil to build the session manager that talks to the
        // license URL.
        UUID drmUUID=Util.getDrmUuid("widevine");
        // The parsed URI is written back into drm.url, so the DRMStream holds the same string the
        // source is built from.
        drm.url= uri.toString();
        MediaSource mediaSourceDrm=null;
        Log.i(TAG,"drm:"+licenseServer+" url:"+uri);
        try {
            final DefaultDrmSessionManager drmSessionManager=ExoUtil.buildDrmSessionManagerV18(drmUUID,licenseServer);
            // A FilteringManifestParser with null stream keys returns the DASH manifest
            // unfiltered. Every media item from this factory shares the one session manager.
            mediaSourceDrm=new DashMediaSource.Factory(dataSourceFactory).setDrmSessionManagerProvider((mediaItem -> drmSessionManager))
             .setManifestParser(new FilteringManifestParser<>(new DashManifestParser(), null))
             .createMediaSource(MediaItem.fromUri(uri));
        } catch (UnsupportedDrmException e) {
            Log.i(TAG,"drm:"+licenseServer+" url:"+uri,e);
        }
        return mediaSourceDrm;
    }

    /**
     * Same as mediaSourceDRM but with the PlayReady UUID, and without writing the URL back.
     * Returns null when the device does not support the scheme.
     */
    protected MediaSource mediaSourceDRMPlay(DataSource.Factory dataSourceFactory, DRMStream drm) {
        Uri uri=Uri.parse(drm.url);
        String licenseServer=drm.license;

        UUID drmUUID=Util.getDrmUuid("playready");

        Log.i(TAG,"drm:"+licenseServer+" url:"+uri);
        try {
            final DefaultDrmSessionManager drmSessionManager=ExoUtil.buildDrmSessionManagerV18(drmUUID,licenseServer);
            return new DashMediaSource.Factory(dataSourceFactory).setDrmSessionManagerProvider((mediaItem -> drmSessionManager))
             .setManifestParser(new FilteringManifestParser<>(new DashManifestParser(), null))
             .createMediaSource(MediaItem.fromUri(uri));
        } catch (UnsupportedDrmException e) {
            Log.i(TAG,"drm:"+licenseServer+" url:"+uri,e);
        }
        return null;
    }


    /**
     * When the stream has DRM data, playType is ignored. The result is null if neither
     * "dash_widevine" nor "dash_playready" gives a source, or below API 18. Otherwise playType
     * picks the source type.
     */
    protected MediaSource mediaSource(Stream s) {
        MediaSource mediaSource;
        Uri            uri=Uri.parse(s.url);
        final MediaItem mediaItem=MediaItem.fromUri(uri);
        // DRM: Widevine first, PlayReady as fallback
        if (s.drm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // PlayReady is tried only when Widevine is missing or unsupported and a
                // "dash_playready" entry exists.
                mediaSource = s.drm.get("dash_widevine") == null ? null : mediaSourceDRM(this.dataSourceFactory, s.drm.get("dash_widevine"));
                if (mediaSource == null && s.drm.get("dash_playready") != null) {
                    mediaSource = mediaSourceDRMPlay(this.dataSourceFactory, s.drm.get("dash_playready"));
                }
            } else {
                mediaSource = null;
            }
            return mediaSource;
        }

        Log.i(TAG, "playType:"+playType);
        switch (playType) {
            case mpeg:
                // Receive.start() runs before the source is built, for each play of this type.
                Receive.start();
                Log.i(TAG,"UDP play url:"+uri);

                DefaultExtractorsFactory extractorsFactory=new DefaultExtractorsFactory();
                // Lets the TS extractor treat non-IDR keyframes as sync points, so playback can
                // start on streams that do not send IDR frames.
                extractorsFactory.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);

                mediaSource=new ProgressiveMediaSource.Factory(this.dataSourceFactory, extractorsFactory).createMediaSource(mediaItem);
                break;
            case mpd:
                mediaSource = new DashMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem);
                break;
            case hls:
                Log.i(TAG,"HLS play url:"+uri);
                // With chunkless preparation, HLS prepares from the playlist alone when it gives
                // enough format information, without first loading media segments.
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .setAllowChunklessPreparation(true)
                    .createMediaSource(mediaItem);
                break;
            default:
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem);
                break;
        }
        return mediaSource;
    }

    /**
     * Set in playInternal and cleared after a track change is scanned. It gates start_play and the
     * default audio and subtitle picks.
     */
    protected boolean isLoad=false;
    /**
     * Allows one behind-live-window recovery per playInternal.
     */
    protected boolean fixLiveWindow=false;
    /**
     * Set when the user picks an audio or subtitle track and reset in playInternal. searchAudio
     * leaves the audio alone while it is set.
     */
    protected boolean playbackAudioSet=false;
    /**
     * True until the first scanned track change of this fragment. It controls hidePreview and
     * whether later plays show the main loader.
     */
    protected boolean isFirst=true;

    /**
     * Set in playInternal and cleared by the first onTracksChanged, so the delayed showVideo(true)
     * runs once per play.
     */
    protected boolean startingPlayback=false;

    @Override
    public  void playInternal(Stream stream,long position) {

        super.playInternal(stream,position);

        if(mVideo!=null){
            mVideo.setVisibility(View.VISIBLE);

            // The main loader appears only for plays after the first one, and only when no earlier
            // load is still waiting for tracks.
            if( !isFirst && !isLoad ) {
                action("show_main_loader", 0);
            }
        }
        isLoad=true;
        startingPlayback=true;

        if (stream.url==null){
            return;
        }

        fixLiveWindow=false;
        showVideo(false);

        clearScreen(true);
        Log.i(TAG, "play url: "+stream.url+" IsBlackOut: "+ BlackOut.getIsBlackOut() );
        Uri uri = Uri.parse(stream.url);


        // Sends the request time in milliseconds as the "loadTime" payload.
        action("loadTime",System.currentTimeMillis());

        MediaSource mediaSource     ;

        if( player!=null) {
            playbackAudioSet=false;
            exoStart=0;
            try {
                Log.i(TAG, "play url:"+uri);
                if (player!=null) {
                    // Play is paused before the source is swapped, so the old media does not keep
                    // playing while the new one prepares.
                    if(player.getPlayWhenReady()){
                        player.setPlayWhenReady(false);
                    }
                    mediaSource = mediaSource(stream);
                    // A null source leaves the previous media in place and does not prepare
                    // anything, so the video stays hidden.
                    if(mediaSource!=null) {
                        player.setMediaSource(mediaSource);
                        // Non-DRM sources whose URL does not contain ".m3u8" start at 200 ms in
                        // window 0. DRM and HLS sources start at their default position.
                        if (!useDrm && !stream.url.contains(".m3u8")) {
                            Log.i(TAG,"seekTo: 200");
                            player.seekTo(0, 200);
                        }
                        player.prepare();
                        player.setPlayWhenReady(true);
                        Log.i(TAG, "player.prepare: "+uri);
                    }
                }
            }catch (UnsatisfiedLinkError e) {
                Log.i(TAG, e.getMessage(), e);
                // The alert is shown only when the "player_type" preference is on. Its button
                // sends "showSettings".
                if(GlobalVar.GlobalVars().getPrefBoolean("player_type")) {
                    WinTools.alert(getString(R.string.title_error), getString(R.string.error_init_play), (dialog, which) -> action("showSettings", 0));
                }
            } finally {
                Log.i(TAG, "finally start");
            }
        } else {
            Log.i(TAG, "play url: no playback ");
        }
    }

    /**
     * Does nothing in this class. stopVideo (live only) and playInternal call it, so an override
     * in a subclass runs at those points.
     */
    protected void clearScreen(boolean isStop){

    }

    @Override
    protected void play_subtitle(Track sel){
        DefaultTrackSelector.Parameters.Builder builder=trackSelector.buildUponParameters();

        builder.setRendererDisabled(sel.render_index,false);
        if (sel.track_id == -2) {
            if (currentTrackSubtext != null) {
                GlobalVar.GlobalVars().setPrefStr("play_subtitle_lang", "--");
                builder.setRendererDisabled(currentTrackSubtext.render_index, false);
                builder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
                Log.i(TAG,"selectTrackSubtext: "+currentTrackSubtext.render_index);
                trackSelector.setParameters(builder);
                currentTrackSubtext=null;
            }
            builder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
        }else if(sel.track_id==-1){
            if(currentTrackSubtext!=null) {
                GlobalVar.GlobalVars().setPrefStr("play_subtitle_lang","--");
                builder.setRendererDisabled(currentTrackSubtext.render_index,false);
                Log.i(TAG,"selectTrackSubtext: "+currentTrackSubtext.render_index);
                trackSelector.setParameters(builder);
            }
            builder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
        }else{
            // If the mapping is not ready, no override is added and the selector keeps its earlier
            // text choice.
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo=trackSelector.getCurrentMappedTrackInfo();
            if(mappedTrackInfo!=null) {
                TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(sel.render_index);
                builder.addOverride(new TrackSelectionOverride(trackGroupArray.get(sel.group_id), sel.track_id));
            }
        }
        // Subtitle parameters go to the track selector directly, while play_language applies audio
        // through the player.
        trackSelector.setParameters(builder);

        Format format = sel.getFormat();
        if(sel.getFormat() != null) {
            Log.i(TAG, "subtitle  trackSelector.setParameters lang: " + format.language + " sampleMimeType:" + format.sampleMimeType);
        }

        // The selection is stored even for the off ids, and playbackAudioSet is set too, so a
        // subtitle choice also stops searchAudio from picking audio.
        PlaybackOptions.setSubtitleTrack(sel);
        playbackAudioSet=true;
    }
}
