// Stand-in for the Toasty library (es.dmoral.toasty), which no registry serves: the calls the app makes
// (info, error, Config) show a plain android.widget.Toast with the text; the Config's typeface and text
// size are applied where the platform still lets a toast's text view be reached.
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class Toasty {

    private static Typeface currentTypeface = null;
    private static int textSize = -1;

    public static Toast info(Context context, CharSequence message) {
        return info(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast info(Context context, int message, int duration) {
        return info(context, context.getString(message), duration);
    }

    public static Toast info(Context context, CharSequence message, int duration) {
        return make(context, message, duration);
    }

    public static Toast error(Context context, CharSequence message) {
        return error(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return make(context, message, duration);
    }

    private static Toast make(Context context, CharSequence message, int duration) {
        Toast toast = Toast.makeText(context, message, duration);
        // Text toasts have no view from API 30 on; older platforms still let the text be styled.
        View view = toast.getView();
        if (view != null) {
            TextView text = view.findViewById(android.R.id.message);
            if (text != null) {
                if (currentTypeface != null)
                    text.setTypeface(currentTypeface);
                if (textSize > 0)
                    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }
        }
        return toast;
    }

    public static class Config {
        private Typeface typeface = Toasty.currentTypeface;
        private int textSize = Toasty.textSize;

        private Config() {
        }

        public static Config getInstance() {
            return new Config();
        }

        public Config setToastTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Config setTextSize(int sizeInSp) {
            this.textSize = sizeInSp;
            return this;
        }

        // These toasts show no icon, so there is nothing to tint.
        public Config tintIcon(boolean tintIcon) {
            return this;
        }

        public void apply() {
            Toasty.currentTypeface = typeface;
            Toasty.textSize = textSize;
        }
    }
}
