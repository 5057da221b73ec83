/*
 * Plays a stream in an Android VideoView and turns the MediaPlayer callbacks into named events
 * sent through action(...). playInternal stops any earlier playback, starts the Receive thread,
 * hands the URI to the view and calls start. After that, onPrepared, onInfo, onError and
 * onCompletion report readiness, buffering, errors and the end of playback. onInfo stores the
 * MediaPlayer in the mediaPlayer field and rebuilds the PlaybackOptions audio and subtitle lists
 * on each call; the diagnostic strings that updateTimer shows read that same field. playerProperty
 * sizes the view from the player type and the channel's aspect ratio, and during a blackout an
 * error or completion switches playback to the configured blackout mattress URL.
 */
package ag.a24h._leanback.playback.players;

import ag.a24h.R;
import ag.a24h._leanback.playback.players.models.PlaybackErrorCounter;
import ag.a24h._leanback.playback.players.models.PlaybackErrorMessage;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.system.BlackOut;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.Track;
import ag.a24h.api.platform.Configuration;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.PlayState;
import ag.a24h.system.MediaState;
import ag.common.data.HTTPStat;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.receive.Receive;
import ag.service.PlaybackOptions;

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

import java.util.HashMap;
import java.util.Locale;

/**
 * Implements the four MediaPlayer listener interfaces so initVideo can register this one instance
 * for each VideoView callback.
 */
public class PlayerVideo extends PlayerBase implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnCompletionListener {
    private static final String TAG = "PlayerVideo";

    /**
     * Null when the inflated layout has no R.id.Video view, which is why most methods check it
     * first.
     */
    private VideoView mVideo;
    /**
     * Assigned only in onInfo, so it stays null until the first info callback; the diagnostic
     * methods check it before use.
     */
    protected MediaPlayer mediaPlayer;

    /**
     * Last play state reported by playState, so playing or paused events go out only when the
     * state changes.
     */
    private boolean isPlaying = false;

    /**
     * Layout height captured in initVideo; playerProperty restores it before each layout so the
     * enlarged 4:3 height of type 2 does not stay after a switch.
     */
    private int mDefaultHeight;

    /**
     * Cleared in onPrepared; while it is false and the screen is full screen, each prepare hides
     * the main loader.
     */
    protected boolean isFirst = false;

    @Override
    public boolean isPlaying() {
        if(mVideo == null)
            return false;
        // VideoView can throw IllegalStateException when its player is in an invalid state; that
        // case is reported as not playing.
        try {
            return mVideo.isPlaying();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void pauseVideo() {
        super.pauseVideo();
        if (mVideo != null)
            mVideo.pause();
    }
    @Override
    protected void resumePlay() {
        super.resumePlay();
    }

    @Override
    public void stopVideo() {
        if (mVideo != null)
            mVideo.stopPlayback();
    }

    @Override
    protected long getCurrentPosition() {
        // Position is in milliseconds from the VideoView, or 0 when there is no view.
        if(mVideo == null)
            return 0;
        return mVideo.getCurrentPosition();
    }

    @Override
    protected long getDuration() {
        if(mVideo == null)
            return 0;
        return mVideo.getDuration();
    }


    @Override
    protected void play_language(Track audioTrack) {
        super.play_language(audioTrack);
    }

    /**
     * Only saves the language choice; no subtitle track is selected on the player here.
     */
    @Override
    protected void play_subtitle(Track subtitleTrack) {
        saveLanguages();
    }


    @Override
    protected void seekPlay(long startPosition) {
        // The cast keeps the low 32 bits, so positions above Integer.MAX_VALUE milliseconds wrap.
        if (mVideo != null)
            mVideo.seekTo((int) startPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must be inflated before init and initVideo, since initVideo looks up the
        // video view inside mMainView.
        mMainView = inflater.inflate(R.layout.fragment_player_video, container, false);
        init();
        initVideo();
        return mMainView;
    }

    @Override
    protected void initVideo() {
        super.initVideo();
        mVideo = mMainView.findViewById(R.id.Video);
        if (mVideo != null) {
            // Taken before any playerProperty call changes the params, so it is the height from
            // the layout XML.
            mDefaultHeight = mVideo.getLayoutParams().height;
            mVideo.setFocusable(false);
            mVideo.setFocusableInTouchMode(false);
            mVideo.setOnInfoListener(this);
            mVideo.setOnPreparedListener(this);
            mVideo.setOnCompletionListener(this);
            mVideo.setOnErrorListener(this);
            // Gaining focus is reported as a FocusVideo event with -1.
            mVideo.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) action("FocusVideo", -1L);
            });
            mVideo.setClickable(false);
            mVideo.setFocusable(false);
        }
    }

    @Override
    public void playerProperty(int player_type) {
        if(mVideo == null)
            return;
        String aspectRatio = "16:9";
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVideo.getLayoutParams();
        // Clears every parent alignment rule, the margins and the padding first, so a layout from
        // an earlier call (for example the type 3 rules) does not carry into the new one.
        params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.height = mDefaultHeight;
        params.setMargins(0, 0, 0, 0);
        mVideo.setPadding(0, 0, 0, 0);
        if (mChannel != null) {
            // Reloads the channel from the list to get its current aspect ratio. If the lookup
            // gives null, mChannel is kept and the 16:9 default is used.
            ChannelList channel = ChannelList.get(mChannel.getId());
            if(channel != null){
                mChannel = channel;
                Log.i(TAG, "Aspect ration:" + mChannel.getAspectRatio() + " player_type:" + player_type + " channel: " + mChannel.getId() );
                aspectRatio = mChannel.getAspectRatio();
            }
        }
        Log.i(TAG, "Aspect ration:" + aspectRatio);
        Log.i(TAG, "player_type :" + player_type);

        // Worked example in scaled units: type 1 with 4:3 gives width 960 plus 160 margins on each
        // side, which fills 1280. Type 2 with 4:3 gives 1440x1080 with margins of -80 and -180,
        // cropping to 1280x720. Type 3 pins all four edges with -160 horizontal padding, and type
        // 4 adds 160 side margins. Any other value keeps only the reset baseline.
        switch (player_type) {
            case 1:
                if (aspectRatio.equals("4:3")) {
                    params.width = GlobalVar.scaleVal(960);
                    params.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);
                } else {
                    params.width = GlobalVar.scaleVal(1280);
                    params.setMargins(0, 0, 0, 0);
                }
                break;
            case 2:
                if (aspectRatio.equals("4:3")) {
                    params.width = GlobalVar.scaleVal(1440);
                    params.height = GlobalVar.scaleVal(1080);
                    params.setMargins(-GlobalVar.scaleVal(80), -GlobalVar.scaleVal(180), -GlobalVar.scaleVal(80), -GlobalVar.scaleVal(180));
                } else {
                    params.width = GlobalVar.scaleVal(1280);
                    params.setMargins(0, 0, 0, 0);
                }
                mVideo.setLayoutParams(params);
                break;
            case 3:
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                mVideo.setPadding(-GlobalVar.scaleVal(160), 0, -GlobalVar.scaleVal(160), 0);
                break;
            case 4:
                params.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);
                break;
        }
        // Applies the params for every type, including those that did not set them inside the
        // switch.
        mVideo.setLayoutParams(params);

    }

    @Override
    public void playState() {
        try {
            // Sends an event only on a transition; a change to playing also clears the pbLoading
            // indicator.
            if (isPlaying != mVideo.isPlaying()) {
                if (mVideo.isPlaying()) {
                    action("pbLoading", 0L);
                    action("playState", PlayState.PLAYING.getText());
                } else {
                    action("playState", PlayState.PAUSED.getText());
                }
                isPlaying = mVideo.isPlaying();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void playInternal(Stream stream, long startPosition) {
        super.playInternal(stream, startPosition);

        // super.playInternal has already run here, even when there is no URL to play.
        if (stream.url == null) return;

        Uri uri = Uri.parse(stream.url);
        // Timestamp taken before preparing, so the time to first frame can be measured from it.
        action("loadTime", System.currentTimeMillis());

        // Stops the previous stream before the new URI is set on the same view.
        if (mVideo != null)
            mVideo.stopPlayback();

        try {
            // A failure here, including a native library link error, is shown as an error with 3L,
            // and playback still goes on.
            Receive.startMainThread();
        } catch (UnsatisfiedLinkError | Exception e) {
            GlobalVar.GlobalVars().error(new Message(new Message.Error(getResources().getString(R.string.error_receive))), 3L);
        }

        if (mVideo != null) {
            try {
                Log.i(TAG, "play:" + uri);
                // The header map stays empty and is passed only on Lollipop and newer.
                final HashMap<String, String> headers = new HashMap<>();

                // Setting the URI prepares the player; OnPrepared is called when ready
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mVideo.setVideoURI(uri, headers);
                } else {
                    mVideo.setVideoURI(uri);
                }

            } catch (UnsatisfiedLinkError | IllegalStateException | SecurityException e) {
                // The alert is shown only when the player_type preference is set; its button opens
                // settings. start is skipped in both cases.
                if (GlobalVar.GlobalVars().getPrefBoolean("player_type")) {
                    WinTools.alert(
                            getString(R.string.title_error),
                            getString(R.string.error_init_play),
                            (dialog, id) -> action("showSettings", 0L));
                }
                return;
            }
            // VideoView records start as the target state, so it takes effect once asynchronous
            // preparation has finished.
            mVideo.start();
        }
    }

    @Override
    protected void updateTimer() {
        super.updateTimer();
        // Runs only while playing, so the info panel keeps its last state when playback stops.
        if (isPlaying()) {
            if (GlobalVar.GlobalVars().getPrefBoolean("show_playback_info")
                && mMainView.findViewById(R.id.videoInfo) != null) {
                // Text lines: native video info, selected audio track, then the HTTP statistics.
                String videoInfo = "Video Native:" + getVideoString() + "\n" +
                        "audio: " + getAudioString() + "\n" +
                        HTTPStat.show();
                    ((TextView) mMainView.findViewById(R.id.videoInfo)).setText(videoInfo);
                    if (mMainView.findViewById(R.id.videoInfo).getVisibility() == View.GONE) {
                        mMainView.findViewById(R.id.videoInfo).setVisibility(View.VISIBLE);
                    }

            } else {
                // Hides the panel when the preference is off, and only if it is not already gone.
                if (mMainView.findViewById(R.id.videoInfo).getVisibility() != View.GONE) {
                    mMainView.findViewById(R.id.videoInfo).setVisibility(View.GONE);
                }
            }
        }
    }

    public String getInfoInline(MediaPlayer.TrackInfo info) {
        // Example: a video track gives "1920x1080, " followed by its format. The dimensions come
        // from the stored mediaPlayer, not from info, so that field must already be set by onInfo.
        int type = info.getTrackType();
        StringBuilder out = new StringBuilder(128);
        switch (type) {
            case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                out.append(", ");
                if (info.getFormat() != null) {
                    out.append(info.getFormat().toString());
                }
                break;
            case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE:
                out.append("SUBTITLE");
                break;
            case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO:
                out.append(mediaPlayer.getVideoWidth());
                out.append("x");
                out.append(mediaPlayer.getVideoHeight());
                out.append(", ");
                if (info.getFormat() != null) {
                    out.append(info.getFormat().toString());
                }
                break;
            case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
                out.append("TIMED TEXT");
                break;
            default:
                out.append("UNKNOWN");
                break;
        }
        return out.toString();
    }

    protected String getVideoString() {
        try {
            // Builds "Video." followed by the play host and the stream type name; any
            // RuntimeException makes the whole result an empty string.
            StringBuilder out = new StringBuilder("Video.");
            out.append(getPlayHost()).append(" ");
            out.append("type: ");
            out.append(Stream.StreamType.current().humanName);

            if (isPlaying() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                try {
                    if (mediaPlayer != null && mediaPlayer.getTrackInfo() != null) {
                        // getSelectedTrack returns an index into the full getTrackInfo array, so z
                        // counts tracks of every type to match it.
                        int k = mediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO);
                        MediaPlayer.TrackInfo[] info = mediaPlayer.getTrackInfo();
                        int z = 0;
                        for (MediaPlayer.TrackInfo ii : info) {
                            if (MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO == ii.getTrackType() && z == k) {
                                out.append(" info: ").append(getInfoInline(ii));
                            }
                            z++;
                        }
                    }
                }catch (IllegalStateException e){
                    e.printStackTrace();
                }
            // MediaState properties are added on a new line whether or not track info was found.
            out.append("\n").append(MediaState.getProperty());
            return out.toString();
        } catch (RuntimeException e) {
            return "";
        }
    }

    protected String getAudioString() {
        StringBuilder out = new StringBuilder("audio:");

        try {
            // Track details are added only while playing on Lollipop or newer; otherwise, or on
            // any runtime error, the result is just "audio:".
            if (isPlaying() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mediaPlayer != null && mediaPlayer.getTrackInfo() != null)
                try {
                    int k = mediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
                    MediaPlayer.TrackInfo[] info = mediaPlayer.getTrackInfo();
                    int z = 0;
                    for (MediaPlayer.TrackInfo ii : info) {
                        if (MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO == ii.getTrackType() && z == k) {
                            out.append("Language:").append(ii.getLanguage());
                            out.append(" info: ").append(ii);
                        }
                        z++;
                    }
                }catch (RuntimeException e){
                    e.printStackTrace();
                }
        }catch (IllegalStateException e){
            e.printStackTrace();
        }catch (RuntimeException e){
            e.printStackTrace();
        }
            return out.toString();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();
        // The main loader is hidden only in full screen and when isFirst is false.
        if (!isFirst && ScreenState.isFullScreen()) action("hide_main_loader", 0L);

        // Readiness is sent first, then start_play with the channel id, or 0 when there is no
        // channel.
        action("state_ready", 1L);
        isFirst = false;
        Log.i(TAG, "onPrepared w:" + videoWidth + " h:" + videoHeight);

        action("start_play", mChannel != null ? mChannel.getId() : 0L );
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Copies the position before anything else so the log shows its value at the moment of the
        // error.
        long _currentPosition = positionPlayback;
        if (BlackOut.getIsBlackOut()) {
            startBlackOut();
            // Returning true marks the error as handled, so VideoView shows no dialog of its own
            // and calls no completion listener.
            return true;
        }

        Log.i(TAG, "what:" + what + " extra:" + extra);
        Log.i(TAG, "error playback live:" + Channel.bPlaybackLive +
                " positionPlayback:" + _currentPosition +
                " StartTime:");

        // getString needs an attached fragment, so the on-screen message is skipped when there is
        // no context.
        if (getContext() != null) {
            GlobalVar.GlobalVars().error(new Message(new Message.Error(getString(R.string.error_playback_video_stream))), 3L);
        }
        // A playback_error event is sent only when the counter reports a new error; it carries
        // "error: <what>" and the stream host, or an empty host.
        if (PlaybackErrorCounter.isNewError()) {
            PlaybackErrorMessage error = new PlaybackErrorMessage(
                    "error: " + what,
                    streamBase == null ? "" : streamBase.host());

            action("playback_error", 0L, new Name(0L, error.getValue()));

        }
        // Retries through error() on a handler tied to the calling thread's looper.
        new Handler().postDelayed(this::error, 5000); // 5 секунд
        return true;
    }

    protected void audioTrack(MediaPlayer.TrackInfo info, int iInfo) {
        // Preferred language is taken from the selected audio track if there is one; otherwise
        // from the play_audio_lang preference, with "ru" as the default.
        final String lang = PlaybackOptions.getAudioTrack() != null ? PlaybackOptions.getAudioTrack().lang : GlobalVar.GlobalVars().getPrefStr("play_audio_lang", "ru");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Log.i(TAG, "audio:" + info.getLanguage());
            // The language code becomes a name in the default locale, for example "en" to
            // "English".
            String name = new Locale(info.getLanguage()).getDisplayName();
            // Uses the overall track index both as id and as track number, so it can later be
            // passed straight to selectTrack.
            ag.a24h.api.models.system.Track track = new ag.a24h.api.models.system.Track(iInfo, GlobalVar.showValue(name), 0, 0, iInfo, info.getLanguage(), 1, null);
            PlaybackOptions.getAudioTracks().add(track);
            // If several tracks share the preferred language, the last one found becomes the play
            // track.
            if(lang.equals(info.getLanguage())) PlaybackOptions.setAudioPlayTrack(track);
        }
    }

    protected void subtitleTrack(MediaPlayer.TrackInfo info, int iInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Log.i(TAG, "subtitle:" + info.getLanguage());
            String name = new Locale(info.getLanguage()).getDisplayName();
            ag.a24h.api.models.system.Track track = new ag.a24h.api.models.system.Track(iInfo, GlobalVar.showValue(name), 0, 0, iInfo, info.getLanguage(), 1, null);
            PlaybackOptions.getSubtitleTracks().add(track);
        }

    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        Log.i(TAG, "what:" + what + " extra:" + extra);

        // Keeps the player for the diagnostic methods, which cannot reach it through the
        // VideoView.
        this.mediaPlayer = mediaPlayer;
        Log.i(TAG, String.format("VideoSizeChanged w:%d h:%d", mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight()));
        try {

            if (mediaPlayer.getTrackInfo() != null)
                Log.i(TAG, "TrackInfo count:" + mediaPlayer.getTrackInfo().length);

            // Both track lists are cleared and rebuilt on every info event, not only the first.
            PlaybackOptions.clear();
            int iTrack = -1;
            // the track index counts every track, whatever its type
            for (MediaPlayer.TrackInfo info : mediaPlayer.getTrackInfo()) {
                Log.i(TAG, "TrackInfo:" + iTrack + " type: " + info.getTrackType());
                iTrack++;
                switch (info.getTrackType()){
                    case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE:
                        subtitleTrack(info, iTrack);
                        break;
                    case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                        audioTrack(info, iTrack);
                        break;
                     default:
                }
            }

            // Switches the audio to the preferred track when the player has another one selected;
            // both ids are indexes into the same getTrackInfo array.
            if (PlaybackOptions.getAudioTrack() != null
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                int k = mediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
                if (k != PlaybackOptions.getAudioTrack().track_id) {
                    mediaPlayer.selectTrack(PlaybackOptions.getAudioTrack().track_id);
                }
            }

            // Start of buffering shows the player loader and reports the buffering state.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                action("show_player_loader", 1L);
                action("playState", PlayState.BUFFERING.getText());
            }

            // First rendered frame or end of buffering hides both loaders.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START
                    || what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                action("pbLoading", 0L);
                action("show_player_loader", 0L);
            }
        }catch (RuntimeException e){
            e.printStackTrace();
        }
        // Returning false leaves the info event unhandled here.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // complete() runs first; during a blackout the mattress is started 10 ms later on this
        // thread's handler.
        complete();
        if (BlackOut.getIsBlackOut()) {
            Log.i(TAG, "setOnCompletionListener startBlackOut: " + getCurrentPosition());
            Log.i(TAG, "setOnCompletionListener startBlackOut: " + TimeFunc.fullDate().format(getStartPlayback()));
            new Handler().postDelayed(this::startBlackOut, 10);
        }
    }
    @Override
    protected void startBlackOut() {
        super.startBlackOut();

        try {
            // Stops the current stream, then loads the mattress URL only if one is configured.
            mVideo.stopPlayback();
            Log.i(TAG, "startBlackOut: " + Configuration.getCatchupBlackoutMattressUrl());
            if(Configuration.getCatchupBlackoutMattressUrl() != null)
                mVideo.setVideoURI(Uri.parse(Configuration.getCatchupBlackoutMattressUrl()));
        } catch (UnsatisfiedLinkError | IllegalStateException e) {
            e.printStackTrace();
            if (GlobalVar.GlobalVars().getPrefBoolean("player_type")) {
                WinTools.alert(
                        getString(R.string.title_error),
                        getString(R.string.error_init_play),
                        (dialog, id) -> action("showSettings", 0L));
            }
            return;
        }
        // start is called whether or not a mattress URL was set.
        mVideo.start();
    }

}
