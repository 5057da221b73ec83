package ag.common.widget;

import ag.a24h.common.Common;
import ag.common.models.JObject;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayout counterpart of RelativeBaseLayout: passes focus and key-down events to its owner.
 */
public class FrameBaseLayout extends FrameLayout implements Common {

    public FrameBaseLayout(Context context) {
        super(context);
    }

    public FrameBaseLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FrameBaseLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Common owner = null;
    private boolean offering = false;


    @Override
    public void call(String name, long id, JObject data) {

    }


    /**
     * Обновление фокуса
     */
    @Override
    public boolean focus() {
        // Without an owner, reports that focus was not taken.
        boolean bRes = false;
        if (owner != null)
            bRes = owner.focus();
        return bRes;
    }

    @Override
    public View getMainView() {
        return this;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are offered to the owner. Other actions get default handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);

        boolean bRes = false;
        // A dialog owner dispatches through its window back to this layout: the key is then not
        // offered to the owner a second time.
        if (owner != null && !offering) {
            offering = true;
            try {
                bRes = owner.dispatchKeyEvent(event);
            } finally {
                offering = false;
            }
        }
        // Default dispatch runs only when the owner did not consume the event.
        return (bRes || super.dispatchKeyEvent(event));
    }
}
