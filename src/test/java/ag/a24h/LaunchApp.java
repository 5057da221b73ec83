package ag.a24h;

import backend.Backend;
import java.io.File;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android would, not a test:
 *   mvn -Prun-app test [-Dapp.seconds=8] [-Dapp.keys=DPAD_DOWN,DPAD_CENTER,BACK,5] [-Dapp.data=URI]
 *       [-Dapp.screenshot=target/app-screenshot.png] [-Dapp.log=true]
 * Runs the backend stand-in on 127.0.0.1, then the Application of the manifest and its launcher activity
 * (getLeanbackLaunchIntentForPackage, with app.data as the intent's data). The main looper idles in real
 * time while worker threads do their network I/O. Prints the visible windows' views (class, id, text),
 * sends each key of app.keys to the focused window as the platform does (AppHost.navigate) and prints
 * the screen after it, and writes a PNG.
 * app.log=true prints the app's log (android.util.Log). The normal test run leaves it out (surefire excludes it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class LaunchApp {
    private static Backend backend;

    /** The backend is up before the Application starts, as a real server would be. */
    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start(Backend.PORT);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void launch() throws Exception {
        if (Boolean.getBoolean("app.log")) ShadowLog.stream = System.out;
        long seconds = Long.getLong("app.seconds", 8);
        String data = System.getProperty("app.data", "");
        {
            System.out.println("[app] backend " + backend.baseUrl() + ", application "
                    + RuntimeEnvironment.getApplication().getClass().getName()
                    + ", launching " + AppHost.launchIntent(data).getComponent().getClassName()
                    + (data.isEmpty() ? "" : " with " + data));
            AppHost.start(data);
            AppHost.run(seconds * 1000);
            AppHost.screen("after " + seconds + " s");
            for (String key : System.getProperty("app.keys", "").split(",")) {
                if (key.trim().isEmpty()) continue;
                AppHost.navigate(key.trim());
                System.out.println("[app] key " + key.trim());
                AppHost.run(Long.getLong("app.keyMillis", 1500));
                AppHost.screen("after key " + key.trim());
            }
            AppHost.screenshot(new File(System.getProperty("app.screenshot", "target/app-screenshot.png")));
        }
    }
}
