package ag.common.tools;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;

/**
 * A Glide target for a bitmap that is set as a view's background (channel and library covers):
 * callers only say what to do with the bitmap (onResourceReady). The background stays as it is
 * when the load is cleared.
 */
public abstract class Background extends CustomTarget<Bitmap> {

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
    }
}
