/*
 * A confirm dialog that lists caller-supplied buttons in a VerticalGrid fragment, using its own
 * layout instead of fixed Ok/Cancel. setButtons must run before onCreate: it numbers the buttons
 * and picks the primary one as the starting selection, and onCreate sizes the grid from the button
 * count and then wires the listeners in setup. Clicking an item calls
 * ConfirmListAction.onAccept(button) and then dismiss, which also calls the argument-free onAccept
 * because isCancel is false. For this to work, confirmAction must implement ConfirmListAction.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.widget.Button;
import ag.a24h.common.EventsHandler;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

public class ConfirmListDialog extends ConfirmDialog {
    public interface ConfirmListAction extends BaseDialog.ConfirmAction {
        void onAccept(Button action);
        @Override
        void onCancel();
    }

    /**
     * Empty implementations, so a caller can subclass and override only the callbacks it needs.
     */
    public static class ConfirmListActionAccept implements ConfirmListAction {
        @Override
        public void onAccept(Button action) {}
        @Override
        public void onAccept() {}
        @Override
        public void onCancel() {}
    }

    protected VerticalGrid valueList;
    protected Button[] buttons;
    protected int startFocus = 0; // начальное значение фокусировки
    /**
     * Rewrites each passed button's id to its array index. The last primary button sets
     * startFocus, and 0 is used when none is primary. Example: [a, b(primary), c] gives ids 0, 1,
     * 2 and startFocus 1.
     */
    public void setButtons(Button[] buttons) {
        int id = 0;
        for (Button button : buttons) {
            if (button.isPrimary) {
                this.startFocus = id;
            }
            button.id = id++;
            Log.i(TAG, "button.id: "+ button.id);
        }
        this.buttons = buttons;
    }

    public ConfirmListDialog(EventsHandler handler) {
        super(handler);
        // The layout is swapped before onCreate inflates `res`.
        this.res = R.layout.dialog_confirm_list;
    }

    private static final String TAG = ConfirmListDialog.class.getSimpleName();
    private String page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        valueList = (VerticalGrid) ((FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.valueList);
        Log.i(TAG,"onCreate: "+this.buttons.length);
        // The grid height is one scaled 61-unit row per button, so 3 buttons give 3 *
        // scaleVal(61).
        valueList.getVerticalGridView().getLayoutParams().height = this.buttons.length * GlobalVar.scaleVal(61);
        page = Metrics.getCurrentPage();
        this.setup();
    }


    protected void setup() {
        if (this.valueList != null) {
            this.valueList.setOnItemViewSelectedListener((host, item, rowHolder, row) -> {
                if (item instanceof Button) {
                    Button button = (Button) item;
                    if (page.equals(Metrics.getCurrentPage()))
                        Metrics.event("focus_" + button.action);
                }
            });
            this.valueList.setOnItemViewClickedListener((host, item, rowHolder, row) -> {
                if (item instanceof Button && confirmAction != null) {
                    Button action = (Button) item;
                    if (page.equals(Metrics.getCurrentPage()))
                        Metrics.event("click_" + action.action);
                    ((ConfirmListAction) confirmAction).onAccept(action);
                    dismiss();
                }
            });
            ((DataObjectAdapter)this.valueList.getAdapter()).setData(this.buttons);
            Log.i(TAG,"startFocus:"+this.startFocus);
            // Puts the primary button, or the first one, under the selector when the list opens.
            this.valueList.setSelectedPositionQuick(this.startFocus);
        }
    }
}
