/*
 * Plays a sequence of pre-roll advertisements before channel playback and reports the outcome to a
 * caller-supplied listener. A public play overload resets the shared state and fills two queues:
 * VAST ads already at hand and pre-roll banner URLs. playNext drains the ad queue one AdPlay at a
 * time; when it is empty, it fetches the next banner through VastLoader, appends the returned ads
 * and calls itself again. Broadcast events arriving in onEvent drive everything else: finishing,
 * skipping, cancelling, payment, and showing media files in a reused AdPlayDialog. complete tears
 * down the current player and then either dismisses the dialog or calls the listener.
 */
package ag.advertising;

import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.AdLinks;
import ag.a24h.api.models.Stream;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.advertising.common.Events;
import ag.advertising.models.XMLVastModels;
import ag.advertising.models.XmlData;
import ag.advertising.unique.UniqueManager;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static ag.a24h.common.events.ActivityResult.ad_return;
import static ag.a24h.common.events.ActivityResult.ad_return_empty;
import static ag.a24h.common.events.ActivityResult.ad_return_skip;

public class AdManager extends Events {
    protected static final String TAG = "AdManager";
    protected static final boolean showDialog = true;
    private static AdManager manager = null;
    /**
     * Cursor into adsList, the pre-roll banners. playNext increments it right after taking a
     * banner, so while that banner loads it holds the banner's position plus one.
     */
    private static int adsIndex = 0;
    private static String currentPlace;
    /**
     * Epoch milliseconds read by advertisingTime. A value of zero makes the next check pass for
     * any realistic period.
     */
    private static long lastTimeAdvertising = 0;
    private AdLinks adLinks;
    private ArrayList<AdLinks.Banner> adsList;
    /**
     * Debounce flag for payment. It is set on entry and cleared 100 ms later or when the pay
     * dialog closes, so repeated presses inside that window are ignored.
     */
    protected boolean isSkip = false;
    private AdPlay adPlayCurrent;
    protected AdPlay.Info info;
    private AdLinks.Banner currentBanner;
    /**
     * Cursor into adsListLoad. The private play methods reset it to 0 each time a new sequence
     * starts.
     */
    private static int adsIndexLoad = 0;
    /**
     * VAST ads waiting to be played. playBanner appends to this list, so it grows as banners are
     * fetched.
     */
    private ArrayList<XMLVastModels.Ad> adsListLoad = new ArrayList<>();
    private AdPlayDialog adPlayDialog;
    private ChannelList channel;
    protected static boolean isStarted = false;
    /**
     * Stops a second PayDialog from opening while one is shown. The dialog's dismiss listener
     * clears it.
     */
    protected boolean startPayment = false;
    /**
     * Result that collBack hands to the listener. It starts as ad_return_empty, becomes ad_return
     * once any ad finishes, ad_return_skip on skip, and ad_return_empty again after a load error.
     */
    private ActivityResult advertisingStatus;
    private AdvertisingEventsListener advertisingEventsListener;
    private DataObject purchases;
    private QuickPackets [] quickPackets;

    public AdManager(EventsActivity eventsActivity ) {
        super(eventsActivity);
    }

    @Override
    protected void onEvent(String event, long value, Intent data) {

        // Every event is dropped until the main play overload or setStarted marks the manager as
        // started.
        if (!isStarted) {
            return;
        } else switch (event) {
            // вызывается после завершения просмотра рекламы
            case "adv_complete":
                Activity activity = WinTools.CurrentActivity();
                if (activity != null) {
                    activity.setResult(ad_return.index());
                    Log.i(TAG, "adv_complete: "+ad_return.index());
                }
                complete();
                break;
            case "adv_cancel":
                // With a live player, cancellation goes through that player. Without one there is
                // nothing to stop, so the sequence ends at once.
                if(adPlayCurrent != null) adPlayCurrent.cancel();
                else complete();
                break;
            case "ad_info":
                info = (AdPlay.Info) data.getSerializableExtra("obj");
                break;

            case "ad_payment":
                payment();
                break;
            // ошибка загрузки рекламы
            case "adv_error_load":
                advertisingStatus = ad_return_empty;
                complete();
                break;
            // завершение проигрывания рекламы
            case "ad_finish":
                // Finishing any single ad marks the whole sequence as having shown advertising,
                // even if later banners fail to load.
                advertisingStatus = ad_return;
                if(adPlayCurrent != null) {
                    adPlayCurrent.destroy();
                    adPlayCurrent = null;
                }
                // The current player is destroyed before playNext, so at most one AdPlay held here
                // is alive. playNext then starts the next queued ad or fetches the next banner.
                playNext();
                break;
            // пропуск рекламы
            case "ad_skip_coll":
                skip();
                break;
            case "ad_play_file":
                XMLVastModels.MediaFile mediaFile = (XMLVastModels.MediaFile) data.getSerializableExtra("obj");
                play(mediaFile);
                break;
        }
    }

    // обработк событий из AdPlayDialog
    protected void skip() {

        // The skip status is set before cancelling so the listener later receives skip. Resetting
        // lastTimeAdvertising to 0 makes the next advertisingTime check pass. complete is posted
        // 10 ms later rather than called directly, so it runs after this call returns.
        advertisingStatus = ad_return_skip;
        action("adv_cancel",0);
        setLastTimeAdvertising(0);
        new Handler().postDelayed(this::complete, 10);
    }

    protected void payment() {

        // A second payment request within 100 ms of the first returns here without pausing
        // anything.
        if(isSkip) return;
        isSkip = true;
        new Handler().postDelayed(() -> isSkip = false, 100);
        action("ad_pause",0,null);
        startPayment();
    }
    private void startPayment() {

        // Without a current activity nothing is shown and startPayment stays false.
        Activity activity = WinTools.CurrentActivity();
        if(activity != null){
            if(startPayment ) return;

            startPayment = true;
            action("ad_pause",0,null);

            PayDialog payDialog = new PayDialog(WinTools.getActivity());
            payDialog.setChannelList(channel, 0);
            payDialog.setShowContent(true);
            payDialog.show();
            // On dismiss both flags clear. A cancelled payment resumes the paused ad; any other
            // outcome broadcasts ad_pay_ok.
            payDialog.setOnDismissListener(dialogInterface -> {
                isSkip = startPayment = false;
                if(payDialog.isCancel()) {
                    action("ad_resume", 0,null);
                }else action("ad_pay_ok", 0);
            });
        }
    }
    // вызов проигрывания
    protected void play(XMLVastModels.MediaFile mediaFile){

        // showDialog is a constant true, so media files always go through inner_play_dialog.
        if(!showDialog){
            inner_play(mediaFile);
        }
        else inner_play_dialog(mediaFile);

    }
    protected void inner_play(XMLVastModels.MediaFile mediaFile) {

        Log.i(TAG, "inner_play: " + mediaFile);
        action("play_file",0, mediaFile);
        // Only the first quick packet is sent along with the file.
        if(quickPackets != null && quickPackets.length>0)
            action("play_quick_packets",0, quickPackets[0]);
        if(purchases != null)
            action("play_quick_packets",0, purchases);

    }

    protected void inner_play_dialog(XMLVastModels.MediaFile mediaFile){

        Log.i(TAG, "inner_play_dialog");
        GlobalVar.GlobalVars().action("hide_epg_quick", 0);
        // Nothing is shown unless a sequence is running and the player is full screen. The EPG
        // hide above happens in either case.
        if(!isStarted || !ScreenState.isFullScreen()) return;
        WinTools.blockKeyEvents(true);
        new Handler().postDelayed(()-> WinTools.blockKeyEvents(false),100);
        // The dialog is built once per sequence and reused for later files. complete sets it back
        // to null, so the next sequence builds a fresh one.
        if (adPlayDialog == null) {
            if (eventsActivity != null) {
                adPlayDialog = new AdPlayDialog(eventsActivity);
                adPlayDialog.setInfo(adPlayCurrent == null ? null: adPlayCurrent.info);
                adPlayDialog.setClickInfo(adPlayCurrent == null ? null : adPlayCurrent.clickInfo);
                adPlayDialog.setMediaFile(mediaFile);
                adPlayDialog.setPackets(quickPackets);
                // When the dialog closes, the player is paused, AdStarter is marked active, and
                // ad_finish_play carrying the dialog's result is broadcast 100 ms later. A
                // dialog-driven sequence reports its end this way rather than through the
                // listener.
                adPlayDialog.setOnDismissListener((dialogInterface) -> {
                    Log.i(TAG, "onDismiss");
                    action("player_pause",0);
                    AdStarter.setIsActive(true);
                    new Handler().postDelayed(()->{
                        GlobalVar.GlobalVars().action("ad_finish_play", ((AdPlayDialog) dialogInterface).getResult());
                    },100);

                });
                if(adLinks != null) adPlayDialog.setAllowDisable(adLinks.allow_disable);
                adPlayDialog.show();
            }
        }else{
            adPlayDialog.setPackets(quickPackets);
            adPlayDialog.play(mediaFile);
            adPlayDialog.setInfo(adPlayCurrent == null ? null : adPlayCurrent.info);
            adPlayDialog.setClickInfo(adPlayCurrent == null ? null : adPlayCurrent.clickInfo);
            if(!adPlayDialog.isShowing()) adPlayDialog.show();
        }
    }

    /**
     * Singleton access. Later calls keep the existing queues and state and pass the new activity
     * to onCreate.
     */
    public static AdManager instance(EventsActivity action) {

        if (manager == null) {
            manager = new AdManager(action);
        } else manager.onCreate(action);
        return manager;
    }

    /**
     * Starts a sequence from the stream's banners alone, with no prepared ads. It does not set
     * isStarted, so onEvent and playNext only act if isStarted was already true.
     */
    public void play(ChannelList channel,
                              Stream stream,
                              String place,
                              AdvertisingEventsListener listener) {

        Log.i(TAG, "play");
        this.channel = channel;
        quickPackets = null;
        advertisingEventsListener = listener;
        advertisingStatus = ad_return_empty;

        setCurrentPlace(place);
        setAdsIndex(0);


        play(stream.adLinks, new XMLVastModels.Ad[0]);
    }

    /**
     * Starts the given AdPlay at once and queues links behind it. adsIndex is not reset here, and
     * stream.adLinks must be non-null because the three-argument private play reads it directly.
     */
    public void play(ChannelList channel,
                     Stream stream,
                     String place,
                     XMLVastModels.Ad[] links,
                     AdPlay adPlay,
                     AdvertisingEventsListener listener) {

        Log.i(TAG, "play");
        this.channel = channel;
        quickPackets = null;
        advertisingEventsListener = listener;
        advertisingStatus = ad_return_empty;

        setCurrentPlace(place);

        play(stream.adLinks, links, adPlay);
    }

    public static boolean isStarted() {
        return isStarted;
    }

    public static void setStarted(boolean started) {
        AdManager.isStarted = started;
    }

    /**
     * Marks the sequence started and resets the AdPlay play counter and the banner cursor. A
     * preloaded AdPlay from AdStarter takes priority, and links then wait behind it. When nothing
     * is preloaded, a null links is replaced by an empty array before queuing.
     */
    public void play(ChannelList channel,
                     Stream stream,
                     String place,
                     XMLVastModels.Ad[] links,
                     AdvertisingEventsListener listener) {

        Log.i(TAG, "play");
        isStarted = true;
        this.channel = channel;
        quickPackets = null;
        AdPlay.setPlayIndex(0);
        advertisingEventsListener = listener;
        advertisingStatus = ad_return_empty;

        setCurrentPlace(place);

        adPlayCurrent = AdStarter.getPreloadsAdPlay();
        setAdsIndex(0);
        if(adPlayCurrent != null){
            adPlayCurrent.addCalls(eventsActivity);
            play(stream.adLinks, links, adPlayCurrent);
        }else if(links != null) play(stream.adLinks, links);
        else play(stream.adLinks, new XMLVastModels.Ad[0]);
    }

    /**
     * Ends the sequence. pbLoading goes back to 0, and the player is destroyed.
     */
    private void complete(){

        action("pbLoading",0);
        Log.i(TAG, "complete");

        setLastTimeAdvertising(lastTimeAdvertising);

        if(adPlayCurrent != null){
            adPlayCurrent.destroy();
            adPlayCurrent = null;
        }
        // With a dialog open, the result travels through the dialog's dismiss listener. Otherwise
        // the listener is called directly, and if AdPlayActivity is in front, ad_finish_play with
        // the skip index is also broadcast.
        if(adPlayDialog != null){
            AdStarter.setIsActive(true);
            Log.i(TAG, "adPlayDialog setResult:" +adPlayDialog.getResult());
            adPlayDialog.dismiss();
            adPlayDialog = null;
        }else {
            collBack();
            if(WinTools.getActivity() instanceof AdPlayActivity){
                AdStarter.setIsActive(true);
                new Handler().postDelayed(()->{
                    GlobalVar.GlobalVars().action("ad_finish_play", ad_return_skip.index());
                },10);
            }
        }
    }

    private void collBack(){

        // The listener runs on the UI thread, and only when some activity is current. With no
        // activity it is never called.
        Activity activity = WinTools.CurrentActivity();
        if(activity != null){
            activity.runOnUiThread(()->{
                if(advertisingEventsListener != null){
                    advertisingEventsListener.onComplete(advertisingStatus);
                }
            });
        }
    }

    public static int getAdsIndex() {
        return adsIndex;
    }

    public static void setAdsIndex(int adsIndex) {
        AdManager.adsIndex = adsIndex;
        Log.i(TAG, "ADLoadNumber: adsIndex " + adsIndex);
    }

    public static void setCurrentPlace(String currentPlace) {
        AdManager.currentPlace = currentPlace;
    }

    public static String getCurrentPlace() {
        return currentPlace;
    }

    public static void setLastTimeAdvertising(long last) {

        Log.i(TAG, "period: set lastTimeAdvertising = "+last+" diff:"+ (last - System.currentTimeMillis())/1000);
        lastTimeAdvertising = last;
    }
    /**
     * Worked example: with the last ad 120 s ago and a period of 300, diff is 120 and 120 > 300 is
     * false. At 301 s it turns true. The integer division truncates, so 300.9 s counts as 300 and
     * still returns false.
     */
    public static boolean advertisingTime(long period){

        long diff_period = (System.currentTimeMillis() - lastTimeAdvertising)/1000;
        Log.i(TAG, "period: diff "+diff_period
                +" lastTimeAdvertising:"+lastTimeAdvertising
                +" period: "+period
                +" ad show:"+(diff_period > period));

        return diff_period > period;
    }

    public static long getLastTimeAdvertising(){
        return lastTimeAdvertising;
    }

    private void play(AdLinks adLinks, XMLVastModels.Ad[] links) {
        // A missing adLinks is replaced by a new AdLinks, so the method reads that object's
        // default fields instead of a null.
        if(adLinks == null) adLinks = new AdLinks();
        this.adLinks = adLinks;
        Log.i(TAG, "allowDisable:"+(adLinks.allow_disable?1:0));
        action("allow_disable", (adLinks.allow_disable?1:0));
        // pbLoading is raised to 1 here and lowered to 0 in complete.
        action("pbLoading",1);
        this.adsList = new ArrayList<>(Arrays.asList(adLinks.pre_roll));
        adsListLoad = new ArrayList<>(Arrays.asList(links));
        adsIndexLoad = 0;

        Log.i(TAG, " ADLoadNumber: size:"+adsList.size() + " adsIndexLoad: "+ adsIndexLoad);
        playNext();
    }

    private void play(AdLinks adLinks, XMLVastModels.Ad[] links, AdPlay adPlay) {
        this.adLinks = adLinks;
        Log.i(TAG, "allowDisable:"+(adLinks.allow_disable?1:0));
        action("allow_disable", (adLinks.allow_disable?1:0));
        action("pbLoading",1);
        this.adsList = new ArrayList<>(Arrays.asList(adLinks.pre_roll));
        Log.i(TAG, " ADLoadNumber: size2:"+adLinks.pre_roll.length);
        adsListLoad = new ArrayList<>(Arrays.asList(links));
        adsIndexLoad = 0;
        // Unlike the two-argument version, this starts the given player directly instead of
        // calling playNext. Queued links are played once ad_finish calls playNext.
        adPlay.play();
    }


    private void playBanner(AdLinks.Banner ad) {

        // Key events stay blocked while the VAST request is in flight.
        WinTools.blockKeyEvents(true);
        try {
            Log.i(TAG, "place: " + getCurrentPlace() + " channel: " + (channel == null ? 0 : channel.id));
            // Because playNext has already advanced adsIndex, the first banner is reported with
            // index 1 and the second with index 2. A missing channel is reported as id 0.
            Metrics.advertisement("0", "request", getCurrentPlace(), getAdsIndex(), (channel != null ? channel.id : 0));
            String url = UniqueManager.updateUrl(ad.url);
            Log.i(TAG, "AdPlayDialog  play: " + url);

            VastLoader.getInstance().load(url, new VastLoader.LoadVast() {
                @Override
                public void onLoad(XmlData data) {
                    // Keys are unblocked 200 ms after a response arrives, but immediately on
                    // error.
                    new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 200);
                    if (data == null) {
                        Log.i(TAG, "AdPlayDialog  ads: 0");
                        Metrics.advertisement("0", "load_0", getCurrentPlace(), getAdsIndex(), (channel != null ? channel.id : 0));
                    } else {
                        Metrics.advertisement("0", "load_" + data.getAds().length, getCurrentPlace(), getAdsIndex(), (channel != null ? channel.id : 0));
                        Log.i(TAG, "AdPlayDialog  ads: " + data.getAds().length);
                        // New ads go to the end of the queue, behind any still waiting. A null or
                        // empty response still calls playNext, which moves on to the next banner.
                        Collections.addAll(adsListLoad, data.getAds());
                    }
                    if (data != null && data.getAds().length > 0)
                        Log.i(TAG, "ADLoadNumber: " + getAdsIndex() + " url:" + url + " system: " + data.getAds()[0].id);

                    playNext();
                }

                @Override
                public void onError(int code, ag.a24h.api.Message message) {
                    WinTools.blockKeyEvents(false);
                    Log.i(TAG, "AdPlayDialog:  error: " + code);
                    Metrics.advertisement("0", "load_error_" + code, getCurrentPlace(), getAdsIndex(), (channel != null ? channel.id : 0));
                    // onEvent turns adv_error_load into ad_return_empty and complete, so no
                    // remaining banner is tried.
                    GlobalVar.GlobalVars().action("adv_error_load", 1);
                }
            });
        }catch (NullPointerException e){
            WinTools.blockKeyEvents(false);
            GlobalVar.GlobalVars().action("adv_error_load", 1);
            e.printStackTrace();
        };
    }

    private void playNext(){
        if(!isStarted) return;
        // Worked example: with two banners, no prepared links and maxAdvertising 3, the first call
        // fetches banner 0. If it returns two ads, each is played in turn, with ad_finish calling
        // back here. Then banner 1 is fetched.
        if(adsIndexLoad < adsListLoad.size()) {
            XMLVastModels.Ad ad = adsListLoad.get(adsIndexLoad++);
            if(adPlayCurrent != null) adPlayCurrent.destroy();
            adPlayCurrent = new AdPlay(ad, currentBanner, eventsActivity, channel !=null?channel.id:0);
            adPlayCurrent.play();
        } else {

            Log.i(TAG, "ADLoadNumber: adv_complete: "+ adsIndex +" of "+ adsList.size() + " getPlayIndex: "+ AdPlay.getPlayIndex());
            // A new banner is fetched only while banners remain and the AdPlay play counter is
            // below maxAdvertising. Otherwise the sequence ends.
            if(adLinks != null && adsIndex < adsList.size() && AdPlay.getPlayIndex() < adLinks.maxAdvertising) {
                Log.i(TAG, "ADLoadNumber: adsIndex: "+ adsIndex);
                currentBanner = adsList.get(adsIndex++);
                new Handler().postDelayed(()-> playBanner(currentBanner), 10);
            }
            else {
                Log.i(TAG, "ADLoadNumber: adv_complete: " + adsIndex + " of " + adsList.size());
                Log.i(TAG, "ADLoadNumber: getPlayIndex: " + AdPlay.getPlayIndex() + " of " + (adLinks == null ? 0 : adLinks.maxAdvertising));
                Log.i(TAG, "adv_complete:" + adsIndex + " of " + (adLinks != null ? adsList.size() : 0));
                // End of sequence: adv_complete is broadcast, and complete is posted 10 ms later.
                action("adv_complete", 0, null);
                new Handler().postDelayed(this::complete, 10);
            }
        }
    }



    /**
     * Receives the final advertisingStatus from collBack, on the UI thread, when a sequence ends
     * without a dialog.
     */
    public interface AdvertisingEventsListener{
        void onComplete(ActivityResult status);
    }

    public enum AdvertisingStatus{
        ok,
        empty,
        none,
        field,
        skip
    }


}
