package com.dorsaren.sdk.configuration;

/**
 * Settings shared by the engine and the task dispatcher.
 */
public class Configuration {

    /**
     * While the player holds no more than this much media, segments are loaded straight from the
     * CDN, because waiting for peers could stall playback.
     */
    private static final long DEFAULT_BYPASS_BUFFER_SIZE_MS = 3000L;

    private final long bypassBufferSizeMs = DEFAULT_BYPASS_BUFFER_SIZE_MS;
    private final boolean bypassEnabled = true;

    public long getBypassBufferSizeMs() {
        return bypassBufferSizeMs;
    }

    /**
     * True when a short buffer sends segments to the CDN instead of the engine.
     */
    public boolean isBaypassEnabled() {
        return bypassEnabled;
    }
}
