/*
 * Lists the kinds of playback, each with an id from 1 to 5 that index returns, and keeps the
 * current kind in one static field that starts as live. Setting the kind logs it and broadcasts
 * its id as the playback_object_type action.
 */
package ag.a24h._leanback.playback.utils;

import ag.a24h.api.v3.ChannelList;
import ag.common.tools.GlobalVar;

import android.util.Log;

public enum PlaybackObjectType {
    live(1),
    trailer(2),
    vod(3),
    ad(4),
    pack_shot(5);

    protected static final String TAG = PlaybackObjectType.class.getSimpleName();

    private static PlaybackObjectType playbackObjectType = live;
    private final int id;

    PlaybackObjectType(int id) {
        this.id = id;
    }

    public static PlaybackObjectType getPlaybackObjectType(){
        return playbackObjectType;
    }

    /**
     * Pause is allowed for every kind except live. For live it is allowed only when there is no
     * current channel or that channel keeps an archive. For example, live on a channel with
     * archivedDays 0 gives false.
     */
    public static boolean isPauseAvailable(){
        return getPlaybackObjectType() != live || ChannelList.getCurrent() == null
                || ChannelList.getCurrent().archivedDays != 0;
    }

    public static void setPlaybackObjectType(PlaybackObjectType type){
        playbackObjectType = type;
        Log.i(TAG, "playback_object_type: " + type);
        GlobalVar.GlobalVars().action("playback_object_type", playbackObjectType.index());
    }

    public int index(){
        return this.id;
    }
}
