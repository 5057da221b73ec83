/*
 * setFileName and setLoader must be called before execute, because the task reads fileName and
 * loader while it runs. doInBackground tries the folders from folders() in order and stops at the
 * first one where download() succeeds. filePath holds the last file tried, and onPostExecute
 * passes it to the loader with the success flag. download() follows redirects itself and publishes
 * whole percents, which onProgressUpdate only logs.
 */
package ag.common.tools;

import ag.common.system.UserAgent;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the APK of an app update (execute(url)) into a file that the app's FileProvider
 * (${applicationId}.fileProvider) can hand to the package installer. The folder is the one
 * App.clear cleans: the cache folder up to API 23, the public Downloads folder after that; when
 * that cannot be written (scoped storage), the app's own external Downloads folder, then the
 * cache folder. The loader hears the full file name and whether the download succeeded.
 */
public class DownloadFileFromURL extends AsyncTask<String, Integer, Boolean> {
    private static final String TAG = "DownloadFileFromURL";

    public interface Complete {
        void onComplete(String fileName, boolean access);
    }

    /**
     * The file path is the folder path joined to this name, so the leading "/" is the separator.
     */
    private String fileName = "/update.apk";
    private Complete loader;
    /**
     * This stays null when no URL is given or no folder can be used, and the loader then gets a
     * null name.
     */
    private String filePath = null;

    /**
     * The name inside the folder, with a leading "/", e.g. "/123.apk".
     */
    public void setFileName(String fileName) {
        // Both "123.apk" and "/123.apk" become "/123.apk". fileName must not be null.
        this.fileName = fileName.startsWith("/") ? fileName : "/" + fileName;
    }

    public void setLoader(Complete loader) {
        this.loader = loader;
    }

    /**
     * The list order is the order the folders are tried in. Without a context, only the public
     * Downloads folder is in the list.
     */
    private List<File> folders() {
        List<File> folders = new ArrayList<>();
        Context context = WinTools.getContext();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (context != null)
                folders.add(context.getCacheDir());
            folders.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        } else {
            folders.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
            if (context != null) {
                File own = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                // getExternalFilesDir gives null when external storage is not available, and that
                // folder is then left out.
                if (own != null)
                    folders.add(own);
                folders.add(context.getCacheDir());
            }
        }
        return folders;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null || urls[0].isEmpty())
            return false;
        for (File folder : folders()) {
            if (folder == null)
                continue;
            // A folder that is missing and cannot be created is skipped.
            if (!folder.exists() && !folder.mkdirs())
                continue;
            File file = new File(folder.getPath() + fileName);
            // This is set before the attempt, so when every folder fails, filePath names the last
            // file tried.
            filePath = file.getPath();
            try {
                download(urls[0], file);
                return true;
            } catch (SecurityException | IOException e) {
                Log.i(TAG, "cannot save to " + file + ": " + e);
                if (file.exists() && !file.delete())
                    Log.i(TAG, "cannot delete " + file);
            }
        }
        return false;
    }

    private void download(String address, File file) throws IOException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(address);
            // HttpURLConnection does not follow a redirect from http to https by itself.
            for (int redirects = 0; ; redirects++) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("User-Agent", UserAgent.getUserAgent());
                int code = connection.getResponseCode();
                // Each Location is resolved against the current URL, so relative ones work. At
                // most five redirects are followed: at redirects = 5, a 302 falls through and
                // throws "HTTP 302".
                if (code / 100 == 3 && redirects < 5 && connection.getHeaderField("Location") != null) {
                    url = new URL(url, connection.getHeaderField("Location"));
                    connection.disconnect();
                    continue;
                }
                // doInBackground catches this IOException and moves on to the next folder.
                if (code / 100 != 2)
                    throw new IOException("HTTP " + code);
                break;
            }
            // This is -1 when the server sends no length; total > 0 is then false and no progress
            // is published.
            long total = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int percent = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Progress is published only when the whole percent changes. With total =
                    // 1,000,000, the first 8192 bytes give 0, which differs from -1, so 0 is
                    // published; 16384 bytes give 1. The multiplication is done in long.
                    if (total > 0 && done * 100 / total != percent) {
                        percent = (int) (done * 100 / total);
                        publishProgress(percent);
                    }
                }
            }
            Log.i(TAG, "saved " + file + " (" + file.length() + " bytes)");
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        Log.i(TAG, "progress: " + values[0] + "%");
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null result counts as a failure.
        if (loader != null)
            loader.onComplete(filePath, result != null && result);
    }
}
