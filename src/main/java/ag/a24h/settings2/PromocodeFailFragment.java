/*
 * Shows a fixed refusal text, replaced by the server's message when the intent carries a non-empty
 * one, and offers a retry that opens the entry page and finishes this one.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.common.Base24hFragment;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Settings page 412: a promo code refused. It shows the server's reason ("message" of the
 * intent); the button goes back to the promo code entry (page 4), Back closes.
 */
public class PromocodeFailFragment extends Base24hFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings_text_view, container, false);
        init();

        TextView text = mMainView.findViewById(R.id.agreements);
        // The default text stays when the message is missing or its text is null or empty.
        text.setText(R.string.error_promo_code);
        if (getActivity() != null) {
            Message message = (Message) getActivity().getIntent().getSerializableExtra("message");
            if (message != null && message.getMessage() != null && !message.getMessage().isEmpty())
                text.setText(message.getMessage());
        }

        Button retry = mMainView.findViewById(R.id.settings_ok);
        retry.setText(R.string.payment_error_continue);
        retry.setOnClickListener(v -> {
            Metrics.event("click_retry", 0L);
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
                intent.putExtra("page", 4);
                getActivity().startActivityForResult(intent, 1);
                // Finishing here means Back from the entry page does not return to this refusal.
                getActivity().finish();
            }
        });
        retry.requestFocus();
        return mMainView;
    }
}
