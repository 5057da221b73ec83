/*
 * Shows a horizontal list of billing items in a TV settings screen, with an optional account
 * balance, and runs the confirm and result dialogs for buying, cancelling, resubscribing, renewing
 * and changing the period of a purchase. setData stores the item array and either swaps the list
 * for a restore panel (value 205) or renumbers the items and loads them into the HorizontalGrid
 * through init_data. Item clicks and the event strings handled in onEvent lead into the dialog
 * methods. Those methods call the purchase or user API, fire "update_subscription" on success, and
 * refocus a clamped position 500 ms later. Shared state includes packets, currentPosition,
 * currentValue, current, the static Packet.isOpen and PayProduct.isOpen flags, and the Metrics
 * page stack, which every dialog returns through. setData has no visible effect until onCreateView
 * has built mMainView, because it only stores the array before that.
 */
package ag.a24h._leanback.activities.fragments.settings.extend;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h._leanback.dialog.PeriodDialog;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.billing.PurchaseOffer;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.WidthEmpty;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.tools.Constants;
import ag.a24h.widgets.HorizontalGrid;
import ag.common.data.DataObject;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Selection listeners, key handling and event handlers all read and write the same fields, so a
 * change to one path, such as currentPosition or Packet.isOpen, affects the others.
 */
public class SettingsPacketsFragment extends Base24hFragment {

    /**
     * Static, so it is shared by every instance. When false, the pay_info and pay_can_* events in
     * onEvent still log their metric event but open no dialog.
     */
    public static boolean PacketPay = true;
    /**
     * Copied from setData. The value 205 shows the restore panel, makes DPAD right a no-op and
     * DPAD left go back. The value 201 makes next_settings use "subscription_list" as keyPage.
     */
    protected int currentValue;

    /**
     * Its width is set to a scaled 560 on creation, to 640 when the list is closed and to 1280
     * when it is open.
     */
    protected FrameLayout bgOver;
    protected TextView emptyPacket, balanceView;
    protected FrameLayout balance;
    protected HorizontalGrid packetList;
    /**
     * The last item selected or clicked, if it was a DataObject. paymentSuccess(TransactionInfo)
     * uses its name as the dialog title.
     */
    protected DataObject current;
    /**
     * The row holder from the last selection event. getPosition reads the selected item from it.
     */
    protected RowPresenter.ViewHolder currentRow;
    /**
     * Null until setData is called. setup only fills the grid when it is already set, and several
     * methods read its length without a check.
     */
    protected DataObject[] packets;
    /**
     * The adapter position chosen by the last "select_packet" event, reset to 0 when init_data
     * closes the list. DPAD navigation and updateSubscription step from it.
     */
    protected int currentPosition = 0;
    /**
     * The Metrics page that payment result dialogs return to. next_settings overwrites it, and
     * setKeyPage sets it from outside.
     */
    protected String keyPage = "packet_list";

    protected Button restoreSubscription;

    /**
     * Read from R.bool.show_balance in onCreateView. showBalance() also requires
     * Users.allowPayment() before it loads anything.
     */
    protected boolean showBalance = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // The layout must be inflated into mMainView before any view lookups below, and before
        // setData can do more than store its array.
        mMainView = inflater.inflate(R.layout.fragment_settings_packets, container, false);
        init();

        showBalance = getResources().getBoolean(R.bool.show_balance);

        emptyPacket = mMainView.findViewById(R.id.empty_packet);

        balance = mMainView.findViewById(R.id.balance);
        Log.i(TAG, "showBalance: "  + showBalance);
        balance.setVisibility(showBalance ? View.VISIBLE : View.GONE);

        balanceView = mMainView.findViewById(R.id.balance_value);
        bgOver = mMainView.findViewById(R.id.bg_over);

        // The panel starts at the scaled 560 width. init_data, next_settings and goBack resize it
        // later.
        bgOver.getLayoutParams().width = GlobalVar.scaleVal(560);

        // setup runs before the restore button and balance are wired. If setData already stored
        // packets, setup fills the grid immediately.
        setup();
        restoreSubscription = mMainView.findViewById(R.id.restore_subscription);
        // A click sends the "restore_click" action with parameter 0. This fragment does not handle
        // that name itself.
        restoreSubscription.setOnClickListener( view -> action("restore_click",0));
        // Called last, because its callbacks write to balance and balanceView, which must already
        // be looked up.
        showBalance();

        return mMainView;
    }


    protected static final String TAG = SettingsPacketsFragment.class.getSimpleName();

    /**
     * The balance is loaded asynchronously, only when payments are allowed and the show_balance
     * flag is on. Otherwise the balance frame is hidden right away.
     */
    protected void showBalance() {

        if (Users.allowPayment() && showBalance) {
            Users.Balance.load(new Users.Balance.Load() {
                @Override
                public void onLoad(Users.Balance balance) {
                    // The load can finish after the view has been torn down, so a null frame ends
                    // the callback.
                    if(SettingsPacketsFragment.this.balance == null)
                        return;
                    // A detached fragment cannot call getString, so it only hides the frame. An
                    // attached one shows the amount formatted by Constants.amount.
                    if (getActivity() != null) {
                        SettingsPacketsFragment.this.balance.setVisibility(View.VISIBLE);
                        balanceView.setText(
                                getString(R.string.settings_packet_balans_value, Constants.amount(balance.balance))
                        );
                    } else
                        SettingsPacketsFragment.this.balance.setVisibility(View.GONE);
                }

                @Override
                public void onError(int error_code, Message error) {
                    // On error the frame is still shown, with "-" in place of the amount. The text
                    // comes from WinTools' context resources rather than the fragment's own
                    // getString.
                    SettingsPacketsFragment.this.balance.setVisibility(View.VISIBLE);
                    balanceView.setText(
                            WinTools.getContext().getResources()
                                    .getString(R.string.settings_payment_balans_value, "-")
                    );
                }
            });
        } else {
            mMainView.findViewById(R.id.balance).setVisibility(View.GONE);
        }

    }

    /**
     * Only a Purchase that has a subscription gets a dialog. Any other product, or a Purchase
     * without a subscription, returns silently and records no metrics page.
     */
    protected void info( PayProduct obj ) {
        if(! (obj instanceof Purchase)) return;
        Purchase pr = (Purchase) obj;
        if(pr.getSubscription() == null)
            return;

        Metrics.page("pay_info", pr.getId());
        String message = WinTools.getString(R.string.subscription_info_finish) + " ";

        message += ((pr.getSubscription() == null || pr.getSubscription().endAt == null) ? "" :
                TimeFunc.dayFormatHuman2().format(pr.getSubscription().endAt).replaceAll(" ", "\u00a0"));

        // Both buttons pop the metrics stack back to keyPage, the list page, rather than to the
        // page that was current when the dialog opened.
        ConfirmDialog dlg = BaseDialog.alert(pr.name,
                message, getString(R.string.dialog_ok),
                new BaseDialog.ConfirmAction() {
                    @Override
                    public void onAccept() {
                        Metrics.back(keyPage);
                    }

                    @Override
                    public void onCancel() {
                        Metrics.back(keyPage);
                    }
                }

        );
        dlg.show();
    }


    /**
     * Uses the page that is current now as the page to return to when the dialog flow ends.
     */
    protected void canDisableRenew( PayProduct obj ) {
        canDisableRenew( obj,
                Metrics.getCurrentPage());
    }

    /**
     * Asks for confirmation, then deletes the purchase through pr.delete. Non-Purchase products
     * are ignored. getSubscription() is dereferenced without a check, so the caller must pass a
     * Purchase that has a subscription.
     */
    protected void canDisableRenew(PayProduct obj, String parentPage) {
        if(! (obj instanceof Purchase)) return;

        Purchase pr = (Purchase) obj;
        // A missing end date becomes an empty string here, so the confirm text still formats, just
        // without a date.
        String endAt = ((pr.getSubscription().endAt == null) ? ""
                : TimeFunc.dayFormatHuman2().format(pr.getSubscription().endAt));

        Metrics.page("pay_disable_renew", obj.getId());
        ConfirmDialog d = BaseDialog.confirm(pr.name,
                WinTools.getContext().getString( R.string.billing_start_auto_renew, endAt.replaceAll(" ", "\u00a0")),
                getString(R.string.accept),
                getString(R.string.dialog_cancel),
                new BaseDialog.ConfirmAction() {
                    @Override
                    public void onAccept() {
                        // Accepting calls delete. The other button only returns to parentPage, and
                        // nothing else changes.
                        pr.delete(new Purchase.UserPurchase.LoaderOne() {

                            @Override
                            public void onLoad(Purchase.UserPurchase userPurchase) {
                                // The list reload is requested before the success dialog, so the
                                // refocus runs 500 ms later whether or not the user has closed the
                                // dialog.
                                action("update_subscription",0);

                                Metrics.page("pay_disable_renew_ok", obj.getId());

                                ConfirmDialog d = BaseDialog.alertOk(pr.name,
                                WinTools.getString(R.string.billing_auto_renew_ok),
                                        getString(R.string.dialog_ok), new BaseDialog.ConfirmAction() {
                                            @Override
                                            public void onAccept() {
                                                Metrics.back(parentPage);
                                            }
                                            @Override
                                            public void onCancel() {
                                                Metrics.back(parentPage);
                                            }
                                        }
                                );
                                d.show();
                            }

                            @Override
                            public void onError(int code, Message error) {
                                // Only a non-null error produces a dialog. A null error shows
                                // nothing and leaves the metrics page as it is.
                                if(error != null) {
                                    Metrics.page("pay_disable_renew_error", obj.getId());
                                    ConfirmDialog d = BaseDialog.alert(pr.name,
                                            error.error.message,
                                            WinTools.getString(R.string.dialog_ok),
                                            new BaseDialog.ConfirmAction() {
                                                @Override
                                                public void onAccept() {
                                                    Metrics.back(parentPage);
                                                }

                                                @Override
                                                public void onCancel() {
                                                    Metrics.back(parentPage);
                                                }
                                            });
                                    // setShowError marks this alert as an error, unlike the plain
                                    // success alert above.
                                    d.setShowError(true);
                                    d.show();
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        Metrics.back(parentPage);
                    }
                });
        d.show();
    }

    /**
     * Works like canDisableRenew and also calls delete, but uses the remove-plan text. It formats
     * endAt without a null check, so the subscription and its end date must be present.
     */
    protected void canUnsubscribe( PayProduct obj,String parentPage ) {
        if(! (obj instanceof Purchase)) return;

        Purchase pr = (Purchase) obj;

        Metrics.page("unsubscribe", obj.getId());
        ConfirmDialog d = BaseDialog.confirm(pr.name,
                WinTools.getContext().getString( R.string.billing_remove_plan_auto_renew,
                        TimeFunc.dayFormatHuman2().format(pr.getSubscription().endAt).replaceAll(" ", "\u00a0")
                        ),
                getString(R.string.accept),
                getString(R.string.dialog_cancel),
                new BaseDialog.ConfirmAction() {
            @Override
            public void onAccept() {

                pr.delete(new Purchase.UserPurchase.LoaderOne() {

                    @Override
                    public void onLoad(Purchase.UserPurchase userPurchase) {
                        action("update_subscription",0);
                        ConfirmDialog d = BaseDialog.alertOk(pr.name,
                            WinTools.getString(R.string.billing_auto_renew_ok),
                            getString(R.string.dialog_ok), new BaseDialog.ConfirmAction() {
                                @Override
                                public void onAccept() {
                                    Metrics.back(parentPage);
                                }
                                @Override
                                public void onCancel() {
                                    Metrics.back(parentPage);
                                }
                            }
                        );
                        d.show();
                    }

                    @Override
                    public void onError(int code, Message error) {
                        // A null error still shows a dialog, with an empty message.
                        ConfirmDialog d = BaseDialog.alert(pr.name, error == null ? "" : error.error.message,
                                getString(R.string.dialog_ok), new BaseDialog.ConfirmAction() {
                                    @Override
                                    public void onAccept() {
                                        Metrics.back(parentPage);
                                    }
                                    @Override
                                    public void onCancel() {
                                        Metrics.back(parentPage);
                                    }
                                });
                        d.setShowError(true);
                        d.show();
                    }
                });
            }

            @Override
            public void onCancel() {
                // Cancel uses the conditional metricsBack, while the result dialogs above call
                // Metrics.back directly.
                metricsBack(parentPage);
            }
        }
        );
        d.show();
    }

    /**
     * Pops to parentPage only when the current page is different from it, so a second call for the
     * same page does nothing. Example: with parentPage "packet_list", a current page of
     * "unsubscribe" calls Metrics.back, while a current page of "packet_list" does not.
     */
    protected void metricsBack(String parentPage) {
        String currentPage = Metrics.getCurrentPage();
        if( ! currentPage.equals(parentPage) )
            Metrics.back(parentPage);
    }

    /**
     * Loads the purchase's available periods, then shows a PeriodDialog. The dialog either changes
     * the period or hands the choice to the unsubscribe or renew flows. pageKey is captured before
     * "change_period" is pushed, so every exit returns to the page that opened it.
     */
    protected void canChangePeriod(PayProduct obj) {
        if(! (obj instanceof Purchase)) return;
        String pageKey = Metrics.getCurrentPage();
        // Key input is blocked while the periods load, and unblocked both after the dialog is
        // shown and on load error. This stops further key presses from reaching the screen
        // mid-request.
        WinTools.blockKeyEvents(true);
        Metrics.page("change_period", obj.getId());

        Purchase pr = (Purchase) obj;
        pr.periods(new Purchase.PurchasePeriod.Loader() {
            @Override
            public void onLoad(Purchase.PurchasePeriod[] objs) {
                ArrayList<Purchase.PurchasePeriod> types = new ArrayList<>(
                        Arrays.asList(objs));

                PeriodDialog periodDialog = new PeriodDialog(WinTools.getActivity());
                periodDialog.setKeyPage("change_period");
                periodDialog.setPurchasesTypes(types.toArray(new JObject[0]));
                periodDialog.setOnDismissListener(dialogInterface -> {

                    // Dismissing the dialog by cancelling only returns to the calling page.
                    if (periodDialog.getCancel()) {
                        metricsBack(pageKey);
                        return;
                    }

                    JObject select = periodDialog.getPurchasePeriod();
                    if( select instanceof Purchase.PurchasePeriod) {
                        Purchase.PurchasePeriod pur = (Purchase.PurchasePeriod) select;

                        // A change request is sent only when there is no current user purchase or
                        // the chosen period id differs from the current one. Picking the period
                        // already in effect closes the dialog with no request and no back
                        // navigation.
                        if (pr.userPurchase == null || pr.userPurchase.purchaseType.getId() != pur.getId()) {

                            // pur.get() gives the value passed to change. On success the list
                            // reload is requested and the server's userPurchase.message is shown
                            // as an OK-style alert.
                            pr.change(pur.get(),
                                    new Purchase.UserPurchase.LoaderOne() {
                                        @Override
                                        public void onLoad(Purchase.UserPurchase userPurchase) {

                                            action("update_subscription", 0);
                                            Metrics.page("change_period_ok", obj.getId());

                                            ConfirmDialog d = BaseDialog.alert(pr.name, userPurchase.message,
                                                    getString(R.string.dialog_ok),
                                                    new BaseDialog.ConfirmAction() {
                                                        @Override
                                                        public void onAccept() {
                                                            metricsBack(pageKey);
                                                        }

                                                        @Override
                                                        public void onCancel() {
                                                            metricsBack(pageKey);
                                                        }
                                                    });
                                            d.setShowOk(true);
                                            d.show();
                                        }

                                        @Override
                                        public void onError(int code, Message error) {
                                            Metrics.page("change_period_error", obj.getId());
                                            // Unlike the other error paths, error.getMessage() is
                                            // called without a null check here.
                                            ConfirmDialog d = BaseDialog.alert(pr.name,
                                                    error.getMessage(), getString(R.string.dialog_ok),
                                                    new BaseDialog.ConfirmAction() {
                                                        @Override
                                                        public void onAccept() {
                                                            metricsBack(pageKey);
                                                        }

                                                        @Override
                                                        public void onCancel() {
                                                            metricsBack(pageKey);
                                                        }
                                                    });
                                            d.setShowError(true);
                                            d.show();
                                        }
                                    }
                            );
                        }
                    } else {
                        // An entry that is not a PurchasePeriod is read as a command by its id: 0
                        // opens unsubscribe, 1 enables renewal and 2 disables renewal, each
                        // returning to pageKey. Any other id does nothing.
                        switch ((int) select.getId()) {
                            case 0: canUnsubscribe( obj, pageKey); break;
                            case 1: enableRenew( obj, pageKey); break;
                            case 2: canDisableRenew( obj, pageKey); break;
                        }

                    }
                });


                // Preselects the period currently in effect, when there is one, so the dialog
                // opens on it.
                if (pr.userPurchase != null)
                    periodDialog.setSelectId(pr.userPurchase.purchaseType.getId());
                periodDialog.show();
                WinTools.blockKeyEvents(false);
            }

            @Override
            public void onError(int code, Message error) {
                // A failed period load is shown through the global error display, then the flow
                // returns to the calling page.
                GlobalVar.GlobalVars().error(error, 4L);
                metricsBack(pageKey);
                WinTools.blockKeyEvents(false);
            }
        });


    }




    /**
     * Uses the page that is current now as the page to return to.
     */
    protected void enableRenew( PayProduct obj ) {
        enableRenew( obj, Metrics.getCurrentPage() );
    }

    /**
     * Asks for confirmation, then calls pr.renew. On success it requests a list reload and shows
     * the end date again in the confirmation. Like canUnsubscribe, it formats
     * getSubscription().endAt without a null check.
     */
    protected void enableRenew( PayProduct obj, String parentPage) {
        if(! (obj instanceof Purchase)) return;
        Purchase pr = (Purchase) obj;

        Metrics.page("pay_renew_enable", obj.getId());
        ConfirmDialog d = BaseDialog.confirm(pr.name,
                WinTools.getContext().getString( R.string.billing_restart_auto_renew,
                        TimeFunc.dayFormatHuman2().format(pr.getSubscription().endAt).replaceAll(" ", "\u00a0")
                        ),
                getString(R.string.accept),
                getString(R.string.dialog_cancel),
                new BaseDialog.ConfirmAction() {
                    @Override
                    public void onAccept() {

                        pr.renew(new Purchase.UserPurchase.LoaderOne() {
                            @Override
                            public void onLoad(Purchase.UserPurchase obj) {
                                    action("update_subscription",0);
                                    Metrics.page("pay_renew_enable_ok", pr.getId());

                                    // The end date is read from pr after renew returns, not from
                                    // the loaded UserPurchase. Its spaces are again made
                                    // non-breaking.
                                    ConfirmDialog d = BaseDialog.alertOk( pr.name,
                                            WinTools.getContext().getString( R.string.billing_auto_renew_start,
                                                        TimeFunc.dayFormatHuman2().format(pr.getSubscription().endAt)
                                                                .replaceAll(" ", "\u00a0")),
                                                getString(R.string.dialog_ok),
                                            new BaseDialog.ConfirmAction() {
                                                @Override
                                                public void onAccept() {
                                                    metricsBack(parentPage);
                                                }
                                                @Override
                                                public void onCancel() {
                                                    metricsBack(parentPage);
                                                }
                                            }
                                    );
                                    d.show();
                            }

                            @Override
                            public void onError(int code, Message error) {
                                Metrics.page("pay_renew_enable_error", pr.getId());

                                // Errors use alertError. A null error gives an empty message.
                                ConfirmDialog dlg = BaseDialog.alertError (pr.name,
                                        (error != null ? error.error.message : "" ),
                                        getString(R.string.dialog_ok),
                                        new BaseDialog.ConfirmAction() {
                                            @Override
                                            public void onAccept() {
                                                metricsBack(parentPage);
                                            }
                                            @Override
                                            public void onCancel() {
                                                metricsBack(parentPage);
                                            }
                                        }
                                );
                                dlg.show();
                            }
                        });

                    }

                    @Override
                    public void onCancel() {
                        metricsBack(parentPage);
                    }
                }
        );
        d.show();
    }


    /**
     * The grid holds a single row, so row 0 is selected and a task is attached that selects the
     * item at the given position in that row, without smooth scrolling.
     */
    protected void focusPosition(int position) {
        Log.i(TAG,"focusPosition: " + position + " len: " + packetList.getDataAdapter().size());
        ListRowPresenter.SelectItemViewHolderTask selectTask = new ListRowPresenter.SelectItemViewHolderTask(position);
        selectTask.setSmoothScroll(false);
        packetList.setSelectedPosition(0, false,selectTask);
    }

    /**
     * Only ACTION_DOWN events are handled. A back key, DPAD down, and DPAD left at the first item
     * or in restore mode are consumed. Every other key also goes to the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean flag = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "keyCode:" + event.getKeyCode());

            if(GlobalVar.isBack(event)) {
                goBack();
                flag = true;
            }
            switch (event.getKeyCode()) {

                 // DPAD down is always consumed, so focus cannot move downward out of the list.
                 case KeyEvent.KEYCODE_DPAD_DOWN: {
                    flag = true;
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    // Moves one item right of currentPosition, but never beyond packets.length -
                    // 2. Example: with 6 packets, currentPosition 3 goes to 4, and currentPosition
                    // 4 stays at 4. currentPosition itself is not changed here.
                    if(currentValue != 205) {
                        int position = currentPosition + 1;

                        focusPosition((position >= (packets.length - 2) ) ? packets.length-2 : position);
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    Log.i(TAG, "currentPosition: " + currentPosition);
                    // At the first item, or in restore mode (205), DPAD left leaves the list
                    // through goBack instead of moving.
                    if(currentPosition == 0 || currentValue == 205) {
                        goBack();
                        flag = true;
                        break;
                    }
                    int position = currentPosition - 1;
                    // The row's selection is set and then focusPosition runs on the same index.
                    // The key is not consumed, so super.dispatchKeyEvent also receives it.
                    packetList.setSelectedPosition(position);
                    focusPosition(position);
                    break;
                }

            }
        }
        return (flag) || super.dispatchKeyEvent(event);
    }

    /**
     * Sends "show_back" with 1 at once. After 100 ms it sends "return_top" with currentValue and
     * runs the steps that close the list.
     */
    protected void goBack() {
        action("show_back", 1);

        new Handler().postDelayed(
        () -> {
            action("return_top", currentValue  );
            // Clearing the static flag before notifyChangedData lets the rebound items lay out in
            // the closed state. PayProduct.isOpen is not cleared here.
            Packet.isOpen = false;


            bgOver.getLayoutParams().width = GlobalVar.scaleVal(640);

            if( packetList.getVerticalGridView() != null ) {
                packetList.getVerticalGridView().setVerticalSpacing(100);
            }

            packetList.getDataAdapter().notifyChangedData();

        } , 100
        );
    }

    /**
     * The holder of the last item that had focus when it was selected. The payment success dialogs
     * return focus to its view.
     */
    private Presenter.ViewHolder viewHolder;
    /**
     * The adapter position of the current selection, or -1, recomputed on every selection. The
     * dimming loop and init_data's end-of-list clamp compare against it.
     */
    private int position = 0;
    /**
     * The open state passed to setData. init_data reads it to choose the wide or narrow layout.
     */
    private boolean isOpen;

    /**
     * Returns -1 when no row has been selected yet or the selected item is not a DataObject.
     * Otherwise it looks up the adapter position by the item's id.
     */
    public int getPosition() {
        if(currentRow == null || ! (currentRow.getSelectedItem() instanceof DataObject)) return -1;
        DataObject subs = (DataObject) currentRow.getSelectedItem();
        return packetList.getDataAdapter().getPosition(subs.getId());
    }

    /**
     * A null array counts as 0, so this can be called before setData.
     */
    public int count() {
        return packets == null ? 0 : packets.length;
    }

    /**
     * Finds the child HorizontalGrid and attaches the selection and click listeners. If the
     * fragment is detached or the grid fragment is missing, it returns early and packetList stays
     * null. setData then only logs and skips init_data.
     */
    protected void setup() {
        if (getActivity() == null) return;

        packetList = (HorizontalGrid) getChildFragmentManager().findFragmentById(R.id.packetList);
        if(packetList == null)
            return;

        if( packetList.getVerticalGridView() != null ) {
            packetList.getVerticalGridView().setHorizontalSpacing(GlobalVar.scaleVal(8));

        }

        // Each selection updates current, currentRow and position. It logs focus metrics when the
        // item view is focused, then re-dims the items that come before the selection.
        packetList.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {

            if(item instanceof DataObject)
                current = (DataObject) item;

            // currentRow is updated even when the item is not a DataObject, and getPosition then
            // gives -1 for it.
            currentRow = rowViewHolder;
            position = getPosition();

            if (itemViewHolder != null && itemViewHolder.view != null) {

                if (itemViewHolder.view.isFocused() ) {
                    viewHolder = itemViewHolder;
                    // Focus events are logged only on list pages. A Subscription logs its packet's
                    // id, and any other PayProduct logs its own id. On "subscription_list", only a
                    // Purchase is logged.
                    if( Metrics.getCurrentPage().equals("packet_list") || Metrics.getCurrentPage().equals("packets") || Metrics.getCurrentPage().equals(keyPage))
                        if (current instanceof Subscription) {
                            Metrics.event("focus_subscription", ((Subscription) current).packet.getId());
                        } else if(current instanceof PayProduct) {
                            Metrics.event("focus_packet", ((PayProduct) current).getId());
                        }

                    if( Metrics.getCurrentPage().equals("subscription_list") )
                        if (current instanceof Purchase) {
                            Metrics.event("focus_packet", ((Purchase) current).getId());
                        }

                }
            }

            // Items before the selected one are dimmed
            if (packets != null) {
                // Numbers only PayProduct and Subscription entries, in order, the same way
                // fixIndex does, and writes the number into the product's index. Other entries do
                // not advance the count.
                int index = 0;
                for (DataObject obj :
                        packets) {

                    // Without a row holder no item view can be found, so every entry is skipped.
                    if( rowViewHolder == null ) continue;

                    if (obj instanceof PayProduct) {
                        index++;
                        PayProduct pr = (PayProduct) obj;

                        pr.index = index - 1;

                        // Views are found by stable item id. Items that are not currently laid out
                        // return null and keep their alpha.
                        RecyclerView.ViewHolder holder = ((ListRowPresenter.ViewHolder) rowViewHolder).getGridView()
                                .findViewHolderForItemId(pr.getId()
                                );
                        if (holder != null)
                            holder.itemView.setAlpha((pr.index < position ? 0.25f : 1.0f));
                    }
                    if (obj instanceof Subscription) {
                        index++;
                        PayProduct pr = ((Subscription) obj).packet;

                        pr.index = index - 1;

                        RecyclerView.ViewHolder holder = ((ListRowPresenter.ViewHolder) rowViewHolder).getGridView()
                                .findViewHolderForItemId(pr.getId()
                                );
                        if (holder != null)
                            holder.itemView.setAlpha((pr.index < position ? 0.25f : 1.0f));
                    }
                }
            }
        });

        // Clicks on DataObject items become named actions carrying the item's id and the item
        // itself. Every path except a "can_subscribe" Purchase and a Packet goes through the
        // parental pay-access check first.
        packetList.setOnItemViewClickedListenerCustom((itemViewHolder, item, rowViewHolder, row)-> {

            if(item instanceof DataObject) {
                current = (DataObject) item;

                if (current instanceof Purchase) {
                    Purchase pur = (Purchase) current;
                    String action = pur.getAction();
                    // A Purchase whose action is "can_subscribe" fires "pay_can_subscribe"
                    // straight away with a metrics event. Any other action name becomes
                    // "pay_<action>" behind payAccess.
                    if ("can_subscribe".equals(action)) {
                        Metrics.event("pay_purchase", current.getId());
                        action("pay_" + action, ((Purchase) item).getId(), current);
                    } else
                        payAccess(() -> action("pay_" + action, ((Purchase) item).getId(), current), false);

                }

                // A Packet click sends "pay_packet" without the pay-access check.
                if (current instanceof Packet) {
                    action("pay_packet", ((Packet) current).getId(), current);
                }

                if (current instanceof Subscription) {
                    Subscription subs = (Subscription) current;

                    payAccess(() -> {
                        // Promo subscriptions do nothing on click. A renewing subscription sends
                        // "unsubscribe" and a non-renewing one sends "resubscribe", and onEvent
                        // handles both of these names.
                        if (!"promo".equals(subs.type))
                            if (subs.renew)
                                action("unsubscribe", subs.getId(), subs);
                            else
                                action("resubscribe", subs.getId(), subs);
                    } , false);
                }

            }
        });

        // Covers the case where setData ran before the view existed and only stored the array.
        if(packets != null)
            init_data();

    }

    /**
     * Runs func directly when force is set or parental settings do not require pay access.
     * Otherwise it shows a PIN check 100 ms later, and a correct PIN calls this method again with
     * force true, so the check is not repeated.
     */
    protected void payAccess( Runnable func, boolean force  ) {
        if( force || !ParentalSettings.payAccess() ) {

            func.run();
            return;
        }

        String page = Metrics.getCurrentPage();
        new Handler().postDelayed(
                ()-> ParentControl.parentControlCheck(false,
                        "pay_password_dialog",
                        WinTools.getString(R.string.pincode_access_pay_description),
                        new ParentControlCallback() {
                            @Override
                            public void success() {
                                payAccess( func, true );
                            }

                            @Override
                            public void cancel() {
                                // On cancel, "pay_restore_focus" is sent through call with
                                // parameter 0 and no data, and func is never run.
                                call("pay_restore_focus", 0, null);
                            }
                        }), 100);
    }

    /**
     * A null message is ignored. The alert has no action callback, so closing it does not move the
     * metrics stack.
     */
    protected void paymentError( Message msg ) {
        if(msg != null) {
           ConfirmDialog d = BaseDialog.alert( getString(R.string.payment_error_title),
                   msg.getMessage(),
                   getString(R.string.dialog_ok),
                   null );
            d.setShowError(true);
            d.show();
        }

    }

    /**
     * Shows the transaction's statusDescription titled with the current item's name. If current is
     * not a PayProduct, the title is empty and the metrics id is 0 when current is null.
     */
    protected void paymentSuccess( PurchaseOffer.TransactionInfo res ) {

        String title;
        if( current instanceof PayProduct) {
            PayProduct pr = (PayProduct) current;
            title = pr.name;
        } else
            title = "";
        try {
            Metrics.page("payment_success",  current == null ? 0 : current.getId());
            ConfirmDialog d = BaseDialog.alert(title, res.statusDescription,
                    getString(R.string.dialog_ok),
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            metricsBack(keyPage);
                            // After returning to keyPage, focus goes back to the item view that
                            // was focused when it was last selected, if there is one.
                            if(viewHolder != null) {
                                viewHolder.view.requestFocus();
                            }
                        }

                        @Override
                        public void onCancel() {
                            metricsBack(keyPage);
                            if(viewHolder != null) {
                                viewHolder.view.requestFocus();
                            }
                        }
                    });
            d.setShowOk(true);
            d.show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }


    /**
     * Shown only while attached. A detached fragment skips both the dialog and the metrics page.
     */
    protected void paymentSuccess( Packet pr ) {

        if (getActivity() != null) {

            Metrics.page("payment_success", pr.getId());
            ConfirmDialog d = BaseDialog.alert(pr.name, WinTools.getString(R.string.payment_success),
                    WinTools.getString(R.string.dialog_ok),
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            metricsBack(keyPage);
                        }

                        @Override
                        public void onCancel() {
                            metricsBack(keyPage);
                        }
                    });

            d.setShowOk(true);
            d.show();
        }
    }

    /**
     * The title comes from the purchase type's description and the body from the server message.
     * No metrics page is pushed, but closing still calls metricsBack(keyPage).
     */
    protected void paymentSuccess( Purchase.UserPurchase obj ) {

        if (getActivity() != null) {

            ConfirmDialog d = BaseDialog.alert (obj.purchaseType.description, obj.message,
                    WinTools.getString(R.string.dialog_ok),
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            metricsBack(keyPage);
                        }

                        @Override
                        public void onCancel() {
                            metricsBack(keyPage);
                        }
                    });

            d.setShowOk(true);
            d.show();
        }
    }


    /**
     * Depending on R.bool.unsubscribe_tariffs and whether the packet is a base tariff, this either
     * shows a notice only or asks for confirmation and calls Users.unSubscribe. page is captured
     * first so the confirm and success dialogs return to it.
     */
    protected void unsubscribe(Subscription subs) {

        String param = getString(R.string.packet_message_del);

        String page = Metrics.getCurrentPage();

        Packet pack = subs.packet;

        // Fills the template placeholders {packet} (its spaces replaced by Constants.space),
        // {price}, {account} with the signed-in username, and {tarrifname}, then removes "<br/>"
        // tags.
        String message = param
                .replace("{packet}", pack.name.replace(" ", Constants.space))
                .replace("{price}", String.valueOf(pack.price))
                .replace("{account}", Users.user.username)
                .replace("{tarrifname}", getString( pack.base ? R.string.packet_tariff : R.string.packet_packet))
                .replace("<br/>", "");

        // A base tariff that the unsubscribe_tariffs flag forbids gets a confirm dialog whose
        // buttons only navigate back, so no API call is made.
        if (pack.base && ! getResources().getBoolean(R.bool.unsubscribe_tariffs) ) {
            Metrics.page("payment_ok", pack.getId());
            ConfirmDialog d = BaseDialog.confirm(
                    getString(R.string.packet_title_del)
                            .replace("{tarrifname}", getString(pack.base ? R.string.packet_Tariff : R.string.packet_packet)),
                    getString(R.string.packet_title_del_now)
                            .replace("{tarrifname}", pack.name),
                    getString(R.string.packet_unsubscribe_ok),
                    getString(R.string.packet_message_cancel), new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            metricsBack(page);
                        }

                        @Override
                        public void onCancel() {
                            metricsBack(page);
                        }
                    });
            d.show();
        } else {

            // The cancellable path runs only while attached, because it builds dialogs from
            // fragment resources.
            if (getActivity() != null) {

                Metrics.page("unsubscribe", pack.getId());
                ConfirmDialog d = BaseDialog.confirm(
                        getString(R.string.packet_title_del)
                                .replace("{tarrifname}", getString(pack.base ? R.string.packet_tariff : R.string.packet_packet).replace("<br />", "\n")),
                        message,
                        getString(R.string.packet_unsubscribe_ok),
                        getString(R.string.packet_message_cancel), new BaseDialog.ConfirmAction() {
                            @Override
                            public void onAccept() {
                                // Unsubscribes by the packet's id, not the subscription's id.
                                Users.unSubscribe(pack.getId(), new Subscription.LoaderOne() {
                                    @Override
                                    public void onLoad(Subscription obj) {

                                        action("update_subscription", 0);
                                        Metrics.page("unsubscribe_ok", pack.getId());

                                        String message = getString(R.string.payment_ok_title);

                                        // A non-empty server message replaces the default success
                                        // title as the body text.
                                        if (obj != null && obj.message != null && !obj.message.isEmpty())
                                            message = obj.message;

                                        ConfirmDialog d = BaseDialog.alert(pack.name, message,
                                                getString(R.string.settings_payment_ok), new BaseDialog.ConfirmAction() {
                                                    @Override
                                                    public void onAccept() {
                                                        metricsBack(page);
                                                    }

                                                    @Override
                                                    public void onCancel() {
                                                        metricsBack(page);
                                                    }
                                                });
                                        d.setShowOk(true);
                                        d.show();
                                    }

                                    @Override
                                    public void onError(int error_code, Message error) {
                                        Metrics.page("unsubscribe_error", pack.getId());

                                        ConfirmDialog d = BaseDialog.alert(pack.name,
                                                error == null ? getString(R.string.payment_error_title) : error.getMessage(),
                                                getString(R.string.settings_payment_ok), new BaseDialog.ConfirmAction() {
                                                    @Override
                                                    public void onAccept() {
                                                        // The error dialog returns to keyPage, while success
                                                        // and cancel return to the captured page.
                                                        metricsBack(keyPage);
                                                    }

                                                    @Override
                                                    public void onCancel() {
                                                        metricsBack(keyPage);
                                                    }
                                                });
                                        d.setShowError(true);
                                        d.show();
                                    }
                                });
                            }

                            @Override
                            public void onCancel() {
                                metricsBack(page);
                            }
                        }
                );

                d.show();
            }

        }
    }

    /**
     * Asks for confirmation and then calls Users.reSubscribe with the subscription's id, unlike
     * unsubscribe, which passes the packet id. A detached fragment does nothing.
     */
    protected void resubscribe(Subscription subs) {

        if (getActivity() == null) return;

        final Packet pack = subs.packet;
        final String page = Metrics.getCurrentPage();

        Metrics.page("resubscribe", pack.getId());

        ConfirmDialog d = BaseDialog.confirm(getString(R.string.packet_title_re)
                        .replace("{tarrifname}", getString(pack.base ? R.string.packet_Tariff : R.string.packet_packet)),
                getString(R.string.packet_message_re)
                        .replace("{tarrifname}", pack.name),
                getString(R.string.packet_message_ok),
                getString(R.string.packet_message_cancel), new BaseDialog.ConfirmAction() {
            @Override
            public void onAccept() {

                Users.reSubscribe(subs.getId(), new Subscription.Loader() {
                    @Override
                    public void onLoad(Subscription[] objs) {

                        // The reload is requested before the attached check, so the list refreshes
                        // even if the success dialog cannot be shown.
                        action("update_subscription", 0);

                        if(getActivity() != null) {
                            Metrics.page("resubscribe_ok", pack.getId());
                            ConfirmDialog dlg = BaseDialog.alert(pack.name,
                                    getString(R.string.payment_success),
                                    getString(R.string.settings_payment_ok), new BaseDialog.ConfirmAction() {
                                        @Override
                                        public void onAccept() {
                                            metricsBack(keyPage);
                                        }

                                        @Override
                                        public void onCancel() {
                                            metricsBack(keyPage);
                                        }
                                    }

                            );
                            dlg.setShowOk(true);
                            dlg.show();
                        }
                    }

                    @Override
                    public void onError(int error_code, Message error) {

                        Metrics.page("resubscribe_error", pack.getId());
                        // The error alert uses the generic payment error title, and a null error
                        // gives an empty body.
                        ConfirmDialog dlg = BaseDialog.alert(
                                getString(R.string.payment_error_title),
                                 (error == null ? "" : error.getMessage()),
                                    getString(R.string.settings_payment_ok), new BaseDialog.ConfirmAction() {
                                        @Override
                                        public void onAccept() {
                                            metricsBack(keyPage);
                                        }

                                        @Override
                                        public void onCancel() {
                                            metricsBack(keyPage);
                                        }
                                    }

                            );
                        dlg.setShowError(true);
                        dlg.show();
                    }
                });
            }

            @Override
            public void onCancel() {
                metricsBack(page);
            }
        }
    );
        d.show();
    }

    /**
     * Sets the page that the payment result dialogs return to. next_settings later overwrites it.
     */
    public void setKeyPage(String page) {
        keyPage = page;
    }

    /**
     * Refocuses the list near currentPosition after a purchase change, clamping a position at or
     * beyond the last index to packets.length - 2. Example: with 5 packets, a currentPosition of 4
     * becomes 3, while 3 stays 3.
     */
    private void updateSubscription() {
        Log.i(TAG, "updateSubscription: " + currentPosition);
        int next = currentPosition;
        next = (next >= packets.length - 1) ? packets.length - 2 : next;
        int f_next = next;

        Activity a = getActivity();
        // The focus change is posted to the UI thread, because this method runs from a Handler
        // callback and the activity may be gone.
        if ( a != null )
            a.runOnUiThread( () -> focusPosition(f_next));
    }

    @Override
    protected void onEvent(String event, long param, Intent data ) {
        // The base class sees every event first, then this switch handles the names it knows and
        // ignores the rest.
        super.onEvent( event, param, data );

        switch ( event ) {
            case "next_settings_value":
            case "next_settings":
                // In restore mode there is no list, so focus goes to the restore button instead.
                if(currentValue == 205) {
                    action("restore_focus", 0);
                    restoreSubscription.requestFocus();
                    return;
                }

                Log.i(TAG,"next_settings: " + Packet.isOpen);
                // Opens the list only once. keyPage becomes "subscription_list" for value 201 and
                // "packet_list" otherwise, and the panel is widened to 1280. Then the grid is
                // rebound with wide spacing, focused and set to item 0.
                if( !Packet.isOpen ) {
                    keyPage = currentValue == 201 ? "subscription_list" : "packet_list";
                    Metrics.pageIndex(keyPage);
                    bgOver.getLayoutParams().width = GlobalVar.scaleVal(1280);
                    Packet.isOpen = true;
                    mMainView.requestFocus();
                    if( packetList.getVerticalGridView() != null ) {
                        packetList.getVerticalGridView().setHorizontalSpacing(100);
                        packetList.getVerticalGridView().setVerticalSpacing(100);
                        packetList.getDataAdapter().notifyChangedData();
                        packetList.getVerticalGridView().requestFocus();
                        packetList.getVerticalGridView().setSelectedPosition(0);
                    }
                }
                break;

            case "select_packet" :
                // With at most one item nothing changes. Otherwise param is an item id, which is
                // turned into the adapter position stored in currentPosition.
                if( packetList.getDataAdapter().size() > 1) {
                    action("show_back", 2);
                    currentPosition = packetList.getDataAdapter().getPosition(param);

                    // The layout is widened and rebound only on the first selection while
                    // PayProduct.isOpen is false. Later selections only move currentPosition.
                    if (!PayProduct.isOpen) {
                        PayProduct.isOpen = true;
                        if (packetList.getVerticalGridView() != null) {
                            packetList.getVerticalGridView().setHorizontalSpacing(100);
                            packetList.getVerticalGridView().setVerticalSpacing(100);
                        }
                        packetList.getDataAdapter().notifyChangedData();
                    }
                }
                break;
            case "pay_can_change_period":
            case "pay_can_disable_renew":
            case "pay_can_enable_renew":
            case "pay_info":
                // The "obj" extra must be a PayProduct. A null extra does nothing. The event name
                // is logged as a metric before the PacketPay check, so the metric is logged even
                // when no dialog opens.
                PayProduct pr = (PayProduct) data.getSerializableExtra("obj");
                if(pr != null) {
                    Metrics.event(event, pr.getId());
                    if(PacketPay)
                        switch (event) {
                            case "pay_info":
                                info( pr );
                                break;

                            case "pay_can_disable_renew":
                                canDisableRenew( pr );
                                break;
                            case "pay_can_enable_renew":
                                enableRenew( pr );
                                break;
                            case "pay_can_change_period":
                                canChangePeriod(pr);
                                break;
                        }
                }
                break;

            case "resubscribe" :
                // The "obj" extra is cast to Subscription and passed on without a null check.
                resubscribe((Subscription)data.getSerializableExtra("obj"));
                break;

            case "offer_cancel":
                metricsBack(keyPage);
                break;

            case "payment_error":
                paymentError( (Message) data.getSerializableExtra("obj") );
                break;

            case "update_subscription" :
                // The refocus is delayed by 500 ms rather than run straight away.
                new Handler().postDelayed(this::updateSubscription, 500);
                break;

            case "payment_success":
                Log.i(TAG,"payment_success:" + Billing.offerDialog);

                // The grid gets focus back before the result dialog opens.
                if( packetList != null && packetList.getVerticalGridView() != null )
                    packetList.getVerticalGridView().requestFocus();

                DataObject obj = (DataObject) data.getSerializableExtra("obj");

                Log.i(TAG,"payment_success:" + ( obj == null ? "null" : obj.getClass() ));

                // The dialog depends on the payload type: a transaction, a Packet or a
                // UserPurchase each have their own success dialog. Anything else, including null,
                // only returns to keyPage.
                if( obj instanceof PurchaseOffer.TransactionInfo) {
                    paymentSuccess((PurchaseOffer.TransactionInfo) obj);
                } else if( obj instanceof Packet) {
                    paymentSuccess((Packet) obj);
                } else if( obj instanceof Purchase.UserPurchase) {
                    paymentSuccess((Purchase.UserPurchase) obj);
                } else {
                    metricsBack(keyPage);
                }
                break;

            case "on_activity_result" :
                // Only a payment cancel result, matched by its enum index, returns to keyPage.
                if (ActivityResult.payment_cancel.index() == param) metricsBack(keyPage);
                break;

            case "unsubscribe" :
                unsubscribe((Subscription)data.getSerializableExtra("obj"));
                break;
        }
    }


    /**
     * Gives every PayProduct, and the packet of every Subscription, a 0-based ordinal in array
     * order, skipping other entries. Example: [PayProduct A, Subscription S, other X] gives
     * A.index 0 and S.packet.index 1, and X gets no index.
     */
    protected void fixIndex() {
        int index = 0;
        for (DataObject obj : this.packets
        ) {
            if (obj instanceof PayProduct) {
                index++;
                PayProduct pr = (PayProduct) obj;
                pr.index = index - 1;
            }
            if (obj instanceof Subscription) {
                index++;
                PayProduct pr = ((Subscription) obj).packet;
                pr.index = index - 1;
            }
        }
    }

    public void setData(DataObject[] packets, int value, boolean isOpen) {

        // The array is stored before the view check, so a call made before onCreateView is kept
        // and later loaded by setup.
        this.packets = packets;
        if(mMainView == null)
            return;

        // Value 205 hides the grid and shows the restore panel, then returns before isOpen, the
        // indices and the grid contents are touched.
        if( value == 205) {
            this.currentValue = value;
            mMainView.findViewById(R.id.packetList).setVisibility(View.GONE);
            mMainView.findViewById(R.id.restore_subscriptions).setVisibility(View.VISIBLE);
            return;
        } else {
            mMainView.findViewById(R.id.packetList).setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.restore_subscriptions).setVisibility(View.GONE);
        }

        // In list mode packets must not be null, since its length is read below.
        this.isOpen = isOpen;

        Log.i(TAG, "setData: " + packets.length );
        this.currentValue = value;
        fixIndex();

        if(emptyPacket != null) // skip stage init view
            emptyPacket.setVisibility(packets.length == 0 ? View.VISIBLE : View.GONE);
        else
            Log.i(TAG, "emptyPacket: null"  );

        // The grid is only filled when setup found it. Otherwise the data waits in packets.
        if(packetList != null)
            init_data();
        else
            Log.i(TAG, "packetList: null");

    }

    /**
     * Applies the open or closed layout, then loads packets into the adapter. When the list is
     * open and the last selection was near the end, it reloads in steps so that the selection is
     * placed at a clamped position.
     */
    private void init_data() {
        Log.i(TAG,"packetList: " + packets.length  + " isOpen: " + isOpen );

        if(isOpen) {
            bgOver.getLayoutParams().width = GlobalVar.scaleVal(1280);
            Packet.isOpen = true;
        } else {
            bgOver.getLayoutParams().width = GlobalVar.scaleVal(640);
            // Closing resets currentPosition to the first item and removes vertical spacing.
            currentPosition = 0;
            Packet.isOpen = false;

            packetList.getVerticalGridView().setVerticalSpacing(0);
        }

        if(isOpen)
            packetList.getVerticalGridView().requestFocus();

        // Uses the field position from the selection listener, not currentPosition. Example: with
        // 6 packets and position 5, pos becomes 4. With fewer than 2 packets, pos is raised to 0.
        if (isOpen && position >= packets.length - 2) {
            int pos = packets.length - 2;
            pos = pos < 0 ? 0 : pos;
            currentPosition = pos;

            // The adapter is emptied first, the real items are set back 10 ms later, and selection
            // runs 100 ms after that, so the selection task targets the reloaded items.
            packetList.getDataAdapter().setData(new WidthEmpty[0]);
            int finalPos = pos;
            new Handler().postDelayed(
            () ->
            {
                packetList.getDataAdapter().setData(packets);
                Log.i(TAG, "packetList long: " + finalPos);

                        new Handler().postDelayed(
                                () -> {
                                    ListRowPresenter.SelectItemViewHolderTask selectTask = new ListRowPresenter.SelectItemViewHolderTask(finalPos);
                                    selectTask.setSmoothScroll(false);
                                    // The same item is selected twice, once by this task and again
                                    // by focusPosition, and currentPosition is set to it between
                                    // them.
                                    packetList.setSelectedPosition(0, false,selectTask);
                                    currentPosition = finalPos;
                                    focusPosition(finalPos);
                                },
                                100);
                }
            , 10);
        } else
            packetList.getDataAdapter().setData(packets);
    }
}
