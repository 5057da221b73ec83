package ag.a24h.api.models.system;

import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.platform.Configuration;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.tools.ScheduleManager;

/**
 * Catch-up blackout: a past programme of the playing channel whose recording may not be shown
 * (is_catchup_available false). While the played moment lies in one, the players show the
 * blackout filler (Configuration.getCatchupBlackoutMattressUrl) instead of the stream. The
 * programme edges are narrowed by the configured safe area, in seconds, so the neighbouring
 * programmes are not cut.
 */
public class BlackOut {

    private static boolean isBlackOut = false;

    public static boolean getIsBlackOut() {
        return isBlackOut;
    }

    public static void setIsBlackOut(boolean blackOut) {
        isBlackOut = blackOut;
    }

    /**
     * Marks the blackout when the moment, in milliseconds, falls into one. The mark is only set
     * here; the callers clear it when a new playback starts.
     */
    public static boolean checkBlackOut(long time) {
        boolean blackOut = isBlackOutNow(time / 1000);
        if (blackOut) isBlackOut = true;
        return blackOut;
    }

    /**
     * Whether the moment, in seconds, falls into a blackout of the current channel. Live time and
     * programmes not yet in the loaded guide never do.
     */
    public static boolean isBlackOutNow(long ts) {
        if (ts <= 0 || ts >= System.currentTimeMillis() / 1000) return false;
        ChannelList channel = ChannelList.getCurrent();
        if (channel == null) return false;
        ScheduleContent[] schedules = ScheduleManager.get(channel.getId(), 0);
        if (schedules == null) return false;
        long safeArea = Configuration.getCatchupBlackoutSafeArea();
        for (ScheduleContent schedule : schedules) {
            if (schedule.isCatchupAvailable) continue;
            if (ts >= schedule.timestamp + safeArea && ts < schedule.etm() - safeArea) return true;
        }
        return false;
    }
}
