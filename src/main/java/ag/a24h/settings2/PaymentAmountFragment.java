package ag.a24h.settings2;

import ag.a24h.api.billing.PayForms;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.AmountDialog;
import ag.common.data.DataObject;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Settings pages 301 and 310: the amount of a balance top-up, asked with the amount dialog. The
 * amount then goes to the page of the chosen way to pay ("payForms" of the intent): the saved card
 * (304) without a form, the phone (302, 342 with a packet) or the card form (303, 343 with a
 * packet). Cancelling the amount closes the page.
 */
public class PaymentAmountFragment extends Base24hFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The page itself is empty; the amount dialog covers the screen.
        mMainView = new FrameLayout(inflater.getContext());
        new Handler().postDelayed(this::askAmount, 100);
        return mMainView;
    }

    private void askAmount() {
        if (!(getActivity() instanceof EventsActivity) || getActivity().isFinishing())
            return;
        AmountDialog amountDialog = new AmountDialog((EventsActivity) getActivity());
        amountDialog.show();
        amountDialog.setOnDismissListener(dialog -> {
            if (getActivity() == null)
                return;
            if (amountDialog.isCancel() || amountDialog.getValueFloat() <= 0)
                getActivity().finish();
            else
                startPay(amountDialog.getValueFloat());
        });
    }

    /**
     * The payment page's result reaches Settings2Activity, which hands it back and closes this
     * page.
     */
    private void startPay(float price) {
        Intent current = getActivity().getIntent();
        PayForms payForms = (PayForms) current.getSerializableExtra("payForms");
        DataObject packet = (DataObject) current.getSerializableExtra("packet");

        Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
        intent.putExtra("price", price);
        intent.putExtra("packet", packet);
        intent.putExtra("payForms", payForms);
        intent.putExtra("payment_subscribe", current.getBooleanExtra("payment_subscribe", false));
        if (payForms == null)
            intent.putExtra("page", 304);
        else if (payForms.hasPhone())
            intent.putExtra("page", packet == null ? 302 : 342);
        else
            intent.putExtra("page", packet == null ? 303 : 343);
        getActivity().startActivityForResult(intent, 1);
    }
}
