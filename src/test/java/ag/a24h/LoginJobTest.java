package ag.a24h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TextView;
import ag.a24h.Managers.AuthManager;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.activities.fragments.AuthFragment;
import ag.a24h._leanback.activities.fragments.PhoneFragment;
import ag.common.data.HTTPTransport;
import ag.common.tools.GlobalVar;
import ag.system.ActivityManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 2: signing in. By phone and SMS code from the first-time screens' "Sign in", through the
 * on-screen form and the remote's digit keys; the rules it rests on: a wrong code refused, the device
 * limit (400 on adding the device) leading to DeviceActivity, a stale device id and token (401)
 * dropped; the stored token's cipher; the launcher.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // texts measured as drawn
public class LoginJobTest extends AppTest {

    /** A new process: nothing of a previous run's token in memory. */
    @Before
    public void freshProcess() {
        HTTPTransport.setToken(null);
        Login2Activity.showFTE = true;
    }

    @Test
    public void phoneAndSmsCodeSignInReachesHome() throws Exception {
        String phone = "9001112233";
        openPhoneForm();
        String code = sendPhone(phone);
        enterCode(code);
        waitFor(MainActivity.class, 40000);
        // the account made for the phone is a full one now: the app's own call sees it
        assertFalse(selfIsGuest());
    }

    /** The first-time screen's buttons: the one with the focus is drawn light, the other dark. */
    @Test
    public void focusedButtonIsDrawnLight() throws Exception {
        startApp(null);
        waitForText("Sign in", 30000);
        TextView signIn = AppHost.findText(AppHost.top(), "Sign in"), next = AppHost.findText(AppHost.top(), "Next");
        AppHost.navigate("DPAD_LEFT");
        assertTrue(signIn.isFocused());
        assertTrue("Sign in is not marked", brightness(signIn) > brightness(next) + 200);
        AppHost.navigate("DPAD_RIGHT");
        assertTrue(next.isFocused());
        assertTrue("Next is not marked", brightness(next) > brightness(signIn) + 200);
    }

    /** The mean of red, green and blue summed over the view's pixels as it draws itself. */
    static long brightness(View v) {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(b));
        long sum = 0;
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++) {
                int p = b.getPixel(x, y);
                sum += android.graphics.Color.red(p) + android.graphics.Color.green(p) + android.graphics.Color.blue(p);
            }
        return sum / ((long) b.getWidth() * b.getHeight());
    }

    // The user's steps.

    /** From the start to the phone form: the first-time screens' "Sign in". */
    static void openPhoneForm() throws Exception {
        startApp(null);
        waitForText("Sign in", 30000);
        focusOn(AppHost.top(), "Sign in");
        AppHost.press("DPAD_CENTER");
        if (!AppHost.runUntil(() -> authForm() != null && authForm().getPhoneFragment().isActive()
                && authForm().getPhoneFragment().getView() != null, 15000)) {
            AppHost.screen("without the phone form");
            throw new AssertionError("the phone form did not come up");
        }
        AppHost.run(700);
        assertEquals(null, AppHost.overlappingTexts(AppHost.top()));
    }

    /** The view that has the focus (the window's own chain of focused children aside). */
    static View findFocused(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.isFocused()) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = findFocused(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Types the number on the remote's digits, presses Next; returns the code the SMS brought. */
    static String sendPhone(String phone) {
        PhoneFragment form = authForm().getPhoneFragment();
        type(form, phone);
        assertTrue("typed: " + form.getValue(), form.getValue().endsWith(phone));
        focusOn(form.getView(), "Next");
        assertTrue("Next is off the screen", AppHost.onScreen(AppHost.findText(form.getView(), "Next")));
        AppHost.press("DPAD_CENTER");
        if (!AppHost.runUntil(() -> backend.lastCodeSentTo(phone) != null
                && authForm() != null && authForm().getCodeFragment().isActive(), 20000)) {
            AppHost.screen("without the code form");
            throw new AssertionError("no code was sent to " + phone);
        }
        AppHost.run(800);
        return backend.lastCodeSentTo(phone);
    }

    static void enterCode(String code) {
        PhoneFragment form = authForm().getCodeFragment();
        type(form, code);
        assertEquals(code, form.getValue());
        focusOn(form.getView(), "Next");
        AppHost.press("DPAD_CENTER");
    }

    /** Each digit on the form's on-screen keyboard: the D-pad to the key, then OK. */
    static void type(PhoneFragment form, String digits) {
        View keys = form.getView().findViewById(R.id.gridKeyboard);
        for (char c : digits.toCharArray()) {
            int before = form.getValue().length();
            focusOn(keys, String.valueOf(c));
            AppHost.press("DPAD_CENTER");
            // a press that did not register is pressed again, as a user would
            if (!AppHost.runUntil(() -> form.getValue().length() > before, 1500)) AppHost.press("DPAD_CENTER");
            AppHost.runUntil(() -> form.getValue().length() > before, 1500);
        }
    }

    static AuthFragment authForm() {
        Activity a = AppHost.current();
        return a instanceof Login2Activity ? ((Login2Activity) a).getAuthFragment() : null;
    }

    /** Moves the focus with the D-pad to the view showing this text under root. */
    static void focusOn(View root, String text) {
        for (int i = 0; i < 30; i++) {
            AppHost.run(100);
            TextView target = AppHost.findText(root, text);
            View focused = findFocused(AppHost.top());
            if (target != null && (target.isFocused() || target == focused || isAncestor(focused, target))) return;
            if (target == null || focused == null) {
                key("DPAD_DOWN");
                continue;
            }
            // the focusable view that holds the text (a key, a button, a list item)
            View goal = target;
            while (!goal.isFocusable() && goal.getParent() instanceof View) goal = (View) goal.getParent();
            int[] a = new int[2], b = new int[2];
            focused.getLocationInWindow(a);
            goal.getLocationInWindow(b);
            // to the goal's row first, then along it
            boolean sameRow = a[1] < b[1] + goal.getHeight() && b[1] < a[1] + focused.getHeight();
            if (!sameRow) key(b[1] > a[1] ? "DPAD_DOWN" : "DPAD_UP");
            else key(b[0] > a[0] ? "DPAD_RIGHT" : "DPAD_LEFT");
        }
        AppHost.screen("focus not on \"" + text + "\"");
        throw new AssertionError("could not move the focus to \"" + text + "\"");
    }

    /**
     * A D-pad key as the platform's input stage gives it: to the window first, and when nothing
     * takes it, the focus moves to the next view in its direction.
     */
    static void key(String name) {
        int code = android.view.KeyEvent.keyCodeFromString("KEYCODE_" + name);
        View window = AppHost.top();
        long now = android.os.SystemClock.uptimeMillis();
        boolean taken = window.dispatchKeyEvent(new android.view.KeyEvent(now, now, android.view.KeyEvent.ACTION_DOWN, code, 0));
        window.dispatchKeyEvent(new android.view.KeyEvent(now, now, android.view.KeyEvent.ACTION_UP, code, 0));
        View focused = findFocused(window);
        int direction = code == android.view.KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : code == android.view.KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
                : code == android.view.KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : code == android.view.KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
        if (!taken && focused != null && direction != 0) {
            View next = focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        AppHost.run(50);
    }

    private static boolean isAncestor(View focused, View target) {
        for (View v = target; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            if (v == focused) return true;
        return false;
    }

    /** The app's own call: whether the signed-in account is a guest one. */
    public static boolean selfIsGuest() {
        final Boolean[] guest = {null};
        ag.a24h.api.Users.self(new ag.a24h.api.Users.UserLoad() {
            @Override
            public void onLoad(ag.a24h.api.Users user) {
                guest[0] = ag.a24h.api.Users.isGuest();
            }

            @Override
            public void onError(int code, ag.a24h.api.Message message) {
                guest[0] = true;
            }
        });
        assertTrue(AppHost.runUntil(() -> guest[0] != null, 10000));
        return guest[0];
    }

    /** Another client of the same server (the other TVs of the account). */
    static JsonElement api(String method, String path, String token, String json) throws Exception {
        URL url = new URL(backend.baseUrl() + "v2/" + path + (token == null ? "" : "?access_token=" + token));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(method + " " + path + " -> " + status + " " + body, status < 400);
            return JsonParser.parseString(body);
        }
    }
}
