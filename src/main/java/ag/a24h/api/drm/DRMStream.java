package ag.a24h.api.drm;

import ag.common.data.DataObject;

import android.media.MediaDrm;

import com.google.android.exoplayer2.util.Util;
import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * One DRM scheme: for a stream, the manifest address and the license server; for the device check,
 * the scheme's display name and its key ("widevine", "playready", the names ExoPlayer knows).
 */
public class DRMStream extends DataObject {
    @SerializedName("name")
    public String name;
    @SerializedName("key")
    public String key;
    @SerializedName("url")
    public String url;
    @SerializedName("license")
    public String license;

    public DRMStream(String name, String key) {
        this.name = name;
        this.key = key;
    }

    public interface Result {
        void result(boolean supported);
    }

    public String getTitle() {
        return name;
    }

    /**
     * Reports whether the device can play this scheme.
     */
    public void test(Result result) {
        boolean supported = false;
        try {
            UUID uuid = Util.getDrmUuid(key);
            supported = uuid != null && MediaDrm.isCryptoSchemeSupported(uuid);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        result.result(supported);
    }
}
