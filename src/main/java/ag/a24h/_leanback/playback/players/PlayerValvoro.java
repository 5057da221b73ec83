/*
 * Embeds the player library's live fragment and two ad overlay fragments in the player screen, and
 * maps PlayerBase's playback controls onto the player API. playInternal checks the stream's config
 * URL, builds the player fragment and commits it, together with the ad fragments, into child
 * containers. The API object arrives later through onInitValvoroTVPlayer, and until then every
 * control and query method does nothing or returns zero. Errors arrive through the fragment's
 * error handler, the API's error listener and onErrorValvoroTVPlayer. That last callback stores a
 * message and a code name that playerError later folds into its report, so the order of these
 * callbacks shapes what is reported.
 */
package ag.a24h._leanback.playback.players;

import ag.a24h.R;
import ag.a24h._leanback.playback.players.ad.AdOverlay;
import ag.a24h._leanback.playback.players.ad.AdOverlayEventFragment;
import ag.a24h._leanback.playback.players.models.PlaybackErrorCounter;
import ag.a24h._leanback.playback.players.models.PlaybackErrorMessage;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Language;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.Track;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.system.MediaState;
import ag.common.data.HTTPStat;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.service.PlaybackOptions;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;

import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.HttpUrl;

import ru.welsavia.channelone.tv1player.entities.PlayerError;
import ru.welsavia.channelone.tv1player.entities.Quality;
import ru.welsavia.channelone.tv1player.entities.Subtitle;
import ru.welsavia.channelone.tv1player.player.AdEventsListener;
import ru.welsavia.channelone.tv1player.player.PlayerLiveFragmentBuilder;
import ru.welsavia.channelone.tv1player.player.VideoPlayer;
import ru.welsavia.channelone.tv1player.player.ValvoroTVPlayerFragment;
import ru.welsavia.channelone.tv1player.player.ValvoroTVPlayerListener;
import ru.welsavia.channelone.tv1player.player.ValvoroTvPlayerApi;
import ru.welsavia.channelone.tv1player.player.model.OrbitInfo;

/**
 * This hosts the Valvoro TV player fragment and its ad overlay fragments inside the player screen.
 * It receives the player's callbacks and routes its errors to the app's error reporting and
 * Metrics.
 */
public class PlayerValvoro extends PlayerBase
        implements ValvoroTVPlayerListener {
    private static final String TAG = "PlayerValvoro";
    /**
     * Written by onErrorValvoroTVPlayer, cleared at the start of each playInternal, and read by
     * playerError. errorCode holds the enum name, or "" when the player passed a null code.
     */
    protected String errorMessage;
    protected String errorCode;
    /**
     * Stays null until onInitValvoroTVPlayer runs, which is why every method here checks it before
     * use.
     */
    protected ValvoroTvPlayerApi valvoroTvPlayerApi;

    /**
     * A new builder is created on each playInternal call, so settings never carry over from the
     * previous stream.
     */
    protected PlayerLiveFragmentBuilder playerLiveFragmentBuilder;

    /**
     * Set by the resolution listener registered in onInitValvoroTVPlayer and shown by
     * getVideoString. Both stay 0 until the player reports a size, so the panel reads "0x0" until
     * then.
     */
    private int videoWidth;
    private int videoHeight;


    @Override
    protected void seekPlay(long position) {

    }

    @Override
    public boolean isPlaying() {
        // Any state other than PAUSED counts as playing. Before onInitValvoroTVPlayer this is
        // always false.
        return  valvoroTvPlayerApi != null &&
                valvoroTvPlayerApi.getState()!= VideoPlayer.State.PAUSED.INSTANCE;
    }

    /**
     * продолжить воспроизведение
     */
    @Override
    protected void resumePlay() {
        super.resumePlay();

        // Before the player API exists, only the base class resumes.
        if (valvoroTvPlayerApi != null)
            valvoroTvPlayerApi.resume();
    }

    @Override
    public void stopVideo() {
        super.stopVideo();

        if (valvoroTvPlayerApi != null)
            valvoroTvPlayerApi.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "onDestroy");
    }

    /**
     * приостановить воспроизведение
     */
    @Override
    public void pauseVideo() {
        super.pauseVideo();

        if (valvoroTvPlayerApi != null)
            valvoroTvPlayerApi.pause();

    }

    @Override
    protected long getDuration() {
        // Returns 0 until the player API has been handed over.
        return valvoroTvPlayerApi == null
                ? 0 :valvoroTvPlayerApi.getDuration();
    }

    @Override
    protected long getCurrentPosition() {
        return valvoroTvPlayerApi != null
                ?  valvoroTvPlayerApi.getCurrentPlaybackPosition()
                : 0;
    }

    @Override
    protected  void updateTimer()
    {
        super.updateTimer();
        // The panel is refreshed only while isPlaying is true, so during a pause it keeps its last
        // text and visibility.
        if( isPlaying() ) {
            if ( GlobalVar.GlobalVars().getPrefBoolean("show_playback_info") &&
                mMainView.findViewById(R.id.videoInfo) != null) {
                String infoString = "Valvoro:" + getVideoString()
                        + "\naudio: " + getAudioString()
                        + "\n" + HTTPStat.show();
                ((TextView) mMainView.findViewById(R.id.videoInfo)).setText(infoString);
                // Only a GONE panel is switched to VISIBLE, so a panel set INVISIBLE elsewhere
                // stays invisible.
                if( mMainView.findViewById(R.id.videoInfo).getVisibility() == View.GONE )
                    mMainView.findViewById(R.id.videoInfo).setVisibility(View.VISIBLE);
            }
            else {
                if (mMainView.findViewById(R.id.videoInfo).getVisibility() != View.GONE)
                    mMainView.findViewById(R.id.videoInfo).setVisibility(View.GONE);
            }
        }
    }

    private String getAudioString() {
        String ret = "";
        if( valvoroTvPlayerApi != null ) {
            // Produces the volume-state enum name, a space and the MediaState property. The result
            // is empty before the player API exists.
            ret += valvoroTvPlayerApi.getVolumeState().name()+ " ";
            ret += MediaState.getProperty();
        }
        return ret;
    }

    @Override
    protected String getPlayHost() {
        String ret = "";
        // Returns a value only when both streamBase and the player API are set. URL.getPort
        // returns -1 when the stream URL has no explicit port, so the result then reads "host:-1
        // ". A malformed URL leaves the result empty after the stack trace is printed.
        if( streamBase != null ) {
            URL pUrl;
            try {
                if( valvoroTvPlayerApi != null ) {
                    pUrl = new URL(valvoroTvPlayerApi.getSteamUrl());
                    ret = pUrl.getHost() + ":" + pUrl.getPort();
                    ret += " ";
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    private String getVideoString() {
        String ret = "";
        ret += getPlayHost();

        if( valvoroTvPlayerApi != null ) {

            ret = getPlayHost();

            // Each check compares against a singleton quality instance. If none matches, no
            // quality label is added.
            if( valvoroTvPlayerApi.getQuality() == Quality.Auto.INSTANCE )
                 ret += " q: Авто ";
            if( valvoroTvPlayerApi.getQuality() == Quality.High.INSTANCE )
                ret += " q: Высокое ";
            if( valvoroTvPlayerApi.getQuality() == Quality.Low.INSTANCE )
                ret += " q: Низкое ";
            if( valvoroTvPlayerApi.getQuality() == Quality.Middle.INSTANCE )
                ret += " q: Среднее ";

            // The bitrate is divided by 1000 as a float and rounded, so 2499600 becomes 2499.6 and
            // then 2500.
            ret += " br: "+Math.round( valvoroTvPlayerApi.getBitrate() /1000.f)+" kBit/s";
            ret += " "+videoWidth+"x"+videoHeight;
        }
        return ret;
    }

    @Override
    protected void play_language(final Track track) {
        super.play_language(track);
    }

    @Override
    protected void play_subtitle(final Track track) {
        super.play_subtitle(track);

        if( valvoroTvPlayerApi != null )  {
            // A track_id of -2 turns subtitles off. Other tracks reach the player only if they
            // carry a Subtitle object, but they are still recorded in PlaybackOptions.
            if (track.track_id == -2 )
                valvoroTvPlayerApi.disableSubtitles();
            else {

                if( track.getObject() instanceof Subtitle ) {

                    Subtitle subtitle = (Subtitle) track.getObject();
                    Log.i(TAG, " set subtitle: " + subtitle.getLabel());

                    valvoroTvPlayerApi.enableSubtitles(subtitle);
                }

                PlaybackOptions.setSubtitleTrack(track);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mMainView is assigned before init and initVideo are called, so the inflated layout is
        // already in place when they run.
        mMainView = inflater.inflate(R.layout.fragment_player_valvoro,
                container, false);

        init();

        initVideo();

        return mMainView;
    }

    @Override
    public void playInternal(Stream stream, long pos) {
        // Clearing these keeps a previous stream's error text and code out of any report made for
        // this stream.
        errorMessage = null;
        errorCode = null;
        super.playInternal(stream, pos);

        // The base class has already run. Only the Valvoro-specific setup is skipped when the
        // fragment is detached.
        if (getActivity() == null)
            return;

        Log.i(TAG, "playInternal");

        action("start_play", mChannel == null ? 0 : mChannel.getId());
        action("restore_page", 1L);
        setStartPlayback(System.currentTimeMillis());

        String config = stream.valvoroUrl();
        String vLight = stream.valvoroVLight();
        Log.i(TAG, "config: " + config+" VLight: "+vLight);

        playerLiveFragmentBuilder = new PlayerLiveFragmentBuilder();

        if( Users.user != null )
            playerLiveFragmentBuilder.setTimezone(Users.user.timezone);

        // HttpUrl.get serves only as a check here: it throws IllegalArgumentException for anything
        // that is not a valid http or https URL, and its result is discarded.
        try {
            HttpUrl.get(config);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // onErrorValvoroTVPlayer must run before playerError. It stores "error url: ..." and
            // REMOTE_CONFIG in the fields that playerError puts into the message it reports. Both
            // calls run 100 ms later, not inline.
            new Handler().postDelayed(()->{
                onErrorValvoroTVPlayer(
                        "error url: "+config
                        , VideoPlayer.ErrorCode.REMOTE_CONFIG);

                playerError(1, WinTools.getString(R.string.error_playback_video_stream)+": "+config);
            }, 100);
            return;
        }

        // This loader stays up until onInitValvoroTVPlayer sends show_player_loader with 0. The
        // preview is hidden 300 ms after the loader is shown.
        action("show_player_loader", 1L);
        new Handler().postDelayed(() -> action("hidePreview", 0L), 300);

        playerLiveFragmentBuilder.setCloseFragmentWhenExitPressed(false);
        playerLiveFragmentBuilder.buildWithRemoteConfig(config);
        playerLiveFragmentBuilder.setVlight(vLight);

        playerLiveFragmentBuilder.isValvoroLogoVisible(false);
        playerLiveFragmentBuilder.isProgressBarVisible(false);
        playerLiveFragmentBuilder.setIsTvPlayer(true);

        // With playAfterInit set, playback begins without a separate play call once the player
        // initializes. All builder settings must be applied before getResult.
        playerLiveFragmentBuilder.playAfterInit(true);
        ValvoroTVPlayerFragment playerFragment = playerLiveFragmentBuilder.getResult();


        // Errors raised by the fragment are reported with their numeric id. Unlike
        // onErrorValvoroTVPlayer, this path does not set errorMessage or errorCode.
        playerFragment.setValvoroTVPlayerErrorHandler((errorId, text) -> {
            Log.i(TAG, "handleError");
            playerError(errorId.getErrorId(), text);

        });

        playerFragment.setValvoroTVPlayerListener(this);

        // Child transactions tie these fragments to this fragment's lifecycle.
        // commitAllowingStateLoss lets them commit after state has been saved, at the risk of
        // being lost if the state is restored.
        FragmentManager fragmentManager =  getChildFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.video, playerFragment)
                .commitAllowingStateLoss();

        // A fresh overlay pair is made on each play. The event fragment is linked to its overlay
        // before either is committed, and createVast hands out this same event fragment.
        adOverlay = AdOverlay.newInstance();
        adOverlayEventFragment = new AdOverlayEventFragment();
        adOverlayEventFragment.setAdOverlay(adOverlay);

        fragmentManager.beginTransaction()
                .replace(R.id.ad, adOverlay )
                .commitAllowingStateLoss();

        fragmentManager.beginTransaction()
                .replace(R.id.ad_event, adOverlayEventFragment)
                .commitAllowingStateLoss();

        // Регистрируем обработчик событий рекламы
        playerFragment.setVastViewOverlayProducer(this::createVast);
    }

    /**
     * Assigned in playInternal. Before the first play they are null; onErrorValvoroTVPlayer checks
     * adOverlay for null before hiding it.
     */
    protected AdOverlay adOverlay;
    protected AdOverlayEventFragment adOverlayEventFragment;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only key-down events go to a showing ad overlay, which then consumes them by returning
        // its own result. Key-up events always reach the base class, even during an ad.
        if( event.getAction() == KeyEvent.ACTION_DOWN ) {
            int keyCode = event.getKeyCode();
            Log.i(TAG, ">>>keyCode: " + keyCode);
            if (AdOverlay.getCurrent() != null )
            {
                Log.i(TAG, "AdOverlay.adShow: skip");
                return AdOverlay.getCurrent().dispatchKeyEvent(event);
            }
        }

        return super.dispatchKeyEvent(event);
    }


    /**
     * Each call returns the event fragment created by the latest playInternal, not a new instance.
     */
    protected AdOverlayEventFragment createVast() {
        Log.i(TAG, "createVast");
        return  adOverlayEventFragment;
    }


    @Override
    public void onPausedAdvertValvoroTVPlayer() {
        Log.i(TAG, "onPausedAdvertValvoroTVPlayer");
    }

    /**
     * Polls every 10 ms for the player's own controls to appear in mMainView, giving up silently
     * after attempt 99 (about one second in all). Once play_button is found, the other controls
     * are assumed to be present too.
     */
    protected void initControls( int i ) {
        Log.i(TAG, "initControls");

        if (i >= 100)
            return;

        if (mMainView.findViewById(R.id.play_button) == null) {
            new Handler().postDelayed(() -> initControls(i + 1), 10);
            return;
        }

        // The controls are made transparent, GONE and unfocusable, and the play and pause clicks
        // are detached, so D-pad focus and input cannot reach them.
        mMainView.findViewById(R.id.play_button).setAlpha(0);
        mMainView.findViewById(R.id.pause_button).setAlpha(0);
        mMainView.findViewById(R.id.program_title).setAlpha(0);
        mMainView.findViewById(R.id.program_title).setAlpha(0);
        mMainView.findViewById(R.id.qualityButton).setAlpha(0);
        mMainView.findViewById(R.id.subtitlesButton).setAlpha(0);

        mMainView.findViewById(R.id.play_button).setOnClickListener(null);
        mMainView.findViewById(R.id.pause_button).setOnClickListener(null);

        mMainView.findViewById(R.id.play_button).setVisibility(View.GONE);
        mMainView.findViewById(R.id.pause_button).setVisibility(View.GONE);
        mMainView.findViewById(R.id.program_title).setVisibility(View.GONE);
        mMainView.findViewById(R.id.program_title).setVisibility(View.GONE);
        mMainView.findViewById(R.id.qualityButton).setVisibility(View.GONE);
        mMainView.findViewById(R.id.subtitlesButton).setVisibility(View.GONE);

        mMainView.findViewById(R.id.play_button).setFocusable(false);
        mMainView.findViewById(R.id.pause_button).setFocusable(false);
        mMainView.findViewById(R.id.program_title).setFocusable(false);
        mMainView.findViewById(R.id.program_title).setFocusable(false);
        mMainView.findViewById(R.id.qualityButton).setFocusable(false);
        mMainView.findViewById(R.id.subtitlesButton).setFocusable(false);
    }

    @Override
    public void onInitValvoroTVPlayer(ValvoroTvPlayerApi valvoroTvPlayerApi) {
        Log.i(TAG, "onInitValvoroTVPlayer");


        // Storing the API first enables every null-guarded control and query method above.
        this.valvoroTvPlayerApi = valvoroTvPlayerApi;
        // initControls starts with attempt 0 after a 10 ms delay.
        new Handler().postDelayed(()->initControls(0), 10);
        action("show_player_loader", 0L);

        if( valvoroTvPlayerApi != null )  {

            valvoroTvPlayerApi.onVideoResolutionChangedListener((width, height) -> {
                videoWidth = width;
                videoHeight = height;
            });

            valvoroTvPlayerApi.setAdEventsListener(new AdEventsListener() {
                @Override
                public void onBuffering(boolean b) {
                    Log.i(TAG, "AdEventsListener onBuffering:"+b);
                }

                @Override
                public void heartbeat(int i) {
                    Log.i(TAG, "AdEventsListener heartbeat:"+i);
                }
            });
            Log.i(TAG,"setOnErrorListener");
            // Routed through the PlayerError overload, which maps a null exception to code 0 and
            // an empty message.
            valvoroTvPlayerApi.setOnErrorListener(ex -> {
                Log.i(TAG, "setOnErrorListener onError");
                playerError(ex);
            });
            valvoroTvPlayerApi.setOnMetadataChangeListener(metadata -> {
            });

            valvoroTvPlayerApi.setOnSubtitlesAvailableListener(subtitles -> {

                // Each report rebuilds the list from scratch. Ids count up from 1 in arrival
                // order, so three subtitles get ids 1, 2 and 3.
                PlaybackOptions.getSubtitleTracks().clear();

                Track enableSubtitle = null;
                String cur_language = Language.AudioLanguage.getTextLanguage();
                for (Subtitle subtitle : subtitles) {

                    String name = Language.getDisplay(subtitle.getLabel());

                    Track track = new Track(
                            PlaybackOptions.getSubtitleTracks().size() + 1,
                            name,
                            0, 0,
                            PlaybackOptions.getSubtitleTracks().size() + 1,
                            subtitle.getLabel(), 3, null);
                    track.setObject(subtitle);

                    PlaybackOptions.getSubtitleTracks().add(track);

                    String language = subtitle.getLabel();
                    if( language == null ) language = "";
                    // The label is lowercased and compared with the current text language, and a
                    // null label becomes "". If several labels match, the last one wins.
                    if( cur_language.equals(language.toLowerCase())) {
                        enableSubtitle = track;
                    }

                }

                PlaybackOptions.prepareTextTracks();

                // The matching track is enabled only after prepareTextTracks has run on the full
                // list. With no match, subtitles are left as they are.
                if( enableSubtitle != null ) {
                    PlaybackOptions.setSubtitleTrack(enableSubtitle);
                    valvoroTvPlayerApi.enableSubtitles((Subtitle) enableSubtitle.getObject());
                }
            });


            Log.i(TAG, "URL:" + valvoroTvPlayerApi.getSteamUrl());
        }

    }

    protected void playerError( PlayerError exception )
    {
        // A null exception is reported as code 0 with an empty message.
        int errorCode = exception == null
                ? 0
                : exception.getCode();

        String message = exception == null
                ? ""
                : exception.getMessage();

        playerError(errorCode, message);
    }

    protected void playerError( int errorCode, String message )
    {

        Log.i(TAG, "playerError errorCode: "+errorCode+" message: "+message);

        // Repeat errors skip the whole report and only signal playback_error, scheduling error()
        // after five minutes instead of 30 seconds.
        if( PlaybackErrorCounter.isNewError() ) {
            // The latest message from onErrorValvoroTVPlayer replaces the one passed in. For
            // example, errorMessage "x", this.errorCode "REMOTE_CONFIG" and id 5 give "x code:
            // REMOTE_CONFIG id: 5".
            if( errorMessage != null )
                message = errorMessage;
            if( this.errorCode != null )
                message += " code: "+ this.errorCode;
            // An id of 0, as from a null PlayerError, adds no id suffix.
            if( errorCode != 0 )
                message += " id: "+errorCode;

            // Outside full screen, even a new error is only logged.
            if (ScreenState.isFullScreen()) {
                if (getContext() != null)
                    GlobalVar.GlobalVars().error(new Message(new Message.Error(getString(R.string.error_playback_video_stream))), 3);

                // error() runs 30 seconds after the message is shown.
                new Handler().postDelayed(this::error, 30000);

                String value = new PlaybackErrorMessage(message, streamBase == null ? "" : streamBase.host()).getValue();
                // this.errorCode is the player's error-code name, and errorCode is the numeric id
                // passed in. With the example above this gives "REMOTE_CONFIG/5", or "null/5" if
                // onErrorValvoroTVPlayer never ran.
                String customErrorCode = this.errorCode + "/" + errorCode;

                // The channel id is filled only for live playback and the video id only for VOD;
                // the other stays 0. The same rule applies in onErrorValvoroTVPlayer.
                long channel_id = PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live
                        && ChannelList.getCurrent() != null
                        ? ChannelList.getCurrent().getId() : 0;
                long video_id = PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.vod
                        && Library.getCurrent() != null
                        ? Library.getCurrent().getId() : 0;

                // Unlike onErrorValvoroTVPlayer, this report sends position 0 and takes the URL
                // from streamBase, falling back to "empty".
                Metrics.playbackError(
                        errorCode,
                        customErrorCode,
                        -1,
                        streamBase == null || streamBase.url == null ? "empty" : streamBase.url,
                        0,
                        message,
                        video_id,
                        channel_id);

                action("playback_error", 0L, new Name(0L, value));
            }
        }
        else
        {
            action("playback_error",  0L);
            new Handler().postDelayed(this::error, 5*60*1000);
        }
    }

    @Override
    public void onAdvertValvoroTVPlayer(boolean run) {
        // The static adShow flag is set before the overlay is shown or hidden. The quick EPG is
        // closed only when an ad starts.
        AdOverlay.adShow = run;
        if( run )
            adOverlay.show();
        else
            adOverlay.hide();

        if( run ) {
            action("hide_epg_quick", 0L);
        }

        Log.i(TAG, "onAdvertValvoroTVPlayer:"+run);
    }

    @Override
    public void onErrorValvoroTVPlayer(String message, VideoPlayer.ErrorCode code) {

        Log.i(TAG, "onErrorValvoroTVPlayer: "+code+" message: "+message);

        // An error hides any ad that is showing, since adOverlay exists once playInternal has
        // passed URL validation.
        if( adOverlay != null  )
        {
            adOverlay.hide();
        }

        errorMessage = message;
        // A null code is stored as "", so playerError still appends " code: " with nothing after
        // it. The metrics event gets String.valueOf(code), which is "null" in that case.
        errorCode = code == null?"":code.name();
        Metrics.event("error_valvoro",
                mChannel== null?0:mChannel.getId(),
                String.valueOf(code));

        int status_code = -1;
        String customErrorCode = String.valueOf(code);
        long channel_id = PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live
                && ChannelList.getCurrent() != null
                ? ChannelList.getCurrent().getId() : 0;
        long video_id = PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.vod
                && Library.getCurrent() != null
                ? Library.getCurrent().getId() : 0;
        // Divided by 1000 for the report, so a position of 125400 is sent as 125.
        long positionPlayback = valvoroTvPlayerApi == null
                ? 0
                : valvoroTvPlayerApi.getCurrentPlaybackPosition();
        Metrics.playbackError(
                status_code,
                customErrorCode,
                -1,
                valvoroTvPlayerApi == null?"empty":valvoroTvPlayerApi.getSteamUrl(),
                positionPlayback/1000,
                message,
                video_id,
                channel_id);

        Log.i(TAG, "error playback live:"+Channel.bPlaybackLive+" positionPlayback:"+positionPlayback+" message: "+message);

    }

    /**
     * Each timeline change refreshes the debug info panel through updateTimer.
     */
    @Override
    public void onTimelineChanged(long duration) {
        updateTimer();
    }

    @Override
    public void onMute(boolean isMute) {
        Log.i(TAG, "onMute: "+isMute);
    }

    @Override
    public void onPlayClick() {
        Log.i(TAG, "onPlayClick");
    }

    @Override
    public void onPauseClick() {
        Log.i(TAG, "onPauseClick");
    }

    @Override
    public void onStopClick() {
        Log.i(TAG, "onStopClick");
    }

    @Override
    public void onQualityClick() {
        Log.i(TAG, "onQualityClick");
    }

    @Override
    public void onSubtitlesButtonClick() {
        Log.i(TAG, "onSubtitlesButtonClick");
    }

    @Override
    public void onOrbitChanged(OrbitInfo orbitInfo) {
        Log.i(TAG, "onOrbitChanged: "+new Gson().toJson(orbitInfo));
    }

    /**
     * Only logs the size; videoWidth and videoHeight are kept up to date by the listener
     * registered in onInitValvoroTVPlayer.
     */
    @Override
    public void onVideoResolutionChanged(int i, int i1) {
        Log.i(TAG,"onVideoResolutionChanged: "+i+" i1:"+i1);
    }

}
