/*
 * Wraps the Play Billing client in a lazily created singleton for subscription and in-app
 * purchases. The constructor connects; on success it re-acknowledges a purchase token kept in the
 * "purchase" preference, sets connected on the UI thread, and logs the current subscriptions.
 * query and querySubs fetch product details, and launch starts a purchase flow. launch also
 * records the product and the onComplete callback. onPurchasesUpdated acts on results only after
 * launch has run: it stores tokens, acknowledges new purchases and hands the list to onComplete.
 * queryPurchases merges the in-app and subscription lists into a shared list.
 */
package ag.a24h.system;

import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class BillingWrapper implements PurchasesUpdatedListener {
    private final static String TAG = BillingWrapper.class.getSimpleName();
    protected static BillingWrapper billingWrapper;
    private final MutableLiveData<Boolean> connected = new MutableLiveData<>();

    /**
     * Created on the first call with the context from WinTools; later calls reuse the same
     * instance and its connection.
     */
    public static BillingWrapper instance() {
        if (billingWrapper == null) {
            billingWrapper = new BillingWrapper(WinTools.getContext());
        }
        return billingWrapper;
    }

    public boolean isConnected() {
        // The live-data value starts as false, but getValue can still return null, which is read
        // as false.
        return connected.getValue() == null ? false : connected.getValue();
    }

    public interface QueryPurchaseList {
        void onResult(ArrayList<Purchase> purchases);
    }

    private final BillingClient mBillingClient;

    private ProductDetails launchSkuDetails;

    /**
     * Asks for subscriptions only. The callback fires only on an OK response, so on failure the
     * caller hears nothing.
     */
    public void queryUserPurchases(final QueryPurchaseList list) {
        mBillingClient.queryPurchasesAsync(

                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.SkuType.SUBS)
                        .build(),
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        list.onResult(new ArrayList<>(purchases));
                    }
                });
    }

    /**
     * Holds the list from the latest successful purchase update and stays null until one arrives;
     * getPurchases depends on it being set.
     */
    protected static List<Purchase> lastPurchases;

    public Purchase[] getPurchases() {

        return lastPurchases.toArray(new Purchase[]{});
    }

    public interface OnPurchasesUpdated {
        void purchasesUpdated(List<Purchase> purchases);
    }

    /**
     * Set by launch and called on the UI thread once a launched purchase succeeds.
     */
    protected OnPurchasesUpdated onComplete;

    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, List<Purchase> loc) {
        Log.i(TAG, "onPurchasesUpdated: " +
                billingResult.getResponseCode() +
                " message: " + billingResult.getDebugMessage() +
                " Purchase: " + (loc == null ? 0 : loc.size()));

        // Updates are ignored unless launch has recorded a product, i.e. a flow was started
        // through this wrapper.
        if (launchSkuDetails == null) {
            return;
        }
        GlobalVar.GlobalVars().action("purchases_updated", billingResult.getResponseCode());

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && loc != null) {
            lastPurchases = loc;
            // Every token overwrites the same preference key, so after the loop it holds the last
            // purchase's token; the constructor reads it back on the next connection.
            for (Purchase purchase : loc) {
                GlobalVar.GlobalVars().setPrefStr("purchase", purchase.getPurchaseToken());

                GlobalVar.GlobalVars().setPrefStr("purchase", purchase.getPurchaseToken());
                Log.i(TAG, "onPurchasesUpdated: " + purchase.getProducts() + " purchase: " + purchase.getOriginalJson() + "getPurchaseState:" + purchase.getPurchaseState());
                Log.i(TAG, "isAcknowledged: " + purchase.isAcknowledged());

                // Only purchases not yet acknowledged are acknowledged; the outcome is logged and
                // nothing is retried here.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                            billingResult1 -> Log.i(TAG, "acknowledgePurchase: " + billingResult1.getResponseCode()));
                }
            }

            Log.i(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode());

            // onComplete is delivered on the current activity's UI thread; if no activity is
            // current, it is not called.
            Activity activity = WinTools.CurrentActivity();

            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (onComplete != null) {
                        onComplete.purchasesUpdated(loc);
                    }
                });
            }
        }
    }

    /**
     * Package-private, so outside code obtains the instance through instance(). connected is false
     * until setup succeeds, and this object listens for purchase updates.
     */
    BillingWrapper(Context context) {
        Log.i(TAG, "create");
        connected.setValue(false);

        mBillingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).
                build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect only clears the flag; no reconnection is attempted here.
                connected.setValue(false);
                Log.i(TAG, "onBillingServiceDisconnected");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.i(TAG, "onBillingSetupFinished connected: " + billingResult.getResponseCode());
                // Only a successful setup acknowledges the stored token, marks connected and lists
                // purchases; other codes just leave connected false.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    String purchaseToken =
                            GlobalVar.GlobalVars().getPrefStr("purchase");

                    Log.i(TAG, "setPurchaseToken: " + !purchaseToken.isEmpty());

                    // An empty preference means no token is pending.
                    if (!purchaseToken.isEmpty()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchaseToken)
                                        .build();
                        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                (billingResult1) -> {
                                    Log.i(TAG, "BillingResult:" + billingResult1.getDebugMessage());
                                    Log.i(TAG, "BillingResult: getResponseCode: " + billingResult1.getResponseCode());
                                    // A response code of 5 clears the stored token, so it isn't
                                    // sent again on the next connection; any other code keeps it.
                                    if (5 == billingResult1.getResponseCode()) {
                                        GlobalVar.GlobalVars().setPrefStr("purchase", "");
                                    }
                                });
                    }
                    // The BillingClient is ready. You can query purchases here.
                    Activity activity = WinTools.CurrentActivity();
                    if (activity != null) {
                        // LiveData.setValue must run on the main thread, hence the post to the
                        // activity. With no current activity, connected stays false even though
                        // the client is ready.
                        activity.runOnUiThread(() -> {
                            try {
                                connected.setValue(true);
                            } catch (RuntimeException ex) {
                                Log.i(TAG, "getMessage:" + ex.getMessage());
                            }
                            Log.i(TAG, "onBillingSetupFinished connected: " + connected.getValue());
                        });
                    }

                    mBillingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.SkuType.SUBS)
                                    .build(), (billingResult1, list) -> {
                                if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    // Each subscription's state is only logged; nothing here is
                                    // stored or acknowledged.
                                    for (Purchase purch : list) {
                                        switch (purch.getPurchaseState()) {
                                            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                                                Log.i(TAG, "purchase2:" + purch.getProducts() + " state:неопределенный title" + purch.getOriginalJson());
                                                break;
                                            case Purchase.PurchaseState.PURCHASED:
                                                Log.i(TAG, "purchase2:" + purch.getProducts() + " state:ПРИОБРЕТЕННЫЙ title" + purch.getOriginalJson());
                                                break;
                                            case Purchase.PurchaseState.PENDING:
                                                Log.i(TAG, "purchase2:" + purch.getProducts() + " state:отложенный title" + purch.getOriginalJson());
                                                break;
                                        }
                                    }
                                }

                            }
                    );
                }
            }
        });
    }


    /**
     * Logs the subscription history records and keeps nothing.
     */
    public void purchaseHistory() {
        mBillingClient.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.SkuType.SUBS).build(),
                (billingResult, historyRecordList) -> {
                    Log.i(TAG, "queryPurchaseHistoryAsync: " + billingResult.getResponseCode() + " message:" + billingResult.getDebugMessage());
                    if (historyRecordList != null) {
                        for (PurchaseHistoryRecord record : historyRecordList) {
                            Log.i(TAG, "purchaseHistoryRecord: " + record.getProducts() + " state:" + record.getOriginalJson());
                        }
                    }
                });
    }

    public interface Query {
        void onResult(List<ProductDetails> list);

        void onFailed();
    }

    /**
     * Shorthand for query with the subscription product type.
     */
    public void querySubs(final String todo, final Query query) {
        query(BillingClient.SkuType.SUBS, todo, query);
    }

    public void query(final String type, final String todo, final Query query) {
        if (mBillingClient.isReady()) {
            if (todo != null) {
                ImmutableList<QueryProductDetailsParams.Product> productList =
                        ImmutableList.of(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(todo)
                                        .setProductType(type)
                                        .build());

                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();


                mBillingClient.queryProductDetailsAsync(
                        queryProductDetailsParams,
                        (billingResult, productDetailsList) -> {
                            Log.i(TAG, "queryProductDetailsAsync: " + billingResult.getResponseCode() + " todo: " + todo + " size: " + (productDetailsList == null ? -1 : productDetailsList.size()));
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if (query != null) {
                                    // On OK, the list is passed as received, which may be empty
                                    // when the id is unknown.
                                    query.onResult(productDetailsList);
                                }
                            } else {
                                if (query != null) {
                                    query.onFailed();
                                }
                            }
                        }
                );
            }
        } else {
            if (query != null) {
                query.onFailed();
            }
        }
    }

    /**
     * Shared result list, returned by reference and cleared at the start of each queryPurchases,
     * so an earlier caller's list changes too.
     */
    private final ArrayList<Purchase> purchases = new ArrayList<>();

    public ArrayList<Purchase> purchases() {
        return purchases;
    }

    public void queryPurchases(QueryPurchaseList purchaseList) {
        Log.i(TAG, "queryPurchases");
        // Countdown of the two pending queries, held in an array so the lambdas can decrement it.
        // Whichever callback brings it to 0 delivers the list.
        final int[] data = {2};

        this.purchases.clear();

        // query in-app and subscription purchases; the callback fires once both have answered
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.SkuType.INAPP)
                        .build(), (billingResult1, list) -> {

                    Log.i(TAG, "queryPurchases size: " + list.size());

                    // A failed type still decrements the counter, so the result is partial. For
                    // example, if in-app fails and subscriptions return 1, onResult receives 1
                    // purchase.
                    if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        purchases.addAll(list);
                    }
                    data[0]--;

                    if (data[0] == 0) {
                        if (purchaseList != null) {
                            purchaseList.onResult(purchases);
                        }
                    }

                    Log.i(TAG, "queryPurchases: " + data[0]);
                }
        );

        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.SUBS).build(),
                (billingResult1, list) -> {

                    Log.i(TAG, "queryPurchases size: " + list.size());

                    if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        purchases.addAll(list);
                    }
                    data[0]--;

                    if (data[0] == 0) {
                        if (purchaseList != null) {
                            purchaseList.onResult(purchases);
                        }
                    }

                    Log.i(TAG, "queryPurchases: " + data[0]);
                }
        );
    }

    /**
     * Stores onComplete before anything else, even if no flow is launched. Without a current
     * activity, or when the product has no subscription offers (null list), the method returns
     * without launching.
     */
    public void launch(ProductDetails productDetails, String oldPaymentCode, OnPurchasesUpdated onComplete) {

        this.onComplete = onComplete;
        Activity activity = WinTools.CurrentActivity();
        if (activity != null) {
            List<ProductDetails.SubscriptionOfferDetails> list = productDetails.getSubscriptionOfferDetails();

            if (list == null) {
                return;
            }

            // Always uses the first offer's token.
            String saleToken = list.get(0).getOfferToken();

            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    // For subscriptions the offer token comes from ProductDetails.getSubscriptionOfferDetails()
                                    .setOfferToken(saleToken)
                                    .build()
                    );

            // Account id is the user id, or "0" with no user; profile id is the current profile's
            // id, or an empty string with none.
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                    .setObfuscatedAccountId(String.valueOf(Users.user == null ? 0 : Users.user.getId()))
                    .setObfuscatedProfileId(Profiles.current == null ? "" : Profiles.current.id)
                    .setProductDetailsParamsList(productDetailsParamsList);

            // A non-empty old token turns the purchase into a replacement of that subscription,
            // with immediate time proration.
            if (oldPaymentCode != null && !oldPaymentCode.isEmpty()) {
                builder.setSubscriptionUpdateParams(
                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldPurchaseToken(oldPaymentCode)
                                .setReplaceProrationMode(
                                        BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
                                .build()
                );
            }

            BillingFlowParams billingFlowParams = builder.build();

            // Launch the billing flow
            mBillingClient.launchBillingFlow(activity, billingFlowParams);

            // Recorded after the launch call; from then on onPurchasesUpdated processes results
            // instead of returning early.
            launchSkuDetails = productDetails;

        }
    }

}
