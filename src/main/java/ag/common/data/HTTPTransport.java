/*
 * Builds API request URLs from a base address, path segments, an access token and query
 * parameters, and sends GET, POST, PATCH and DELETE requests through one asynchronous HTTP client
 * that each instance creates on first use and then reuses. It also offers a blocking GET that
 * returns the response body as a string. The token, location and Accept-Language value are static
 * and shared by every instance, while the base address, timeout and client belong to each
 * instance. Every asynchronous call reports its outcome through callBack, which times the request,
 * decodes the body as UTF-8 and passes it to the listener's onLoad, or builds a Message and passes
 * it to onError.
 */
package ag.common.data;

import ag.a24h.R;
import ag.a24h.api.ApiTools;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.common.MessageFragment;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.ssl.SSLInitializationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HTTPTransport {

    private static final String TAG = "HTTPTransport";

    /**
     * Shared by all instances. url fills it from resources while it is still null,
     * setAcceptLanguage can replace it, and getClient sends it as the Accept-Language header.
     */
    protected static String acceptLanguage;
    /**
     * Fallback token that url appends only while Auth reports no login. url reads this field
     * directly, so a stored token is used only after getToken or setToken has filled it.
     */
    protected static String token;
    /**
     * Passed to ApiTools.getLocation when a URL is built with useLocation set.
     */
    protected static String location;
    /**
     * Base address. When it is null, url loads it from R.string.apiUrl and keeps it for later
     * calls.
     */
    private String api;
    /**
     * Milliseconds. getClient reads it only while it is creating the client.
     */
    private int timeOut = 5000;
    /**
     * Created once by getClient and shared by every request from this instance, except
     * patchFileInner.
     */
    private AsyncHttpClient client;

    public void setApi(final String api) {
        this.api = api;
    }

    public String getApi() {
        return api;
    }

    /**
     * A stored "token" preference counts only while WinTools has no activity. With an activity
     * present, the method returns false unless Auth reports a login, even if a token is stored.
     */
    public static boolean tokenExist() {
        if (Auth.isAuth()) {
            return true;
        }

        if (WinTools.getActivity() == null) {
            return !GlobalVar.GlobalVars().getPrefStr("token").equals("");
        } else {
            return false;
        }
    }

    public static String getToken() {
        // Cached after the first load, so later preference changes are not seen. After
        // setToken(null), the next call reloads the token from preferences.
        if (token == null) {
            token = GlobalVar.GlobalVars().getPrefStr("token");
        }
        return token;
    }

    public static void setToken(String token) {
        HTTPTransport.token = token;
    }

    public static void setLocation(String loc) {
        HTTPTransport.location = loc;
    }

    /**
     * Masks the access token value so that it does not end up in the log.
     */
    private static String hideToken(final String url) {
        if (url == null) {
            return null;
        }
        // Masks everything from the token up to the next '&' or the end of the string, so
        // "a?access_token=abc&limit=5" is logged as "a?access_token=***&limit=5".
        return url.replaceAll("access_token=[^&]*", "access_token=***");
    }

    public String url(String[] path, Map<String, String> param, boolean useLocation) {
        // An explicit acceptLanguage string wins. Otherwise the flags are checked in the order en,
        // ro, bg, and the last true one wins, so bg beats ro and en. If nothing applies, or a
        // resource is missing, the value stays null and the lookup runs again on the next call.
        if (acceptLanguage == null) {
            try {
                if (!WinTools.getContext().getResources().getString(R.string.acceptLanguage).isEmpty()) {
                    acceptLanguage = WinTools.getContext().getResources().getString(R.string.acceptLanguage);
                } else {
                    if (WinTools.getContext().getResources().getBoolean(R.bool.use_eng_vod)) {
                        acceptLanguage = "en";
                    }
                    if (WinTools.getContext().getResources().getBoolean(R.bool.use_ro_vod)) {
                        acceptLanguage = "ro";
                    }
                    if (WinTools.getContext().getResources().getBoolean(R.bool.use_bg_vod)) {
                        acceptLanguage = "bg";
                    }
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }

        if (api == null) {
            api = WinTools.getContext().getResources().getString(R.string.apiUrl);
        }
        // Segments are appended directly after the base, so any separator between them must come
        // from the base or the first segment.
        final StringBuilder sb = new StringBuilder(api);
        if (useLocation) {
            // Replaces the path with whatever ApiTools.getLocation derives from the shared
            // location.
            path = ApiTools.getLocation(location, path);
        }
        // Joins the segments with "/" and adds nothing after the last one. An empty array leaves
        // only the base.
        for (int i = 0; i < path.length; i++) {
            sb.append(path[i]);
            if (i < path.length - 1) {
                sb.append("/");
            }
        }

        if (Auth.isAuth()) {
            // When logged in, a param access_token=public suppresses the token. In the fallback
            // branch below, that marker does not suppress the fallback token.
            if (param == null || !"public".equals(param.get("access_token"))) {
                sb.append("?access_token=");
                sb.append(Auth.getCurrentToken().access_token);
            }
        } else if (token != null && !token.isEmpty()) {
            sb.append("?access_token=");
            sb.append(token);
        }

        // Each entry gets "?" if the URL has none so far, otherwise "&". Entries follow the map's
        // iteration order. The access_token=public marker is skipped so it never reaches the
        // server.
        if (param != null) {
            for (Map.Entry<String, String> e : param.entrySet()) {
                if (e.getKey().equals("access_token") && e.getValue().equals("public")) {
                    continue;
                }
                String separator = "?";
                if (sb.indexOf(separator) != -1) {
                    separator = "&";
                }
                sb.append(separator);
                sb.append(e.getKey());
                sb.append("=");
                sb.append(e.getValue());
            }
        }

        return sb.toString();
    }

    /**
     * Blocking GET on the calling thread, using the same URL rules as the asynchronous calls.
     * Lines are joined without separators, and the reader uses the platform default charset. Every
     * caught failure, including a non-2xx response whose getInputStream throws IOException, ends
     * in returning whatever was read so far, often an empty string.
     */
    String apiSync(final String[] path, final Map<String, String> param) {
        final String url = url(path, param, true);
        Log.i(TAG, "apiSync:" + hideToken(url));
        final StringBuilder sb = new StringBuilder();
        HttpURLConnection connection = null;
        BufferedReader bufferedReader = null;
        try {
            final URL urlConnection = new URL(url);

            // The connection is instrumented for network performance monitoring before connect is
            // called.
            connection = (HttpURLConnection) (URLConnection) FirebasePerfUrlConnection.instrument(urlConnection.openConnection());
            connection.connect();

            final InputStream inputStream = connection.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            // Runs on success and after every caught failure. It closes the reader before
            // disconnecting.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return sb.toString();
    }

    /**
     * Builds the URL with location applied and delegates to get. The returned handle can cancel
     * the request.
     */
    public client api(
        final String[] path,
        final boolean loader,
        final ResponseObject.LoaderAll listener,
        final Map<String, String> param
    ) {
        return get(url(path, param, true), loader, listener);
    }

    public void setTimeOut(final int timeOut) {
        this.timeOut = timeOut;
    }

    /**
     * если заголовок не пуст то делается попытка удалить его и устанавливается новый
     *
     * @param client
     */
    private void setAcceptLanguage(AsyncHttpClient client) {
        // Because getClient calls this on every request, the remove-then-add step keeps a single
        // header. When the shared value is null or empty, the header already on the client stays.
        if (acceptLanguage != null && !acceptLanguage.isEmpty()) {
            client.removeHeader("Accept-Language");
            client.addHeader("Accept-Language", acceptLanguage);
        }
    }

    private AsyncHttpClient getClient() {
        if (client == null) {
            // Uses ports 80 and 443 for plain and TLS connections. The setup below runs only once
            // per instance.
            client = new AsyncHttpClient(false, 80, 443);
            try {
                ConnectivityManager cm;
                cm = (ConnectivityManager) WinTools.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // ConnectivityManager.getDefaultProxy exists from API 23. Older devices connect
                // without a proxy.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ProxyInfo proxyInfo = cm.getDefaultProxy();
                    if (null != proxyInfo) {
                        Log.i(TAG, "proxy host:" + proxyInfo.getHost() + ":" + proxyInfo.getPort());
                        client.setProxy(proxyInfo.getHost(), proxyInfo.getPort());
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            client.setLoggingEnabled(false);
            try {
                client.setUserAgent(PropertyWrapper.getUserAgent());
            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
            }
            client.setTimeout(timeOut);
            // The timeout resource is applied last, so it is the timeout the client ends up with,
            // and the field is updated to match.
            timeOut = WinTools.getContext().getResources().getInteger(R.integer.timeout);
            Log.i(TAG, "TimeOut: " + timeOut);
            client.setTimeout(WinTools.getContext().getResources().getInteger(R.integer.timeout));
            // With encoding off, URLs built by url go out exactly as built, and unescaped
            // characters in parameter values are sent as they are.
            client.setURLEncodingEnabled(false);
        }
        // Applied on every call, so a language changed through the static setter reaches the next
        // request.
        setAcceptLanguage(client);
        return client;
    }

    /**
     * The loader flag controls only the URL log and the showError behavior of the callback.
     * Failures while sending go to onError with code -2, and a handle is still returned, possibly
     * holding a null client or a null request handle. An OutOfMemoryError that reaches the outer
     * catch frees memory and returns null, so callers must allow for null.
     */
    public client get(final String url, final boolean loader, final ResponseObject.LoaderAll listener) {
        try {
            if (loader) {
                Log.i(TAG, "url:" + hideToken(url) + " AL:" + acceptLanguage);
            }
            AsyncHttpClient client = null;
            RequestHandle requestHandle = null;
            try {
                client = getClient();

                client.setURLEncodingEnabled(false);
                requestHandle = client.get(url, callBack("get", url, loader, listener));
            } catch (
                OutOfMemoryError | IllegalArgumentException | NoSuchMethodError | NoClassDefFoundError | AbstractMethodError
                    | SSLInitializationException | AssertionError e
            ) {
                if (listener != null) {
                    listener.onError(-2, new Message(e.getMessage()));
                }
            } catch (RuntimeException e) {
                if (listener != null) {
                    listener.onError(-2, new Message(e.getMessage()));
                }
            }
            // Wraps the client and the request handle so that client.cancel can stop this request
            // later.
            final client handle = new client(client, url);
            handle.requestHandle = requestHandle;
            return handle;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (WinTools.getActivity() != null) {
                WinTools.getActivity().freeMemory();
            }

            return null;
        }
    }

    public void delete(String[] path, ResponseObject.LoaderAll listener) {
        final String url = url(path, null, true);
        delete(url, listener);
    }

    /**
     * Always passes showError as true, so failures are logged, counted and raise the network error
     * action.
     */
    private void delete(final String url, ResponseObject.LoaderAll listener) {
        Log.i(TAG, "(delete)url:" + hideToken(url));
        getClient().delete(url, callBack("delete", url, true, listener));
    }

    /**
     * Sends the map as form parameters to a URL without extra query parameters. Building or
     * sending failures reach onError with code -1.
     */
    void post(final String[] path, final ResponseObject.LoaderAll listener, final Map<String, String> data) {
        try {
            final RequestParams params = new RequestParams(data);
            post(url(path, null, true), params, listener);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(-1, new Message(new Message.Error(e.getMessage())));
            }
        } catch (RuntimeException e) {
            if (listener != null) {
                listener.onError(-1, new Message(new Message.Error(e.getMessage())));
            }
        }
    }

    /**
     * JSON body with query parameters and showError on. A timeout of 0 keeps the client's current
     * timeout. Encoding and memory failures are reported as -1, but other runtime exceptions are
     * not caught here.
     */
    void post(final String[] path, final ResponseObject.LoaderAll listener, final Object data, final Map<String, String> param) {
        final String url = url(path, param, true);
        try {
            post(url, data, listener, true, 0);
        } catch (UnsupportedEncodingException | OutOfMemoryError e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(-1, new Message(new Message.Error(e.getMessage())));
            }
        }
    }

    /**
     * Unlike the overload above, an encoding failure is only printed, and the listener is not
     * told.
     */
    void post(
        final String[] path,
        final ResponseObject.LoaderAll listener,
        final Object data,
        final HashMap<String, String> param,
        boolean loader
    ) {
        final String url = url(path, param, true);
        try {
            post(url, data, listener, loader, 0);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a finished URL and a timeout in seconds. Zero or less keeps the client's current
     * timeout.
     */
    void post(final String url, final ResponseObject.LoaderAll listener, final Object data, final boolean loader, int timeout) {
        try {
            post(url, data, listener, loader, timeout);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void post(
        final String url,
        final Object data,
        final ResponseObject.LoaderAll listener,
        boolean loader,
        int timeout
    ) throws UnsupportedEncodingException {
        final AsyncHttpClient client = getClient();
        // Converts seconds to milliseconds, so 30 becomes 30000. The value is set on the shared
        // client and stays in effect for later requests from this instance.
        if (timeout > 0) {
            client.setTimeout(timeout * 1000);
        }
        final Gson json = new Gson();
        // Default Gson leaves null fields out of the body. patchInner sends them.
        final HttpEntity entity = new StringEntity(json.toJson(data), "UTF-8");
        Log.i(TAG, "post:" + hideToken(url) + " entry:" + json.toJson(data) + "  len:" + entity.getContentLength());
        client.post(WinTools.CurrentActivity(), url, entity, "application/json", callBack("post", url, loader, listener));
    }

    /**
     * PATCH with a JSON body, with location applied and no extra query parameters.
     */
    public void patch(final String[] path, final Object data, final ResponseObject.LoaderAll listener) {
        String url = url(path, null, true);
        try {
            patchInner(url, data, listener);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void patch(
        final String[] path,
        final Object data,
        final Map<String, String> map,
        final ResponseObject.LoaderAll listener
    ) {
        final String url = url(path, map, true);
        try {
            patchInner(url, data, listener);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the params as a form body through patchFileInner.
     */
    public void patchFile(final String[] path, final RequestParams params, final ResponseObject.LoaderAll listener) {
        String url = url(path, null, true);
        patchFileInner(url, params, listener);
    }

    private void patchFileInner(final String url, final RequestParams params, final ResponseObject.LoaderAll listener) {
        // Uses a new client, so the shared proxy, user agent, timeout, Accept-Language and
        // encoding settings do not apply to this request.
        new AsyncHttpClient().patch(WinTools.CurrentActivity(), url, params, callBack("patch", url, true, listener));
    }

    private void patchInner(final String url, final Object data, final ResponseObject.LoaderAll listener) throws UnsupportedEncodingException {
        try {
            final AsyncHttpClient client = getClient();
            // serializeNulls makes fields that are null go out as JSON null instead of being left
            // out.
            final Gson json = new GsonBuilder().serializeNulls().create();
            StringEntity entity = new StringEntity(json.toJson(data), "UTF-8");
            Log.i(TAG, "url: (patch):" + hideToken(url) + " json:" + json.toJson(data));

            client.patch(WinTools.CurrentActivity(), url, entity, "application/json", callBack("patch", url, true, listener));
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by all instances. A client picks up the new value at its next getClient call, and
     * null lets url resolve it from resources again.
     */
    public static void setAcceptLanguage(final String acceptLanguage) {
        Log.i(TAG, "setAcceptLanguage: " + acceptLanguage);
        HTTPTransport.acceptLanguage = acceptLanguage;
    }

    private void post(final String url, final RequestParams data, final ResponseObject.LoaderAll listener) {
        final AsyncHttpClient client = getClient();
        Log.i(TAG, "url: (post):" + hideToken(url) + " entry:" + data + " AL:" + acceptLanguage);

        // Sets UTF-8 as the content encoding of the form body before it is sent.
        data.setContentEncoding("UTF-8");
        client.post(url, data, callBack("post", url, true, listener));
    }

    /**
     * Form PATCH through the shared client, unlike patchFile.
     */
    public void patch(
        final String[] path,
        final RequestParams data,
        final ResponseObject.LoaderAll listener,
        Map<String, String> param
    ) {
        try {
            String url = url(path, param, true);
            Log.i(TAG, "(patch)url:" + hideToken(url) + " data:" + data.toString());
            getClient().patch(url, data, callBack("patch", url, true, listener));
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    private AsyncHttpResponseHandler callBack(
        final String method,
        final String url,
        final boolean showError,
        final ResponseObject.LoaderAll listener
    ) {
        // Taken when the handler is built, just before the request is sent, so the measured load
        // time covers the whole round trip.
        final long tmStart = new Date().getTime();
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, byte[] body) {
                String strData = "";
                final long tm = new Date().getTime();
                Log.i(TAG, "FINISH:" + hideToken(url) + " status:" + status + " loadTime:" + (tm - tmStart));

                // Only successful requests are timed here. Failures are counted in onFailure, and
                // only when showError is set.
                HTTPStat.add(tm - tmStart);

                try {
                    // StandardCharsets exists from API 19. Older devices decode the body with the
                    // default charset.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        strData = new String(body, StandardCharsets.UTF_8);
                    } else {
                        strData = new String(body);
                    }
                } catch (OutOfMemoryError | NoClassDefFoundError | UnsupportedOperationException | NullPointerException e) {
                    Log.i(TAG, "CRASH:" + hideToken(url) + " status:" + status + " loadTime:" + (tm - tmStart));
                    if (WinTools.getActivity() != null) {
                        WinTools.getActivity().freeMemory();
                    }
                    if (listener != null) {
                        listener.onError(-1, null);
                    }
                    e.printStackTrace();
                    return;
                }

                try {
                    // A successful response hides an API error that is currently shown.
                    if (MessageFragment.isErrorApi()) {
                        GlobalVar.GlobalVars().hideError(2L);
                    }
                } catch (NoSuchMethodError | NullPointerException | ExceptionInInitializerError | VerifyError e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

                if (listener != null) {
                    // The listener gets the raw decoded text. An empty body arrives as "".
                    listener.onLoad(strData);
                }
            }

            @Override
            public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
                String strError = "";
                final long tm = new Date().getTime();

                // showError carries the loader flag from the caller. It controls statistics,
                // logging and the global network error action.
                if (showError) {
                    HTTPStat.addError(tm - tmStart); // Набираем статистику
                    Log.i(TAG, "ERROR:" + hideToken(url) + " method: " + method + " status:" + status + " error description:"
                        + (error == null ? "" : error.getMessage()));
                }

                // A PATCH that gets no response, with status 0, does not raise the global
                // networkError action. Any other failure does when showError is set.
                if (method.equals("patch") && status == 0) {
                    Log.i(TAG, "patch error");
                } else {
                    if (showError) {
                        GlobalVar.GlobalVars().action("networkError", 0L);
                    }
                }

                Message m = null;

                try {
                    Gson json = new Gson();
                    // With no body, m stays null unless the status-0 branch below creates it.
                    if (body != null) {
                        String strBody;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            strBody = new String(body, StandardCharsets.UTF_8);
                        } else {
                            strBody = new String(body);
                        }

                        if (showError) {
                            Log.i(TAG, "ERROR: " + strBody);
                        }

                        // 504 responses are not parsed into a message
                        if (status == 504) {
                            Log.i(TAG, "skip show error");
                        } else {
                            try {
                                // Gson returns null for an empty body. The getMessage call then
                                // throws, and the RuntimeException branch builds the network-error
                                // message with the status.
                                m = json.fromJson(strBody, Message.class);
                                if (m.getMessage().equals("")) {
                                    // Общая ошибка без текста: выдаём ошибку сети с кодом
                                    m = new Message(
                                        new Message.Error(WinTools.getContext().getResources().getString(R.string.message_error_network, status))
                                    );
                                }
                            } catch (IllegalStateException | JsonSyntaxException | UnsupportedOperationException e) {
                                Log.d(TAG, "url: " + hideToken(url));
                                Log.d(TAG, strBody);
                                m = new Message(
                                    new Message.Error(WinTools.getContext().getResources().getString(R.string.message_error_network, status))
                                );
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                                m = new Message(
                                    new Message.Error(WinTools.getContext().getResources().getString(R.string.message_error_network, status))
                                );
                            }
                        }
                    }
                } catch (JsonSyntaxException | NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError | IllegalStateException e) {
                    if (showError) {
                        e.printStackTrace();
                    }
                }

                // Status 0: no response from the server at all
                if (status == 0) {
                    // Without an activity, the message is created with no error text.
                    if (m == null) {
                        m = new Message();
                        if (WinTools.getActivity() != null) {
                            m.error = new Message.Error(WinTools.getContext().getResources().getString(R.string.error_network));
                        }
                    }

                    if (WinTools.getActivity() != null) {
                        strError = WinTools.getContext().getResources().getString(R.string.error_network);
                    }
                    if (error != null) {
                        strError += "\n" + error.getMessage();
                    }
                    if (api != null) {
                        Uri uri = Uri.parse(api);
                        String host = uri.getHost();
                        if (host != null) {
                            strError.replace(host, "{api}");
                        }
                    }
                    if (method.equals("patch")) {
                        Log.i(TAG, "patch error");
                    }
                }
                // The listener always gets the real status. m can be null, for example after a 504
                // or when a non-zero status comes with no body.
                if (listener != null) {
                    listener.onError(status, m);
                }
            }
        };
    }

    /**
     * Handle returned by get and api for cancelling the request later.
     */
    public static class client {

        final AsyncHttpClient client;
        private final String url;
        /**
         * Filled by get after construction. It stays null when sending failed.
         */
        private RequestHandle requestHandle;

        public String getUrl() {
            return url;
        }

        client(AsyncHttpClient c, final String url) {
            this.client = c;
            this.url = url;
        }

        /**
         * Interrupts this one request if it started, then asks the client to cancel the requests
         * it holds for WinTools.getContext(). Both steps check for null, so a handle from a failed
         * send does nothing.
         */
        public void cancel() {
            if (requestHandle != null) {
                requestHandle.cancel(true);
            }
            if (client != null) {
                client.cancelRequests(WinTools.getContext(), true);
            }
        }
    }
}
