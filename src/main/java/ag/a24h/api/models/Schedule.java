package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of a channel's programme guide in the older API (channels/{id}/schedule): the
 * programme, the episode and the air time. Times are in seconds.
 */
public class Schedule extends DataObject {

    /**
     * The episode of a series the entry shows.
     */
    public static class Episode extends DataObject {
        @SerializedName("id")
        public long id;
        @SerializedName("title")
        public String name;
        @SerializedName("series")
        public int series;

        @Override
        public long getId() {
            return id;
        }
    }

    @SerializedName("id")
    public String id;
    @SerializedName("channel_id")
    public int channel_id;
    @SerializedName("timestamp")
    public long timestamp;
    @SerializedName("real_timestamp")
    public long realTimestamp;
    @SerializedName("duration")
    public long duration;
    @SerializedName("date")
    public String date;
    @SerializedName("program")
    public Program program;
    @SerializedName("episode")
    public Episode episode;

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Schedule[] schedules);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Schedule schedule);
    }

    public String getStrId() {
        return id;
    }

    /**
     * The id as a number; 0 when it is not one.
     */
    public long getScheduleId() {
        try {
            return id == null ? 0 : Long.parseLong(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public long getId() {
        return getScheduleId();
    }

    /**
     * End of the entry, in seconds.
     */
    public long etm() {
        return timestamp + duration;
    }

    /**
     * Whether the entry can be played now: it has started and is still inside the channel's real
     * archive depth.
     */
    public boolean isAvailableReal() {
        Channel channel = DataMain.instance().get(channel_id);
        return channel != null && !channel.NotAvailableReal(timestamp);
    }

    /**
     * Plays the channel from the start of the entry as a user start; runPlayBack runs once the
     * stream is requested. False when the channel is unknown or the start was refused.
     */
    public boolean playBack(Runnable runPlayBack) {
        Channel channel = DataMain.instance().get(channel_id);
        if (channel == null) return false;
        return channel.playBack(timestamp, true, runPlayBack);
    }

    /**
     * Loads one entry by id (schedules/{id}).
     */
    public static void load(String id, final LoaderOne loader) {
        DataSource.call(new String[]{"schedules", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                try {
                    Schedule schedule = new Gson().fromJson(json, Schedule.class);
                    if (loader != null) loader.onLoad(schedule);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }
}
