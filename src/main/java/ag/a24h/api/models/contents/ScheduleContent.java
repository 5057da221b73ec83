/*
 * Models one scheduled programme on a channel, deserialised with Gson, and drives catch-up
 * playback of it. Times are Unix seconds, and the real start and duration fields, when set, take
 * the place of the scheduled ones. Playback begins in startPlayBack, which checks age, guest and
 * future limits. reload then fetches a fresh copy from content_schedules, and its real timing and
 * viewing history are merged into this object. playBackInternal then asks the channel to start at
 * the resume point or the real start. A process-wide static slot holds the current programme; it
 * is set on a successful start and broadcast through GlobalVar actions.
 */
package ag.a24h.api.models.contents;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.History;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.Start;
import ag.a24h.api.models.system.property.StartType;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.DataLongObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;

import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class ScheduleContent extends DataLongObject {
    private static final String TAG = ScheduleContent.class.getSimpleName();

    /**
     * Callback receiving an array of schedule entries.
     */
    public interface Loader extends ResponseObject.LoaderResult {   void onLoad(ScheduleContent[] contents);    }

    /**
     * Process-wide programme last started; it is replaced only in setScheduleContentCurrent, which
     * also fires the current_schedule action.
     */
    private static ScheduleContent scheduleContentCurrent = null;

    @SerializedName("duration")     public long duration;
    @SerializedName("channel_id")   public long channel_id;
    @SerializedName("timestamp")    public long timestamp;
    @SerializedName("real_timestamp")    public long realTimestampOld;
    /**
     * Real start and end are the server-reported broadcast times; reload fills realDuration from
     * them when real_end_at is positive, e.g. start 1000 and end 4600 give 3600.
     */
    @SerializedName("real_start_at") public long realTimestamp;
    @SerializedName("real_end_at")    public long realEndAt;
    @SerializedName("real_duration")    public long realDuration;

    @SerializedName("date")         public String date;
    @SerializedName("time")         public String time;
    public boolean newDay = false;

    /** история просмотра передачи */
    @SerializedName("history")      public History[] history;
    @SerializedName("is_catchup_available") public boolean isCatchupAvailable;

    /** информация о программе */
    @SerializedName("content")      public ScheduleContentContent content;

    /** если передача сериал */
    @SerializedName("content_episode")    public ContentEpisode contentEpisode;
    public ScheduleContent next;

    /**
     * Returns the content title, or an empty string without content; for an episode it appends the
     * episode name and season x series, e.g. "Show - Pilot (1x2)".
     */
    public String name() {
        if (contentEpisode == null)
            return content == null ? "" : content.name;
        else
            return (content == null ? "" : content.name) + " - " + contentEpisode.name + " (" + contentEpisode.season + "x" + contentEpisode.series +")";
    }

    public ScheduleContent() {
    }

    public ScheduleContent(int id) {
        idString = String.valueOf(id);
    }

    /**
     * Builds an entry from a catalogue item and its episode, reusing the item's id as this entry's
     * id; content must not be null.
     */
    public ScheduleContent(Content content, Content episode){
        idString = content.getStringId();
        this.content = new ScheduleContentContent(content.getStringId(),content.name);
        contentEpisode = new ContentEpisode(episode);
    }

    public Uri getCommonLogo() {
        return getCommonLogo(false);
    }

    /** получить лого в Common*/
    public Uri getCommonLogo(boolean https) {
        // The image is keyed by channel id, not by programme, at a fixed 320x180 cover crop; with
        // https the scheme is swapped by a plain string replace.
        String uri = PropertyWrapper.mediaDomain() + channel_id +
                ".jpeg?cover=true&w=320&h=180";
        return Uri.parse(https ? uri.replace("http://", "https://") : uri);
    }

    public History getHistory() {
        // Only the first history record is used; null when history is absent or empty.
        return history !=null && history.length > 0 ? history[0] : null;
    }

    /** получить время передачи */
    public long getDuration() {
        return this.duration > 0 ? duration : (etm() - timestamp) / 1000;
    }

    /** получить id программы, которую транслирует передача */
    public String getContentId() {
        String id = null;
        if (content != null) {
            id = content.getStringId();
        }
        // The episode id wins over the content id because it is assigned last; null when neither
        // is present.
        if (contentEpisode != null) {
            id = contentEpisode.getStringId();
        }
        return id;
    }


    /**
     * End time in seconds from the scheduled timestamp plus duration, ignoring the real timing.
     */
    public long etm() {
        return timestamp + duration;
    }

    public String time() {
        // Seconds are shifted by TimeFunc.gmt() and scaled to milliseconds before formatting.
        return TimeFunc.dataShort().format((timestamp - TimeFunc.gmt()) * 1000);
    }

    public String timeEnd() {
        return TimeFunc.dataShort().format((etm() - TimeFunc.gmt()) * 1000);
    }


    /** получить текущую передачу*/
    static public ScheduleContent getScheduleContentCurrent(){
        return scheduleContentCurrent;
    }

    static public void setScheduleContentCurrent(ScheduleContent scheduleContent) {
        // Only a change of id, or a null on either side, replaces the slot and broadcasts
        // current_schedule with the id (0 for null) and the entry; setting the same programme
        // again does nothing.
        if (scheduleContentCurrent == null || scheduleContent == null
                || scheduleContentCurrent.getId() != scheduleContent.getId()) {

            Log.i(TAG, "scheduleContentCurrent: " +
                    (scheduleContent == null ? scheduleContent : scheduleContent.getId() ));

            scheduleContentCurrent = scheduleContent;
            GlobalVar.GlobalVars().action("current_schedule",
                        (scheduleContent == null ? 0L : scheduleContent.getId()),
                        scheduleContent);
        }
    }

    static public boolean isCurrent(ScheduleContent content) {
        // Compares string ids, so two distinct instances of the same programme both count as
        // current; false if either side or the current id is null.
        return scheduleContentCurrent != null && content != null &&
                scheduleContentCurrent.getStringId() != null && scheduleContentCurrent.getStringId().equals(content.getStringId());
    }


    public interface LoaderOne extends ResponseObject.LoaderResult { void onLoad(ScheduleContent content);    }

    /**
     * Fetches this entry by id and computes realDuration as real end minus real start. A Gson
     * parse failure becomes onError with code -1, and the loader receives null if the body parses
     * to nothing.
     */
    private void reload(final LoaderOne loader) {
        DataSource.call(new String[]{"content_schedules", getStringId()}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String result) {
                try {
                    Gson gsonP = new Gson();
                    Log.i(TAG, " /stat/ :" + result);


                    ScheduleContent sc = gsonP.fromJson(result, ScheduleContent.class);

                    if (sc != null && sc.realEndAt > 0)
                        sc.realDuration = sc.realEndAt - sc.realTimestamp;

                    if (loader != null) loader.onLoad(sc);
                } catch (JsonSyntaxException e) {
                    if (loader != null) loader.onError(-1,
                            new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) {
                    loader.onError( code, message);
                }
            }
        }, null);
    }

    public boolean isAvailable() {
        // True only for a catch-up entry that has already started and whose channel is known and
        // does not report this start time as unavailable; an unknown channel gives false.
        if (isCatchupAvailable) {
            long tm = System.currentTimeMillis() / 1000;
            if (timestamp  > tm) return false;
            ChannelList channelList = ChannelList.get(channel_id);
            if (channelList != null)
                return !channelList.NotAvailable(timestamp);
        }
        return false;
    }

    public boolean isAvailablePay() {
        // Same checks as isAvailable, but against the channel's paid-availability rule.
        if (isCatchupAvailable) {
            long tm = System.currentTimeMillis() / 1000;
            if (timestamp  > tm) return false;
            ChannelList channelList = ChannelList.get(channel_id);
            if (channelList != null) return !channelList.NotAvailablePay(timestamp);
        }
        return false;
    }


    /**
     * Runs after the entry has been refreshed. It hides any preview first, then reports access
     * when the channel is unknown or has no archive for this start time.
     */
    public void playBackInternal(Start start) {
        ChannelList channelList = ChannelList.get(channel_id);
        GlobalVar.GlobalVars().action("hidePreview", 0L);
        if (channelList == null) {
            start.result(StartType.access);
            return;
        }

        if (channelList.NotAvailable(timestamp)) {
            GlobalVar.GlobalVars().error(
                    new Message(new Message.Error(WinTools.getContext().getString(R.string.no_archive))), 4L);
            start.result(StartType.access);
            return;
        }


        // The default start is the real broadcast start, but a history offset is measured from the
        // scheduled timestamp.
        long startTime = startTimeReal();
        Log.i(TAG, "startTime: " + startTime +  " h:" + TimeFunc.dateFormat().format(startTime * 1000) + " history: " + Arrays.toString(history));

        History h = getHistory();
        // Resumes only past the first minute: timestamp 1000 with 300 seconds watched starts at
        // 1300, while 45 seconds starts from the real start and drops h, so no start_history
        // fires.
        if (h != null && h.seconds > 60) {
           startTime = timestamp + h.seconds;
           Log.i(TAG, "history > startTime: " + startTime +  " h:" + TimeFunc.dateFormat().format(startTime * 1000));
        } else h = null;

        final History startHistory = h;
        GlobalVar.GlobalVars().action("progress", startTime * 1000);
        // A start time still in the future is passed as 0. The progress action gets milliseconds,
        // while the channel gets seconds.
        channelList.startPlayBack(startTime * 1000 > System.currentTimeMillis() ? 0 : startTime,
                true,null, this, new Start() {
                    @Override
                    public void result(StartType type) {
                        switch (type) {
                            case ok:
                                // Only a successful start marks this entry current and, when
                                // resuming from history, broadcasts start_history; every result is
                                // still forwarded to the caller.
                                setScheduleContentCurrent(ScheduleContent.this);
                                if (startHistory!=null) GlobalVar.GlobalVars().action("start_history",
                                        getId() , ScheduleContent.this);

                                break;
                        }
                        start.result(type);
                    }
                });
    }


    public long startTimeReal() {
        return realTimestamp == 0 ? timestamp : realTimestamp;
    }

    public long endTimeReal() {
        // Adds the real duration, when non-zero, to the scheduled start rather than the real
        // start.
        return startTime() + (realDuration == 0 ? duration : realDuration);
    }

    public long startTime() {
        return timestamp;
    }

    public long endTime() {
        return startTime() + duration;
    }

    public void startPlayBack(Start start) {
        startPlayBack(start, true);
    }

    public boolean ageAccess() {
        // Returns true when content is missing, the programme is under 18 or parental control is off.
        if (content == null || content.age < 18 || !ParentalSettings.checkProgramAccess()){
            return true;
        }
        return false;
    }

    /**
     * Checks limits before any request. Adult content gives guest for guest users, or age when
     * ParentalSettings.checkProgramAccess() is true. An entry that has not started gives future.
     * Otherwise it reloads and plays; history false drops the viewing history so playback starts
     * at the real start.
     */
    public void startPlayBack(Start start, boolean history) {
        if (content != null && content.age >= 18){
            if (Users.isGuest()) {
               start.result( StartType.guest);
               return;
            }
            if (ParentalSettings.checkProgramAccess()) {
                start.result( StartType.age);
                return;
            }

        }

        if (timestamp * 1000 > System.currentTimeMillis()) {
            start.result(StartType.future);
            return;
        }

        reload(new LoaderOne() {
            @Override
            //обновление слепок
            public void onLoad(ScheduleContent scheduleContent) {
                GlobalVar.GlobalVars().action("pbLoading", 0L);
                if (scheduleContent != null) {
                    // Real timing is copied only when the fresh copy has a positive real duration,
                    // so the local values stay otherwise; history is always replaced, possibly
                    // with null.
                    if (scheduleContent.realDuration > 0) {
                        realDuration = scheduleContent.realDuration;
                        realTimestamp = scheduleContent.realTimestamp;
                    }
                    ScheduleContent.this.history= scheduleContent.history;
                    Log.i(TAG, "history > history: " +scheduleContent.getHistory() );
                }
                if (!history) {
                    ScheduleContent.this.history = null;
                }
                playBackInternal(start);
            }

            @Override
            public void onError(int code, Message message) {
                if (message != null && message.error != null)
                Log.i(TAG, "error: " + message.error.message);
                GlobalVar.GlobalVars().action("pbLoading", 0L);
                GlobalVar.GlobalVars().error( message, 2L);
                // A failed reload still tries playback with the local data after the error is
                // shown.
                playBackInternal(new Start() { @Override public void result(StartType type) {

                    start.result(type);
                }});
            }
        });

    }


    /** день показа программы (ставит "вчера" и "сегодня" вместо даты на месяц|вчера|завтра в EPG */
    public String humanDay() {
        String now = TimeFunc.dayFormatHumanEPG().format(System.currentTimeMillis());
        String time = TimeFunc.dayFormatHumanEPG().format(timestamp * 1000);
        String time_next_day= TimeFunc.dayFormatHumanEPG().format(timestamp * 1000 + 24 * 3600 * 1000);
        String time_prev_day = TimeFunc.dayFormatHumanEPG().format(timestamp * 1000 - 24 * 3600 * 1000);
        // A programme whose next day is today is yesterday, and one whose previous day is today is
        // tomorrow. Other dates get their first character upper-cased, which needs a non-empty
        // formatted string.
        return  now.equals(time) ? WinTools.getString(R.string.today) : (now.equals(time_next_day) ? WinTools.getString(R.string.yesterday) : (now.equals(time_prev_day) ? WinTools.getString(R.string.tomorrow) : (time.substring(0,1).toUpperCase() + time.substring(1))));
    }



}
