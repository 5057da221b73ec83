package ag.a24h;

import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.MainActivity;
import android.app.Activity;
import backend.Backend;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Base of the tests that run the app from its start: the backend stand-in is up before the Application
 * is created (as a real server would be), on the address that the app's settings name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    protected static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start(Backend.PORT);
    }

    @AfterClass
    public static void stopBackend() {
        if (backend != null) backend.stop();
        backend = null;
    }

    /** The app from its launcher activity, optionally with a deep link. */
    protected static Activity startApp(String data) throws Exception {
        return AppHost.start(data);
    }

    /** Runs the app until an activity of this class is in front. */
    protected static <T extends Activity> T waitFor(Class<T> cls, long millis) {
        if (!AppHost.runUntil(() -> cls.isInstance(AppHost.current()), millis)) {
            AppHost.screen("without " + cls.getSimpleName() + ", in front: " + AppHost.current());
            throw new AssertionError(cls.getSimpleName() + " did not come up");
        }
        return cls.cast(AppHost.current());
    }

    /** Runs the app until the programme on air on this channel (the backend's schedule, relative to now) shows. */
    protected static void waitForOnAir(long channelId, long millis) {
        String onAir = backend.onAirTitle(channelId);   // the app may still show it if the next one begins meanwhile
        if (!AppHost.runUntil(() -> AppHost.shows(onAir) || AppHost.shows(backend.onAirTitle(channelId)), millis)) {
            AppHost.screen("without channel " + channelId + "'s programme on air");
            throw new AssertionError("\"" + backend.onAirTitle(channelId) + "\" did not show");
        }
    }

    /** Runs the app through the first-time screens (OK while Next has the focus) until the home screen, MainActivity, is in front. */
    protected static void toHomeScreen(long millis) {
        assertTrue("home did not come up", AppHost.runUntil(() -> {
            if (AppHost.current() instanceof MainActivity) return true;
            if (AppHost.focusedShows("Next")) AppHost.press("DPAD_CENTER");
            return false;
        }, millis));
    }

    /** Runs the app until this text shows on screen. */
    protected static void waitForText(String text, long millis) {
        if (!AppHost.runUntil(() -> AppHost.shows(text), millis)) {
            AppHost.screen("without \"" + text + "\"");
            throw new AssertionError("\"" + text + "\" did not show");
        }
    }
}
