package ag.a24h.api;

import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h.PaySteps;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 11: promo keys (POST users/self/promokeys), here from the promo-key link. A guest may not use
 * one: the app asks to sign in first and then sends the key again; the backend refuses the key
 * and the app shows its message.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // texts measured as drawn
public class PromoKeysJobTest extends AppTest {
    @Test
    public void promoKeyAsksTheGuestToSignInAndIsThenRefused() throws Exception {
        PaySteps.startToHome("a24h://ag.tv.a24h/promo_key/777");
        // refused for the guest: the sign-in dialog comes up
        PaySteps.waitForText("+7", 30000);
        PaySteps.signIn(backend, "9001110003");
        // the same key again, for the signed-in user: refused with the backend's message
        PaySteps.waitForText("The promo key PUBW7B3A_777 is not valid", 30000);
        assertTrue(AppHost.shows("Promo code error"));
    }
}
