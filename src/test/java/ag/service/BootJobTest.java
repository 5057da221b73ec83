/*
 * Robolectric tests that the app opens itself with no user action: a boot broadcast launches
 * Login2Activity only while the auto_start preference is on, and a due alarm addressed to
 * AutoStartReceiver launches it with the alarm's action and extra. Before each test, freshDevice
 * clears any running activities so a launch can be seen. Each case then checks for Login2Activity,
 * or for no activity at all, within a time limit.
 */
package ag.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h.Login2Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import androidx.test.platform.app.InstrumentationRegistry;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job: the app starts itself when the TV boots (auto_start on) and when its alarms come due. */
public class BootJobTest extends AppTest {

    /**
     * Runs before each test: finishes activities left by an earlier test, reinstalls providers and
     * leaves touch mode, as on a device driven by keys.
     */
    @Before
    public void freshDevice() throws Exception {
        AppHost.finishAll();
        AppHost.installProviders();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    private static void boot(boolean autoStart) {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the preference is stored before the broadcast below is
        // delivered; apply() would not guarantee that.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_start", autoStart).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void bootWithAutoStartStartsTheApp() throws Exception {
        boot(true);
        waitFor(Login2Activity.class, 10000);
    }

    @Test
    public void bootWithoutAutoStartLeavesTheAppClosed() throws Exception {
        boot(false);
        // Waits the full two seconds and passes only if no activity became current during that
        // time.
        assertFalse(AppHost.runUntil(() -> AppHost.current() != null, 2000));
    }

    @Test
    public void dueNotificationAlarmStartsTheAppWithTheNotification() throws Exception {
        // a reminder set by the in-app notification, coming due while the app is closed
        Application app = RuntimeEnvironment.getApplication();
        // An explicit intent with action "NOTIFICATION" and a JSON extra; the test expects
        // Login2Activity to receive exactly this action and extra.
        Intent intent = new Intent(app, AutoStartReceiver.class);
        intent.setAction("NOTIFICATION");
        intent.putExtra("notification", "{\"title\":\"Reminder\"}");
        // Request code 0. Android 12 and later require a PendingIntent to be created with either
        // FLAG_IMMUTABLE or FLAG_MUTABLE.
        PendingIntent pi = PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 100, pi);
        // The alarm is due 100 ms after now on the elapsed-realtime clock, and the launch is
        // awaited for up to 10 seconds.
        Login2Activity start = waitFor(Login2Activity.class, 10000);
        assertEquals("NOTIFICATION", start.getIntent().getAction());
        assertEquals("{\"title\":\"Reminder\"}", start.getIntent().getStringExtra("notification"));
    }
}
