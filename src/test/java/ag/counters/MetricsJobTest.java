package ag.counters;

import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h._leanback.activities.MainActivity;
import com.google.gson.JsonObject;
import org.junit.Test;

/** Job: the app's statistics events reach the metrics address, signed and with the device. */
public class MetricsJobTest extends AppTest {

    @Test
    public void startEventsReachTheBackend() throws Exception {
        startApp(null);
        // through the first-time screens, as a guest, to the home screen
        toHomeScreen(60000);
        // the page the user is on is reported with the device (its id as is) and the signature
        String page = ag.counters.metrics.MetricsClient.getCurrentPage();
        String did = ag.a24h.api.Device.getUniqueID();
        assertTrue("no event of page " + page, AppHost.runUntil(() -> {
            for (JsonObject e : backend.metricsEvents()) {
                if (e.has("p") && e.get("p").getAsString().equals(page) && e.has("sig")
                        && e.has("did") && e.get("did").getAsString().equals(did)) return true;
            }
            return false;
        }, 30000));
    }
}
