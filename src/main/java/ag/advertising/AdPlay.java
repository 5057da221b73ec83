/*
 * Turns one parsed VAST ad into a playable session. init collects impression, progress, click,
 * error and skip data from the inline ad, picks a media file and reads extensions. play then
 * follows a wrapper tag URI through VastLoader if no file was found, and hands the file to the
 * player through action events. Player events arrive in onEvent, where progress percentages fire
 * trackers in aCounters and named events such as pause, skip or error fire those in aEvents, each
 * URL at most once. Progress also drives the skip countdown, and completion is latched so
 * ad_finish is sent once.
 */
package ag.advertising;

import ag.a24h.api.Message;
import ag.a24h.api.models.AdLinks;
import ag.a24h.common.EventsHandler;
import ag.advertising.common.Events;
import ag.advertising.models.XMLVastModels;
import ag.advertising.models.XmlData;
import ag.advertising.unique.UniqueManager;
import ag.advertising.utils.XMLTransport;
import ag.common.data.DataObject;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;

public class AdPlay extends Events {
    protected static final String TAG = "AdPlay";
    /**
     * Shared by every instance and incremented after each successful play. setPlayIndex logs the
     * new value and lets callers reset it.
     */
    private static int playIndex = 0;

    private final String adName;
    protected ClickInfo clickInfo;
    /**
     * Progress trackers keyed by percent of playback (0, 25, 50, 75, 100). doTracker fires every
     * list whose key is at or below the current percent.
     */
    private final Map<Integer, ArrayList<EventCall>> aCounters = new HashMap<>();
    /**
     * Trackers fired by name rather than by progress. These are error, link_click and any other
     * tracking event the creative declares, such as pause, resume or skip.
     */
    private final Map<String, ArrayList<EventCall>> aEvents = new HashMap<>();
    /**
     * Names already reported to Metrics, so each name is counted once per ad even when several
     * URLs share it.
     */
    private final ArrayList<String> aCallEvents;
    /**
     * Latched by complete, so ad_finish and the 100% trackers are sent once whatever mix of
     * complete, error, empty or skip arrives.
     */
    private boolean isComplete = false;
    /**
     * Skip delay in seconds, taken from skipOffset or a skipTime extension. A value of -1 or 0
     * means there is no timed skip.
     */
    private int skipTime = -1;
    /**
     * Skip point as a percentage of duration, from a '%' skipOffset. When positive, progress uses
     * it ahead of skipTime.
     */
    private int skipTimePersent = -1;

    /**
     * Duration and position as reported by the player. They are compared against skipTime * 1000,
     * so both are handled as milliseconds.
     */
    private long duration = 0;
    private long prograss = 0;
    /**
     * Set only once play has a media file. Until then, progress updates are ignored.
     */
    private boolean adInit = false;
    private XMLVastModels.InLine inLine;
    private XMLVastModels.MediaFile mediaFile;
    private XMLVastModels.Ad ad;
    private final AdLinks.Banner banner;
    public Info info;

    private final long object_id;

    public static void setPlayIndex(int playIndex) {
        AdPlay.playIndex = playIndex;
        Log.i(TAG, "AdManager > playIndex: " + playIndex);
    }

    public static int getPlayIndex() {
        return playIndex;
    }

    /**
     * Runs init immediately, so trackers, skip data and the media file are ready before play.
     * ad.id is read directly, so ad must not be null.
     */
    public AdPlay(XMLVastModels.Ad ad, AdLinks.Banner banner, EventsHandler handler, long object_id) {
        super(handler);
        Log.i(TAG, "key create: " + key);

        this.ad = ad;
        this.object_id = object_id;
        this.banner = banner;
        aCallEvents = new ArrayList<>();
        adName = ad.id;

        collMetrics("load");
        init();
    }

    public interface PreparePlayListener {
        void onComplete(boolean isSuccess);
    }

    /**
     * Registers a progress tracker under a percent key and drops empty URLs. A URL without '%'
     * gets the pass's rand value appended: '?rand=N' when it has no query yet, '&rand=N'
     * otherwise. URLs containing '%' are stored unchanged.
     */
    protected void addEvent(int event, String tracker, long rand, String name) {
        if (tracker.isEmpty()) {
            Log.i(TAG, "addEvent:" + event + " name:" + name + "  url:empty");
            return;
        }
        if (aCounters.get(event) == null) {
            aCounters.put(event, new ArrayList<>());
        }
        if (!tracker.contains("%")) {
            tracker += (tracker.contains("?") ? "&" : "?") + "rand=" + rand;
        }
        ArrayList<EventCall> trLst = aCounters.get(event);
        if (trLst != null)
            trLst.add(new EventCall(name, tracker));
        Log.i(TAG, "addEvent:" + event + " name:" + name + "  url:" + tracker);
    }

    /**
     * Registers a named tracker. Unlike the progress variant, it accepts empty URLs and appends no
     * rand parameter.
     */
    protected void addEvent(String event, String tracker, String name) {
        if (aEvents.get(event) == null) {
            aEvents.put(event, new ArrayList<>());
        }
        ArrayList<EventCall> trLst = aEvents.get(event);
        if (trLst != null)
            trLst.add(new EventCall(name, tracker));
    }


    /**
     * One tracker URL. use starts true and is cleared when the URL is requested, so repeated
     * progress or event calls never request it twice.
     */
    protected static class EventCall {
        public String name;
        public boolean use = true;
        public String url;

        EventCall(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }


    @Override
    public void destroy() {
        super.destroy();
        Log.i(TAG, "key delete: " + key);
    }

    /**
     * Reports an event for this ad to Metrics with the current placement, ad index and object id.
     * The name 'none' is used when the ad has no id.
     */
    protected void collMetrics(String event) {
        Metrics.advertisement(adName == null ? "none" : adName, event, AdManager.getCurrentPlace(), AdManager.getAdsIndex(), object_id);
    }

    /**
     * Reads the ad's inline section into trackers, click data, skip settings and the chosen media
     * file. It runs again from preparePlay after a wrapper resolves, appending to the same maps
     * rather than replacing them, while skipTime is reset to -1 each pass.
     */
    private void init() {
        skipTime = -1;
        Log.i(TAG, "Ad id:" + ad.id);
        inLine = ad.getInLine();

        if (ad.getInLine() != null)
            inLine = ad.getInLine();

        Log.i(TAG, "AdSystem:" + inLine.getAdSystem());
        Log.i(TAG, "Error:" + inLine.getError());

        if (inLine.error != null) {
            for (XMLVastModels.Tracking error : inLine.error) {
                addEvent("error", error.getValue(), "error");
            }
        }

        Log.i(TAG, "Ad Impression:" + inLine.getImpression().length);

        // One random number per init pass, shared by every impression and progress tracker added
        // in that pass.
        long rand = Math.round(Math.random() * 1000);
        for (XMLVastModels.Impression impression : inLine.getImpression()) {
            addEvent(0, impression.getUrl(), rand, "Impression");
        }

        for (XMLVastModels.Creative creative : inLine.getCreatives().getCreative()) {
            initCreative(creative.getLinear(), rand);

            // The last ClickThrough becomes clickInfo, so a later creative overrides an earlier
            // one.
            for (XMLVastModels.Tracking clk : creative.getLinear().getVideoClicks().getClickThrough()) {
                clickInfo = new ClickInfo("", clk.value);
            }
            for (XMLVastModels.Tracking clk : creative.getLinear().getVideoClicks().getClickTracking()) {
                addEvent("link_click", clk.getValue(), "link_click");
            }

            // mp4: highest bitrate on API 21+, lowest on older devices
            int os = 0;
            for (XMLVastModels.MediaFile mf : creative.getLinear().getMediaFiles().getMediaFile()) {
                if ("video/mp4".equals(mf.getType().toLowerCase())) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // os == 0 lets the first mp4 be taken regardless of bitrate. Example:
                        // bitrates 800, 1500, 500 choose 1500 on API 21+ and 500 below it.
                        if (mf.getBitrate() > os || os == 0) {
                            os = mf.getBitrate();
                            mediaFile = mf;
                        }
                    } else {
                        if (mf.getBitrate() < os || os == 0) {
                            os = mf.getBitrate();
                            mediaFile = mf;
                        }
                    }
                }
                Log.i(TAG, "bitrate:" + os);

                // A text/html file replaces whatever mp4 was chosen so far and is counted as an
                // mraid metric. An mp4 later in the list can still replace it if it passes the
                // bitrate test.
                if ("text/html".equalsIgnoreCase(mf.getType())) {
                    mediaFile = mf;
                    collMetrics("mraid");
                }
            }
        }

        // Skip extensions are ignored when the ad has a wrapper, so only a non-wrapper ad's
        // skipTime extension applies.
        extension(ad.getInLine().getExtensions().getExtension(), ad.wrapper != null);

        // The inline error string is registered as one more error tracker, in addition to the
        // individual error elements above.
        if (!ad.getInLine().getError().isEmpty())
            addEvent("error", ad.getInLine().getError(), "error");

    }

    /**
     * Reads a colon-separated time as seconds, multiplying the running total by 60 before each
     * part: '00:00:15' gives 15 and '01:30' gives 90. A part that is not an integer ends parsing
     * and keeps the total so far. this.skipTime is set only for a positive result, but callers
     * also assign the return value, so a zero result sets skipTime to 0.
     */
    protected int parseTime(String sTime) {
        String[] sT = sTime.split(":");
        int skipTime = 0;
        try {
            for (String time : sT) {
                skipTime = skipTime * 60 + Integer.parseInt(time.trim());
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if (skipTime > 0) {
            this.skipTime = skipTime;
            Log.i(TAG, "skipTime:" + this.skipTime + " extension: " + sTime);
        }
        return skipTime;
    }

    /**
     * Applies extensions by type. nroa_inform fills info for the player, and skipTime and
     * skipTime2 set the skip delay unless isWrapper is true. yaID is only logged, and other types
     * are ignored.
     */
    protected void extension(XMLVastModels.Extension[] extensions, boolean isWrapper) {
        for (XMLVastModels.Extension extension : extensions) {
            switch (extension.type) {
                case "yaID":
                    Log.i(TAG, "yaID: " + extension.getData() + " type:" + extension.type);
                    break;
                case "nroa_inform":
                    info = new Info(extension.Title, extension.Url);
                    Log.i(TAG, "nroa_inform: Title: " + extension.Title + " url:" + extension.Url);
                    break;
                case "skipTime":
                case "skipTime2":
                    if (isWrapper) break;

                    skipTime = parseTime(extension.getData());
                    Log.i(TAG, "skipTime:" + skipTime + " extension: " + extension.getData() + " type:" + extension.type);
                    break;
                default:
            }
        }
    }


    /**
     * Derives skip settings from skipOffset and routes tracking events by name. start and
     * creativeView go to 0%, the quartiles to 25, 50 and 75, and complete to 100. Every other
     * event name goes to the named tracker map.
     */
    private void initCreative(XMLVastModels.Linear creative, long rand) {
        // A skipOffset containing ':' is read as a time in seconds, and one containing '%' as a
        // percentage. An unparseable percentage leaves skipTimePersent unchanged.
        if (creative.skipOffset != null) {
            if (creative.skipOffset.contains(":")) {
                skipTime = parseTime(creative.skipOffset);
                Log.i(TAG, "skipTime: " + skipTime);
            }
            if (creative.skipOffset.contains("%")) {
                try {
                    skipTimePersent = Integer.parseInt(creative.skipOffset.replace("%", "").trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        for (XMLVastModels.Tracking tracker : creative.getTrackingEvents().getTracking()) {
            switch (tracker.getEvent()) {
                case "start":
                case "creativeView":
                    addEvent(0, tracker.getValue(), rand, tracker.getEvent());
                    break;
                case "midpoint":
                    addEvent(50, tracker.getValue(), rand, tracker.getEvent());
                    break;
                case "thirdQuartile":
                    addEvent(75, tracker.getValue(), rand, tracker.getEvent());
                    break;
                case "complete":
                    addEvent(100, tracker.getValue(), rand, tracker.getEvent());
                    break;
                case "firstQuartile":
                    addEvent(25, tracker.getValue(), rand, tracker.getEvent());
                    break;
                default:
                    addEvent(tracker.getEvent(), tracker.getValue(), tracker.getEvent());
            }
        }
    }

    /**
     * Maps player actions onto trackers and state. ad_duration stores only positive values, and
     * ad_progress stores the position before progress() reads it. ad_complete, ad_error and
     * ad_empty all end in complete, but only ad_complete fires the 100% trackers.
     */
    @Override
    protected void onEvent(String action, long progress, Intent intent) {
        super.onEvent(action, progress, intent);

        switch (action) {
            case "ad_duration":
                if (progress > 0) {
                    Log.i(TAG, "ad_duration: " + progress);
                    duration = progress;
                }
                break;
            case "ad_start":
                doTracker(0);
                break;
            case "ad_pause":
                doTrackerEvent("pause");
                break;
            case "ad_resume":
                doTrackerEvent("resume");
                break;
            case "ad_error":
                error();
                break;
            case "ad_empty":
                empty();
                break;
            case "ad_progress":
                prograss = progress;
                Log.i(TAG, "progress: " + prograss + " ad_duration: " + duration + " skip: " + skipTime + " skipTimePersent:" + skipTimePersent);
                progress();
                break;
            case "ad_complete":
                Log.i(TAG, "ad_complete- start");
                complete(false);
                break;
            case "ad_link_click":
                doTrackerEvent("link_click");
                break;
            case "ad_click":
                click();
                break;
        }
    }

    /**
     * Ends the ad without firing completion trackers. It is used when no media could be prepared
     * or the player reports ad_empty.
     */
    protected void empty() {
        complete(true);
    }

    /**
     * Fires the named error trackers, then ends the ad without completion trackers.
     */
    protected void error() {
        doTrackerEvent("error");
        complete(true);
    }

    /**
     * force skips the 100% trackers for ends that are not a full view. The isComplete latch makes
     * later calls do nothing, so ad_finish is emitted once.
     */
    private void complete(boolean force) {
        Log.i(TAG, "ad_finish:" + isComplete);
        if (isComplete) return;
        isComplete = true;
        if (!force)
            doTracker(100);
        action("ad_finish", 0, null);
    }

    /**
     * Treats a click as a skip once elapsed time passes skipTime seconds and that point lies
     * within the duration. Example: skipTime 5, progress 6000 and duration 30000 skip, while
     * progress 4000 does nothing. Only the seconds-based skip time is checked here, not
     * skipTimePersent.
     */
    private void click() {
        Log.i(TAG, "skipTime: " + skipTime * 1000 + " progress:" + prograss);
        if (skipTime > 0 && skipTime * 1000f < prograss && skipTime * 1000f < duration) {
            // A skip after completion still stops playback but sends no skip tracker.
            if (!isComplete)
                doTrackerEvent("skip");
            Log.i(TAG, "skip");
            action("ad_stop", 0, null);
            complete(true);
        }
    }

    /**
     * Fires progress trackers up to the current percent, then reports the skip or end countdown to
     * the handler. Example: progress 15000 of 30000 gives 50, firing the unused 0, 25 and 50
     * lists.
     */
    private void progress() {
        if (!adInit) return;

        doTracker(duration == 0 ? 0 : Math.round((prograss * 100f) / duration));

        // Whole seconds left. In the final second this is 0, and no countdown is sent.
        long nTxt = (duration - prograss) / 1000;

        Log.i(TAG, "progress: " + prograss + " duration: " + duration + " skipTime: " + skipTime + " nTxt: " + nTxt);

        if (duration > 0 && prograss > 0 && nTxt > 0) {
            Log.i(TAG, "skipTime:" + skipTime + " skip progress:" + (skipTime - prograss / 1000) + " duration:" + (duration - 1000));
            // Percentage skip. With duration 30000 and 20%, the skip point is 6000. At 3000 ms,
            // ad_till_skip_percent carries 50, the progress toward the skip point. At 18000 ms,
            // ad_skip carries (18000-6000)*100/(30000-6000) = 50, the progress through the rest.
            if (skipTimePersent > 0) {
                long time = Math.round(duration * skipTimePersent / 100f);
                if (time > prograss) {
                    long play = Math.round(prograss * 100f / time);
                    action("ad_till_skip_percent", play, null);
                    Log.i(TAG, "skipTime2: " + skipTime + " skip progress: " + time + " prograss: " + prograss);
                } else {

                    long play = Math.round((prograss - time) * 100f / (duration - time));
                    Log.i(TAG, "skipTime: " + time + " skip progress: " + play + " prograss: " + prograss);
                    action("ad_skip", play, null);
                }
                return;
            }
            // The seconds skip applies only if the skip point is more than a second before the
            // end. Before that point, the handler gets the percent reached and the milliseconds
            // still to wait: skipTime 5 at 2000 ms gives 40 and 3000. After it, ad_skip carries
            // the percent of the remaining stretch.
            if (skipTime > 0 && skipTime * 1000L < duration - 1000) {
                if (skipTime * 1000L > prograss) {
                    long play = Math.round(prograss * 100f / (skipTime * 1000L));
                    action("ad_till_skip_percent", play, null);
                    Log.i(TAG, "skipTime2: " + skipTime + " progress: " + prograss + " duration: " + duration);
                    action("ad_skip_time_lost", (skipTime * 1000L) - prograss, null);
                } else {
                    long play = Math.round((prograss - skipTime * 1000L) * 100f / (duration - skipTime * 1000L));
                    Log.i(TAG, "skipTime2: " + skipTime + " skip progress: " + play + " prograss: " + prograss);
                    action("ad_skip", play, null);
                }
                return;
            }
            // With no usable skip point, the handler gets the share of the ad played so far.
            Log.i(TAG, "ad_till_end:" + nTxt);
            long play = Math.round((prograss) * 100f / duration);
            action("ad_till_end_percent", play, null);
        }
    }

    /**
     * Set while a named event is being dispatched. A call arriving meanwhile is re-posted 10 ms
     * later instead of running alongside it.
     */
    private boolean isDoTrackerEvent = false;

    /**
     * Fires every unused tracker registered under the given name, on the UI thread of the current
     * activity. Each URL is requested through XMLTransport via a zero-delay post. The event name
     * is then recorded in Metrics even if no tracker matched. With no current activity, nothing
     * fires and no metric is recorded.
     */
    private void doTrackerEvent(String event) {
        Log.i(TAG, "isDoTrackerEvent:" + isDoTrackerEvent + " event: " + event);
        if (isDoTrackerEvent) {
            // new Handler() binds to the calling thread's Looper, so this retry path needs a
            // thread that has one.
            new Handler().postDelayed(() -> doTrackerEvent(event), 10);
            return;
        }
        isDoTrackerEvent = true;
        Activity a = WinTools.CurrentActivity();
        if(a != null){
            a.runOnUiThread(()-> {
                try {
                    int count = 0;
                    for (Map.Entry<String, ArrayList<EventCall>> row : aEvents.entrySet()) {
                        if (row.getKey().equals(event)) {
                            for (EventCall ev : row.getValue()) {
                                if (ev.use) {
                                    count++;
                                    doEventsName(ev.name);
                                    ev.use = false;
                                    String url = ev.url;
                                    new Handler().postDelayed(() -> XMLTransport.getInstance().api(url, null), 0);
                                    Log.i(TAG, "call event: " + ev.name + "  url:" + ev.url);
                                }
                            }
                            Log.i(TAG, "doEvents: " + event + " count: " + count);
                        }
                    }
                    collMetrics(event);
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                }
            });
        }
        isDoTrackerEvent = false;
    }

    /**
     * Counts a tracker name in Metrics the first time it fires. Later trackers with the same name
     * are not counted again.
     */
    private void doEventsName(String name) {

        if(aCallEvents != null && !aCallEvents.contains(name)) {
            aCallEvents.add(name);
            collMetrics(name);
            Log.i(TAG, "ads index: "+AdManager.getAdsIndex()+" call events: " + name);
        }
    }

    /**
     * Fires every non-empty progress list whose percent key is at or below prg. HashMap iteration
     * has no ordering, so lists reached in one update may fire in any order. Entries already used
     * are skipped in doTrackerExec.
     */
    private void doTracker(int prg) {
        Log.i(TAG, "prg:" + prg);
        for (Map.Entry<Integer, ArrayList<EventCall>> event : aCounters.entrySet()) {
            Integer key = event.getKey();

            if (event.getValue().size() != 0)
                if (key <= prg) {
                    int searchPos = key;
                    Log.i(TAG, "propgressSearch:" + prg + " Value: " + key + " >searchPos: " + searchPos + " -OK");
                    doTrackerExec(searchPos);
                }
        }
    }

    /**
     * Marks each unused entry as used before requesting it. A URL is thus requested once, even
     * though doTracker reaches this key on every later progress update.
     */
    private void doTrackerExec(final int searchPos) {
        if (aCounters.get(searchPos) == null) {
            return;
        }

        ArrayList<EventCall> aEventsCurrent = aCounters.get(searchPos);
        if (aEventsCurrent != null) {
            for (EventCall event : aEventsCurrent) {
                if (!event.use)
                    continue;

                Log.i(TAG, "propgress Search call: " + searchPos + " aEventsCurrent: " + event.name);
                event.use = false;
                doEventsName(event.name);
                XMLTransport.getInstance().api(event.url, null);
                Log.i(TAG, " doTracker progress event: " + event.name + " pos: " + searchPos);
            }
        }
    }


    /**
     * Reports true at once if init found a media file. Otherwise, when the inline data has a
     * VASTAdTagURI, the URL is built through the banner and UniqueManager and then loaded. The
     * first returned ad replaces this ad, init reruns and preparePlay recurses, so nested wrappers
     * are followed until a media file appears or a step fails. A load with no ads, or a missing
     * URI, reports false.
     */
    public void preparePlay(final PreparePlayListener playListener) {
        if (mediaFile == null) {
            if (inLine.VASTAdTagURI != null) {
                Log.i(TAG, "AdPlayDialog VASTAdTagURI:" + inLine.VASTAdTagURI);
                String url = UniqueManager.updateUrl(banner.getUrl(inLine.VASTAdTagURI.trim()));
                Log.i(TAG, "AdPlayDialog VASTAdTagURI:" + url);
                VastLoader.getInstance().load(url, new VastLoader.LoadVast() {
                    @Override
                    public void onLoad(XmlData data) {
                        if (data == null) {
                            Log.i(TAG, "AdPlayDialog  ads: 0");
                        } else {
                            Log.i(TAG, "AdPlayDialog  ads: " + data.getAds().length);
                            XMLVastModels.Ad[] ads = data.getAds();
                            if (ads.length > 0) {
                                ad = ads[0];
                                init();
                                preparePlay(playListener);
                                return;
                            }
                        }
                        playListener.onComplete(false);
                    }

                    @Override
                    public void onError(int err, Message msg) {
                        Log.i(TAG, "AdPlayDialog onError:" + err);
                        // Both branches send adv_error_load and report failure. Only the order
                        // differs: status 500 reports failure first.
                        if (msg.status_code == 500) {
                            playListener.onComplete(false);
                            action("adv_error_load", msg.status_code, null);
                        } else {
                            action("adv_error_load", msg.status_code, null);
                            playListener.onComplete(false);
                        }
                        // Error code -2 is recorded as a parse error. Any other code is recorded
                        // as load_error followed by the code.
                        if (err == -2) {
                            collMetrics("load_parse_error");
                        } else {
                            collMetrics("load_error_" + err);
                        }
                    }
                });
            } else playListener.onComplete(false);
        } else playListener.onComplete(true);
    }

    /**
     * On success, records the media type, enables progress handling and increments the shared play
     * index. It then sends ad_play_file with the media file and ad_info with info, which is null
     * when no nroa_inform extension was read. On failure, it records 'empty' and ends the ad
     * through empty(), which still emits ad_finish.
     */
    public void play() {
        preparePlay(isReady -> {
            if (isReady) {
                collMetrics(mediaFile.getType());
                adInit = true;
                setPlayIndex(getPlayIndex() + 1);
                Log.i(TAG, "VastLoader AdPlayDialog:" + mediaFile.getValue() + " type:" + mediaFile.getType());
                action("ad_play_file", 0, mediaFile);
                action("ad_info", 0, info);
            } else {
                Log.i(TAG, "AdPlayDialog:empty");
                collMetrics("empty");
                empty();
            }
        });
    }

    public void cancel() {
    }

    /**
     * Title and URL from an nroa_inform extension, sent to the handler with ad_info. The
     * serialized names match the field names.
     */
    public static class Info extends DataObject {
        @SerializedName("Title")
        public String Title;
        @SerializedName("Url")
        public String Url;

        public Info(String Title, String Url) {
            this.Title = Title;
            this.Url = Url;
        }
    }

    /**
     * Holds the creative's ClickThrough URL. init always leaves Title empty.
     */
    public static class ClickInfo extends DataObject {
        @SerializedName("Title")
        public String Title;
        @SerializedName("Url")
        public String Url;

        public ClickInfo(String Title, String Url) {
            this.Title = Title;
            this.Url = Url;
        }
    }

}
