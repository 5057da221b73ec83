package ag.system;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import io.github.inflationx.viewpump.InflateResult;
import io.github.inflationx.viewpump.ViewPump;

import java.io.IOException;
import java.util.Arrays;

/**
 * The app fonts. init loads the text face from the assets (falling back to the system face when
 * the asset is missing) and installs a ViewPump interceptor that gives every inflated TextView
 * that face, keeping its bold/italic style. The getters serve views that set a face themselves.
 */
public class CalligraphyManger {
    private static final String TAG = CalligraphyManger.class.getSimpleName();
    private static final String FONT_DIR = "fonts3";
    private static final String FONT_REGULAR = FONT_DIR + "/euclidcirculara_regular.ttf";

    private static Typeface face;
    private static Typeface faceHead;
    private static Typeface faceFocus;
    private static Typeface faceMono;
    private static boolean init = false;

    /**
     * Safe to call more than once and from any thread; only the first call does the work.
     */
    public static synchronized void init(Context context) {
        if (init)
            return;
        init = true;
        Typeface regular = loadAsset(context, FONT_REGULAR);
        face = regular != null ? regular : Typeface.DEFAULT;
        faceHead = Typeface.create(face, Typeface.BOLD);
        faceFocus = Typeface.create(face, Typeface.BOLD);
        faceMono = Typeface.MONOSPACE;
        if (regular != null) {
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(chain -> {
                        InflateResult result = chain.proceed(chain.request());
                        View view = result.view();
                        if (view instanceof TextView) {
                            TextView textView = (TextView) view;
                            Typeface current = textView.getTypeface();
                            int style = current == null ? Typeface.NORMAL : current.getStyle();
                            textView.setTypeface(Typeface.create(regular, style));
                        }
                        return result;
                    })
                    .build());
        }
        Log.i(TAG, "init: asset font " + (regular != null));
    }

    private static Typeface loadAsset(Context context, String path) {
        try {
            String[] names = context.getAssets().list(FONT_DIR);
            if (names == null || !Arrays.asList(names).contains(path.substring(FONT_DIR.length() + 1)))
                return null;
            return Typeface.createFromAsset(context.getAssets(), path);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Typeface getFace() {
        return face != null ? face : Typeface.DEFAULT;
    }

    public static Typeface getFaceHead() {
        return faceHead != null ? faceHead : Typeface.DEFAULT_BOLD;
    }

    public static Typeface getFaceFocus() {
        return faceFocus != null ? faceFocus : Typeface.DEFAULT_BOLD;
    }

    public static Typeface getFaceMono() {
        return faceMono != null ? faceMono : Typeface.MONOSPACE;
    }
}
