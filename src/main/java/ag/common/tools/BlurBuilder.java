package ag.common.tools;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a picture for the menu backgrounds (the profile picture behind the menu). The picture is
 * scaled down first, blurred with three box passes each way (close to a Gaussian blur of the
 * given radius at the original size), and returned at the small size; an ImageView scales it up
 * again, which adds to the softness.
 */
public class BlurBuilder {

    private static final float BITMAP_SCALE = 0.4f;

    /**
     * Returns null when there is nothing to blur or no memory for it.
     */
    public static Bitmap blur(Context context, Bitmap image, float radius) {
        if (image == null || image.getWidth() == 0 || image.getHeight() == 0)
            return null;
        try {
            int width = Math.max(1, Math.round(image.getWidth() * BITMAP_SCALE));
            int height = Math.max(1, Math.round(image.getHeight() * BITMAP_SCALE));
            Bitmap small = Bitmap.createScaledBitmap(image, width, height, true);

            int[] pixels = new int[width * height];
            small.getPixels(pixels, 0, width, 0, 0, width, height);

            // Three passes of a box of half the (scaled) radius come close to a Gaussian blur.
            int box = Math.max(1, Math.round(radius * BITMAP_SCALE / 2f));
            int[] buffer = new int[pixels.length];
            for (int pass = 0; pass < 3; pass++) {
                boxBlur(pixels, buffer, width, height, box, true);
                boxBlur(buffer, pixels, width, height, box, false);
            }

            Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            output.setPixels(pixels, 0, width, 0, 0, width, height);
            if (small != image)
                small.recycle();
            return output;
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * One box blur of radius r along rows (horizontal) or columns, from src into dst. Edges
     * repeat the border pixel.
     */
    private static void boxBlur(int[] src, int[] dst, int width, int height, int r, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int window = r * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int a = 0, red = 0, green = 0, blue = 0;
            for (int i = -r; i <= r; i++) {
                int c = src[index(line, clamp(i, length), width, horizontal)];
                a += c >>> 24;
                red += (c >> 16) & 0xff;
                green += (c >> 8) & 0xff;
                blue += c & 0xff;
            }
            for (int i = 0; i < length; i++) {
                dst[index(line, i, width, horizontal)] =
                        ((a / window) << 24) | ((red / window) << 16) | ((green / window) << 8) | (blue / window);
                int out = src[index(line, clamp(i - r, length), width, horizontal)];
                int in = src[index(line, clamp(i + r + 1, length), width, horizontal)];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                green += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                blue += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    private static int index(int line, int i, int width, boolean horizontal) {
        return horizontal ? line * width + i : i * width + line;
    }
}
