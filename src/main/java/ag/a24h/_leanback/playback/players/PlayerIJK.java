/*
 * Plays a stream in an IjkVideoView and reports what the player does to the rest of the app.
 * onCreateView inflates the layout, finds the view and registers this fragment as its info, error,
 * prepared and completion listener. playInternal stops the current playback, picks the Android
 * player or the IJK renderer from the stream type, then sets the URI and starts. Player callbacks
 * become named action(...) events. onInfo refills the audio and subtitle track lists in
 * PlaybackOptions from the player's track info. updateTimer checks for blackout against the
 * absolute position and refreshes an optional debug overlay, and completion during a blackout
 * switches to a placeholder URL.
 */
package ag.a24h._leanback.playback.players;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.system.BlackOut;
import ag.a24h.api.models.system.Track;
import ag.a24h.api.platform.Configuration;
import ag.a24h.common.PlayState;
import ag.a24h.system.MediaState;
import ag.common.data.HTTPStat;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.receive.Receive;
import ag.service.PlaybackOptions;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.sample.widget.media.IjkVideoView;

public class PlayerIJK extends PlayerBase implements
        IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnCompletionListener{
    private static final String TAG = PlayerIJK.class.getSimpleName();
    /**
     * Null until onCreateView assigns it, which is why the control and query methods check it
     * first.
     */
    private IjkVideoView mVideo;
    /**
     * While true, onPrepared skips the ready and hide-loader actions. onPrepared sets it back to
     * false after every preparation, so each time it is set it suppresses only one preparation.
     */
    protected boolean isFirst = false;
    /**
     * Player instance from the latest onInfo call, used there to read the track list.
     */
    protected IMediaPlayer mediaPlayer;

    @Override
    public boolean isPlaying() {
        if (mVideo == null)
            return false;
        return mVideo.isPlaying();
    }

    @Override
    protected void resumePlay() {
        super.resumePlay();
        if (mVideo!=null)  mVideo.resume();
    }

    /**
     * init() and initVideo() must run after findViewById, because initVideo attaches listeners to
     * mVideo and would dereference null otherwise. The view is made non-focusable so D-pad focus
     * never lands on the video surface.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_player_ijk, container, false);
        mVideo = mMainView.findViewById(R.id.Video);
        mVideo.setFocusable(false);
        mVideo.setFocusableInTouchMode(false);
        init();
        initVideo();
        return mMainView;
    }

    @Override
    protected void initVideo() {
        super.initVideo();
        // The info listener is set separately and NoSuchMethodError is caught, so a view that
        // lacks this method still gets the error, prepared and completion listeners below.
        try {
            mVideo.setOnInfoListener(this);
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }
        mVideo.setOnErrorListener(this);
        mVideo.setOnPreparedListener(this);
        mVideo.setOnCompletionListener(this);
    }



    /**
     * Only stops the view; unlike pauseVideo, the base implementation is not called.
     */
    @Override
    public void stopVideo() {
        if (mVideo!=null) {
            mVideo.stopPlayback();
        }
    }

    @Override
    public void pauseVideo() {
        super.pauseVideo();
        Log.i(TAG, "pauseVideo");
        if (mVideo!=null) {
            mVideo.pause();
        }
    }

    @Override
    protected long getCurrentPosition() {
        // Reports 0 before the view exists, so callers that add it to getStartPlayback() get the
        // stream start itself.
        if (mVideo==null) {
            return 0;
        }
        return mVideo.getCurrentPosition();
    }
    @Override
    protected long getDuration() {
        if (mVideo==null) {
            return 0;
        }
        return mVideo.getDuration();
    }

    /**
     * track_id goes straight to selectTrack, so it must be the track's index in the player's track
     * info list. That holds for the tracks onInfo builds.
     */
    @Override
    protected void play_language(Track track) {
        if (null!=mVideo) {
            Log.i(TAG, "selectTrack: " + track.track_id + " lang:" + track.lang);
            mVideo.selectTrack(track.track_id);
            super.play_language(track);
        }
    }

    /**
     * Unlike play_language, the base method is not called; the choice is only persisted through
     * saveLanguages().
     */
    @Override
    protected void play_subtitle(Track track) {
        if (mVideo!=null) {
            mVideo.selectTrack(track.track_id);
            saveLanguages();
        }
    }

    @Override
    protected void seekPlay(long position) {
        // The position is narrowed to int before seeking, so it must fit in int range.
        if (mVideo!=null) mVideo.seekTo((int) position);
    }

    protected void audioTrack(ITrackInfo mediaFormat, int i) {
        // The preferred language comes from the currently chosen audio track if there is one,
        // otherwise from the "play_audio_lang" preference, which defaults to "ru".
        String lang;
        if (PlaybackOptions.getAudioTrack()!=null)
            lang = PlaybackOptions.getAudioTrack().lang;
        else
            lang  = GlobalVar.GlobalVars().getPrefStr("play_audio_lang", "ru");
        // Below KitKat nothing is added, and only the count is logged.
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.KITKAT) {
            Log.i(TAG, "mediaFormat:" + mediaFormat.getLanguage() + " id: " + i);

            // The display name comes from the track's language code in the default locale; for
            // example "en" becomes "English" on an English device.
            Locale loc = new Locale(mediaFormat.getLanguage());
            String fullName = loc.getDisplayName();
            Log.i(TAG, "mediaFormat:" + mediaFormat.getLanguage() + " fullName: " + fullName);


            Track t = new Track(i, GlobalVar.showValue(fullName), 0, 0,
                    i, mediaFormat.getLanguage(), 1, null);

            PlaybackOptions.getAudioTracks().add(t);
            // Each track whose language equals the preferred one becomes the play track, so when
            // several match, the last one wins. For example, with preferred "en" and tracks ru,
            // en, en, the third is chosen.
            if (lang.equals(mediaFormat.getLanguage())) {
                PlaybackOptions.setAudioPlayTrack(t);
            }
        }
        Log.i(TAG, "AudioTracks: " + PlaybackOptions.getAudioTracks().size());
    }

    /**
     * Built the same way as audio tracks, but no subtitle track is marked as the one to play.
     */
    protected void subtitleTrack(ITrackInfo mediaFormat, int i) {
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.KITKAT) {
            Log.i(TAG, "mediaFormat:" + mediaFormat.getLanguage());

            Locale loc = new Locale(mediaFormat.getLanguage());
            String fullName = loc.getDisplayName();

            Track t = new Track(i, GlobalVar.showValue(fullName), 0, 0,
                    i, mediaFormat.getLanguage(), 1, null);

            PlaybackOptions.getSubtitleTracks().add(t);
        }
        Log.i(TAG, "subtitleTrack: " + PlaybackOptions.getSubtitleTracks().size());
    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int i, int i1) {
        Log.i(TAG, "what:"+i+" extra:"+i1);
        mediaPlayer = iMediaPlayer;
        // Buffering start and end only toggle the loader and return early. Audio-rendering start
        // clears the loading flag and then falls through, like every other event code, to the
        // track rebuild below.
        switch (i) {
            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                action("playState", PlayState.BUFFERING.getText());
                action("show_player_loader",1);
                return true;
            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                action("pbLoading", 0);
                action("show_player_loader",0);
                return true;
            case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                action("pbLoading", 0);
                break;
            default:
                break;
        }
        // Without an attached activity, or when the player has no track info, the track lists are
        // left untouched.
        if (getActivity() == null) {
            return false;
        }
        if (mediaPlayer.getTrackInfo()!=null)
            Log.i(TAG, "TrackInfo count:"+mediaPlayer.getTrackInfo().length);
        else
            return false;

        // Called before the loop re-adds every track, because each qualifying info event rebuilds
        // the lists.
        PlaybackOptions.clear();
        int t = -1;
        for (ITrackInfo mediaFormat : mediaPlayer.getTrackInfo()){
            // t starts at -1 and is post-incremented inside the log text, so it is 0 for the first
            // track when passed on. The log shows -1 while the helper gets 0, so the indices match
            // positions in getTrackInfo().
            Log.i(TAG, "TrackInfo:"+ t++ +" type: "+mediaFormat.getTrackType());
            switch (mediaFormat.getTrackType()){
                case ITrackInfo.MEDIA_TRACK_TYPE_SUBTITLE:
                    subtitleTrack(mediaFormat, t);
                    break;
                case ITrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                    audioTrack(mediaFormat, t);
                    Log.i(TAG, "audio: "+mVideo.getAudioSessionId());
                    Log.i(TAG, "audio2: "+mVideo.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO));
                    break;
            }
        }
        // Events that reach here are reported as not handled.
        return false;
    }

    protected String getVideoString() {
        StringBuilder sb = new StringBuilder();
        sb.append("IJKPlayer.");
        if (isPlaying()) {
            sb.append(getPlayHost());
            sb.append(" ");
            sb.append(" type: ");
            sb.append(Stream.StreamType.current().humanName);
            sb.append(" ");
            if (mVideo!=null) {
                if (mVideo.getTrackInfo()!=null) {
                    // getSelectedTrack gives an index into the full track list, not among video
                    // tracks only, so t counts every track. For example, with tracks [audio,
                    // video] and selected 1, the video at position 1 is appended.
                    int selected = mVideo.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_VIDEO);
                    int t = 0;
                    for (ITrackInfo mi : mVideo.getTrackInfo()) {
                        if (ITrackInfo.MEDIA_TRACK_TYPE_VIDEO == mi.getTrackType()) {
                            if (t == selected) {
                                sb.append(" info: ");
                                sb.append(mi.getInfoInline());
                            }
                        }
                        t++;
                    }
                }
            }
        }
        sb.append(" ");
        sb.append(MediaState.getProperty());
        return sb.toString();
    }

    protected String getAudioString() {
        StringBuilder sb = new StringBuilder();
        sb.append("audio:");
        if (isPlaying()) {
            if (mVideo!=null) {
                if (mVideo.getTrackInfo()!=null) {
                    // Same indexing as getVideoString: t counts all tracks and is compared with
                    // the selected audio index.
                    int selected = mVideo.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO);
                    int t = 0;
                    for (ITrackInfo mi : mVideo.getTrackInfo()) {
                        if (ITrackInfo.MEDIA_TRACK_TYPE_AUDIO == mi.getTrackType()) {
                            if (t == selected) {
                                sb.append("Language:");
                                sb.append(mi.getLanguage());
                                sb.append(" info: ");
                                sb.append(mi.getInfoInline());
                            }
                        }
                        t++;
                    }
                }
            }
        }
        return sb.toString();
    }

    @Override
    protected void updateTimer() {
        super.updateTimer();
        if(isPlaying()){
            // Blackout is judged on the absolute time: the offset into the stream plus the
            // playback start.
            BlackOut.checkBlackOut(getCurrentPosition() + getStartPlayback());
        }
        try{
            if (GlobalVar.GlobalVars().getPrefBoolean("show_playback_info")) {
                String s = getVideoString()+"\n"+getAudioString()+"\n"+ HTTPStat.show();
                ((TextView)mMainView.findViewById(R.id.videoInfo)).setText(s);
                // Visibility is changed only when it differs from the wanted state.
                if (mMainView.findViewById(R.id.videoInfo).getVisibility() == View.GONE)
                    mMainView.findViewById(R.id.videoInfo).setVisibility(View.VISIBLE);
            } else {
                if (mMainView.findViewById(R.id.videoInfo).getVisibility() != View.GONE)
                    mMainView.findViewById(R.id.videoInfo).setVisibility(View.GONE);
            }
        } catch (RuntimeException e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
        long time = positionPlayback;
        Log.i(TAG, "what:"+i+" extra:"+i1);
        Log.i(TAG, "error playback " +
                "live:"+Channel.bPlaybackLive+ " "+
                "positionPlayback:"+time + " "+
                "StartTime:");
        // The error message is shown only while the fragment has a context, because getString
        // needs one.
        if(getContext() != null)
            GlobalVar.GlobalVars().error(new Message(new Message.Error(getString(R.string.error_playback_video_stream))), 3);

        // error() runs five seconds later on a Handler bound to the calling thread's looper.
        // Returning true marks the error as handled for the player.
        new Handler().postDelayed(this::error, 5000);
        return true;
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        int w = iMediaPlayer.getVideoWidth();
        int h = iMediaPlayer.getVideoHeight();
        if (!isFirst) {
            action("state_ready",1);
            action("hide_main_loader",0);
        }
        isFirst = false;
        Log.i(TAG,"onPrepared w:"+w+" h:"+h);
        long id = 0;
        // Without a channel, start_play is sent with id 0.
        if (mChannel!=null) id = mChannel.getId();
        action("start_play", id);
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        // complete() runs first. The switch to the blackout placeholder is posted 10 ms later, so
        // it happens outside this player callback.
        complete();

        if (BlackOut.getIsBlackOut()) {
            Log.i(TAG, "setOnCompletionListener startBlackOut: " + getCurrentPosition());
            Log.i(TAG, "setOnCompletionListener startBlackOut: " + TimeFunc.fullDate().format(getStartPlayback()));
            new Handler().postDelayed(this::startBlackOut, 10);
        }
    }

    /**
     * The choice comes from the "player_type" preference and the presence of
     * /sys/class/video/screen_mode. Render 3 is used only when both are true, and render 1
     * otherwise. The Android player is used whenever the preference is false.
     */
    private void initPlayerIJK() {
        boolean setMediaCodec = GlobalVar.GlobalVars().getPrefBoolean("player_type");
        if (new File("/sys/class/video/screen_mode").exists()) {
            if (setMediaCodec) {
                mVideo.setRender(3);
            } else {
                mVideo.setRender(1);
            }
        } else {
            mVideo.setRender(1);
        }
        mVideo.setAndroidPlayer(!setMediaCodec);
    }

    @Override
    public void playInternal(Stream stream, long playPosition) {
        // The base method runs even when the view or URL is missing, and nothing is played in
        // those cases.
        super.playInternal(stream, playPosition);
        if (mVideo == null) {
            return;
        }
        if (stream.url == null)
            return;
        final Uri play = Uri.parse(stream.url);
        action("loadTime",  System.currentTimeMillis());
        // The previous stream is stopped before the player kind and renderer are changed for the
        // new one.
        mVideo.stopPlayback();
        // Stream type 1 always uses the Android player with render 1. Every other type starts
        // Receive first; a failure there, including a missing native library, shows an error but
        // playback still goes ahead.
        boolean setAndroidPlayer = Stream.streamType().getId() == 1L;
        if (setAndroidPlayer) {
            mVideo.setAndroidPlayer(true);
            mVideo.setRender(1);
        } else {
            try {
                Receive.startMainThread();
            } catch (UnsatisfiedLinkError|Exception e) {
                GlobalVar.GlobalVars().error(new Message(new Message.Error(getResources().getString(R.string.error_receive))), 3);
            }
            initPlayerIJK();
        }
        try {
            Log.i(TAG, "play:" + play);
            Log.i(TAG, "setVideoURI:" + play);
            mVideo.setVideoURI(play);
        } catch (UnsatisfiedLinkError|IllegalStateException  e) {
            // If the URI cannot be set, start() is skipped. The alert, whose button opens
            // settings, appears only when the "player_type" preference is on.
            if (GlobalVar.GlobalVars().getPrefBoolean("player_type")) {
                WinTools.alert(getString(R.string.title_error),getString(R.string.error_init_play), (dialog, id) -> action("showSettings", 0));
            }
            return;
        }
        mVideo.start();
    }

    @Override
    protected void startBlackOut() {
        super.startBlackOut();
        try{
            if (mVideo.isPlaying())
                mVideo.stopPlayback();
            // The placeholder always plays through the Android player, whatever the stream used.
            // The failure handling matches playInternal.
            mVideo.setAndroidPlayer(true);
            Log.i(TAG, "startBlackOut: " + Configuration.getCatchupBlackoutMattressUrl());
            mVideo.setVideoURI(Uri.parse(Configuration.getCatchupBlackoutMattressUrl()));
        } catch (UnsatisfiedLinkError|IllegalStateException e) {
            e.printStackTrace();
            if (GlobalVar.GlobalVars().getPrefBoolean("player_type")) {
                WinTools.alert(getString(R.string.title_error),getString(R.string.error_init_play), (dialog, id) -> action("showSettings", 0));
            }
            return;
        }
        mVideo.start();
    }
}
