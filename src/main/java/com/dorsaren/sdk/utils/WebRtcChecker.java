package com.dorsaren.sdk.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The core needs WebRTC data channels, which the Chromium WebView has from version 58 on.
 */
public final class WebRtcChecker {

    private static final int MIN_CHROME_VERSION = 58;
    private static final Pattern CHROME_VERSION = Pattern.compile("Chrome/(\\d+)");

    private WebRtcChecker() {
    }

    /**
     * Reads the major Chrome version from a WebView user agent. A user agent without one (an old
     * non-Chromium WebView) is not valid.
     */
    public static boolean isValidWebViewVersion(String userAgent) {
        if (userAgent == null)
            return false;
        Matcher matcher = CHROME_VERSION.matcher(userAgent);
        if (!matcher.find())
            return false;
        try {
            return Integer.parseInt(matcher.group(1)) >= MIN_CHROME_VERSION;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
