/*
 * Shows the subscriptions settings page as a vertical grid of menu rows with ids 201, 202, 205 and
 * 210, plus a child values pane that lists the data for the selected row. getMenu picks the rows
 * from whether the provider has purchases. setup fills the grid and wires the selection listener,
 * which slides and resizes the menuFocus highlight using topPos. setup then checks Google Play or
 * Sber for purchases that can be restored, and on a match addRestore appends row 205. onEvent
 * turns page events into focus moves, restores and reloads. After a payment, updateSubscription
 * blocks keys, refreshes billing data, rebuilds the menu through updateSubscriptionMenu and
 * selects the same row again. settingsMenu, settingsTypeMenuCurrent and settingsPacketsFragment
 * are shared by all of these paths.
 */
package ag.a24h._leanback.activities.fragments.settings;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsPacketsFragment;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsSecondFragment;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.PayForms;
import ag.a24h.api.billing.PurchaseOffer;
import ag.a24h.api.billing.TransactionManager;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.interfaces.SettingsMenu;
import ag.a24h.api.models.interfaces.SettingsSelectSingleLineMenu;
import ag.a24h.api.models.system.WidthEmpty;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.system.BillingWrapper;
import ag.a24h.tools.DataMain;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.widget.LoadingSpinner;
import ag.counters.Metrics;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Arrays;

import static ag.common.tools.GlobalVar.scaleVal;

public class SubscriptionsFragment extends SettingsSecondFragment {
    final protected static String TAG = "SubscriptionsFragment";

    /**
     * Frame around the grid; whenever the rows change, its height is set to 4 plus 108 per row
     * plus 24 scaled units.
     */
    protected FrameLayout menuContainer;
    /**
     * Highlight behind the selected row. It is moved vertically to topPos, resized by
     * setFocusHeight, and faded in and out by the page events.
     */
    protected FrameLayout menuFocus;
    /**
     * Spinner shown during a Sber restore and during updateSubscription, and hidden by their
     * callbacks.
     */
    protected LoadingSpinner subscriptionLoader;
    /**
     * Rows currently given to the grid adapter. setup, addRestore and updateSubscriptionMenu
     * replace it, and topPos and showFocus read it, so it must stay in step with the adapter.
     */
    protected DataObject[] settingsMenu;
    /**
     * Values pane for the selected row. It is null until initFragment runs and becomes null again
     * after hideValues, and setData calls it directly, so initFragment has to run first.
     */
    protected SettingsPacketsFragment settingsPacketsFragment;
    /**
     * Play purchases whose first product id equals the storeId of an available purchase; google()
     * refills it and restoreGoogle sends it for restore. A purchase is added once for each
     * available entry that matches, so it can appear more than once.
     */
    protected final ArrayList<Purchase> storePurchases = new ArrayList<>();
    /**
     * Pay form with id smartpay_tv300, assigned in sber() once the pay form list loads;
     * restoreSber calls restoreStart on it.
     */
    protected PayForms sberPayForms;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are looked up before setup runs, because setup sizes menuContainer and the
        // selection listener moves menuFocus.
        mMainView = inflater.inflate(R.layout.fragment_settings_subscriptions, container, false);

        menuFocus = mMainView.findViewById(R.id.menu_focus);
        // Starts transparent and shifted left by 68 scaled units, the same position that showBack
        // uses for id 0.
        menuFocus.setAlpha(0f);
        menuFocus.setTranslationX(-scaleVal(68));
        menuContainer = mMainView.findViewById(R.id.menu_container);

        subscriptionLoader = mMainView.findViewById(R.id.subscription_loader);

        init();
        setup();

        return mMainView;
    }

    protected void restore() {
        // Called for the restore_click event; the vendor flag decides which store is asked to
        // restore.
        if (Vendor.isSberValue()) restoreSber();
        else restoreGoogle();
    }

    protected void restoreSber() {
        // The spinner is hidden in both callbacks. When result is false, nothing else happens.
        subscriptionLoader.setVisibility(View.VISIBLE);
        sberPayForms.restoreStart(new PayForms.SberRestore.load() {
            @Override public void onLoad(PayForms.SberRestore restore) {
                subscriptionLoader.setVisibility(View.GONE);
                if (restore.result) {
                    Log.i(TAG, "restore Ok");
                    // Sends 0 as the value. This fragment's own payment_success handler reloads
                    // only for a non-zero value.
                    action("payment_success", 0);
                }
            }
            @Override public void onError(int code, Message error) {
                subscriptionLoader.setVisibility(View.GONE);
            }
        });
    }

    protected void restoreGoogle() {
        Metrics.event("restore_google");

        // Sends the matches that google() collected. Only the first returned transaction is handed
        // to TransactionManager.
        Billing.getInstance().restorePayment(storePurchases, new PurchaseOffer.Transaction.load() {
            @Override public void onLoad(PurchaseOffer.Transaction[] mPurchases) {
                Log.i(TAG, "restoreGoogle: " + mPurchases.length);
                if (mPurchases.length > 0) {
                    TransactionManager.getInstance().addTransaction(mPurchases[0]);
                }
            }
            @Override public void onError(int code, Message error) {
                Metrics.page("restore_error", code);
                // Resets the transaction state before the error dialog appears. Both dialog
                // buttons then record a return to the page-2 metrics screen.
                TransactionManager.getInstance().reset();

                BaseDialog.alertError(getString(R.string.payment_error_title), error.getMessage(),
                        getString(R.string.dialog_ok), new BaseDialog.ConfirmAction() {
                            @Override public void onAccept() {
                                Metrics.back(Settings2Activity.getPage(2).statName);
                            }
                            @Override public void onCancel() {
                                Metrics.back(Settings2Activity.getPage(2).statName);
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    protected boolean right() {
        // Always fades the highlight, even when the key is consumed below.
        menuFocus.animate().alpha(0f).setDuration(300).start();

        // The restore row always lets the key through, because its values pane is empty on
        // purpose.
        if (settingsTypeMenuCurrent.getId() == 205) return super.right();

        // For other rows, returning true consumes the key and keeps focus in the menu while the
        // values pane is missing or empty.
        if (settingsPacketsFragment == null || settingsPacketsFragment.count() == 0) return true;

        return super.right();
    }

    /**
     * Builds the rows. With purchases: row 201 when the purchase title is non-empty, then row 202.
     * Without purchases: row 201 when any subscriptions exist, then row 210. Example: no purchases
     * and a null subscription array give just [210]. With no current activity, it returns an empty
     * array.
     */
    protected DataObject[] getMenu () {
        ArrayList<DataObject> mMenu = new ArrayList<>();

        String currentSubscription;
        Log.i(TAG, "isHavePurchases: " + Users.Provider.isHavePurchases());

        Activity act = WinTools.CurrentActivity();
        if (act != null) {
            if (Users.Provider.isHavePurchases()) {
                currentSubscription = Billing.getInstance().getPurchaseTitle();
                Log.i(TAG, "currentSubscription: " + currentSubscription);
                if (!currentSubscription.isEmpty())
                    mMenu.add(new SettingsMenu(201, "active_purchase", act.getString(R.string.settings_active_subscription), "", SettingsTypeMenu.MenuType.SELECT, currentSubscription));
                mMenu.add(new SettingsSelectSingleLineMenu(202, "add_purchase", act.getString(R.string.settings_add_subscription), "", SettingsTypeMenu.MenuType.SELECT));
            } else {
                String mCurrentSubscription = Billing.getInstance().getSubscriptionsTitle();

                Subscription[] subscriptions = Billing.getInstance().getSubscriptions();
                // Logs "null" when the subscription array is missing, otherwise its length.
                Log.i(TAG, "subscriptions.length: " + (subscriptions == null ? subscriptions : subscriptions.length));

                if (subscriptions != null && subscriptions.length > 0) {
                    mMenu.add(new SettingsMenu(201, "active_tariff", act.getString(R.string.settings_base_subscription), "", SettingsTypeMenu.MenuType.SELECT, mCurrentSubscription));
                }
                mMenu.add(new SettingsSelectSingleLineMenu(210, "add_tariff", act.getString(R.string.settings_packages), "", SettingsTypeMenu.MenuType.SELECT));
            }
        }

        return mMenu.toArray(new DataObject[0]);
    }

    /**
     * Id 0 puts the grid back at 0 and parks the highlight at minus 68. Ids 1 and 2 shift the grid
     * right by 68 and bring the highlight to 0. Any other id only cancels the running grid
     * animation.
     */
    protected void showBack(int id) {
        if (verticalGrid != null) {
            verticalGrid.getVerticalGridView().animate().cancel();
            switch (id) {
                case 0:
                    verticalGrid.getVerticalGridView().animate().translationX(scaleVal(0)).setDuration(100).start();
                    menuFocus.animate().translationX(- scaleVal(68)).setDuration(100).start();
                    break;
                case 1:
                case 2:
                    menuFocus.animate().translationX(scaleVal(0)).setDuration(100).start();
                    verticalGrid.getVerticalGridView().animate().translationX(scaleVal(68)).setDuration(100).start();
                    break;
            }
        }
    }

    /**
     * Returns the unscaled top offset of row pos: 16 plus 80 for each single-line row before it
     * and 108 for each other menu row. Example: rows [201, 202] and pos 2 give 16+108+80 = 204.
     * The single-line test comes first, so a row that matches both counts as 80. A pos of -1 gives
     * 16.
     */
    protected int topPos(int pos) {
        int i = 0;
        int mTop = 16;
        for (DataObject m : settingsMenu) {
            if (i < pos) {
                if (m instanceof SettingsSelectSingleLineMenu) mTop += 80;
                else if (m instanceof SettingsMenu) mTop += 108;
            }
            i++;
        }
        return mTop;
    }

    /**
     * Animates the highlight from its current layout height to mHeight pixels over 200 ms. Each
     * frame writes the height and sets the params again so the view lays out anew. Callers pass an
     * already scaled or measured value.
     */
    protected void setFocusHeight(int mHeight) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(menuFocus.getLayoutParams().height, mHeight);
        valueAnimator.addUpdateListener((anim) -> {
            int val = (Integer) anim.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = menuFocus.getLayoutParams();
            layoutParams.height = val;
            menuFocus.setLayoutParams(layoutParams);
        });
        valueAnimator.setDuration(200);
        valueAnimator.start();
    }

    protected void sber() {
        // Errors from this load and from restoreCheck are ignored, so the restore row is simply
        // not added.
        PayForms.loadPayForms(new Users.Account.loadAll() {
            @Override public void onLoad(PayForms[] mPayForms) {
                for (PayForms payForms : mPayForms) {
                    if ("smartpay_tv300".equals(payForms.id)) {
                        // The log line reads the first entry of payforms, so this form must carry
                        // at least one.
                        Log.i(TAG, "payForms: " + payForms.id + " payForms: " + payForms.payforms[0].shortname);

                        sberPayForms = payForms;

                        sberPayForms.restoreCheck(new PayForms.SberRestore.load() {
                            @Override public void onLoad(PayForms.SberRestore restore) {
                                // Adds the restore row only when the server reports subscriptions
                                // that can be restored.
                                if (restore.isHaveSubscriptions) SubscriptionsFragment.this.addRestore();
                            }
                            @Override
                            public void onError(int code, Message error) {

                            }
                        });
                    }
                }
            }
            @Override public void onError(int code, Message error) {
            }
        });
    }

    protected void google() {
        Log.i(TAG, "check google");
        // Compares the first product id of each store purchase with the storeId of every available
        // purchase. Example: two store purchases where one matches a single available entry give
        // count 1 and one restore row.
        BillingWrapper.instance().queryPurchases(purchases -> {
            Log.i(TAG, "check google: " + purchases.size());

            ag.a24h.api.v3.Purchase[] available = Billing.getInstance().getAvailablePurchase();
            int count = 0;
            // Cleared on every query, so a restore only sends matches from the latest query.
            storePurchases.clear();
            for (Purchase purchase : purchases) {
                // Purchases with no product ids are skipped.
                if (purchase.getProducts().size() > 0) {
                    String skuDetails = purchase.getProducts().get(0);

                    Log.i(TAG, "skuDetails: " + skuDetails);

                    for (ag.a24h.api.v3.Purchase s : available) {
                        Log.i(TAG, "purchase.storeId: " + s.storeId + " => " + skuDetails);

                        if (s.storeId != null && s.storeId.equals(skuDetails)) {
                            storePurchases.add(purchase);
                            count++;
                            Log.i(TAG, "count: " + count);
                        }
                    }
                    Log.i(TAG, "SKU:" + skuDetails);
                }
            }
            if (count > 0) {
                Activity a = WinTools.CurrentActivity();
                if (a != null) {
                    Log.i(TAG, "count total: " + count);

                    // The menu change runs on the UI thread, whatever thread the query callback
                    // uses.
                    a.runOnUiThread(() -> {
                        SubscriptionsFragment.this.addRestore();
                    });
                }
            }
        });
    }

    /**
     * Copies the current rows and appends row 205 with the ATTENTION type. Each call appends
     * another row. updateSubscriptionMenu later replaces the rows with getMenu, which has no 205,
     * so the restore row is gone after a reload.
     */
    protected void addRestore() {
        ArrayList<DataObject> mMenu = new ArrayList<DataObject>(Arrays.asList(settingsMenu));
        Log.i(TAG, "menu: " + mMenu.size());
        mMenu.add(new SettingsSelectSingleLineMenu(205, "restore_purchase", getString(R.string.settings_restore_subscription), "", SettingsTypeMenu.MenuType.ATTENTION));
        Log.i(TAG, "menu: " + mMenu.size());
        settingsMenu = mMenu.toArray(new DataObject[0]);
        ((DataObjectAdapter)verticalGrid.getAdapter()).setData(settingsMenu);

        // Every row is counted as 108 here, even single-line rows. Example: three rows give a grid
        // of 4+324 = 328 and a container of 352 scaled units.
        verticalGrid.getVerticalGridView().getLayoutParams().height = scaleVal(4 + settingsMenu.length * 108);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)menuContainer.getLayoutParams();
        layoutParams.height = scaleVal(4 + settingsMenu.length * 108 + 24);
        layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        menuContainer.setLayoutParams(layoutParams);
    }

    protected void setup() {
        // The rows must exist before the grid is wired, because the listener's topPos and the
        // sizing below read settingsMenu.
        settingsMenu = getMenu();
        Log.i(TAG, "show_main_loader:dialog");

        verticalGrid = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.menuList);
        if (verticalGrid != null) {
            // On every selection, the highlight moves to the row's offset and takes the row view's
            // height. Only a focused SettingsMenu row is announced through select_settings_item.
            // Metrics are recorded only while page 2 is the current metrics page.
            verticalGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item != null) {
                    // Finds the position from the row id, so topPos gives 16 when the id is not in
                    // the adapter.
                    int top = topPos(((DataObjectAdapter)verticalGrid.getAdapter()).getPosition(((DataObject)item).getId()));
                    menuFocus.animate().translationY(scaleVal(top)).setDuration(200).start();
                    if (itemViewHolder != null) setFocusHeight(itemViewHolder.view.getHeight());
                    Log.i(TAG, "Select focus: " + menuFocus.getLayoutParams().height);
                }
                if (item instanceof SettingsMenu) {
                    settingsTypeMenuCurrent = (SettingsMenu) item;
                    if (itemViewHolder != null && itemViewHolder.view.isFocused()) {
                        action("select_settings_item", settingsTypeMenuCurrent.getId(), settingsTypeMenuCurrent);
                        if (Settings2Activity.getPage(2).statName.equals(Metrics.getCurrentPage()))
                            metricsFocusCurrent();
                    }
                }
            });

            // Clicks are not handled here; the page acts on selection and on the events below.
            verticalGrid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            });

            ((DataObjectAdapter)verticalGrid.getAdapter()).setData(settingsMenu);

            // Grid height is 4 plus 108 per row in scaled units, and the container adds 24 more so
            // the grid sits centred vertically inside it.
            verticalGrid.getVerticalGridView().getLayoutParams().height = scaleVal(4 + settingsMenu.length * 108);

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)verticalGrid.getVerticalGridView().getLayoutParams();
            layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            verticalGrid.getVerticalGridView().setLayoutParams(layoutParams);

            layoutParams = (FrameLayout.LayoutParams)menuContainer.getLayoutParams();
            layoutParams.height = scaleVal(4 + settingsMenu.length * 108 + 24);
            layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            menuContainer.setLayoutParams(layoutParams);
        }

        // The Google check depends on a resource flag, the Sber check on the vendor. Both can run,
        // and each can add its own restore row.
        if (getResources().getBoolean(R.bool.use_google_play)) google();

        Log.i(TAG, "isSber: " + Vendor.isSberValue());
        if (Vendor.isSberValue()) sber();
    }

    /**
     * Shows the spinner, blocks key input, then starts two loads: updatePackets and the payment
     * data task. Each finishing callback calls updateSubscriptionMenu, so the menu is rebuilt at
     * least twice. Keys are released 50 ms after the first rebuild.
     */
    protected void updateSubscription() {
        Log.i(TAG, "updateSubscription");

        if (subscriptionLoader != null) subscriptionLoader.setVisibility(View.VISIBLE);

        WinTools.blockKeyEvents(true);

        if (settingsMenu != null) Log.i(TAG, "updateSubscription(): " + settingsMenu.length);

        updatePackets();

        GlobalDataLoader.getInstance().start(DataLoader.TaskType.payment, new DataLoader.Loader() {
            @Override public void onLoad() {
                SubscriptionsFragment.this.updateSubscriptionMenu();
            }
            @Override public void onInfo(String message) {
                Log.i(TAG, "message: " + message);
            }
            @Override public void onError(int code, Message error) {
                SubscriptionsFragment.this.updateSubscriptionMenu();
            }
        });
    }

    protected void updatePackets () {
        // With purchases, the fresh purchase list is stored in Billing before the menu is rebuilt;
        // otherwise the subscriptions are reloaded. Success and error both rebuild, so the spinner
        // and the key block are always released.
        if (Users.Provider.isHavePurchases())
            ag.a24h.api.v3.Purchase.load(new ag.a24h.api.v3.Purchase.Loader() {
                @Override public void onLoad(ag.a24h.api.v3.Purchase[] purchases) {
                    Billing.getInstance().setPurchases(purchases);
                    SubscriptionsFragment.this.updateSubscriptionMenu();
                }

                @Override
                public void onError(int code, Message error) {
                    SubscriptionsFragment.this.updateSubscriptionMenu();
                }
            });

        else Users.subscriptions(true, new Subscription.Loader() {
            @Override public void onLoad(Subscription[] subs) {
                SubscriptionsFragment.this.updateSubscriptionMenu();
            }
            @Override public void onError(int code, Message error) {
                SubscriptionsFragment.this.updateSubscriptionMenu();
            }
        });
    }

    protected void updateSubscriptionMenu() {
        // Hides the spinner 100 ms later rather than at once.
        new Handler().postDelayed(() -> subscriptionLoader.setVisibility(View.GONE), 100);

        Log.i(TAG, "updateSubscriptionMenu");

        DataObject[] menu = getMenu();
        if (menu != null) {
            SettingsTypeMenu selectedMenu = null;

            Log.i(TAG, "updateSubscription: " + menu.length);

            // Keeps the row whose id matches the current row, so the selection survives a rebuild.
            // Example: a current row 205 is not in the rebuilt menu, so the first row is chosen
            // instead.
            for (DataObject m : menu) {
                if (settingsTypeMenuCurrent != null) {
                    if (m.getId() == settingsTypeMenuCurrent.getId()) {
                        selectedMenu = (SettingsMenu) m;
                        break;
                    }
                }
            }

            // Falls back to the first row when the previous id is gone or nothing was selected.
            if (selectedMenu == null && menu.length > 0) selectedMenu = (SettingsTypeMenu) menu[0];

            if (selectedMenu != null) {
                settingsTypeMenuCurrent = selectedMenu;
                SettingsTypeMenu finalSelectedMenu = selectedMenu;
                // Runs 100 ms later with isOpen false, after the immediate call further down that
                // passes isOpen true.
                new Handler().postDelayed(() -> {
                    selectSettingsItem(finalSelectedMenu, false);
                    Log.i(TAG, "select_settings_item: " + finalSelectedMenu.getName());
                    action("select_settings_item", finalSelectedMenu.getId(), finalSelectedMenu);
                    settingsTypeMenuCurrent = finalSelectedMenu;
                    currentViewHolder = null;
                }, 100);
            }

            // Replaced before the grid update so topPos and the sizes below read the new rows.
            settingsMenu = menu;

            if (verticalGrid != null) {
                ((DataObjectAdapter)verticalGrid.getAdapter()).setData(menu);

                verticalGrid.getVerticalGridView().getLayoutParams().height = scaleVal(4 + settingsMenu.length * 108);

                verticalGrid.getVerticalGridView().getLayoutParams().height = scaleVal(4 + settingsMenu.length * 108);

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams();
                layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                verticalGrid.getVerticalGridView().setLayoutParams(layoutParams);

                layoutParams = (FrameLayout.LayoutParams) menuContainer.getLayoutParams();
                layoutParams.height = scaleVal(4 + settingsMenu.length * 108 + 24);
                layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                menuContainer.setLayoutParams(layoutParams);
            }
        }

        if (settingsTypeMenuCurrent != null) {
            // With isOpen true, an empty value list makes setData send show_back 1 and then return_top.
            selectSettingsItem(settingsTypeMenuCurrent, true);
        }

        // Unblocks the keys that updateSubscription blocked, 50 ms after the immediate selection
        // above.
        new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 50);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * Fades the highlight in and, with at least one row, sets it on row 0: height 72 for a
     * single-line row, otherwise 104, at offset 16, the value topPos gives for position 0.
     */
    protected void showFocus() {
        menuFocus.animate().alpha(1f).setDuration(300).start();

        if (settingsMenu != null && settingsMenu.length > 0) { // if not selectItem => set on first pos
            setFocusHeight(scaleVal(settingsMenu[0] instanceof SettingsSelectSingleLineMenu ? 72 : 104));
            menuFocus.setTranslationY(scaleVal(16));
        }
    }

    @Override
    protected void onEvent(String event, long p, Intent intent) {
        // The base class handles the event first; the switch below only adds this page's
        // behaviour.
        super.onEvent(event, p, intent);

        switch (event) {
            case "show_back":
                // The long value is cast to the int id that showBack expects: 0, 1 or 2.
                showBack((int)p);
                break;
            case "focus_item":
                DataObject item = (DataObject) intent.getSerializableExtra("obj");
                if (item != null) {
                    // The pane is marked focused only when the event's item equals the current
                    // row.
                    if (settingsTypeMenuCurrent != null) focus(settingsTypeMenuCurrent.equals(item));
                    else focus(false);
                }
                break;
            case "select_settings_item":
                DataObject m = (DataObject) intent.getSerializableExtra("obj");
                if (m != null && m instanceof SettingsMenu) {
                    selectSettingsItem((SettingsMenu) m, false);
                }
                break;
            case "focus_second":
                //List second focus
                if (verticalGrid != null) {
                    // Sets an offset of 6 and a height of 104 first; showFocus then moves the
                    // highlight to 16 when the menu has rows.
                    menuFocus.setTranslationY(scaleVal(6));
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)menuFocus.getLayoutParams();
                    layoutParams.height = scaleVal(104);
                    menuFocus.setLayoutParams(layoutParams);

                    showFocus();

                    Metrics.pageIndex(Settings2Activity.getPage(2).statName);

                    verticalGrid.getVerticalGridView().requestFocus();
                    verticalGrid.setSelectedPosition(0); // second
                    // The current row becomes the adapter's first item, and its values are shown
                    // without opening them.
                    settingsTypeMenuCurrent= (SettingsMenu) verticalGrid.getAdapter().get(0);
                    selectSettingsItem(settingsTypeMenuCurrent, false);

                    focus(true);

                    SubscriptionsFragment mThis = this;
                    // Metrics for the focused row are recorded 100 ms later, after the selection
                    // above has settled.
                    new Handler().postDelayed(() -> mThis.metricsFocusCurrent(), 100);
                }
                break;
            case "return_settings":
                // Hides the highlight, resets the selection to row 0 and removes the values pane,
                // which initFragment creates again on the next selection.
                menuFocus.animate().alpha(0f).setDuration(200).start();
                if (verticalGrid != null) verticalGrid.setSelectedPosition( 0 );
                hideValues();
                break;
            case "select_second":
                // Only a value of 1 moves focus, and then always to row 0.
                if (p == 1) focusPosition(0, 0);
                break;
            case "return_top":
                menuFocus.animate().alpha(1f).setDuration(300).start();
                returnTop();
                break;
            case "select_settings_second":
                showFocus();

                if (p == 0 ) {
                    // A value of 0 only clears the focus flag. Otherwise the current row, or row 0
                    // when none is set, is shown again.
                    isFocus = false;
                } else {
                    if (verticalGrid != null) {
                        if (settingsTypeMenuCurrent != null) selectSettingsItem(settingsTypeMenuCurrent, false);

                        if (settingsTypeMenuCurrent == null) {
                            settingsTypeMenuCurrent = (SettingsMenu) verticalGrid.getAdapter().get(0);
                            verticalGrid.setSelectedPosition( 0 );
                        }
                        selectSettingsItem(settingsTypeMenuCurrent, false);
                    }
                }
                break;
            case "restore_payment":
                // This event goes straight to the Google restore, whatever the vendor.
                restoreGoogle();
                break;
            case "restore_focus":
                focus(false);
                break;
            case "restore_click":
                restore();
                break;
            case "payment_success":
                // A non-zero value reloads everything after 500 ms; 0 is ignored.
                if (p != 0) new Handler().postDelayed(this::updateSubscription, 500);
                break;
        }
    }

    /**
     * Brings focus back from the values pane to the current menu row. It records a metrics return
     * to page 2 when another page is current, focuses the saved row view, then retries through
     * focusPosition. A position of -1 skips the retry, but isFocus is still set.
     */
    protected void returnTop () {
        Log.i(TAG, "returnTop");

        if (!Settings2Activity.getPage(2).statName.equals(Metrics.getCurrentPage())) Metrics.back(Settings2Activity.getPage(2).statName);

        if (verticalGrid == null) return;
        if (currentViewHolder != null) currentViewHolder.view.requestFocus();
        metricsFocusCurrent();

        int pos = ((DataObjectAdapter)verticalGrid.getAdapter()).getPosition(settingsTypeMenuCurrent.getId());
        Log.i(TAG, "returnTop: " + pos + " id: " + settingsTypeMenuCurrent.getId());
        if (pos != -1) focusPosition(pos, 0);
        isFocus = true;
    }

    /**
     * Does nothing once the fragment is detached. Otherwise it ensures the values pane exists and
     * fills it by row id: 205 gets no values; 210 gets available packets; 201 gets active
     * purchases or subscriptions; 202 gets available purchases or packets. The last two choices
     * depend on whether the provider has purchases. Unknown ids change nothing.
     */
    public void selectSettingsItem(SettingsTypeMenu settingsMenuItem, boolean isOpen) {
        if (getActivity() == null) return;

        initFragment();

        Log.i(TAG, "selectSettingsItem: " + settingsMenuItem.id);

        switch (settingsMenuItem.id) {
            case 205:
                // The restore row has no values, so with isOpen true this sends the return to the menu.
                setData(new DataObject[0], settingsMenuItem.id, isOpen);
                break;
            case 210:
                // Row 210 is skipped while the main data holder is missing.
                if (DataMain.instance() != null)
                    setData(DataMain.instance().getAvailablePackets(), settingsMenuItem.id, isOpen);
                break;
            case 201:
                if (Users.Provider.isHavePurchases()) {
                    setData(Billing.getInstance().getActivePurchases(), settingsMenuItem.id, isOpen);
                } else {
                    setData(Billing.getInstance().getSubscriptions(), settingsMenuItem.id, isOpen);
                }
                break;
            case 202:
                if (Users.Provider.isHavePurchases()) {
                    setData(Billing.getInstance().getAvailablePurchase(), settingsMenuItem.id, isOpen);
                } else {
                    setData(DataMain.instance().getAvailablePackets(), settingsMenuItem.id, isOpen);
                }
                break;
        }
    }

    /**
     * Appends a WidthEmpty(-1, 2560) item after the values before passing them to the pane. The
     * empty check uses the list before that item is added, so a row with no values still sends one
     * item.
     */
    protected void setData(DataObject[] items, int id, boolean isOpen) {
        Log.i(TAG, "setData: " + items.length);
        ArrayList<DataObject> data = new ArrayList<DataObject>(Arrays.asList(items));
        data.add(new WidthEmpty(-1, 2560));
        settingsPacketsFragment.setData(data.toArray(new DataObject[0]), id, isOpen);
        if (isOpen && items.length == 0){
            action("show_back", 1);
            // return_top carries the row id as its value and runs 300 ms after show_back.
            new Handler().postDelayed(() -> SubscriptionsFragment.this.action("return_top", id), 300);
        }
    }

    /**
     * Retries every 10 ms while the row view is missing or will not take focus. The counter i
     * stops it after 101 attempts, about one second. Callers start i at 0.
     */
    @Override
    public void focusPosition(int idx, int i) {
        if (i > 100) return;

        if (verticalGrid == null || verticalGrid.getVerticalGridView() == null) return;

        RecyclerView.ViewHolder vh = verticalGrid.getVerticalGridView().findViewHolderForAdapterPosition(idx);

        // Retry until the row view exists and takes focus
        if (vh == null || (!vh.itemView.requestFocus() && !vh.itemView.isFocused())) new Handler().postDelayed(() -> focusPosition(idx, i+1), 10);
    }

    /**
     * Creates and adds the values pane only once. Later calls reuse it until hideValues clears the
     * field.
     */
    protected void initFragment() {
        if (settingsPacketsFragment == null) {
            settingsPacketsFragment = new SettingsPacketsFragment();
            if (getActivity() != null) getChildFragmentManager().beginTransaction()
                    .add(R.id.valueContent, settingsPacketsFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Removes the pane with commitNow so it is gone before the method returns. The field is then
     * cleared so the next initFragment builds a new one.
     */
    protected void hideValues() {
        Log.i(TAG, "hideValues");
        if (settingsPacketsFragment != null && getActivity() != null) {
            getChildFragmentManager().beginTransaction()
                    .remove(settingsPacketsFragment).commitNowAllowingStateLoss();
            settingsPacketsFragment = null;
        }
    }
}
