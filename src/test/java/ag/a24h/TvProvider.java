package ag.a24h;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The platform's TV provider (authority android.media.tv) that a TV has and Robolectric lacks: the
 * launcher's channels, preview programs and Watch Next programs as rows, kept in memory, addressed
 * as TvContract addresses them (content://android.media.tv/TABLE[/ID]); a channel's logo is a file
 * (channel/ID/logo). Register it from a test with Robolectric.setupContentProvider(TvProvider.class,
 * TvContract.AUTHORITY).
 */
public class TvProvider extends ContentProvider {
    /** Rows by table, then by _id, in their order of insertion. */
    private final Map<String, LinkedHashMap<Long, ContentValues>> tables = new LinkedHashMap<>();
    /** Every change as "insert|update|delete TABLE/ID", oldest first. */
    private final List<String> changes = new ArrayList<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private LinkedHashMap<Long, ContentValues> table(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.isEmpty()) throw new IllegalArgumentException("Unknown URI " + uri);
        return tables.computeIfAbsent(s.get(0), k -> new LinkedHashMap<>());
    }

    /** The row id that the address names, -1 for a whole table. */
    private static long id(Uri uri) {
        List<String> s = uri.getPathSegments();
        return s.size() >= 2 ? Long.parseLong(s.get(1)) : -1;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        LinkedHashMap<Long, ContentValues> rows = table(uri);
        long id = id(uri);
        List<ContentValues> found = new ArrayList<>();
        for (Map.Entry<Long, ContentValues> e : rows.entrySet())
            if (id < 0 || e.getKey() == id) found.add(e.getValue());
        Set<String> columns = new LinkedHashSet<>();
        columns.add(TvContract.BaseTvColumns._ID);
        if (projection != null) {
            for (String p : projection) columns.add(p);
        } else {
            for (ContentValues v : found) columns.addAll(v.keySet());
        }
        MatrixCursor c = new MatrixCursor(columns.toArray(new String[0]));
        for (ContentValues v : found) {
            MatrixCursor.RowBuilder b = c.newRow();
            for (String col : columns) b.add(v.get(col));
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        LinkedHashMap<Long, ContentValues> rows = table(uri);
        ContentValues row = new ContentValues(values);
        Long id = row.getAsLong(TvContract.BaseTvColumns._ID);
        if (id == null) id = nextId++;
        else nextId = Math.max(nextId, id + 1);
        row.put(TvContract.BaseTvColumns._ID, id);
        // the provider writes the owner's package, as the platform's does
        row.put(TvContract.BaseTvColumns.COLUMN_PACKAGE_NAME, getContext().getPackageName());
        rows.put(id, row);
        Uri out = ContentUris.withAppendedId(uri, id);
        changes.add("insert " + uri.getPathSegments().get(0) + "/" + id);
        return out;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        LinkedHashMap<Long, ContentValues> rows = table(uri);
        long id = id(uri);
        int n = 0;
        for (Long key : new ArrayList<>(rows.keySet())) {
            if (id < 0 || key == id) {
                rows.remove(key);
                changes.add("delete " + uri.getPathSegments().get(0) + "/" + key);
                n++;
            }
        }
        return n;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        LinkedHashMap<Long, ContentValues> rows = table(uri);
        long id = id(uri);
        int n = 0;
        for (Map.Entry<Long, ContentValues> e : rows.entrySet()) {
            if (id < 0 || e.getKey() == id) {
                e.getValue().putAll(values);
                e.getValue().put(TvContract.BaseTvColumns._ID, e.getKey());
                changes.add("update " + uri.getPathSegments().get(0) + "/" + e.getKey());
                n++;
            }
        }
        return n;
    }

    /** A channel's logo (channel/ID/logo), a file of the provider's. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> s = uri.getPathSegments();
        if (s.size() != 3 || !"channel".equals(s.get(0)) || !"logo".equals(s.get(2)))
            throw new FileNotFoundException(uri.toString());
        File dir = new File(getContext().getCacheDir(), "tv-logos");
        dir.mkdirs();
        File logo = new File(dir, s.get(1) + ".png");
        synchronized (this) {
            changes.add("logo channel/" + s.get(1));
        }
        return ParcelFileDescriptor.open(logo, ParcelFileDescriptor.parseMode(mode));
    }

    // What the launcher would show, for the tests.

    /** The rows of a table (channel, preview_program, watch_next_program), copies in insertion order. */
    public synchronized List<ContentValues> rows(String table) {
        List<ContentValues> out = new ArrayList<>();
        LinkedHashMap<Long, ContentValues> rows = tables.get(table);
        if (rows != null)
            for (ContentValues v : rows.values()) out.add(new ContentValues(v));
        return out;
    }

    /** The changes so far, oldest first. */
    public synchronized List<String> changes() {
        return new ArrayList<>(changes);
    }
}
