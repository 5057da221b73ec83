/*
 * Static tracker that decides whether a playback error is new or a repeat on the same item.
 * isNewError compares the current object type, and the live channel or the library and content
 * ids, with those seen on the previous call; a change resets the state and returns true, and a
 * repeat raises the count. nextStart turns that count into the delay before the next retry.
 */
package ag.a24h._leanback.playback.players.models;

import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.ChannelList;

import android.util.Log;

public class PlaybackErrorCounter {
    protected static final String TAG = "PlaybackErrorCounter";

    /**
     * Number of repeats of the same error in a row; 0 after any reset.
     */
    static int counterCount = 0;
    static long channelId = 0;
    static long libraryId = 0;
    static long contentId = 0;

    static PlaybackObjectType playbackObjectType;

    public static int getCounterCount() {
        return counterCount;
    }

    /**
     * contentId and playbackObjectType keep their values.
     */
    protected static void renew(){
        Log.i(TAG, "Renew");
        counterCount = 0;
        channelId = 0;
        libraryId = 0;
    }

    public static void Renew(){
        renew();
    }

    protected static boolean isNewInc(){
        counterCount++;
        // True for the first four repeats; the fifth repeat makes counterCount 5 and returns
        // false.
        return counterCount < 5;
    }

    // Delay before the next retry, growing with the number of repeated errors
    public static long nextStart() {
        // For example, a count of 0 gives 30000 ms, 1 gives 60000 ms and 4 gives 240000 ms.
        return counterCount == 0 ? 30000L : 60000L * counterCount;
    }

    public static boolean isNewError() {
        boolean result = true;
        // A change of type since the previous call resets the state and returns true.
        if(playbackObjectType == PlaybackObjectType.getPlaybackObjectType()) {
            switch (playbackObjectType) {
                case live:
                    if (ChannelList.getCurrent() != null) {
                        if (channelId == ChannelList.getCurrent().id) {
                            result = isNewInc();
                        } else {
                            renew();
                            channelId = ChannelList.getCurrent().id;
                        }
                    } else
                        renew();
                    break;
                case vod:
                    if(Library.getCurrentId() == libraryId) {
                        if (contentId == Content.getCurrentId()) {
                            result = isNewInc();
                        } else {
                            // The first error on new content in the same library returns true
                            // without counting.
                            contentId = Content.getCurrentId();
                        }
                    } else {
                        renew();
                        libraryId = Library.getCurrentId();
                    }
                    break;
                case trailer:
                    // A trailer error is reported as not new when the previous call also saw a
                    // trailer.
                    result = false;
                    break;
            }
        } else
            renew();
        playbackObjectType = PlaybackObjectType.getPlaybackObjectType();
        Log.i(TAG, "isNewError: " + result);
        return result;
    }

}
