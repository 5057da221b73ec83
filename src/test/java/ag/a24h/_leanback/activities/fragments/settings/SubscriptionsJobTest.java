package ag.a24h._leanback.activities.fragments.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h.PaySteps;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.activities.PaymentActivity;
import org.junit.Test;

/**
 * Job 10: the Subscriptions page of the settings lists the account's subscription and the packets
 * the backend offers it; choosing a packet starts its purchase (pay_packet), which a guest signs in
 * for, confirms, and which ends on an unpaid transaction in the payment form.
 */
public class SubscriptionsJobTest extends AppTest {
    @Test
    public void packetsPageListsTheBackendsPacketsAndChoosingOneEndsUnpaid() throws Exception {
        SettingsSteps.startToSettings();
        SettingsSteps.settingsItem("Subscriptions", "DPAD_DOWN");
        waitForText("Base tariff", 10000);
        SettingsSteps.key("DPAD_RIGHT");   // into the page's own menu
        assertTrue(AppHost.focusedShows("Base tariff"));
        waitForText("Free channels and films", 10000);   // the account's subscription, the free base packet
        SettingsSteps.key("DPAD_DOWN");
        assertTrue(AppHost.focusedShows("Packages"));
        // the packets offered beside the base one the account has
        waitForText("Movie, sport and documentary channels", 10000);
        assertTrue(AppHost.shows("Channels for adults"));
        assertFalse(AppHost.shows("Free channels and films"));
        SettingsSteps.key("DPAD_RIGHT");   // onto the first packet, Premium
        assertTrue(AppHost.focusedShows("Movie, sport and documentary channels"));
        SettingsSteps.key("DPAD_CENTER");
        // a guest signs in first; nothing waits for payment yet
        waitForText("Sign in to pay", 20000);
        assertTrue(backend.pendingSubscriptionIds().isEmpty());
        PaySteps.signIn(backend, "9001110010");
        waitForText("Subscribe to Premium", 30000);
        assertTrue(PaySteps.moveTo("Subscribe", "DPAD_LEFT", 2) || PaySteps.moveTo("Subscribe", "DPAD_RIGHT", 2));
        AppHost.press("DPAD_CENTER");
        waitFor(PaymentActivity.class, 30000);
        // the backend wants payment: the subscription waits on an unpaid transaction
        assertTrue(AppHost.runUntil(() -> !backend.unpaidTransactionIds().isEmpty(), 10000));
        assertFalse(backend.pendingSubscriptionIds().isEmpty());
        AppHost.run(3000);
        assertFalse(AppHost.shows("The payment is complete"));
        // leaving the form pays nothing
        AppHost.press("BACK");
        waitFor(MainActivity.class, 10000);
        assertFalse(backend.unpaidTransactionIds().isEmpty());
        assertFalse(backend.pendingSubscriptionIds().isEmpty());
    }
}
