/*
 * Publishes the app's items to the Android TV home screen through the TV provider. It creates
 * preview channels, fills one with favourite TV channels, adds the item being watched as a preview
 * program, and adds live archive shows to the Watch Next row. initChannels and initTVChannels
 * create each channel once and keep its id, and later calls only refresh the name and logo when
 * the channel_icon_version resource changes. Notify is the playback entry point: it throttles
 * itself through lastStart and hands work to a background thread that calls AndroidTVContent or
 * AndroidTVLive. The favourites row is kept in step with a JSON list of ids kept in the atv_fav
 * preference.
 */
package ag.common.wrapper;

import ag.a24h.R;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Message;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.tvprovider.media.tv.WatchNextProgram;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

/**
 * Stateless apart from the static fields lastStart and lastContent, which are shared by every
 * caller and every background thread started here.
 */
public class AndroidTVWrapper extends Wrapper {
    private final static String TAG = "AndroidTVWrapper";

    /**
     * Renames an existing provider channel and points its app link at the favourites deep link,
     * then rewrites its logo. The logo is stored and the preference written even when the query
     * finds no row for channelId. Called from background threads by initTVChannels and
     * initChannels when the icon version changes.
     */
    public static void updateChannels(long channelId, String name) {
        try {
            String channelUri = "content://android.media.tv/channel/" + channelId;
            Log.i(TAG
                    , "androidChannelId:" + channelId
                            + " => " + name
            );
            // A null projection returns every column, which Channel.fromCursor needs to rebuild
            // the full channel before it is changed.
            final Cursor cursor = WinTools.getContext().getContentResolver().query(Uri.parse(channelUri),
                    null, null, null, null);

            // A missing or deleted channel gives an empty or null cursor; the rename is then
            // skipped and only the logo step below runs.
            if (cursor != null && cursor.getCount() != 0) {
                String pkg = WinTools.getContext().getPackageName();
                // The deep link is built from the scheme resource and the package name, with
                // fav_channel/0 as the path.
                String link = WinTools.getString(R.string.deeplink_scheme) + "://" + pkg + "/fav_channel/0";
                // A fresh cursor sits before the first row, so this step is needed before
                // Channel.fromCursor can read the row.
                cursor.moveToNext();
                Channel channel = Channel.fromCursor(cursor);
                // Copying the existing channel into the builder keeps all of its other columns and
                // changes only the name and app link.
                channel = new Channel.Builder(channel)
                        .setDisplayName(name)
                        .setAppLinkIntentUri(Uri.parse(link))
                        .build();
                WinTools.getContext().getContentResolver()
                        .update(TvContractCompat.buildChannelUri(channel.getId()),
                                channel.toContentValues(), null, null);
                Log.i(TAG, "channel_icon_version:update name");
            }
            // The cursor is closed on both paths, including when it held no rows.
            if (cursor != null)
                cursor.close();
            Log.i(TAG, "channel_icon_version:update icon");
            // The logo is decoded from the round app icon drawable and written for channelId
            // whether or not the rename took place.
            Bitmap icon = BitmapFactory.decodeResource(WinTools.getContext().getResources(), R.drawable.ic_round);
            ChannelLogoUtils.storeChannelLogo(WinTools.getContext()
                    , channelId
                    , icon
            );

            // Records the bundled icon version under the channel_icon_version key.
            GlobalVar.GlobalVars().setPrefInt("channel_icon_version"
                    , WinTools.getContext()
                            .getResources().getInteger(R.integer.channel_icon_version)
            );
        } catch (NoClassDefFoundError | SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Syncs the favourites preview channel with a list of favourite TV channels. When channelLists
     * is null, the list is taken from the favourites category and the method calls itself with it.
     * The callback runs only on the null-list path, including when that category is missing or a
     * ConcurrentModificationException occurs. A non-null call does not run callBack.
     */
    public static void AndroidTVFavoritesChannelsList(ChannelList[] channelLists, Runnable callBack) {
        Log.i(TAG, "AndroidTVFavoritesChannels update");
        // A null list means "use the current favourites category".
        if (channelLists == null) {
            if (CategoryList.getCategoryFavor() == null) {
                if (callBack != null) callBack.run();
                return;
            }
            // The category is read a second time inside the try, so a concurrent change during
            // getChannels lands in the catch and the callback still runs.
            try {
                CategoryList categoryFavor = CategoryList.getCategoryFavor();
                if (categoryFavor != null)
                    AndroidTVFavoritesChannelsList(categoryFavor.getChannels(), callBack);
                if (callBack != null) callBack.run();
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
                if (callBack != null) callBack.run();
            }
            return;
        }

        // atv_fav holds the ids inserted on the previous sync as a JSON array of longs. An empty
        // string leaves chs empty, so every channel is treated as new.
        String atv_fav = GlobalVar.GlobalVars().getPrefStr("atv_fav");
        ArrayList<Long> chs = new ArrayList<>();
        if (!atv_fav.isEmpty()) {
            chs = new Gson().fromJson(atv_fav, new TypeToken<ArrayList<Long>>() {
            }.getType());
        }
        // cl collects the ids of this sync in list order and becomes the next value of atv_fav.
        ArrayList<Long> cl = new ArrayList<>();
        int i = 0;
        for (ChannelList cs : channelLists) {
            Log.i(TAG, "Favorites: " + cs.getId());
            cl.add(cs.getId());
            // A channel that was already in the row has its old preview program deleted first, so
            // the insert below does not add a duplicate. It is taken out of chs so it is not
            // deleted again by the final loop.
            for (Long c : chs) {
                if (c == cs.getId()) {
                    AndroidTVChannelRemove(c);
                    chs.remove(c);
                    break;
                }
            }
            // The weight is the position in the list, starting at 0 and growing by one per
            // channel.
            AndroidTVChannel(cs, i++);
        }
        // Example: stored [1,2,3] and new list [2,4]. Channel 2 is deleted and reinserted, 4 is
        // inserted, and 1 and 3 stay in chs and are deleted below. The stored value becomes [2,4].
        String tojson = new Gson().toJson(cl.toArray(new Long[0]));
        GlobalVar.GlobalVars().setPrefStr("atv_fav", tojson);

        // Channels no longer in favorites are removed from the launcher row
        for (Long removeChannel : chs) {
            Log.i(TAG, "delete: " + removeChannel);
            AndroidTVChannelRemove(removeChannel);
        }
    }

    /**
     * Deletes the preview program whose row id equals channelId, since AndroidTVChannel inserts
     * each favourite with its channel id as the program id. Provider rejections and a missing
     * tvprovider class are only logged.
     */
    public static void AndroidTVChannelRemove(Long channelId) {
        try {
            WinTools.getContext().getContentResolver()
                    .delete(TvContractCompat.buildPreviewProgramUri(channelId), null, null);
        } catch (IllegalArgumentException | NoClassDefFoundError exception) {
            Log.i(TAG, "AndroidTV error delete" + exception.getMessage(), exception);
        }
    }

    /**
     * Creates the favourites preview channel on first run and refreshes its name and logo when the
     * icon version changes. It then sets up the recommendation channel. It does nothing below API
     * 22 or when the device is not in television UI mode.
     */
    public static void initTVChannels() {
        try {
            // LOLLIPOP and earlier return at once; channel creation below also needs API 26 (O).
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
                return;
            UiModeManager uiModeManager =
                    (UiModeManager) WinTools.getContext().getSystemService(Context.UI_MODE_SERVICE);
            // A phone or tablet build goes no further, so no provider rows are written there.
            if (uiModeManager == null || uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION)
                return;

            // An id of 0 means the favourites channel has not been created yet.
            if (0 == NotificationWrapper.getAndroidTVChannelId()) {
                String applictionName = WinTools.getContext().getPackageName();
                String appLink = "24h://" + applictionName + "/catalog/0";
                Log.i(TAG, "appLink:" + appLink);
                Channel.Builder builder = new Channel.Builder();
                builder.setType(TvContractCompat.Channels.TYPE_PREVIEW)
                        .setDisplayName(WinTools.getContext().getString(R.string.app_name) + " - " + WinTools.getContext().getString(R.string.favorite_channels))
                        .setAppLinkIntentUri(Uri.parse(appLink));
                // The app link intent opens the start activity; the URI above uses the 24h scheme
                // with the catalog/0 path.
                Intent intent = new Intent(WinTools.getContext(), ActivityManager.getStartActivity());
                builder.setAppLinkIntent(intent);

                // Preview channels only exist from Android O. On older TV devices no channel is
                // created and the id stays 0, so AndroidTVChannel keeps returning early.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        Uri channelUrl = WinTools.getContext().getContentResolver()
                                .insert(TvContractCompat.Channels.CONTENT_URI, builder.build().toContentValues());
                        if (channelUrl != null) {
                            Log.i(TAG, "channelUri:" + channelUrl);
                            // The new row id is read from the last path segment of the returned
                            // URI and saved, so later runs take the refresh branch.
                            long channel_id = ContentUris.parseId(channelUrl);
                            NotificationWrapper.setAndroidTvChannelId(channel_id);
                            Log.i(TAG, "Create Notification Android TV channelId: " + NotificationWrapper.getAndroidTVChannelId());

                            Bitmap icon = BitmapFactory.decodeResource(WinTools.getContext().getResources(), R.drawable.ic_round);
                            ChannelLogoUtils.storeChannelLogo(WinTools.getContext()
                                    , channel_id
                                    , icon
                            );

                            // Asks the launcher to show the new channel; without this the channel
                            // exists but may not be visible.
                            TvContractCompat.requestChannelBrowsable(WinTools.getContext(), channel_id);
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.i(TAG, "Notification AndroidTV channelId:" + NotificationWrapper.getAndroidChannelId());
                // Compares the bundled channel_icon_version resource with the copy stored under
                // channel_tv_ico_version (default 0). A new resource value makes them differ once,
                // which triggers one refresh.
                if (WinTools.getContext()
                        .getResources().getInteger(R.integer.channel_icon_version)
                        != GlobalVar.GlobalVars().getPrefInt("channel_tv_ico_version", 0)
                ) {
                    // The new version is stored before the refresh thread starts, so a failed
                    // refresh is not retried on the next start.
                    GlobalVar.GlobalVars().setPrefInt("channel_tv_ico_version"
                            , WinTools.getContext()
                                    .getResources().getInteger(R.integer.channel_icon_version)
                    );

                    Metrics.event("update_tv_channels", WinTools.getContext()
                            .getResources().getInteger(R.integer.channel_icon_version));
                    // The refresh runs off the calling thread because updateChannels queries and
                    // updates the content provider and decodes a bitmap.
                    new Thread(() -> {
                        long id = NotificationWrapper.getAndroidTVChannelId();
                        if (id != 0)
                            updateChannels(id
                                    , WinTools.getContext().getString(R.string.app_name) + " - " + WinTools.getContext().getString(R.string.favorite_channels));
                    }).start();
                }
            }

            // Both branches reach this, so the recommendation channel is set up on every run from
            // O onwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationWrapper.initChannelsRecommend();
            }
        } catch (NullPointerException | OutOfMemoryError | NoSuchFieldError | NoSuchMethodError e) {
            // The listed errors and any RuntimeException are printed and swallowed, so startup
            // code calling this never sees them.
            e.printStackTrace();
        } catch (IllegalArgumentException | java.lang.ClassCircularityError | SQLiteException e) {
            e.printStackTrace();
        } catch (java.lang.RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * Time in epoch milliseconds of the last Notify call that passed all of its checks; 0 lets the
     * first such call through.
     */
    static long lastStart = 0;
    /**
     * Minimum gap between published updates: 60 * 1000 = 60000 ms, one minute.
     */
    static final long difTime = 60 * 1000;
    /**
     * Last item published by AndroidTVContent, after swapping to its parent. It is used to skip
     * repeat publishing of the same id.
     */
    public static Content lastContent;

    /**
     * Inserts one favourite TV channel as a preview program in the favourites channel, at the
     * given weight. It returns without writing when Vendor.isWildRed() is true, when
     * GMSWrapper.noGMS() is true, or when the favourites channel id is still 0.
     */
    public static void AndroidTVChannel(ChannelList channelList, int weight) {
        if (Vendor.isWildRed())
            return;
        if (GMSWrapper.noGMS())
            return;

        if (0 == NotificationWrapper.getAndroidTVChannelId())
            return;

        PreviewProgram.Builder builder = new PreviewProgram.Builder();

        // Example: id 42 gives the media domain followed by 42.jpeg?cover=true&w=640&h=360, a
        // 640x360 16:9 cover that matches the aspect ratio set below.
        String PosterNormal = PropertyWrapper.mediaDomain() + channelList.id + ".jpeg?cover=true&w=640&h=360";
        Log.i(TAG, "Add channel PosterNormal:" + PosterNormal);

        // The program id, content id and internal provider id are all the channel id, which lets
        // AndroidTVChannelRemove delete it by that same id.
        builder
                .setChannelId(NotificationWrapper.getAndroidTVChannelId())
                .setType(TvContractCompat.PreviewPrograms.TYPE_CHANNEL)
                .setTitle(channelList.name)
                .setDescription(WinTools.getContext().getString(R.string.watch_live))
                .setPosterArtUri(Uri.parse(PosterNormal))
                .setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9)
                .setId(channelList.id)
                .setWeight(weight)
                .setContentId(String.valueOf(channelList.id))
                .setInternalProviderId(String.valueOf(channelList.id));

        Intent intent = new Intent(WinTools.getContext(), ActivityManager.getStartActivity());
        intent.setData(Uri.parse("24tv://" + WinTools.getContext().getPackageName()
                + "/fav_channel/" + channelList.id));
        builder.setIntent(intent);

        // A provider rejection is logged and skipped, so one bad channel does not stop the loop in
        // AndroidTVFavoritesChannelsList.
        try {
            Log.i(TAG, "AndroidTV insert channel builder:" + builder);
            Uri programUri = WinTools.getContext().getContentResolver()
                    .insert(TvContractCompat.PreviewPrograms.CONTENT_URI, builder.build().toContentValues());
            Log.i(TAG, "AndroidTV insert channel:" + programUri + " channel: " + NotificationWrapper.getAndroidTVChannelId());
        } catch (IllegalArgumentException exception) {
            Log.i(TAG, "AndroidTV error delete: " + exception.getMessage(), exception);
        }
    }

    /**
     * Publishes a VOD item, or its parent when it has one, as a preview program in the app
     * channel. Any earlier program with the same id is replaced. pos is only passed on when the
     * method calls itself again after the parent loads.
     */
    public static void AndroidTVContent(Content content, long pos) {
        if (Vendor.isWildRed())
            return;

        if (GMSWrapper.noGMS())
            return;

        // Early duplicate check on the item as passed, before any parent lookup.
        if (lastContent != null && lastContent.getId() == content.getId())
            return;

        final Content content_parrent = content;
        Log.i(TAG, "parent_id: " + content.parent_id + " shortDescription: " + content.shortDescription);

        // Load the parent first, then retry with it attached
        if (content.getParent() == null && content.parent_id != null && !content.parent_id.isEmpty()) {
            Content.one(content.parent_id, new Content.LoaderOne() {
                @Override
                public void onLoad(Content content_list) {
                    // The loaded parent takes the child's libraries, and also the child's
                    // description when it has none of its own.
                    content_parrent.setParent(content_list);
                    content_list.libraries = content_parrent.libraries;
                    if (content_list.shortDescription == null || content_list.shortDescription.isEmpty()) {
                        content_list.shortDescription = content_parrent.shortDescription;
                    }
                    // Re-enters with the child, which now has a parent, so the next pass goes to
                    // the branch that publishes the parent.
                    AndroidTVContent(content_parrent, pos);
                }

                @Override
                public void onError(int errorCode, Message error) {}
            });
            // Publishing waits for the parent to load. onError is empty, so a failed load
            // publishes nothing.
            return;
        }

        // Series-like items are shown by their parent, so episodes of one series share a single
        // tile.
        if (content.getParent() != null) {
            content = content.getParent();
        }
        // Second duplicate check, now on the item that will actually be shown. Several episodes of
        // the same parent therefore publish only once in a row.
        if (lastContent != null && lastContent.getId() == content.getId())
            return;
        lastContent = content;
        if (lastContent.shortDescription == null || lastContent.shortDescription.isEmpty()) {
            lastContent.shortDescription = content.shortDescription;
        }
        PreviewProgram.Builder builder = new PreviewProgram.Builder();

        // Prefers the 16:9 cover; with no 16:9 cover the 2:3 cover is used and the aspect ratio
        // switched to match, so the launcher does not crop it wrongly.
        String PosterNormal = lastContent.getCover16x9();
        int aspect = TvContractCompat.PreviewPrograms.ASPECT_RATIO_16_9;
        if (PosterNormal == null || PosterNormal.isEmpty()) {
            PosterNormal = lastContent.getCover2x3();
            aspect = TvContractCompat.PreviewPrograms.ASPECT_RATIO_2_3;
        }

        Log.i(TAG, "PosterNormal: " + PosterNormal);
        Log.i(TAG, "name: " + lastContent.name);

        // Known content_type strings map to provider program types. A null or unknown type leaves
        // 0.
        int type = 0;
        if(lastContent.content_type != null) {
            switch (lastContent.content_type) {
                case "series":
                    type = TvContractCompat.PreviewProgramColumns.TYPE_TV_SERIES;
                    break;
                case "season":
                    type = TvContractCompat.PreviewProgramColumns.TYPE_TV_SEASON;
                    break;
                case "episode":
                    type = TvContractCompat.PreviewProgramColumns.TYPE_TV_EPISODE;
                    break;
                case "program":
                    type = TvContractCompat.PreviewProgramColumns.TYPE_EVENT;
                    break;
            }
        }
        Log.i(TAG, "type: " + type + " shortDescription: " + lastContent.shortDescription);

        // An empty description falls back to the button_continue string.
        String description = lastContent.shortDescription;
        if(description == null || description.isEmpty()) {
            description = WinTools.getString(R.string.button_continue);
        }
        // lastContent is already set at this point, so a later call for the same id is also
        // skipped by the checks above.
        if(lastContent.name.isEmpty()) {
            return;
        }
        // Poster URLs are forced to https before being handed to the launcher.
        PosterNormal = PosterNormal.replace("http://","https://");
        // The weight is the current time in epoch seconds, so each newer publish gets a larger
        // weight. The program goes to the app channel (getAndroidChannelId), not the favourites
        // channel.
        builder
                .setType(type)
                .setTitle(lastContent.name)
                .setChannelId(NotificationWrapper.getAndroidChannelId())
                .setWeight((int)(System.currentTimeMillis() / 1000))
                .setDescription(description)
                .setPosterArtUri(Uri.parse(PosterNormal))
                .setId(lastContent.getId())
                .setContentId("content"+lastContent.getId())
                .setPosterArtAspectRatio(aspect)
                .setInternalProviderId(lastContent.getStringId());

        // FLAG_ACTIVITY_NEW_TASK is set because the intent is started by the launcher, outside the
        // app's own task.
        Intent intent = new Intent(WinTools.getContext(), ActivityManager.getStartActivity());
        intent.setData(lastContent.getDeepLink("android-tv", Library.getLibrary(lastContent.library_id), 0));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        builder.setIntent(intent);
        ContentResolver contentResolver = WinTools.getContext().getContentResolver();
        // Deleting by the same id that setId uses replaces any earlier program for this item
        // instead of adding a second one. Any failure here is logged and the insert is still
        // attempted.
        try {
            contentResolver.delete(TvContractCompat.buildPreviewProgramUri(lastContent.getId()),
                    null, null);
        } catch (Exception exception) {
            Log.i(TAG, "AndroidTV error: " + exception.getMessage(), exception);
            exception.printStackTrace();
        }

        // Insert failures caused by invalid values or missing permission are logged and swallowed.
        try {
            Uri programUri = contentResolver.insert(TvContractCompat.PreviewPrograms.CONTENT_URI, builder.build().toContentValues());
            Log.i(TAG, "AndroidTV Content:" + programUri);
        } catch (IllegalArgumentException | SecurityException exception) {
            Log.i(TAG, "AndroidTV error: " + exception.getMessage(), exception);
            exception.printStackTrace();
        }
    }

    /**
     * Adds the current live-archive show to the Watch Next row, then publishes the current VOD
     * item through AndroidTVContent. FirebaseWrapper is told about the schedule entry before any
     * checks, so it is informed even when nothing is published.
     */
    public static void AndroidTVLive(ScheduleContent scheduleContent, long pos) {
        FirebaseWrapper.scheduleContent(scheduleContent);
        if (scheduleContent.content == null)
            return;

        if (scheduleContent.channel_id == 0)
            return;

        ChannelList current = ChannelList.getCurrent();
        if (current == null)
            return;

        Content content = Content.getCurrent();
        if (content == null)
            return;

        // Channels with no archive days are skipped, because the deep link below reopens playback
        // at pos.
        if (current.getArchivedDays() == 0)
            return;

        WatchNextProgram.Builder builder = new WatchNextProgram.Builder();

        // The poster and program type come from Content.getCurrent(), while title, ids and
        // description come from the schedule entry.
        String PosterNormal = content.getCover16x9().replace("http://","https://");
        Log.i(TAG, "PosterNormal: " + PosterNormal);

        int type = 0;
        if(content.content_type != null) {
            switch (content.content_type) {
                case "series":
                    type = TvContractCompat.PreviewProgramColumns.TYPE_TV_SERIES;
                    break;
                case "season":
                    type = TvContractCompat.PreviewProgramColumns.TYPE_TV_SEASON;
                    break;
                case "episode":
                    type = TvContractCompat.PreviewProgramColumns.TYPE_TV_EPISODE;
                    break;
                case "program":
                    type = TvContractCompat.PreviewProgramColumns.TYPE_EVENT;
                    break;
            }
        }
        // An entry with an empty name is not written to Watch Next.
        if(scheduleContent.content.name.isEmpty()) {
            return;
        }
        builder
                .setLastEngagementTimeUtcMillis(System.currentTimeMillis())
                .setType(type)
                .setTitle(scheduleContent.content.name)
                .setDescription(scheduleContent.content.shortDescription)
                .setPosterArtUri(Uri.parse(PosterNormal))
                .setId(scheduleContent.content.getId())
                .setContentId(String.valueOf(scheduleContent.content.getStringId()))
                .setPosterArtAspectRatio(TvContractCompat.PreviewPrograms.ASPECT_RATIO_16_9)
                .setInternalProviderId(scheduleContent.content.getStringId());

        // Season and episode numbers are set only when positive. A non-null episode subtitle
        // replaces the schedule description.
        if(scheduleContent.contentEpisode != null) {
            if (scheduleContent.contentEpisode.season > 0)
                builder.setSeasonNumber(scheduleContent.contentEpisode.season);

            if (scheduleContent.contentEpisode.series > 0)
                builder.setEpisodeNumber(scheduleContent.contentEpisode.series);

            if (scheduleContent.contentEpisode.subtitle != null)
                builder.setDescription(scheduleContent.contentEpisode.subtitle);
        }

        Log.i(TAG, "getCommonLogo: " + scheduleContent.getCommonLogo());
        builder.setLogoUri(scheduleContent.getCommonLogo());
        builder.setLogoContentDescription(current.name);
        builder.setSearchable(true);

        // Selecting the entry opens the deep-link activity with the current channel's link at
        // position pos.
        Intent intent = new Intent(WinTools.getContext(), ActivityManager.deepActivity);
        intent.setData(current.getDeeplLink(pos, "android-tv"));
        builder.setIntent(intent);
        ContentResolver contentResolver = WinTools.getContext().getContentResolver();
        // Same replace pattern as AndroidTVContent: delete the Watch Next row with the content id,
        // then insert it again. A delete failure does not block the insert.
        try {
            contentResolver.delete(TvContractCompat.buildWatchNextProgramUri(scheduleContent.content.getId()), null, null);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            Uri programUri = contentResolver.insert(TvContractCompat.WatchNextPrograms.CONTENT_URI, builder.build().toContentValues());
            Log.i(TAG, "AndroidTV scheduleContent:" + programUri);
        } catch (IllegalArgumentException | SecurityException exception) {
            exception.printStackTrace();
        }

        // The fallback description, the channel menu title with the channel name, is set on a
        // clone rather than on the object returned by Content.getCurrent().
        if (content.shortDescription == null || content.shortDescription.isEmpty()) {
            try {
                content = content.clone();
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
            content.shortDescription = WinTools.getContext().getString(R.string.icon_menu_title_channel, current.name);
        }
        // The same content is also published to the app's preview channel, subject to
        // AndroidTVContent's own duplicate checks.
        AndroidTVContent(content, pos);
    }

    /**
     * Playback hook that publishes the current item at most once per difTime. It runs only in full
     * screen, with the app channel created, and when neither Vendor.isWildRed() nor
     * GMSWrapper.noGMS() is true.
     */
    public static void Notify(long pos) {
        if (Vendor.isWildRed())
            return;
        if (GMSWrapper.noGMS())
            return;

        if(!ScreenState.isFullScreen())
            return;

        if (0 == NotificationWrapper.getAndroidChannelId())
            return;
        // Example: a passing call at 100000 ms sets lastStart; a call at 130000 ms sees a gap of
        // 30000 < 60000 and returns, and a call at 160000 ms goes through.
        if (System.currentTimeMillis() - lastStart < difTime)
            return;

        // lastStart is set before the work runs, so the minute counts from the attempt even if
        // nothing ends up published.
        lastStart = System.currentTimeMillis();

        // Only vod and live playback publish, and only from Android O. Any other playback type
        // does nothing and still uses up the throttle window.
        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case vod:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    new Thread(() -> {
                        // Runs on a new thread, so the current content is read there, at the time
                        // the thread runs.
                        Content content = Content.getCurrent();
                        if (content != null) {
                            Content tmp = null;
                            try {
                                tmp = content.clone();
                            } catch (CloneNotSupportedException e) {
                                throw new RuntimeException(e);
                            }
                            // An empty description is filled with the library menu title using the
                            // current library's title, on the clone only.
                            if(tmp.shortDescription == null || tmp.shortDescription.isEmpty()) {
                                Library library = Library.getCurrent();
                                tmp.shortDescription = WinTools.getContext().getString(R.string.icon_menu_title_library, library.title);
                            }
                            AndroidTVWrapper.AndroidTVContent(tmp, pos);
                            // Content.getCurrent() is read again for PatchWall, so it receives the
                            // object without the filled-in description.
                            PatchWall.VOD(Content.getCurrent(), pos);
                        }
                    }).start();
                break;
            // Live playback goes through the current schedule entry; with none, nothing is
            // published.
            case live:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    new Thread(() -> {
                        ScheduleContent scheduleContent = ScheduleContent.getScheduleContentCurrent();
                        if (scheduleContent != null) {
                            AndroidTVLive(scheduleContent, pos);
                            PatchWall.Live(scheduleContent, pos);
                        }
                    }).start();
                break;
        }
    }

    /**
     * Hands a schedule entry to PatchWall.PatchWallUtils on a background thread, but only when the
     * boolean resource checked here is true and the API level is LOLLIPOP or higher.
     */
    public static void NotifyLive(Schedule schedule, long pos) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            new Thread(() -> {
                if (WinTools.getContext().getResources().getBoolean(R.bool.xiaomi))
                    PatchWall.PatchWallUtils(schedule, pos);
            }).start();
    }

    /**
     * Creates the app's main preview channel on first run, saving its id under the
     * AndroidTVChannel preference, then sets up the recommendation channel. When the icon version
     * changes it renames and relogos both channels. It uses the same API-level and television-mode
     * gates as initTVChannels.
     */
    public static void initChannels() {
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
                return;
            UiModeManager uiModeManager =
                    (UiModeManager) WinTools.getContext().getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager == null || uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION)
                return;

            if (0 == NotificationWrapper.getAndroidChannelId()) {
                String applictionName = WinTools.getContext().getPackageName();
                // The app link is an intent-style URI naming the launcher category, launch flags,
                // package and TvLoginActivity component.
                String appLink = "content://" + applictionName + "/#Intent;category=android.intent.category.LAUNCHER;launchFlags=0x20000000;"
                        + "package=" + applictionName + ";component=" + applictionName + "/.TvLoginActivity;end";
                Log.i(TAG, "appLink:" + appLink);
                Channel.Builder builder = new Channel.Builder();
                builder.setType(TvContractCompat.Channels.TYPE_PREVIEW)
                        .setDisplayName(WinTools.getContext().getString(R.string.app_name))
                        .setAppLinkIntentUri(Uri.parse(appLink));
                Intent intent = new Intent(WinTools.getContext(), ActivityManager.getStartActivity());
                builder.setAppLinkIntent(intent);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        Uri channelUrl = WinTools.getContext().getContentResolver()
                                .insert(TvContractCompat.Channels.CONTENT_URI, builder.build().toContentValues());
                        if (channelUrl != null) {
                            Log.i(TAG, "channelUri:" + channelUrl);
                            long channel_id = ContentUris.parseId(channelUrl);
                            // The id is kept under the AndroidTVChannel preference so later runs
                            // take the refresh branch below.
                            GlobalVar.GlobalVars().setPrefLong("AndroidTVChannel", channel_id);

                            Bitmap icon = BitmapFactory.decodeResource(WinTools.getContext().getResources(), R.drawable.ic_round);
                            ChannelLogoUtils.storeChannelLogo(WinTools.getContext()
                                    , channel_id
                                    , icon
                            );

                            TvContractCompat.requestChannelBrowsable(WinTools.getContext(), channel_id);

                            Log.i(TAG, "Create Notification Notification Android channelId: " + NotificationWrapper.getAndroidChannelId());
                        }

                        // Runs even when the insert returned null, so the recommendation channel
                        // is set up either way.
                        NotificationWrapper.initChannelsRecommend();

                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.i(TAG, "Notification AndroidTV channelId:" + NotificationWrapper.getAndroidChannelId());
                // Compares against channel_ico_version, a separate key from the
                // channel_tv_ico_version used for the favourites channel, so the two channels
                // refresh independently.
                if (WinTools.getContext()
                        .getResources().getInteger(R.integer.channel_icon_version)
                        != GlobalVar.GlobalVars().getPrefInt("channel_ico_version", 0)
                ) {
                    GlobalVar.GlobalVars().setPrefInt("channel_ico_version"
                            , WinTools.getContext()
                                    .getResources().getInteger(R.integer.channel_icon_version)
                    );

                    Metrics.event("update_channels", WinTools.getContext()
                            .getResources().getInteger(R.integer.channel_icon_version));
                    // The refresh runs off the calling thread. The main channel is updated first,
                    // and then the recommendation channel only when its stored id is not 0.
                    new Thread(() -> {
                        updateChannels(NotificationWrapper.getAndroidChannelId()
                                , WinTools.getContext().getString(R.string.app_name));

                        // AndroidTVChannelRecommend defaults to 0 when no recommendation channel
                        // id has been stored.
                        long recommend = GlobalVar.GlobalVars().getPrefLong("AndroidTVChannelRecommend", 0);
                        if(recommend != 0)
                            updateChannels(recommend,
                                WinTools.getContext().getString(R.string.app_name));
                    }).start();
                }
            }

            // From O onwards this runs on every call, including the refresh branch, to make sure
            // the recommendation channel exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationWrapper.initChannelsRecommend();
            }
        } catch (NullPointerException | OutOfMemoryError | NoSuchFieldError | NoSuchMethodError e) {
            // As in initTVChannels, the listed errors and any RuntimeException are printed and not
            // passed to the caller.
            e.printStackTrace();
        } catch (IllegalArgumentException | java.lang.ClassCircularityError | SQLiteException e) {
            e.printStackTrace();
        } catch (java.lang.RuntimeException e) {
            e.printStackTrace();
        }

    }
}
