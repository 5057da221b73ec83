package ag.a24h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.MainActivity;
import ag.a24h.api.models.UserMessage;
import ag.common.data.HTTPTransport;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 16: the server's messages to the user. A minute into the home screen the app asks for them,
 * shows the first in an alert and deletes it on the server when the user presses OK.
 */
public class MessageJobTest extends AppTest {

    /** A new process: nothing of a previous run's token in memory. */
    @Before
    public void freshProcess() {
        HTTPTransport.setToken(null);
        Login2Activity.showFTE = true;
    }

    @Test
    public void serverMessageShownAndDeletedOnOk() throws Exception {
        startApp(null);
        waitForText("Next", 30000);
        toHomeScreen(30000);
        // a minute of watching the home screen
        assertTrue(AppHost.runUntil(() -> {
            AppHost.skip(5000);
            return AppHost.shows("Welcome to Demo TV");
        }, 30000));
        assertTrue(AppHost.shows("Your free channels are ready"));
        LoginJobTest.focusOn(AppHost.top(), "OK");
        AppHost.press("DPAD_CENTER");
        AppHost.run(500);
        // the app's own call: no message is left on the server
        final UserMessage[][] left = {null};
        final boolean[] asking = {false};
        assertTrue(AppHost.runUntil(() -> {
            if (left[0] != null && left[0].length == 0) return true;
            if (!asking[0]) {
                asking[0] = true;
                UserMessage.loadAll(new UserMessage.Loader() {
                    @Override
                    public void onLoad(UserMessage[] items) {
                        left[0] = items;
                        asking[0] = false;
                    }

                    @Override
                    public void onError(int code, ag.a24h.api.Message message) {
                        asking[0] = false;
                    }
                });
            }
            return false;
        }, 10000));
        assertEquals(0, left[0].length);
    }
}
