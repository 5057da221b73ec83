package ag.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.v3.ChannelList;
import backend.Backend;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on, below the screens: the transport hands an answer to a model's loader,
 * which parses it into the models the app uses (ChannelList, Packet) or reports an error with the
 * server's code and its parsed Message; what is not an API answer goes to the error path; the
 * cached call answers a repeat from the cache of the current profile.
 * Only the Application runs here (no activity): the loaders are called as the screens call them.
 */
public class LoaderRulesTest extends AppTest {

    /** What a loader was given: the parsed models or the error. */
    static final class Result<T> {
        T loaded;
        int loads;
        Integer code;
        Message message;

        boolean done() {
            return loads > 0 || code != null;
        }

        ChannelList.Loader channels() {
            return new ChannelList.Loader() {
                @Override
                @SuppressWarnings("unchecked")
                public void onLoad(ChannelList[] list) {
                    loaded = (T) list;
                    loads++;
                }

                @Override
                public void onError(int c, Message m) {
                    code = c;
                    message = m;
                }
            };
        }

        Packet.LoaderOne packet() {
            return new Packet.LoaderOne() {
                @Override
                @SuppressWarnings("unchecked")
                public void onLoad(Packet p) {
                    loaded = (T) p;
                    loads++;
                }

                @Override
                public void onError(int c, Message m) {
                    code = c;
                    message = m;
                }
            };
        }

        ResponseObject.LoaderAll text() {
            return new ResponseObject.LoaderAll() {
                @Override
                @SuppressWarnings("unchecked")
                public void onLoad(String value) {
                    loaded = (T) value;
                    loads++;
                }

                @Override
                public void onError(int c, Message m) {
                    code = c;
                    message = m;
                }
            };
        }

        /** Runs the app's looper until the answer has reached the loader. */
        Result<T> await() {
            assertTrue("no answer reached the loader", AppHost.runUntil(this::done, 20000));
            return this;
        }
    }

    /** A guest without a token, on the API address of the settings. */
    @Before
    public void guest() {
        Auth.setCurrentToken(null);
        HTTPTransport.setToken("");
        Profiles.current = null;
        DataSource.restoreTransport();
    }

    @After
    public void apiBack() {
        DataSource.restoreTransport();
        Profiles.current = null;
    }

    /** The same address read by another client, for what the server answers. */
    private static JsonElement raw(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "v2/" + path).openConnection();
        assertEquals(path, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static String str(JsonObject o, String name) {
        return o.get(name).isJsonNull() ? null : o.get(name).getAsString();
    }

    @Test
    public void answersParseIntoTheModelsWithTheirNestedObjectsAndArrays() throws Exception {
        // the channel list (channels/channel_list) into ChannelList, which becomes the shared list
        Result<ChannelList[]> channels = new Result<ChannelList[]>();
        ChannelList.load(true, channels.channels());
        channels.await();
        assertNull(channels.code);
        JsonArray rawChannels = raw("channels/channel_list").getAsJsonArray();
        assertEquals(rawChannels.size(), channels.loaded.length);
        for (int i = 0; i < rawChannels.size(); i++) {
            JsonObject o = rawChannels.get(i).getAsJsonObject();
            ChannelList c = channels.loaded[i];
            assertEquals(o.get("id").getAsLong(), c.getId());
            assertEquals(str(o, "name"), c.name);
            assertEquals(o.get("num").getAsInt(), c.num);
            assertEquals(o.get("rating_age").getAsInt(), c.age);
            assertEquals(o.get("is_hd").getAsBoolean(), c.isHd);
            assertEquals(o.get("is_4k").getAsBoolean(), c.is4k);
            assertEquals(o.get("archived_days").getAsInt(), c.archivedDays);
            assertNotNull(c.name, c.cover);
            assertEquals(str(o.getAsJsonObject("cover"), "bg"), c.cover.bg);
            assertSame(c, ChannelList.get(c.getId()));
        }

        // with the programme on air (includes=current_schedules): the nested schedule and its content
        Result<ChannelList[]> schedule = new Result<ChannelList[]>();
        ChannelList.loadSchedule(true, schedule.channels());
        schedule.await();
        assertNull(schedule.code);
        JsonArray rawSchedule = raw("channels/channel_list?includes=current_schedules").getAsJsonArray();
        assertEquals(rawSchedule.size(), schedule.loaded.length);
        int onAir = 0;
        for (int i = 0; i < rawSchedule.size(); i++) {
            JsonElement now = rawSchedule.get(i).getAsJsonObject().get("current_schedule");
            ChannelList c = schedule.loaded[i];
            if (now == null || now.isJsonNull()) {
                assertNull(c.currentSchedule);
                continue;
            }
            onAir++;
            JsonObject s = now.getAsJsonObject();
            assertNotNull(c.name, c.currentSchedule);
            assertEquals(s.get("id").getAsLong(), c.currentSchedule.getId());
            assertEquals(c.getId(), c.currentSchedule.channel_id);
            assertEquals(s.get("timestamp").getAsLong(), c.currentSchedule.timestamp);
            assertEquals(s.get("duration").getAsLong(), c.currentSchedule.duration);
            assertEquals(str(s.getAsJsonObject("content"), "title"), c.currentSchedule.content.name);
        }
        assertTrue("no channel has a programme on air", onAir > 0);

        // one packet (packets/{id}) with its channels and the packets available with it
        JsonObject rawPacket = raw("packets/1?includes=availables").getAsJsonObject();
        Result<Packet> packet = new Result<Packet>();
        Packet.packetsOne(1, packet.packet());
        packet.await();
        assertNull(packet.code);
        Packet p = packet.loaded;
        assertEquals(1, p.id);
        assertEquals(str(rawPacket, "name"), p.name);
        assertEquals(rawPacket.get("price").getAsFloat(), p.price, 0.001f);
        assertEquals(rawPacket.get("base").getAsBoolean(), p.base);
        assertEquals(rawPacket.getAsJsonObject("period_human").get("days").getAsInt(), p.periodHuman.days);
        assertEquals(str(rawPacket.getAsJsonObject("design"), "background_tv"), p.design.backgroundTV);
        JsonArray rawIn = rawPacket.getAsJsonArray("channels");
        assertEquals(rawIn.size(), p.channels.length);
        for (int i = 0; i < rawIn.size(); i++) {
            assertEquals(rawIn.get(i).getAsJsonObject().get("id").getAsInt(), p.channels[i].id);
            assertEquals(str(rawIn.get(i).getAsJsonObject(), "name"), p.channels[i].name);
        }
        JsonArray rawAvailable = rawPacket.getAsJsonArray("available");
        assertTrue(rawAvailable.size() > 0);
        assertEquals(rawAvailable.size(), p.available.length);
        for (int i = 0; i < rawAvailable.size(); i++) {
            JsonObject a = rawAvailable.get(i).getAsJsonObject();
            assertEquals(a.get("id").getAsLong(), p.available[i].id);
            assertEquals(str(a, "name"), p.available[i].name);
            assertEquals(a.getAsJsonArray("channels").size(), p.available[i].channels.length);
        }
    }

    @Test
    public void errorAnswersReachOnErrorWithTheirCodeAndParsedMessage() throws Exception {
        // an unknown packet: 404 with the server's error body
        Result<Packet> missing = new Result<Packet>();
        Packet.packetsOne(424242, missing.packet());
        missing.await();
        AppHost.run(300);
        assertEquals(0, missing.loads);
        assertEquals(Integer.valueOf(404), missing.code);
        assertNotNull(missing.message);
        assertEquals("Not_found", missing.message.error_code);
        assertEquals(404, missing.message.status_code);
        assertEquals("Packet 424242 not found", missing.message.getMessage());

        // a form the server refuses (a phone number too short for an SMS code): 400 and its reason
        Result<String> refused = new Result<String>();
        Auth.otps("123", refused.text());
        refused.await();
        AppHost.run(300);
        assertEquals(0, refused.loads);
        assertEquals(Integer.valueOf(400), refused.code);
        assertEquals("invalid_format", refused.message.error_code);
        assertTrue(refused.message.getMessage(), refused.message.getMessage().contains("123"));
    }

    @Test
    public void whatIsNotAnApiAnswerGoesToTheErrorPath() throws Exception {
        Result<ChannelList[]> first = new Result<ChannelList[]>();
        ChannelList.load(true, first.channels());
        first.await();
        ChannelList[] before = ChannelList.getAllChannelList();
        assertNotNull(before);

        // the API address answers with something else than JSON (here the server's pictures)
        HTTPTransport other = new HTTPTransport();
        other.setApi(backend.baseUrl() + "img/");
        DataSource.setTransport(other);
        Result<ChannelList[]> pictures = new Result<ChannelList[]>();
        ChannelList.load(true, pictures.channels());
        pictures.await();
        AppHost.run(300);
        assertEquals(0, pictures.loads);
        assertEquals(Integer.valueOf(-1), pictures.code);
        assertNotNull(pictures.message);
        assertFalse(pictures.message.getMessage().isEmpty());
        // the list loaded before stays the app's list
        assertSame(before, ChannelList.getAllChannelList());
        Result<Packet> packet = new Result<Packet>();
        Packet.packetsOne(1, packet.packet());
        packet.await();
        assertEquals(0, packet.loads);
        assertEquals(Integer.valueOf(-1), packet.code);
        DataSource.restoreTransport();

        // no answer at all (the server is down): code 0 with a message, never onLoad
        backend.stop();
        try {
            Result<Packet> down = new Result<Packet>();
            Packet.packetsOne(1, down.packet());
            assertTrue("no error while the server is down", AppHost.runUntil(down::done, 25000));
            assertEquals(0, down.loads);
            assertEquals(Integer.valueOf(0), down.code);
            assertNotNull(down.message);
        } finally {
            backend = Backend.start(Backend.PORT);
        }
    }

    @Test
    public void cachedCallsAnswerARepeatFromTheCacheOfTheCurrentProfile() throws Exception {
        Profiles.current = new Gson().fromJson("{\"id\":\"cache-1\",\"name\":\"One\"}", Profiles.class);
        Result<ChannelList[]> first = new Result<ChannelList[]>();
        ChannelList.loadSchedule(true, first.channels());
        assertFalse("the first call is answered by the server", first.done());
        first.await();
        assertNull(first.code);

        // the same call again: answered at once (no request, no looper turn), with the same channels
        Result<ChannelList[]> again = new Result<ChannelList[]>();
        ChannelList.loadSchedule(true, again.channels());
        assertTrue("a repeat is answered from the cache", again.done());
        assertNull(again.code);
        assertEquals(first.loaded.length, again.loaded.length);
        for (int i = 0; i < first.loaded.length; i++)
            assertEquals(first.loaded[i].getId(), again.loaded[i].getId());

        // another profile has its own cache: its first call goes to the server
        Profiles.current = new Gson().fromJson("{\"id\":\"cache-2\",\"name\":\"Two\"}", Profiles.class);
        Result<ChannelList[]> other = new Result<ChannelList[]>();
        ChannelList.loadSchedule(true, other.channels());
        assertFalse("another profile's call is not answered from the first one's cache", other.done());
        other.await();
        assertNull(other.code);
        assertEquals(first.loaded.length, other.loaded.length);
    }
}
