/*
 * Shows a payment-form screen with background, title, how-to-use text and a close button, all read
 * from the PayForms object. setPayForms must be called before the window is created, because
 * onCreate() reads it without a null check. The setters return the dialog so they can be chained.
 * show() records a metrics page, and focus or clicks on the button are logged only while that page
 * is still current.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayForms;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.EventDialog;
import ag.counters.Metrics;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class PayInfoDialog extends EventDialog {
        private static final String TAG = "PayInfoDialog";
        /**
         * Used both as the metrics page name and as the guard that button events are logged only
         * on this page.
         */
        private final String key = "settings_payment_qrcode";

        protected TextView infoText;
        protected TextView amount;
        protected TextView info;
        protected ImageView bg;
        protected TextView title;
        protected TextView packet;
        protected TextView period;
        protected Packet purchase;
        protected float price;
        protected PayForms payForms;
        protected Button extButton;

        protected boolean checkBalance = true;

        public PayInfoDialog setPayForms(PayForms payForms) {
            this.payForms = payForms;
            return this;
        }

        public PayInfoDialog setPrice(float price) {
            this.price = price;
            return this;
        }

        public PayInfoDialog setCheckBalance(boolean checkBalance) {
            this.checkBalance = checkBalance;
            return this;
        }

        public PayInfoDialog setPurchase(Packet purc){
            this.purchase = purc;
            return this;
        }

        public PayInfoDialog(EventsActivity activity) {
            super(activity);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_pay_info);
            initWindow();
            title = findViewById(R.id.title);
            bg = findViewById(R.id.bg);

            String b = payForms.getBackground(1280,720);
            Log.i(TAG, "background: "+ b);
            // An empty URL skips the Picasso load, so the layout's own background stays.
            if (!b.isEmpty())
                Picasso.get().load(b).into(bg);

            title.setText(payForms.title);

            infoText = findViewById(R.id.info);
            infoText.setText(payForms.howToUse);

            extButton = findViewById(R.id.btnExit);
            // The button keeps its layout label unless the form supplies non-empty text.
            if (payForms.buttonText != null && !payForms.buttonText.isEmpty())
                extButton.setText(payForms.buttonText);

            extButton.setOnFocusChangeListener((view, b1) -> {
                // Logged only when the button gains focus, not when it loses it.
                if (b1 && key.equals(Metrics.getCurrentPage()))
                    Metrics.event("focus_cancel");
            });

            extButton.setOnClickListener(view -> {
                if (key.equals(Metrics.getCurrentPage()))
                    Metrics.event("click_cancel");
                cancel();
            });
        }

        @Override
        public void show() {
            Metrics.pageIndex(key);
            super.show();
        }
    }
