/*
 * Represents one TV channel parsed by Gson from the server's channel JSON, and holds the
 * channel-level logic around it. Per-day programme schedules are fetched and cached for the guide.
 * The archive day list is built, and a timestamp is checked against the archive depth, blackout
 * and age limits. A stream URL is then requested and playback is started by broadcasting GlobalVar
 * actions. When the channel cannot be watched, the user is offered guest registration or a
 * purchasable packet set. A static busy flag, startPlay, lets only one playback request run at a
 * time. The static fields current, bPlaybackLive and bPlaybackGuideLive tell other code what is
 * playing and in which mode. playBack and startPlayBack take the flag, check access, then call
 * getStream. getStream stops the old player, asks for a new one and sends the stream request; the
 * stream callbacks clear the flag again.
 */
package ag.a24h.api.models;

import ag.a24h.Login2Activity;
import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.system.BlackOut;
import ag.a24h.api.models.system.Cover;
import ag.a24h.api.models.system.DayArchive;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.Start;
import ag.a24h.api.models.system.property.Favorite;
import ag.a24h.api.models.system.property.StartType;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.epg.EpgDialog;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.DataMain;
import ag.advertising.AdManager;
import ag.advertising.AdStarter;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.FabricWrapper;
import ag.counters.Metrics;
import ag.counters.TNSCounter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Extends DataObject and exposes the numeric server id through getId, so channels can be handled
 * wherever DataObject ids are used.
 */
public class Channel extends DataObject {

    private final static String TAG = "Channel";

    /**
     * One entry of the images array: getImage matches itype against the requested kind and returns
     * src.
     */
    public static class iImage extends DataObject {
        @SerializedName("itype")
        String itype;
        @SerializedName("src")
        String src;

    }
    @SerializedName("id")
    public int id;
    @SerializedName("name")
    public String name;
    @SerializedName("screen_url")
    public String screenUrl;
    @SerializedName("icon")
    public String icon;
    @SerializedName("hd")
    public Boolean hd;    // Этод "HD".
    @SerializedName("images")        // Список с картинками "blackback"-"whiteback".
    public iImage[] images;
    /**
     * Sizes the list built by channelDay, sets the cutoff in NotAvailable, and trims expired
     * programmes in guideList; when it is 0, accessMessage looks for a depth on the cached channel
     * instead.
     */
    @SerializedName("archived_days") // Глубина архива в днях.
    public int archived_days;
    /**
     * Read by NotAvailableReal, which copies archived_days into it when it is 0 and archived_days
     * is positive; accessMessage reads it from the DataMain copy of the channel.
     */
    @SerializedName("real_archived_days") // Реальная глубина архива в днях.
    public int real_archived_days;
    @SerializedName("parent_id")
    public int parent_id;
    /**
     * categories asks the server to order channels by this value when the use_channel_number_order
     * resource flag is set.
     */
    @SerializedName("num")  // Порядковый номер канала в общем списке.
    public int num;
    @SerializedName("ar")
    public String ar;

    /**
     * When present, its dark_bg and light_bg values take priority over the images entries in
     * getDark and getLight.
     */
    @SerializedName("cover")
    public Cover cover;

    @SerializedName("favorite")
    public Favorite favorite;

    /**
     * ageAccess treats any value of 18 or more as restricted content.
     */
    @SerializedName("age")
    public int age;


    /**
     * Dates whose schedules have arrived: exist() tests it, and guideList requires a date to be
     * here as well as in scheduleByDay before it answers from cache.
     */
    private final Vector<String> days = new Vector<>();
    /**
     * Loaders waiting in guideList, keyed by date; each list is drained and removed when that
     * date's response or error arrives.
     */
    private final HashMap<String, Vector<Schedule.Loader>> callbacks = new HashMap<>();
    /**
     * Every day loaded through guideList; it is replaced by a TreeMap after each load, so
     * iteration follows ascending date-string order.
     */
    private Map<String, Schedule[]> allGuide = new HashMap<>();

    /**
     * Loaders waiting in scheduleList, keyed by day; an entry here means a request for that day is
     * already in flight, so no second request is sent.
     */
    private final HashMap<String, Vector<Schedule.Loader>> scheduleCallbacks = new HashMap<>();
    /**
     * Cache of parsed schedules shared by scheduleList and guideList; all(), getScheduleDay and
     * firstActive read from it.
     */
    private final HashMap<String, Schedule[]> scheduleByDay = new HashMap<>();

    /**
     * getStream and playBack assign it before the stream request returns, so it can point at a
     * channel whose stream then failed.
     */
    public static Channel current = null; // if current == null not playing
    /**
     * getStream sets it to true each time a stream is requested.
     */
    public static boolean startingPlayback = false; // сигнал что решили перейти в плейбек но его еще нет?
    /**
     * playBack copies its _bPlaybackGuideLive argument here before the age check.
     */
    public static boolean bPlaybackGuideLive = false;
    /**
     * True for live playback (ts 0); getStream writes it when the request starts, and both
     * playback callbacks write it again when the stream arrives.
     */
    public static boolean bPlaybackLive = false;

    /**
     * Builds archived_days + 2 entries, oldest first, spaced one day (86400 s) apart and ending at
     * ts. Example: archived_days 3, local hour 14, now T: ts = T + 86400 and count = 5, giving
     * entries at T-3d, T-2d, T-d, T and T+d. At hour 10 or earlier the last entry is today
     * instead, so the list runs from T-4d to T.
     */
    public DayArchive[] channelDay() {
        DayArchive[] archives;
        long bonusTime = 24 * 3600;

        Long Day = System.currentTimeMillis(); // текущий день
        // Day is in milliseconds; ts is in seconds, and moves one day ahead after 10 o'clock local
        // time.
        long ts = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) <= 10) ? Day / 1000 : (Day + 86400 * 1000) / 1000;
        if (ts == 0) ts = System.currentTimeMillis() / 1000;
        // With no archive the list still has two entries, the last one and the day before it.
        int count = 2 + ((archived_days != 0) ? archived_days : 0);
        archives = new DayArchive[count];

        int id=0;
        for (int i = 1; i <= count; ++i) {
            long ds = ts - (count-i) * bonusTime;
            // The entry id comes from dayId, so consecutive entries in one year get ids that
            // differ by 1.
            id = dayId(ds);
            archives[i - 1] = new DayArchive(id, ds, this);
        }
        return archives;
    }


    /**
     * Returns src of the first images entry whose itype equals s; when images is null or nothing
     * matches, it returns the plain icon.
     */
    public String getImage(String s) {
        String icon = this.icon;
        if (images != null) for (iImage img : images) {
            if (!img.itype.equals(s)) continue;
            icon = img.src;
            break;
        }
        return icon;
    }

    /**
     * Cached result of firstActive(), re-checked against the real archive window on every call.
     */
    protected Schedule firstActive;

    /**
     * Drops the cached schedule once its start has left the real archive window, then scans all()
     * in day order and keeps the first schedule NotAvailableReal accepts; returns null when none
     * qualifies.
     */
    public Schedule firstActive() {
        if (firstActive != null && NotAvailableReal(firstActive.timestamp)) firstActive = null;
        if (firstActive == null) for (Schedule s : all()) if (!NotAvailableReal(s.timestamp)) {
            firstActive = s;
            break;
        }
        return firstActive;
    }

    /**
     * Prefers cover.dark_bg, then the "blackback" image, then icon (the last two via getImage);
     * getLight does the same with light_bg and "whiteback".
     */
    public String getDark() {
        if ((cover != null) && (cover.dark_bg != null)) return cover.dark_bg;
        else return getImage("blackback");
    }
    public String getLight() {
        if ((cover != null) && (cover.light_bg != null)) return cover.light_bg;
        else return getImage("whiteback");
    }

    @Override
    public long getId() {
        return id;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Channel[] categories);
    }

    /**
     * Requests the category list through the cached call, with both background images included,
     * then returns it with an extra favorites category in front.
     */
    public static void categories(Categorie.Loader loadProfile) {

        Map<String, String> data = new HashMap<>();
        data.put("includes", "images.blackback,images.whiteback");

        if (WinTools.getContext().getResources().getBoolean(R.bool.use_channel_number_order))
            data.put("channels_order", "num");

        // callCache is used instead of call, so the category list may be served from DataSource's
        // cache.
        DataSource.callCache(new String[]{"channels", "categories"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Categorie[] cats = new Gson().fromJson(data, Categorie[].class);
                    // One extra slot for the favorites category: 3 categories from the server give
                    // an array of 4, with the server's categories at indexes 1 to 3.
                    Categorie[] result = new Categorie[cats.length + 1];
                    String favImage = PropertyWrapper.staticDomain() + "api/icon/favorite-w.png";
                    // The favorites entry has id 0, a localized title, and an icon built from the
                    // static domain; its channel array starts empty.
                    result[0] = new Categorie(0, WinTools.getContext().getString(R.string.favorite), favImage, 0);

                    result[0].channels = new Channel[0];

                    int i = 1;
                    for (Categorie cat : cats) {
                        result[i] = cat;
                        i++;
                    }

                    if(loadProfile != null) loadProfile.onLoad(result);

                } catch (JsonSyntaxException e) {
                    // A JSON parse failure becomes error code -1 carrying the parser's message.
                    if(loadProfile != null) loadProfile.onError(-1 ,new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message msg) {
                loadProfile.onError(code, msg);
            }
        }, data, true);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Channel channel);
    }

    public Channel(int id) {
        this.id = id;
    }

    public Channel() {
    }

    public static Channel Fav(Channel channel) {
        return null;
    }

    public static void favorites(Channel.Loader loader) {
    }

    public static boolean isFav(Channel channel) {
        return false;
    }

    /**
     * With ts 0, NotAvailable returns false, so this is true exactly when DataMain holds a channel
     * with this id.
     */
    public boolean access() {
        return access(0);
    }
    /**
     * Judges access from the copy of this id held in DataMain, not from this object's fields; when
     * DataMain has no such channel, it returns false.
     */
    public boolean access(long ts) {
        Channel channel = DataMain.instance().get(id);
        if (channel != null) {
            return !channel.NotAvailable(ts);
        }
        return channel != null;
    }

    public boolean exist(String date) {
        return days.indexOf(date) != -1;
    }
    /**
     * Collects the loaded schedules of all days, sorted by day.
     */
    public Schedule[] all() {

        // TreeSet orders the day keys as strings, so the result is chronological only when the
        // date strings sort the same way as the dates.
        SortedSet<String> keys = new TreeSet<String>(scheduleByDay.keySet());
        // get length
        int l = 0;
        // First pass only sums lengths to size the result; the second pass copies. Days whose
        // array is null are skipped in both passes.
        for (String d : keys) {
            Schedule[] day = scheduleByDay.get(d);
            if (day != null) {
                l += day.length;
            }
        }
        Schedule[] result = new Schedule[l];
        int i = 0;
        for (String d : keys) {
            Schedule[] day = scheduleByDay.get(d);
            if (day != null) {
                System.arraycopy(day,0, result, i, day.length);
                i += day.length;
            }
        }
        return result;
    }
    /**
     * day number from timestamp
     */
    public int dayId(long ts) {
        // ts is in seconds. The day number is year times 366 plus day of year, in the device time
        // zone. Two days in a row within one year differ by 1.
        Calendar dates = Calendar.getInstance();
        dates.setTimeInMillis(ts * 1000);
        // Across a year boundary the step is larger: the last day of a 365-day year gives
        // Y*366+365 and the next day gives (Y+1)*366+1, a gap of 2.
        return (dates.get(Calendar.YEAR) * 366) + dates.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Reads the cache only and returns null for a day that has not been loaded yet.
     */
    public Schedule[] getScheduleDay(String date) {
        return scheduleByDay.get(date);
    }

    /**
     * A cached day is answered at once, on the caller's thread. Otherwise the callback joins the
     * day's queue, and only the first caller for that day sends the request. A null callback still
     * starts the request when it is first.
     */
    public void scheduleList(String day, Schedule.Loader callback) {
        // return saved schedule for day
        Schedule[] result = scheduleByDay.get(day);

        if(result != null)
        {
            if (callback != null) callback.onLoad(result);
            return;
        }

        // find save callback for onload
        Vector<Schedule.Loader> callbacks = scheduleCallbacks.get(day);
        boolean load = false;
        if(callbacks == null) {
            load = true;
            callbacks = new Vector<>();
            scheduleCallbacks.put(day, callbacks);
        }
        if (callback != null) callbacks.add(callback);

        if(!load) return;

        Map<String, String> data = new HashMap<>();
        data.put("channels_id", String.valueOf(id));
        data.put("sort", "start");
        data.put("date", day);

        DataSource.call(new String[]{"channels", String.valueOf(id), "schedule"},new ResponseObject.LoaderAll(){

            @Override
            public void onLoad(String data) {
                try {
                    Gson g = new Gson();
                    Schedule[] list = g.fromJson(data, Schedule[].class);
                    // save to cache
                    if(scheduleByDay.get(day) == null)
                    {
                        // This block runs only while nothing is cached for the day, so an array
                        // stored earlier by guideList is kept; the queued callbacks still receive
                        // the list just parsed.
                        days.add(day);
                        scheduleByDay.put(day, list);
                        Log.i(TAG, "scheduleByDay channel:"+ id +" day: "+day + " scedules: "+list.length);
                    }

                    try {
                        Vector<Schedule.Loader> callbacks = scheduleCallbacks.get(day);
                        if(callbacks != null) {
                            for (Schedule.Loader one : callbacks) {
                                one.onLoad(list);
                            }
                            // The queue is removed after notifying, so the next call either hits
                            // the cache or starts a fresh request.
                            scheduleCallbacks.remove(day);
                        }

                    } catch (Exception e) {
                        Log.i(TAG, "Error:" + e.getMessage());
                        e.printStackTrace();
                    }


                } catch (JsonSyntaxException | NumberFormatException | NullPointerException | IllegalAccessError e) {
                    // On a parse failure the queue is discarded and only the callback that started
                    // this request is told of the error.
                    scheduleCallbacks.remove(day);
                    if(callback != null)
                    {
                        callback.onError(-1 ,new Message(new Message.Error(e.getMessage())));
                    }
                } catch (RuntimeException e) {
                    scheduleCallbacks.remove(day);
                    if(callback != null)
                    {
                        callback.onError(-1 , new Message(new Message.Error(e.getMessage())));
                    }
                }
            }

            @Override
            public void onError(int code, Message msg) {
                // A null message is replaced by the localized network error, so the callback
                // always gets a Message.
                if(msg == null) msg = new Message(new Message.Error(WinTools.getString(R.string.error_network)));
                scheduleCallbacks.remove(day);
                if(callback != null)
                {
                    callback.onError(code , msg);
                }
            }
        },data);


    }

    /**
     * Unlike scheduleList, a miss here always sends its own request, even while another is
     * pending. A cache hit delivers only that day's array. A fresh load delivers every day loaded
     * so far through guideList, merged and cut to the archive window.
     */
    public void guideList(String date, Schedule.Loader callback)
    {
        // This local shadows the id field; it is used only as the cache-hit test. The request
        // below reads this.id.
        int id = days.indexOf(date);

        Vector<Schedule.Loader> list = callbacks.get(date);
        if(list == null)
        {
            list = new Vector<>();
            list.add(callback);
            callbacks.put(date, list);
        }
        else
        {
            list.add(callback);
        }

        Schedule[] result = scheduleByDay.get(date);

        if(result != null && id >= 0) {
            try {
                Vector<Schedule.Loader> callList = callbacks.get(date);
                if(callList != null)
                {
                    for(Schedule.Loader one:callList)
                    {
                        one.onLoad(result);
                    }
                    callbacks.remove(date);
                }
            } catch (Exception e) {
                Log.i(TAG, "channel error:" + e.getMessage());
            }
        }
        else {
            Map<String, String> data = new HashMap<>();
            data.put("channels_id", String.valueOf(this.id));
            data.put("sort", "start");
            data.put("date", date);

            DataSource.call(new String[]{"channels", String.valueOf(this.id), "schedule"},new ResponseObject.LoaderAll(){

                @Override
                public void onLoad(String data) {
                    try {
                        // The date is recorded before parsing. After a parse failure days holds it
                        // but scheduleByDay does not, so the next call still misses and tries
                        // again.
                        days.add(date);
                        Gson g = new Gson();
                        Schedule[] list = g.fromJson(data, Schedule[].class);
                        // save to cache
                        scheduleByDay.put(date, list);

                            // The response first overwrites any cached array for this date, then
                            // joins allGuide; copying allGuide into a new TreeMap keeps it ordered
                            // by date key.
                            allGuide.put(date, list);
                            allGuide = new TreeMap<>(allGuide);// sort by date
                            Iterator<Map.Entry<String,Schedule[]>> iter = allGuide.entrySet().iterator();

                            // Concatenates all loaded days in key order into one flat list.
                            ArrayList <Schedule> res = new ArrayList();
                            int i=0;
                            while (iter.hasNext()) {
                                i++;
                                Map.Entry<String,Schedule[]> e = iter.next();

                                Log.i(TAG, i + " Show:" + e.getKey());
                                res.addAll(new ArrayList(Arrays.asList(e.getValue())));
                            }

                            Schedule[] lsTemp = new Schedule[res.size()];
                            for (int j=0; j<res.size();j++){
                                lsTemp[j] =  res.get(j);
                            }
                            String lastDay = "";
                            int arhLastDay = 0;
                            // Archive cutoff in seconds: now minus archived_days whole days.
                            long ahrTS = ((System.currentTimeMillis() / 1000) - (archived_days * 24 * 3600));

                            for (int j=0; j<lsTemp.length;j++){
                                Schedule one =  lsTemp[j] ;
                                // Counts programmes that ended before the cutoff. Example:
                                // archived_days 1, now N, cutoff N-86400; a programme at N-93600
                                // lasting 3600 s ends at N-90000 and is counted, while one ending
                                // at N-80000 is kept.
                                if((one.timestamp + one.duration) < ahrTS){
                                    arhLastDay++;
                                }else{
                                    if(!lastDay.equals(one.date)){
                                        lastDay = one.date;
                                    }
                                }
                            }

                            if(arhLastDay >0){
                                // Drops the first arhLastDay entries. This removes the expired
                                // programmes only when they sit at the front of the merged list.
                                List<Schedule> resTrue = res.subList(arhLastDay, lsTemp.length);
                                lsTemp = new Schedule[resTrue.size()];
                                int j=0;
                                for(Iterator<Schedule> iterator = resTrue.iterator(); iterator.hasNext(); ) {
                                    lsTemp[j] = iterator.next();
                                    j++;
                                }
                            }



                        Log.i(TAG, "Size:" + lsTemp.length);
                        try {
                            // Every queued callback for this date gets the merged, trimmed list,
                            // not just the requested day.
                            Vector<Schedule.Loader> callList = callbacks.get(date);
                            if(callList != null) {
                                for (Schedule.Loader one : callList) {
                                    one.onLoad(lsTemp);
                                }
                                callbacks.remove(date);
                            }

                        } catch (Exception e) {
                            Log.i(TAG, "Error:" + e.getMessage());
                            e.printStackTrace();
                        }


                    } catch (JsonSyntaxException| NumberFormatException e) {
                        // Parse errors drop the queue and notify only the callback that triggered
                        // the request.
                        callbacks.remove(date);
                        if(callback != null)
                        {
                            callback.onError(-1 ,new Message(new Message.Error(e.getMessage())));
                        }
                    }
                }

                @Override
                public void onError(int code, Message msg) {
                    // Network errors are sent to every queued callback for the date; null entries
                    // are skipped.
                    Vector<Schedule.Loader> callList = callbacks.remove(date);
                    if(callList != null) {
                        for (Schedule.Loader one : callList) {
                            if (one != null) one.onError(code, msg);
                        }
                    }
                }
            },data);
        }
    }


    /**
     * Loads the channel from the server first, then runs the instance accessMessage on that copy;
     * a load error is ignored silently.
     */
    public static void accessMessage(int _id, final long ts) {
        one(_id, new Channel.LoaderOne() {
            @Override
            public void onLoad(Channel channel) {
                channel.accessMessage(ts);
            }

            @Override
            public void onError(int code, Message msg) {

            }
        });
    }

    /**
     * Fetches one channel with both background images included; a JSON parse failure is reported
     * as code -1 with a null message.
     */
    public static void one(long id, final LoaderOne loader) {
        Map<String, String> data = new HashMap<>();
        data.put("includes", "images.blackback,images.whiteback");

        DataSource.call(new String[]{"channels", String.valueOf(id)}
                , new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String data) {
                        Gson g = new Gson();
                        try {
                            Channel channel = g.fromJson(data, Channel.class);
                            if(loader != null) loader.onLoad(channel);
                        } catch (JsonSyntaxException e) {
                            if(loader != null) loader.onError(-1 ,null);
                        }
                    }

                    @Override
                    public void onError(int code, Message msg) {
                        if(loader != null) loader.onError(code, msg);
                    }
                }, data);
    }

    /**
     * Offers a guest user to register before watching.
     * @return true if the user is a guest and the offer is shown
     */
    public boolean startGuestPayment(boolean arhive){
        // Only a logged-in guest gets the offer; for anyone else the method returns false at once.
        if(Users.user != null && Users.user.is_guest){

            if (DialogTools.getAlertDialog() != null) {
                // An open EpgDialog is left on screen; any other alert is dismissed before the
                // offer appears.
                if (!(DialogTools.getAlertDialog() instanceof EpgDialog)) DialogTools.getAlertDialog().dismiss();
            }

            Runnable runnable = () -> {
                Metrics.event("guest_channel_register",id);
                Metrics.page("guest_channel_register", id);

                DialogTools.confirm2(
                        WinTools.getString(R.string.enter_title),
                        WinTools.getContext().getString(R.string.enter_message),
                        WinTools.getString(R.string.enter_message_no),
                        WinTools.getString(R.string.enter_message_ok),
                        2,
                        (dialog, which) -> {
                            Activity ac = DialogTools.getActivity();
                            if (ac instanceof EventsActivity) {
                                ((EventsActivity) ac).restoreView();
                            }

                            // Answer 0 opens the login screen for this channel, passing a content
                            // URI that ends in /channel/ and the id. Any other answer resumes live
                            // playback when the request was for the archive.
                            if (which == 0) {
                                Metrics.event("guest_channel_register_start", id);
                                Intent intent = new Intent(DialogTools.getActivity(), Login2Activity.class);
                                intent.putExtra("quickPay", true);
                                intent.putExtra("enter_phone", true);
                                intent.setAction("CHANNEL");
                                intent.setData(Uri.parse("content://" + GlobalVar.GlobalVars().app().getPackageName() + "/channel/" + id));
                                DialogTools.getActivity().startActivityForResult(intent, 100);
                            } else {
                                if(arhive) playBack(0, true, true,true,null);
                                Metrics.event("guest_channel_register_no", id);
                            }
                        }
                );
            };

            // The dialog opens 500 ms later through a Handler on the calling thread's looper, but
            // true is returned straight away.
            new Handler().postDelayed(runnable, 500);
            return true;
        }
        return false;
    }

    /**
     * Opens the quick-purchase page of Settings2Activity for the chosen packet set after 100 ms,
     * expecting a result under request code 100.
     */
    private void startPayment(QuickPackets quickPacket) {

        Runnable runnable = () -> {
            Intent intent = new Intent(DialogTools.getActivity(), Settings2Activity.class);
            intent.putExtra("prefix", "quick");
            intent.putExtra("quickPay", true);
            intent.putExtra("page", 202);
            intent.putExtra("obj", quickPacket);
            DialogTools.getActivity().startActivityForResult(intent, 100);
        };

        new Handler().postDelayed(runnable, 100);
    }


    /**
     * Stops a second packet dialog from opening while one is loading or showing. Each dialog
     * outcome clears it, and a timer clears it 1 s after the packets load or fail.
     */
    protected boolean quickPacketsStart = false;

    /**
     * Steps, in order: a guest gets the registration offer. An archive request (ts not 0) on a
     * channel with no archive depth gets an offer to open the channel instead. Everyone else gets
     * the packets that unlock the channel.
     */
    public void accessMessage(final long ts) {

        if(startGuestPayment(ts != 0)) return;

        if(ts != 0)
        {
            // If this object has no archive depth, the real depth of the channel cached in
            // DataMain is used instead.
            int rad = archived_days;
            if(rad == 0)
            {
                Channel save = DataMain.instance().get(id);
                if(save != null && save.real_archived_days != 0) rad = save.real_archived_days;
            }
            if(rad == 0)
            {
                final Activity context = WinTools.CurrentActivity();
                if(context != null)
                {
                    String message = WinTools.CurrentActivity().getResources().getString(R.string.new_packets_archive, this.name);
                    message = WinTools.getContext().getString(R.string.no_archive_start);
                    int buttonYes = R.string.YES;
                    int buttonNo = R.string.NO;

                    DialogTools.confirm(name, message, context.getString(buttonNo), context.getString(buttonYes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Only answer 0 acts: it opens the channel's "channel" destination
                            // with timestamp 0, and only when an activity is available.
                            if(which != 0) return;

                            EventsActivity ev = (EventsActivity) WinTools.getActivity();

                            if(ev == null) return;

                            final Destination dest = new Destination(id, "channel", 0);
                            dest.run(Destination.baseFragment);
                        }
                    });
                    return;
                }
            }
        }

        if(quickPacketsStart) return;

        quickPacketsStart = true;
        Metrics.event("selectChannelPacket", id);

        quickPackets(ts , new QuickPackets.Loader(){

            @Override
            public void onLoad(final QuickPackets[] result) {


                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        quickPacketsStart = false;
                    }
                }, 1000);

                // Default text for live access; an empty result or an archive request replaces it
                // below.
                String message = WinTools.getContext().getResources().getString(R.string.new_packets, name);

                // No packets can unlock the channel: a "no tariff" alert is shown and the flag is
                // cleared at once.
                if(result == null || result.length == 0)
                {
                    Metrics.event("NoTariff", id);
                    message = WinTools.getContext().getResources().getString(R.string.new_packets_empty, name);
                    Metrics.page("no_tarif_page", id);
                    DialogTools.alert(WinTools.getString(R.string.new_packets_empty_title),
                            message, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Metrics.backPage(0);

                                }
                            });
                    quickPacketsStart = false;
                    return;
                }

       try {

           if (ts != 0) {
               Metrics.event("quick_packets_arhive", id);
               message = WinTools.getContext().getString(R.string.new_packets_archive, name);
           } else {
               Metrics.event("quick_packets_live", id);
           }

           // which in the YES listener indexes result; that is also each packet set's id, as set
           // in quickPackets.
           DialogTools.selectPacket(Channel.this, message, WinTools.getContext().getResources().getString(R.string.new_packets_description),
                   result, (dialog, which) -> {   // YES

                       quickPacketsStart = false;

                       // With parental controls on, the PIN is checked against the user's parental
                       // code first; startPayment runs from the dialog's onHide.
                       if (GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls")) {
                           NumbersDialog.run(WinTools.getActivity(), WinTools.getString(R.string.password_enter_title_dialog), new NumbersDialog.Result() {
                               @Override
                               public boolean onSubmit(String s) {
                                   if (Users.user == null) return false;
                                   boolean success = s.equals(Users.user.parental_code);

                                   if (!success) {
                                       GlobalVar.GlobalVars().error(new Message(WinTools.getString(R.string.settings_password_error)), 4L);
                                       Toasty.error(WinTools.getContext(), WinTools.getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                                   }

                                   return success;
                               }

                               @Override
                               public void onHide() {
                                   quickPacketsStart = false;
                                   startPayment(result[which]);

                               }
                           });
                       }else {
                           quickPacketsStart = false;
                           startPayment(result[which]);
                       }
                   },(dialog, which) -> { // NO
                       // Declined. Inside a PlayActivity with nothing playing: if the EPG dialog
                       // is open, an archive request falls back to live playback; otherwise the
                       // activity finishes. Elsewhere, an archive request falls back to live
                       // playback.
                       quickPacketsStart = false;
                           Metrics.backPage(0);
                           if(WinTools.getActivity() instanceof PlayActivity && Channel.current == null){
                               PlayActivity pa = ((PlayActivity)WinTools.getActivity());
                               if ((pa.getEpgDialog() != null) && pa.getEpgDialog().isShowing()) {
                                   if(ts != 0){
                                       playBack(0, true, true,true,null);
                                   }
                               } else {
                                   WinTools.CurrentActivity().finish();
                               }

                           } else
                               if(ts != 0 && !(WinTools.getActivity() instanceof PlayActivity)){
                               playBack(0, true, true,true,null);
                           }
                   });

           // Back or cancel on the packet dialog records backPage, and inside a PlayActivity with
           // nothing playing it either resumes live or finishes the activity, like the NO button.
           if (DialogTools.getAlertDialog() != null) {

               DialogTools.getAlertDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                   @Override
                   public void onCancel(final DialogInterface di) {
                       Metrics.backPage(0);
                       if (WinTools.getActivity() instanceof PlayActivity && Channel.current == null) {
                           PlayActivity pa = ((PlayActivity) WinTools.getActivity());
                           if ((pa.getEpgDialog() != null) && pa.getEpgDialog().isShowing()) {
                               if (ts != 0) playBack(0, true, true,true,null);
                           } else {
                               WinTools.CurrentActivity().finish();
                           }
                       } else
                           if (ts != 0 && WinTools.CurrentActivity() instanceof PlayActivity) {
                               playBack(0, true, true,true,null);
                       }
                   }
               });
           }

       } catch(WindowManager.BadTokenException e) {
           e.printStackTrace();
           quickPacketsStart = false;
       }
            }

            @Override
            public void onError(int code, Message message) {
                // Errors show nothing; they only re-enable the dialog after 1 s.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        quickPacketsStart = false;
                    }
                }, 1000);
            }

        });
    }
    /**
     * ts is sent as "timestamp"; 0 asks for the packets that unlock live viewing.
     */
    public void quickPackets(long ts, final QuickPackets.Loader quickPacketsLoader) {
        Map<String, String> data = new HashMap<>();
        data.put("timestamp", String.valueOf(ts));

        DataSource.call(new String[]{"channels", String.valueOf(id), "quick_sales_packets"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Gson g = new Gson();
                try {
                    // After parsing, each id is replaced by its position in the array, so a list
                    // index chosen in the dialog and the packet set's id agree.
                    QuickPackets[] packets = g.fromJson(data, QuickPackets[].class);
                    // write id of source packet
                    for(int i=0;i< packets.length; i++) packets[i].id = i;

                    if(quickPacketsLoader != null) quickPacketsLoader.onLoad(packets);

                } catch (JsonSyntaxException e) {
                    if(quickPacketsLoader != null) quickPacketsLoader.onError(-1 ,new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message msg) {
                if(quickPacketsLoader != null) quickPacketsLoader.onError(code, msg);
            }
        }, data);
    }
    /**
     * One purchasable set of packets with its combined price; it is passed whole to the payment
     * screen as the "obj" extra.
     */
    public static class QuickPackets extends DataObject {
        @SerializedName("id")
        public int id;
        @SerializedName("total_price")
        public float totalPrice;
        @SerializedName("packets")
        public Packet[] packets;      // объект. Список пакетов

        @Override
        public long getId() {
            return id;
        }

        /**
         * Prefixes each packet id with "_": packets 5 and 7 give "_5_7", and an empty set gives
         * "".
         */
        public String getIds() {
            String result = "";
            for (Packet pack:packets) {
                result += "_" + pack.getId();
            }
            return result;
        }

        @Override
        public String toString() {
            return getTitle();
        }

        /**
         * Packet names joined with " + "; the first name has no separator in front.
         */
        public String getTitle() {
            StringBuilder builder = new StringBuilder();
            for (Packet packet : packets) {
                if (builder.length() > 0) builder.append(" + ");
                builder.append(packet.name);
            }
            return builder.toString();
        }

        /**
         * HTML text: each packet's name is underlined and white, followed by " - " and its
         * description, and entries are separated by ".<br/><br/>".
         */
        public String getDescription() {
            StringBuilder builder = new StringBuilder();
            for (Packet packet : packets) {
                if (builder.length() > 0) builder.append(".<br/><br/>");
                builder.append ("<u><font color=\"#ffffff\">");
                builder.append (packet.name);
                builder.append ("</font></u> - ");
                builder.append (packet.description);
            }
            return builder.toString();
        }

        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(QuickPackets[] array);
        }
    }

    /**
     * Returns true if the timestamp is in the future or older than the archive depth.
     */
    @SuppressWarnings({"RedundantIfStatement", "BooleanMethodIsAlwaysInverted"})
    public boolean NotAvailable(long ts) {
        // ts 0 means live, which this method always treats as available.
        if (ts == 0) return false;
        Log.i(TAG, "NotAvailable: timestamp" + TimeFunc.fullDate().format(ts * 1000));
        Log.i(TAG, "NotAvailable:" + TimeFunc.fullDate().format(System.currentTimeMillis()));

        // A time at or after the current second is not yet in the archive.
        if(ts >= System.currentTimeMillis() / 1000) return true;

        // The archive window in seconds is now minus archived_days days; with archived_days 0
        // every past ts falls outside it.
        long archiveStart = (System.currentTimeMillis() / 1000) - (archived_days * 24 * 3600);

        Log.i(TAG, "NotAvailable: " + TimeFunc.fullDate().format(1000 * archiveStart));

        long df = ts - archiveStart;

        Log.i(TAG, "NotAvailable: df:" + df);

        // A 10-second margin also rejects times just inside the window. Example: archived_days 2,
        // now N, start N-172800; ts N-172795 gives df 5 and is rejected, while N-100000 gives
        // 72800 and is accepted.
        return df < 10;
    }

    /**
     * используется для определения может ли пользователь воспроизводить данную передачу
     * с учетом "real_archived_days"
     */
    @SuppressWarnings({"RedundantIfStatement", "BooleanMethodIsAlwaysInverted"})
    public boolean NotAvailableReal(long ts) {
        try {
            // Only times strictly after now are rejected, so the current second passes here,
            // unlike NotAvailable.
            if(ts > System.currentTimeMillis() / 1000) return true;

            if (real_archived_days == 0 && archived_days > 0) {
                // This writes the field itself, so the fallback to archived_days persists on this
                // object.
                real_archived_days = archived_days;
            }

            long df = ts - ((System.currentTimeMillis() / 1000) - (real_archived_days * 24 * 3600));
            // No margin here: a ts exactly at the window start is available.
            return df < 0;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Запускает воспроизведение на данный момент.
     * @param start     - содержит обратный вызов с результатом запуска.
     */
    public void startPlayBack(boolean userStart, Start start){
        // ts 0 requests live playback.
        startPlayBack(0, userStart, start);
    }

    public void startPlayBack(long ts, boolean userStart, Start start){
        Log.i(TAG, "startPlay:" + startPlay);
        // A call while another start is pending reports "already" and clears the flag, so the next
        // call goes ahead.
        if( startPlay)
        {
            if(start != null) start.result(StartType.already);
            startPlay = false;
            return;
        }
        startPlay = true;
        // access() always checks with ts 0, so archive depth is not tested on this path.
        if(! access()){
            if(start != null) start.result(StartType.access);
            startPlay = false;
            return;
        }

        BlackOut.setIsBlackOut(false);

        // BlackOut takes milliseconds, hence ts * 1000; the blackout state is reset just before
        // the check.
        if(BlackOut.checkBlackOut(ts * 1000)) {
            start.result(StartType.blackOur);
            startPlay = false;
            return;
        }

        // Unlike playBack, an age-restricted channel is reported as "age" with no PIN prompt.
        if(! ageAccess()) {
            start.result(StartType.age);
            startPlay = false;
            return;
        }

        if (Profiles.current != null) {
            // The last channel is remembered per profile, under a key built from the profile id.
            GlobalVar.GlobalVars().setPrefInt("last_channel_" + Profiles.current.id, this.id);
        }
        GlobalVar.GlobalVars().action("channel", id);

        // сlear timestamp
        long ts_current = ts;
        if(TimeFunc.checkNow(ts + 30)) ts_current = 0; // если запрашиваемое время меньше 30 секунд от текущего, то отдаем "сейчас"

        final long ts_start = ts_current;
        // history=false marks this request as different from playBack, which sends true.
        getStream(false, ts_current, new Stream.LoaderOne(){

            @Override
            public void onError(int code, Message error) {
                startPlay = false;
                if(error != null) {
                    // A 403 with error code Subscription_needed is reported as access; any other
                    // 403 as error. Other codes also raise the global error display. A null error
                    // reports nothing to start.
                    if(code == 403)
                    {
                       if("Subscription_needed".equals(error.error_code)){
                           Metrics.event("subscription_needed", id);

                           if(start != null) start.result(StartType.access);
                       }else{
                           if(start != null) start.result(StartType.error);
                       }
                    }else{
                        if(start != null) start.result(StartType.error);
                        GlobalVar.GlobalVars().error(error, 2L);
                    }
                }
                startPlay = false;
            }

            @Override
            public void onLoad(Stream stream) {
                if(stream.url == null)
                {
                    GlobalVar.GlobalVars().error(new Message(WinTools.CurrentActivity().getResources().getString(R.string.error_playback_url)), 4L);
                    startPlay = false;
                    if(start != null) start.result(StartType.error);
                    return;
                }
                // Rating is counted only for live playback.
                if(ts_start == 0) FabricWrapper.ratingChannel(Channel.this);
                Stream.current = stream;

                bPlaybackLive = ts == 0;    // режим плейбэка лайв или аквив

                Log.i(TAG, "playUrl:" + ts_start);

                Channel.current = Channel.this;
                // This action takes its id and object from ChannelList's current channel, not from
                // this object.
                GlobalVar.GlobalVars().action("channel", ChannelList.getCurrent().getId(), ChannelList.getCurrent());
                // Listeners of play_stream receive the resolved start time and the stream and
                // start the player.
                GlobalVar.GlobalVars().action("play_stream", ts_start, stream); // запуск проигрывателя

                if(start != null) start.result(StartType.ok);
                // Archive playback also publishes the requested position, in milliseconds.
                if(ts !=0)  GlobalVar.GlobalVars().action("progress", ts * 1000);

            }
        });
    }

    /**
     * Starts playback on the current moment.
     * @param userStart создавался не из перелистываия а ткнул пользователь
     */
    public boolean playBack(long ts, boolean userStart, Runnable runPlayBack) {
        // Defaults to non-guide live mode and hides the preview.
        return playBack(ts,false, true,userStart,runPlayBack);
    }

    /**
     * Lets outside code clear the busy flag.
     */
    public void fixStartPlay(){
        startPlay = false;
    }
    /**
     * Shared by all Channel instances, so a pending request on any channel blocks playBack and
     * startPlayBack for every other channel.
     */
    private static boolean startPlay = false;

    /**
     * Channels under 18 always pass; for 18 and above, access is allowed only while
     * AgeTime.notAccess() is false.
     */
    private  boolean ageAccess() {
        // ограничение доступа
        return this.age < 18 || !AgeTime.notAccess();
    }

    /**
     * Returns false when busy, when there is no access, or when a PIN is needed; otherwise returns
     * true. On the normal path true only means the stream request was sent: the result arrives
     * later through the callbacks.
     */
    public boolean playBack(long ts, boolean _bPlaybackGuideLive, boolean forceHide, boolean userStrart, Runnable runPlayBack) {

        Log.i(TAG, "startPlay:" + startPlay);
        if( startPlay) return false;

        startPlay = true;

        // Without access to this time, a "playChannel" destination is stored on the current
        // activity and the purchase flow opens after 100 ms.
        if(! access(ts)){
            Log.i(TAG, "channel:" + id + " no access");
            EventsHandler ev = WinTools.getActivity();
            if(ev != null)
                ev.setDestination(new Destination(id, "playChannel", ts));

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    accessMessage(ts);
                }
            },  100);

            startPlay = false;
            return false;
        }

        BlackOut.setIsBlackOut(false);

        if(BlackOut.checkBlackOut(ts * 1000)) return true;

        bPlaybackGuideLive = _bPlaybackGuideLive;

        // ограничение доступа
        if(! ageAccess()) {
             // A correct PIN records the access time and repeats the same playBack call. startPlay
             // is cleared right after the dialog opens, so that retry is not blocked by the
             // pending flag.
             NumbersDialog.run(WinTools.getActivity(), WinTools.CurrentActivity().getString(R.string.parent_control), new NumbersDialog.Result() {
                @Override
                public boolean onSubmit(String s) {

                    boolean success = s.equals(Users.user.parental_code);

                    if(!success){
                        GlobalVar.GlobalVars().error(new Message(WinTools.getString(R.string.settings_password_error)), 4L);
                        Toasty.error(WinTools.CurrentActivity(), WinTools.getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                    }else {
                        AgeTime.setAccessTime();
                        playBack(ts, _bPlaybackGuideLive, forceHide, userStrart, runPlayBack);
                    }

                    return success;
                }

                @Override
                public void onHide() {

                }
            });

            startPlay = false;
            return false;
        }

        if(forceHide) GlobalVar.GlobalVars().action("hidePreview", 0);
        GlobalVar.GlobalVars().action("startPlay", 1);
        // Besides the per-profile key, a global last_channel is saved and DataMain is told the
        // selected channel.
        DataMain.instance().setChannel(this.id);
        if (Profiles.current != null) {
            GlobalVar.GlobalVars().setPrefInt("last_channel_" + Profiles.current.id, this.id);
        }
        GlobalVar.GlobalVars().setPrefInt("last_channel", this.id);

        GlobalVar.GlobalVars().action("channel", id);

        long ts_current = ts;
        // сlear timestamp
        if(ts == 0 || TimeFunc.checkNow(ts + 30)) ts_current = 0; // если запрашиваемое время меньше 30 секунд от текущего, то отдаем "сейчас"

        // When a requested archive time was turned into live because it lies within 30 s of now, a
        // short no_archive_access toast is shown.
        if(ts != 0 && ts_current == 0){
            Toasty.info(WinTools.getContext(), R.string.no_archive_access, Toast.LENGTH_SHORT).show();
        }

        Log.i(TAG, "ts= " + " checkNow:" +  (ts == 0 || TimeFunc.checkNow(ts + 30))  + " ts=" + ts_current);

        // Recommended channels are cleared so they are fetched again.
        Users.channelsRecommendedList = null; // сброс ресомендованых каналов.

        Log.i(TAG, "playback live:" + ts_current);

        current = this;
        final long ts_start = ts_current;
        getStream(true, ts_current, new Stream.LoaderOne(){

            @Override
            public void onError(int code, Message error) {
                startPlay = false;
                if(error != null) {
                    if(code == 403)
                    {
                        // Subscription_needed reloads the channel and opens the packet offer for
                        // the same start time. Other 403 errors show the server's message, and
                        // closing that alert finishes a PlayActivity when nothing is playing.
                        if("Subscription_needed".equals(error.error_code)){
                            Metrics.event("subscription_needed", id);
                            Channel.accessMessage(id, ts_start);
                        }else{
                            DialogTools.alert(
                                    WinTools.getString(R.string.title_error),
                                    error.error.message,
                                    (dialog, which) -> {
                                        if(WinTools.getActivity() instanceof PlayActivity && Channel.current == null)
                                            WinTools.CurrentActivity().finish();
                                    });
                        }
                    }else GlobalVar.GlobalVars().error(error, 2L);
                }
                startPlay = false;
            }

            @Override
            public void onLoad(Stream stream) {
                if(stream.url == null)
                {
                    GlobalVar.GlobalVars().error(new Message(WinTools.getContext().getResources().getString(R.string.error_playback_url)), 4L);
                    startPlay = false;
                    return;
                }
                if(ts_start == 0) FabricWrapper.ratingChannel(Channel.this);
                if(ts !=0)  GlobalVar.GlobalVars().action("progress", ts * 1000);

                Stream.current = stream;
                bPlaybackLive = ts == 0;    // режим плейбэка лайв или аквив
                Log.i(TAG, "playUrl:" + ts_start);
                Channel.current = Channel.this;

                // без явного запуска пользователем реклама не показывается.
                if(!userStrart) stream.adLinks = null;

                // Each stream publishes its ad links as the current set, null included.
                AdLinks.setCurrent(stream.adLinks);

                // The flag is cleared before runPlayBack and the ad decision, so either of them
                // may start another playback.
                startPlay = false;

                if(runPlayBack != null) runPlayBack.run();

                // An ad runs only when the advertising resource is on, the stream has ad links,
                // and AdManager says their period allows it; otherwise the stream plays directly
                // with status none.
                if (WinTools.getContext().getResources().getBoolean(R.bool.advertising) && stream.adLinks != null
                        && AdManager.advertisingTime(stream.adLinks.period)) {
                    Log.i(TAG, "period:" + stream.adLinks.period);
                    Log.i(TAG, "allow_disable:" + stream.adLinks.allow_disable);
                    Log.i(TAG, "AdPlayActivity start - call");
                    AdStarter.instance(WinTools.getActivity()).play(ChannelList.getCurrent(), stream, ts_start);
                } else {
                    Log.i(TAG, "playback adv skip: " + AdManager.getLastTimeAdvertising() + " userStrart:" + userStrart);

                    playbackStream(stream, ts_start, 0, userStrart, AdManager.AdvertisingStatus.none);
                }
            }
        });

        return true;
    }

    /**
     * Skip shows the EPG after 100 ms instead of playing. Empty plays at once. Any other status
     * plays after 500 ms, but only when the current activity is a play activity; otherwise nothing
     * is sent.
     */
    public  void playbackStream(Stream stream, long ts_start, long bigAdTimeUse, boolean userStart, AdManager.AdvertisingStatus status){
        current = this;
        Log.i(TAG, "playbackStream");
        if(status == AdManager.AdvertisingStatus.skip){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    current = Channel.this;
                    GlobalVar.GlobalVars().action("showEPG", 0);
                }
            }, 100);

        } else if(status == AdManager.AdvertisingStatus.empty){
            GlobalVar.GlobalVars().action("playUrl", ts_start, stream);
        } else {
            if(WinTools.getActivity() != null && WinTools.getActivity().isPlayActivity())
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        current = Channel.this;
                        GlobalVar.GlobalVars().action("playUrl", ts_start, stream);
                    }
                }, 500);
        }
        startPlay = false;
    }

    /**
     * Receive stream for playback.
     * @param ts Timestamp.
     * @param loader Is Response ep call handler
     */
    private   void getStream(boolean hash, long ts, Stream.LoaderOne loader)
    {
        // Playback is flagged as starting, and the channel is recorded in the statistics and the
        // "channel" preference, before the request is sent.
        startingPlayback = true;

        GlobalVar.stat(id, this.name);

        bPlaybackLive = ts == 0; // режим плейбэка лайв или аквив

        GlobalVar.GlobalVars().setPrefInt("channel", id);

        Map<String, String> data = new HashMap<>();
        // A live request (ts 0) sends no ts parameter.
        if(ts > 0) data.put("ts", String.valueOf(ts));

        data.put("history", String.valueOf(hash));

        // The stream type key chooses which URL field is copied into url below.
        data.put("type", Stream.streamType().key);

        // The old player is stopped and a new one requested before the stream is even fetched.
        GlobalVar.GlobalVars().action("stop", 0);
        GlobalVar.GlobalVars().action("createPlayer", 0);

        long z_id = id;
        final Channel mChannel = this;
        current = mChannel;  // ранний старт без проверки

        DataSource.call(new String[]{"channels", String.valueOf(z_id), "stream"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Stream stream = new Gson().fromJson(data, Stream.class);

                    // Gson returns null for an empty body; that is reported as error code 0.
                    if(stream == null) {
                        if(loader != null) {
                            loader.onError(0, new Message(new Message.Error("")));
                        }
                        return;
                    }

                    if(Stream.streamType().key.equals("hls") && stream.hls_mbr != null) stream.hls = stream.hls_mbr;

                    // URL choice: the field for the stream type comes first; http then replaces
                    // it, http_low replaces both, and hls fills in if url is still null. For type
                    // "local" with local, http and http_low all set, url ends up as http_low. Type
                    // "hls" uses hls_mbr when present.
                    switch (Stream.streamType().key) {
                        case "hls":
                            stream.url = stream.hls;
                            break;
                        case "local_low":
                            stream.url = stream.local_low;
                            break;
                        case "local":
                            stream.url = stream.local;
                            break;
                    }

                    if(stream.http != null) stream.url = stream.http;
                    if(stream.http_low != null) stream.url = stream.http_low;

                    if(stream.url == null && stream.hls != null) stream.url = stream.hls;

                    loader.onLoad(stream);

                    // Analytics parameters are applied after the loader has run, with the live
                    // flag taken from ts.
                    TNSCounter.setParams(stream.getTrackerParams("tns"), ts == 0);

                } catch (JsonSyntaxException | OutOfMemoryError  | NullPointerException e) {
                    if(loader != null)
                    {
                        loader.onError(-1 ,new Message(new Message.Error(e.getMessage())));
                    }
                }
            }

            @Override
            public void onError(int errCode, Message msg) {
                // Codes 0 and 504 are reported and then retried after 5 s with the same arguments;
                // each retry stops and recreates the player again and reports again if it fails.
                loader.onError(errCode, msg);
                if(errCode == 0 || errCode == 504) {
                    new Handler().postDelayed(() -> getStream(hash, ts, loader),5000);
                }
            }
        }, data);
    }

    /**
     * Requests the hls stream without any player actions or state changes, and hands back the
     * stream with url set to its hls field.
     */
    public  void playHLS(boolean hash, long ts, Stream.LoaderOne loader)
    {
        Map<String, String> data = new HashMap<>();
        if(ts > 0) data.put("ts", String.valueOf(ts));

        data.put("history", String.valueOf(hash));
        data.put("type", "hls");

        DataSource.call(new String[]{"channels", String.valueOf(id), "stream"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Gson g = new Gson();
                Stream result = g.fromJson(data, Stream.class);
                result.url = result.hls;
                loader.onLoad(result);
            }

            @Override
            public void onError(int code, Message msg) {
                loader.onError(code, msg);
            }
        }, data);
    }

    /**
     * Pairs a channel_id with an array of channel ids in a fixed table.
     */
    public static class ChannelsLink {

        static final ChannelsLink[] channelsLinks = {
                new ChannelsLink(3929, new int[]{1, 40, 143, 701, 731, 751, 3431, 3458, 3567, 3621, 3821, 3902, 3931}),
                new ChannelsLink(2, new int[]{57, 162, 702, 732, 752, 3432, 3459, 3507, 3573, 3622, 3672, 3752, 3932}),
                new ChannelsLink(3948, new int[]{3, 5, 52, 703, 733, 3433, 3580, 3623, 3673, 3823, 3933, 3978}),
                new ChannelsLink(4, new int[]{155, 704, 734, 754, 3434, 3449, 3463, 3505, 3624, 3674, 3824, 3934}),
                new ChannelsLink(169, new int[]{5, 218, 382, 705, 735, 755, 3435, 3625, 3677, 3825, 3980}),
                new ChannelsLink(59, new int[]{6, 174, 706, 736, 756, 3826, 3935, 3981}),
                new ChannelsLink(49, new int[]{7, 166, 707, 737, 3436, 3574, 3626, 3680, 3753, 3936}),
                new ChannelsLink(40, new int[]{8, 217, 708, 758, 3828, 10040}),
                new ChannelsLink(199, new int[]{9, 384, 709}),
                new ChannelsLink(3, new int[]{10, 710, 740, 760, 3564, 3627, 3679, 3830, 3937, 10003}),
                new ChannelsLink(7, new int[]{11, 200, 711, 741, 761, 3420, 3628, 3831, 3938}),
                new ChannelsLink(60, new int[]{12, 116}),
                new ChannelsLink(10008, new int[]{8, 13, 312, 713, 743, 763, 3418, 3437, 3460, 3629, 3833, 3939}),
                new ChannelsLink(10115, new int[]{14, 115, 248, 714, 744, 764, 3438, 3575, 3630, 3940}),
                new ChannelsLink(3947, new int[]{15, 66, 715, 745, 765, 3439, 3576, 3631, 3941, 3971}),
                new ChannelsLink(3570, new int[]{9, 387, 716, 746, 766, 3440, 3565, 3632, 3836, 3942}),
                new ChannelsLink(170, new int[]{17, 20, 717, 747, 767, 3441, 3577, 3633, 3943}),
                new ChannelsLink(118, new int[]{18, 718, 748, 768, 3578, 3682, 3944, 3989}),
                new ChannelsLink(3946, new int[]{6, 719, 749, 769, 3419, 3442, 3566, 3579, 3634, 3945, 3990}),
                new ChannelsLink(10, new int[]{20, 3840, 3991, 10010})};

        final int channel_id;
        final int[] channels;

        ChannelsLink(int channel_id, int[] channels) {
            this.channel_id = channel_id;
            this.channels = channels;
        }
        /**
         * Returns its argument unchanged; the table is not consulted.
         */
        @Deprecated
        public static int fix(int id) {
            return id;
        }

    }


}
