/*
 * Trims a cache directory: cacheDir gathers every file below it through collect, sums their sizes
 * and, only if the total passes the limit, deletes files oldest-modified first until the total
 * fits. Directories are never deleted.
 */
package ag.system;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the app cache directory (images, media) within a size limit at start-up by deleting the
 * least recently written files first. Runs on a worker thread.
 */
public class CacheManager {
    private static final String TAG = CacheManager.class.getSimpleName();
    /**
     * 100 MiB, that is 104,857,600 bytes.
     */
    private static final long MAX_SIZE = 100L * 1024 * 1024;

    public static void cacheDir(String path) {
        if (path == null)
            return;
        File dir = new File(path);
        if (!dir.isDirectory())
            return;
        List<File> files = new ArrayList<>();
        collect(dir, files);
        long size = 0;
        for (File file : files)
            size += file.length();
        Log.i(TAG, "cacheDir: " + path + " files: " + files.size() + " size: " + size);
        if (size <= MAX_SIZE)
            return;
        // Oldest first, so a 120 MiB cache loses its oldest files until at most 100 MiB remain.
        Collections.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File file : files) {
            if (size <= MAX_SIZE)
                break;
            long length = file.length();
            // Size shrinks only on a successful delete, so the log may still show a total above
            // the limit.
            if (file.delete())
                size -= length;
        }
        Log.i(TAG, "cacheDir: trimmed to " + size);
    }

    private static void collect(File dir, List<File> out) {
        // Null when the directory can't be read; its files are then left out of the total.
        File[] list = dir.listFiles();
        if (list == null)
            return;
        for (File file : list) {
            if (file.isDirectory())
                collect(file, out);
            else
                out.add(file);
        }
    }
}
