package com.dorsaren.sdk;

import android.content.Context;
import android.net.Uri;

import com.dorsaren.sdk.configuration.Configuration;
import com.dorsaren.sdk.customization.DefaultQualityGetter;
import com.dorsaren.sdk.events.TeleportEvents;
import com.dorsaren.sdk.interfaces.BufferSizeGetter;
import com.dorsaren.sdk.interfaces.ManifestAcceptor;
import com.dorsaren.sdk.interfaces.QualityGetter;
import com.dorsaren.sdk.interfaces.SegmentAcceptor;
import com.dorsaren.sdk.interfaces.StatsCallback;
import com.dorsaren.sdk.interfaces.UrlCleaner;
import com.dorsaren.sdk.model.PeeringMode;
import com.dorsaren.sdk.model.StatType;
import com.dorsaren.sdk.network.OkHttpProvider;
import com.dorsaren.sdk.webview.WebViewEngine;
import com.dorsaren.sdk.webview.WebViewTaskDispatcher;
import com.dorsaren.sdk.webview.exceptions.OldWebViewVersionException;

import java.io.IOException;

/**
 * Entry point. The static init(Context) must run before any instance is built and before start().
 * A null or empty api key leaves engine null, so the setters do nothing and start() throws.
 */
public class TeleportSDK
{
    /**
     * Read once, when init() passes it to ScriptUpdater.update, so it must be set before init() to
     * take effect.
     */
    public static boolean NeedUpdate = true;

    private static final String TAG = "TeleportSDK";

    private static final int START_PORT = 2000;
    private static final int END_PORT = 50000;

    private static Context context;
    private static ScriptUpdater scriptUpdater;

    private boolean isInitialized = false;
    private boolean isProxyRunning;

    private Dispatcher tasksDispatcher;
    private Engine engine;
    private Configuration configuration;
    private HttpProxy proxy;
    private TeleportEvents events;
    private ZeroPixelManager zeroPixelManager;
    private StatsAggregator statsAggregator;

    /**
     * Keeps the application context, so the static field does not hold on to an Activity. An
     * IOException from the update is swallowed; scriptUpdater is still set, so start() does not
     * report a missing init.
     */
    public static void init(Context context)
    {
        TeleportSDK.context = context.getApplicationContext();

        scriptUpdater = new ScriptUpdater(TeleportSDK.context);
        try {
            scriptUpdater.update(NeedUpdate);
        } catch (IOException e) {
            e.getMessage();
        }
    }

    /**
     * Uses the static context set by init(); if init() has not run yet, the engine is built with a
     * null context.
     */
    public TeleportSDK(String apiKey)
    {
        if(apiKey == null || apiKey.isEmpty())
             return;

        configuration = new Configuration();

        engine = new WebViewEngine(context, apiKey, configuration);

        statsAggregator = new StatsAggregator(engine);

        tasksDispatcher = new WebViewTaskDispatcher(engine, configuration, statsAggregator);

        zeroPixelManager = new ZeroPixelManager(OkHttpProvider.getConnection(), Uri.parse("https://sla.tlprt.cloud/android/" + apiKey));

        // Installed as the default; a later setQualityGetter call replaces it.
        engine.setQualityGetter(new DefaultQualityGetter()); // default quality getter

    }

    /**
     * Start sdk
     * @throws InitializationException if the sdk is not initialized, the api key is missing or the proxy can't start
     */
    public void start() throws InitializationException
    {
        try
        {
            // Checks run in this order: init, then api key, then proxy. The engine starts only
            // once a proxy is listening.
            if (scriptUpdater == null)
                throw new InitializationException("TeleportSDK not initialized. Call method TeleportSDK.init()");

            String apiKey = scriptUpdater.getScript();

            if (engine == null)
                throw new InitializationException("Api key not must be null or empty");

            isProxyRunning = startProxy();

            if (!isProxyRunning)
                throw new InitializationException("Can`t start http proxy");

            try {
                engine.start(apiKey);
            } catch (Exception ex) {
                proxy.stop();
                isProxyRunning = false;
                throw ex;
            }

            if(zeroPixelManager != null)
                zeroPixelManager.send();

            if(statsAggregator != null)
                statsAggregator.setStartTime(System.currentTimeMillis());

            // Set only after every step succeeded; until then getChangedManifestUrl returns urls
            // unchanged.
            isInitialized = true;


        }
        catch(OldWebViewVersionException ex)
        {
            throw new InitializationException("WebView must have version 58 or newer");
        }
        catch (IOException ex)
        {
            throw new InitializationException(ex.getMessage());
        }
        catch (Exception ex)
        {
            throw new InitializationException(ex.getMessage());
        }
    }


    /**
     * Method to get the changed manifest url for later usage in video player
     * @param url original manifest url
     * @return changed manifest url
     */
    public Uri getChangedManifestUrl(Uri url) {
        // Before a successful start(), or after dispose(), the url is returned as given.
        if (isInitialized && isProxyRunning) {
            url = proxy.getProxiedUri(url);
            String uriString = url.toString();
        }
        return url;
    }

    /**
     * returns stats
     * @param statType type for statistics
     * @param callback callback for results
     */
    public void getStats(StatType statType, StatsCallback callback)
    {
        if (statsAggregator != null)
            statsAggregator.getStats(statType, callback);
    }

    /**
     * Dispose all resources and stop proxy
     */
    public void dispose()
    {
        // The proxy holds tasksDispatcher, so it is stopped before the dispatcher and engine are
        // released.
        if (proxy != null) proxy.stop();

        isProxyRunning = false;

        if (tasksDispatcher != null) tasksDispatcher.release();
        if (engine != null) engine.release();
    }

    /**
     * Set buffer size getter
     * @param bufferSizeGetter callback for getter current buffer size
     */
    public void setBufferSizeGetter(BufferSizeGetter bufferSizeGetter)
    {
        if(tasksDispatcher != null)
            tasksDispatcher.setBufferSizeGetter(bufferSizeGetter);
    }

    /**
     * Set quality getter
     * @param getter callback for getter current quality
     */
    public void setQualityGetter(QualityGetter getter)
    {
        if(engine != null)
            engine.setQualityGetter(getter);
    }

    /**
     * Set url cleaner
     * @param getter cleaner for urls
     */
    public void setUrlCleaner(UrlCleaner getter)
    {
        if(engine != null)
            engine.setUrlCleaner(getter);
    }

    /**
     * Set segment acceptor
     * @param segmentAcceptor callback for accepting segments
     */
    public void setSegmentAcceptor(SegmentAcceptor segmentAcceptor)
    {
        if(engine != null)
            engine.setSegmentAcceptor(segmentAcceptor);
    }

    /**
     * Set manifest acceptor
     * @param manifestAcceptor callback for accepting manifests
     */
    public void setManifestAcceptor(ManifestAcceptor manifestAcceptor)
    {
        if(engine != null)
            engine.setManifestAcceptor(manifestAcceptor);
    }

    /**
     * Set event listener
     * @param teleportEvents callback for sdk events
     */
    public void setTeleportEventsListener(TeleportEvents teleportEvents)
    {
        // Stored so that a proxy created later by startProxy also receives the listener.
        this.events = teleportEvents;
        if(engine != null)
            engine.setTeleportEventsListener(teleportEvents);
        if(proxy != null)
            proxy.setTeleportEvents(teleportEvents);

    }

    /**
     * Set peering mode
     * @param peeringMode peering mode for connect to peers
     */
    public void setPeeringMode(PeeringMode peeringMode)
    {
        if(engine != null)
            engine.setPeeringMode(peeringMode);
    }

    /**
     * Notifies the engine that the player is buffering
     */
    public void buffering()
    {
        if(engine != null)
            engine.buffering();
    }

    /**
     * Tries ports 2000 to 49999 in ascending order and keeps the first one whose proxy starts.
     * Each attempt builds a new HttpProxy into the field. The method returns false only if all
     * 48000 ports fail with IOException.
     */
    private boolean startProxy()
    {
        for (int port = START_PORT; port < END_PORT; port++)
        {
            try
            {
                proxy = new HttpProxy(port, tasksDispatcher);
                proxy.start();

                // A listener set before start() had no proxy to go to, so it is applied here.
                if(events != null)
                    proxy.setTeleportEvents(events);

                return true;
            }
            catch (IOException e)
            {
                // try the next port
            }
        }

        return false;
    }
}
