package ag.a24h._leanback.dialog.billing;

import ag.a24h.R;
import ag.a24h._leanback.dialog.ConfirmListDialog;
import ag.a24h.api.billing.PayForms;
import ag.a24h.api.widget.Button;
import ag.a24h.common.EventsHandler;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

/**
 * Lets the user pick one of several pay forms. After the dialog is closed, isCancel() tells
 * whether it was cancelled and getSelect() gives the chosen form; the caller then pays with it.
 */
public class PaySystemDialog extends ConfirmListDialog {

    protected PayForms[] payForms = new PayForms[0];
    protected PayForms select;

    public PaySystemDialog(EventsHandler handler) {
        super(handler);
        HashMap<Integer, String> maps = new HashMap<>();
        maps.put(R.id.title, WinTools.getString(R.string.settings_payment_system_title));
        maps.put(R.id.description, "");
        setMaps(maps);
        setConfirmAction(new ConfirmListActionAccept() {
            @Override
            public void onAccept(Button action) {
                // Button ids are the positions in payForms.
                int index = (int) action.getId();
                if (index >= 0 && index < payForms.length)
                    select = payForms[index];
            }
        });
    }

    /**
     * One button per form, titled by the form. Must be called before show().
     */
    public void setPayForms(PayForms[] payForms) {
        this.payForms = payForms == null ? new PayForms[0] : payForms;
        Button[] buttons = new Button[this.payForms.length];
        for (int i = 0; i < buttons.length; i++) {
            Button button = new Button();
            button.title = this.payForms[i].title;
            // The metrics of the list report the form by its id.
            button.action = this.payForms[i].id;
            buttons[i] = button;
        }
        setButtons(buttons);
    }

    /**
     * The chosen form, or null when none was chosen.
     */
    public PayForms getSelect() {
        return select;
    }

    @Override
    public void show() {
        Metrics.pageIndex("pay_systems");
        super.show();
    }

    /**
     * The list is a fragment of the activity (inflated from the dialog layout); it is removed
     * with the dialog, or the next list dialog could not inflate its own.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (valueList != null && getActivity() != null && getActivity().getActivity() instanceof FragmentActivity)
            ((FragmentActivity) getActivity().getActivity()).getSupportFragmentManager()
                    .beginTransaction().remove(valueList).commitAllowingStateLoss();
    }
}
