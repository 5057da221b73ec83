package com.dorsaren.sdk.webview.exceptions;

/**
 * The installed Android WebView is too old to run the core (it needs WebRTC data channels).
 */
public class OldWebViewVersionException extends Exception {
    public OldWebViewVersionException(String message) {
        super(message);
    }
}
