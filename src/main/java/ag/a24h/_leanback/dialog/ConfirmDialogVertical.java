/*
 * Once the parent dialog has set up its views, this turns the dialog's button row into a vertical
 * column centred horizontally. Each button is then stretched to the column's width.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsHandler;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * ConfirmDialog with its buttons stacked one above the other, for long button texts.
 */
public class ConfirmDialogVertical extends ConfirmDialog {

    public ConfirmDialogVertical(EventsHandler handler) {
        super(handler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View buttons = findViewById(R.id.buttons);
        // When the buttons view is missing or is not a LinearLayout, the buttons are left as the
        // parent laid them out.
        if (buttons instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) buttons;
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                ViewGroup.LayoutParams params = child.getLayoutParams();
                // A child without layout params is skipped. Any other child is widened to
                // MATCH_PARENT, so the stacked buttons share one width.
                if (params != null) {
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    child.setLayoutParams(params);
                }
            }
        }
    }
}
