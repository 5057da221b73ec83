/*
 * Fetches ad XML over HTTP with a lazily built AsyncHttpClient, keeps cookies in a persistent
 * store, follows redirects by hand, and parses XML either with a configured GsonXml or into a DOM
 * document. api completes the URL, copies parent-domain cookies to the exact host, and sends a
 * GET. On success it stores response cookies, saves the body in the static xml field and passes
 * the text to callback.onLoad. On 301, 302 or 307 it resolves Location and calls itself with the
 * hop count raised. Other failures, and errors thrown while the request starts, go to
 * callback.onError. The singleton, the client and the cookie store are shared without
 * synchronization.
 */
package ag.advertising.utils;

import ag.a24h.api.Message;
import ag.a24h.common.EventsActivity;
import ag.advertising.unique.AdFoxUnique;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.stanfy.gsonxml.GsonXml;
import com.stanfy.gsonxml.GsonXmlBuilder;
import com.stanfy.gsonxml.XmlParserCreator;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLTransport {
    private static final String TAG = "XMLTransport";
    // Same as the default of the JDK's http.maxRedirects property for HttpURLConnection.
    private static final int MAX_REDIRECTS = 20;
    /**
     * Built by the first getInstance call; the lazy check is not synchronized.
     */
    private static XMLTransport transport;
    /**
     * Created on the first getClient call and reused for every later request.
     */
    private  AsyncHttpClient client;
    private final GsonXml gsonXml;

    public GsonXml getGsonXml() {
        return gsonXml;
    }

    public XMLTransport() {
        // Any failure to build a pull parser is rethrown unchecked, so it surfaces where GsonXml
        // parses.
        XmlParserCreator parserCreator = () -> {
            try {
                return XmlPullParserFactory.newInstance().newPullParser();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };

        // Keeps the root element, handles namespaces, maps repeated same-name elements to lists
        // and does not treat primitives as arrays.
        gsonXml = new GsonXmlBuilder()
                .setXmlParserCreator(parserCreator)
                .setSkipRoot(false)
                .setTreatNamespaces(true)
                .setSameNameLists(true)
                .setRootArrayPrimitive(false)
                .setPrimitiveArrays(false)
                .create();
    }

    public static XMLTransport getInstance(){
        if(transport==null)
            transport = new XMLTransport();
        return transport;
    }

    private AsyncHttpClient getClient(){
        if(client==null){
            // Uses ports 80 and 443 for plain and secure requests.
            client = new AsyncHttpClient(false, 80, 443);
            client.setUserAgent("AndroidTV");
            // Automatic redirects are off, so 3xx responses reach onFailure, where api follows
            // them itself and records their cookies.
            client.setEnableRedirects(false);
            try {
                // The system proxy is applied only on API 23 and above; if a SecurityException
                // occurs, the client is used without a proxy.
                ConnectivityManager connectivityManager = (ConnectivityManager) WinTools.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ProxyInfo proxyInfo = connectivityManager.getDefaultProxy();
                    if (proxyInfo != null) {
                        Log.i(TAG, "proxy host:" + proxyInfo.getHost()+":"+proxyInfo.getPort());
                        client.setProxy(proxyInfo.getHost(), proxyInfo.getPort());
                    }
                }
            }catch (SecurityException e){ e.printStackTrace(); }
        }
        return client;
    }

    public void api(String url, ResponseObject.LoaderAll callback) {
        // A new request starts with redirectTo false and a hop count of 0.
        api(url, false,0, callback);
    }

    /**
     * Reassigned from the shared cookie source on each api call and also used inside the response
     * handlers.
     */
    private static PersistentCookieStore cookieStore;
    /**
     * Holds the body of the most recent successful response.
     */
    public static String xml;

    public  void api(final String url, final boolean redirectTo, final int redirectCount, final ResponseObject.LoaderAll callback) {
        try {
            String callUrl = url;
            if(!callUrl.contains("http"))
                callUrl = "http:"+callUrl;
            Log.i(TAG, "url:" + callUrl);
            final AsyncHttpClient client = getClient();
            cookieStore = AdFoxUnique.getCookieStore();
            if (callUrl.contains("buzzoola.com"))
                client.setEnableRedirects(false);
            List<Cookie> cookies_old = cookieStore.getCookies();
            Log.i(TAG, "<cookie: url: " + callUrl+" count: "+cookies_old.size());
            // Start time used only to log the load time.
            final long tmStart = new Date().getTime();
            client.setURLEncodingEnabled(true);
            Log.i(TAG, "isUrlEncodingEnabled: " + client.isUrlEncodingEnabled());
            if(!callUrl.contains("http"))
                callUrl = "http:" + callUrl;
            // On API 20 and below, the first request is downgraded from https to http; redirect
            // targets keep their scheme.
            if (!redirectTo && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
                callUrl = callUrl.replace("https://", "http://");
            final String call = callUrl;
            List<Cookie> cookies = new ArrayList<>();

                // Copies each stored cookie whose domain appears inside the request host, but is
                // not equal to it, under the exact host. For example, a cookie for "x.net" sent to
                // "ad.x.net" is duplicated with domain "ad.x.net". A null host copies nothing.
                String host = Uri.parse(callUrl).getHost();
                Log.i(TAG, "< add host: " + host);
                if(host!=null) {
                    int n = 0;
                    for (Cookie cookie : cookies_old) {
                        Log.i(TAG, "<add check " + cookie.getDomain());
                        if (host.equals(cookie.getDomain()))
                            continue;
                        if (host.contains(cookie.getDomain())) {
                            Log.i(TAG, "<add contains " + n + " cookie: " + cookie.getDomain() + " name: " + cookie.getName() + " value: " + cookie.getValue());
                            BasicClientCookie newCookie = new BasicClientCookie(cookie.getName(), cookie.getValue());
                            newCookie.setDomain(host);
                            cookies.add(newCookie);
                            n++;
                        }
                    }
                }
                // The copies go into the store before the request, so they are sent with it.
                for (Cookie cookie : cookies) {
                    cookieStore.addCookie(cookie);
                    Log.i(TAG, "<<add new  cookie: " + cookie.getDomain()+" host:"+cookie.getValue() + " value:"+cookie.getValue()+" name: "+cookie.getName());
                }

            // The store is attached before get, so the client reads and writes cookies through it.
            client.setCookieStore(cookieStore);

            Log.i(TAG, "url: call: " + callUrl);
            try {
                client.get(callUrl, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        final long tmExit = new Date().getTime();
                        Log.i(TAG, "FINISH:" + call + " status:" + statusCode + " loadTime:" + (tmExit - tmStart));
                        if (headers != null) {
                            Uri uri = Uri.parse(call);
                            for (Header h : headers) {
                                // The header name must match "Set-Cookie" exactly; each parsed
                                // cookie keeps its Domain attribute.
                                if (h.getName().equals("Set-Cookie")) {
                                    List<HttpCookie> cook = HttpCookie.parse(h.toString());
                                    for (HttpCookie coo : cook) {
                                        BasicClientCookie httpCookie = new BasicClientCookie(coo.getName(), coo.getValue());
                                        httpCookie.setDomain(coo.getDomain());
                                        String dom = coo.getDomain();
                                        Log.i(TAG, ">cookie: url: " + uri.getHost() + " count: " + cook.size());
                                        Log.i(TAG, ">cookie: " + httpCookie.getName() + " value: " + httpCookie.getValue() + " Domain: " + httpCookie.getDomain() + " call: " + uri.getHost());
                                        // A cookie without a Domain attribute is bound to the host
                                        // that was called.
                                        if (httpCookie.getDomain() == null || httpCookie.getDomain().isEmpty())
                                            httpCookie.setDomain(uri.getHost());
                                        cookieStore.addCookie(httpCookie);
                                    }
                                }
                            }
                        }
                        String html = "";
                        try {
                            if (responseBody != null) {
                                // Decodes as UTF-8 on API 19 and above, and with the platform
                                // default charset below that.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                                    html = new String(responseBody, StandardCharsets.UTF_8);
                                else
                                    html = new String(responseBody);
                            }
                            xml = html;
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        }catch (NoSuchFieldError | NoSuchMethodError n){
                            n.printStackTrace();
                        }
                        if (callback != null)
                            callback.onLoad(html);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        final long tmExit = new Date().getTime();
                        if (responseBody != null) {
                            String html;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                                html = new String(responseBody, StandardCharsets.UTF_8);
                            else
                                html = new String(responseBody);
                            Log.i(TAG, "ERROR status:" + statusCode + " url: " + call + " loadTime:" + html);
                        }

                        // Only 301, 302 and 307 are followed. The target starts as the current
                        // URL, so a response without a usable Location ends in onError.
                        if (statusCode == 307 || statusCode == 302 || statusCode == 301) {
                            Uri uri = Uri.parse(call);
                            String addres = call;
                            for (Header h : headers) {
                                switch (h.getName()) {
                                    // Cookies set by a redirect are always bound to the current
                                    // host, whatever Domain they declare.
                                    case "Set-Cookie":
                                        List<HttpCookie> cook = HttpCookie.parse(h.toString());
                                        for (HttpCookie coo : cook) {
                                            BasicClientCookie httpCookie = new BasicClientCookie(coo.getName(), coo.getValue());
                                            httpCookie.setDomain(uri.getHost());
                                            cookieStore.addCookie(httpCookie);
                                        }
                                        break;
                                    // A lowercase "location" header is logged and then falls
                                    // through to the same handling as "Location".
                                    case "location":
                                        Log.i(TAG, "old Ulr: " + call);
                                    case "Location":
                                        String location = h.getValue();
                                        if (location.contains("http:") || location.contains("https:") || location.contains("//")) {
                                            if (!location.contains("http"))
                                                location = "http:" + location;
                                            addres = location;
                                        } else {
                                            if (!location.contains(uri.getHost())) {
                                                // Falls back to "http" only when the current scheme
                                                // is empty.
                                                String scheme = uri.getScheme().length() > 0 ? uri.getScheme() : "http";
                                                addres = scheme + "://" + uri.getHost() + h.getValue();
                                                Log.i(TAG, "redirect to: getHost: " + uri.getHost() + " Location:" + h.getValue() + " url:" + call);
                                            }
                                        }
                                        break;
                                }
                            }
                            // The call recurses only when the target differs from the current URL
                            // and fewer than MAX_REDIRECTS hops were taken, with redirectCount
                            // raised by one, and returns without calling onError.
                            if (!call.equals(addres) && redirectCount < MAX_REDIRECTS) {
                                Log.i(TAG, "redirect to:" + addres);
                                api(addres, true, redirectCount + 1, callback);
                                return;
                            }
                        }
                        // Non-redirect failures, and redirects that are not followed, report the
                        // status code with an empty Message.
                        Message message = new Message();
                        if (callback != null)
                            callback.onError(statusCode, message);
                    }

                });
            }catch (IllegalArgumentException | OutOfMemoryError e){
                Log.i(TAG, "error url: "+call+ " error: "+e.getMessage()+ " encode: "+
                        AsyncHttpClient.getUrlWithQueryString(true, call, null));
                EventsActivity event = (EventsActivity) WinTools.getActivity();
                if(event!=null)
                    event.freeMemory();
                if (callback != null)
                    callback.onError(500, new Message(new Message.Error("")));
                if(e instanceof IllegalArgumentException)
                    errorColl(call);
            }
        }catch (OutOfMemoryError | ClassCircularityError | AbstractMethodError e){
            EventsActivity event = (EventsActivity) WinTools.getActivity();
            if(event!=null)
                event.freeMemory();
            if (callback != null)
                callback.onError(0, new Message(new Message.Error("")));
            e.printStackTrace();
        }
    }

    /**
     * Creates a Firebase-instrumented connection object for the URL and disconnects it in finally.
     * openConnection only creates the object, so no request is sent here; malformed URLs and I/O
     * errors are only logged.
     */
    private void errorColl(String adUrl) {
        Log.d(TAG, "error url: fix: " + adUrl);
        HttpURLConnection conn = null;
        try {
            URL url = new URL(adUrl);
            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            Log.d(TAG, "error url: Lichterkette1 pressed");
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            Log.d(TAG, "error url:  URL Malformed");
        } catch (IOException e2) {
            e2.printStackTrace();
            Log.d(TAG, "error url: IO exception");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            Log.d(TAG, "error url: Disconnected");
        }
    }

    /**
     * Parses the string into a DOM document and returns null on configuration, parse or I/O
     * errors.
     */
    public Document document(String xmlString) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            // external entities resolve to empty content
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            ByteArrayInputStream byteArrayInputStream;
            // Both branches encode as UTF-8; the older one names the charset, and its checked
            // UnsupportedEncodingException is caught as an IOException.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                byteArrayInputStream = new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8));
            else
                byteArrayInputStream = new ByteArrayInputStream(xmlString.getBytes("UTF-8") );

            return builder.parse(byteArrayInputStream);
        } catch (ParserConfigurationException | NoSuchFieldError e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
