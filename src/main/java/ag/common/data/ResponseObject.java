package ag.common.data;

import ag.a24h.api.Message;

import android.util.Log;

import java.io.Serializable;

/**
 * Base of plain response bodies, and home of the callback types every loader uses. The transport
 * (HTTPTransport) calls them on the main thread: onLoad with the body, or onError with the HTTP
 * status (0 = no answer, -1/-2 = local failure) and the parsed error message, which may be null.
 */
public class ResponseObject implements Serializable {
    private static final String TAG = ResponseObject.class.getSimpleName();

    /**
     * The error half shared by all callbacks; each model's loader adds its own onLoad.
     */
    public interface LoaderResult {
        void onError(int code, Message message);
    }

    /**
     * Raw callback of DataSource/HTTPTransport: the response body as text.
     */
    public interface LoaderAll extends LoaderResult {
        void onLoad(String value);
    }

    /**
     * Callback for a parsed list; both methods may be overridden, the defaults only log.
     */
    public static class LoaderList<T> implements LoaderResult {
        public void onLoad(T[] items) {
            Log.i(TAG, "onLoad: " + (items == null ? "null" : items.length));
        }

        @Override
        public void onError(int code, Message message) {
            Log.i(TAG, "onError: " + code + " " + (message == null ? "" : message.getMessage()));
        }
    }

    /**
     * Callback for one parsed item; both methods may be overridden, the defaults only log.
     */
    public static class LoaderOneItem<T> implements LoaderResult {
        public void onLoad(T item) {
            Log.i(TAG, "onLoad: " + item);
        }

        @Override
        public void onError(int code, Message message) {
            Log.i(TAG, "onError: " + code + " " + (message == null ? "" : message.getMessage()));
        }
    }
}
