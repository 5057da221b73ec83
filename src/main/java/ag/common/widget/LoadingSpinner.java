package ag.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The round "loading" indicator of the payment and subscription screens; callers only show and
 * hide it. It always spins (indeterminate).
 */
public class LoadingSpinner extends ProgressBar {

    public LoadingSpinner(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public LoadingSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    public LoadingSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(true);
    }
}
