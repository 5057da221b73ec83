package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.PayForms;
import ag.a24h.dialog.DialogTools;

import android.app.Dialog;

/**
 * Settings pages 304 and 305: payment of "price" with the bank card saved on the account. It is
 * the phone payment page on the saved-card form, which the payment dialog pays at once with the
 * first card. Without a saved card the page says so and closes.
 */
public class PaymentLinkedCardFragment extends PaymentPhoneFragment {

    @Override
    protected void checkAccess() {
        Users.Card.load(new Users.Card.CardLoad() {
            @Override
            public void onLoad(Users.Card[] cards) {
                checkCard();
            }

            @Override
            public void onError(int code, Message error) {
                checkCard();
            }
        });
    }

    private void checkCard() {
        if (getActivity() == null)
            return;
        if (Users.cards == null || Users.cards.length == 0) {
            Dialog alert = DialogTools.alert(getString(R.string.payment_error_title),
                    getString(R.string.payment_error_message), (dialog, which) -> {
                        if (getActivity() != null)
                            getActivity().finish();
                    });
            if (alert == null)
                getActivity().finish();
            return;
        }
        super.checkAccess();
    }

    @Override
    protected PayForms payForm() {
        PayForms card = new PayForms();
        card.id = "saved_card";
        card.title = getString(R.string.settings_save_card);
        card.payforms = new PayForms.PayForm[]{new PayForms.PayForm()};
        card.payforms[0].shortname = "saved_card";
        return card;
    }
}
