// Stand-in for androidx.tvprovider's ChannelLogoUtils (androidx.tvprovider is not served by any
// registry): writes a channel's logo to the platform TV provider at TvContract.buildChannelLogoUri.
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.tv.TvContract;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

public final class ChannelLogoUtils {
    private static final String TAG = "ChannelLogoUtils";

    private ChannelLogoUtils() {
    }

    /** Stores the bitmap as PNG; returns false when the provider does not take it. */
    public static boolean storeChannelLogo(Context context, long channelId, Bitmap logo) {
        if (logo == null)
            return false;
        try (OutputStream out = context.getContentResolver()
                .openOutputStream(TvContract.buildChannelLogoUri(channelId))) {
            if (out == null)
                return false;
            return logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "storeChannelLogo: " + e.getMessage());
            return false;
        }
    }
}
