/*
 * Holds one TV channel as parsed by Gson from the channel API, plus static state shared by every
 * channel: the cached channel array, the current channel and the playback flags. Lookups by id or
 * number scan the cached array, while per-user facts such as price, favourite, purchase and
 * archive depth come from the UsersChannel entry for the same id. Playback runs playBack or
 * startPlayBack, then startAccess checks, then the getStream overloads and the stream request, and
 * reports a StartType back to the caller. Schedules go through scheduleContent, which reuses
 * ScheduleManager data or shares one request among concurrent callers, and currentSchedule picks
 * the programme that covers a moment. The last methods send billing requests for the channel's
 * packets.
 */
package ag.a24h.api.v3;

import ag.a24h.R;
import ag.a24h._leanback.playback.players.ad.AdValvoroCounter;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.AdLinks;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.BlackOut;
import ag.a24h.api.models.system.Cover;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.Start;
import ag.a24h.api.models.system.Track;
import ag.a24h.api.models.system.property.Favorite;
import ag.a24h.api.models.system.property.StartType;
import ag.a24h.api.v3.tools.ScheduleManager;
import ag.a24h.api.v3.tools.TracksLanguages;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.NumbersDialog;
import ag.advertising.AdStarter;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.Background;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.FabricWrapper;
import ag.counters.Metrics;
import ag.counters.TNSCounter;
import ag.service.PlaybackOptions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.squareup.picasso.Picasso;

import es.dmoral.toasty.Toasty;

import java.lang.reflect.GenericSignatureFormatError;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Instances are built by Gson from JSON arrays, so the SerializedName fields are filled from the
 * response, not by the constructor. The static fields hold state for the whole process, shared by
 * every channel instance.
 */
@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess"})
public class ChannelList extends DataObject {
    private static final String TAG = "ChannelList";

    @SerializedName(value = "id")
    public final long id;
    @SerializedName(value = "name")
    public final String name;
    @SerializedName(value = "num")
    public int num;
    @SerializedName("age")
    public int ageOld;
    // The rating_age value, which getAge prefers over the older "age" field whenever it is
    // positive.
    @SerializedName("rating_age")
    public int age;
    @SerializedName("is_4k")
    public boolean is4k;
    @SerializedName("is_hd")
    public boolean isHd;
    @SerializedName("audio_codec")
    public String audioCodec;
    @SerializedName("audio_language")
    public String audioLanguage;
    @SerializedName("subtitle_language")
    public String subtitleLanguage;
    // A non-zero value makes isPayed fall back to the parent channel's UsersChannel entry when
    // this channel has no entry of its own.
    @SerializedName("parent_id")
    public long parentId;
    @SerializedName(value = "cover")
    public Cover cover;
    @SerializedName(value = "archived_days")
    public int archivedDays;
    // Filled only when the request asks for current schedules, as loadSchedule does with its
    // includes parameter.
    @SerializedName(value = "current_schedule")
    public ScheduleContent currentSchedule;
    @SerializedName(value = "resume")
    public long resume;
    // Can be missing on instances parsed from other responses. getAspectRatio then copies it
    // lazily from the cached entry with the same id.
    @SerializedName(value = "aspect_ratio")
    protected String aspectRatio;


    // Per-instance guard while startPlayBack is in progress. A second call on the same instance
    // gets StartType.already. It is cleared at once on refused access or a stream error, and 100
    // ms after a stream loads.
    protected boolean isLoad = false;
    // True when the last successful start on this instance was live, meaning it was requested with
    // time 0.
    protected boolean live = false;
    private Drawable drawableIcon;
    private Drawable drawable;
    // Pending schedule requests keyed by their start second. Callers that arrive while a request
    // with the same start is in flight are added to its list instead of sending a new request.
    // scheduleContent keeps this map on the cached instance for the id, so separate copies of one
    // channel share it.
    protected HashMap<Long, ArrayList<ScheduleContent.Loader> > scheduleLoaders = new HashMap<>();
    public RowSetsDetail.Row row;

    // Set by setCurrent. startPlayBack sets it only after a stream has loaded and no ad branch has
    // returned early.
    protected static ChannelList current;
    // Shared by all channels. While true, startAccess answers StartType.already for any channel.
    // startPlayBack sets it just before the stream request and clears it on every outcome.
    private static boolean startPlay = false;
    // Cache of the whole channel list. load and loadSchedule replace it. It stays null until the
    // first successful parse, and get and getNumber return null until then.
    protected static ChannelList[] allChannelList = null;

    // Mirrors whether the latest stream request and playback start were live (time 0).
    public static boolean playbackLive = false;
    public static boolean startingPlayback = false;
    public static long loadTime = 0;
    // Holds the permission_denied message from a failed stream request for about one second, after
    // which a delayed task sets it back to null.
    private static String lastErrorMessage;

    public static ChannelList getCurrent() {
        return current;
    }

    // Compares ids, not references, so a copy parsed from another response still counts as
    // current. A null on either side gives false.
    public static boolean isCurrent(ChannelList channel) {
        if (current == null )
            return false;
        if ( channel == null )
            return false;
        return ( current.getId() ==  channel.getId() );
    }

    public static void setCurrent(ChannelList channel) {
        Log.i(TAG, "setCurrent:" + ( channel == null ? null : channel.name ));
        current = channel;
    }

    @Override
    public long getId() {
        return id;
    }

    // Builds the logo URL from the media domain, the id and the requested size. For example, id 12
    // with w 200 and h 100 gives the domain followed by "12.jpeg?cover=true&w=200&h=100". Each
    // call also logs the URL.
    public String getLogo(int w, int h) {
        String url = PropertyWrapper.mediaDomain() + id + ".jpeg" + "?cover=true&w=" + w + "&h=" + h;
        Log.i(TAG, "icon: " + url);
        return url;
    }

    public Uri getCommonLogo(int w, int h) {
        return Uri.parse(getLogo(w, h));
    }

    public Uri getDeeplLink(long progress, String source) {
        return getDeeplLinkMain(getId(), progress, source);
    }

    public static Uri getDeeplLinkMain(long id, long progress, String source) {
        String link = "content://" + WinTools.getContext().getPackageName() + "/channels/" + id;
        if (progress != 0)
            link += "/" +String.valueOf(progress);
        if (source != null) {
            link +=  "?source=" + source;
        }
        Log.i(TAG, "deepLink:" + link);
        return Uri.parse(link);
    }

    // Null when the user has no UsersChannel entry for this id, which isFav relies on.
    @Nullable
    public Favorite getFavorite() {
        UsersChannel favorite = UsersChannel.get( id);
        return  favorite != null ? favorite.getFavorite() : null;
    }

    // Gives 0 rather than null when the user has no entry for this channel.
    @Nullable
    public Float minPrice() {
        UsersChannel favorite = UsersChannel.get( id );
        return favorite != null ? favorite.minPrice : 0.0F ;
    }

    @Nullable
    public String overlay() {
        UsersChannel favorite = UsersChannel.get(id);
        return favorite != null ? favorite.overlayIcon : null ;
    }

    // Same lookup as minPrice, but returns a primitive. 0 means there is no user entry.
    public float getMiPrice() {
        UsersChannel channel = UsersChannel.get(id);
        if ( channel != null )
            return channel.minPrice;
        else
            return 0;
    }


    // When this instance lacks the ratio, it is taken from the cached channel with the same id and
    // kept. If neither has it, "" is returned without being stored, so a later call tries the
    // cache again.
    public String getAspectRatio() {
        if ( aspectRatio == null ) {
            ChannelList channel = get(id);
            if ( channel == null ) return "";
            String ratio = channel.aspectRatio;
            if ( ratio == null ) return "";
            aspectRatio = ratio;
        }
        return aspectRatio;
    }

    public ChannelList(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public static ChannelList[] getAllChannelList() {
        return allChannelList;
    }

    // Linear scan of the cache that returns the first channel with a matching id, or null when the
    // cache is empty or has no match.
    public static ChannelList get(long id) {
        if ( allChannelList == null ) return null;
        for (ChannelList channel : allChannelList)
            if (channel.getId() == id)
                return channel;
        return null;
    }

    // Matches on the channel number instead of the id, and returns the first hit.
    public static ChannelList getNumber(long num) {
        if ( allChannelList == null ) return null;
        for (ChannelList channel : allChannelList)
            if (channel.num == num)
                return channel;
        return null;
    }

    // The archive depth granted to this user, taken from UsersChannel. It is 0 without an entry.
    // getArchivedDaysMain returns the channel's own archived_days instead.
    public int getArchivedDays() {
        UsersChannel user = UsersChannel.get(id);
        return ( user == null ) ? 0 : user.availableArchivedDays;
    }

    public int getArchivedDaysMain() {
        return archivedDays;
    }

    // time is in Unix seconds, and 0 means live, which is always available. A time more than 100 s
    // in the future is refused. Otherwise the time must not be older than the user's archive
    // window. Example: with 3 archived days the cutoff is now − 259200; a time of now − 300000
    // gives state −40800, which is below 0, so the result is true.
    public boolean NotAvailable(long time) {
        if (time == 0)
            return false;
        long now = System.currentTimeMillis() / 1000;
        if (time > (System.currentTimeMillis() / 1000 + 100)) {
            Log.i(TAG, "NotAvailable: " + time + " state: " + now + " more" );
            return true;
        }
        long state = (System.currentTimeMillis() / 1000) - getArchivedDays() * 24 * 3600L;
        state = time - state;
        Log.i(TAG, "NotAvailable: " + time + " state: " + state );

        return state < 0;
    }

    // Same window test, but it uses the channel's own archived_days and gives no 100-second
    // tolerance for future times.
    public boolean NotAvailablePay(long time) {
        if (time == 0)
            return false;
        if (time > (System.currentTimeMillis() / 1000 ) )
            return true;

        return (time - ((System.currentTimeMillis() / 1000) - getArchivedDaysMain() * 24 * 3600L)) < 0;
    }

    // The same computation as NotAvailablePay, using the channel's archived_days and refusing any
    // future time.
    public boolean NotAvailableGlobal(long time) {
        if (time == 0)
            return false;
        if (time > (System.currentTimeMillis() / 1000 ) )
            return true;
        long state = (System.currentTimeMillis() / 1000) - getArchivedDaysMain() * 24 * 3600L;
        state = time - state;
        return state < 0;
    }


    // Receives the whole cached array. Failures arrive through onError, which is inherited from
    // LoaderResult.
    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(ChannelList[] channels);
    }

    // Requests channels/channel_list only when nothing is cached or reload is set; otherwise it
    // answers at once from the cache. A JSON error is reported as code -1. A null parse keeps the
    // previous cache, and onLoad then receives that older array, which may itself be null.
    @SuppressLint("StaticFieldLeak")
    public static void load(boolean reload, final Loader channelLoad) {
        if ( allChannelList == null || reload) {
            HashMap<String, String> param = new HashMap<>();
            DataSource.call(new String[]{"channels", "channel_list"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String data) {
                    ChannelList[] channels;
                    try {
                        channels = new Gson().fromJson(data, ChannelList[].class);
                    } catch (JsonSyntaxException e) {
                        if (channelLoad != null)
                            channelLoad.onError(-1, new Message(new Message.Error(e.getMessage())));
                        return;
                    }
                    if (channels != null) {
                        allChannelList = channels;
                    }
                    if (channelLoad != null) {
                        channelLoad.onLoad(allChannelList);
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    channelLoad.onError(code, message);
                }
            }, param, true);
        } else {
            channelLoad.onLoad(allChannelList);
        }

    }

    // Works like load, but adds includes=current_schedules so each channel arrives with
    // currentSchedule filled, and it goes through DataSource.callCache instead of DataSource.call.
    @SuppressLint("StaticFieldLeak")
    public static void loadSchedule(boolean reload, final Loader channelLoad) {
        if ( allChannelList == null || reload) {
            HashMap<String, String> param = new HashMap<>();
            param.put( "includes", "current_schedules" );
            DataSource.callCache(new String[] {"channels", "channel_list"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String data) {
                    ChannelList[] channels;
                    try {
                        channels = new Gson().fromJson(data, ChannelList[].class);
                    } catch (JsonSyntaxException e) {
                        if  (channelLoad != null) channelLoad.onError(-1, new Message(new Message.Error(e.getMessage())));
                        return;
                    }
                    if (channels != null) {
                        allChannelList = channels;
                    }
                    if (channelLoad != null) channelLoad.onLoad(allChannelList);
                }

                @Override
                public void onError(int code, Message message) {
                    channelLoad.onError(code, message );
                }
            }, param, true);
        } else {
            channelLoad.onLoad(allChannelList);
        }

    }

    // Sizes both views to the scaled width and height first, so the image URLs ask for exactly
    // that size. The color_bg image goes into imgF at low priority and the dark_bg image into img
    // at high priority. A non-empty bg image is loaded as a bitmap and set as imgF's background.
    public void imageFocus(ImageView img, ImageView imgF, int w, int h) {
        w = GlobalVar.scaleVal(w);
        h = GlobalVar.scaleVal(h);
        img.getLayoutParams().width = w;
        img.getLayoutParams().height = h;
        imgF.getLayoutParams().width = w;
        imgF.getLayoutParams().height = h;

        // This instance may lack cover data when it was parsed without it, so the cover is taken
        // from the cached channel with the same id.
        if ( cover == null || cover.color_bg == null ) {
            ChannelList channelList = get(id);
            if ( channelList != null ) {
                cover = channelList.cover;
            }
        }
        if ( cover != null ) {
            if ( cover.color_bg != null ) {
                String url = cover.color_bg + "?w=" + w + "&h=" + h;
                Log.i(TAG, "channel img: " + url);

                Picasso.get()
                        .load(url)
                        .noFade()
                        .priority(Picasso.Priority.LOW)
                        .into(imgF);
            }
            if ( cover.dark_bg != null ) {
                String url = cover.dark_bg + "?w=" + w + "&h=" + h;
                Log.i(TAG, "channel img: " + url);

                Picasso.get()
                        .load(url)
                        .noFade()
                        .priority(Picasso.Priority.HIGH)
                        .into(img);
            }
            if ( cover.bg != null ) {
                final String bg = cover.bg;
                if ( !bg.isEmpty() ) {
                    String url = bg + "?w=" + w + "&h=" + h;
                    Log.i(TAG, "channel background: " + url);

                    // A stored drawable skips the download and is applied to img. The downloaded
                    // bitmap, by contrast, goes to imgF.
                    Drawable draw = drawable;
                    if ( draw == null ) {
                        Glide.with(img.getContext())
                                .asBitmap()
                                .load(url)
                                .into(new Background() {
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                        // The bitmap is wrapped with the view context's resources
                                        // so it can be set as a view background.
                                        BitmapDrawable bd = new BitmapDrawable(img
                                            .getContext()
                                            .getResources(),
                                                bitmap);
                                        Log.i(TAG, "onBitmapLoaded");
                                        imgF.setBackground(bd);

                                    }

                                });
                    }
                    else
                        img.setBackground(draw);
                }
            }
        }
    }

    // Loads the logo URL for the scaled size. The callback only logs success or prints the
    // failure.
    public void imageOld(ImageView imageView, int width, int height) {
        String url = getLogo( GlobalVar.scaleVal(width),  GlobalVar.scaleVal(height));
        Log.i(TAG, "sPosterNormal: " + url );
        Picasso.get()
                .load(url)
                .into(imageView, new com.squareup.picasso.Callback(){
                    @Override
                    public void onSuccess() {
                        Log.i(TAG, "sPosterNormal: success" );
                    }
                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                    }
                });
    }

    // The same logo load as imageOld, without fade-in and without a callback.
    public void image(ImageView imageView, int width, int height) {
        String url = getLogo( GlobalVar.scaleVal(width),  GlobalVar.scaleVal(height));
        Log.i(TAG, "sPosterNormal: " + url );
        Picasso.get()
                .load(url)
                .noFade()
                .into(imageView);
    }

    // Live start that first checks the programme now on air. When the programme is rated 18 or
    // above and the parent_control_check resource is on, guests get StartType.guest and users get
    // StartType.age if checkProgramAccess is true. Every other case, including a failed schedule
    // lookup, starts at time 0. playType is called directly on the guest and age branches, so it
    // must not be null.
    public void startPlayBack(final boolean isUser, final Start playType) {
        currentSchedule(new Content.LoaderScheduleContent() {
            @Override
            public void onLoad(Content content, ScheduleContent scheduleContent) {
                if ( scheduleContent == null ) {
                    startPlayBack(0, isUser, null, null, playType);
                    return;
                }
                if ( scheduleContent.content != null && scheduleContent.content.age >= 18 && WinTools.getContext().getResources().getBoolean(R.bool.parent_control_check) ) {
                    if ( Users.isGuest() ) {
                        playType.result(StartType.guest);
                    } else if ( ParentalSettings.checkProgramAccess() ) {
                        playType.result(StartType.age);
                    } else {
                        startPlayBack(0, isUser, null, null, playType);
                    }
                } else {
                    startPlayBack(0, isUser, null, null, playType);
                }
            }

            @Override
            public void onError(int code, Message error) {
                startPlayBack(0, isUser, null, null, playType);
            }
        });
    }

    // Needs the channel in the cache, paid either directly or through its parent, and inside the
    // user's archive window for the given time.
    public boolean access(long time) {
        ChannelList channelList = get(id);
        return channelList != null && channelList.isPayed() && !NotAvailable(time);
    }

    // Example: rating_age 0 and age 16 give 16, while rating_age 18 gives 18 whatever age holds.
    public int getAge() {
        return ( age > 0 ) ? age : ageOld;
    }

    // Channels under 18 are always allowed. Adult channels pass only when
    // ParentalSettings.checkAgeAgeAccess returns false.
    public boolean ageAccess() {
        return ( getAge() < 18 ) || ( !ParentalSettings.checkAgeAgeAccess() );
    }

    // Compares the tracks selected in PlaybackOptions with the stored language fields and posts
    // them to users/self/channels/{id}/language when they differ. Example: stored audio "eng" with
    // "rus" selected triggers a save. A selected subtitle track always triggers a save, and no
    // subtitle while one is stored triggers a save that clears it. The response is only logged,
    // and errors are ignored.
    public void saveTracks() {
        TracksLanguages data = new TracksLanguages();
        boolean saveNeed = false;
        Track audio = PlaybackOptions.getAudioTrack();
        if ( ( audio != null ) && ( audio.lang != null ) ) {
            saveNeed = !audio.lang.equals(this.audioLanguage);
            data.audioLanguage = audio.lang;
            if (audio.getFormat() != null) {
                data.audioCodec = audio.getFormat().sampleMimeType;
                // A null-safe comparison, so a codec changing to or from null also counts as a
                // change.
                if (data.audioCodec == null ? audioCodec != null : !data.audioCodec.equals(audioCodec)) {
                    saveNeed = true;
                }
            }
        }
        Track subtitle = PlaybackOptions.getSubtitleTrack();
        if ( subtitle != null ) {
            data.subtitleLanguage = subtitle.lang;
            saveNeed = true;
        } else if ( subtitleLanguage != null ) {
            saveNeed = true;
        }

        // The fields are updated before the post is sent, so the next call compares against the
        // new values even if the request fails.
        if ( saveNeed ) {
            subtitleLanguage = data.subtitleLanguage;
            audioLanguage = data.audioLanguage;
            audioCodec = data.audioCodec;
            DataSource.post( new String[] { "users", "self", "channels", String.valueOf(getId()), "language" }, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String data) {
                    Log.i(TAG, "SaveTracks: " + data );
                }

                @Override
                public void onError(int code, Message message) {

                }
            }, data);
        }
    }

    // The checks run in a fixed order and the first failure wins: the global startPlay flag, then
    // paid access and the archive window, then blackout, then guest on adult channels, then the
    // parental age check. Time 0 means now for every check.
    public StartType startAccess(long time) {
        if (startPlay) {
            return StartType.already;
        }
        if ( !access(time) ) {
            return StartType.access;
        }
        // The blackout flag is cleared before each check, so a flag left from an earlier check
        // does not carry over. The check takes milliseconds, hence time times 1000.
        BlackOut.setIsBlackOut(false);
        if ( BlackOut.checkBlackOut(time * 1000) ) {
            return StartType.blackOur;
        }
        if ( getAge() >= 18 )
            if ( Users.isGuest() )
                return StartType.guest;
        if (!ageAccess()) {
            return StartType.age;
        }
        return StartType.ok;
    }

    // channelList must not be null, because the call goes straight to its instance method.
    public static boolean isFav(ChannelList channelList) {
        return channelList.isFav();
    }


    // The parent's entry is used only when this id has no entry and parentId is non-zero. An entry
    // that exists but is not purchased is not replaced by the parent's entry.
    public boolean isPayed() {
        UsersChannel channel = UsersChannel.get(id);
        if (channel == null && parentId != 0)
            channel = UsersChannel.get(parentId);
        return (channel != null) && channel.isPurchased;
    }

    public boolean isFav() {
        return getFavorite() != null;
    }


    // Reports the flag of the current channel, not of any given instance.
    public static boolean isLoad() {
        return ( current != null ) && (current.isLoad);
    }

    public void setIsLoad(boolean isLoad) {
        this.isLoad = isLoad;
    }

    public boolean isLive() {
        return live;
    }

    public static String getLastErrorMessage() {
        return lastErrorMessage;
    }

    public static void setLastErrorMessage(String lastError) {
        ChannelList.lastErrorMessage = lastError;
    }

    // time is in seconds, and 0 means live. The isLoad guard stops repeat calls on this instance,
    // and startAccess must return ok before any request goes out. On refusal both flags are reset
    // so a later attempt can run. The outcome always reaches startPlayback as a StartType, except
    // when a stream error carries no message.
    public void startPlayBack(final long time, final boolean isUser, final Content content, final ScheduleContent schedule, final Start startPlayback) {
        Log.i(TAG, "startPlay:" + startPlay + " id: " + id + " isLoad: " + isLoad + " position: " + time);
        if ( isLoad ) {
            if ( startPlayback != null)
                startPlayback.result(StartType.already);
            return;
        }
        isLoad = true;
        final StartType access = startAccess(time);
        if ( access != StartType.ok ) {
            if ( startPlayback != null)
                startPlayback.result(access);
            startPlay = false;
            isLoad = false;
            return;
        }
        startPlay = true;
        // When TimeFunc.checkNow accepts time + 30, the stream is requested as live (t = 0).
        // Otherwise it is requested at the given time. The metrics below still use the original
        // time.
        long checkTime = time + 30;
        final long t = ( TimeFunc.checkNow(checkTime) ) ? 0 : time;

        getStream(false, t, new Stream.LoaderOne() {
            @Override
            public void onError(int code, Message message) {
                isLoad = false;
                live = false;
                startPlay = false;
                if (message != null) {
                    if (code == 403) {
                        // Switching on a null String throws NullPointerException, so a missing
                        // code is turned into "" and falls through to default.
                        if ( message.error_code == null )
                            message.error_code = "";
                        switch (message.error_code) {
                            case "Subscription_needed":
                                Metrics.event("subscription_needed", getId());
                                if (startPlayback != null)
                                    startPlayback.result(StartType.access);
                                break;
                            case "permission_denied":
                                ChannelList.setLastErrorMessage(message.getMessage());
                                // The Handler posts to the calling thread's looper, so the message
                                // stays readable through getLastErrorMessage for about one second.
                                new Handler().postDelayed(() -> setLastErrorMessage(null), 1000);
                                startPlayback.result(StartType.error);
                                break;
                            default:
                                startPlayback.result(StartType.error);
                        }
                    } else {
                        if (startPlayback != null)
                            startPlayback.result(StartType.error);
                        GlobalVar.GlobalVars().error(message, 2);
                    }
                }
                startPlay = false;
            }

            @Override
            public void onLoad(final Stream stream) {
                // isLoad is cleared 100 ms later, so a call right after the stream arrives still
                // gets StartType.already. startPlay is cleared at once.
                new Handler().postDelayed(() -> isLoad = false, 100);
                startPlay = false;
                // A stream with no URL can still be played when it is a valvoro stream. Otherwise
                // the error is shown, if an activity exists, and reported.
                if ( stream.url == null && !stream.isValvoro() ) {
                    Activity activity = WinTools.CurrentActivity();
                    if (activity != null)
                        GlobalVar.GlobalVars().error(new Message(activity.getResources().getString(R.string.error_playback_url)), 4);
                    if ( startPlayback != null )
                        startPlayback.result(StartType.error);
                    return;
                }
                Stream.setCurrent(stream);
                // Ad links apply only to starts the user made. With a config they are switched to
                // the valvoro set and dropped when maxAdvertising is 0.
                if ( !isUser ) stream.adLinks = null;
                if ( stream.config != null && stream.adLinks != null ) {
                    stream.updateAdLinks("valvoro");
                    if ( stream.adLinks.maxAdvertising == 0 )
                        stream.adLinks = null;
                }
                AdLinks.setCurrent(stream.adLinks);
                // For channels without an archive, the image moves to imgSrc and img becomes null.
                if ( archivedDays == 0 ) {
                    stream.imgSrc = stream.img;
                    stream.img = null;
                }
                // In preview mode with a config, or when AdStarter already has an ad, the caller
                // gets StartType.ad and the method returns before the channel is made current or
                // any playback action is sent.
                if ( !ScreenState.isFullScreen() && stream.config != null ) {
                    startPlayback.result(StartType.ad) ;
                    return;
                }
                if ( AdStarter.adExist() ) {
                    startPlayback.result(StartType.ad) ;
                    return;
                }
                // A live start reports the current Unix second and no content. An archive start
                // reports the requested time and the content.
                if (stream.stat != null) {
                    if ( time == 0 )
                        Metrics.playbackStart( stream.stat.id, getId(), null, schedule, isUser ? 1 : 0, System.currentTimeMillis()/1000, 0 );
                    else
                        Metrics.playbackStart( stream.stat.id, getId(), content, schedule, isUser ? 1 : 0, time, 0 );
                }
                if (t == 0)
                    FabricWrapper.ratingChannel(ChannelList.this);

                // Both flags follow the original time, not t, so a near-live archive start that
                // was requested as live still counts as not live here.
                live = time == 0;
                playbackLive = time == 0;
                Log.i(TAG, "playUrl:" + t);

                // Publishes the channel and the stream through global actions before reporting ok.
                // For archive playback, the progress in milliseconds is sent after ok is reported.
                PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);
                setCurrent(ChannelList.this);
                GlobalVar.GlobalVars().action("channel", ChannelList.current.getId(), ChannelList.current);
                GlobalVar.GlobalVars().action("play_stream", t, stream);
                if ((ScreenState.isFullScreen()))
                    Profiles.setChannel(ChannelList.this);
                if (startPlayback != null)
                    startPlayback.result(StartType.ok);
                if (time != 0)
                    GlobalVar.GlobalVars().action("progress", time * 1000);
                // Only live starts look up the programme on air and store it as the current
                // schedule content. Lookup errors are ignored.
                if ( time == 0 ) {
                    currentSchedule( new ScheduleContent.LoaderOne() {
                        @Override
                        public void onLoad(ScheduleContent schedule) {
                            ScheduleContent.setScheduleContentCurrent(schedule);
                            if ( schedule != null )
                                Log.i(TAG, "channel current: " + id + ": " + schedule.startTime() + " stream: " + (schedule.content == null ? "" : schedule.content.name));
                        }

                        @Override
                        public void onError(int code, Message message) {

                        }
                    });
                }
            }
        });
    }

    private void getStream(boolean archive, long time, Stream.LoaderOne loader) {
        // Valvoro needs both the resource flag and the user's channel entry to allow it. No entry
        // means no valvoro.
        boolean valvoro = WinTools.getContext().getResources().getBoolean(R.bool.use_valvoro);
        if ( valvoro ) {
            final UsersChannel channel = UsersChannel.get(id);
            if ( channel != null )
                valvoro = channel.isValvoro();
            else
                valvoro = false;
        }
        getStream(archive, time, valvoro, loader);
    }

    // Builds the request parameters: ts is sent only for positive times, history carries the
    // archive flag, type comes from the stream type for this time, and preview is true outside
    // full screen. The "stop" and "createPlayer" actions are sent before the request.
    private void getStream(boolean archive, final long time, boolean valvoro, final Stream.LoaderOne loader) {

        startingPlayback = true;
        GlobalVar.stat(id, name);
        playbackLive = (time == 0);
        GlobalVar.GlobalVars().setPrefInt("channel", (int)id );
        final HashMap<String, String> param = new HashMap<>();
        if (time > 0)
            param.put("ts", String.valueOf(time));

        param.put("history", String.valueOf(archive));

        param.put("type", Stream.streamType().getKey(time));
        boolean preview = !ScreenState.isFullScreen();
        param.put("preview", String.valueOf(preview));
        GlobalVar.GlobalVars().action("stop", 0);
        GlobalVar.GlobalVars().action("createPlayer", 0);
        // Valvoro replaces the stream type with "config" only from the SDK level set in resources.
        if (valvoro && ( Build.VERSION.SDK_INT >= WinTools.getContext().getResources().getInteger(R.integer.valvoro_sdk_version) ))
            param.put("type", "config");
        // The valvoro ad counter starts from zero for every stream request.
        AdValvoroCounter.reset();
        // Requests channels/{id}/stream with the parameters built above.
        DataSource.call(new String[]{"channels", String.valueOf(id), "stream"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Stream stream;
                try {
                    stream = new Gson().fromJson(data, Stream.class);
                    // A null parse is reported as code 0 with an empty error message.
                    if ( stream == null ) {
                        if ( loader != null)
                            loader.onError(0, new Message(new Message.Error("")));
                        return;
                    }
                    // When valvoro was expected but the response has no config, the request is
                    // repeated with valvoro off. That second call cannot branch here again.
                    if ( valvoro && stream.config == null) {
                        getStream(archive, time, false, loader);
                        return;
                    }
                    // init runs before the loader sees the stream. The TNS tracker parameters are
                    // set afterwards, marked live when time is 0.
                    stream.init();
                    loader.onLoad(stream);
                    TNSCounter.setParams(stream.getTrackerParams("tns"),time == 0);
                } catch (JsonSyntaxException | OutOfMemoryError | NullPointerException e) {
                    e.printStackTrace();
                    if (loader != null) {
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
                // The loader is told about the error first. For code 0 or 504 the request is then
                // retried after 5 seconds through the overload that re-reads the valvoro flags, so
                // the same loader can get onError and later onLoad.
                if ((code == 0) || ( code == 504))
                    new Handler().postDelayed(() -> getStream(archive, time, loader), 5000);
            }
        }, param);
    }

    // state 2 lets a cache miss fetch only a 2-day window instead of the full archive window.
    public void scheduleContent(ScheduleContent.Loader loader) {
        scheduleContent(2, loader);
    }

    // state 0 always asks for the full window: archive days + 2.
    public void scheduleContentAll(ScheduleContent.Loader loader) {
        scheduleContent(0, loader);
    }

    // True when ScheduleManager holds an entry for this channel under the key 0.
    public boolean exit() {
        ScheduleContent contents[] = ScheduleManager.get(id, 0);
        return (contents != null);
    }

    // The window is archive days + 2, for example 7 + 2 = 9. A cached full window is used when
    // present. On a miss with a positive state smaller than the window, the smaller state is used
    // instead, so state 2 gives 2 days and state 0 gives 9. The result is then looked up again
    // under that key.
    public void scheduleContent(int state, final ScheduleContent.Loader loader) {
        int needArchivedDay;
        if ( getArchivedDays() == 0 ) {
            needArchivedDay = 2;
        } else {
            needArchivedDay = getArchivedDays() + 2;
        }
        // берём максимальный период расписания что может захватить программу
        ScheduleContent contents[] = ScheduleManager.get(id, needArchivedDay);

        int archivedDay = ( state > 0 ) && (contents == null) && ( needArchivedDay > state ) ? state : needArchivedDay;
        contents = ScheduleManager.get(id, archivedDay);

        Log.i(TAG, "scheduleContents save id: " + getId() + " state:" + ( contents == null ? "now" : contents.length) );
        if ( contents == null) {
            // начало нового дня рассчитываем
            long days = Math.round(System.currentTimeMillis() / (float) (24 * 3600 * 1000)) * 24L * 3600L;
            // With archivedDay 2, the range runs from 3 days before that day boundary to 2 days
            // after it. The start also serves as the key for pending requests.
            long start = days - ( archivedDay + 1 ) * 24L * 3600L;
            long end = days + 2 * 24L * 3600L;

            final HashMap<String, String> param = new HashMap<>();
            Log.i(TAG, "start date: " + TimeFunc.fullDate2().format(start * 1000));
            Log.i(TAG, "end date: " + TimeFunc.fullDate2().format(end * 1000));
            param.put("start", String.valueOf(start));
            param.put("end", String.valueOf(end));
            // The pending map lives on the cached instance when one exists, so requests made
            // through different copies of the same channel are merged.
            ChannelList channel = get(id);
            if ( channel == null )
                channel = this;
            if ( channel.scheduleLoaders == null )
                channel.scheduleLoaders = new HashMap<>();
            final ArrayList<ScheduleContent.Loader> loaders = channel.scheduleLoaders.get(start);
            // The existing list belongs to a request already in flight, so this caller waits for
            // that response and no second request is sent.
            if (loaders != null) { // значит запрос уже отправлен и надо добавить себя в лист рассылки
                Log.i(TAG, "scheduleContents id: " + getId() + " state:addLoader" );
                loaders.add(loader);
            } else {
                // The list is registered before the request so later callers can join it. The
                // caller that started the request is not in the list and is notified separately.
                final ArrayList<ScheduleContent.Loader> currentLoaders = new ArrayList<>();
                channel.scheduleLoaders.put(start, currentLoaders);
                final int needArchivedDayFinal = archivedDay;
                final ChannelList channelList = channel;
                DataSource.call(new String[]{"channels", String.valueOf(id), "content_schedule"},
                        new ResponseObject.LoaderAll() {
                            @Override
                            public void onLoad(String data) {
                                try {
                                    ScheduleContent[] contents = new Gson().fromJson(data, ScheduleContent[].class);
                                    String lastDay = "";
                                    // Each entry gets this channel's id. The first entry of each
                                    // new calendar day gets newDay, except the very first entry.
                                    for (int i = 0; i < contents.length; i++) {
                                        ScheduleContent content = contents[i];
                                        content.channel_id = id;
                                        if (!lastDay.equals(TimeFunc.dayHumanFormat().format(content.timestamp * 1000L))) {
                                            if (!lastDay.equals(""))
                                                content.newDay = true;
                                            lastDay = TimeFunc.dayHumanFormat().format(content.timestamp * 1000L);
                                        }
                                    }
                                    // The schedule is stored under the window size actually
                                    // requested, matching the key scheduleContent looks up.
                                    ScheduleManager.put(id, contents, needArchivedDayFinal);
                                    // The pending key is removed once the schedule is stored. If
                                    // parsing throws, the key is removed and the joined callers
                                    // get the error.
                                    channelList.scheduleLoaders.remove(start);

                                    Log.i(TAG, "Size:" + contents.length );
                                    if (loader != null)
                                        loader.onLoad(contents);
                                    for (ScheduleContent.Loader current : currentLoaders)
                                        current.onLoad(contents);
                                } catch (JsonSyntaxException | NumberFormatException | GenericSignatureFormatError e) {
                                    e.printStackTrace();
                                    if (channelList.scheduleLoaders.remove(start) != null)
                                        for (ScheduleContent.Loader current : currentLoaders)
                                            current.onError(-1, new Message(new Message.Error(e.getMessage())));
                                    if (loader != null)
                                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                                } catch (java.lang.RuntimeException e) {
                                    e.printStackTrace();
                                    if (channelList.scheduleLoaders.remove(start) != null)
                                        for (ScheduleContent.Loader current : currentLoaders)
                                            current.onError(-1, new Message(new Message.Error(e.getMessage())));
                                    if (loader != null)
                                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                                }
                            }

                            @Override
                            public void onError(int code, Message message) {
                                // A failed request stores an empty array under the same key before
                                // the error reaches every waiting caller.
                                ScheduleManager.put(id, new ScheduleContent[]{}, needArchivedDayFinal);
                                for (ScheduleContent.Loader current : currentLoaders)
                                    current.onError(code, message);
                                channelList.scheduleLoaders.remove(start);
                                if (loader != null)
                                    loader.onError(code, message);
                            }
                        }, param);
            }
        } else {
            Log.i(TAG, "scheduleContents id: " + getId() + " state:ok");

            if (loader != null)
                loader.onLoad(contents);
        }
    }

    public void currentSchedule(final ScheduleContent.LoaderOne loader) {
        currentSchedule(0, loader);
    }

    // Both this overload and the one without a time pass state 0, so they search the full schedule
    // window.
    public void currentSchedule(long time, final ScheduleContent.LoaderOne loader) {
        currentSchedule( 0, time, loader);
    }

    // The result is the first entry where start <= t < end, with t = 0 meaning the current second.
    // With entries 10:00–11:00 and 11:00–12:00, t at 11:00 matches the second entry because the
    // end is exclusive. The "current_schedule" action is sent only when a loader is given. With no
    // match the error is code 0, "not found schedule".
    public void currentSchedule(int state, long time, final ScheduleContent.LoaderOne loader) {
        final long _t = time;
        scheduleContent(state, new ScheduleContent.Loader() {
            @Override
            public void onLoad(ScheduleContent[] contents) {
                long t = _t;
                if (t == 0)
                    t = Math.round(System.currentTimeMillis() / 1000.0);
                Log.i(TAG, "search: " + TimeFunc.fullDate2().format( t * 1000) );
                for (final ScheduleContent content : contents) {
                    if ( ( content.startTime() <=   t ) && ( t < content.endTime() ) ) {
                        if (loader != null) {
                            GlobalVar.GlobalVars().action("current_schedule", content.getId(), content);
                            loader.onLoad(content);
                            return;
                        }
                    }
                }
                if (loader != null)
                    loader.onError(0, new Message(new Message.Error("not found schedule")));
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null)
                    loader.onError(code, message);
            }
        });

    }

    // Finds the programme now on air, then fetches its full Content by string id and passes both
    // to the loader. A programme with no content gives error code 0, "Not-Found".
    public void currentSchedule(final Content.LoaderScheduleContent loader) {
        currentSchedule(new ScheduleContent.LoaderOne() {
            @Override
            public void onLoad(final ScheduleContent schedule) {
                if ( schedule.content != null ) {
                    Content.one(schedule.content.getStringId(), new Content.LoaderOne() {
                        @Override
                        public void onLoad(final Content content) {
                            if ( loader != null )
                                loader.onLoad(content, schedule);
                        }

                        @Override
                        public void onError(int code, Message message) {
                            if ( loader != null )
                                loader.onError(code, message);
                        }
                    });
                } else {
                    if ( loader != null )
                        loader.onError(0, new Message(new Message.Error("Not-Found") ) );
                }
            }

            @Override
            public void onError(int code, Message message) {
                if ( loader != null )
                    loader.onError(code, message );
            }
        });
    }

    // Maps each StartType to a UI action. ok and blackOur run cloneRunnable. age asks for the
    // parental PIN. access sets a playChannel destination for this id and time and clears
    // startPlay. Any other type does nothing here. The return value is false in every case,
    // because the outcome arrives later.
    public boolean playBack(final long time, final boolean isUser, final Content content, final ScheduleContent schedule, final Runnable cloneRunnable) {

        startPlayBack(time, isUser, content, schedule, type -> {
            switch (type) {
                case ok:
                case blackOur:
                    cloneRunnable.run();
                    break;
                case age:
                    NumbersDialog.run(WinTools.getActivity(), WinTools.getContext().getString(R.string.parent_control), new NumbersDialog.Result() {
                        @Override
                        public void onHide() {

                        }

                        @Override
                        public boolean onSubmit(final String result) {
                            // A correct PIN records the access time and restarts playBack with the
                            // same arguments. A wrong one shows both the global error and a toast.
                            boolean ret =  result.equals(Users.user.parental_code);
                            if ( !ret ) {
                                GlobalVar.GlobalVars().error( new Message(WinTools.getString(R.string.settings_password_error)), 4);
                                Toasty.error(WinTools.getContext(), WinTools.getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                            } else {
                                AgeTime.setAccessTime();
                                playBack(time, isUser, content, schedule, cloneRunnable);
                            }
                            return ret;
                        }
                    });
                    break;
                case access:
                    Log.i(TAG, "channel:" + id + " no access" );
                    EventsHandler activity = WinTools.getActivity();
                    if (activity != null) {
                        activity.setDestination(new Destination(id, "playChannel", time));
                    }
                    startPlay = false;
                    break;
            }
        });

        return false;
    }

    // Fetches the purchase packets that include this channel and passes them to the loader as
    // Purchase objects.
    public void purchases(final Purchase.Loader packetLoader) {
        DataSource.call(new String[]{"channels", String.valueOf(id), "purchasepackets"},
                new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String data) {
                        try {
                            Purchase[] packets = new Gson().fromJson(data, Purchase[].class);
                            packetLoader.onLoad(packets);
                        } catch (JsonSyntaxException | IllegalStateException e) {
                            if (packetLoader != null)
                                packetLoader.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }

                    @Override
                    public void onError(int code, Message message) {
                        packetLoader.onError(code, message);
                    }
                }, null);
    }

    // Gets the short packet ids for the timestamp, then turns them into PayProduct entries through
    // the Billing singleton before handing them to the loader.
    public void purchasePacket(long timestamp, final PayProduct.Loader loader) {
        final Billing.IdsShort.Loader purchaseLoader = new Billing.IdsShort.Loader() {
            @Override
            public void onLoad(Billing.IdsShort[] ids) {
                if (loader != null)
                    loader.onLoad(Billing.getInstance().getPayProduct(ids));
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null)
                    loader.onError(code, message);
            }
        };
        purchasesShort(timestamp, purchaseLoader);
    }

    // Sends the timestamp so the server can pick packets for that moment. Parse errors are
    // reported as code -1.
    public void purchasesShort(long timestamp, final Billing.IdsShort.Loader loader) {
        final HashMap<String, String> param = new HashMap<>();
        param.put("timestamp", String.valueOf(timestamp));
        DataSource.call(new String[]{"channels", String.valueOf(id), "purchasepacket_short"},
                new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String data) {
                        try {
                            Billing.IdsShort[] packets = new Gson().fromJson(data, Billing.IdsShort[].class);
                            if ( loader != null )
                                loader.onLoad(packets);
                        } catch (JsonSyntaxException | IllegalStateException e) {
                            if (loader != null)
                                loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }

                    @Override
                    public void onError(int code, Message message) {
                        if ( loader != null )
                            loader.onError(code, message);
                    }
                }, param);
    }

    // After parsing, each packet's id is overwritten with its array index, 0 to n − 1, which
    // replaces any id from the response.
    public void quickPackets(long timestamp, final PayProduct.Loader loader) {

        final HashMap<String, String> param = new HashMap<>();
        param.put("timestamp", String.valueOf(timestamp));
        DataSource.call(new String[]{"channels", String.valueOf(id), "quick_sales_packets"},
                new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String data) {
                        final Gson gson = new Gson();
                        try {
                            QuickPackets[] packets = gson.fromJson(data, QuickPackets[].class);
                            for (int i = 0; i < packets.length; i++ ) {
                                packets[i].id = i;
                            }
                            if ( loader != null )
                                loader.onLoad(packets);
                        } catch (JsonSyntaxException e ) {
                            if ( loader != null )
                                loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }

                    @Override
                    public void onError(int code, Message message) {
                        if ( loader != null )
                            loader.onError(code, message);
                    }
                }, param);
    }


}
