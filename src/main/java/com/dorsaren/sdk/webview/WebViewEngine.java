/*
 * Runs a JavaScript engine inside an Android WebView that is never shown to the user. The
 * constructor creates the WebView and passes it, with the handler, key and configuration, to a
 * CoreCallsController. Most methods then wrap a named page function and its arguments in a
 * ControlCall and hand it to that controller to execute. The callback setters store collaborators
 * on the controller so the page's replies can reach them. start checks the WebView version, calls
 * the base initialize and posts loading of the inherited html, and release asks the page to
 * dispose before destroying the WebView.
 */
package com.dorsaren.sdk.webview;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dorsaren.sdk.Engine;
import com.dorsaren.sdk.configuration.Configuration;
import com.dorsaren.sdk.events.TeleportEvents;
import com.dorsaren.sdk.interfaces.ManifestAcceptor;
import com.dorsaren.sdk.interfaces.QualityGetter;
import com.dorsaren.sdk.interfaces.SegmentAcceptor;
import com.dorsaren.sdk.interfaces.StatsCallback;
import com.dorsaren.sdk.interfaces.UrlCleaner;
import com.dorsaren.sdk.model.JsRequest;
import com.dorsaren.sdk.model.PeeringMode;
import com.dorsaren.sdk.utils.WebRtcChecker;
import com.dorsaren.sdk.webview.exceptions.OldWebViewVersionException;
import com.dorsaren.sdk.webview.model.call.ControlCall;

import java.io.IOException;
import java.util.Objects;

public class WebViewEngine extends Engine {

    /**
     * Origin passed to loadDataWithBaseURL in start, so the inline html runs as that origin rather
     * than a blank one; this governs the page's same-origin and storage rules.
     */
    private final String baseUrl = "https://teleport.media";

    /**
     * Shared with callsController, so every call and callback goes through this one page;
     * destroyed in release.
     */
    private WebView webView;
    private final CoreCallsController callsController;

    public WebViewEngine(
            Context context,
            String key,
            Configuration configuration
    ) {
        // handler, used below and in start, is inherited from Engine.
        super(context, configuration);

        if (webView == null) {
            webView = new WebView(context);
        }

        callsController = new CoreCallsController(
                webView, handler, key, configuration);

        // The settings are applied before any page is loaded: content-provider access stays on,
        // while file access, including access from file URLs, is turned off.
        final WebSettings webSettings = webView.getSettings();
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        // setWebContentsDebuggingEnabled exists only from API 19, hence the guard; it is static
        // and applies to every WebView in the app process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false);
        }
        // Scripts must be on for the page loaded in start to answer ControlCalls.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
    }

    /**
     * Called only from setTeleportEventsListener, after the listener has been stored.
     */
    private void registerTeleportEvents() {
        String playerNamespace = "setTeleportEvents";

        ControlCall call = new ControlCall(
                playerNamespace,
                null,
                null
        );

        callsController.execute(call);
    }

    @Override
    public void buffering() {
        String namespace = "notifyTeleportBuffering";

        ControlCall call = new ControlCall(
                namespace,
                null,
                null
        );

        callsController.execute(call);
    }

    @Override
    public void getSegment(JsRequest jsRequest, float bufferSize) {
        // A null request fails here, on the caller's thread, before reaching the controller.
        Objects.requireNonNull(jsRequest);

        // Segment requests take their own controller path and carry the player's buffer size with
        // them.
        callsController.executeSegment(jsRequest, bufferSize);
    }

    @Override
    public void getStats(StatsCallback callback) {
        String namespace = "getStatTotals";

        ControlCall call = new ControlCall(
                namespace,
                null,
                null
        );

        // The callback is stored before getStatTotals is sent, so the reply has somewhere to go.
        callsController.setStatsCallback(callback);

        callsController.execute(call);
    }

    @Override
    public void release() {
        // The page is asked to dispose before the WebView itself is destroyed.
        if (webView != null) {
            String namespace = "disposeTeleport";

            ControlCall call = new ControlCall(
                    namespace,
                    null,
                    null
            );

            callsController.execute(call);

            webView.destroy();
        }
    }

    @Override
    public void setManifestAcceptor(ManifestAcceptor manifestAcceptor) {
        // A null acceptor is ignored and leaves any earlier one in place; the other setters below
        // follow the same rule.
        if (manifestAcceptor != null) {
            callsController.setManifestAcceptor(manifestAcceptor);
        }
    }

    @Override
    public void setPeeringMode(PeeringMode peeringMode) {
        String playerNamespace = "setPeeringMode";

        // The mode is sent as its ordinal written as text, so the third constant becomes "2".
        // Reordering the PeeringMode constants changes what the page receives, and a null mode
        // throws NullPointerException.
        ControlCall call = new ControlCall(
                playerNamespace,
                new String[]{Integer.toString(peeringMode.ordinal())},
                null
        );

        callsController.execute(call);
    }

    @Override
    public void setQualityGetter(QualityGetter qualityGetter) {
        if (qualityGetter != null) {
            callsController.setQualityGetter(qualityGetter);
        }
    }

    @Override
    public void setSegmentAcceptor(SegmentAcceptor segmentAcceptor) {
        if (segmentAcceptor != null) {
            callsController.setSegmentAcceptor(segmentAcceptor);
        }
    }

    @Override
    public void setTeleportEventsListener(TeleportEvents teleportEvents) {
        // The listener is stored before setTeleportEvents is sent, so events sent right after
        // registration already have a receiver.
        if (teleportEvents != null) {
            callsController.setTeleportEventsListener(teleportEvents);
            registerTeleportEvents();
        }
    }

    @Override
    public void setUrlCleaner(UrlCleaner urlCleaner) {
        if (urlCleaner != null) {
            callsController.setUrlCleaner(urlCleaner);
        }
    }

    @Override
    public void start(String jsUrl)
            throws OldWebViewVersionException, IOException {
        // The version is judged from the WebView user agent string; if it is too old, start throws
        // and nothing is loaded.
        if (!WebRtcChecker.isValidWebViewVersion(
                webView.getSettings().getUserAgentString())) {
            throw new OldWebViewVersionException("Please, update Android WebView");
        }

        super.initialize(jsUrl);

        // Loading is posted through handler instead of being called directly, because WebView
        // methods must run on the WebView's own thread; start can therefore return before the page
        // has loaded.
        handler.post(() -> webView.loadDataWithBaseURL(
                baseUrl,
                html,
                "text/html",
                "UTF-8",
                null
        ));
    }

    @Override
    public void registerManifest(String jsonUrl) {
        // The playlist URL is the single argument; WebViewTaskDispatcher calls this for each
        // playlist request.
        String namespace = "registManifest";

        ControlCall call = new ControlCall(
                namespace,
                new Object[]{jsonUrl},
                null
        );

        callsController.execute(call);
    }
}
