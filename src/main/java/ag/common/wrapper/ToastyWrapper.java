/*
 * Sets Toasty's global style. It first tries to load a custom font from assets with a scaled 12
 * text size. It then separately turns on icon tinting and sets the scaled size again, so a missing
 * font or failed font setup still leaves tint and size applied. Linkage errors from the library
 * are logged and never thrown.
 */
package ag.common.wrapper;

import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.graphics.Typeface;

import es.dmoral.toasty.Toasty;

public class ToastyWrapper extends Wrapper {
    private static final String TAG = ToastyWrapper.class.getCanonicalName();

    public static void init() {
        try {
            try {
                Typeface typeface = Typeface.createFromAsset(WinTools.getContext().getAssets(), "fonts3/euclidcirculara_regular.ttf");
                Toasty.Config.getInstance()
                        .setToastTypeface(typeface)
                        .setTextSize(GlobalVar.scaleVal(12))
                        .apply();
            } catch (NoSuchMethodError | Exception e) {
                e.printStackTrace();
            }
            // Runs even when the font step fails, which is why the text size is set here too.
            Toasty.Config.getInstance()
                    .tintIcon(true)
                    .setTextSize(GlobalVar.scaleVal(12))
                    .apply();
        } catch (NoSuchFieldError | NoSuchMethodError |
                VerifyError  | NoClassDefFoundError  | ClassCircularityError  e ) {
            e.printStackTrace();
        }
    }

}
