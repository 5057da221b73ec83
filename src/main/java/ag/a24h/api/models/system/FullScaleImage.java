package ag.a24h.api.models.system;

import ag.common.tools.WinTools;

import android.util.DisplayMetrics;

/**
 * A picture meant to fill the whole screen (the first-start hint pages): it is requested scaled to
 * the display size.
 */
public class FullScaleImage extends ImageScale {

    /**
     * Address scaled to the screen, or null when the entry has no picture.
     */
    public String getImage() {
        if (src == null || src.isEmpty()) return null;
        DisplayMetrics metrics = WinTools.getContext().getResources().getDisplayMetrics();
        return getUrl(metrics.widthPixels, metrics.heightPixels);
    }
}
