/*
 * Reads the code and the check result from the intent, shows the confirmation text and waits for
 * OK. activate sends the code, guarded by the sending flag, and on the server's answer starts the
 * next settings page and finishes this one, so Back from that page does not come back here.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.PromoKeys;
import ag.a24h.common.Base24hFragment;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Settings page 401: a checked promo code that needs the user's consent. It shows the
 * confirmation text of the check ("obj" of the intent); OK activates the code ("value") and goes
 * on to the success page (411) or the failure page (412), Back leaves it unused.
 */
public class PromocodeConfirmFragment extends Base24hFragment {
    /**
     * Stays empty when the intent carries no value, and then OK does nothing.
     */
    private String value = "";
    /**
     * Set while the activation request is out, so repeated OK presses send only one request.
     */
    private boolean sending = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings_text_view, container, false);
        init();

        TextView text = mMainView.findViewById(R.id.agreements);
        if (getActivity() != null) {
            Intent intent = getActivity().getIntent();
            if (intent.getStringExtra("value") != null)
                value = intent.getStringExtra("value");
            PromoKeys.PromoKeysCheckResult key = (PromoKeys.PromoKeysCheckResult) intent.getSerializableExtra("obj");
            if (key != null && key.confirmation_text != null)
                text.setText(Html.fromHtml(key.confirmation_text));
        }

        Button ok = mMainView.findViewById(R.id.settings_ok);
        ok.setText(R.string.dialog_ok);
        ok.setOnClickListener(v -> activate());
        ok.requestFocus();
        return mMainView;
    }

    private void activate() {
        if (sending || value.isEmpty())
            return;
        sending = true;
        Metrics.event("promo_code_confirm");
        // The code is sent in upper case, so abc12 goes out as ABC12.
        PromoKeys.active(value.toUpperCase(), new PromoKeys.PromoKeysResult.Result() {
            @Override
            public void onLoad(PromoKeys.PromoKeysResult result) {
                sending = false;
                if (getActivity() == null)
                    return;
                Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
                // key_id is added only when the answer has a promo_key.
                if (result.promo_key != null)
                    intent.putExtra("key_id", result.promo_key.id);
                intent.putExtra("page", 411);
                intent.putExtra("obj", result);
                // The success page gets the activation result as obj and the code as value.
                intent.putExtra("value", value);
                getActivity().startActivityForResult(intent, 1);
                getActivity().finish();
            }

            @Override
            public void onError(int code, Message message) {
                sending = false;
                if (getActivity() == null)
                    return;
                Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
                intent.putExtra("page", 412);
                // The failure page reads this message to show the server's reason.
                intent.putExtra("message", message);
                getActivity().startActivityForResult(intent, 1);
                getActivity().finish();
            }
        });
    }
}
