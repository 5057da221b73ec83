package ag.a24h;

import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.HomeMenuJobTest;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h.api.models.Program;
import ag.a24h.filters.BrowserFilterActivity;
import ag.a24h.v5.program.ProgramActivity;
import org.junit.Test;

/**
 * A programme filter (programs/filters, as the older menu loads them) opens the filter
 * screen with a row per sub-filter listing the backend's programmes of its channels
 * (programs?filters=); a programme picked there opens its page (programs/{id}).
 */
public class LegacyProgramFilterJobTest extends AppTest {
    @Test
    public void programmeFilterListsProgrammesAndOpensOne() throws Exception {
        MainActivity main = HomeMenuJobTest.startToHome();
        Program.filters25(null);
        assertTrue("programme filters did not load", AppHost.runUntil(() -> Program.filter != null, 10000));
        main.showFilter(411);   // News, under "TV programmes"
        waitFor(BrowserFilterActivity.class, 10000);
        waitForText("News", 10000);
        waitForText("Morning News", 15000);   // the first programme of the first news channel
        AppHost.run(1000);
        AppHost.navigate("DPAD_RIGHT");
        AppHost.run(500);
        AppHost.press("DPAD_CENTER");
        waitFor(ProgramActivity.class, 10000);
        waitForText("Morning News", 10000);
        waitForText("The news of the day", 5000);
    }
}
