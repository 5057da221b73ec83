/*
 * Builds signed analytics requests for page events, ad impressions and playback. It sends them
 * either as direct HTTP GETs built here or through the shared MetricsTransport. initData, called
 * by the constructor, is guarded by needInitData: it reads the on/off switch, base URL and timeout
 * from app resources, binds the transport and starts the remote config load, and the send methods
 * depend on that binding. The direct-GET methods hash a metrics key plus the field values into an
 * MD5 "sig". Page, channel, ad and counter state is static, so every instance shares it.
 */
package ag.counters.metrics;

import ag.a24h.R;
import ag.a24h.api.AbTest;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.common.tools.Utils;
import ag.common.tools.WinTools;
import ag.common.wrapper.SentryWrapper;
import ag.counters.Metrics;

import android.net.Uri;
import android.util.Log;

import com.jaredrummler.android.device.DeviceName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class MetricsClient {

    private static final String TAG = "MetricsClient";

    /**
     * Set by initStatProp from the transport singleton; it stays null until initData has run with
     * a context, and most send methods dereference it.
     */
    private MetricsTransport metricsTransport;

    /**
     * Null until the remote config load succeeds; showEvents treats null as "show".
     */
    protected MetricsConfig config;

    /**
     * Cleared only at the end of a complete initData pass, so later calls do nothing; if there was
     * no context, the flag stays set and a later call can still initialise.
     */
    protected boolean needInitData = true;

    public boolean getUseMetrics() {
        return useMetrics;
    }

    /**
     * Read from the metrics_use resource; while false, call() sends nothing and no remote config
     * is requested.
     */
    private boolean useMetrics = false;

    /**
     * Rebinds to the transport singleton, lets the transport reset its own state when there is
     * one, and clears Metrics.appIsStarted.
     */
    public void initStatProp() {
        metricsTransport = MetricsTransport.getMetricsTransport();
        if(metricsTransport != null) {
            metricsTransport.initStatProp();
        }
        Metrics.appIsStarted = false;
    }

    public MetricsClient() {
        initData();
    }

    /**
     * Creates the HTTP client lazily and only once, so the user agent and timeout in effect at the
     * first request are kept for its lifetime. URL encoding is turned off because values are
     * already encoded where the query is built.
     */
    private AsyncHttpClient getClient(){
        if (client == null) {
            client = new AsyncHttpClient();

            client.setLoggingEnabled(false);

            client.setUserAgent(userAgent);

            client.setTimeout(timeOut);

            client.setURLEncodingEnabled(false);
        }
        return client;
    }

    private String baseUrl;

    private int timeOut;

    private String userAgent;

    private AsyncHttpClient client;

    public boolean showEvents() {
        // Before a config arrives, or when metrics are off and none is requested, events are
        // shown.
        if (config == null) return true;
        return config.showEvents();
    }

    /**
     * Needs metricsTransport to be bound first. A failed load is ignored and config keeps its
     * previous value.
     */
    protected void config() {
        metricsTransport.loadConfig(new MetricsConfig.Loader() {
            @Override
            public void onLoad(MetricsConfig config) {
                MetricsClient.this.config = config;
            }

            @Override
            public void onError(int code, Message m) {

            }
        });
    }

    public void initData() {
        // Skips all work if a context or its resources are missing; needInitData stays true in
        // that case.
        if (needInitData && WinTools.getContext() != null && WinTools.getContext().getResources() != null) {
            useMetrics = WinTools.getContext().getResources().getBoolean(R.bool.metrics_use);
            baseUrl = WinTools.getContext().getResources().getString(R.string.metrics_url);
            timeOut = WinTools.getContext().getResources().getInteger(R.integer.metrics_timeout);

            // Must precede the breadcrumbs and config() below, which read the bound transport.
            initStatProp();

            if (WinTools.getContext() != null) {
                // Builds "<device name> v:<ver>", e.g. ver 57 gives "<device name> v:57"; if
                // either lookup throws, userAgent keeps its previous value.
                try {
                    userAgent = " v:" + WinTools.getContext().getResources().getInteger(R.integer.ver);
                    userAgent = DeviceName.getDeviceName() + userAgent;
                } catch (RuntimeException | NoSuchFieldError | NoSuchMethodError e) {
                    e.printStackTrace();
                }
            }
            SentryWrapper.recordBreadcrumb("session: "+ metricsTransport.getSession());
            Map<String,String> map = new HashMap<>();
            map.put("session", metricsTransport.getSession());
            map.put("serials", metricsTransport.getDeviceSerials() );
            SentryWrapper.recordBreadcrumb(map);
            SentryWrapper.recordBreadcrumb("device_serials:" + metricsTransport.getDeviceSerials() );
            SentryWrapper.recordBreadcrumb("version:"+WinTools.getContext().getResources().getInteger(R.integer.ver));

            // The remote config is requested only when metrics are enabled.
            if (useMetrics) config();

            needInitData = false;
        }
    }

    /**
     * Fire-and-forget asynchronous GET; success and failure are only logged with the HTTP status
     * and elapsed milliseconds measured from tm.
     */
    private void call(final String rUrl) {
        if (!useMetrics ) return;
        try {
            final long tm = System.currentTimeMillis();
            getClient().get(rUrl, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.i(TAG, "url:" + rUrl + "\nstatus: " + statusCode + " time:" + (System.currentTimeMillis() - tm));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.i(TAG, "url:" + rUrl + " status: " + statusCode + " time:" + (System.currentTimeMillis() - tm));
                }
            });
        }catch (NoSuchMethodError | ClassCircularityError | NoClassDefFoundError | ArrayIndexOutOfBoundsException | OutOfMemoryError | IllegalMonitorStateException | ExceptionInInitializerError e){
            e.printStackTrace();
        }
    }

    /**
     * Static page history shared by every instance; setPage and call_event shift the current page
     * into lastPage.
     */
    private static String currentPage = "start";


    private static long currentPageValue;
    private static long lastPageValue;
    public static long getLastPageValue() {
        return lastPageValue;
    }

    public static long getCurrentPageValue() {
        return currentPageValue;
    }
    public static boolean isCurrent(String page) {
        return page != null && page.equals(currentPage);
    }

    /**
     * Example: current "start"/0, setPage("home", 5) leaves lastPage "start", lastPageValue 0,
     * currentPage "home", currentPageValue 5.
     */
    public static void setPage(String page, long value) {
        lastPage = currentPage;
        lastPageValue = currentPageValue;
        currentPageValue = value;
        currentPage = page;
    }

    public static String getCurrentPage() {
        return currentPage;
    }

    public static String getLastPage() {
        return lastPage;
    }

    public static void setCurrentPage(String currentPage) {
        MetricsClient.currentPage = currentPage;
    }

    /**
     * Caller-supplied fields are completed by call_common, which mutates the passed map, before
     * the transport sends them as "event".
     */
    public void call_event(TreeMap<String ,String> parameters) {
        call_common(parameters);
        MetricsTransport.getMetricsTransport().call("event", parameters);
    }

    public void call_event(String page, String event, long value) {
        // Page history advances only on a page change: "start" then "home" twice leaves lastPage
        // "start", not "home".
        if ( currentPage == null || !currentPage.equals(page) ) {
            lastPage = currentPage;
            currentPage = page;
        }
        Log.i(TAG, String.format("metrics coll:  last_page:%s\t=>\tpage:%s\t\tevent:%s\tvalue:%s user_state:%s",
                lastPage, page, event, value, Users.getCurrentUserStatus() ) );

        String subscriptions = Users.getCurrentUserSubscriptions();
        Map<String,String> parameters = new HashMap<>();
        String ab = AbTest.getStatisticValue();
        // A value that is already "%7B%7D" is mapped back to "{}" before Uri.encode, so it is sent
        // once-encoded rather than as "%257B%257D".
        parameters.put("ab", Uri.encode(("%7B%7D".equals(ab))?"{}":ab));
        // The global index is advanced on every event, so each request carries a new gi that also
        // enters the signature.
        long gi = metricsTransport.addGlobalIndex();
        parameters.put("as", String.valueOf(MetricsTransport.getAppStartVersion()));
        parameters.put("a", String.valueOf(MetricsTransport.getAppVersion()));
        parameters.put("gi", String.valueOf(gi) );
        parameters.put("did", metricsTransport.getDeviceSerialsValue() );
        parameters.put("sid", metricsTransport.getSession() );
        parameters.put("p", Uri.encode(page) );
        parameters.put("t", Uri.encode(event) );
        parameters.put("v", String.valueOf(value) );
        parameters.put("c", String.valueOf(MetricsTransport.getCounter()) );

        try {
            // If encoding throws, "ss" is simply left out of the query while the raw subscriptions
            // still go into the signature.
            parameters.put("ss", URLEncoder.encode(subscriptions,"UTF-8") );
        } catch (UnsupportedEncodingException | NoSuchMethodError | NoSuchFieldError e) {
            e.printStackTrace();
        }
        parameters.put("pp", Uri.encode(lastPage) );
        parameters.put("vd", metricsTransport.getVendor() );
        String pf="";
        String pt="";
        // pf and pt stay empty strings without a current profile; they are then absent from the
        // query but still part of the signature string.
        if(Profiles.current != null) {
            pf = Profiles.current.id;
            parameters.put("pf", pf);
            pt = String.valueOf(Profiles.current.profile.id);
            parameters.put("pt", pt);
        }
        long userId = 0;
        if ( Users.user != null ) userId = Users.user.id;
        parameters.put("prv", String.valueOf(Users.getCurrentProvider()) );
        parameters.put("u", String.valueOf(userId) );
        parameters.put("us", Users.getCurrentUserStatus());
        parameters.put("ver", metricsTransport.getVersion() );
        String sig = "";
        // Concatenates the metrics key and the raw values in this fixed order; any change to the
        // order or the set of values changes the resulting MD5.
        String tcall = metricsTransport.getMetricsKey()
                +AbTest.getStatisticValue()
                +MetricsTransport.getAppStartVersion()
                +MetricsTransport.getAppVersion()
                +gi
                +metricsTransport.getDeviceSerials()
                +event
                +page
                +lastPage
                +pf
                +pt
                +Users.getCurrentProvider()
                +metricsTransport.getSession()
                +MetricsTransport.getCounter()
                +subscriptions
                +userId
                +Users.getCurrentUserStatus()
                +value
                +metricsTransport.getVendor()
                +metricsTransport.getVersion();
        Log.i(TAG,"key: " + tcall);
        sig= Utils.md5(tcall);
        // A "start" event with an empty signature returns before anything else; for other pages
        // the empty case is handled by the check before sending.
        if (sig.isEmpty() && "start".equals(page)) return;
        parameters.put("sig", sig );

        // HashMap iteration gives no fixed parameter order; each pair is followed by "&", so the
        // URL ends with one.
        StringBuilder url = new StringBuilder(baseUrl + "event?");
        for(Map.Entry<String,String> entry: parameters.entrySet()) {
            url.append(entry.getKey());
            url.append("=");
            url.append(entry.getValue());
            url.append("&");
        }
        // Requests are only sent with a non-empty signature.
        if ( !sig.isEmpty() )  call(url.toString());
    }

    /**
     * Static, so the channel set by one caller is seen by every instance.
     */
    private static long currentChannel = 0;
    public static void setCurrentChannel(long channel) {
        currentChannel = channel;
    }
    public static long getCurrentChannel() {
        return currentChannel;
     }

    public static void playbackCounterAdd() {
        // Only this method advances the counter; the deprecated playback call reads it as "c" and
        // signs with it.
        nPlaybackCounter++;
    }

    private static long nAdvertisementCounter;
    public static long getnAdvertisementCounter() {
        return nAdvertisementCounter;
    }

    public static void AdvertisementCounterAdd() {
        // Only this method advances the counter; impression calls read it but do not change it.
        nAdvertisementCounter++;
    }

    /**
     * Completes the caller's map via call_common and sends it through the transport as
     * "impression".
     */
    public void call_advertisement(TreeMap<String ,String> parameters) {

        Log.i(TAG, String.format("metrics advertisement: count:%d  cn: %s event:%s",
                MetricsTransport.getCounter(), parameters.get("o"), parameters.get("e")));
        call_common(parameters);
        MetricsTransport.getMetricsTransport().call("impression", parameters);
    }


    public void call_advertisement(String ad_value, String event, String place, int number, long objectId) {
        Log.i(TAG, "call advertisement  place:" + place + " number: " + number + " event:" + event +" ad_value:" + ad_value);
        // A zero number is only logged; the impression is still sent.
        if ( number == 0 ) Log.i(TAG, "Error");
        String val ="";
        // If encoding fails, "ad" is sent empty while the raw ad_value still enters the signature.
        try {
            val = URLEncoder.encode(ad_value,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        long gi = metricsTransport.addGlobalIndex();
        Map<String,String> parameters = new HashMap<>();
        parameters.put("ad", val  );
        parameters.put("as", String.valueOf(MetricsTransport.getAppStartVersion()) );
        parameters.put("a", String.valueOf(MetricsTransport.getAppVersion()) );
        parameters.put("gi", String.valueOf(gi) );
        parameters.put("e", Uri.encode(event) );
        parameters.put("did", metricsTransport.getDeviceSerialsValue() );
        parameters.put("n", String.valueOf(number) );
        parameters.put("o", String.valueOf(objectId) );
        parameters.put("p", Uri.encode(place) );

        String pt="";
        if(Profiles.current != null) {
            pt = String.valueOf(Profiles.current.profile.id);
            parameters.put("pt", pt );
        }

        parameters.put("prv", String.valueOf(Users.getCurrentProvider()) );
        parameters.put("sid", metricsTransport.getSession() );
        parameters.put("c", String.valueOf(nAdvertisementCounter) );
        parameters.put("vd", metricsTransport.getVendor() );

        long userId = 0;
        if ( Users.user != null ) userId = Users.user.id;

        parameters.put("u", String.valueOf(userId) );
        parameters.put("us", Users.getCurrentUserStatus());
        parameters.put("ver", metricsTransport.getVersion() );

        String sig="";
        // Signature over the metrics key and raw values in this fixed order; place and event are
        // signed unencoded although the query carries them Uri-encoded.
        String tcall = metricsTransport.getMetricsKey()
                +ad_value
                +MetricsTransport.getAppStartVersion()
                +MetricsTransport.getAppVersion()
                +gi
                +event
                +metricsTransport.getDeviceSerials()
                +number
                +objectId
                +place
                +pt
                +Users.getCurrentProvider()
                +metricsTransport.getSession()
                +nAdvertisementCounter
                +userId
                +Users.getCurrentUserStatus()
                +metricsTransport.getVendor()
                +metricsTransport.getVersion();
        sig= Utils.md5(tcall);
        Log.i(TAG, "sig: " + tcall + " impression: " + sig );
        parameters.put("sig", sig );

        // Same query assembly as for events; the request still depends on useMetrics inside
        // call().
        StringBuilder url = new StringBuilder(baseUrl + "impression?");
        for(Map.Entry<String,String> entry: parameters.entrySet()) {
            url.append(entry.getKey());
            url.append("=");
            url.append(entry.getValue());
            url.append("&");
        }
        call(url.toString());
    }

    /**
     * Completes the caller's map via call_common and sends it through the transport as
     * "playback/error".
     */
    public void call_playback_error(TreeMap<String ,String> parameters) {

        Log.i(TAG, String.format("metrics playback error: count:%d  code:%s\t=>\tmessage:%s\t\t lb: %s, user_state:%s",
                MetricsTransport.getCounter(), parameters.get("hs"), parameters.get("m"), parameters.get("lb"), Users.getCurrentUserStatus() ) );

        call_common(parameters);
        MetricsTransport.getMetricsTransport().call("playback/error", parameters);
     }

    /**
     * Fills the shared fields into the caller's map in place, overwriting any keys with the same
     * name. "ab" is stored as "{}" rather than "%7B%7D", and an error reading it leaves "ab"
     * unset.
     */
    private void call_common(TreeMap<String, String> parameters) {
        try {
            String ab = AbTest.getStatisticValue();
            parameters.put("ab", ("%7B%7D".equals(ab)) ? "{}" : ab);
        }catch (NoSuchMethodError | NoSuchFieldError e){
            e.printStackTrace();
        }
        // Unlike the direct-GET methods, gi here comes from the transport's intCounter rather than
        // addGlobalIndex.
        long gi = MetricsTransport.intCounter();
        parameters.put("as", String.valueOf(MetricsTransport.getAppStartVersion()) );
        parameters.put("a", String.valueOf(MetricsTransport.getAppVersion()) );
        parameters.put("gi", String.valueOf(gi) );
        parameters.put("did", metricsTransport.getDeviceSerials() );
        parameters.put("sid", metricsTransport.getSession() );
        parameters.put("c", String.valueOf(MetricsTransport.getCounter()) );
        parameters.put("vd", metricsTransport.getVendor() );

        if(Profiles.current != null) {
            parameters.put("pt", String.valueOf(Profiles.current.profile.id));
        }
        long userId = 0;
        if ( Users.user != null ) userId = Users.user.id;
        parameters.put("prv", String.valueOf(Users.getCurrentProvider()) );
        parameters.put("u", String.valueOf(userId) );
        parameters.put("us", Users.getCurrentUserStatus());
        parameters.put("ver", metricsTransport.getVersion() );
    }

    public void call_playback(TreeMap<String ,String> parameters, String streamStat, long position) {

        call_common(parameters);

        // Replaces the general counter written by call_common with the playback counter.
        parameters.put("c", String.valueOf(MetricsTransport.getCounterPlayback()) );

        // A missing "st" becomes "" and, like any value other than "0" or "1", is not registered
        // with MetricsPlayback.
        String st = (parameters.get("st") == null )?"":parameters.get("st");
        if ("0".equals(st) || "1".equals(st)) {
            MetricsPlayback.addPlayback(parameters, streamStat, position);
        }

        Log.i(TAG, String.format("metrics playback: count:%d  cn: %s lb: %s, cp:%s, ct:%s, state_type:%s position:%s start_position:%d statID:%s",
                MetricsTransport.getCounter(), parameters.get("cn"), parameters.get("lb"), parameters.get("cp"), parameters.get("ct"), parameters.get("st"), parameters.get("ps"), (MetricsPlayback.getCurrent() == null) ? 0 : MetricsPlayback.getCurrent().getStartPosition(), streamStat ) );

        MetricsTransport.getMetricsTransport().call("playback", parameters);
    }

    @Deprecated
    public void call_playback(long channel, long position, long program, int playbackStart ) {
        call_playback(channel, position, program, 0, 0, playbackStart );
    }

    @Deprecated
    public void call_playback_video( long position, long video, long episode, int playbackStart ) {
        call_playback(0, position, 0, video, episode, playbackStart );
    }


    /**
     * Static, shared by every instance; nothing in this class reads it apart from the accessor.
     */
    protected static String lastAd="";

    public static String getLastAd() {
        return lastAd;
    }

    public static void setLastAd(String lastAd) {
        MetricsClient.lastAd = lastAd;
    }

    private static String lastPage="start";
    /**
     * Advanced only by playbackCounterAdd and read by the deprecated playback call.
     */
    private static long nPlaybackCounter;


    @Deprecated
    public void call_playback(long channel, long position, long program, long video, long episode, int playbackStart ) {
        Log.i(TAG, String.format("metrics coll: playback count:%d  channel:%d\tprogram::%d\tvideo:%d\tepisode:%d\tposition:%d\tplaybackStart:%s",
                this.nPlaybackCounter, channel, program, video, episode, position, playbackStart)  );


        long gi = metricsTransport.addGlobalIndex();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("a", String.valueOf(MetricsTransport.getAppVersion()));
        parameters.put("as", String.valueOf(MetricsTransport.getAppStartVersion()));
        parameters.put("gi", String.valueOf(gi));
        parameters.put("did", metricsTransport.getDeviceSerialsValue());
        parameters.put("sid", metricsTransport.getSession());

        parameters.put("cn", String.valueOf(channel));
        parameters.put("ps", String.valueOf(position));
        parameters.put("g", String.valueOf(program));
        parameters.put("vid", String.valueOf(video));
        parameters.put("ep", String.valueOf(episode));
        parameters.put("c", String.valueOf(this.nPlaybackCounter));
        parameters.put("vd", metricsTransport.getVendor());

        // playbackStart travels as its decimal string and is signed in the same form.
        String st = String.valueOf(playbackStart);
        parameters.put("st", st);

        String pt = "";
        if (Profiles.current != null) {
            pt = String.valueOf(Profiles.current.profile.id);
            parameters.put("pt", pt);
        }

        long userId = 0;
        if (Users.user != null) userId = Users.user.id;
        parameters.put("prv", String.valueOf(Users.getCurrentProvider()));
        parameters.put("u", String.valueOf(userId));
        parameters.put("us", Users.getCurrentUserStatus());
        parameters.put("ver", metricsTransport.getVersion());

        // Signature over the metrics key and values in this fixed order, ending with video.
        String key = metricsTransport.getMetricsKey()
                + MetricsTransport.getAppStartVersion()
                + MetricsTransport.getAppVersion()
                + gi
                + channel
                + metricsTransport.getDeviceSerials()
                + episode
                + position
                + pt
                + program
                + Users.getCurrentProvider()
                + metricsTransport.getSession()
                + nPlaybackCounter
                + st
                + userId
                + Users.getCurrentUserStatus()
                + metricsTransport.getVendor()
                + metricsTransport.getVersion()
                + video;

        String sig = Utils.md5(key);
        Log.i(TAG, "/metrics:playback " + key + " sig: " + sig);
        parameters.put("sig", sig);

        // Same query assembly as the other direct requests; sending still depends on useMetrics
        // inside call().
        StringBuilder url = new StringBuilder(baseUrl + "playback?");
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            url.append(entry.getKey());
            url.append("=");
            url.append(entry.getValue());
            url.append("&");
        }

        call(url.toString());
    }

}
