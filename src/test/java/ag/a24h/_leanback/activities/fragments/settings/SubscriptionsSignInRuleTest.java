package ag.a24h._leanback.activities.fragments.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h._leanback.dialog.SettingsDialog;
import org.junit.Test;

/**
 * Job 10's rule: a packet chosen on the Subscriptions page is bought only by an account; a guest
 * who leaves the sign-in buys nothing.
 */
public class SubscriptionsSignInRuleTest extends AppTest {
    @Test
    public void aGuestWhoDoesNotSignInBuysNothing() throws Exception {
        SettingsSteps.startToSettings();
        SettingsSteps.settingsItem("Subscriptions", "DPAD_DOWN");
        waitForText("Base tariff", 10000);
        SettingsSteps.key("DPAD_RIGHT");
        SettingsSteps.key("DPAD_DOWN");   // Packages
        waitForText("Movie, sport and documentary channels", 10000);
        SettingsSteps.key("DPAD_RIGHT");
        SettingsSteps.key("DPAD_CENTER");
        waitForText("Sign in to pay", 20000);
        SettingsSteps.key("BACK");
        AppHost.run(3000);
        assertFalse(AppHost.shows("Sign in to pay"));
        assertTrue("the settings stay open", SettingsDialog.IsShow());
        assertTrue("nothing waits for payment", backend.pendingSubscriptionIds().isEmpty());
        assertTrue("no transaction was opened", backend.unpaidTransactionIds().isEmpty());
    }
}
