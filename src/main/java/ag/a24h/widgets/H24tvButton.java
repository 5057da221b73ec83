package ag.a24h.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The app's text button (support check, speed test, SMS send). A D-pad UI needs it focusable.
 */
public class H24tvButton extends AppCompatButton {

    public H24tvButton(Context context) {
        super(context);
        setFocusable(true);
    }

    public H24tvButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }

    public H24tvButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
    }
}
