/*
 * Sends metric events as signed HTTP GET requests to an endpoint whose scheme, host and path come
 * from app resources, and fetches a metrics config from the same endpoint. One shared instance,
 * made on first request, reads resources and preferences once in initData. That step sets the
 * enable flag, the session id, the device serial and the user agent; the async HTTP client is
 * built later from that user agent and timeout. A caller passes a method name and sorted params to
 * call, which signs them in metricUrl and sends through callHTTP. Nothing goes out while metrics
 * are disabled. Static show and playback counters live for the whole process.
 */
package ag.counters.metrics;

import ag.a24h.R;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.MessageFragment;
import ag.common.data.HTTPStat;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.Utils;
import ag.common.tools.WinTools;
import ag.common.wrapper.SentryWrapper;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jaredrummler.android.device.DeviceName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class MetricsTransport {

    private static final String TAG = "MetricsTransport";

    /**
     * Stays true until initData reaches its end, so an early return (no context or resources yet)
     * lets a later initData call try again.
     */
    protected boolean needInitData;

    private String userAgent;
    private String vendor;
    private String Version;
    private String urlDomain;
    private String device_serials;
    private String device_serials_value;
    private String metrics_key;
    private int timeOut;
    private String urlScheme;
    private String urlPath;
    private String session;
    private boolean useMetrics;
    protected long globalIndex;

    private AsyncHttpClient client;
    /**
     * Single instance handed out by getMetricsTransport.
     */
    private static MetricsTransport metricsTransport;
    /**
     * app_start_version is the version stored in preferences the first time initData found no
     * stored value, so it can differ from app_version after an update.
     */
    private static long app_version, app_start_version;
    private static long nCounter, nCounterPlayback;
    protected static boolean appIsStarted; // флаг запуска

    /**
     * Runs initData immediately, so if no context exists yet, useMetrics stays false and every
     * send is dropped until initData is called again and completes.
     */
    MetricsTransport() {
        useMetrics = false;
        needInitData = true;
        globalIndex = 0;
        initData();
    }

    public String getVendor() {
        return this.vendor;
    }

    public static long getAppStartVersion() {
        return app_start_version;
    }

    public static long getAppVersion() {
        return app_version;
    }

    public static MetricsTransport getMetricsTransport() {
        if (metricsTransport == null) metricsTransport = new MetricsTransport();
        return metricsTransport;
    }
    private AsyncHttpClient getClient() {
        if (this.client == null) {
            // Plain ports 80 and 443; the false flag keeps the library's default SSL handling.
            this.client = new AsyncHttpClient(false, 80, 443);
            this.client.setLoggingEnabled(false);
            // User agent and timeout are read only when the client is first created, so values set
            // later by initData do not reach an already built client.
            this.client.setUserAgent(this.userAgent);
            this.client.setTimeout(this.timeOut);
            //чтоб метрики не энкодились на уровне сетевого клиента
            this.client.setURLEncodingEnabled(false);
        }
        return this.client;
    }

    /**
     * @return текущее значение счетчика
     */
    public static long getCounter() {
        return nCounter;
    }

    public static void setCounter(long value) {
        nCounter = value;
    }

    /**
     * @return Увеличиваем счетчик показов на единицу
     */
    public static long intCounter() {
        // Pre-increments, so the first call after initStatProp returns 1.
        nCounter += 1;
        return nCounter;
    }

    public static long getCounterPlayback() {
        return nCounterPlayback;
    }

    public static void setCounterPlayback(long value) {
        nCounterPlayback = value;
    }

    /**
     * Same pattern as intCounter, but initStatProp never resets this counter.
     */
    public static long intCounterPlayback() {
        nCounterPlayback += 1;
        return nCounterPlayback;
    }

    public long addGlobalIndex() {
        this.globalIndex++;
        return this.globalIndex;
    }

    public void initStatProp(){
        // Resets only the show counter and global index; nCounterPlayback keeps its value across
        // sessions.
        nCounter = 0;

        // A new random session id on each call, hashed so it has a fixed hex form.
        session = Utils.md5(String.valueOf(Math.random()*System.currentTimeMillis()));
        Log.i(TAG, "session: " + session);
        this.appIsStarted = false;
        this.globalIndex = 0;
    }

    protected void initData(){
        if (!needInitData) return;
        Log.i(TAG, "Init counter metrics");
        // Returning here leaves needInitData true and useMetrics unchanged.
        if (WinTools.getContext() == null || WinTools.getContext().getResources() == null) return;

        useMetrics = WinTools.getContext().getResources().getBoolean(R.bool.metrics_use);

        // For a configured path such as "/m/", urlPath keeps its leading slash, which metricUrl
        // and loadConfig strip later.
        Uri myUri = Uri.parse(WinTools.getContext().getResources().getString(R.string.metrics_url));
        this.urlDomain = myUri.getEncodedAuthority();
        this.urlScheme = myUri.getScheme();
        this.urlPath = myUri.getPath();
        Log.i(TAG, String.format("domain:%s urlPath: %s", this.urlDomain, this.urlPath));

        app_version = (long) WinTools.getContext().getResources().getInteger(R.integer.ver);

        // A stored 0 means nothing was saved yet. The current version is written and read back, so
        // from then on the stored first version is kept.
        app_start_version = GlobalVar.GlobalVars().getPrefLong("app_start_version",0);
        if (app_start_version == 0) {
            GlobalVar.GlobalVars().setPrefLong("app_start_version", app_version);
        }
        app_start_version = GlobalVar.GlobalVars().getPrefLong("app_start_version",0);

        Version = String.valueOf(WinTools.getContext().getResources().getInteger(R.integer.metrics_version));
        timeOut = WinTools.getContext().getResources().getInteger(R.integer.metrics_timeout);
        metrics_key = WinTools.getContext().getResources().getString(R.string.metrics_key);
        vendor = WinTools.getContext().getResources().getString(R.string.metrics_application);
        try {
            // A missing method or field falls back to the literal id "error_id", so device_serials
            // is never left unset by these errors.
            device_serials = Device.getUniqueID();
        }catch (NoSuchMethodError | NoSuchFieldError e){
            e.printStackTrace();
            device_serials = "error_id";
        }
        try {
            // If encoding fails, device_serials_value keeps its previous value, which is null on
            // the first run.
            device_serials_value = URLEncoder.encode(device_serials, "UTF-8");
            Log.i(TAG, "device_serials_value: " + device_serials_value);
        } catch (UnsupportedEncodingException | NoSuchMethodError | NoSuchFieldError e) {
            e.printStackTrace();
        }

        // Each completed initData starts a fresh session and zeroes the show counter.
        initStatProp();

        if (WinTools.getContext() != null) {
            try {
                this.userAgent = " v:" + WinTools.getContext().getResources().getInteger(R.integer.ver);
                // The result is the device name followed by " v:" and the version, such as "Pixel
                // v:120".
                this.userAgent = DeviceName.getDeviceName() + this.userAgent;
            } catch (RuntimeException | NoSuchFieldError | NoSuchMethodError e) {
                e.printStackTrace();
            }
        }

        SentryWrapper.recordBreadcrumb("session: " + session);
        Map<String, String> data = new HashMap<>();
        data.put("session", session);
        data.put("serials", device_serials);
        SentryWrapper.recordBreadcrumb(data);
        SentryWrapper.recordBreadcrumb("device_serials:" + device_serials);
        SentryWrapper.recordBreadcrumb("version:" + WinTools.getContext().getResources().getInteger(R.integer.ver));

        // Set only after every step above, so later calls to initData do nothing.
        needInitData = false;
    }

    public String getVersion(){
        return this.Version;
    }

    public String getMetricsKey(){
        return this.metrics_key;
    }

    public String getSession(){
        return this.session;
    }

    public String getDeviceSerials(){
        return this.device_serials;
    }

    public String getDeviceSerialsValue(){
        return this.device_serials_value;
    }
    /**
     * Query parameters follow the TreeMap's sorted key order, and the signature is the MD5 of
     * metrics_key followed by each value in that same order. For key K and params {a=1, ss=x}, the
     * signed string is "K1" plus the current user subscriptions. The "ss" value is signed from
     * Users instead of the passed value, though the URL carries the passed value. Returns null
     * when hashing yields an empty string.
     */
    private String metricUrl(String methodName, TreeMap<String, String> params){
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(this.urlScheme)
                .encodedAuthority(this.urlDomain)
            ;

        // Drops the leading slash and splits on "/" so each appendPath gets one segment. "/m/"
        // plus "event" gives segments m and event. A path without a trailing slash glues the
        // method name onto its last segment.
        String path = this.urlPath.substring(1)+methodName;
        for(String segment : path.split("/")) builder.appendPath(segment);

        StringBuilder sig = new StringBuilder(this.metrics_key);
        // Collects only key names joined by "-" for the log; it takes no part in the signature.
        StringBuilder sig_test = new StringBuilder(this.metrics_key);
        for (Map.Entry<String, String> param: params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
            sig_test.append(param.getKey());
            sig_test.append("-");
            if(param.getKey().equals("ss")) {
                sig.append(Users.getCurrentUserSubscriptions());
            } else
                sig.append(param.getValue());
        }
        // ключ подписи в лог не выводим
        Log.i(TAG, methodName + " sig: " + sig.substring(this.metrics_key.length()));
        // Cutting off the first metrics_key.length() characters keeps the key out of both log
        // lines.
        Log.i(TAG, methodName + " sigTest: " + sig_test.substring(this.metrics_key.length()));

        String md5 = Utils.md5(sig.toString());
        if (md5.isEmpty()) return null;
        // Appended last, after all signed params.
        builder.appendQueryParameter("sig", md5);
        return builder.build().toString();
    }

    /**
     * Wraps a LoaderAll in a response handler. The start time is taken when the handler is built,
     * so loadTime also covers any queueing before the request runs.
     */
    private AsyncHttpResponseHandler callBack(final String rUrl, final ResponseObject.LoaderAll aCallback){
        final long tmStart = new Date().getTime();
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                final long loadTime = new Date().getTime() - tmStart;
                Log.i(TAG, "FINISH:" + rUrl + " status:" + statusCode + " loadTime:" + loadTime);
                HTTPStat.add(loadTime);
                String answer = "";
                try {
                    // UTF-8 decoding on KitKat and later; older versions use the platform default
                    // charset.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) answer = new String(bytes, StandardCharsets.UTF_8);
                    else answer = new String(bytes);
                } catch (OutOfMemoryError | NoClassDefFoundError | UnsupportedOperationException | NullPointerException e){
                    // When decoding fails, the caller gets onError(-1, null) instead of onLoad,
                    // after the activity is asked to free memory.
                    Log.i(TAG, "CRASH:" + rUrl + " status:" + statusCode + " loadTime:" + loadTime);
                    if (WinTools.getActivity() != null) WinTools.getActivity().freeMemory();
                    if (aCallback != null) aCallback.onError(-1, null);
                    e.printStackTrace();
                    return;
                }
                try {
                    // Hides error code 2 once a call succeeds while an API error is flagged.
                    // Failures here are only printed, so onLoad still runs.
                    if (MessageFragment.isErrorApi()) GlobalVar.GlobalVars().hideError(2l);
                } catch (NoSuchMethodError | NullPointerException | ExceptionInInitializerError | VerifyError e) {
                    e.printStackTrace();
                } catch (RuntimeException ex){
                    ex.printStackTrace();
                }
                if (aCallback != null) aCallback.onLoad(answer);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // Builds a Message from the error body when possible and always ends with
                // aCallback.onError carrying the HTTP status.
                Log.i(TAG, "ERROR:"+rUrl+" method: get status:"+statusCode+" error description:" + ((throwable == null)?"":throwable.getMessage()));
                Message message = null;
                try {
                    Gson gson = new Gson();
                    if (bytes != null) {
                        String json;
                        // ошибку проверяем на предмет json
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) json = new String(bytes, StandardCharsets.UTF_8);
                        else json = new String(bytes);
                        Log.i(TAG, "ERROR: " + json);
                        // For a 504 no message is built, so onError gets null unless the status-0
                        // branch below applies.
                        if (statusCode == 504) { //gateway timeout. Не показываем ошибку
                            Log.i(TAG, "skip show error");
                        } else {
                            try {
                                message = gson.fromJson(json, Message.class);
                                // A body that parses but has an empty message is replaced by the
                                // generic network error text with the status code.
                                if (message.getMessage().equals(""))
                                    message = new Message(new Message.Error(WinTools.getContext().getResources().getString(R.string.message_error_network, statusCode)));
                            } catch (IllegalStateException | JsonSyntaxException | UnsupportedOperationException ex) {
                                Log.d(TAG, "url: " + rUrl);
                                Log.d(TAG, json);
                                // A body that is not a valid Message also gets the generic network
                                // error with the status code.
                                message = new Message(new Message.Error(WinTools.getContext().getResources().getString(R.string.message_error_network, statusCode)));
                                ex.printStackTrace();
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                                message = new Message(new Message.Error(WinTools.getContext().getResources().getString(R.string.message_error_network, statusCode)));
                            }
                        }
                    }
                } catch (JsonSyntaxException | NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError | IllegalStateException error){
                    error.printStackTrace();
                }
                // Status 0 usually means no response at all. The Message gets its error text only
                // when an activity exists; otherwise it carries no error.
                if (statusCode == 0 && message== null) { // скорее всего интернета нет вообще
                    message = new Message();
                    if (WinTools.getActivity() != null) message.error = new Message.Error(WinTools.getContext().getResources().getString(R.string.error_network));
                }
                if (aCallback != null) aCallback.onError(statusCode, message);
            }
        };
    }
    /**
     * Fire-and-forget send: both outcomes only log the URL, status and elapsed time.
     */
    private void call(final String rUrl) {
        final long tm = System.currentTimeMillis();
        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Log.i(TAG, "url:" + rUrl + "\n status: " + statusCode + " time:" + (System.currentTimeMillis() - tm));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Log.i(TAG, "url:" + rUrl + "\n status: " + statusCode + " time:" + (System.currentTimeMillis() - tm));
            }
        };
        callHTTP(rUrl, responseHandler);
    }

    private void callHTTP(String url, AsyncHttpResponseHandler answer){
        // This gate covers both metric sends and loadConfig.
        if (!useMetrics) return;
        try {
            // The listed errors are only printed, so the request is dropped without telling the
            // handler.
            this.getClient().get(url, answer);
        } catch (NoSuchMethodError | ClassCircularityError | NoClassDefFoundError | ArrayIndexOutOfBoundsException | OutOfMemoryError | IllegalMonitorStateException | ExceptionInInitializerError e){
            e.printStackTrace();
        }
    }

    public void call(String method, TreeMap<String, String> params){
        // A null URL (empty signature) is logged and not sent.
        String metricURL = metricUrl(method, params);
        Log.i(TAG, "call: " + metricURL);
        if (metricURL != null) this.call(metricURL);
    }

    /**
     * Builds an unsigned URL with no query parameters from the configured path plus "config". The
     * response is parsed into a MetricsConfig for the loader.
     */
    public void loadConfig(final MetricsConfig.Loader loader){
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(this.urlScheme)
                .encodedAuthority(this.urlDomain)
        ;

        String path = this.urlPath.substring(1)+"config";
        for(String segment : path.split("/")) builder.appendPath(segment);
        String url = builder.toString();
        callHTTP(url, callBack(url, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    // A JSON parse error becomes loader.onError(-1) with the exception text as the
                    // message.
                    MetricsConfig config = new Gson().fromJson(response, MetricsConfig.class);
                    if (loader != null) loader.onLoad(config);
                } catch (JsonSyntaxException | NoSuchFieldError | NoSuchMethodError err){
                    err.printStackTrace();
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(err.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                // Network and HTTP errors are passed through with their status code and Message.
                if (loader != null) loader.onError(code, message);
            }
        }));
    }
}
