/*
 * Connects the app to the core running in the WebView page. Control calls and segment requests
 * become script snippets that call a named page function with JSON arguments, and the page answers
 * through the Bridge registered in the constructor. The coreReady flag is set once, when the page
 * reports readiness. Before it, control calls queue in pendingCalls and segment requests fail at
 * once; after it, both are sent directly. Segment answers are matched to requests by integer ids
 * in segmentRequests. The optional acceptors, getter, cleaner and listeners are volatile, and each
 * use reads a field once into a local, so they may be replaced from any thread.
 */
package com.dorsaren.sdk.webview;

import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dorsaren.sdk.configuration.Configuration;
import com.dorsaren.sdk.events.TeleportEvents;
import com.dorsaren.sdk.interfaces.ManifestAcceptor;
import com.dorsaren.sdk.interfaces.QualityGetter;
import com.dorsaren.sdk.interfaces.SegmentAcceptor;
import com.dorsaren.sdk.interfaces.StatsCallback;
import com.dorsaren.sdk.interfaces.UrlCleaner;
import com.dorsaren.sdk.model.JsRequest;
import com.dorsaren.sdk.model.SegmentResult;
import com.dorsaren.sdk.webview.model.call.ControlCall;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Talks to the core running in the WebView page. Calls go to the page as JavaScript on the main
 * thread; the page answers through the "TeleportAndroid" bridge object. Until the page reports
 * that the core is ready, control calls wait in a queue and segment requests fail at once, so the
 * loader falls back to the CDN instead of waiting for a core that may never load.
 */
public class CoreCallsController {

    private static final String TAG = "CoreCallsController";
    private static final String BRIDGE_NAME = "TeleportAndroid";

    private final WebView webView;
    private final Handler handler;
    private final String key;
    private final Configuration configuration;

    /**
     * Guarded by its own monitor together with the coreReady transition, so a call made during
     * startup is either queued before onCoreReady drains the list or sees the flag already set,
     * and is never lost or sent twice.
     */
    private final List<ControlCall> pendingCalls = new ArrayList<>();
    /**
     * Requests are put from the loader's thread and removed from the bridge thread, hence a
     * concurrent map.
     */
    private final Map<Integer, JsRequest> segmentRequests = new ConcurrentHashMap<>();
    private final AtomicInteger nextRequestId = new AtomicInteger(1);
    /**
     * Volatile so that the unlocked read in executeSegment sees the value set under the lock in
     * onCoreReady.
     */
    private volatile boolean coreReady;

    private volatile ManifestAcceptor manifestAcceptor;
    private volatile QualityGetter qualityGetter;
    private volatile SegmentAcceptor segmentAcceptor;
    private volatile UrlCleaner urlCleaner;
    private volatile TeleportEvents teleportEvents;
    private volatile StatsCallback statsCallback;

    public CoreCallsController(WebView webView, Handler handler, String key, Configuration configuration) {
        this.webView = webView;
        this.handler = handler;
        this.key = key;
        this.configuration = configuration;
        // The page reaches these methods as the global TeleportAndroid object, which exists only
        // in pages loaded after this registration.
        webView.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
    }

    /**
     * Sends the call now if the core is ready, otherwise when it becomes ready.
     */
    public void execute(ControlCall call) {
        // The check and the enqueue share onCoreReady's lock; checking outside it could queue a
        // call just after the queue was drained, and that call would never be sent.
        synchronized (pendingCalls) {
            if (!coreReady) {
                pendingCalls.add(call);
                return;
            }
        }
        // Sending happens outside the lock, so a slow post never blocks onCoreReady.
        send(call);
    }

    /**
     * @param bufferSize seconds of media the player holds
     */
    public void executeSegment(JsRequest jsRequest, float bufferSize) {
        String url = jsRequest.getRequest().getSegment().getSegmentUri().toString();
        // Unlike control calls, segments are not queued, so the caller gets an error at once.
        if (!coreReady) {
            jsRequest.getCallback().onSegmentLoadError(new IllegalStateException("Core is not ready"));
            return;
        }
        SegmentAcceptor acceptor = segmentAcceptor;
        // With no acceptor set, every segment is accepted.
        if (acceptor != null && !acceptor.acceptSegment(url)) {
            jsRequest.getCallback().onSegmentLoadError(new IllegalStateException("Segment not accepted: " + url));
            return;
        }
        // The id is registered before sending so that an early answer from the page still finds
        // its request.
        int id = nextRequestId.getAndIncrement();
        segmentRequests.put(id, jsRequest);
        // The page receives the id, the original URL, the cleaned URL and the buffer size, in that
        // order.
        send(new ControlCall("getSegment", new Object[]{id, url, cleanUrl(url), bufferSize}, null));
    }

    public void setManifestAcceptor(ManifestAcceptor manifestAcceptor) {
        this.manifestAcceptor = manifestAcceptor;
    }

    public void setQualityGetter(QualityGetter qualityGetter) {
        this.qualityGetter = qualityGetter;
    }

    public void setSegmentAcceptor(SegmentAcceptor segmentAcceptor) {
        this.segmentAcceptor = segmentAcceptor;
    }

    public void setUrlCleaner(UrlCleaner urlCleaner) {
        this.urlCleaner = urlCleaner;
    }

    public void setTeleportEventsListener(TeleportEvents teleportEvents) {
        this.teleportEvents = teleportEvents;
    }

    public void setStatsCallback(StatsCallback statsCallback) {
        this.statsCallback = statsCallback;
    }

    /**
     * With no cleaner set, the URL is returned unchanged.
     */
    private String cleanUrl(String url) {
        UrlCleaner cleaner = urlCleaner;
        return cleaner == null ? url : cleaner.cleanUrl(url);
    }

    private void send(ControlCall call) {
        JSONArray args = new JSONArray();
        if (call.getParams() != null) {
            for (Object param : call.getParams()) {
                if (param instanceof Float) {
                    float value = (Float) param;
                    // JSON has no NaN or infinity; the core gets null for them
                    args.put(Float.isNaN(value) || Float.isInfinite(value) ? JSONObject.NULL : (Object) (double) value);
                } else {
                    args.put(param);
                }
            }
        }
        // JSONObject.quote makes the method name a JavaScript string literal, and the args JSON is
        // valid array syntax for apply. A missing function yields null. Otherwise the result is
        // stringified, so a function returning 5 reaches the callback as the JSON string "\"5\"".
        final String script = "(function(){var f=window[" + JSONObject.quote(call.getMethod()) + "];"
                + "return typeof f==='function'?JSON.stringify(f.apply(null," + args + ")):null;})()";
        // The script is evaluated on the handler's thread, not the caller's, so send can be called
        // from the bridge thread or a loader thread.
        handler.post(() -> webView.evaluateJavascript(script, call.getCallback()));
    }

    /**
     * Sends the api key and settings, then the calls made while the core was loading.
     */
    private void onCoreReady() {
        List<ControlCall> calls;
        synchronized (pendingCalls) {
            // The flag is set and the queue copied under one lock; the actual sends run after the
            // lock is released.
            coreReady = true;
            calls = new ArrayList<>(pendingCalls);
            pendingCalls.clear();
        }
        // initTeleport receives the key, the bypass buffer size in milliseconds and the bypass
        // flag. Queued calls follow it in the order they were made.
        send(new ControlCall("initTeleport",
                new Object[]{key, configuration.getBypassBufferSizeMs(), configuration.isBaypassEnabled()}, null));
        for (ControlCall call : calls)
            send(call);
    }

    /**
     * Methods the page calls; they run on the WebView's bridge thread.
     */
    private class Bridge {

        @JavascriptInterface
        public void onCoreReady() {
            CoreCallsController.this.onCoreReady();
        }

        @JavascriptInterface
        public void onSegmentLoaded(int requestId, String base64Data) {
            // Removing the request means a repeated or unknown id is ignored, and the callback
            // runs only once per request.
            JsRequest request = segmentRequests.remove(requestId);
            if (request == null)
                return;
            try {
                // android.util.Base64 throws IllegalArgumentException on malformed input, which is
                // reported as a segment error.
                request.getCallback().onSegmentLoaded(new SegmentResult(Base64.decode(base64Data, Base64.DEFAULT)));
            } catch (IllegalArgumentException e) {
                request.getCallback().onSegmentLoadError(e);
            }
        }

        @JavascriptInterface
        public void onSegmentLoadError(int requestId, String message) {
            JsRequest request = segmentRequests.remove(requestId);
            if (request != null)
                request.getCallback().onSegmentLoadError(new Exception(message));
        }

        @JavascriptInterface
        public void onStats(String json) {
            StatsCallback callback = statsCallback;
            if (callback == null)
                return;
            // Malformed stats JSON is logged and dropped instead of being thrown back into the
            // page.
            try {
                callback.onStats(new JSONObject(json));
            } catch (JSONException e) {
                Log.w(TAG, "bad stats: " + e.getMessage());
            }
        }

        @JavascriptInterface
        public void onPeerConnected(String peerId) {
            TeleportEvents events = teleportEvents;
            if (events != null)
                events.onPeerConnected(peerId);
        }

        @JavascriptInterface
        public void onPeerDisconnected(String peerId) {
            TeleportEvents events = teleportEvents;
            if (events != null)
                events.onPeerDisconnected(peerId);
        }

        @JavascriptInterface
        public String getQuality(String segmentUrl) {
            QualityGetter getter = qualityGetter;
            // Without a getter, the page gets an empty string.
            return getter == null ? "" : getter.getQuality(segmentUrl);
        }

        @JavascriptInterface
        public String cleanUrl(String url) {
            return CoreCallsController.this.cleanUrl(url);
        }

        @JavascriptInterface
        public boolean acceptSegment(String segmentUrl) {
            SegmentAcceptor acceptor = segmentAcceptor;
            // Without an acceptor, every segment is accepted.
            return acceptor == null || acceptor.acceptSegment(segmentUrl);
        }

        @JavascriptInterface
        public boolean acceptManifest(String manifestUrl) {
            ManifestAcceptor acceptor = manifestAcceptor;
            // Without an acceptor, every manifest is accepted.
            return acceptor == null || acceptor.acceptManifest(manifestUrl);
        }
    }
}
