package ag.a24h._leanback.playback;

import static ag.a24h._leanback.playback.LiveTvJobTest.playFirstChannel;
import static ag.a24h._leanback.playback.LiveTvJobTest.shownDialog;
import static ag.a24h._leanback.playback.LiveTvJobTest.typeNumber;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h._leanback.dialog.AuthDialog;
import ag.a24h._leanback.dialog.PasswordDialog;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h.api.v3.ChannelList;
import org.junit.Test;

/** Rules of ChannelList.startAccess for live TV: a paid channel is refused with the paywall, an 18+ one asks first. */
public class LiveTvAccessJobTest extends AppTest {
    @Test
    public void paidChannelShowsPayDialogAndAdultChannelAsks() throws Exception {
        playFirstChannel();

        typeNumber("4");   // Cinema Demo, in the Premium packet the guest has not bought
        if (!AppHost.runUntil(() -> shownDialog() instanceof PayDialog, 10000)) {
            AppHost.screen("without PayDialog, dialog " + shownDialog());
            throw new AssertionError("no PayDialog for a paid channel");
        }
        assertTrue("no stream handed out for the paid channel", backend.liveStreamUrls(104).isEmpty());
        assertEquals(101, ChannelList.getCurrent().getId());
        AppHost.press("BACK");
        AppHost.run(1500);

        typeNumber("6");   // Night Demo 18+: the parental PIN, or for a guest the sign-in first
        boolean asked = AppHost.runUntil(() -> shownDialog() instanceof PasswordDialog
                || shownDialog() instanceof AuthDialog || AppHost.shows("Enter the PIN code"), 10000);
        if (!asked) AppHost.screen("after digit 6, dialog " + shownDialog());
        assertTrue("18+ channel asked nothing", asked);
        assertTrue("no stream handed out for the 18+ channel", backend.liveStreamUrls(106).isEmpty());
    }
}
