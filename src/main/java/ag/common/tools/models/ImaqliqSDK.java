/*
 * Builds a list of favourite channels as bookmark objects, serialises it to JSON and broadcasts it
 * to a launcher. It also registers a broadcast receiver so the launcher can ask for that list.
 * receiveLauncherMessage registers the receiver once and keeps the calling activity through a weak
 * reference. Each request, and each repeated registration call, goes through onReceiveData, which
 * rebuilds the list with saveFavor() and sends it with sendBookmarksMessage. The receiver, the
 * activity reference and the bookmark list are static state that all callers share.
 */
package ag.common.tools.models;

import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ImaqliqSDK {

    private static final String TAG = ImaqliqSDK.class.getName();

    /**
     * Null until the first registration and never reset afterwards, so receiveLauncherMessage uses
     * it as the registered-once flag.
     */
    public static BroadcastReceiver bookmarksReciever = null;

    /**
     * Held weakly so the static receiver does not keep an activity alive; once the activity is
     * collected, get() returns null and a request is dropped.
     */
    private static WeakReference<Activity> receiverActivity = new WeakReference<>(null);

    /**
     * Null until the first saveFavor call; each saveFavor call replaces it with a fresh list
     * rather than appending to it.
     */
    protected static ArrayList<Bookmark> bookmarks = null;

    /**
     * Gson writes the fields id, title, icon and packageName as JSON keys with those same names,
     * so renaming a field changes the message the launcher reads.
     */
    public static class Bookmark implements Serializable {

        Integer id;
        String title;
        String icon;
        String packageName;

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public String geticon() {
            return icon;
        }

        public void seticon(String icon) {
            this.icon = icon;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Bookmark(int id, String name, String img, String link) {
            this.id = id;
            this.title = name;
            this.icon = img;
            this.packageName = link;
        }

    }

    /**
     * Logos are requested at 320x180 and kept exactly as returned, with no change of scheme.
     */
    public static void saveFavor(ChannelList[] list) {
        bookmarks = new ArrayList<>();
        for (ChannelList packag : list)
            bookmarks.add(new Bookmark((int) packag.id, packag.name, packag.getLogo(320, 180), WinTools.getContext().getPackageName()));
    }

    public static void saveFavor() {
        // The list is reset before the null check, so a missing favourites category sends an empty
        // JSON array instead of stale entries.
        bookmarks = new ArrayList<>();
        CategoryList favor = CategoryList.getCategoryFavor();
        if (favor != null) {
            for (ChannelList packag : favor.getChannels()) {
                String img = packag.getLogo(320, 180);
                img = img.replace("http://", "https://");
                String link = WinTools.getContext().getPackageName();
                Log.i(TAG, "add: " + packag.name + " img: " + img + " link: " + link);
                bookmarks.add(new Bookmark((int) packag.id, packag.name, img, link));
            }
        }
    }

    /**
     * The whole list goes out as a single JSON string extra, together with this app's package
     * name. The intent names no target package, so any receiver of the action can get it.
     */
    public static void sendBookmarksMessage(Activity activity, ArrayList<Bookmark> bookmarks) {
        Intent intent = new Intent();

        String data = new Gson().toJson(bookmarks);
        Log.i(TAG, "data: " + data);
        String link = WinTools.getContext().getPackageName();
        intent.putExtra("tv.imaqliq.launcher.action.bookmarks.channels", data);
        intent.putExtra("packageName", link);

        intent.setAction("tv.imaqliq.launcher.action.BOOKMARKS");
        activity.sendBroadcast(intent);
    }

    public static void receiveLauncherMessage(Activity activity) {
        // A null activity leaves the registration and the stored activity unchanged.
        if (activity == null)
            return;

        Log.i(TAG, "receiveLauncherMessage");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tv.imaqliq.launcher.action.get.bookmarks");
        Log.i(TAG, "bookmarksReciever: " + bookmarksReciever);
        // Updated before the early return, so replies always go through the most recent caller.
        receiverActivity = new WeakReference<>(activity);
        // The receiver is static and registered only once. Later calls answer right away instead
        // of registering again, and the receiver sends through the most recent calling activity.
        if (bookmarksReciever != null) {
            onReceiveData(activity);
            return;
        }
        bookmarksReciever = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "onReceive");
                // The incoming intent's contents are ignored; any matching broadcast triggers a
                // full rebuild and reply.
                Activity current = receiverActivity.get();
                if (current != null)
                    onReceiveData(current);
            }
        };
        Log.i(TAG, "bookmarksReciever: " + bookmarksReciever);
        // Exported, so broadcasts sent by other apps such as the launcher can reach this receiver.
        ContextCompat.registerReceiver(activity.getApplicationContext(), bookmarksReciever, intentFilter, ContextCompat.RECEIVER_EXPORTED);
        Log.i(TAG, "activity.registerReceiver");
    }

    /**
     * saveFavor always leaves bookmarks non-null, so the size call here cannot fail even when
     * there are no favourites.
     */
    protected static void onReceiveData(Activity activity) {
        saveFavor();

        Log.i(TAG, "bookmarks:" + bookmarks.size());

        sendBookmarksMessage(activity, bookmarks);
    }
}
