/*
 * Shows the payment card layout in its waiting state and drives a polling loop. onCreateView reads
 * the transaction id and price from the intent, then status asks the server and, for any state
 * other than complete or error, posts itself again after 5 seconds. The polling flag is the state
 * shared between the loop and the fragment's life: onDetach clears it, and status and its
 * callbacks check it, so no request or screen update follows once the fragment is detached. A
 * complete transaction leads to paid, which shows the result at once but sets the activity result
 * only when the subscription call answers.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.Subscription;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Settings pages 320 to 322: the progress of a started payment, the transaction
 * ("transaction_id" of the intent) asked every 5 seconds until the server reports it complete or
 * failed. A complete one subscribes the "packet" of the intent, if any, and the result carries
 * pay_state (1 subscribed, 2 not). Nothing here marks a payment as made.
 */
public class PaymentProcessFragment extends Base24hFragment {
    private static final String TAG = "PaymentProcessFragment";

    private String transactionId;
    private float price = 0f;
    private TextView message;
    /**
     * Cleared in onDetach; while it is false no new request is sent, and answers that arrive late
     * are dropped.
     */
    private boolean polling = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_payment_card, container, false);
        init();
        // The card payment layout is reused: the view wb is hidden and the progress and result
        // area shown, so the page only waits.
        mMainView.findViewById(R.id.wb).setVisibility(View.GONE);
        mMainView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        mMainView.findViewById(R.id.paymentResult).setVisibility(View.VISIBLE);
        message = mMainView.findViewById(R.id.messageText);
        mMainView.findViewById(R.id.settings_cancel).setOnClickListener(v -> {
            Metrics.event("press_ok", 0);
            if (getActivity() != null)
                getActivity().finish();
        });
        mMainView.findViewById(R.id.settings_cancel).requestFocus();

        if (getActivity() != null) {
            // A result code without data is set first, so closing the page before a subscription
            // answers still reports hide_dialog, with no pay_state.
            getActivity().setResult(ActivityResult.hide_dialog.index());
            Intent intent = getActivity().getIntent();
            transactionId = intent.getStringExtra("transaction_id");
            // Rounded to cents: 9.999 becomes 999.9, rounds to 1000 and gives 10.0.
            price = Math.round(intent.getFloatExtra("price", 0) * 100) / 100f;
        }
        // A missing or empty transaction id shows the failure at once and starts no polling.
        if (transactionId == null || transactionId.isEmpty())
            showError();
        else
            status();
        return mMainView;
    }

    @Override
    public void onDetach() {
        polling = false;
        super.onDetach();
    }

    private void status() {
        if (!polling)
            return;
        Users.Account.Transaction.info(transactionId, new Users.Account.Transaction.loadOne() {
            @Override
            public void onLoad(Users.Account.Transaction transaction) {
                if (!polling || getActivity() == null)
                    return;
                Log.i(TAG, "status: " + transaction.status);
                // A null status maps to the empty string, since a switch on a null String throws;
                // it then falls to the waiting branch and is asked again.
                switch (transaction.status == null ? "" : transaction.status) {
                    case "complete":
                        paid();
                        break;
                    case "error":
                        showError();
                        break;
                    default:
                        message.setText(getString(R.string.payment_card_message, transactionId));
                        // Any status other than complete or error keeps the loop going; complete
                        // and error end it because they post nothing.
                        new Handler().postDelayed(() -> status(), 5000);
                        break;
                }
            }

            @Override
            public void onError(int code, Message error) {
                // A failed request does not end the loop; it is tried again after the same 5
                // seconds while polling is on.
                GlobalVar.GlobalVars().error(error, 2);
                if (polling)
                    new Handler().postDelayed(() -> status(), 5000);
            }
        });
    }

    private void showResult(int image, String text) {
        mMainView.findViewById(R.id.progress).setVisibility(View.GONE);
        ImageView done = mMainView.findViewById(R.id.done);
        done.setVisibility(View.VISIBLE);
        // image is a drawable resource id; the callers pass R.drawable.done or R.drawable.warning.
        done.setImageDrawable(getResources().getDrawable(image));
        message.setText(text);
        mMainView.findViewById(R.id.settings_cancel).requestFocus();
    }

    private void showError() {
        Metrics.event("pay_error", 0);
        showResult(R.drawable.warning, getString(R.string.payment_phone_message_error));
    }

    private void paid() {
        Metrics.event("pay_ok", 0);
        showResult(R.drawable.done, getString(R.string.payment_phone_message_ok, PropertyWrapper.amount(price)));
        DataObject packet = (DataObject) getActivity().getIntent().getSerializableExtra("packet");
        // Without a packet only the success is shown, and the result set in onCreateView stays,
        // with no pay_state.
        if (packet == null)
            return;
        // A bundle subscribes each of its packets; a single packet is wrapped in a one-element
        // array.
        Packet[] packets = packet instanceof QuickPackets ? ((QuickPackets) packet).packets : new Packet[]{(Packet) packet};
        Intent result = new Intent();
        Users.subscribes(packets, new Subscription.Loader() {
            @Override
            public void onLoad(Subscription[] subscriptions) {
                result.putExtra("pay_state", 1);
                if (getActivity() != null)
                    getActivity().setResult(ActivityResult.hide_dialog.index(), result);
            }

            @Override
            public void onError(int code, Message error) {
                result.putExtra("pay_state", 2);
                if (getActivity() != null)
                    getActivity().setResult(ActivityResult.hide_dialog.index(), result);
                GlobalVar.GlobalVars().error(error, 2);
            }
        });
    }
}
