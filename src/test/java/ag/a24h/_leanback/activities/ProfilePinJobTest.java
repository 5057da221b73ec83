package ag.a24h._leanback.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import org.junit.Test;

/**
 * Job 3, its rule: with profile access restricted, an adult profile opens only with the account's
 * parental PIN; a wrong PIN keeps the profile closed and the PIN screen up.
 */
public class ProfilePinJobTest extends AppTest {
    @Test
    public void adultProfileAsksPinAndWrongPinKeepsItClosed() throws Exception {
        ProfileJobTest.startToProfiles(true);
        AppHost.run(600);
        AppHost.press("DPAD_CENTER");   // the first profile, the account's adult one
        waitForText("Enter the PIN code to change profiles", 10000);
        for (String d : new String[]{"1", "2", "3", "4"}) {
            AppHost.press(d);
            AppHost.run(200);
        }
        AppHost.press("DPAD_CENTER");   // Next, focused once four digits are in
        AppHost.run(1500);
        assertTrue(AppHost.current() instanceof ProfileActivity);
        assertTrue(AppHost.shows("Enter the PIN code to change profiles"));
        assertNull(backend.selectedProfileName());

        for (String d : new String[]{"0", "0", "0", "0"}) {   // the account's PIN
            AppHost.press(d);
            AppHost.run(200);
        }
        AppHost.press("DPAD_CENTER");
        waitFor(MainActivity.class, 30000);
        assertEquals("Adult", backend.selectedProfileName());
    }
}
