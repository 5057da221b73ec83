package ag.a24h.common;

import ag.common.wrapper.FirebaseWrapper;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * E-commerce analytics of the packet screens (add to cart, begin checkout, purchase), sent through
 * FirebaseWrapper, which drops them while Firebase is not initialised.
 */
public class FireBaseWrapper {

    public static void AddToCart(long id, String name, double price, String category, boolean success) {
        FirebaseWrapper.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, item(id, name, price, category, success));
    }

    public static void StartCheckout(long id, String name, double price, String category, boolean success) {
        FirebaseWrapper.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, item(id, name, price, category, success));
    }

    /**
     * success tells a completed payment from a failed one.
     */
    public static void Purchase(long id, String name, double price, String category, boolean success) {
        FirebaseWrapper.logEvent(FirebaseAnalytics.Event.PURCHASE, item(id, name, price, category, success));
    }

    private static Bundle item(long id, String name, double price, String category, boolean success) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(id));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        bundle.putDouble(FirebaseAnalytics.Param.PRICE, price);
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, price);
        bundle.putLong(FirebaseAnalytics.Param.SUCCESS, success ? 1 : 0);
        return bundle;
    }
}
