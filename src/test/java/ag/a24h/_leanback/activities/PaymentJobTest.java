package ag.a24h._leanback.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h.PaySteps;
import ag.a24h.R;
import ag.common.system.PaymentJSInterface;
import org.junit.Test;

/**
 * Job 12, the paid outcome (tests only): PaymentActivity polls the transaction once its page says the
 * form was sent; when the payment system has marked it paid (Backend.markTransactionPaid), the form
 * reports the payment and the packet's subscription is active.
 */
public class PaymentJobTest extends AppTest {
    @Test
    public void markingTheTransactionPaidMakesTheFormReportThePayment() throws Exception {
        PaymentActivity payment = PaySteps.toPaymentForm(backend, "9001110002");
        WebView web = payment.findViewById(R.id.wb);
        PaymentJSInterface page = (PaymentJSInterface) shadowOf(web).getJavascriptInterface("android");
        assertTrue(AppHost.runUntil(() -> page.getPaymentUrl().contains("transaction_id="), 20000));
        String transaction = PaySteps.transactionOf(page.getPaymentUrl());
        page.start();
        page.loadOk();
        // tests only: the payment system reports the payment, then the form is sent
        assertTrue(backend.markTransactionPaid(transaction));
        page.submit();
        PaySteps.waitForText("The payment is complete", 15000);
        assertTrue("the packet's subscription is active", backend.pendingSubscriptionIds().isEmpty());
    }
}
