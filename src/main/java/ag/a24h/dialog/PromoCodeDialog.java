/*
 * Collects a promo code from an on-screen keyboard and submits it. Keyboard presses arrive as
 * "inputKey" events in onEvent, which appends or removes one entry of value and then calls
 * showValue to refresh the text, the Next button and the placeholder. Next sends the upper-cased
 * code through PromoKeys.active. On success the payment data is reloaded and an alert shows the
 * result description; on failure an alert shows the returned message. Either alert closes this
 * dialog when it is dismissed. Metrics events fire only while the current metrics page equals the
 * stat name of Settings2Activity.getPage(4), which show() makes the current page index.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.PromoKeys;
import ag.a24h.common.EventsActivity;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.widgets.keyboard.KeyView;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class PromoCodeDialog extends EventDialog {
    private static final String TAG = "AmountDialog";
    /**
     * Set to true only by the Exit button and reset by show(), so isCancel tells a caller whether
     * the user left through Exit or the dialog closed another way.
     */
    protected boolean cancel = false;
    protected Button btnNext;
    protected String value = "";
    /**
     * Makes "add_char" fire once per dialog instance, on the first appended key; nothing in this
     * class resets it.
     */
    protected boolean addChar = false;
    /**
     * Static, so every instance shares it; it is passed as the value of the "add_char" and
     * "promo_code_send_error" events.
     */
    protected static int index_start = 0;

    public PromoCodeDialog(final EventsActivity activity) {
        super(activity);
    }

    @Override
    public boolean isCancel() {
        return cancel;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_promo_code);
        final Window winTools = getWindow();
        if (winTools != null) {
            winTools.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            winTools.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }

        findViewById(R.id.btnExit).setOnClickListener(v -> {
            cancel = true;
            cancel();
        });

        findViewById(R.id.btnNext).setOnClickListener(v -> {
            sendPromoCode();
        });

        // This must be assigned before showValue runs, because showValue calls methods on btnNext.
        btnNext = findViewById(R.id.btnNext);
        showValue();
    }

    protected void sendPromoCode() {
        if(Settings2Activity.getPage(4).statName.equals(Metrics.getCurrentPage())) {
            Metrics.event("promo_code_send");
        }
        // The code is always sent upper-cased, so typing "abc12" submits "ABC12".
        PromoKeys.active(value.toUpperCase(), new PromoKeys.PromoKeysResult.Result() {
            @Override
            public void onLoad(PromoKeys.PromoKeysResult result) {
                if(Settings2Activity.getPage(4).statName.equals(Metrics.getCurrentPage())) {
                    Metrics.event("promo_code_send_ok");
                }
                // Starts a reload of payment data with empty callbacks, so its outcome is not
                // handled here.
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
                AlertImageDialog alert = new AlertImageDialog((EventsActivity) getActivity());
                alert.setMessage(new Message(new Message.Error(result.description)));
                // The success alert passes false to setState, while the error alert passes true.
                alert.setState(false);
                alert.show();
                // Closing the result alert also closes this dialog, so a successful send ends the
                // flow.
                alert.setOnDismissListener(dialog -> dismiss());
            }
            @Override
            public void onError(int code, Message message) {
                if(Settings2Activity.getPage(4).statName.equals(Metrics.getCurrentPage())) {
                    Metrics.event("promo_code_send_error", index_start);
                }
                AlertImageDialog alert = new AlertImageDialog((EventsActivity)getActivity());
                alert.setOnDismissListener(dialog -> {
                    dismiss();
                });
                alert.setMessage(message);
                alert.setState(true);
                alert.show();
            }
        });

    }

    /**
     * Get current value from user input.
     *
     * @return Value of user input.
     */
    public String getValue() {
        return this.value;
    }

    /**
     * Get value from user input as a float number.
     *
     * @return Float number of user input.
     */
    public Float getValueFloat() {
        try {
            // For example "12.5" gives 12.5f, while text such as "AB12" fails to parse and the
            // method returns 0.0f.
            return Float.parseFloat(this.value);
        } catch (final NumberFormatException e) {
            e.printStackTrace();
        }
        return 0.0f;
    }

    /**
     * Process key events from the on-screen keyboard and call the default event handler.
     *  @param action
     *            event name
     * @param event
     *            event id
     * @param bundle
     *            additional parameters
     */
    @Override
    protected void onEvent(@NonNull String action, long event, Intent bundle) {
        // The base handler runs first for every action; only "inputKey" is handled here.
        super.onEvent(action, event, bundle);
        switch (action) {
            case "inputKey" :
                // The pressed key comes as a serializable extra named "obj"; if it is missing, the
                // event is ignored and the display is not refreshed.
                KeyView key = (KeyView)bundle.getSerializableExtra("obj");
                if (key == null)
                    break;

                // Delete removes the last character and does nothing when value is already empty.
                if(key.code == KeyEvent.KEYCODE_DEL) {
                    if (value.length() > 0)
                        value = value.substring(0, value.length() -1);
                } else {
                    value += key.showValue();
                    if(!addChar) {
                        addChar = true;
                        Metrics.event("add_char", index_start);
                    }
                }

                showValue();
                break;
        }
    }

    /**
     * Display user current active input characters.
     */
    protected void showValue() {
        final TextView v = findViewById(R.id.value);
        v.setText(value);


        // Next is enabled and focusable only while value is non-empty, and the placeholder is
        // visible only while it is empty.
        btnNext.setEnabled(value.length() > 0);
        btnNext.setFocusable(value.length() > 0);
        findViewById(R.id.placeholder).setVisibility((value.length() > 0 ?View.GONE:View.VISIBLE));
    }

    @Override
    public void show() {
        // Sets the metrics page that sendPromoCode compares against before it sends its events.
        Metrics.pageIndex(Settings2Activity.getPage(4).statName);
        cancel = false;
        super.show();
    }

    @Override
    public void dismiss() {
        // The keyboard fragment is removed only while an activity is attached;
        // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws after the
        // activity has saved its state.
        if(getActivity() != null) {
            final FragmentManager fm = ((EventsActivity) getActivity()).getSupportFragmentManager();

            final Fragment keyboard = fm.findFragmentById(R.id.keyboard);
            if (keyboard != null) {
                final FragmentTransaction ft = fm.beginTransaction();
                ft.remove(keyboard);
                ft.commitAllowingStateLoss();
            }
        }
        super.dismiss();
    }
}
