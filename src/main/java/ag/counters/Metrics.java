/*
 * Collects app analytics events and sends them through a MetricsClient that is created on first
 * use and held in a static field. Page, back and plain event calls all lead into one private event
 * method. That method checks that metrics are enabled and moves the client to the event's page
 * when it differs. It then sends a sorted map of short keys. Playback, playback-error and
 * advertisement calls build their own parameter maps and pass them to their own client calls.
 * Static state holds the event counters, the last event name, a stored source event that initState
 * sends again, and the last channel and library, which decide when the playback counter advances.
 */
package ag.counters;

import ag.a24h.api.Partner;
import ag.a24h.api.Users;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.common.tools.GlobalVar;
import ag.counters.metrics.MetricsClient;
import ag.counters.metrics.MetricsCounter;
import ag.counters.metrics.MetricsPlayback;
import ag.counters.metrics.MetricsTransport;

import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TreeMap;

public class Metrics {
    private static final String TAG = "Metrics";
    public static boolean appIsStarted;
    /**
     * Created by existClient on first use; every send goes through it.
     */
    private static MetricsClient self;
    /**
     * Last event of type "source", sent again as "source_copy" by initState.
     */
    private static Event storeSource;
    /**
     * Supplies per-page and global event numbers; initState replaces it with a fresh instance.
     */
    private static MetricsCounter metricsCounter = new MetricsCounter();
    private static String lastEvent = "";
    private static long currentVideo = 0;
    /**
     * Last channel and library seen by playbackStart; that method's parameters of the same names
     * hide them, hence the Metrics. prefix there.
     */
    private static long currentChannel = 0;
    private static long currentLibrary = 0;

    public static void setAppIsStarted(boolean appIsStarted) {
        Metrics.appIsStarted = appIsStarted;
        event("app_start", 0); //metrics event ag start
    }

    public static boolean getAppIsStarted() {
        return appIsStarted;
    }

    private Metrics() {
        Log.i(TAG, "Metrics - start");
    }

    public static boolean showEvents() {
        // getUseMetrics builds the client through init, so self is set before showEvents is called
        // on it, unless the client classes could not be loaded, in which case false is returned.
        if (self == null && !getUseMetrics()) {
            return false;
        }

        return self.showEvents();
    }


    /**
     * Creates the client on the first call and reports false then, so init calls initData only on
     * later calls, never on a client it has just constructed.
     */
    private static boolean existClient() {
        if (self == null) {
            self = new MetricsClient();
            return false;
        }
        return true;
    }

    private static void init() {
        if (existClient()) {
            self.initData();
        }
    }

    public static void pageIndex(String page) {
        // Asks the counter for this page's index starting from 0 and passes the result to page as
        // the index.
        page(page, metricsCounter.page(page, 0));
    }

    public static void page(String page, long pageIndex) {
        // Each page and back call advances the transport counter before the event is sent.
        MetricsTransport.intCounter();
        metricsCounter.page(page, pageIndex);
        event(page, "init", pageIndex);
    }

    public static void back(String page) {
        MetricsTransport.intCounter();
        try {
            event(page, "back", metricsCounter.pageBack(page));
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    public static void back(String page, long pageIndex) {
        MetricsTransport.intCounter();
        try {
            event(page, "back", pageIndex);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a back event for the page the client last left.
     */
    public static void backLast() {
        Log.i(TAG, "backLast");
        back(MetricsClient.getLastPage());
    }

    public static void backPage() {
        Log.i(TAG, "backPage");
        backPage(MetricsClient.getLastPageValue());
    }

    public static void backPage(long pid) {
        MetricsTransport.intCounter();
        event(MetricsClient.getLastPage(), "back", pid);
    }

    /**
     * Does nothing unless metrics are enabled; otherwise it resets the counters, makes sure a
     * client exists and reinitialises its properties.
     */
    public static void initState() {

        if (getUseMetrics()) {
            metricsCounter = new MetricsCounter();
            if (self == null) {
                existClient();
            }
            self.initStatProp();
            Log.i(TAG, "page: " + MetricsClient.getCurrentPage());
            if (!MetricsClient.getCurrentPage().equals("widget")) { //Не записываем события из ag виджета
                // Any page other than the widget or start is reset to start and a login page event
                // is sent; a page that is already start stays start and sends nothing.
                if (!MetricsClient.getCurrentPage().equals("start")) {
                    MetricsClient.setCurrentPage("start");
                    pageIndex("login");

                } else {
                    MetricsClient.setCurrentPage("start");
                }
            }

            // A source event recorded earlier is sent again as source_copy with its value and
            // source.
            if (storeSource != null) {
                event("source_copy", storeSource.value, storeSource.source);
            }
        }
    }

    private static void event(String page, String t, long v) {
        event(page, t, v, "");
    }


    public static boolean getUseMetrics() {
        // init may construct the client; if its classes are absent, the resulting
        // NoClassDefFoundError means metrics are off.
        try {
            init();
            return self.getUseMetrics();
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    public static String getLastEvent() {
        return lastEvent;
    }

    /**
     * Every page, back and plain event ends up here.
     */
    private static void event(String page, String t, long pid, String source) {
        if (!getUseMetrics()) {
            return;
        }
        TreeMap<String, String> map = new TreeMap<>();

        // When the event's page differs from the client's current page, the client is moved to it
        // with this value before the map is filled.
        if (!MetricsClient.isCurrent(page)) {
            MetricsClient.setPage(page, pid);
        }
        if (t.equals("show_content")) {
            Log.i(TAG, "show_content");
        }
        // Kept so initState can send it again later.
        if (t.equals("source")) {
            storeSource = new Event(t, pid, source);
        }
        lastEvent = t;
        Log.i(TAG, "page: " + page + " event: " + t + " value: " + pid + " source: " + source + " prev: " + MetricsClient.getLastPage());
        String userSubscriptions = Users.getCurrentUserSubscriptions();

        // Keys: s is the source, ss the user subscriptions, pp/ppv the last page and its value,
        // p/pv the page and current value, t the event type and v the value; the TreeMap keeps
        // them sorted by key.
        map.put("s", source);
        map.put("ss", userSubscriptions);
        map.put("pp", MetricsClient.getLastPage());
        map.put("ppv", String.valueOf(MetricsClient.getLastPageValue()));
        map.put("p", page);
        map.put("pv", String.valueOf(MetricsClient.getCurrentPageValue()));
        map.put("t", t);
        map.put("v", String.valueOf(pid));

        self.call_event(map);


    }

    public static void event(String t) {
        // The value is the counter's number for this event on the current page.
        event(t, metricsCounter.event(MetricsClient.getCurrentPage(), t));
    }

    public static void event(String t, long pid) {
        event(t, pid, "");
    }

    public static void event(String t, long pid, String source) {
        event(MetricsClient.getCurrentPage(), t, pid, source);
    }

    /**
     * Sends only when the counter has no record of this event on the current page.
     */
    public static void eventUnique(String t) {
        if (metricsCounter.eventExist(MetricsClient.getCurrentPage(), t) == null) {
            event(t);
        }
    }

    public static void eventGlobal(String t, String source) {  //глобально для всех страниц
        // The value comes from the counter's global number for this event, shared across all
        // pages.
        event(t, metricsCounter.globalEvent(t), source);
    }

    public static void eventGlobal(String t) {  //глобально для всех страниц
        event(t, metricsCounter.globalEvent(t));
    }


    public static void exist() {
        // Runs once per install: the flag is set first, then the app page and an app_exist event
        // carrying the active partner id are sent.
        if (!GlobalVar.GlobalVars().isSetPrefBoolean("app_metrics")) {
            GlobalVar.GlobalVars().setPrefBoolean("app_metrics", true);
            Metrics.page("app", 0);
            Metrics.event("app_exist", Partner.getActive().id);
        }
    }


    public static void firstStart() {
        // Like exist, but keyed on app_first_start read with a false default, and it sends
        // first_start.
        if (!GlobalVar.GlobalVars().getPrefBoolean("app_first_start", false)) {
            GlobalVar.GlobalVars().setPrefBoolean("app_first_start", true);
            Metrics.event("first_start", Partner.getActive().id);
        }
    }


    /**
     * True only when both the page name and its value match the client's current page.
     */
    public static boolean isCurrent(String name, long id) {
        return (name.equals(MetricsClient.getCurrentPage()) &&
                id == MetricsClient.getCurrentPageValue());
    }

    public static String getCurrentPage() {
        return MetricsClient.getCurrentPage();
    }

    public static String getLastPage() {
        return MetricsClient.getLastPage();
    }

    public static long getValue() {
        return MetricsClient.getCurrentPageValue();
    }

    /**
     * Copy of a source event, kept in storeSource so it can be sent again.
     */
    public static class Event {
        String name;
        long value;
        String source;

        public Event(String name, long value, String source) {
            this.name = name;
            this.value = value;
            this.source = source;
        }
    }


    public static void playbackStart(MetricsPlayback metricsPlayback, int status, long pos) {
        init();
        // Without params, the separate channel, program and video fields are sent. Otherwise status
        // is written into the params as "st".
        if (metricsPlayback.getParams() == null) {
            self.call_playback(
                    metricsPlayback.getChannel(),
                    metricsPlayback.getPosition(),
                    metricsPlayback.getProgram(),
                    metricsPlayback.getVideo(),
                    metricsPlayback.getEpisode(),
                    status);
        } else {
            // Writes into the caller's params map, so the status stays in that map after the call.
            metricsPlayback.getParams().put("st", "" + status);
            self.call_playback(
                    metricsPlayback.getParams(),
                    metricsPlayback.getStreamStat(),
                    pos);
        }
    }

    public static void playbackError(int errorCode, String text, long debugMode,
                                     String stream, long position, String message,
                                     long currentLibrary, long currentChannel) {
        if (!getUseMetrics()) {
            return;
        }
        // The map holds the error code, status, error text, the parsed stream host and its path
        // with query, the position, the current content id or "0", the channel, the library and
        // the message.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("pc", String.valueOf(errorCode));    //код ошибки
        params.put("st", String.valueOf(debugMode));    //статус
        params.put("et", text);    //текст ошибки

        Uri uri = Uri.parse(stream);
        params.put("sh", uri.getHost());    //хост ссылки
        params.put("su", uri.getQuery() != null ? uri.getPath() + "?" + uri.getQuery() : uri.getPath());    //путь ссылки

        params.put("ps", String.valueOf(position));    //позиция
        params.put("ct", Content.getCurrent() == null ? "0" : Content.getCurrent().getStringId());    //id контента
        params.put("cn", String.valueOf(currentChannel));    //id канала
        if ((debugMode == 2 || debugMode == 3) && uri.getPathSegments().size() > 0) {
            params.put("sh", uri.getPathSegments().get(0));    //хост ссылки 1й - сегмент
        }
        params.put("lb", String.valueOf(currentLibrary));    //id библиотеки
        params.put("m", message);

        playbackError(params);
    }

    private static void playbackError(TreeMap<String, String> params) {
        init();
        self.call_playback_error(params);
    }

    public static void advertisement(String adId, String eventName, String place, int number, long objectId) {
        if (!getUseMetrics()) {
            return;
        }

        if (!MetricsClient.getLastAd().equals(adId)) { //если реклама новая, то нужно увеличить счетчик
            MetricsClient.AdvertisementCounterAdd();
            MetricsClient.setLastAd(adId);
        }


        TreeMap<String, String> data = new TreeMap<>();
        String idEnc = "";

        try {
            // The ad id is URL-encoded as UTF-8; if encoding throws, it is sent as an empty
            // string.
            idEnc = URLEncoder.encode(adId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // c is the client's advertisement counter, which the check above advances only when the ad
        // id changes.
        data.put("c", String.valueOf(MetricsClient.getnAdvertisementCounter()));
        data.put("ad", idEnc);
        data.put("e", eventName);
        data.put("p", place);
        data.put("n", String.valueOf(number));
        data.put("o", String.valueOf(objectId));


        self.call_advertisement(data);
    }

    public static void playbackUpdate(String stream, long timeOffset) {
        // Negative offsets are clamped to 0.
        MetricsPlayback.updateInner(stream, (timeOffset < 0 ? 0 : timeOffset));
    }

    public static void playbackStart(String stream,
                                     long currentChannel,
                                     Content program,
                                     ScheduleContent video,
                                     long status,
                                     long position,
                                     long currentLibrary) {
        TreeMap<String, String> params = new TreeMap<>();

        // Negative positions are sent as 0, both in ps and as the separate position argument.
        long sentPosition = (position < 0 ? 0 : position);
        // The playback counter advances when the channel or library differs from the previous
        // call, or when status is 1; for example, starting channel 5 after channel 0 advances it,
        // a second call on channel 5 with status 2 does not, and one with status 1 does.
        if (Metrics.currentChannel != currentChannel || Metrics.currentLibrary != currentLibrary || status == 1) {
            MetricsTransport.intCounterPlayback();
            Metrics.currentChannel = currentChannel;
            Metrics.currentLibrary = currentLibrary;
        }

        params.put("cn", String.valueOf(currentChannel));    //id канала
        params.put("lb", String.valueOf(currentLibrary));    //id библиотеки
        params.put("st", String.valueOf(status));    //статус
        // A schedule item takes precedence over the program: its content fills cp and its episode
        // fills ct, each "0" when missing.
        if (video != null) {
            if (video.content != null) {
                params.put("cp", String.valueOf(video.content.getStringId()));    //id обычного контента
            } else {
                params.put("cp", "0");    //id обычного контента
            }

            if (video.contentEpisode != null) {
                params.put("ct", String.valueOf(video.contentEpisode.getStringId()));    //id только из эпизода
            } else {
                params.put("ct", "0");    //id только из эпизода
            }
        } else {
            if (program != null) {
                // A top-level program goes in cp with ct "0"; a child program goes in ct and its
                // parent in cp.
                if (program.getParent() == null) {
                    params.put("ct", "0");    //id обычного контента - если не программа
                    params.put("cp", String.valueOf(program.getStringId()));    //id программы
                } else {
                    params.put("ct", String.valueOf(program.getStringId()));    //id обычного контента - если не программа
                    params.put("cp", program.getParent().getStringId());    //id программы
                }
            } else {
                params.put("cp", "0");    //id обычного контента
                params.put("ct", "0");    //id только из эпизода
            }
        }
        Log.i(TAG, "playback: contentParent: " + params.get("cp") + " content:" + params.get("ct"));

        params.put("ps", String.valueOf(sentPosition));    //позиция

        playback(params, stream, sentPosition);
    }

    private static void playback(TreeMap<String, String> params, String stream, long position) {
        // When metrics are off nothing is sent, even though the counters and channel and library
        // fields above were already updated.
        if (!getUseMetrics()) {
            return;
        }

        self.call_playback(params, stream, position);
    }
}
