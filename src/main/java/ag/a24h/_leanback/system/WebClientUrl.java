package ag.a24h._leanback.system;

/**
 * A screen that wants to know each address its WebView has loaded (see WebClient).
 */
public interface WebClientUrl {
    void checkUrl(String url);
}
