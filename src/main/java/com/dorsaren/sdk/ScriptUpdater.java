package com.dorsaren.sdk;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.dorsaren.sdk.network.OkHttpProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Keeps a copy of the core script in the app's files, so the engine can start without fetching
 * it first. The copy is refreshed in the background when update(true) is called.
 */
public class ScriptUpdater {

    private static final String TAG = "ScriptUpdater";

    private static final String SCRIPT_URL = "https://teleport.media/sdk/android/teleport.js";
    private static final String SCRIPT_DIR = "teleport";
    private static final String SCRIPT_FILE = "teleport.js";

    private final File scriptFile;

    public ScriptUpdater(Context context) {
        scriptFile = new File(new File(context.getFilesDir(), SCRIPT_DIR), SCRIPT_FILE);
    }

    /**
     * @param needUpdate download a fresh copy of the script; without it the cached copy is used
     *                   as long as there is one
     * @throws IOException if the script folder can't be created
     */
    public void update(boolean needUpdate) throws IOException {
        File dir = scriptFile.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Can't create " + dir);

        if (!needUpdate && scriptFile.isFile())
            return;

        // The download must not block the caller (init() runs on the main thread).
        new Thread(this::download, TAG).start();
    }

    /**
     * The script for the engine's page: the cached copy as a data url, or the script's address
     * while there is no copy yet.
     */
    public String getScript() {
        if (scriptFile.isFile() && scriptFile.length() > 0) {
            try {
                return "data:text/javascript;base64," + Base64.encodeToString(readScript(), Base64.NO_WRAP);
            } catch (IOException e) {
                Log.w(TAG, "cached script unreadable: " + e.getMessage());
            }
        }
        return SCRIPT_URL;
    }

    private byte[] readScript() throws IOException {
        byte[] bytes = new byte[(int) scriptFile.length()];
        try (InputStream input = new FileInputStream(scriptFile)) {
            int offset = 0;
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0)
                    break;
                offset += read;
            }
        }
        return bytes;
    }

    /**
     * Writes to a temporary file first, so a broken download never replaces a working copy.
     */
    private void download() {
        Request request = new Request.Builder().get().url(SCRIPT_URL).build();
        File temp = new File(scriptFile.getParentFile(), SCRIPT_FILE + ".tmp");
        try (Response response = OkHttpProvider.getConnection().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                Log.w(TAG, "script update failed: HTTP " + response.code());
                return;
            }
            try (InputStream input = response.body().byteStream();
                 OutputStream output = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1)
                    output.write(buffer, 0, read);
            }
            if (!temp.renameTo(scriptFile))
                Log.w(TAG, "script update: can't replace " + scriptFile);
        } catch (IOException e) {
            Log.w(TAG, "script update failed: " + e.getMessage());
        } finally {
            if (temp.exists() && !temp.delete())
                Log.w(TAG, "can't delete " + temp);
        }
    }
}
