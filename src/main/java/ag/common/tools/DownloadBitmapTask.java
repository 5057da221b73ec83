/*
 * A one-shot AsyncTask: doInBackground fetches and decodes the first URL on a worker thread, and
 * the framework hands its result, a bitmap or null, to onPostExecute on the main thread. Only
 * there are the view and the loader touched. Both are fixed at construction and either may be
 * null.
 */
package ag.common.tools;

import ag.common.system.UserAgent;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one picture (execute(url)) off the main thread. On the main thread it then shows it in
 * the ImageView, if one was given, and hands it to the loader; a failed download gives null.
 */
public class DownloadBitmapTask extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = "DownloadBitmapTask";

    public interface Loader {
        void onLoad(Bitmap bitmap);
    }

    private final ImageView imageView;
    private final Loader loader;

    public DownloadBitmapTask(ImageView imageView, Loader loader) {
        this.imageView = imageView;
        this.loader = loader;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // A missing or empty URL gives null at once, so the loader is still called, with null.
        if (urls == null || urls.length == 0 || urls[0] == null || urls[0].isEmpty())
            return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", UserAgent.getUserAgent());
            // Any status outside 200–299 gives null; a 404 gives 4 here. A 3xx the connection does
            // not follow itself, such as one from http to https, also ends here.
            if (connection.getResponseCode() / 100 != 2) {
                Log.i(TAG, "HTTP " + connection.getResponseCode() + " " + urls[0]);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // decodeStream gives null for data it cannot decode, and the loader sees that like
                // a failed download.
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            Log.i(TAG, "download failed: " + urls[0] + " " + e);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // On null the view keeps what it showed before, but the loader still hears the null.
        if (imageView != null && bitmap != null)
            imageView.setImageBitmap(bitmap);
        if (loader != null)
            loader.onLoad(bitmap);
    }
}
