/*
 * Collects a positive money amount typed on an on-screen keyboard whose keys arrive as inputKey
 * events. onEvent adds or removes one character at a time and keeps the new text only if it parses
 * and stays under the length limit. showValue then redraws it and enables the next button only for
 * a value above zero. Next dismisses and exit cancels; callers read isCancel and then getValue or
 * getValueFloat. dismiss, which Dialog.cancel also reaches, removes the keyboard fragment from the
 * activity.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.common.EventsActivity;
import ag.a24h.widgets.keyboard.KeyView;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class AmountDialog extends EventDialog {
    private static final String TAG = AmountDialog.class.getSimpleName();

    protected TextView currency;
    protected ImageView currencyImage;
    protected Button btnExit, btnNext;

    /**
     * Set by cancel and by the exit button, and reset by show, so it describes only the latest
     * showing.
     */
    protected boolean cancel = false;
    /**
     * The length check is strictly less-than, so integer input allows at most 5 characters and
     * fraction input, with a limit of 8, at most 7.
     */
    protected int maxLenValue = 6;
    protected boolean fractionMoney = false;
    protected String value = "";

    public AmountDialog(final EventsActivity activity) {
        super(activity);
    }

    public boolean isCancel() {
        return cancel;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_amount);

        fractionMoney = getContext().getResources().getBoolean(R.bool.fraction_money);
        Log.i(TAG, "fractionMoney: " + fractionMoney);
        currency = findViewById(R.id.currency);
        currencyImage = findViewById(R.id.currency_image);
        // The currency image is used when the network or its currency is missing, or when the
        // currency name is the ruble sign; any other name is shown as text.
        if (Users.network == null || Users.network.currency == null || "₽".equals(Users.network.currency.utfNAME)) {
            Log.i(TAG, "currency: image ");
            currency.setVisibility(View.GONE);
            currencyImage.setVisibility(View.VISIBLE);
        } else {
            Log.i(TAG, "currency: " + Users.network.currency.utfNAME);
            currency.setText(Users.network.currency.utfNAME);
            currencyImage.setVisibility(View.GONE);
        }

        if (fractionMoney) maxLenValue = 8;
        final Window window = this.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }
        btnExit = findViewById(R.id.btnExit);
        btnNext = findViewById(R.id.btnNext);
        // Focus and click metrics in these listeners are sent only while the current metrics page
        // is the one show registers.
        btnExit.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus && "settings_payment_balance_start".equals(Metrics.getCurrentPage())) Metrics.event("focus_cancel");
        });
        btnExit.setOnClickListener(v -> {
            if("settings_payment_balance_start".equals(Metrics.getCurrentPage())) Metrics.event("click_cancel");
            cancel = true;
            this.cancel();
        });
        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus && "settings_payment_balance_start".equals(Metrics.getCurrentPage())) Metrics.event("focus_next");
            }
        });
        btnNext.setOnClickListener(v -> {
            if("settings_payment_balance_start".equals(Metrics.getCurrentPage())) Metrics.event("click_next");
            this.dismiss();
        });

        showValue();
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns 0 when value does not parse, including the empty string before any key is typed.
     */
    public Float getValueFloat() {
        try {
            return Float.parseFloat(value);

        } catch (final NumberFormatException e) {
            e.printStackTrace();
            return 0f;
        }
    }

    @Override
    protected void onEvent(final String event, final long sourceId, final Intent intent) {
        super.onEvent(event, sourceId, intent);
        if ("inputKey".equals(event)) {
            final KeyView code = (KeyView) intent.getSerializableExtra("obj");
            if (null != code) {
                // Delete drops the last character and does nothing on empty input.
                if (code.code == KeyEvent.KEYCODE_DEL) {
                    if (value.length() > 0)
                        value = value.substring(0, value.length() - 1);
                } else {
                    // A comma key press is ignored once its character is already in the value.
                    if (code.code == KeyEvent.KEYCODE_COMMA && value.contains(code.showValue()))
                        return;
                    String tmp = value + code.showValue();
                    if (tmp.length() < maxLenValue) {
                        // Fraction mode formats tmp with two decimals and rejects it if that text
                        // comes out shorter, which caps decimals at two: "12.3" becomes "12.30"
                        // and is kept, while "12.345" becomes "12.35" and is dropped. Text that
                        // fails to parse is dropped too.
                        if (fractionMoney) {
                            try {
                                String t = String.format("%.2f", Float.valueOf(Float.parseFloat(tmp)));
                                if (t.length() >= tmp.length())
                                    value = tmp;
                            } catch (final NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Integer mode keeps tmp only if parsing and printing it back keeps
                            // its length, which rejects leading zeros. From "0", typing 5 gives
                            // "05", printed as "5", so that key is dropped.
                            try {
                                int currentValue = Integer.parseInt(tmp);
                                String t = String.valueOf(currentValue);
                                if (t.length() >= tmp.length())
                                    value = tmp;
                            } catch (final NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    } else Log.i(TAG, "skip: " + maxLenValue);
                    // Sent for every non-delete key, whether or not the character was accepted.
                    Metrics.eventUnique("add_char");
                }
                showValue();
            }
        }
    }

    protected void showValue() {
        ((TextView) findViewById(R.id.value)).setText(value);
        // Next is enabled and focusable only for a non-empty value above zero, so "0" leaves it
        // off.
        btnNext.setEnabled(value.length() > 0 && Float.parseFloat(value) > 0);
        btnNext.setFocusable(value.length() > 0 && Float.parseFloat(value) > 0);
        findViewById(R.id.placeholder).setVisibility(value.length() > 0 ? View.GONE : View.VISIBLE);
        Log.i(TAG, "value:" + this.value);
    }

    public void show() {
        // Registers the page that the metric checks compare against and clears cancel, before the
        // base show runs onCreate on first display.
        Metrics.pageIndex("settings_payment_balance_start");
        cancel = false;
        super.show();
    }

    @Override
    public void cancel() {
        cancel = true;
        super.cancel();
    }

    @Override
    public void dismiss() {
        // Removes the keyboard fragment from the activity before closing. commitAllowingStateLoss
        // lets this run even after the activity's state was saved.
        if (getActivity() != null) {
            final FragmentManager manager = ((EventsActivity) getActivity()).getSupportFragmentManager();
            final Fragment fragment = manager.findFragmentById(R.id.keyboard);
            if (fragment != null) {
                final FragmentTransaction fragmentTransaction = manager.beginTransaction();
                fragmentTransaction.remove(fragment);
                fragmentTransaction.commitAllowingStateLoss();
                Log.i(TAG, "pay fragmentTransaction");
            }
        }
        super.dismiss();
    }

}
