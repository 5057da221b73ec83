package com.dorsaren.sdk.webview.model.call;

import android.webkit.ValueCallback;

/**
 * A call of one of the core's page functions: the function name, its arguments (sent as JSON)
 * and an optional callback for the value it returns.
 */
public class ControlCall {
    private final String method;
    private final Object[] params;
    private final ValueCallback<String> callback;

    public ControlCall(String method, Object[] params, ValueCallback<String> callback) {
        this.method = method;
        this.params = params;
        this.callback = callback;
    }

    public String getMethod() {
        return method;
    }

    public Object[] getParams() {
        return params;
    }

    public ValueCallback<String> getCallback() {
        return callback;
    }
}
