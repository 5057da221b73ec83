package ag.advertising;

import ag.a24h.api.billing.QuickPackets;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.advertising.models.XMLVastModels;
import ag.advertising.player.AdVideoFragment;
import ag.common.models.JObject;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A full-screen activity for a pre-roll, the alternative to AdPlayDialog: the media files AdManager
 * sends ("play_file") play one after another in an AdVideoFragment, and the activity ends with the
 * result the ad run set (ad_return_empty unless AdManager sets another) once "ad_finish_play" comes.
 */
public class AdPlayActivity extends EventsActivity {
    private static final String TAG = "AdPlayActivity";

    private FrameLayout container;
    private QuickPackets[] quickPackets;
    private boolean allowDisable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        setResult(ActivityResult.ad_return_empty.index());
    }

    @Override
    public void call(String action, long value, JObject obj) {
        super.call(action, value, obj);
        switch (action) {
            case "allow_disable":
                allowDisable = value == 1;
                break;
            case "play_quick_packets":
                if (obj instanceof QuickPackets)
                    quickPackets = new QuickPackets[]{(QuickPackets) obj};
                break;
            case "play_file":
                if (obj instanceof XMLVastModels.MediaFile)
                    play((XMLVastModels.MediaFile) obj);
                break;
            case "ad_finish_play":
                Log.i(TAG, "ad_finish_play: " + value);
                finish();
                break;
        }
    }

    /**
     * Each file gets a new fragment in place of the one before.
     */
    private void play(XMLVastModels.MediaFile mediaFile) {
        Log.i(TAG, "play: " + mediaFile);
        if (isFinishing() || isDestroyed()) return;
        getSupportFragmentManager().beginTransaction()
                .replace(container.getId(), AdVideoFragment.newInstance(mediaFile, quickPackets, allowDisable))
                .commitAllowingStateLoss();
    }
}
