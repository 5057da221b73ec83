package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.v3.Purchase;
import ag.a24h.api.widget.Button;
import ag.a24h.common.EventsHandler;
import ag.a24h.tools.Constants;
import ag.common.models.JObject;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

/**
 * Lets the user pick one of the billing periods of a purchase. After the dialog is closed,
 * getCancel() tells whether it was cancelled and getPurchasePeriod() gives the chosen period.
 * Nothing is bought here: the caller goes on with the choice.
 */
public class PeriodDialog extends ConfirmListDialog {

    protected JObject[] purchasesTypes = new JObject[0];
    protected JObject purchasePeriod;
    /**
     * Metrics page indexed when the dialog is shown; none when not set.
     */
    protected String keyPage;

    public PeriodDialog(EventsHandler handler) {
        super(handler);
        HashMap<Integer, String> maps = new HashMap<>();
        maps.put(R.id.title, WinTools.getString(R.string.pay_title));
        maps.put(R.id.description, "");
        setMaps(maps);
        setConfirmAction(new ConfirmListActionAccept() {
            @Override
            public void onAccept(Button action) {
                // Button ids are the positions in purchasesTypes (ConfirmListDialog renumbers
                // them).
                int index = (int) action.getId();
                if (index >= 0 && index < purchasesTypes.length)
                    purchasePeriod = purchasesTypes[index];
            }
        });
    }

    public void setKeyPage(String keyPage) {
        this.keyPage = keyPage;
    }

    /**
     * One button per period, in the given order. Must be called before show().
     */
    public void setPurchasesTypes(JObject[] purchasesTypes) {
        this.purchasesTypes = purchasesTypes == null ? new JObject[0] : purchasesTypes;
        Button[] buttons = new Button[this.purchasesTypes.length];
        for (int i = 0; i < buttons.length; i++) {
            Button button = new Button();
            button.title = title(this.purchasesTypes[i]);
            button.action = "period";
            buttons[i] = button;
        }
        setButtons(buttons);
    }

    /**
     * "period for amount" of the type the period offers; the period's own texts otherwise.
     */
    protected String title(JObject obj) {
        if (obj instanceof Purchase.PurchasePeriod) {
            Purchase.PurchasePeriod period = (Purchase.PurchasePeriod) obj;
            Purchase.PurchasePeriod.PurchasesType type = period.get();
            if (type != null && type.periodHuman != null)
                return WinTools.getContext().getString(R.string.settings_pay_period_many,
                        type.periodHuman.timeString(), Constants.amount(type.amount));
            if (period.description != null && !period.description.isEmpty())
                return period.description;
            if (period.period != null)
                return period.period;
        }
        return "";
    }

    /**
     * Puts the first focus on the period that offers the purchase type with this id (the user's
     * current one). Must be called after setPurchasesTypes and before show().
     */
    public void setSelectId(long id) {
        for (int i = 0; i < purchasesTypes.length; i++) {
            if (!(purchasesTypes[i] instanceof Purchase.PurchasePeriod))
                continue;
            Purchase.PurchasePeriod.PurchasesType[] types = ((Purchase.PurchasePeriod) purchasesTypes[i]).purchasesType;
            if (types == null)
                continue;
            for (Purchase.PurchasePeriod.PurchasesType type : types) {
                if (type != null && type.getId() == id) {
                    startFocus = i;
                    return;
                }
            }
        }
    }

    public boolean getCancel() {
        return isCancel();
    }

    /**
     * The chosen period, or null when none was chosen.
     */
    public JObject getPurchasePeriod() {
        return purchasePeriod;
    }

    @Override
    public void show() {
        if (keyPage != null && !keyPage.equals(Metrics.getCurrentPage()))
            Metrics.pageIndex(keyPage);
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
