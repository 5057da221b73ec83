package ag.a24h.settings2;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayForms;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.PhoneDialog;
import ag.common.data.DataObject;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import es.dmoral.toasty.Toasty;

/**
 * Settings pages 302, 331 and 342: payment of "price" with the phone form ("payForms" of the
 * intent) in the phone payment dialog, after the money PIN when parental control asks for it.
 * Only a transaction the server reports complete counts as paid; then the "packet" of the intent,
 * if any, is subscribed and the result carries pay_state (1 subscribed, 2 not). Closing the
 * dialog unpaid closes the page.
 */
public class PaymentPhoneFragment extends Base24hFragment {
    private static final String TAG = "PaymentPhoneFragment";

    protected PayForms payForms;
    protected float price = 0f;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The page itself is empty; the payment dialog covers the screen.
        mMainView = new FrameLayout(inflater.getContext());
        if (getActivity() != null) {
            getActivity().setResult(ActivityResult.hide_dialog.index());
            Intent intent = getActivity().getIntent();
            price = Math.round(intent.getFloatExtra("price", 0) * 100) / 100f;
            payForms = (PayForms) intent.getSerializableExtra("payForms");
            Log.i(TAG, "price: " + price);
            new Handler().postDelayed(this::start, 100);
        }
        return mMainView;
    }

    protected void start() {
        if (getActivity() == null || getActivity().isFinishing())
            return;
        if (!Users.allowPayment() || price <= 0) {
            getActivity().finish();
            return;
        }
        checkAccess();
    }

    /**
     * The money PIN first when parental control protects payments.
     */
    protected void checkAccess() {
        if (!ParentalSettings.payAccess()) {
            pay();
            return;
        }
        ParentControl.parentControlCheck(false, "money_password_dialog",
                WinTools.getString(R.string.pincode_access_money_description), new ParentControlCallback() {
                    @Override
                    public void success() {
                        pay();
                    }

                    @Override
                    public void cancel() {
                        if (getActivity() != null)
                            getActivity().finish();
                    }
                });
    }

    /**
     * The form the payment dialog uses.
     */
    protected PayForms payForm() {
        return payForms;
    }

    protected void pay() {
        PayForms form = payForm();
        if (!(getActivity() instanceof EventsActivity) || form == null) {
            if (getActivity() != null)
                getActivity().finish();
            return;
        }
        PhoneDialog dialog = new PhoneDialog((EventsActivity) getActivity()).setPayForms(form).setPrice(price);
        dialog.show();
        dialog.setOnDismissListener(d -> {
            if (dialog.isPaymentComplete())
                paid();
            else if (getActivity() != null)
                getActivity().finish();
        });
    }

    /**
     * Subscribes the packet (or the packets of a bundle) now paid for, then closes the page.
     */
    protected void paid() {
        if (getActivity() == null)
            return;
        Metrics.event("pay_ok", 0);
        DataObject packet = (DataObject) getActivity().getIntent().getSerializableExtra("packet");
        if (packet == null) {
            getActivity().finish();
            return;
        }
        Packet[] packets = packet instanceof QuickPackets ? ((QuickPackets) packet).packets : new Packet[]{(Packet) packet};
        Intent result = new Intent();
        Users.subscribes(packets, new Subscription.Loader() {
            @Override
            public void onLoad(Subscription[] subscriptions) {
                result.putExtra("pay_state", 1);
                finish(result);
            }

            @Override
            public void onError(int code, Message message) {
                result.putExtra("pay_state", 2);
                if (getActivity() != null && message != null && message.error != null)
                    Toasty.info(getActivity(), message.error.message).show();
                finish(result);
            }
        });
    }

    private void finish(Intent result) {
        if (getActivity() != null) {
            getActivity().setResult(ActivityResult.hide_dialog.index(), result);
            getActivity().finish();
        }
    }
}
