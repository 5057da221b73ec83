package ag.a24h._leanback.playback.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h.R;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.playback.players.PlayerBase;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h.api.Message;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.system.property.StartType;
import ag.a24h.api.v3.ChannelList;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import android.graphics.Rect;
import android.view.View;
import com.google.gson.JsonObject;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Job 6: the programme guide over live playback lists the backend's programmes of the channel, and a
 * past programme picked there plays from the channel's archive. Then the rules it rests on: which
 * programme is on now and next, the day labels of the guide, an archive too old or a programme not
 * started refused.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // texts measured as drawn
public class EpgJobTest extends AppTest {
    private static final long DEMO_ONE = 101;   // seed: 3 archive days, programmes from Morning News to Documentary Hour

    @Test
    public void guideListsProgrammesAndPastOnePlaysFromArchive() throws Exception {
        toHome();
        AppHost.press("DPAD_CENTER");   // the first card of the start page: Demo One, full screen
        assertTrue("live stream of Demo One", AppHost.runUntil(() -> playing("live") != null, 20000));

        AppHost.run(1500);
        // the player's help screen may come up over the first live playback: the user closes it
        for (int i = 0; i < 2 && AppHost.windows().size() > 1; i++) {
            AppHost.press("BACK");
            AppHost.run(1000);
        }
        AppHost.press("GUIDE");
        // the guide in front lists the channel's programmes, as the backend's schedule has them (the
        // player's overlay behind may show the one on now too)
        assertTrue("the guide's programmes", AppHost.runUntil(() -> guideShows("All channels")
                && guideShows("Documentary Hour"), 15000));
        AppHost.run(1000);
        // texts apart, the channel column whole on the screen, the home's preview not behind the guide
        assertNull(AppHost.overlappingTexts(AppHost.top()));
        assertTrue(AppHost.onScreen(AppHost.top().findViewById(R.id.EpgChannel)));
        assertTrue(markOnFocused(AppHost.top().findViewById(R.id.EpgChannel), R.id.focus_category));
        assertFalse(AppHost.current().findViewById(R.id.content_view).isShown());
        AppHost.press("DPAD_RIGHT");   // from the channel list to its programmes, on the one on now
        AppHost.run(3000);
        assertNull(AppHost.overlappingTexts(AppHost.top()));
        assertTrue(AppHost.onScreen(AppHost.top().findViewById(R.id.EpgSchedules)));
        assertTrue(markOnFocused(AppHost.top().findViewById(R.id.EpgSchedules), R.id.focus_schedule));
        AppHost.navigate("DPAD_UP");          // the one before: over, in the archive
        AppHost.run(1500);
        AppHost.press("DPAD_CENTER");
        if (!AppHost.runUntil(() -> playing("archive") != null, 20000)) {
            AppHost.screen("without archive playback");
            throw new AssertionError("no archive stream given to the player");
        }
        JsonObject s = playing("archive");
        assertEquals(DEMO_ONE, s.get("channel_id").getAsLong());
        assertTrue("a past programme", s.get("start").getAsLong() < System.currentTimeMillis() / 1000 - 60);
    }

    @Test
    public void nowNextDaysAndArchiveLimits() throws Exception {
        toHome();
        ChannelList channel = ChannelList.get(DEMO_ONE);
        assertNotNull(channel);
        ScheduleContent[] all = load(channel);
        long now = System.currentTimeMillis() / 1000;

        // now and next: the programme that covers now, then the one that starts when it ends
        ScheduleContent current = one(channel, 0);
        assertTrue(current.startTime() <= now && now < current.endTime());
        ScheduleContent next = one(channel, current.endTime());
        assertEquals(current.endTime(), next.startTime());
        assertNotEquals(current.getId(), next.getId());

        // days: the programmes that start today and yesterday are named so, each new day flagged in the list
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        long today = midnight.getTimeInMillis() / 1000;
        assertEquals(WinTools.getString(R.string.today), startingFrom(all, today).humanDay());
        assertEquals(WinTools.getString(R.string.yesterday), startingFrom(all, today - 86400).humanDay());
        int newDays = 0;
        for (ScheduleContent c : all) if (c.newDay) newDays++;
        assertTrue("a day break in the guide", newDays >= 3);

        // the archive: the one over before the current plays, older than the channel's 3 days or not
        // started yet is refused
        ScheduleContent over = at(all, current.startTime() - 1);
        ScheduleContent tooOld = at(all, now - 4 * 86400);
        assertTrue(over.isAvailable());
        assertFalse(tooOld.isAvailable());
        assertTrue(channel.NotAvailable(tooOld.startTime()));
        assertEquals(StartType.access, start(tooOld));
        assertEquals(StartType.future, start(next));
        assertEquals("nothing from the archive handed out", null, playing("archive"));
    }

    /** From the start, as a guest, to the start page with the first channel in preview. */
    private static void toHome() throws Exception {
        if (Boolean.getBoolean("app.log")) ShadowLog.stream = System.out;
        startApp(null);
        // the first-time screens come only on the first start of the device
        toHomeScreen(60000);
        waitForOnAir(DEMO_ONE, 20000);
    }

    /** Whether the window in front holds this text. */
    private static boolean guideShows(String text) {
        return AppHost.findText(AppHost.top(), text) != null;
    }

    /** Whether the column's focus mark lies over the focused row (a programme's row is under its day line). */
    private static boolean markOnFocused(View column, int markId) {
        Rect mark = new Rect(), row = new Rect();
        View focused = AppHost.top().findFocus();
        return column.findViewById(markId).getGlobalVisibleRect(mark) && focused != null && focused.getGlobalVisibleRect(row)
                && mark.top <= row.bottom - GlobalVar.scaleVal(74) && row.bottom <= mark.bottom;
    }

    /** What the player plays now, as the backend handed it out, when it is of this kind. */
    public static JsonObject playing(String kind) {
        PlayerSelector selector = PlayerSelector.getPlayerSelector();
        PlayerBase player = selector == null ? null : selector.getVideoHolder();
        if (player == null) return null;
        try {
            Field f = PlayerBase.class.getDeclaredField("currentStream");
            f.setAccessible(true);
            Stream stream = (Stream) f.get(player);
            JsonObject s = stream == null ? null : backend.streamOf(stream.url);
            return s != null && kind.equals(s.get("kind").getAsString()) ? s : null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ScheduleContent[] load(ChannelList channel) {
        AtomicReference<ScheduleContent[]> out = new AtomicReference<>();
        channel.scheduleContentAll(new ScheduleContent.Loader() {
            @Override
            public void onLoad(ScheduleContent[] contents) {
                out.set(contents);
            }

            @Override
            public void onError(int code, Message message) {
                out.set(new ScheduleContent[0]);
            }
        });
        assertTrue(AppHost.runUntil(() -> out.get() != null, 10000));
        assertTrue("the channel's schedule", out.get().length > 0);
        return out.get();
    }

    private static ScheduleContent one(ChannelList channel, long time) {
        AtomicReference<ScheduleContent> out = new AtomicReference<>();
        channel.currentSchedule(time, new ScheduleContent.LoaderOne() {
            @Override
            public void onLoad(ScheduleContent content) {
                out.set(content);
            }

            @Override
            public void onError(int code, Message message) {
            }
        });
        assertTrue(AppHost.runUntil(() -> out.get() != null, 10000));
        return out.get();
    }

    private static ScheduleContent at(ScheduleContent[] all, long time) {
        for (ScheduleContent c : all)
            if (c.startTime() <= time && time < c.endTime()) return c;
        throw new AssertionError("no programme at " + time);
    }

    /** The first programme that starts at this time or after it. */
    private static ScheduleContent startingFrom(ScheduleContent[] all, long time) {
        for (ScheduleContent c : all)
            if (c.startTime() >= time) return c;
        throw new AssertionError("no programme from " + time);
    }

    private static StartType start(ScheduleContent programme) {
        AtomicReference<StartType> out = new AtomicReference<>();
        programme.startPlayBack(out::set);
        assertTrue(AppHost.runUntil(() -> out.get() != null, 10000));
        return out.get();
    }
}
