/*
 * Abstract base for a player fragment that plays live, VOD, ad, trailer and pack-shot streams and
 * reports its state as string actions. play() resets per-stream state, stores the absolute start
 * time in a shared static, picks a PlayType from the URL and then calls playInternal. initVideo
 * starts a one-second timer whose ticks are passed to the main thread and run updateTimer. Each
 * tick treats start time plus player position as the absolute position, emits play-state, duration
 * and progress actions while playing, feeds the TNS counter and blackout check for live, and saves
 * resume points through updateStream. Subclasses supply the concrete player through
 * getCurrentPosition, getDuration, isPlaying and seekPlay, and onEvent routes pause, resume,
 * restart, seek and track events.
 */
package ag.a24h._leanback.playback.players;

import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h._leanback.playback.utils.PlaybackErrorManager;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.system.audio.AudioFocusManager;
import ag.a24h._leanback.system.audio.AudioSystem;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.StreamBase;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.contents.StreamContent;
import ag.a24h.api.models.settings.DisplayFormat;
import ag.a24h.api.models.system.BlackOut;
import ag.a24h.api.models.system.Track;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.UsersChannel;
import ag.a24h.api.v3.tools.ContentManger;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.PlayState;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.wrapper.AndroidTVWrapper;
import ag.counters.TNSCounter;
import ag.service.PlaybackOptions;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class PlayerBase extends Base24hFragment {
    private final static String TAG = "PlayerBase";
    public PlayerBase getSelf() {
        return self;
    }

    /**
     * Lets the anonymous Handler below reach the fragment, because inside handleMessage a bare
     * this would be the Handler.
     */
    protected final PlayerBase self = this;
    protected ChannelList mChannel;
    long positionPlayback = 0;

    /**
     * Starting the timer is all the base class does here; until it runs, updateTimer never fires
     * and no progress, duration or play-state actions are sent.
     */
    protected void initVideo() {
        initTimer();
    }

    protected abstract long getCurrentPosition();
    protected abstract long getDuration();

    /**
     * Bound to the main looper, so ticks sent from the executor thread run updateTimer, which
     * queries the player and fires actions, on the main thread.
     */
    private final Handler monitorHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            getSelf().updateTimer();
        }
    };
    
    /**
     * Single-thread scheduler that produces the one-second ticks; initTimer replaces it and
     * onDestroy shuts it down.
     */
    private ScheduledExecutorService timerExecutor;

    @Override
    public void onDestroy() {
        if (timerExecutor != null) {
            timerExecutor.shutdownNow();
            timerExecutor = null;
        }
        // Shutting down the executor stops new ticks; clearing the handler also drops ticks
        // already queued, so updateTimer is not run after destruction.
        monitorHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected void initTimer() {
        try {
            Log.i(TAG, "ScheduledExecutorService:");
            // The previous executor is stopped first so that repeated initTimer calls do not stack
            // several one-second timers.
            if (timerExecutor != null) {
                timerExecutor.shutdownNow();
            }
            ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
            timerExecutor = executorService;
            // Takes the looper of the calling thread; the schedule is posted to it rather than
            // made directly.
            Handler h = new Handler();
            h.post(() -> {
                try {
                    // No initial delay, so the first tick is sent at once, then 1000 ms after each
                    // previous tick finishes.
                    executorService.scheduleWithFixedDelay(() -> {
                        try {
                            monitorHandler.sendMessage(monitorHandler.obtainMessage());
                        } catch (OutOfMemoryError | RejectedExecutionException e) {
                            e.printStackTrace();
                            new Handler().postDelayed(this::initTimer, 60000);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            new Handler().postDelayed(this::initTimer, 60000);
                        }
                    }, 0, 1000, TimeUnit.MILLISECONDS);

                } catch (RejectedExecutionException e) {
                    e.printStackTrace();
                    new Handler().postDelayed(this::initTimer, 60000);
                }
            });
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (WinTools.getActivity() != null) {
                WinTools.getActivity().freeMemory();
            }
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing once stopped. complete_playback is always sent first; during a blackout it is
     * sent again 10 ms later in place of playback_ended.
     */
    protected void complete() {
        if (isStop) {
            return;
        }
        action("complete_playback", 0L);
        if (BlackOut.getIsBlackOut()) {
            Log.i(TAG, "setOnCompletionListener startBlackOut: " + getCurrentPosition());
            Log.i(TAG, "setOnCompletionListener startBlackOut: " + TimeFunc.fullDate().format(getStartPlayback()));
            new Handler().postDelayed(() -> action("complete_playback", 0L), 10);
        } else {
            action("playback_ended", 0L);
        }
    }
    /**
     * Last play state that was reported, compared with isPlaying() so playState only fires on a
     * change.
     */
    private boolean isPlaying = false;

    /**
     * Sends an action only on a transition: if the field holds false and the player now plays,
     * PLAYING is sent once and later ticks with the same state send nothing.
     */
    protected void playState() {
        if (isPlaying == isPlaying()) {
            return;
        }
        if (isPlaying()) {
            action("playState", PlayState.PLAYING.getText());
        } else {
            action("playState", PlayState.PAUSED.getText());
        }
        isPlaying = isPlaying();
    }
    public abstract boolean isPlaying();

    /**
     * Last absolute position in ms sent as progress; it stays fixed while stopped and is the point
     * restart() resumes from.
     */
    protected long currentProgress = 0;

    /**
     * For live the start is wall-clock ms, so a start of T with the player at 5000 ms gives T +
     * 5000.
     */
    public long getPosition() {
        return getStartPlayback() + getCurrentPosition();
    }

    protected void updateTimer() {
        long progress;
        // While stopped, the last reported value is reused so the live TNS and blackout checks
        // below see a frozen time.
        if (isStop) {
            progress = currentProgress; // стоим
        } else {
            progress = getStartPlayback() + getCurrentPosition();
        }

        playState();

        if (isPlaying()) {
            // An error flag left by a failed attempt is cleared once the player is playing again;
            // focus_play is only requested in full screen.
            if (PlaybackErrorManager.getInstance().isError()) {
                PlaybackErrorManager.getInstance().setError(false);
                if (ScreenState.isFullScreen()) {
                    action("focus_play", 0L);
                }
            }

            if (duration != getDuration()) {
                // Only positive durations are reported, so a player that does not yet know its
                // length does not overwrite the stored value with 0.
                if(getDuration()>0){
                    duration = getDuration();
                    action("duration", duration);
                }
            }

            if (!isStop) {
                currentProgress = progress;
                action("progress", currentProgress); //время в милисекундах
            }
        }

        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
            // TNSSaveTime is reset to 0 in play(), so the first live tick reports at once and
            // later ones at most every 30 seconds.
            if (System.currentTimeMillis() - TNSSaveTime > 30000) {
                // In playbackLive mode the absolute progress is reported, otherwise the raw player
                // position; either way it is converted to seconds.
                long timeTNS = ChannelList.playbackLive ? progress : getCurrentPosition();
                TNSCounter.call( timeTNS/1000);

                TNSSaveTime = System.currentTimeMillis();
            }
            // Runs on every live tick, including while stopped, using the frozen progress in that
            // case.
            BlackOut.checkBlackOut(progress);
        }
        // Unforced, so updateStream(long, boolean) only notifies the TV wrapper while the player
        // is actually playing.
        updateStream(false);
    }

    protected void updateStream(boolean force) {
        try {
            if (streamBase == null) {
                return;
            }
            long position = getCurrentPosition();
            if (position < 0) {
                position = 0;
            }
            // Negative positions are clamped to 0, and nothing is forwarded while the position is
            // 0, forced or not.
            if (position > 0) {
                updateStream(position, force);
            }
        }   catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Wall-clock ms of the last TNS call, used for the 30-second spacing in updateTimer.
     */
    protected long TNSSaveTime = 0;

    /**
     * Pushes the player position into the stream model and saves a resume point; the position is
     * in ms relative to the player's own timeline.
     */
    protected void updateStream(long position, boolean force) {
        if (isPlaying() || force) {
            // The wrapper gets the absolute position from getPosition(), and only when the
            // relative position exceeds 60.
            if (position > 60) {
                AndroidTVWrapper.Notify(getPosition());
            }
        }
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.vod) {
            // For VOD the saved values are in seconds: start 0, position 125000 ms and duration
            // 3600000 ms save 125 and 3600.
            streamBase.update(position, force);
            ContentManger.savePlayBack((getStartPlayback() + position) / 1000, getDuration()/1000);
        } else {
            // Other types subtract the stream's origin, given in seconds: position 90000 ms with
            // origin 30 updates with 60000.
            streamBase.update(position - streamBase.startPositionOrigin*1000, force);
        }
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
            // save playback
            long playPosition = (getStartPlayback() / 1000 + position / 1000);
            ScheduleContent schedule = ScheduleContent.getScheduleContentCurrent();
            if (schedule != null) {
                long saveSeconds = (playPosition - schedule.timestamp);
                if (schedule.content != null) {
                    long content_id = schedule.content.getId();
                    // An episode id, when present, takes the place of the content id so progress
                    // is saved against the episode.
                    if (schedule.contentEpisode != null) {
                        content_id = schedule.contentEpisode.getId();
                    }
                    ContentManger.savePlayBack( content_id, saveSeconds, schedule.getDuration());
                }
            }
        }
    }


    protected void resumeVideo() {
        Log.i(TAG, "resumeVideo: " + PlaybackObjectType.getPlaybackObjectType());
        // All audio is muted before any branch runs, including the branches that only hide the
        // player.
        AudioSystem.getInstance().muteAll();
        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case vod:
            case ad:
            case trailer:
            case pack_shot:
                isStop = false;

                if (Content.getCurrent() != null) {
                    Content content = Content.getCurrent();
                    // For an episode the age check uses its parent content.
                    Content parent = content.getParent();
                    if (parent != null) {
                        content = parent;
                    }
                    if (!content.ageAccess()) {
                        // The parental-control prompt resumes on success and hides playback
                        // otherwise; break skips resumePlay and the loader until the prompt
                        // decides.
                        PlayerSelector.getPlayerSelector().parentControl(this::resumePlay, () -> action("hide_playback", 0L));
                        break;
                    }
                }
                resumePlay();
                action("show_player_loader", 0L);
                break;
            case live:
                // Live resumes by restarting the channel at the last absolute position, not by
                // unpausing the player.
                long progress = (getStartPlayback() + getCurrentPosition());
                // Converts ms to seconds rounded down to a 10-second step: 1234567 ms becomes 123
                // * 10 = 1230 seconds.
                progress = (progress / 10000) * 10; // шаг в 10 секунд
                Log.i(TAG, "resume: " + progress);
                ChannelList channel = ChannelList.getCurrent();
                if (channel != null) {
                    // In playbackLive mode the position is dropped to 0 when the channel has no
                    // archive or the user's channel record shows no available archive days.
                    if(ChannelList.playbackLive){
                        if(channel.archivedDays!=0){
                            UsersChannel usersChannel = UsersChannel.get(channel.id);
                            if(usersChannel != null && usersChannel.availableArchivedDays==0) {
                                progress = 0;
                            }
                        }else{
                            progress = 0;
                        }
                    }
                    // Held in ms on the channel until either callback clears it back to 0.
                    channel.resume = progress * 1000;
                    PlaybackManager.getPlaybackManager().playbackChannel(
                            false,
                            progress,
                            channel,
                            () -> {
                                channel.resume = 0;
                                Log.i(TAG, "resumeVideo");
                            },
                            () -> {
                                channel.resume = 0;
                                action("hide_playback", 0L);
                            }
                    );

                } else {
                    action("hide_playback", 0L);
                }

                break;
        }
    }

    /**
     * The base version only re-enables audio focus; subclasses add the actual player resume.
     */
    protected void resumePlay() {
        AudioFocusManager.setEnable(true);
    }

    public void pauseVideo() {
        // The resume point is saved with force before isStop is set, so the position at the moment
        // of pausing is stored even if the player has already stopped reporting playing.
        updateStream(true);
        isStop = true;
        AudioFocusManager.setEnable(false);
    }

    /**
     * Unlike pauseVideo, no final position is saved here.
     */
    public void stopVideo() {
        isStop = true;
        AudioFocusManager.setEnable(false);
        Log.i(TAG, "stopVideo");
    }

    protected void restart() {
        // Restarts from the last reported absolute position, not from the player, which may be in
        // an error state.
        long progress = currentProgress;
        Log.i(TAG, "currentProgress live: check " + currentProgress);
        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case vod:
                Content content = Content.getCurrent();
                Library.getCurrent().startPlayBack(content, false, progress, errorId -> {});
                break;
            case live:
                // Outside live-playback mode and at least 40 seconds behind the clock, the archive
                // restarts 10 seconds past the last point: 1000000 ms becomes 1010000 ms, passed
                // as 1010 seconds; otherwise the channel restarts live.
                if (!Channel.bPlaybackLive && (System.currentTimeMillis() - progress >= 40000)) {
                    progress = progress + 10000;
                    Log.i(TAG, "error playback live:" + progress + " Start:" + currentProgress + " time:" + TimeFunc.fullDate().format(progress));
                    action("progress", progress); //время в милисекундах
                    if (mChannel != null) {
                        mChannel.startPlayBack(progress / 1000, false, Content.getCurrent(), null, errorId -> {});
                    }
                } else {
                    if(mChannel!=null) {
                        Log.i(TAG, "error playback live:live");
                        mChannel.startPlayBack(false, errorId -> {});
                    }
                }
                break;
        }
    }

    protected void error() {
        // Trailer errors are ignored in full screen; other types restart unless already stopped,
        // and outside full screen the error is only cancelled.
        if (ScreenState.isFullScreen()) {
            switch (PlaybackObjectType.getPlaybackObjectType()) {
                case trailer:
                    return;
            }

            if (!isStop) {
                restart();
            }

        } else {
            action("cancel_error", 0L);
        }
    }

    @Override
    protected void onEvent(String action, long id, Intent intent) {
        super.onEvent(action, id, intent);
        switch (action) {
            case "player_play":
                resumeVideo();
                break;
            case "player_pause":
                // The flag is set before pauseVideo, which also sets it, so the stopped state
                // holds from the start of the pause.
                isStop = true;
                pauseVideo();
                break;
            case "toggle_play":
                if (isPlaying()) {
                    // Types that do not allow pausing only show the controls instead of pausing.
                    if (PlaybackObjectType.isPauseAvailable()) {
                        pauseVideo();
                    } else {
                        action("show_controls_only", 0L);
                    }
                } else {
                    resumeVideo();
                }
                break;
            case "startBlackOut":
                startBlackOut();
                break;
            case "restart":
                restart();
                break;
            case "seek_play":
                seekPlay(id);
                break;
            case "play_subtitle":
                // The track arrives as a Serializable under "obj"; a missing track is ignored.
                Track subtitle = (Track) intent.getSerializableExtra("obj");
                if (subtitle != null) play_subtitle(subtitle);
                break;
            case "play_language":
                Track language = (Track) intent.getSerializableExtra("obj");
                if (language != null) play_language(language);
                break;
            case "stop_play":
                Log.i(TAG, "stopVideo");
                stopVideo();
                break;
            case "update_player_property":
                playerProperty();
                break;
        }
    }

    /**
     * Pauses to save the position, then folds the player position into the start time so
     * getStartPlayback holds the absolute time where the blackout began: start 500000 with
     * position 20000 gives 520000.
     */
    protected void startBlackOut() {
        pauseVideo();
        setStartPlayback(getCurrentPosition() + getStartPlayback());
        stopVideo();
    }

    protected abstract void seekPlay(long position);

    protected void play_language(Track track) {
        saveLanguages();
    }

    protected void play_subtitle(Track track) {
        saveLanguages();
    }

    /**
     * Only live playback saves track choices, and only when a channel was captured by play().
     */
    protected void saveLanguages() {
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
            if (mChannel != null) {
                mChannel.saveTracks();
            }
        }
    }

    protected StreamBase streamBase;

    /**
     * Static, so every PlayerBase instance shares one start time: wall-clock ms for live started
     * at 0, otherwise 0 or the requested start in ms.
     */
    protected static long startPlaybackValue = 0;

    public void setStartPlayback(long s) {
        startPlaybackValue = s;
    }

    public static long getStartPlayback() {
        return startPlaybackValue;
    }

    protected Stream currentStream;
    protected long duration = 0;
    /**
     * Starts as true, so until play() runs updateTimer reports the stored progress rather than the
     * player's.
     */
    protected boolean isStop = true;

    protected PlayType playType;

    public enum PlayType {
        hls, 
        mpeg,
        mpd,
        mp4
    }

    /**
     * Clears a pending ad flag, claims audio focus with audio muted, and applies the stream's own
     * start position to the stream model that play() has just stored.
     */
    public void playInternal(Stream streamBase, long currentProgress) {
        Log.i(TAG, "playInternal:");
        if (PlaybackErrorManager.getInstance().isAd()) {
            PlaybackErrorManager.getInstance().setAd(false);
        }

        AudioFocusManager.setEnable(true);
        AudioSystem.getInstance().muteAll();

        if (streamBase.startPosition > 0) {
            this.streamBase.update(streamBase.startPosition, true);
        }
    }

    public void playerProperty() {
        // Full screen uses the chosen display format id; otherwise the fixed value 3 is passed.
        if (ScreenState.isFullScreen()) {
            DisplayFormat df = DisplayFormat.displayType();
            playerProperty( (int) df.getId());
        } else {
            playerProperty( 3);
        }
    }

    /**
     * Empty hook; subclasses apply the display format to their view.
     */
    public void playerProperty(int df) {

    }


    public void play(final Stream streamBase, final long startPosition) {
        BlackOut.setIsBlackOut(false);
        this.streamBase = streamBase;
        // Reset so the first positive duration reported by the new stream fires a duration action.
        duration = 0;
        BlackOut.setIsBlackOut(false);
        PlaybackOptions.clear();
        // Zeroed so the first live tick sends a TNS report at once.
        TNSSaveTime = 0;
        currentStream = streamBase;
        GlobalVar.GlobalVars().hideError(3);
        mChannel = ChannelList.getCurrent();

        playerProperty();

        // start playback
        if (streamBase.startPosition > 0) {
            Log.i(TAG, "currentProgress: " + startPosition);
            // Guarded by the stream's own start position but updated with the requested start,
            // converted from seconds to ms.
            this.streamBase.update(startPosition*1000, true);
        }

        // A start of 0 means now for live and the beginning otherwise; a nonzero start is in
        // seconds, so 3600 becomes 3600000 ms.
        if (startPosition == 0) {
            if (streamBase.getStreamContent() == StreamContent.live) {
                setStartPlayback(System.currentTimeMillis());
            }else{
                setStartPlayback(0);
            }
        }else {
            setStartPlayback(startPosition * 1000);
        }

        // Default type, kept for any case below that does not set one.
        playType = PlayType.hls;

        String url = streamBase.url;
        Log.i(TAG, "Stream url: " + url + " position: " + startPosition);

        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case ad:
                // Outside full screen an ad is cancelled and playback stops before isStop is
                // cleared or playInternal runs.
                if (!ScreenState.isFullScreen()) {
                    action("ad_cancel", 0L);
                    stopVideo();
                    return;
                }
                setStartPlayback(0);
                playType = PlayType.mp4;
                break;
            case live:
                // Stream type 1 keeps the hls default whatever the URL.
                if (Stream.streamType().getId() == 1) {
                    break;
                }
                // The URL is matched by substring in order: m3u first, then .mpd, and anything
                // else is mpeg.
                if (url != null) {
                    if (url.contains("m3u")) {
                        playType = PlayType.hls;
                    } else if (url.contains(".mpd")) {
                        playType = PlayType.mpd;
                    } else {
                        playType = PlayType.mpeg;
                    }
                }

                break;
            case trailer:
                playType = PlayType.hls;
                break;
            case pack_shot:
                setStartPlayback(0);
                if (url.contains("m3u")) {
                    playType = PlayType.hls;
                } else if (url.contains(".mpd")) {
                    playType = PlayType.mpd;
                } else {
                    playType = PlayType.mpeg;
                }
                break;
            case vod:
                // For VOD .mpd is checked before m3u, then .mp4, with hls as the fallback.
                if (url.contains(".mpd")) {
                    playType = PlayType.mpd;
                }  else if (url.contains("m3u")) {
                    playType = PlayType.hls;
                } else if (url.contains(".mp4")) {
                    playType = PlayType.mp4;
                } else {
                    playType = PlayType.hls;
                }
                break;
        }

        isStop = false;

        if (ChannelList.getCurrent() != null) {
            action("channel", ChannelList.getCurrent().id, ChannelList.getCurrent());
            Log.i(TAG, "!FixTime: server:" + TimeFunc.dateFormat().format(getStartPlayback()) + " second:" + getStartPlayback() + " || device: " + TimeFunc.timeShort().format(getStartPlayback() * 1000));

            // Asks for the schedule entry that matches the start time just computed.
            action("search_schedule", getStartPlayback());

            positionPlayback = getStartPlayback();
            Channel.startingPlayback = false;

            // Start Playback TNS counters
            long timeTNS = Channel.bPlaybackLive ? getStartPlayback() : 0;
            TNSCounter.call( timeTNS/1000, false);
        }

        playInternal(streamBase, startPosition);
    }

    /**
     * With stream type 1 the result is host:port, where a URL without a port yields -1; otherwise
     * it is the first path segment. It is empty when there is no stream, the URL cannot be parsed
     * or it has no path segments.
     */
    protected String getPlayHost() {
        String name = "";
        if(streamBase!=null) {
            try {
                URL url = new URL(streamBase.url);
                if(Stream.StreamType.current().getId()==1){
                    name = url.getHost() + ":" + url.getPort();
                }else{
                    Uri uri = Uri.parse(streamBase.url);
                    if (uri.getPathSegments().size() > 0) {
                        name = uri.getPathSegments().get(0);
                    }

                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return name;
    }

}
