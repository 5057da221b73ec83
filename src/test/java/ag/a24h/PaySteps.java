package ag.a24h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.activities.PaymentActivity;
import ag.a24h.api.Auth;
import backend.Backend;

/**
 * Steps of the payment tests as a user takes them with the remote: through the first screens to the
 * home screen, focus moved onto a text, signing in by phone with the code from the SMS.
 */
public final class PaySteps {
    private PaySteps() {
    }

    /** From the launcher (with a deep link when given) to the home screen, past the first-time screens. */
    public static void startToHome(String data) throws Exception {
        AppHost.start(data);
        boolean home = AppHost.runUntil(() -> {
            if (AppHost.current() instanceof MainActivity) return true;
            if (AppHost.focusedShows("Next")) AppHost.press("DPAD_CENTER");
            return false;
        }, 90000);
        if (!home) {
            AppHost.screen("without the home screen");
            throw new AssertionError("the home screen did not come up");
        }
    }

    /** The focused view of the top window, or null. */
    public static View focused() {
        java.util.List<View> windows = AppHost.windows();
        return windows.isEmpty() ? null : windows.get(windows.size() - 1).findFocus();
    }

    /** Presses the key until the focused view holds the text; false when it never does. */
    public static boolean moveTo(String text, String key, int presses) {
        for (int i = 0; i <= presses; i++) {
            if (AppHost.focusedShows(text)) return true;
            if (i < presses) {
                AppHost.press(key);
                AppHost.run(300);
            }
        }
        return false;
    }

    /**
     * Types digits or letters with the remote's keys, each after the one before has reached the input
     * field (the keyboard hands a key on through a thread of its own, so a later key can overtake it).
     */
    public static void type(String keys) {
        for (char c : keys.toCharArray()) {
            String before = fields();
            AppHost.press(String.valueOf(Character.toUpperCase(c)));
            AppHost.runUntil(() -> !fields().equals(before), 3000);
            AppHost.run(100);
        }
    }

    /** The texts of the input fields (R.id.value) in the top window. */
    private static String fields() {
        StringBuilder texts = new StringBuilder();
        collectFields(AppHost.top(), texts);
        return texts.toString();
    }

    private static void collectFields(View v, StringBuilder texts) {
        if (v instanceof TextView && v.getId() == R.id.value) texts.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectFields(((ViewGroup) v).getChildAt(i), texts);
    }

    /** Waits for the text, dumping the screen when it does not come. */
    public static void waitForText(String text, long millis) {
        if (!AppHost.runUntil(() -> AppHost.shows(text), millis)) {
            AppHost.screen("without \"" + text + "\"");
            throw new AssertionError("\"" + text + "\" did not show");
        }
    }

    /**
     * In the sign-in dialog on screen: the phone number, Next, then the code the backend sent to it
     * by SMS, Next.
     */
    public static void signIn(Backend backend, String phone) {
        waitForText("+7", 20000);
        AppHost.run(1500);   // the dialog's keyboard settles
        assertEquals(null, AppHost.overlappingTexts(AppHost.top()));
        type(phone);
        AppHost.run(500);
        if (!moveTo("Next", "DPAD_DOWN", 6)) {
            AppHost.screen("phone typed, no Next");
            throw new AssertionError("no Next button in the sign-in dialog");
        }
        assertTrue("Next is off the screen", AppHost.onScreen(focused()));
        AppHost.press("DPAD_CENTER");
        if (!AppHost.runUntil(() -> backend.lastCodeSentTo(phone) != null, 20000)) {
            AppHost.screen("without an SMS");
            throw new AssertionError("no code was sent to " + phone);
        }
        AppHost.run(1500);
        type(backend.lastCodeSentTo(phone));
        AppHost.run(500);
        if (!moveTo("Next", "DPAD_DOWN", 6)) {
            AppHost.screen("code typed, no Next");
            throw new AssertionError("no Next button after the code");
        }
        AppHost.press("DPAD_CENTER");
    }

    /**
     * A guest buys the Premium packet (id 2) by its link (pay_packet): the app asks to sign in
     * first (checked: nothing waits for payment yet), then to confirm; the backend wants payment and
     * the app's payment form comes up.
     */
    public static PaymentActivity toPaymentForm(Backend backend, String phone) throws Exception {
        Auth.setCurrentToken(null);   // a new guest, whoever signed in before in this process
        startToHome("a24h://ag.tv.a24h/packet/2");
        waitForText("Sign in to pay", 30000);
        assertTrue("nothing waits for payment before the sign-in", backend.pendingSubscriptionIds().isEmpty());
        signIn(backend, phone);
        waitForText("Subscribe to Premium", 30000);
        assertTrue(moveTo("Subscribe", "DPAD_LEFT", 2) || moveTo("Subscribe", "DPAD_RIGHT", 2));
        AppHost.press("DPAD_CENTER");
        if (!AppHost.runUntil(() -> AppHost.current() instanceof PaymentActivity, 30000)) {
            AppHost.screen("without the payment form");
            throw new AssertionError("the payment form did not come up");
        }
        return (PaymentActivity) AppHost.current();
    }

    /** The transaction named in a payment address. */
    public static String transactionOf(String payUrl) {
        return payUrl.substring(payUrl.indexOf("transaction_id=") + "transaction_id=".length());
    }
}
