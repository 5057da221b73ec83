/*
 * Chooses the player fragment for the current playback object and mounts it. createPlayer sends
 * live playback to selectPlayer and everything else to selectPlayerVod; these pick a player class
 * from the stream kind, the stream type, the "player_type" preference and the SDK level. create()
 * swaps the chosen fragment into R.id.videoHolder and stores this selector in a static field for
 * isPlay() and getPlayerSelector(). The selector also keeps the last playback progress.
 * restartPlayback resumes the current channel or content from that progress, sending an
 * age-restricted result through a parental PIN check that calls restartPlayback again on success.
 */
package ag.a24h._leanback.playback.players;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.system.property.StartType;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.UsersChannel;
import ag.advertising.AdManager;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class PlayerSelector {

    private static final String TAG = PlayerSelector.class.getSimpleName();
    /**
     * Last value accepted by setProgress. restartPlayback scales it down by 1000 for content; for
     * live it becomes a multiple of 10 via progress / 10000 * 10.
     */
    protected long progress = 0;
    /**
     * The fragment currently chosen or mounted. The select methods replace it and stop() sets it
     * to null.
     */
    private PlayerBase videoHolder;
    /**
     * Null until the first create(), after which it holds the selector that ran create() most
     * recently.
     */
    private static PlayerSelector playerSelector;
    protected final FragmentManager fragmentManager;

    public PlayerSelector(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public static PlayerSelector getPlayerSelector() {
        return playerSelector;
    }

    public static boolean isPlay() {
        return playerSelector != null && playerSelector.getVideoHolder() != null && playerSelector.getVideoHolder().isPlaying();
    }

    public PlayerBase getVideoHolder() {
        return videoHolder;
    }

    /**
     * commitAllowingStateLoss lets the swap go through after the activity has saved its state,
     * where a plain commit would throw. Failures are only logged.
     */
    protected void create() {
        try {
            playerSelector = this;
            Log.i(TAG, "Create player: " + videoHolder.getClass());
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.videoHolder, videoHolder);
            fragmentTransaction.commitAllowingStateLoss();
            GlobalVar.GlobalVars().action("showFirstView", 0);
        } catch (IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when attempt is set and the current holder already has the wanted type; callers
     * then keep the existing fragment. Without attempt a fresh instance is always made. Valvoro
     * streams win first, then stream type 1, then everything else.
     */
    protected PlayerBase selectPlayer(boolean attempt) {
        // In every branch, attempt decides only whether an existing instance of the right class is
        // kept (null is returned). Without attempt, the old player's video is stopped and a new
        // instance is made.
        if (Stream.current != null && Stream.current.isValvoro()) {
            if (attempt) {
                if (videoHolder == null || !(videoHolder instanceof PlayerValvoro)) {
                    if (videoHolder != null)
                        videoHolder.stopVideo();
                    videoHolder = new PlayerValvoro();
                } else {
                    return null;
                }
            } else {
                if (videoHolder != null)
                    videoHolder.stopVideo();
                videoHolder = new PlayerValvoro();
            }
        } else if (Stream.streamType().getId() == 1L) {
            Log.i(TAG, "createPlayer:HLS");
            if (GlobalVar.GlobalVars().getPrefBoolean("player_type")) {
                Log.i(TAG, "createPlayer:VideoEXO");
                if (attempt) {
                    if (videoHolder == null || !(videoHolder instanceof PlayerExo)) {
                        if (videoHolder != null)
                            videoHolder.stopVideo();
                        videoHolder = new PlayerExo();
                    } else {
                        return null;
                    }
                } else {
                    if (videoHolder != null)
                        videoHolder.stopVideo();
                    videoHolder = new PlayerExo();
                }
            } else {
                Log.i(TAG, "createPlayer:Video");
                if (attempt) {
                    if (videoHolder == null || !(videoHolder instanceof PlayerVideo)) {
                        if (videoHolder != null)
                            videoHolder.stopVideo();
                        videoHolder = new PlayerVideo();
                    } else {
                        return null;
                    }
                } else {
                    if (videoHolder != null)
                        videoHolder.stopVideo();
                    videoHolder = new PlayerVideo();
                }
            }
        } else {
            // Reached for any stream type other than 1 that is not a Valvoro stream.
            Log.i(TAG, "createPlayer:UDP");
            if (GlobalVar.GlobalVars().getPrefBoolean("player_type")) {
                Activity a = WinTools.CurrentActivity();
                // If no current activity is found, no branch assigns a player, and videoHolder is
                // returned unchanged, which may be null.
                if (a != null) {
                    Log.i(TAG, "createPlayer:SDK:" + a.getResources().getInteger(R.integer.max_ijk_sdk));
                    // IJK is used only when the device SDK is below the max_ijk_sdk resource;
                    // otherwise ExoPlayer is used.
                    if (Build.VERSION.SDK_INT < a.getResources().getInteger(R.integer.max_ijk_sdk)) {
                        Log.i(TAG, "createPlayer:VideoIJK");
                        if (attempt) {
                            if (videoHolder == null || !(videoHolder instanceof PlayerIJK)) {
                                if (videoHolder != null)
                                    stop();
                                videoHolder = new PlayerIJK();
                            } else {
                                return null;
                            }
                        } else {
                            if (videoHolder != null)
                                stop();
                            videoHolder = new PlayerIJK();
                        }
                    } else {
                        Log.i(TAG, "createPlayer:VideoEXO");
                        // For stream type 3, an existing PlayerExo is never reused, even when
                        // attempt is set.
                        if (attempt && Stream.streamType().getId() != 3L) {
                            if (videoHolder == null || !(videoHolder instanceof PlayerExo)) {
                                if (videoHolder != null)
                                    videoHolder.stopVideo();
                                videoHolder = new PlayerExo();
                            } else {
                                return null;
                            }
                        } else {
                            if (videoHolder != null)
                                videoHolder.stopVideo();
                            videoHolder = new PlayerExo();
                        }
                    }
                }
            } else {
                if (attempt) {
                    if (videoHolder == null || !(videoHolder instanceof PlayerVideo)) {
                        if (videoHolder != null)
                            videoHolder.stopVideo();
                        Log.i(TAG, "createPlayer:Video");
                        videoHolder = new PlayerVideo();
                    } else {
                        return null;
                    }
                } else {
                    Log.i(TAG, "createPlayer:Video");
                    if (videoHolder != null)
                        videoHolder.stopVideo();
                    videoHolder = new PlayerVideo();
                }
            }

        }
        return videoHolder;
    }

    /**
     * Non-live playback always uses PlayerExo. An existing one is reused only when attempt is set
     * and the stream is not DRM, so DRM content always gets a fresh instance.
     */
    protected PlayerBase selectPlayerVod(boolean attempt) {
        Log.i(TAG, "createPlayer:VideoEXO");
        if (attempt ) {
            if (videoHolder != null && videoHolder instanceof PlayerExo && !Stream.isDRM()) {
                Log.i(TAG, "playerUsePlayer:VideoEXO");
                return null;
            }
        }
        if (videoHolder != null)
            videoHolder.stopVideo();
        videoHolder = new PlayerExo();
        return videoHolder;
    }

    /**
     * Does nothing without a current activity. A null result from the select methods means the
     * current fragment stays mounted, and create() is skipped.
     */
    public void createPlayer(boolean attempt) {
        Log.i(TAG, "createPlayer()");
        if (WinTools.CurrentActivity() == null)
            return;
        try {
            PlayerBase player;
            switch (PlaybackObjectType.getPlaybackObjectType()) {
                case live:
                    player = selectPlayer(attempt);
                    if (null == player) return;
                    videoHolder = player;
                    break;
                default:
                    player = selectPlayerVod(attempt);
                    if (null == player) return;
                    videoHolder = player;
                    break;
            }
            create();
        } catch (IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops playback but leaves the fragment mounted and referenced, unlike stop().
     */
    public void stopVideo() {
        if (videoHolder != null) {
            videoHolder.stopVideo();
        }
    }

    public void stop() {
        Log.i(TAG, "stop");
        if (videoHolder != null) {
            videoHolder.stopVideo();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(videoHolder);
            fragmentTransaction.commitAllowingStateLoss();
            videoHolder = null;
        }
    }

    /**
     * Updates are ignored while no player exists or the player is stopped, so the position
     * recorded before a stop is kept for restartPlayback.
     */
    public void setProgress(long progress) {
        if (videoHolder != null && !videoHolder.isStop)
            this.progress = progress;
    }

    public void restartPlayback() {
        Log.i(TAG, "resumeVideo: " + PlaybackObjectType.getPlaybackObjectType());
        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case live:
            case ad:
                // Integer division truncates to whole tens. For example, 123456 gives 12 * 10 =
                // 120, while the content branches would use 123.
                long position = progress / 10000 * 10;
                Log.i(TAG, "resume: " + position);
                final ChannelList current = ChannelList.getCurrent();
                if (current != null) {
                    // For live playback, the position is reset to 0 when the channel has no
                    // archive days, or the user's entry for it reports none.
                    if (ChannelList.playbackLive) {
                        if (current.archivedDays == 0) {
                            position = 0;
                        } else {
                            final UsersChannel usersChannel = UsersChannel.get(current.id);
                            if (usersChannel != null && usersChannel.availableArchivedDays == 0) {
                                    position = 0;
                            }
                        }
                    }
                    current.startPlayBack(position, true, Content.getCurrent(), null,
                            start -> {
                                Log.i(TAG, "resume: " + start);
                                switch (start) {
                                    // An ad result records the ad time, sets WillPlay and sends
                                    // start_object with the channel. An age result asks for the
                                    // PIN and then calls restartPlayback again.
                                    case ad:
                                        AdManager.setLastTimeAdvertising(System.currentTimeMillis());
                                        WillPlay.set(true);
                                        GlobalVar.GlobalVars().action("start_object", current.getId(), current);
                                        break;
                                    case ok:
                                        Log.i(TAG, "resumeVideo");
                                        break;
                                    case age:
                                        parentControl(this::restartPlayback);
                                        break;
                                }
                            });
                } else {
                    // With no current channel, playback is hidden instead of restarted.
                    GlobalVar.GlobalVars().action("hide_playback", 0);
                }
                break;
            case pack_shot:
            case vod:
                Content currentContent = Content.getCurrent();
                if (currentContent != null) {
                    // Only an age result needs action here: a successful PIN check repeats the
                    // restart.
                    currentContent.startPlayBack(progress / 1000,
                            start -> {
                                switch (start) {
                                    case age:
                                        parentControl(this::restartPlayback);
                                        break;
                                    case ad:
                                        break;
                                    case ok:
                                        break;
                                }
                            }, false);
                }
                break;
            // Trailers restart through an action event with the position scaled like the content
            // branch. Playback types without a case do nothing.
            case trailer:
                currentContent = Content.getCurrent();
                if (currentContent != null) {
                    GlobalVar.GlobalVars().action("play_trailer_position", progress / 1000, currentContent);
                }
                break;
        }
    }

    /**
     * The default reject action does nothing.
     */
    public void parentControl(Runnable resume) {
        parentControl(resume, () -> {
        });
    }

    /**
     * Uses "channel_password_dialog" as the message passed to the check.
     */
    public void parentControl(Runnable resume, Runnable reject) {
        parentControl("channel_password_dialog", resume, reject);
    }

    public void parentControl(String msg, Runnable resume, Runnable reject) {
        ParentControl.parentControlCheck(true, msg,
                WinTools.getContext().getString(R.string.age_access),
                WinTools.getContext().getString(R.string.pincode_access_channel_description),
                new ParentControlCallback() {

                    // Access time is recorded before resume runs.
                    @Override
                    public void success() {
                        AgeTime.setAccessTime();
                        resume.run();
                    }

                    @Override
                    public void cancel() {
                        // Key events are blocked before the reject callback runs.
                        WinTools.blockKeyEvents(true);
                        reject.run();
                    }
                }
        );

    }
}
