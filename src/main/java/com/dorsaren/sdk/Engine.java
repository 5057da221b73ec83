package com.dorsaren.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorsaren.sdk.configuration.Configuration;
import com.dorsaren.sdk.events.TeleportEvents;
import com.dorsaren.sdk.interfaces.ManifestAcceptor;
import com.dorsaren.sdk.interfaces.QualityGetter;
import com.dorsaren.sdk.interfaces.SegmentAcceptor;
import com.dorsaren.sdk.interfaces.StatsCallback;
import com.dorsaren.sdk.interfaces.UrlCleaner;
import com.dorsaren.sdk.model.JsRequest;
import com.dorsaren.sdk.model.PeeringMode;
import com.dorsaren.sdk.webview.exceptions.OldWebViewVersionException;

import java.io.IOException;

/**
 * The peering core as the sdk sees it: it registers manifests, loads segments from peers and
 * reports statistics and events. Subclasses decide where the core runs.
 */
public abstract class Engine {

    /**
     * Handler of the main thread; the core's page may only be touched from there.
     */
    protected final Handler handler;

    /**
     * The page that runs the core, built by initialize().
     */
    protected String html;

    /**
     * The context and configuration are for the subclass that hosts the core; the base class
     * only needs the main looper.
     */
    protected Engine(Context context, Configuration configuration) {
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Builds the page that loads the core script from jsUrl.
     */
    protected void initialize(String jsUrl) {
        html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<script src=\"" + jsUrl.replace("\"", "%22") + "\"></script>"
                + "</head><body></body></html>";
    }

    public abstract void start(String jsUrl) throws OldWebViewVersionException, IOException;

    public abstract void release();

    public abstract void buffering();

    /**
     * Asks the core for a segment; the result goes to the request's callback.
     *
     * @param bufferSize seconds of media the player holds, which bounds how long peers may take
     */
    public abstract void getSegment(JsRequest jsRequest, float bufferSize);

    public abstract void registerManifest(String jsonUrl);

    public abstract void getStats(StatsCallback callback);

    public abstract void setManifestAcceptor(ManifestAcceptor manifestAcceptor);

    public abstract void setPeeringMode(PeeringMode peeringMode);

    public abstract void setQualityGetter(QualityGetter qualityGetter);

    public abstract void setSegmentAcceptor(SegmentAcceptor segmentAcceptor);

    public abstract void setTeleportEventsListener(TeleportEvents teleportEvents);

    public abstract void setUrlCleaner(UrlCleaner urlCleaner);
}
