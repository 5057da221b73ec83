/*
 * Holds the signed-in user's per-channel state (favorite, purchase and availability flags, archive
 * depth, stream types), which Gson parses from the users/self/channel_list call. load fills two
 * static caches at once. The first is arrayUserChannels, which load hands back while it is set and
 * no update is asked for. The second is the usersChannels map keyed by channel id, which get and
 * getFavorites read. Until a load succeeds, get returns null and getFavorites returns an empty
 * array.
 */
package ag.a24h.api.v3;

import ag.a24h.api.Message;
import ag.a24h.api.models.system.property.Favorite;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Список ТВ каналов
 */

public class UsersChannel extends DataObject {
    private static final String TAG = UsersChannel.class.getSimpleName();

    /**
     * Last parsed response. While it is non-null, load(false, …) answers from memory without a
     * network call.
     */
    protected static UsersChannel[] arrayUserChannels;
    /**
     * The same channels keyed by id. The map is cleared and refilled each time a response parses
     * into an array.
     */
    protected static HashMap<Long, UsersChannel> usersChannels = new HashMap<>();

    @SerializedName("id")
    public long id;

    @SerializedName("favorite")
    public ag.a24h.api.models.system.property.Favorite favorite;

    @SerializedName("is_available")
    public boolean isAvailable;

    @SerializedName("is_purchased")
    public boolean isPurchased;

    @SerializedName("min_price")
    public float minPrice;

    @SerializedName("overlay_icon")
    public String overlayIcon;

    @SerializedName("is_hidden")
    public boolean isHidden;

    @SerializedName("access_error")
    public String accessError;

    @SerializedName("available_archived_days")
    public int availableArchivedDays;

    @SerializedName("is_4k")
    public boolean is4k;

    @SerializedName("is_hd")
    public boolean isHd;

    @SerializedName("stream_types")
    public StreamType[] streamTypes;

    @Override
    public long getId() {
        return id;
    }

    public ag.a24h.api.models.system.property.Favorite getFavorite() {
        return favorite;
    }

    /**
     * A null streamTypes counts as false; any entry typed "valvoro" makes it true.
     */
    public boolean isValvoro() {
        if (streamTypes != null)
            for (StreamType st : streamTypes) {
                if (st.type.equals("valvoro")) return true;
            }
        return false;
    }

    public class StreamType extends DataObject {
        @SerializedName("type")
        public String type;
    }

    public static class Loader extends ResponseObject.LoaderList<UsersChannel> {

    }

    public static class LoaderOne extends ResponseObject.LoaderOneItem<UsersChannel> {

    }

    public static void load(Loader loader) {
        load(false, loader);
    }

    public static UsersChannel get(long id) {
        return usersChannels.get(id);
    }

    /**
     * Sorts favorites by descending priority by using -priority as the TreeMap key. Priorities 7
     * and 3 become keys -7 and -3, so the priority-7 channel id comes first. Channels with the
     * same priority share one key, and the one visited last in the HashMap's unordered iteration
     * keeps it.
     */
    public static Long[] getFavorites() {
        TreeMap<Integer, Long> map = new TreeMap<Integer, Long>();

        for (Map.Entry<Long, UsersChannel> pair : usersChannels.entrySet()) {
            UsersChannel uc = pair.getValue();
            Favorite f = uc.getFavorite();
            if (f!= null) {
                map.put(-f.priority, uc.id);
            }
        }
        return map.values().toArray(new Long[0]);
    }

    /**
     * Wall-clock milliseconds of the last server response. It is stamped before parsing, so it
     * also changes when the body fails to parse.
     */
    public static long loadTime = 0;

    public static void load(boolean update, final Loader channelLoad) {

        // Answers from the cache only when an earlier load stored an array and the caller did not
        // ask for an update.
        if (arrayUserChannels != null && !update) {
            if (channelLoad != null) channelLoad.onLoad(arrayUserChannels);
        } else {
            final HashMap<String, String> query = new HashMap<>();
            DataSource.call(new String[]{"users", "self", "channel_list"},
                new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(final String json) {
                        loadTime = System.currentTimeMillis();
                        UsersChannel[] items = null;
                        try {
                            items = (new Gson().fromJson(json, UsersChannel[].class));
                        } catch (JsonSyntaxException | NullPointerException exception) {
                            if (channelLoad != null)
                                channelLoad.onError(-1, new Message(new Message.Error(exception.getMessage())));
                            return;
                        }
                        // If Gson yields null, the map keeps its old entries while
                        // arrayUserChannels below becomes null, so the next load goes back to the
                        // server.
                        if (items != null) {
                            usersChannels.clear();
                            for (UsersChannel uc : items) {
                                // Logging only: favorites that ChannelList already knows are
                                // logged with their name, and every channel is stored either way.
                                if (ChannelList.get(uc.id) != null && uc.getFavorite() != null) {
                                    ChannelList cl = ChannelList.get(uc.id);
                                    if (cl != null) Log.i(TAG, "usersChannel id:" + uc.id + " name: " + cl.name);
                                }
                                usersChannels.put(uc.getId(), uc);
                            }
                        }

                        arrayUserChannels = items;
                        if (channelLoad != null) channelLoad.onLoad(items);
                    }

                    @Override
                    public void onError(int code, Message error) {
                        if (channelLoad != null) channelLoad.onError(code, error);
                    }
                }, query, true);
        }
    }


}
