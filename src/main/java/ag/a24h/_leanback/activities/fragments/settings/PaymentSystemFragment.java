/*
 * Lists the account's payment forms and starts a payment from the selected one. An optional
 * saved-card entry goes first, and a balance line is shown. Cards load first, then the first
 * account's pay forms are filtered, numbered and sized into the grid. Selection slides a focus
 * frame, and Enter, D-pad right or a click leads to startPay. startPay may first ask for a
 * parental PIN. It then pays directly or asks for an amount before calling pay. Payment results
 * and activity results reload the balance through reload, and events from onEvent show or hide the
 * frame.
 */
package ag.a24h._leanback.activities.fragments.settings;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsSecondFragment;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.PayForms;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.AmountDialog;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.Constants;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;

public class PaymentSystemFragment extends SettingsSecondFragment {
    protected static final String TAG = PaymentSystemFragment.class.getSimpleName();
    protected FrameLayout paymentFocus;
    protected TextView balance;
    protected PayForms currentPayForms;

    /**
     * Registered as a field initializer, so it exists before the fragment starts, as AndroidX
     * requires. On return it records the back metric for page 3, and only RESULT_OK refreshes the
     * balance; event 0 never triggers a restart.
     */
    protected final ActivityResultLauncher<Intent> someActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                Metrics.back(Settings2Activity.getPage(3).statName);
                if (result.getResultCode() == Activity.RESULT_OK) {
                    reload(0);
                }
            });


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_payment_system2, container, false);
        paymentFocus = mMainView.findViewById(R.id.payment_focus);
        // The frame stays invisible until the "focus_second" event fades it in.
        paymentFocus.setAlpha(0.f);
        init();

        balance = mMainView.findViewById(R.id.balans_value);
        if (getResources().getBoolean(R.bool.show_balance)) {
            // Shows the locally known balance at once; reload below replaces it with the loaded
            // amount.
            balance.setText(getString(R.string.settings_payment_balans_value, Users.user.userBalance()));
        } else {
            balance.setText(getString(R.string.settings_payment_system_title));
        }

        setup();
        loadPaySystem();

        isFocus = true;
        defFocus = true;

        // Refreshes the balance. The none index never equals payment_restart, so no payment starts
        // here.
        reload(ActivityResult.none.index());

        return mMainView;
    }

    /**
     * event selects a follow-up: only the payment_restart index re-enters startPay with force,
     * skipping the PIN check. Other values just refresh the balance when show_balance is on.
     */
    protected void reload(long event) {
        if (getResources().getBoolean(R.bool.show_balance)) {
            Users.Balance.load(new Users.Balance.Load() {
                @Override
                public void onLoad(Users.Balance result) {
                    // The load is asynchronous; the check skips the update if the fragment has
                    // lost its activity by then.
                    if (getActivity() != null && balance != null)
                        balance.setText(getString(R.string.settings_payment_balans_value, Constants.amount(result.balance)));
                }

                @Override
                public void onError(int code, Message error) {
                    // On failure the balance shows "-" in the same format string.
                    balance.setText(WinTools.getContext().getString(R.string.settings_payment_balans_value, "-"));
                }
            });
        }
        if (event == ActivityResult.payment_restart.index()) {
            startPay(true);
        }
    }

    protected void setup() {
        // Both listeners are attached only if the child grid fragment is found under menuList.
        verticalGrid = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.menuList);
        if (verticalGrid != null) {
            verticalGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof PayForms) {
                    currentPayForms = ((PayForms) item);
                    int idx = currentPayForms.index;
                    int max = verticalGrid.getAdapter().size();
                    // keep the focus frame near the top, shifting it only at the end of the list
                    if (max > 5) {
                        // Example with 8 items: idx 0 and 1 stay, idx 2 to 5 map to 2, idx 6 maps
                        // to 3 and idx 7 to 4. This gives slots 0 to 4, matching the five 104-unit
                        // rows the grid height is capped at. With 5 or fewer items idx is used
                        // directly.
                        if ((idx + 2) >= max)
                            idx = idx + 5 - max;
                        else if (idx >= 2)
                            idx = 2;
                    }

                    // Each slot is 104 scaled units, the same row height used to size the grid.
                    paymentFocus.animate()
                            .translationY(GlobalVar.scaleVal(idx * 104))
                            .setDuration(200).start();
                    metricsFocusCurrent();
                    action("select_settings_item", currentPayForms.getId(), currentPayForms);
                    // The per-item focus metric is recorded only when the selected row's view
                    // actually holds focus.
                    if (itemViewHolder.view != null && itemViewHolder.view.isFocused())
                        metricsFocusCurrent(currentPayForms.id);
                    return;
                }
            });
            verticalGrid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                // Clicks count only while this page is focused. The selection is updated and sent
                // as "click_pay_item", a name onEvent answers with startPay(false).
                if (item instanceof PayForms && isFocus) {
                    PayForms curr = (PayForms)item;
                    action("click_pay_item", curr.getId(),
                            currentPayForms = (PayForms)item);
                }
            });
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean resultKey = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only ACTION_DOWN starts a payment, so the matching ACTION_UP and every other key go
            // to the parent handler.
            if (GlobalVar.isEnter(event) || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                resultKey = true;
                startPay(false);
            }
        }
        if (!resultKey) {
            // For keys this method did not take, the parent's result is returned unchanged.
            if (!super.dispatchKeyEvent(event))
                return false;
        }
        return true;
    }

    /**
     * force skips the parental PIN check; the PIN dialog's success path calls back with force
     * true. The 100 ms and 10 ms posts run the next step after the current key or dismiss handling
     * has returned.
     */
    protected void startPay(boolean force) {
        if (!force && ParentalSettings.payAccess()) {
            new Handler().postDelayed(
                    () -> ParentControl.parentControlCheck(false,"money_password_dialog", WinTools.getString(R.string.pincode_access_money_description), new ParentControlCallback() {
                        @Override
                        public void success() {
                            startPay(true);
                        }

                        @Override
                        public void cancel() {
                            // Cancelling the PIN sends "pay_restore_focus" and starts no payment.
                            call("pay_restore_focus", 0, null);
                        }
                    }), 100);
        } else {
            // A form with info is paid with amount 0; otherwise AmountDialog asks for the amount.
            if (currentPayForms != null && currentPayForms.hasInfo()) {
                new Handler().postDelayed(
                        () -> pay(0), 10);
            } else {
                // The host activity must be an EventsActivity, or this cast throws.
                AmountDialog amountDialog = new AmountDialog((EventsActivity) this.getActivity());
                amountDialog.show();
                amountDialog.setOnDismissListener((dialog) -> {
                    // A cancelled amount only records the back metric; a confirmed one is paid
                    // with the entered value.
                    if (amountDialog.isCancel()) {
                        Metrics.back(Settings2Activity.getPage(3).statName);
                    } else {
                        new Handler().postDelayed(
                                () -> pay(amountDialog.getValueFloat()), 100);
                    }
                });
            }
        }
    }

    @Override
    protected void onEvent(String event_name, long index, Intent data) {
        super.onEvent(event_name, index, data);
        switch (event_name) {
            // Fades in the frame, marks the page focused and focuses the grid, then selects row 0
            // after 200 ms. After 100 ms it records focus for the current form.
            case "focus_second":
                if (verticalGrid != null) {
                    paymentFocus.animate().alpha(1).setDuration(200).start();
                    isFocus = true;
                    verticalGrid.getVerticalGridView().requestFocus();
                    new Handler().postDelayed(
                            () -> {
                                verticalGrid.setSelectedPosition(0);
                            }, 200);
                }
                Metrics.pageIndex(Settings2Activity.getPage(3).statName);
                new Handler().postDelayed(
                        () -> {
                            if (currentPayForms != null)
                                metricsFocusCurrent(currentPayForms.id);
                        }, 100);
                break;
            case "return_settings":
                // Hides the frame instantly; isFocus is left as it is.
                paymentFocus.animate().alpha(0).setDuration(0).start();
                break;
            case "click_pay_item":
                startPay(false);
                break;
            case "on_activity_result":
                // Balance refresh and payment restart from an activity result are skipped while
                // the page is unfocused or a billing offer dialog is open.
                if (isFocus && Billing.offerDialog == null)
                    reload(index);
                break;
        }
    }


    protected void pay(float value) {
        // Does nothing when the page is unfocused or no form is selected. value is 0 on the
        // direct-pay path.
        if (isFocus) {
            if (currentPayForms == null)
                return;
            Log.i(TAG, "pay");
            currentPayForms.pay(null, value, false,
                    someActivityResultLauncher,
                    (force) -> {
                        Metrics.back(Settings2Activity.getPage(3).statName);
                        // force true skips the balance reload after the payment flow ends.
                        if (!force) {
                            reload(0);
                        }
                    });
        }
    }

    private void loadPaySystem() {
        // Success and failure both continue to the pay forms, so a failed card load only drops the
        // saved-card entry.
        Users.Card.load(new Users.Card.CardLoad() {
            @Override
            public void onLoad(Users.Card[] result) {
                loadPaySystem2();
            }

            @Override
            public void onError(int code, Message error) {
                loadPaySystem2();
            }
        });
    }

    private void loadPaySystem2() {
        // Needs a user with at least one account; only the first account's pay forms are loaded,
        // and otherwise the grid stays empty.
        if (Users.user != null && Users.user.accounts != null && Users.user.accounts.length > 0) {
            Users.user.accounts[0].loadPayForm(new Users.Account.loadAll() {
                @Override
                public void onLoad(PayForms[] payForms) {
                    ArrayList<PayForms> list = new ArrayList<>();
                    // The saved-card entry needs the use_save_card resource and at least one
                    // stored card; only the first card is shown.
                    boolean enableCard = (getResources().getBoolean(R.bool.use_save_card) && Users.cards != null && Users.cardCount() > 0);
                    if (enableCard) {
                        // The card number is masked, and '*' is swapped for a bullet for display.
                        String number = GlobalVar.maskedText2("0000 0000 0000 0000", Users.cards[0].number).replaceAll("\\*", "•");
                        PayForms card = new PayForms();
                        card.id = "saved_card";
                        card.payforms = new PayForms.PayForm[1];
                        card.payforms[0] = new PayForms.PayForm();
                        card.payforms[0].shortname = "saved_card";
                        card.title = getResources().getString(R.string.settings_save_card);
                        card.description = getResources().getString(R.string.settings_save_card_description) + " " + number;
                        list.add(card);
                    }
                    for (PayForms p : payForms) {
                        // Forms that are inactive or fail accept() are left out.
                        if (p.is_active) {
                            if (p.accept()) {
                                String title = p.title;
                                // When a saved card is offered, forms with a URL are relabelled as
                                // paying with a new card.
                                if (enableCard && p.hasUrl()) {
                                    title = getResources().getString(R.string.settings_new_card);
                                }
                                p.title = title;
                                list.add(p);
                                Log.i(TAG, "pid:" + p.id + " payForms:" + p.title);
                            }
                        }
                    }
                    // Indexes follow list order from 0, with the saved card first; the focus frame
                    // maths in setup depends on them.
                    int i = 0;
                    for (PayForms p : list) {
                        p.index = i++;
                    }
                    // Example: 3 items give 312, and 7 items give 728, capped to 520, which is
                    // five rows.
                    int h = list.size() * 104;
                    if (h > 520)
                        h = 520;
                    verticalGrid.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal(h);
                    ((DataObjectAdapter) verticalGrid.getAdapter()).setData(list.toArray(new PayForms[0]));
                }

                // Load errors for pay forms are reported through the global error display, and the
                // grid is left unchanged.
                public void onError(int code, Message error) {
                    GlobalVar.GlobalVars()
                            .error(error, 2L);
                }
            });
        }
    }
}
