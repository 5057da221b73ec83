/*
 * Runs the pre-roll advertising sequence for a channel or archive stream and then hands control
 * back to playback. playActivity resets the counters and walks the stream's pre-roll banners one
 * at a time: checkPlay loads each banner's VAST through VastLoader, and a null answer, an empty
 * answer or a load error moves on through checkNext. The first ad that prepares successfully goes
 * to AdManager together with any remaining ads. AdManager's completion, or an "ad_finish_play" or
 * "on_activity_result" event while isActive is set, ends in finishPlay, which records the
 * advertising time for that result and resumes playback. The banner index, the load flag and
 * realStart are static, so every instance shares them.
 */
package ag.advertising;

import ag.a24h.R;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Message;
import ag.a24h.api.models.AdLinks;
import ag.a24h.api.models.Stream;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.events.ActivityResult;
import ag.advertising.common.Events;
import ag.advertising.models.XMLVastModels;
import ag.advertising.models.XmlData;
import ag.advertising.unique.UniqueManager;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class AdStarter extends Events {
    protected static final String TAG = "AdStarter";
    protected static boolean isActive = false;
    protected static AdPlay preloadsAdPlay;
    public static boolean isLoad;
    private static AdStarter adStarter;
    protected static XMLVastModels.Ad[] preloadsAds;
    private ArrayList<AdLinks.Banner> adsList;
    private static int adsIndex;
    private ChannelList channel;
    private Stream stream;
    private long position;
    private AdLinks.Banner currentBanner;
    private String currentPlace;
    private AdPlay adPlayCurrent;
    public static boolean minDelay;
    private static boolean realStart = true;

    public AdStarter(EventsHandler eventsActivity) {
        super(eventsActivity);
    }

    /**
     * Reuses the shared instance and re-runs onCreate when the same events handler asks again. For
     * a different handler the old instance is destroyed and replaced, so only one AdStarter is
     * kept at a time.
     */
    public static AdStarter instance(EventsHandler eventsActivity) {
        if (adStarter != null && eventsActivity == adStarter.getEventsActivity())
            adStarter.onCreate(eventsActivity);
        else {
            if (adStarter != null) adStarter.destroy();
            adStarter = new AdStarter(eventsActivity);
        }
        return adStarter;
    }

    /**
     * Skips the per-banner checks and lets AdManager run the whole ad flow, passing "live" for
     * position 0 and "archive" for any other position.
     */
    public void play(ChannelList channelList, Stream stream, long position) {
        isLoad = true;
        this.channel = channelList;
        this.stream = stream;
        currentPlace = position == 0 ? "live" : "archive";
        AdManager.setCurrentPlace(currentPlace);
        // Key input is blocked here, and a handler re-enables it 200 ms later.
        WinTools.blockKeyEvents(true);
        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(() -> {
            WinTools.blockKeyEvents(false);
        }, 200);
        AdManager.instance((EventsActivity) eventsActivity).play(channelList, stream, position == 0 ? "live" : "archive", null, (result) -> {
            finishPlay(result.index());
        });
        return;
    }

    /**
     * Resets the play index, the shared banner index and AdManager's copy of it to 0, so each call
     * starts from the first pre-roll banner. Clearing realStart means a later "cancel_payment"
     * event does not open the EPG.
     */
    public void playActivity(ChannelList channel, Stream channelStream, long position) {
        for (AdLinks.Banner banner : channelStream.adLinks.pre_roll) {
            Log.i(TAG, "ADLoadNumber: >banner " + banner.url);
        }
        AdPlay.setPlayIndex(0);
        Log.i(TAG, "play position: " + position);
        this.channel = channel;
        stream = channelStream;
        currentPlace = position == 0 ? "live" : "archive";
        AdManager.setCurrentPlace(currentPlace);
        this.position = position;
        adsIndex = 0;
        AdManager.setAdsIndex(0);
        realStart = false;
        checkExist(stream.adLinks.pre_roll);
    }

    private String getCurrentPlace() {
        return currentPlace;
    }

    /**
     * Requires a non-null array, because Arrays.asList throws on a null array; an empty array
     * resumes playback at once through checkNext.
     */
    protected void checkExist(AdLinks.Banner[] urls) {
        adsList = new ArrayList<>(Arrays.asList(urls));
        checkNext();
    }

    /**
     * The index is advanced before the banner is checked, so the value stored in AdManager is one
     * past the banner being requested. With three banners, the first call requests banner 0 and
     * stores 1. Once every banner has been tried, video playback resumes.
     */
    private void checkNext() {
        Log.i(TAG, "checkExist: adsIndex = " + adsIndex + " size: " + adsList.size());
        if (adsIndex < adsList.size()) {
            currentBanner = adsList.get(adsIndex++);
            AdManager.setAdsIndex(adsIndex);
            checkPlay(currentBanner);
        } else {
            AdLinks.getCurrent();
            playbackVideo();
        }
    }

    public static int getAdsIndex() {
        return adsIndex;
    }

    /**
     * Returns false when the advertising resource flag is off or no AdLinks is current. Outside
     * full screen it returns true without checking the period; in full screen AdManager decides
     * from the current period.
     */
    public static boolean adExist() {
        if (!WinTools.getContext().getResources().getBoolean(R.bool.advertising)) return false;
        if (AdLinks.getCurrent() == null) return false;
        if (!ScreenState.isFullScreen()) return true;
        return AdManager.advertisingTime(AdLinks.getCurrent().period);
    }

    /**
     * The banner URL passes through UniqueManager before loading, and a "request" metric is sent
     * with the place and the shared index.
     */
    private void checkPlay(AdLinks.Banner banner) {
        String url = UniqueManager.updateUrl(banner.url);
        Log.i(TAG, "AdPlayDialog  play  : " + url);
        Metrics.advertisement("0", "request", getCurrentPlace(), getAdsIndex(), channel.id);
        VastLoader.getInstance().load(url, new VastLoader.LoadVast() {
            @Override
            public void onLoad(XmlData vast) {
                if (vast == null) {
                    Log.i(TAG, "ADLoadNumber: " + AdManager.getAdsIndex() + " url:" + url + " system: " + "null");
                    Log.i(TAG, "AdPlayDialog  ads: " + 0);
                    checkNext();
                } else {
                    Log.i(TAG, "AdPlayDialog  ads: " + vast.getAds().length);
                    if (vast.getAds().length > 0) {
                        Log.i(TAG, "ADLoadNumber: " + AdManager.getAdsIndex() + " url:" + url + " system: " + vast.getAds()[0].id);
                        XMLVastModels.Ad[] ads = vast.getAds();
                        // Any previous AdPlay is destroyed before a new one is built, so only one
                        // prepared ad is held at a time.
                        if (adPlayCurrent != null) {
                            adPlayCurrent.destroy();
                            adPlayCurrent = null;
                        }
                        adPlayCurrent = new AdPlay(ads[0], currentBanner, eventsActivity, channel == null ? 0 : channel.id);
                        adPlayCurrent.preparePlay((isActive) -> {
                            Log.i(TAG, "AdPlayDialog  ads: " + isActive);
                            if (isActive) {
                                // With several ads, the first one plays at once and the rest go to
                                // Start. For example, 3 ads give a 2-element array holding ads 1
                                // and 2. A single ad is passed on with an empty remainder.
                                if (ads.length > 1) {
                                    XMLVastModels.Ad[] bufAds = new XMLVastModels.Ad[ads.length - 1];
                                    System.arraycopy(ads, 1, bufAds, 0, ads.length - 1);
                                    adPlayCurrent.play();
                                    Start(adPlayCurrent, bufAds);
                                } else {
                                    Log.i(TAG, "AdPlayDialog  Start ");
                                    Start(adPlayCurrent, new XMLVastModels.Ad[0]);
                                }
                            } else {
                                // If preparation reports the ad as inactive, an "empty" metric is
                                // recorded and the next banner is tried.
                                adPlayCurrent.collMetrics("empty");
                                checkNext();
                            }
                        });
                    } else {
                        Log.i(TAG, "ADLoadNumber: " + AdManager.getAdsIndex() + " url:" + url + " system: " + "empty");
                        if (adPlayCurrent != null) adPlayCurrent.collMetrics("empty");
                        checkNext();
                    }
                }
            }

            @Override
            public void onError(int error, Message message) {
                Log.i(TAG, "error: " + error);
                Log.i(TAG, "ADLoadNumber: " + "error:" + error + " url:" + url);
                // 3xx codes do not advance to the next banner
                if (error < 300 || error >= 400) {

                    // Other codes are recorded as "error_load_" plus the code. A parse failure
                    // from VastLoader, for example, gives "error_load_-2".
                    if (adPlayCurrent != null)
                        adPlayCurrent.collMetrics("error_load_" + error);
                    checkNext();
                }
            }
        });
    }

    public static AdPlay getPreloadsAdPlay() {
        return preloadsAdPlay;
    }

    /**
     * Destroys the prepared AdPlay and resets the play index before AdManager plays the remaining
     * ads. The ordinal of the completion result is passed to finishPlay.
     */
    protected void Start(AdPlay adPlay, XMLVastModels.Ad[] ads) {
        adPlay.destroy();
        AdPlay.setPlayIndex(0);
        AdManager.instance((EventsActivity) eventsActivity).play(channel, stream, position == 0 ? "live" : "archive", ads, new AdManager.AdvertisingEventsListener() {
            @Override
            public void onComplete(ActivityResult result) {
                finishPlay(result.ordinal());
            }
        });
    }

    public static void setIsActive(boolean set) {
        isActive = set;
    }

    @Override
    protected void onEvent(String event_message, long parametr, final Intent data) {
        super.onEvent(event_message, parametr, data);
        // Events are ignored unless isActive has been set through setIsActive, and "deep_start"
        // clears it so later events are ignored too.
        if (isActive)
            switch (event_message) {
                case "cancel_payment":
                    if (realStart)
                        action("showEPG", 0);
                    break;
                case "on_activity_result":
                case "ad_finish_play":
                    Log.i(TAG, "on_activity_result:" + parametr);
                    finishPlay((int) parametr);
                    break;
                case "deep_start":
                    isActive = false;
                    break;
            }

    }

    /**
     * Translates the result code into an ActivityResult. ad_return stamps the current time, so the
     * full period must pass before the next ad. Both payment results reset the stamp to 0, but
     * start_payment does not resume playback. ad_return_skip fires "skip_ad" instead of resuming.
     */
    private void finishPlay(int res) {
        isLoad = false;
        AdManager.setStarted(false);
        Log.i(TAG, "finishPlay: " + res + " v: " + ActivityResult.getValue(res));
        switch (ActivityResult.getValue(res)) {
            case ad_return:
                realStart = false;
                Log.i(TAG, "ad_return");
                AdManager.setLastTimeAdvertising(System.currentTimeMillis());
                playbackVideo();
                break;
            case ad_start_payment:
                AdManager.setLastTimeAdvertising(0);
                playbackVideo();
                break;
            case start_payment:
                AdManager.setLastTimeAdvertising(0);
                break;
            case ad_return_skip:
                realStart = false;
                Log.i(TAG, "ad_return_skip");
                AdManager.setLastTimeAdvertising(0);
                action("skip_ad", 0);
                break;
            case ad_return_empty:
                realStart = false;
                // The period is taken as seconds, 200 when adLinks is null. The last-ad time is
                // backdated by the period minus 5 s: with 200 it becomes now minus 195000 ms,
                // leaving about 5000 ms before the period counts as elapsed.
                long period = stream.adLinks != null ? stream.adLinks.period : 200;
                period = period * 1000;
                AdManager.setLastTimeAdvertising(System.currentTimeMillis() - (period - 5000));
                Log.i(TAG, "ad_return_empty");
                playbackVideo();
                break;
            default:
                period = stream.adLinks != null ? stream.adLinks.period : 200;
                period = period * 1000;
                AdManager.setLastTimeAdvertising(System.currentTimeMillis() - (period - 5000));
                Log.i(TAG, "ad_return_empty");
                playbackVideo();
                break;

        }
    }


    /**
     * Always marks the playback type as live, even for archive. With minDelay set, it applies the
     * same backdating as the empty-result case. Playback is only restarted, through the global
     * "restart_playback_continue" action, when a channel is known.
     */
    private void playbackVideo() {
        PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);
        if (minDelay) {
            long period = stream.adLinks == null ? 200 : stream.adLinks.period;
            period = period * 1000;
            AdManager.setLastTimeAdvertising(System.currentTimeMillis() - (period - 5000));
        }
        if (channel != null) {
            ChannelList.setCurrent(channel);
            GlobalVar.GlobalVars().action("restart_playback_continue", 0);
        }
    }

}
