/*
 * Robolectric tests that feed data messages straight into
 * a24hFireBaseMassagingService.onMessageReceived and inspect what follows: notifications posted to
 * the shadow NotificationManager, and rows inserted through the shadow ContentResolver into the TV
 * provider's preview programs. The helpers build the service and messages and read back these
 * records. Tests run in name order, so dataMessage… runs before messagesWithout…. The second test
 * also checks that a new token is kept in the default shared preferences.
 */
package ag.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h._leanback.activities.MainActivity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.res.Configuration;
import ag.common.wrapper.NotificationWrapper;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.tv.TvContract;
import android.preference.PreferenceManager;
import com.google.firebase.messaging.RemoteMessage;
import java.util.List;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** Job: a push message from the messaging service reaches the user: the system notification and the TV home screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushJobTest extends AppTest {

    /**
     * Each call builds a new service instance; create() runs its onCreate before it is returned.
     */
    private static a24hFireBaseMassagingService service() {
        return Robolectric.buildService(a24hFireBaseMassagingService.class).create().get();
    }

    /**
     * keyValues alternates key and value, so message("type", "content") adds one pair; an odd
     * count throws at keyValues[i + 1]. Every message gets the same id, "m1".
     */
    private static RemoteMessage message(String... keyValues) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("m1");
        for (int i = 0; i < keyValues.length; i += 2) b.addData(keyValues[i], keyValues[i + 1]);
        return b.build();
    }

    /**
     * Every notification posted through the app's NotificationManager, as recorded by
     * Robolectric's shadow.
     */
    private static List<Notification> notifications() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Scans the recorded inserts in order and returns the values of the first one whose URI equals
     * PreviewPrograms.CONTENT_URI exactly, or null if there is none.
     */
    private static ContentValues previewProgram() {
        ShadowContentResolver r = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        for (ShadowContentResolver.InsertStatement s : r.getInsertStatements()) {
            if (TvContract.PreviewPrograms.CONTENT_URI.equals(s.getUri())) return s.getContentValues();
        }
        return null;
    }

    /**
     * All insert URIs, separated by spaces, used only in the failure message at the
     * preview-program check.
     */
    private static String inserts() {
        StringBuilder sb = new StringBuilder();
        for (ShadowContentResolver.InsertStatement st : shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements())
            sb.append(st.getUri()).append(' ');
        return sb.toString();
    }

    /**
     * The UI mode is set to television before the app starts, so the app runs as it would on a TV.
     */
    @Test
    public void dataMessageNotifiesOnTheSystemAndTheTvHome() throws Exception {
        // the device is a TV (its UI mode), so the app keeps a channel on the TV home screen
        shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        startApp(null);
        // through the first-time screens, as a guest, to the home screen
        toHomeScreen(60000);

        // A "content" message with value 5002 and id 77; only its title is checked below.
        service().onMessageReceived(message("type", "content", "value", "5002", "id", "77",
                "notification_title", "New film tonight", "description", "Winter Road at nine"));

        // the app's channel on the TV home screen
        assertTrue(AppHost.runUntil(() -> NotificationWrapper.getAndroidChannelId() != 0, 10000));
        // the system notification
        List<Notification> shown = notifications();
        // Exactly one notification, so a duplicate post from a single message fails the test.
        assertEquals(1, shown.size());
        assertEquals("New film tonight", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // the preview program on the app's channel of the TV home screen
        ContentValues program = previewProgram();
        assertNotNull("no preview program inserted: " + inserts(), program);
        // The program must belong to the channel id that NotificationWrapper reports; the cast
        // unboxes the column value, which throws if the column is missing.
        assertEquals(NotificationWrapper.getAndroidChannelId(), (long) program.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID));
        assertEquals("New film tonight", program.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE));

        // opening the program hands the notification to the app's deep-link activity
        Intent open = Intent.parseUri(program.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI), Intent.URI_INTENT_SCHEME);
        // parseUri with URI_INTENT_SCHEME rebuilds the intent from its "intent:" string, including
        // the component, action and extras.
        assertEquals(ag.a24h.Login2Activity.class.getName(), open.getComponent().getClassName());
        assertEquals("NOTIFICATION", open.getAction());
        // The extra carries the message as text, and only its title is checked here.
        assertTrue(open.getStringExtra("notification").contains("New film tonight"));
        // (the in-app dialog for it does not come up while the app runs: see the report)
    }

    @Test
    public void messagesWithoutTypeNotPublicOrWithTextForAnIdAreNotShownAndTheTokenIsKept() throws Exception {
        // Finishes activities and reinstalls providers, so the messages arrive while no screen of
        // the app is open.
        AppHost.finishAll();
        AppHost.installProviders();
        a24hFireBaseMassagingService s = service();
        // No "type" key.
        s.onMessageReceived(message("value", "5002", "notification_title", "No type"));
        // Marked not_public.
        s.onMessageReceived(message("type", "content", "value", "5002", "notification_title", "Hidden", "not_public", "true"));
        // A channel message whose value, "abc", is not a number.
        s.onMessageReceived(message("type", "channel", "value", "abc", "id", "57", "notification_title", "Broken"));
        // None of the three messages may post a notification or insert a preview program.
        assertTrue(notifications().isEmpty());
        assertEquals(null, previewProgram());

        // The token must be stored under "push_token" in the default shared preferences.
        s.onNewToken("token-1");
        assertEquals("token-1", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("push_token", null));
    }
}
