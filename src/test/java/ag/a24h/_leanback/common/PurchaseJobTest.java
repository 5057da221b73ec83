package ag.a24h._leanback.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h.PaySteps;
import ag.a24h.R;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.activities.PaymentActivity;
import ag.a24h.system.BillingWrapper;
import ag.common.system.PaymentJSInterface;
import org.junit.Test;

/**
 * Jobs 11/12: buying a packet (pay_packet, here from the packet link). A guest signs in first, the
 * purchase is confirmed, the backend wants payment (402) and the app opens its payment web form
 * (PaymentActivity with assets/html/payment.html and its "android" JS interface) on an unpaid
 * transaction, whose status the app polls: it stays unpaid.
 * (One guest per class: the backend knows the device afterwards and signs it in by itself.)
 */
public class PurchaseJobTest extends AppTest {
    @Test
    public void packetPurchaseOpensThePaymentFormOnAnUnpaidTransaction() throws Exception {
        PaymentActivity payment = PaySteps.toPaymentForm(backend, "9001110001");
        WebView web = payment.findViewById(R.id.wb);
        // the form page is loaded, then the app keeps asking its script to start
        assertTrue(AppHost.runUntil(() -> "javascript:startPayment()".equals(shadowOf(web).getLastLoadedUrl()), 10000));
        PaymentJSInterface page = (PaymentJSInterface) shadowOf(web).getJavascriptInterface("android");
        assertNotNull("the page has no \"android\" interface", page);
        // the page's script, as the WebView would run it: it reads the payment address, starts, loads the form
        assertTrue(AppHost.runUntil(() -> page.getPaymentUrl().contains("transaction_id="), 20000));
        String transaction = PaySteps.transactionOf(page.getPaymentUrl());
        assertTrue("the transaction is not waiting at the backend", backend.unpaidTransactionIds().contains(transaction));
        assertFalse("the subscription waits for its payment", backend.pendingSubscriptionIds().isEmpty());
        page.start();
        page.loadOk();
        page.submit();
        // the app polls the transaction: it stays unpaid, and the app does not report a payment
        AppHost.run(4000);
        assertFalse(AppHost.shows("The payment is complete"));
        assertTrue(backend.unpaidTransactionIds().contains(transaction));
        // Back leaves the form (nothing else is open to return to): still unpaid, the packet still waits
        AppHost.press("BACK");
        waitFor(MainActivity.class, 10000);
        assertTrue(backend.unpaidTransactionIds().contains(transaction));
        assertFalse(backend.pendingSubscriptionIds().isEmpty());
        // Google Play billing is unavailable here: the wrapper says so and refuses queries instead of failing
        assertFalse(BillingWrapper.instance().isConnected());
        boolean[] failed = {false};
        BillingWrapper.instance().querySubs("packet_2_P30D", new BillingWrapper.Query() {
            @Override
            public void onResult(java.util.List<com.android.billingclient.api.ProductDetails> list) {
            }

            @Override
            public void onFailed() {
                failed[0] = true;
            }
        });
        assertTrue(failed[0]);
    }
}
