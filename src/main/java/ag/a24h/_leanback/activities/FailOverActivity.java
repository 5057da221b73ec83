/*
 * Activity without the main menu that resumes playback of the profile's current channel. It waits
 * for the playback fragment to exist, picks the channel or falls back to the "common" channel, and
 * then fires the start_object action after a delay.
 */
package ag.a24h._leanback.activities;

import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.system.property.StartType;
import ag.a24h.api.v3.ChannelList;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class FailOverActivity extends BaseActivity {

    private final static String TAG = "FailOverActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the flag already holds during the base class's
        // creation step.
        createMenu = false;
        super.onCreate(savedInstanceState);
        Log.i(TAG, "FailOverActivity start");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        startTvOnly();
    }

    protected void startTvOnly() {
        // Nothing happens when the profile has no current channel.
        if (null != Profiles.getChannel()) {
            if(null == PlaybackManagerFragment.getSelf()){
                Log.i(TAG, "startTvOnly - skip");
                // Polls every 100 ms, with no limit on retries, until the playback fragment
                // exists.
                new Handler().postDelayed(this::startTvOnly, 100);
                return;
            }
            long id = Profiles.getChannel().id;
            Log.i(TAG, "startTvOnly: " + id);
            ChannelList item = ChannelList.get(id);
            if(null == item)
                item = Profiles.getChannelValue("common");

            if (null != item) {
                // The current channel is cleared before the access check and the restart.
                ChannelList.setCurrent(null);
                // When access is not StartType.ok, the "common" channel is used instead.
                if(item.startAccess(0) != StartType.ok)
                    item = Profiles.getChannelValue("common");

                if(null != item) {
                    Log.i(TAG, "startTvOnly: " + item.getId());
                    ChannelList startList = item;
                    // Waits 1500 ms, then flags the coming playback and asks for the chosen
                    // channel to start.
                    new Handler().postDelayed(() -> {
                        Log.i(TAG, "startOver: " + id);
                        WillPlay.set(true);
                        action("start_object", startList.getId(), startList);
                    }, 1500);
                }
            }else
                Log.i(TAG, "channelsList not found");
        }
    }

}
