package ag.a24h._leanback.system;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps every page of the payment WebView inside it and reports each loaded address to the screen
 * that shows the WebView when that screen is a WebClientUrl, so it can spot the result pages of
 * the payment form.
 */
public class WebClient extends WebViewClient {
    private static final String TAG = WebClient.class.getSimpleName();

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The payment form moves between its own pages, so no link leaves the WebView.
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.i(TAG, "onPageFinished: " + url);
        WebClientUrl owner = owner(view.getContext());
        if (owner != null && url != null)
            owner.checkUrl(url);
    }

    /**
     * The WebClientUrl among the context and the contexts it wraps, or null.
     */
    private static WebClientUrl owner(Context context) {
        while (context != null) {
            if (context instanceof WebClientUrl)
                return (WebClientUrl) context;
            if (!(context instanceof ContextWrapper))
                return null;
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context)
                return null;
            context = base;
        }
        return null;
    }
}
