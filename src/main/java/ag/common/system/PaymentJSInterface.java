package ag.common.system;

import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * The "android" object of the payment page (assets html/payment.html) in the WebView of
 * PaymentActivity and PaymentCardFragment. The page reads the address of the payment form from
 * getPaymentUrl() when the app runs its startPayment(), says that it has started, and then reports
 * what happens in the form; each report goes to the screen (PaymentCard).
 * The WebView calls these methods on its own thread, so the screens post UI work themselves.
 */
public class PaymentJSInterface {
    private static final String TAG = "PaymentJSInterface";

    /**
     * What the payment screen is told by the page.
     */
    public interface PaymentCard {
        /** The form is loaded. */
        void loadOk();

        /** The user sent the form. */
        void submit();

        /** The payment failed. */
        void error();

        /** The payment went through. */
        void success();

        /** The user left the form ("return"). */
        void callReturn();

        /** The page has taken the payment address and started. */
        void start();

        /** The page is loading the form data. */
        void data_load();
    }

    private final PaymentCard card;

    private volatile String paymentUrl = "";

    /**
     * Set once the page has run startPayment(): the screens stop asking it to start.
     */
    public volatile boolean isStart = false;

    public PaymentJSInterface(PaymentCard card) {
        this.card = card;
    }

    public void setPaymentUrl(String url) {
        paymentUrl = url == null ? "" : url;
    }

    @JavascriptInterface
    public String getPaymentUrl() {
        return paymentUrl;
    }

    /**
     * The page started the payment. Called only once the app has given the address, so an early
     * call from the page (address still empty) does not count.
     */
    @JavascriptInterface
    public void start() {
        Log.i(TAG, "start");
        if (paymentUrl.isEmpty())
            return;
        isStart = true;
        card.start();
    }

    @JavascriptInterface
    public void loadOk() {
        Log.i(TAG, "loadOk");
        card.loadOk();
    }

    @JavascriptInterface
    public void data_load() {
        Log.i(TAG, "data_load");
        card.data_load();
    }

    @JavascriptInterface
    public void submit() {
        Log.i(TAG, "submit");
        card.submit();
    }

    @JavascriptInterface
    public void error() {
        Log.i(TAG, "error");
        card.error();
    }

    @JavascriptInterface
    public void success() {
        Log.i(TAG, "success");
        card.success();
    }

    @JavascriptInterface
    public void callReturn() {
        Log.i(TAG, "callReturn");
        card.callReturn();
    }
}
