/*
 * Runs the client's purchase and subscription payment flows and keeps the user's current purchases
 * and subscriptions in one shared instance from getInstance. The flow begins at
 * subscribe(Purchase), which loads payment periods and may resolve Google Play product details.
 * offer then narrows the choice to one period and loads a PurchaseOffer. From there the payment
 * goes to the balance, Play store, linked card, SberWrapper or full offer dialog path. Packet
 * subscriptions use the other subscribe overloads and fall back to pay forms when the server
 * refuses. Results go out as named GlobalVar actions such as "payment_success", "payment_error"
 * and "offer_cancel", and Metrics tracks pages and events along the way.
 */
package ag.a24h.api.billing;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h._leanback.dialog.ConfirmMoreDialog;
import ag.a24h._leanback.dialog.OfferDialog;
import ag.a24h._leanback.dialog.PeriodDialog;
import ag.a24h._leanback.dialog.billing.PaySystemDialog;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.system.BillingWrapper;
import ag.a24h.tools.Constants;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.models.JObject;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.wrapper.SberWrapper;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;

import com.android.billingclient.api.ProductDetails;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.evlatix.messaging.MessageName;
import ru.evlatix.messaging.ServerActionMode;
import ru.evlatix.messaging.StateLevel;

public class Billing {
    private final static String TAG = Billing.class.getSimpleName();

    /**
     * Purchases cached from the server through setPurchases; every lookup, title and state method
     * below scans this array and treats null as empty.
     */
    protected Purchase[] purchases;
    protected Purchase[] userPurchases;
    /**
     * Subscriptions cached through setSubscription or setSubscriptions; userState() derives the
     * user's tier from them.
     */
    private Subscription[] subscriptions;
    /**
     * The confirm dialog opened by sberPayInternal; it is kept here so its click listener can pass
     * the same instance to paySbol.
     */
    protected ConfirmDialog baseDialog;
    protected Packet[] packets;

    /**
     * Cached result of userState(); null means it must be recomputed on the next call, and
     * setSubscription resets it to null.
     */
    private String userState;

    /**
     * Lazily created singleton; getInstance builds it on first use and returns the same object
     * after that.
     */
    private static Billing billing = null;

    /**
     * Delegates to getInstance, so both accessors return the same shared instance.
     */
    static public Billing getInstance2() {
        return getInstance();
    }

    static public Billing getInstance() {
        if (billing == null) {
            billing = new Billing();
        }
        return billing;
    }

    /**
     * Static so it acts as an app-wide guard: while it is non-null, offer returns at once and
     * offerStarFull opens no second dialog; it is cleared in the dismiss listener set in
     * offerStarFull.
     */
    public static OfferDialog offerDialog;

    /**
     * основное предложение покупки
     */
    public void offer(Purchase purchase, Purchase.PurchasePeriod[] purchasesTypes, ProductDetails skuDetails) {
        // Uses the page that Metrics reports as current as the page to go back to when the flow is
        // cancelled.
        offer(purchase, purchasesTypes, skuDetails, Metrics.getCurrentPage());
    }
    /**
     * основное предложение покупки
     *
     * @param purchase - покупака
     * @param purchasesTypes - список вариантов оплаты
     * @param skuDetails - параметры оплаты Google
     * @param prevPage - предыдущая страница
     */
    public void offer(Purchase purchase, Purchase.PurchasePeriod[] purchasesTypes, ProductDetails skuDetails, String prevPage) {

        // Re-entrancy guard: while the full offer dialog is open, a second offer request is
        // dropped rather than queued.
        if (offerDialog != null)
            return;

        Log.i(TAG, "offer purchasesTypes: " + (purchasesTypes == null ? 0 : purchasesTypes.length));
        // Three branches by period count: none shows a no-tariffs alert, exactly one loads the
        // offer directly, and more than one asks the user to pick a period first.
        if (purchasesTypes == null || purchasesTypes.length == 0) {
            Metrics.page("offer_empty", purchase.getId());
            ConfirmDialog dialog;
            dialog = BaseDialog.alertError(WinTools.getString(R.string.pay_title), WinTools.getString(R.string.no_tariffs),
                    WinTools.getString(R.string.OK), new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            Metrics.back(prevPage);
                        }
                        @Override
                        public void onCancel() {
                            Metrics.back(prevPage);
                        }
                    });

            dialog.show();

            // The width is set 10 ms after show so the dialog's view is inflated by then; the null
            // check covers the case where the dialog is gone or has no such view.
            new Handler().postDelayed(() -> {
                if (dialog.findViewById(R.id.dialog) != null) {
                    dialog.findViewById(R.id.dialog).getLayoutParams().width = GlobalVar.scaleVal(650);
                }
            }, 10);

        } else if (purchasesTypes.length == 1) {

            // The id comes from the get() object of the single period; with several periods the
            // else branch below calls back into offer with a one-element array, so it always ends
            // up here.
            PurchaseOffer.call(purchasesTypes[0].get().getStringId(), new PurchaseOffer.LoaderOne() {
                @Override
                public void onLoad(PurchaseOffer purchaseOffer) {
                    // The TransactionManager is reset before a new offer is shown, so transactions
                    // registered by an earlier attempt do not carry into this one.
                    TransactionManager.getInstance().reset();
                    offerStar(purchase, purchaseOffer, skuDetails);
                }

                @Override
                public void onError(int code, Message message) {
                    if (message != null)
                        Log.i(TAG, "message: " + message.getMessage());
                    Metrics.page("purchase_error", purchase.getId());
                    // The alert is shown only when the server returned a message, but the error
                    // below is reported in both cases.
                    if (message != null) {
                        ConfirmDialog dialog = BaseDialog.alertError(purchase.name, message.getMessage(), WinTools.getString(R.string.dialog_ok),
                                new BaseDialog.ConfirmAction() {
                                    @Override public void onAccept() {
                                        Metrics.back(prevPage);
                                    }
                                    @Override public void onCancel() {
                                        Metrics.back(prevPage);
                                    }
                                });
                        dialog.show();
                    }
                    GlobalVar.GlobalVars().error(message, 4L);
                }
            });

        } else {

            // Several periods: PeriodDialog lets the user choose one, and the choice is resolved
            // in its dismiss listener.
            Metrics.page("purchase_period", purchase.getId());
            PeriodDialog dialog = new PeriodDialog(WinTools.getActivity());
            dialog.setPurchasesTypes(purchasesTypes);
            dialog.setOnDismissListener(dialogInterface -> {
                // A cancelled period choice only returns Metrics to the previous page; no purchase
                // is started.
                if (dialog.getCancel()) {
                    Metrics.back(prevPage);
                } else {

                    JObject obj = dialog.getPurchasePeriod();
                    if (obj instanceof Purchase.PurchasePeriod) {
                        Purchase.PurchasePeriod p = (Purchase.PurchasePeriod) obj;
                        // Only the first purchase type's first store source is checked; Play
                        // product details are fetched only when it has an external id and
                        // BillingWrapper is connected.
                        if (p.purchasesType[0].storeSources != null && p.purchasesType[0].storeSources.length > 0 &&
                                p.purchasesType[0].storeSources[0].externalId != null && BillingWrapper.instance().isConnected()) {

                            String storeId = p.purchasesType[0].storeSources[0].externalId;
                            BillingWrapper.instance().querySubs(storeId, new BillingWrapper.Query() {
                                @Override
                                public void onResult(List<ProductDetails> productDetails) {
                                    // Only the first returned product is used; an empty list is
                                    // reported as "SKU not found" instead of falling back to the
                                    // offer without product details.
                                    if (productDetails.size() > 0) {
                                        ProductDetails details = productDetails.get(0);
                                        Log.i(TAG, "getSku: " + details.getProductId());
                                        // Recursing with a one-element array sends control to the
                                        // single-period branch. For example, picking the second of
                                        // three periods calls offer(purchase, [p], details), which
                                        // then reaches PurchaseOffer.call.
                                        offer(purchase, new Purchase.PurchasePeriod[]{p}, details, prevPage);
                                    } else {
                                        GlobalVar.GlobalVars().action("payment_error", 0, new Message(new Message.Error("SKU not found")));
                                    }
                                }

                                @Override
                                public void onFailed() {
                                    GlobalVar.GlobalVars().action("payment_error", 0, new Message(new Message.Error("SKU not found")));
                                }
                            });

                        } else {

                            // Without a store id or a connected billing client, the period goes
                            // through with the product details that were passed in, which may be
                            // null.
                            offer(purchase, new Purchase.PurchasePeriod[] { p }, skuDetails, prevPage);
                        }
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Play store payment: CheckPurchase first returns an existing purchase token, or nothing, and
     * launch receives that token or null together with the product details.
     */
    protected void google(PurchaseOffer.PaySystems paySystems, ProductDetails skuDetails) {
        CheckPurchase.chek(paySystems.purchaseTypeId, new CheckPurchase.Loader() {
            @Override
            public void onLoad(CheckPurchase checkPurchase) {

                Log.i(TAG, "purchaseToken:" + (checkPurchase == null ? "" : checkPurchase.purchaseToken));
                Log.i(TAG, "skuDetails:" + (skuDetails == null ? "" : skuDetails.getProductId()));
                Activity activity = WinTools.CurrentActivity();
                // With no current activity or no product details, nothing is launched and no
                // action is broadcast.
                if (activity != null && skuDetails != null) {

                    String token = (checkPurchase == null ? null : checkPurchase.purchaseToken);
                    // The launch result comes back off the UI thread, so handling is moved to the
                    // activity's UI thread before dialogs or actions are touched.
                    BillingWrapper.instance().launch(skuDetails, token, purchases -> activity.runOnUiThread(() -> {
                                boolean result = false;
                                Log.i(TAG, "search:" + skuDetails.getProductId());
                                for (com.android.billingclient.api.Purchase p : purchases) {
                                    Log.i(TAG, "search:" + p.getProducts());
                                    // A purchase counts as a match only if its first product id
                                    // equals the offered product; the other products in a purchase
                                    // are not compared.
                                    if (p.getProducts().get(0).equals(skuDetails.getProductId()))
                                        result = true;
                                }

                                if (result) {
                                    GlobalVar.GlobalVars().action("show_main_loader", 0);
                                    // The whole returned purchase list is reported, not just the
                                    // matching entry, and the resulting server transaction goes to
                                    // TransactionManager.
                                    notifyPayment(purchases, new PurchaseOffer.Transaction.loadOne() {
                                        @Override
                                        public void onLoad(PurchaseOffer.Transaction transaction) {
                                            TransactionManager.getInstance().addTransaction(transaction);
                                        }
                                        @Override
                                        public void onError(int code, Message message) {
                                            GlobalVar.GlobalVars().error(message, 4L);
                                        }
                                    });
                                }
                            }));
                }
            }
            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 4L);
            }
        });
    }

    /**
     * Assumes purchaseOffer.purchases is non-null; only the first entry's balance flag decides
     * between paying from balance and the other payment methods.
     */
    protected void offerStar(Purchase purchase, PurchaseOffer purchaseOffer, ProductDetails skuDetails) {

        if (purchaseOffer.purchases.length > 0 && purchaseOffer.purchases[0].isHaveMoneyOnBalance)
            offerBalance(purchase, purchaseOffer, skuDetails);
        else
            offerStarLink(purchase, purchaseOffer, skuDetails);
    }

    /**
     * The Play store is used only when the offer lists a "store" pay system, the purchase has a
     * storeId and the billing client is connected. Otherwise a "linkedcard" system is tried, and
     * offerNoLink handles the rest.
     */
    protected void offerStarLink(Purchase purchase, PurchaseOffer purchaseOffer, ProductDetails skuDetails) {

        PurchaseOffer.PaySystems paySystems;
        if ((paySystems= purchaseOffer.paySystemExist("store")) != null && purchase.storeId != null && BillingWrapper.instance().isConnected()) {
            google(paySystems, skuDetails);
        } else {
            PurchaseOffer.PaySystems linkedCard = purchaseOffer.paySystemExist("linkedcard");
            Log.i(TAG, "offerLinkCard linkedcard");
            if (linkedCard != null)
                offerLinkCard(purchase, purchaseOffer, linkedCard);
            else
                offerNoLink(purchase, purchaseOffer);
        }
    }

    /**
     * A "store" pay system named "smartpay_tv300" goes to sberPay; any other store name, or no
     * store system at all, opens the full offer dialog.
     */
    protected synchronized void offerNoLink(Purchase purchase, PurchaseOffer purchaseOffer) {
        Log.i(TAG, "offerNoLink");
        PurchaseOffer.PaySystems paySystems;
        if ((paySystems= purchaseOffer.paySystemExist("store")) != null) {
            if (paySystems.name.equals("smartpay_tv300"))
                sberPay(purchaseOffer, paySystems);
            else
                offerStarFull(purchase, purchaseOffer);
        } else {
            offerStarFull(purchase, purchaseOffer);
        }
    }

    protected synchronized void sberPay(PurchaseOffer purchaseOffer, PurchaseOffer.PaySystems paySystems) {
        // When the pay system carries price-change text, the user must accept it before the
        // payment dialog opens; declining broadcasts "payment_sber_cancel".
        if (paySystems.priceChangeDialog != null) {
            Metrics.page("price_change", paySystems.getPurchaseTypeId());
            BaseDialog.confirm(paySystems.priceChangeDialog.title, paySystems.priceChangeDialog.message,
                    paySystems.priceChangeDialog.buttonOk, paySystems.priceChangeDialog.buttonCancel,
                    new BaseDialog.ConfirmAction() {
                        @Override public void onAccept() {
                            sberPayInternal(purchaseOffer, paySystems);
                        }
                        @Override public void onCancel() {
                            GlobalVar.GlobalVars().action("payment_sber_cancel", 0);
                        }
                    }).setShowErrorTitle(true).show();
        } else
            sberPayInternal(purchaseOffer, paySystems);

    }

    /**
     * покупка через СберПэй
     * @param purchaseOffer - предложение покупки
     * @param paySystems - способ оплаты
     */

    protected synchronized void sberPayInternal(PurchaseOffer purchaseOffer, PurchaseOffer.PaySystems paySystems) {
        // Does nothing unless Vendor.isSberValue() is true; callers get no callback or action in
        // that case.
        if (Vendor.isSberValue()) {

            // The page is captured before Metrics moves to "payment_sber", so cancel and dismiss
            // can return to it.
            String pageId = Metrics.getCurrentPage();

            PurchaseOffer.Purchase p = purchaseOffer.getPurchases(paySystems.purchaseTypeId);
            Metrics.page("payment_sber", p.getId());
            String message = paySystems.description;

            HashMap<Integer, Integer> colorMaps = new HashMap<>();
            colorMaps.put(R.id.title, WinTools.getContext().getResources().getColor(R.color.dialog_title_green));
            baseDialog = BaseDialog.confirm(paySystems.title, message, WinTools.getString(R.string.start_payment_tile), WinTools.getString(R.string.payment_cancel), new BaseDialog.ConfirmAction() {
                // Left empty because the payment is started by the dialog's click listener set
                // below, not by the accept callback.
                @Override public void onAccept() {}
                @Override public void onCancel() {
                    Metrics.event("payment_sber_cancel", p.getId()); Metrics.back(pageId);
                    GlobalVar.GlobalVars().action("payment_sber_cancel", 0);
                }
            })
            .setColorMaps(colorMaps);
            // Goes back only when the current page has moved away from pageId, so a dismiss that
            // follows a cancel, which already went back, does not go back a second time.
            baseDialog.setOnDismissListener(dialogInterface -> { if (!pageId.equals(Metrics.getCurrentPage())) Metrics.back(pageId); });
            // Clicking the dialog runs paySbol with the same dialog instance, so later steps can
            // switch it to loader state or close it.
            baseDialog.setOnClickListener(view -> paySbol(baseDialog, purchaseOffer, paySystems));
            baseDialog.show();
        }
    }

    protected void paySbol(ConfirmDialog baseDialog, PurchaseOffer purchaseOffer, PurchaseOffer.PaySystems paySystems) {
        // Assumes getPurchases finds a purchase for this pay system's purchase type id; p.getId()
        // is used for the metrics events.
        PurchaseOffer.Purchase p = purchaseOffer.getPurchases(paySystems.purchaseTypeId);
        Metrics.event("payment_sber_accept", p.getId());
        purchaseOffer.transaction(paySystems, new PurchaseOffer.Transaction.loadOne() {
            @Override
            public void onLoad(PurchaseOffer.Transaction one) {
                // The server may answer the transaction request with price-change text; in that
                // case the user confirms again before the payment message is sent, and declining
                // cancels the payment dialog.
                if (one.priceChangeDialog == null)
                    startSberPay(one, baseDialog);
                else {
                    Metrics.page("price_change", paySystems.getPurchaseTypeId());
                    BaseDialog.confirm(one.priceChangeDialog.title, one.priceChangeDialog.message,
                            one.priceChangeDialog.buttonOk, one.priceChangeDialog.buttonCancel,
                            new BaseDialog.ConfirmAction() {
                                @Override
                                public void onAccept() {
                                    Metrics.event("payment_price_change_accept");
                                    startSberPay(one, baseDialog);
                                }

                                @Override
                                public void onCancel() {
                                    Metrics.event("payment_price_change_cancel");
                                    baseDialog.cancel();
                                }
                            }).setShowErrorTitle(true).show();
                }
            }
            @Override
            public void onError(int code, Message message) {
                Metrics.event("payment_sber_error", p.getId());
                GlobalVar.GlobalVars().action("payment_error", 0, message);
            }
        });
    }

    /**
     * Sends the transaction's invoice id through SberWrapper and registers the transaction; the
     * dialog's state follows the messaging result.
     */
    protected void startSberPay(PurchaseOffer.Transaction one, ConfirmDialog baseDialog) {
        Log.i(TAG, "transaction_id:" + one.getStringId());
        Log.i(TAG, "!invoice_id:" + one.invoice_id);

        SberWrapper.SberData data = new SberWrapper.SberData(one.invoice_id);
        Log.i(TAG, "Payload:" + data);

        Log.i(TAG, ">SberWrapper.messaging:" + MessageName.SERVER_ACTION + " data: " + data);
        Activity activity = WinTools.CurrentActivity();
        // The result callbacks are registered before the action is sent. Success puts the dialog
        // into loader state and failure dismisses it, both on the UI thread and only if an
        // activity was current at call time.
        SberWrapper.initMessage(new SberWrapper.Callback() {
            @Override
            public void onSuccess(SberWrapper.CallbackData callbackData) {
                if (activity != null)
                    activity.runOnUiThread(baseDialog::loader);
            }
            @Override
            public void onFail(SberWrapper.CallbackData callbackData) {
                if (activity != null)
                    activity.runOnUiThread(baseDialog::dismiss);
            }
        });
        // sendAction runs on a new background thread, so this method returns without waiting for
        // the send.
        new Thread(() -> {
            SberWrapper.messaging.sendAction(MessageName.SERVER_ACTION, data.payload(), StateLevel.ALL, ServerActionMode.FOREGROUND);
            Log.i(TAG, "SberWrapper.messaging:" + MessageName.SERVER_ACTION);
        }).start();

        Log.i(TAG, ">invoice:" + one.invoice_id);
        // The transaction is registered right after the send is started, without waiting for the
        // success or failure callback.
        TransactionManager.getInstance().addTransaction(one);
    }

    /**
     * Opens the full OfferDialog on the UI thread; synchronized on this instance like the other
     * offer-routing methods.
     */
    protected synchronized void offerStarFull(Purchase purchase, PurchaseOffer purchaseOffer) {
        Log.i(TAG, "offerStarFull");

        Activity activity = WinTools.CurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                EventsHandler activity1 = WinTools.getActivity();

                // offerDialog is checked again on the UI thread because this runnable runs later
                // than the call; a dialog opened in the meantime blocks a second one.
                if (activity1 != null && offerDialog == null) {

                    // Key events are blocked for 50 ms after the dialog opens and again after it
                    // closes, so key input in that short window is not handled.
                    WinTools.blockKeyEvents(true);
                    new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 50L);

                    offerDialog = new OfferDialog(activity1);
                    offerDialog.setPurchaseOffer(purchaseOffer, purchase);
                    offerDialog.setOnDismissListener(dialogInterface -> {

                        WinTools.blockKeyEvents(true);
                        new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 50L);

                        // The result and transaction info are read before the static field is
                        // cleared, because after that the dialog is no longer reachable through
                        // it.
                        boolean paymentSuccess = offerDialog.getPaymentSuccess();
                        PurchaseOffer.TransactionInfo info = offerDialog.getTransactionInfo();
                        offerDialog = null;
                        if (paymentSuccess)
                            GlobalVar.GlobalVars().action("payment_success", 0, info);
                        else
                            GlobalVar.GlobalVars().action("offer_cancel", 0);
                    });
                    offerDialog.show();
                }
            });
        }
    }

    /**
     * Error dialog with "more" and cancel buttons; the caller's ConfirmAction decides what each
     * button does.
     */
    protected void showError(String title, String message, BaseDialog.ConfirmAction confirmAction) {

        ConfirmDialog dialog = BaseDialog.confirmError(title, message, WinTools.getString(R.string.payment_start_more), WinTools.getString(R.string.payment_cancel), confirmAction);
        dialog.show();
    }

    /**
     * Same dialog, but it records the page under pagePrefix first and runs runnable only on
     * accept; cancel does nothing.
     */
    protected void showError(String pagePrefix, String title, String message, Runnable runnable) {

        Metrics.pageIndex(pagePrefix);

        ConfirmDialog dialog = BaseDialog.confirmError(title, message,
                WinTools.getString(R.string.payment_start_more), WinTools.getString(R.string.payment_cancel),
                new BaseDialog.ConfirmAction() {
                    @Override public void onAccept() {
                        if (runnable != null) runnable.run();
                    }
                    @Override public void onCancel() {
                    }
                });

        dialog.show();
    }

    /**
     * оплата с баланса пользователя
     */
    protected void offerBalance(Purchase purchase, PurchaseOffer purchaseOffer, ProductDetails skuDetails) {

        // Pays from the user's account balance. The confirm text and the purchase id both come
        // from the offer's first purchase, the same entry offerStar checked for the balance flag.
        Metrics.page("payment_balance", purchaseOffer.getId());

        HashMap<Integer, Integer> colorMaps = new HashMap<>();
        colorMaps.put(R.id.title, WinTools.getContext().getResources().getColor(R.color.dialog_title_green));

        ConfirmDialog dialog = BaseDialog.confirm(WinTools.getString(R.string.start_payment_tile), purchaseOffer.purchases[0].paymantFromBalanceMessage,
                WinTools.getString(R.string.payment_start), WinTools.getString(R.string.payment_cancel), new BaseDialog.ConfirmAction() {
                    @Override public void onAccept() {
                        GlobalVar.GlobalVars().action("show_main_loader", 0);
                        Metrics.event("payment_balance_ok", purchaseOffer.getId());
                        // On success the payment data loader task runs before "payment_success"
                        // goes out, so listeners see refreshed data. If that reload fails, only
                        // the loader is hidden and no success action is sent.
                        purchaseOffer.pay(purchaseOffer.purchases[0].getStringId(), new Purchase.UserPurchase.LoaderOne() {
                            @Override
                            public void onLoad(Purchase.UserPurchase userPurchase) {
                                Metrics.event("payment_balance_accept", purchaseOffer.getId());
                                GlobalDataLoader.getInstance().start(DataLoader.TaskType.payment, new DataLoader.Loader() {
                                    @Override
                                    public void onLoad() {
                                        GlobalVar.GlobalVars().action("payment_success", userPurchase.getId(), userPurchase);
                                        GlobalVar.GlobalVars().action("hide_main_loader", 0);
                                    }
                                    @Override
                                    public void onError(int code, Message message) {
                                        GlobalVar.GlobalVars().action("hide_main_loader", 0);
                                    }
                                    @Override public void onInfo(String info) { }
                                });
                            }
                            @Override
                            public void onError(int code, Message message) {

                                Metrics.event("payment_balance_error", purchaseOffer.getId());
                                GlobalVar.GlobalVars().action("hide_main_loader", 0);
                                // The retry button calls offerStarLink rather than offerStar, so
                                // the next attempt skips the balance path and tries store, card or
                                // the full offer instead.
                                showError("payment_balance_error", purchaseOffer.purchases[0].title, message == null ? "" : message.error.message,
                                        () -> offerStarLink(purchase, purchaseOffer, skuDetails));
                            }
                        });
                    }
                    @Override public void onCancel() {
                        GlobalVar.GlobalVars().action("offer_cancel", 0);
                    }
                }).setColorMaps(colorMaps);
        dialog.show();
    }

    /**
     * Linked-card payment: a three-button confirm where "more" switches to offerNoLink and the
     * charge itself starts in the dialog's click listener.
     */
    protected void offerLinkCard(Purchase purchase, PurchaseOffer purchaseOffer, PurchaseOffer.PaySystems paySystem) {
        Log.i(TAG, "offerLinkCard");

        // Assumes a purchase exists for this pay system's purchase type id, since p.getId() is
        // used for the page and events.
        PurchaseOffer.Purchase p = purchaseOffer.getPurchases(paySystem.purchaseTypeId);

        String message = paySystem.description;
        final String prevPage = Metrics.getCurrentPage();
        Metrics.page("payment_link", p.getId());

        HashMap<Integer, Integer> colorMaps = new HashMap<>();
        colorMaps.put(R.id.title, WinTools.getContext().getResources().getColor(R.color.dialog_title_green));

        // The dialog is shown only when WinTools has an activity; otherwise the method ends after
        // recording the page.
        if (WinTools.getActivity() != null) {

            ConfirmMoreDialog dialog = BaseDialog.confirm(WinTools.getString(R.string.start_payment_tile)
                    , message
                    , WinTools.getString(R.string.payment_start)
                    , WinTools.getString(R.string.payment_start_more)
                    , WinTools.getString(R.string.payment_cancel), new BaseDialog.ConfirmMoreAction() {
                        @Override public void onMore() {
                            offerNoLink(purchase, purchaseOffer);
                        }
                        @Override public void onAccept() {
                            Metrics.back(prevPage);
                        }
                        @Override public void onCancel() {
                            Metrics.back(prevPage);
                            GlobalVar.GlobalVars().action("offer_cancel", 0);
                        }
                    });
            // The click switches the dialog to loader state and waits 100 ms before requesting the
            // transaction. A success only registers the transaction, and the dialog stays in
            // loader state.
            dialog.setOnClickListener(view -> {
                dialog.loader();
                new Handler().postDelayed(() -> {
                    purchaseOffer.transaction(paySystem
                            , new PurchaseOffer.Transaction.loadOne() {
                                @Override
                                public void onLoad(PurchaseOffer.Transaction transaction) {
                                    Metrics.event("payment_link_accept", p.getId());
                                    TransactionManager.getInstance().addTransaction(transaction);
                                }
                                @Override
                                public void onError(int code, Message message) {
                                    // On failure the payment dialog closes and an error dialog
                                    // appears, whose accept falls back to the full offer dialog.
                                    dialog.dismiss();
                                    Metrics.event("payment_link_error", p.getId());
                                    Metrics.page("payment_link_error", p.getId());

                                    showError(paySystem.title, message == null ? "" : message.error.message, new BaseDialog.ConfirmAction() {
                                        @Override public void onAccept() {
                                            offerStarFull(purchase, purchaseOffer);
                                        }
                                        @Override public void onCancel() {
                                            GlobalVar.GlobalVars().action("offer_cancel", 0);
                                        }
                                    });
                                }
                            });
                }, 100);
            });
            dialog.setColorMaps(colorMaps)
                    .show();

        }
    }

    /**
     * Overrides the cached state string directly; userState() returns it until setSubscription
     * clears it.
     */
    public void setUserState(String state) {
        userState = state;
    }

    /**
     * Replaces the subscriptions and clears the cached state, so the next userState() call
     * recomputes it from the new data.
     */
    public void setSubscription(Subscription[] arr) {
        subscriptions = arr;
        userState = null;
    }

    /**
     * Returns the cached state, or builds it from the shared instance's subscriptions, the base
     * subscription in DataMain and the cached purchases.
     */
    public String userState() {

        if (userState == null) {

            Subscription[] arr = Billing.getInstance().getSubscriptions();

            String state = "free";

            // Paused subscriptions and those without a packet are skipped. A trial raises "free"
            // to "trial". A paid base packet sets "full_payment" and a paid extra packet sets
            // "payment" unless the state is already "full_payment". A free packet applies only
            // while the state is "free": a base one gives "promo", others give "promo_exist".
            if (arr != null) {
                for (Subscription subscription : arr) {
                    if (subscription != null && subscription.packet != null && !subscription.isPaused) {
                        if (subscription.type != null && "trial".equals(subscription.type)) {

                            if (state.equals("free"))
                                state = "trial";

                        } else if (subscription.packet.price > 0) {

                            if (subscription.packet.base)
                                state = "full_payment";
                            else if (!state.equals("full_payment")) {
                                state = "payment";
                            }

                        } else {
                            if (state.equals("free"))
                                if (subscription.packet.base)
                                    state = "promo";
                                else
                                    state = "promo_exist";
                        }
                    }
                }
            }

            // A base subscription in DataMain with a price of zero forces "promo", even over a
            // paid state set above.
            Subscription base = DataMain.instance().getBase();

            if (base != null && base.packet != null && base.packet.price == 0)
                    state = "promo";

            // Any paid purchase overrides everything to "full_payment". Example: a trial plus a
            // paid extra packet gives "trial" then "payment"; a free base in DataMain turns that
            // into "promo"; one paid purchase ends it at "full_payment".
            Purchase[] purchases = Billing.getInstance().getPurchases();

            if (purchases != null) {

                for (Purchase p : purchases)
                    if (p.isPayed()) {
                        state = "full_payment";
                        break;
                    }

            }

            userState = state;

        }

        return userState;

    }

    /**
     * Only the first packet is passed to the pay form, together with the total price of the whole
     * set.
     */
    public void subscribe(QuickPackets quickPackets, PayForms[] payForms, ActivityResultLauncher<Intent> someActivityResultLauncher, boolean useCash) {
        if (payForms.length == 1) {
            // With one pay form, payment starts only if the current activity is an EventsActivity;
            // otherwise nothing happens.
            if (WinTools.CurrentActivity() instanceof EventsActivity) {
                payForms[0].pay(quickPackets.packets[0], quickPackets.totalPrice, useCash, someActivityResultLauncher, paid -> {
                    // When payment does not complete, the server subscription is tried again
                    // through the two-argument overload, which may lead back here.
                    if (!paid)
                        subscribe(quickPackets, someActivityResultLauncher);
                });
            }
        } else {
            String prevPage = Metrics.getCurrentPage();
            // Several pay forms: the user picks one, and a cancel or empty choice returns Metrics
            // to the page captured before the dialog opened.
            PaySystemDialog dialog = new PaySystemDialog(WinTools.getActivity());
            dialog.setPayForms(payForms);
            dialog.show();
            dialog.setOnDismissListener(dialogInterface -> {
                if (!dialog.isCancel() && dialog.getSelect() != null) {
                    dialog.getSelect().pay(quickPackets.packets[0], quickPackets.totalPrice, useCash, someActivityResultLauncher, paid -> {
                        if (!paid)
                            subscribe(quickPackets, someActivityResultLauncher);
                    });
                } else {
                    Metrics.back(prevPage);
                }
            });
        }
    }

    /**
     * Acts only when there is exactly one pay form and the current activity is an EventsActivity;
     * any other case returns without effect or callback.
     */
    public void subscribe(Packet packet, PayForms[] payForms, ActivityResultLauncher<Intent> someActivityResultLauncher, boolean useCash) {
        if (payForms.length == 1 && WinTools.CurrentActivity() instanceof EventsActivity) {
            payForms[0].pay(packet, packet.price, useCash, someActivityResultLauncher, paid -> {
                if (!paid)
                    subscribe(packet, someActivityResultLauncher);
            });
        }
    }

    /**
     * подписка на набор пакетов
     * @param quickPackets - пакеты
     */
    public void subscribe(QuickPackets quickPackets, ActivityResultLauncher<Intent> someActivityResultLauncher) {
        // Asks the server to subscribe to all packets at once; success broadcasts
        // "payment_success" with the packet set itself.
        Users.subscribes(quickPackets.packets, new Subscription.Loader() {
            @Override
            public void onLoad(Subscription[] subscriptions) {
                GlobalVar.GlobalVars().action("payment_success", quickPackets.getId(), quickPackets);
            }
            @Override
            public void onError(int code, Message message) {

                // Any error code leads to pay forms as long as the user has at least one account;
                // without an account the error is broadcast and shown.
                if (Users.user != null && Users.user.accounts != null && Users.user.accounts.length > 0) {
                    Users.user.accounts[0].loadPayFormCatch(new Users.Account.loadAll() {
                        @Override
                        public void onLoad(PayForms[] payForms) {
                            boolean useCash = true;
                            // A server-supplied amount replaces quickPackets.totalPrice on the
                            // caller's object and turns off useCash for the pay form.
                            if (message.amount != null) {
                                useCash = false;
                                quickPackets.totalPrice = message.amount;
                            }
                            if (payForms != null && payForms.length != 0)
                                subscribe(quickPackets, payForms, someActivityResultLauncher, useCash);
                            else
                                GlobalVar.GlobalVars().action("payment_error", code, message);
                        }
                        @Override
                        public void onError(int code, Message message) {
                            GlobalVar.GlobalVars().action("payment_error", code, message);
                            GlobalVar.GlobalVars().error(message, 4L);
                        }
                    });
                } else {
                    GlobalVar.GlobalVars().action("payment_error", code, message);
                    GlobalVar.GlobalVars().error(message, 4L);
                }
            }
        });
    }

    /**
     * подписка на пакет
     * @param packet - пакет
     */
    public void subscribe(Packet packet,ActivityResultLauncher<Intent> someActivityResultLauncher) {
        // Builds the confirmation text: the format resource receives the name, price and period,
        // and then the {price}, {account}, {packet} and {tarrifname} placeholders are replaced,
        // with spaces swapped for Constants.space so the parts stay together.
        String page = Metrics.getCurrentPage();
        String title = WinTools.getContext().getString(R.string.packet_message_title);
        String month = WinTools.getContext().getString(R.string.month);
        String message = WinTools.getContext().getString(R.string.packet_message
                , packet.name
                , Constants.amount(packet.price)
                , packet.getPeriodTime().replace(WinTools.getString(R.string.one_month), month).replace(" ", Constants.space)
        )
                .replace("{price}", (Constants.amount(packet.price) + "/" + packet.getPeriodTime().replace(WinTools.getString(R.string.one_month), month)).replace(" ", Constants.space))
                .replace("{account}", Users.user == null ? "" : Users.user.username)
                .replace("{packet}", packet.name.replace(" ", Constants.space))
                .replace("{tarrifname}", WinTools.getContext().getString(packet.base ? R.string.packet_tariff : R.string.packet_packet));

        Metrics.page("pay_confirm", packet.getId());
        BaseDialog.confirm(
                title
                , message
                , WinTools.getContext().getString(R.string.packet_message_ok)
                , WinTools.getContext().getString(R.string.packet_message_cancel)
                , new BaseDialog.ConfirmAction() {
                    @Override public void onAccept() {
                        Metrics.event("accept", packet.getId());
                        Users.subscribes(new Packet[] { packet }, new Subscription.Loader() {
                            @Override
                            public void onLoad(Subscription[] subscriptions) {
                                GlobalVar.GlobalVars().action("payment_success", packet.getId(), packet);
                            }
                            @Override
                            public void onError(int code, Message message) {

                                // Only code 402 with a known user account leads to pay forms; any
                                // other failure is broadcast as "payment_error" and shown.
                                if (code == 402 && Users.user != null && Users.user.accounts != null && Users.user.accounts.length > 0) {
                                    Users.user.accounts[0].loadPayFormCatch(new Users.Account.loadAll() {
                                        @Override
                                        public void onLoad(PayForms[] payForms) {
                                            boolean useCash = true;
                                            // A server amount overwrites packet.price on the
                                            // shared Packet object before the pay form is charged
                                            // with it.
                                            if (message.amount != null) {
                                                useCash = false;
                                                packet.price = message.amount;
                                            }
                                            if (payForms != null && payForms.length != 0)
                                                subscribe(packet, payForms, someActivityResultLauncher, useCash);
                                            else
                                                GlobalVar.GlobalVars().action("payment_error", code, message);
                                        }
                                        @Override
                                        public void onError(int code, Message message) {
                                            GlobalVar.GlobalVars().action("payment_error", code, message);
                                            GlobalVar.GlobalVars().error(message, 4L);
                                        }
                                    });
                                } else {
                                    GlobalVar.GlobalVars().action("payment_error", code, message);
                                    GlobalVar.GlobalVars().error(message, 4L);
                                }
                            }
                        });
                    }
                    @Override public void onCancel() {
                        Metrics.event("cancel", packet.getId());
                        Metrics.back(page);
                    }
                }).show();

    }

    /**
     * проверяем - покупка через google
     * @param purchase - покупка
     * @param purchasesTypes - варианты оплаты
     */
    protected void google(Purchase purchase, Purchase.PurchasePeriod[] purchasesTypes) {

        // The Play store is used only when the use_google_play resource is true and the first
        // period's first store source is named "google_play" with an external id. Assumes at least
        // one period, which subscribe(Purchase) checks.
        if (WinTools.getContext().getResources().getBoolean(R.bool.use_google_play)
                && purchasesTypes[0].purchasesType[0].storeSources != null && purchasesTypes[0].purchasesType[0].storeSources.length > 0
                && "google_play".equals(purchasesTypes[0].purchasesType[0].storeSources[0].store_source.name)
                && purchasesTypes[0].purchasesType[0].storeSources[0].externalId != null) {

            String storeId = purchasesTypes[0].purchasesType[0].storeSources[0].externalId;
            Log.i(TAG, "storeId: " + storeId);

            BillingWrapper.instance().querySubs(storeId, new BillingWrapper.Query() {
                @Override
                public void onResult(List<ProductDetails> productDetails) {
                    Log.i(TAG, "querySubs: " + productDetails.size());
                    if (productDetails.size() > 0) {
                        ProductDetails p = productDetails.get(0);
                        Log.i(TAG, "getSku: " + p.getProductId());
                        Activity activity = WinTools.CurrentActivity();
                        // The product details callback may arrive off the UI thread, so offer,
                        // which builds dialogs, is posted to the UI thread; nothing happens
                        // without a current activity.
                        if (activity != null)
                            activity.runOnUiThread(() -> offer(purchase, purchasesTypes, p));
                    } else {
                        GlobalVar.GlobalVars().action("payment_error", 0, new Message(new Message.Error("SKU not found")));
                    }
                }
                @Override
                public void onFailed() {
                    GlobalVar.GlobalVars().action("payment_error", 0, new Message(new Message.Error("SKU not found")));
                }
            });
        } else {
            // Any other case goes to the offer without Play product details, so the store branch
            // in offerStarLink is skipped because of the connection and storeId checks, or works
            // with null details.
            offer(purchase, purchasesTypes, null);
        }
    }

    /**
     * подписка на покупку
     * @param purchase - покупка
     */
    public void subscribe(Purchase purchase) {

        // Entry point for buying a Purchase. A non-empty period list goes through the Play check
        // in google; an empty one goes straight to offer, which shows the no-tariffs alert.
        purchase.periods(new Purchase.PurchasePeriod.Loader() {
            @Override
            public void onLoad(Purchase.PurchasePeriod[] payments) {

                if (payments.length > 0)
                    google(purchase, payments);
                else
                    offer(purchase, payments, null);
            }
            @Override
            public void onError(int code, Message message) {
                Metrics.page("purchase_error", purchase.getId());
                // The alert needs a current activity, but the error is reported either way.
                if (WinTools.CurrentActivity() != null) {
                    ConfirmDialog dialog;
                    dialog = BaseDialog.alertError(purchase.name, message == null ? "" : message.getMessage(),
                            WinTools.getString(R.string.dialog_ok), new BaseDialog.ConfirmAction() {
                                @Override public void onAccept() {
                                    Metrics.backLast();
                                }
                                @Override public void onCancel() {
                                    Metrics.backLast();
                                }
                            });
                    dialog.show();
                }
                GlobalVar.GlobalVars().error(message, 4L);
            }
        });
    }

    /**
     * Short server record pairing a purchase id with a flag that not every episode is available;
     * getPayProduct uses it to match cached purchases.
     */
    public static class IdsShort extends DataObject {

        @SerializedName("id")
        public int id;

        @SerializedName("not_all_episodes_available")
        public boolean notAllEpisodesAvailable;

        @Override
        public long getId() {
            // Widens the int id to the long that DataObject expects.
            return id;
        }

        /**
         * Callback for loading an array of these records.
         */
        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(IdsShort[] in);
        }
    }

    /**
     * пакеты доступные для покупки контента
     * @param data - массив данных о доступном контенте
     * @return - связанные пакеты
     */
    public PayProduct[] getPayProduct(IdsShort[] data) {

        // Maps each id to a cached Purchase by exact id; unknown ids are dropped, and null input
        // gives an empty array, never null.
        ArrayList<PayProduct> products = new ArrayList<>();
        if (data != null) {

            for (IdsShort i: data ) {
                PayProduct product = getPurchase(i.id);
                if (product != null) {
                    // The flag is written onto the cached Purchase object itself, so it stays on
                    // that object for later readers of the cache.
                    product.notAllEpisodesAvailable = i.notAllEpisodesAvailable;
                    products.add(product);
                }
            }
        }

        return products.toArray(new PayProduct[0]);
    }

    public void loadPayProduct (DataObject product, long idChannel, PayProduct.Loader callback) {

        // Dispatches on the product's runtime type. If the provider has purchases, each type loads
        // purchase packets; otherwise it loads its plain or quick packets.
        if (product instanceof Content) {
            Content content = (Content) product;
            if (Users.Provider.isHavePurchases())
                content.purchasePacket(callback);
            else
                content.packets(callback);
            return;
        }
        if (product instanceof ChannelList) {
            ChannelList channel = (ChannelList) product;
            if (Users.Provider.isHavePurchases())
                channel.purchasePacket(idChannel, callback);
            else
                channel.quickPackets(idChannel, callback);
            return;
        }
        if (product instanceof Library) {
            Library library = (Library) product;
            if (Users.Provider.isHavePurchases())
                library.purchasePacket(callback);
            else
                library.quickPackets(callback);
            return;
        }

        // Any other product type gets error code -1 with the no-tariffs message, if a callback was
        // given.
        if (callback != null)
            callback.onError(-1, new Message(new Message.Error(WinTools.getString(R.string.no_tariffs))));
    }

    public Purchase[] getPurchases() {
        return purchases;
    }

    /**
     * Shows a close-only alert for an unavailable purchase; both accept and cancel return Metrics
     * to the previous page.
     */
    public void purchaseUnavailable(long id) {
        Metrics.page("purchase_unavailable", id);
        ConfirmDialog dialog;
        dialog = BaseDialog.alertError(WinTools.getString(R.string.purchase_unavailable), WinTools.getString(R.string.purchase_unavailable_description),
                WinTools.getString(R.string.button_close), new BaseDialog.ConfirmAction() {
                    @Override
                    public void onAccept() {
                        Metrics.backPage();
                    }
                    @Override
                    public void onCancel() {
                        Metrics.backPage();
                    }
                });
        dialog.show();
    }


    /**
     * Linear scan of the cached purchases for the first with this id; null when the cache is empty
     * or unset.
     */
    public Purchase getPurchase(int id) {
        if (purchases != null)
            for (Purchase p: purchases)
                if (p.getId() == id)
                    return p;

        return null;
    }

    /**
     * Searches the static Packet.packets list, checking each top-level packet before its available
     * list; only one level of available is searched.
     */
    public Packet getPacket(int id) {

        if (Packet.packets != null)
            for (Packet p: Packet.packets) {
                if (p.getId() == id)
                    return p;
                if (p.available != null)
                    for (Packet available: p.available) {
                        if (available.getId() == id)
                            return available;
                    }
            }

        return null;
    }

    /**
     * Replaces the purchase cache; userState() keeps its cached value until setSubscription clears
     * it.
     */
    public void setPurchases(Purchase[] arr) {

        if (arr  != null)
            Log.i(TAG, "setPurchases: " + arr.length);
        purchases = arr;
    }

    /**
     * Returns true only when the purchase is cached and not yet paid; a paid, missing or uncached
     * purchase returns false.
     */
    public boolean purchasesExist(long purchaseId) {
        if (purchases != null) {
            Log.i(TAG, "purchasesExist: " + purchaseId);
            for (Purchase p : purchases) {
                if (purchaseId == p.getId())
                    return !p.isPayed();
            }
        } else {
            Log.i(TAG, "purchases is null:  " + purchaseId);
        }
        return false;
    }

    /**
     * Stores the user's purchases as a separate array from the purchases cache.
     */
    public void setPurchasesUser(Purchase[] arr) {
        userPurchases = arr;
    }

    /**
     * Unlike setSubscription, leaves the cached userState in place.
     */
    public void setSubscriptions(Subscription[] arr) {
        subscriptions = arr;
    }

    public Subscription[] getSubscriptions() {
        return subscriptions;
    }

    /**
     * Joins the names of subscriptions that have a packet and a non-empty name. Example: names
     * "A", "" and "B" give "A • B". A packet with a null name is not allowed here, since isEmpty
     * is called on it.
     */
    public String getSubscriptionsTitle() {
        StringBuilder result = new StringBuilder();
        if (subscriptions != null) {
            for (Subscription s: subscriptions) {
                if (s.packet != null && !s.packet.name.isEmpty()) {
                    if (result.length() > 0)
                        result.append(" \u2022 ");
                    result.append(s.packet.name);
                }
            }
        }
        return result.toString();

    }

    /**
     * Joins purchase names the same way, skipping purchases that have the "can_subscribe" action
     * and those with a null or empty name; the whole cache is logged as JSON first.
     */
    public String getPurchaseTitle() {
        StringBuilder result = new StringBuilder();
        if (purchases != null) {
            Log.i(TAG, new Gson().toJson(purchases));
            for (Purchase p: purchases) {
                if (!p.existAction("can_subscribe"))
                    if (p.name != null && !p.name.isEmpty()) {
                        if (result.length() > 0)
                            result.append(" \u2022 ");
                        result.append(p.name);
                    }
            }
        }
        return result.toString();
    }

    /**
     * Same first-match id search as getPurchase, for a long id; it does not check whether the
     * purchase is paid.
     */
    public Purchase getActivePurchase(long purchaseId) {

        if (purchases != null) {
            for (Purchase p : purchases) {
                if (purchaseId == p.getId())
                    return p;
            }
        }

        return null;
    }

    /**
     * Paid purchases only; getAvailablePurchase returns the unpaid rest, so the two split the
     * cache between them.
     */
    public Purchase[] getActivePurchases() {

        ArrayList<Purchase> result = new ArrayList<>();
        if (purchases != null) {
            for (Purchase p : purchases) {
                if (p.isPayed())
                    result.add(p);
            }
        }
        return result.toArray(new Purchase[0]);
    }

    /**
     * Another first-match search by long id, with the same result as getActivePurchase.
     */
    public Purchase getPurchases(long id) {
        if (purchases != null)
            for (Purchase p : purchases) {
                if (p.getId() == id)
                    return p;
            }
        return null;
    }


    /**
     * Unpaid purchases, in cache order; an empty array when nothing is cached.
     */
    public Purchase[] getAvailablePurchase() {

        ArrayList<Purchase> result = new ArrayList<>();
        if (purchases != null) {
            for (Purchase p : purchases) {
                if (!p.isPayed())
                    result.add(p);
            }
        }
        return result.toArray(new Purchase[0]);
    }


    /**
     * Gson shape of a Google Play purchase, filled from each purchase's original JSON and posted
     * to the billing server as an array.
     */
    static public class GooglePurchase extends JObject {

        @Override
        public long getId() {
            // These records are not identified by a numeric id, so every instance reports 0.
            return 0;
        }

        @SerializedName("orderId")
        public String orderId;

        @SerializedName("packageName")
        public String packageName;

        @SerializedName("productId")
        public String productId;

        @SerializedName("purchaseTime")
        public long purchaseTime;

        @SerializedName("purchaseState")
        public int purchaseState;

        @SerializedName("purchaseToken")
        public String purchaseToken;

        @SerializedName("quantity")
        public int quantity;

        @SerializedName("autoRenewing")
        public boolean autoRenewing;

        @SerializedName("acknowledged")
        public boolean acknowledged;
    }

    /**
     * Stores the packet list on this instance; getPacket searches the static Packet.packets
     * instead.
     */
    public void setPackets(Packet[] packets) {
        this.packets = packets;
    }

    /**
     * отправляем на сервер информацию о покупки из google
     *
     * @param loader - callback
     */
    public void notifyPayment(ResponseObject.LoaderAll loader) {

        // Reports all purchases BillingWrapper currently holds, each converted to GooglePurchase,
        // and passes the raw server response to the given loader.
        com.android.billingclient.api.Purchase[] purchases = BillingWrapper.instance().getPurchases();

        List<GooglePurchase> purchase = new ArrayList<>();

        Gson gson = new Gson();
        for (com.android.billingclient.api.Purchase p : purchases) {
            GooglePurchase bd = gson.fromJson(p.getOriginalJson(), GooglePurchase.class);
            purchase.add(bd);
        }

        Log.i(TAG, "JSON:" + gson.toJson(purchase.toArray(new GooglePurchase[0])));


        DataSource.post(new String[]{ "billing", "paysystem", "googleplay", "client"}, loader, purchase.toArray(new GooglePurchase[0]));
    }

    /**
     * отправляем на сервер информацию о покупки из google
     *
     * @param loader - callback
     */
    public void restorePayment(List<com.android.billingclient.api.Purchase> purchases, PurchaseOffer.Transaction.load loader) {

        // Converts the given purchases the same way but posts them to the restore endpoint and
        // expects an array of transactions back.
        List<GooglePurchase> purchase = new ArrayList<>();
        Gson gson = new Gson();
        for (com.android.billingclient.api.Purchase p : purchases) {
            GooglePurchase bd = gson.fromJson(p.getOriginalJson(), GooglePurchase.class);
            purchase.add(bd);
        }

        Log.i(TAG, "JSON:" + gson.toJson(purchase.toArray(new GooglePurchase[0])));

        DataSource.post(new String[]{ "billing", "paysystem", "googleplay", "restore"}
                , new ResponseObject.LoaderAll() {

                    @Override
                    public void onLoad(String json) {

                        // A parse failure reaches the loader as onError(-1, null); an exception
                        // thrown inside loader.onLoad is caught here too and reported the same
                        // way.
                        try {
                            Log.i(TAG, "restore:" + json);
                            Gson gson = new Gson();
                            PurchaseOffer.Transaction[] result = gson.fromJson(json, PurchaseOffer.Transaction[].class);
                            if (loader != null)
                                loader.onLoad(result);
                        } catch (Exception e) {
                            if (loader != null)
                                loader.onError(-1, null);
                        }
                    }
                    @Override
                    public void onError(int code, Message message) {
                        if (loader != null)
                            loader.onError(code, message);
                    }
                }, purchase.toArray(new GooglePurchase[0]));
    }

    /**
     * отправляем на сервер информацию о покупки из google
     *
     * @param loader - callback
     */
    public void notifyPayment(List<com.android.billingclient.api.Purchase> purchases, PurchaseOffer.Transaction.loadOne loader) {

        // Posts the given purchases to the same client endpoint as the no-argument overload but
        // parses the reply as a single Transaction, as the Play flow in google() expects.
        List<GooglePurchase> purchase = new ArrayList<>();
        Gson gson = new Gson();
        for (com.android.billingclient.api.Purchase p : purchases) {
            GooglePurchase bd = gson.fromJson(p.getOriginalJson(), GooglePurchase.class);
            purchase.add(bd);
        }

        Log.i(TAG, "JSON:" + gson.toJson(purchase.toArray(new GooglePurchase[0])));

        DataSource.post(new String[]{ "billing", "paysystem", "googleplay", "client"}
                , new ResponseObject.LoaderAll() {

                    @Override
                    public void onLoad(String json) {

                        // A reply that cannot be parsed gives onError(-1, null). Gson may also
                        // return null for an empty reply, and that null is passed to onLoad.
                        try {
                            Gson gson = new Gson();
                            PurchaseOffer.Transaction result = gson.fromJson(json, PurchaseOffer.Transaction.class);
                            if (loader != null)
                                loader.onLoad(result);
                        } catch (Exception e) {
                            if (loader != null)
                                loader.onError(-1, null);
                        }
                    }
                    @Override
                    public void onError(int code, Message message) {
                        if (loader != null)
                            loader.onError(code, message);
                    }
                }, purchase.toArray(new GooglePurchase[0]));
    }
}
