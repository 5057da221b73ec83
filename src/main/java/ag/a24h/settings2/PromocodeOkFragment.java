/*
 * Shows a fixed success text, replaced by the activation result's description as HTML when it is
 * present and not empty, with an OK button that closes the page. At the same time it starts the
 * global payment data load.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.PromoKeys;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.counters.Metrics;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Settings page 411: a promo code activated. It shows what the code gave ("obj" of the intent,
 * the activation result) and reloads the payment data, since the subscriptions changed.
 */
public class PromocodeOkFragment extends Base24hFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings_text_view, container, false);
        init();

        TextView text = mMainView.findViewById(R.id.agreements);
        // The default text stays when the result or its description is missing or empty.
        text.setText(R.string.ok_promo_code);
        if (getActivity() != null) {
            PromoKeys.PromoKeysResult result = (PromoKeys.PromoKeysResult) getActivity().getIntent().getSerializableExtra("obj");
            if (result != null && result.description != null && !result.description.isEmpty())
                text.setText(Html.fromHtml(result.description));
        }

        Button ok = mMainView.findViewById(R.id.settings_ok);
        ok.setText(R.string.dialog_ok);
        ok.setOnClickListener(v -> {
            Metrics.event("click_ok", 0L);
            if (getActivity() != null)
                getActivity().finish();
        });
        ok.requestFocus();

        // All three callbacks are empty: the page does not wait for the load, and neither its
        // progress nor its errors are shown here.
        GlobalDataLoader.getInstance().start(DataLoader.TaskType.payment, new DataLoader.Loader() {
            @Override
            public void onLoad() {
            }

            @Override
            public void onError(int errorCode, Message message) {
            }

            @Override
            public void onInfo(String message) {
            }
        });
        return mMainView;
    }
}
