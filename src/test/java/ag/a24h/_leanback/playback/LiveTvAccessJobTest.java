package ag.a24h._leanback.playback;

import static ag.a24h._leanback.playback.LiveTvJobTest.playFirstChannel;
import static ag.a24h._leanback.playback.LiveTvJobTest.shownDialog;
import static ag.a24h._leanback.playback.LiveTvJobTest.typeNumber;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h.LoginJobTest;
import ag.a24h.PaySteps;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.dialog.AuthDialog;
import ag.a24h._leanback.dialog.PasswordDialog;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h.api.v3.ChannelList;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Rules of ChannelList.startAccess for live TV: a paid channel is refused with the paywall, an 18+ one asks first;
 * the paywall's card signs a guest in by phone.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // texts measured as drawn
public class LiveTvAccessJobTest extends AppTest {
    @Test
    public void paidChannelShowsPayDialogAndAdultChannelAsksAndTheCardSignsIn() throws Exception {
        playFirstChannel();

        typeNumber("4");   // Cinema Demo, in the Premium packet the guest has not bought
        if (!AppHost.runUntil(() -> shownDialog() instanceof PayDialog, 10000)) {
            AppHost.screen("without PayDialog, dialog " + shownDialog());
            throw new AssertionError("no PayDialog for a paid channel");
        }
        assertTrue("no stream handed out for the paid channel", backend.liveStreamUrls(104).isEmpty());
        // the card of the packet that holds it: its name and short description
        waitForText("Premium", 5000);
        assertTrue(AppHost.shows("Movie, sport and documentary channels"));
        assertEquals(101, ChannelList.getCurrent().getId());
        AppHost.press("BACK");
        AppHost.run(1500);

        typeNumber("6");   // Night Demo 18+: the parental PIN, or for a guest the sign-in first
        boolean asked = AppHost.runUntil(() -> shownDialog() instanceof PasswordDialog
                || shownDialog() instanceof AuthDialog || AppHost.shows("Enter the PIN code"), 10000);
        if (!asked) AppHost.screen("after digit 6, dialog " + shownDialog());
        assertTrue("18+ channel asked nothing", asked);
        assertTrue("no stream handed out for the 18+ channel", backend.liveStreamUrls(106).isEmpty());
        AppHost.press("BACK");   // the dialog goes, and the player with it: back on home
        AppHost.run(1500);

        LiveTvJobTest.playFocusedChannel();
        typeNumber("5");   // Sport Demo: OK on the card opens the sign-in; the guest is back on home as that user
        if (!AppHost.runUntil(() -> shownDialog() instanceof PayDialog, 10000)) {
            AppHost.screen("without PayDialog after digit 5, dialog " + shownDialog());
            throw new AssertionError("no PayDialog for the paid channel 5");
        }
        waitForText("Premium", 5000);
        AppHost.press("DPAD_CENTER");
        PaySteps.signIn(backend, "9001110020");
        assertTrue(AppHost.runUntil(() -> shownDialog() == null && AppHost.current() instanceof MainActivity, 30000));
        assertFalse(LoginJobTest.selfIsGuest());
    }
}
