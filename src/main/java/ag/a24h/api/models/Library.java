/*
 * Describes a content library that Gson fills from the API, and keeps two static caches of them:
 * every library from the "libraries" request, and the user's own libraries from a cached
 * "users/self/libraries" request. Access checks and price lookups search the user's cache, so
 * loadSelf must finish before they can succeed. To play content, the startPlayBack overloads pass
 * their arguments down a chain. The boolean-screen version checks access and then requests a
 * stream. onLoadStream picks a URL and records the current Stream and Library. Control then
 * returns to a callback that sets the global playback state. Cover image loading and billing
 * requests for packets are also handled here.
 */
package ag.a24h.api.models;

import ag.a24h.Managers.PackShots;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Message;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.contents.StreamContent;
import ag.a24h.api.models.system.Cover;
import ag.a24h.api.models.system.ImageScale;
import ag.a24h.api.models.system.Start;
import ag.a24h.api.models.system.property.StartType;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsHandler;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.Background;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import androidx.lifecycle.MutableLiveData;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * Gson fills the public fields from the JSON keys in the annotations; content is not annotated and
 * stays null unless code sets it.
 */
public class Library extends DataObject {
    private static final String TAG = "Library";
    @SerializedName("id")
    public int id;
    @SerializedName("title")
    public String title;
    @SerializedName("description")
    public String description;
    @SerializedName("min_price")
    public float minPrice;
    @SerializedName("library_type")
    public String libraryType;
    @SerializedName("cover")
    public Cover cover;
    @SerializedName("logo")
    public ImageScale logo;
    public Content content;

    @Override
    public long getId() {
        return this.id;
    }

    /**
     * Searches the user's own libraries by id; it returns null when that list has not loaded yet
     * or holds no match.
     */
    public static Library getSelLibrary(long id) {
        if (selfLibraries == null)
            return null;
        for (Library library : selfLibraries)
            if (library.getId() == id)
                return library;
        return null;
    }

    /**
     * Reads the price from this library's entry in the user's list, not from this object's own
     * minPrice; a library missing from that list reports 0.
     */
    public float getMiPrice() {
        Library library = getSelLibrary(getId());
        return library!=null?library.minPrice:0;
    }



    public Uri getDeeplLink(long id, String source) {
        String packLink = "content://" + WinTools.getContext().getPackageName() + "/play/" + this.getId();
        if (id != 0)
            packLink += "/" + id;
        if (source != null)
            packLink += "?source=" + source;
        return Uri.parse(packLink);
    }

    /**
     * Without a cover colour image this returns a Uri parsed from an empty string; otherwise the
     * URL is fixed at 320 by 120.
     */
    public Uri getCommonLogo() {
        String url = "";
        if (cover != null && cover.color_bg != null) {
            url = cover.color_bg + "?w=320&h=120";
            Log.i(TAG, "channelImage img:" + url);

        }

        return Uri.parse(url);
    }



    /**
     * Written only by load() and only with a non-null parse result; read by getLibrary and
     * setCurrent.
     */
    protected static Library[] allLibraries;
    /**
     * Written only by loadSelf(); its members decide access() and getMiPrice().
     */
    protected static Library[] selfLibraries;

    /**
     * Does a linear search of the full list; it returns null before load() has filled it.
     */
    public static Library getLibrary(long id) {
        if (allLibraries == null) return null;
        for (Library l : allLibraries)
            if (id == l.getId()) return l;
        return null;
    }

    /**
     * Callers also get onError from LoaderResult, which receives parse failures as code -1.
     */
    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Library[] libraries);
    }

    /**
     * A parse failure reports -1 and returns early, so the cache keeps its previous contents.
     */
    public static void load(final Loader activityPlayer) {
        DataSource.call(
                new String[]{"libraries"},
                new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String result) {

                        Library[] libraries = null;

                        try {
                            Gson gson = new Gson();
                            libraries = gson.fromJson(result, Library[].class);
                        } catch (JsonSyntaxException e) {
                            if (activityPlayer != null)
                                activityPlayer.onError(-1,new Message(new Message.Error(e.getMessage())));
                            return;
                        }

                        // A null parse result does not clear the cache, but it is still passed to
                        // onLoad.
                        if (libraries != null)
                            allLibraries = libraries;

                        if (activityPlayer != null)
                            activityPlayer.onLoad(libraries);
                    }

                    @Override
                    public void onError(int result, Message error) {
                        // Forwards the data source's code and message unchanged.
                        activityPlayer.onError(result, error);
                    }
                },
                null,
                true
        );
    }

    /**
     * Same flow as load(), but it uses the cached call and fills selfLibraries.
     */
    public static void loadSelf(final Loader activityPlayer) {
        DataSource.callCache(
                new String[]{"users", "self", "libraries"},
                new ResponseObject.LoaderAll() {

                    @Override
                    public void onLoad(String result) {
                        Library[] libraries = null;
                        try {
                            Gson gson = new Gson();
                            libraries = gson.fromJson(result, Library[].class);
                        } catch (JsonSyntaxException e) {
                            if (activityPlayer != null)
                                activityPlayer.onError(-1, new Message(new Message.Error(e.getMessage())));
                            return;
                        }
                        if (libraries != null)
                            selfLibraries = libraries;
                        if (activityPlayer != null)
                            activityPlayer.onLoad(libraries);
                    }

                    @Override
                    public void onError(int result, Message error) {
                        activityPlayer.onError(result, error);
                    }
                },
                null,
                true);
    }

    /**
     * открыть view на полный экран с контентом из библиотеки с контентом
     * @param userStart true для ручного запуска
     */
    public void startPlayBack(Content content, boolean userStart, Start startPlayback) {
        // Passes 0 as the start position, which means the content plays from the beginning.
        startPlayBack( content,  userStart,  0, startPlayback) ;
    }

    /**
     * открыть view на полный экран с контентом из библиотеки с контентом в указанном месте
     * @param startPosition позиция старта, если 0 то с начала
     * @param userStart true для ручного запуска
     */
    public void startPlayBack(Content content, boolean userStart, long startPosition, Start startPlayback) {
        // Defaults to full-screen playback.
        startPlayBack(true, content, userStart, startPosition, startPlayback);
    }


    /**
     * проверяет доступ к библиотеке
     * @return true даступ открыт
     */
    public boolean access(){
        // Access means this id is present in the user's own libraries, so it is false until
        // loadSelf has stored a list.
        return getSelLibrary(id) != null;
    }

    /**
     * Проигрывает или показывает preview
     * @param fullScreen = true показывает в полноэкранном режиме, false preview
     */
    public void startPlayBack(boolean fullScreen, Content content, boolean userStart, long startPosition, Start startPlayback  ) {
        // Defaults startHistory to true, so a resumed user start may open the history screen.
        startPlayBack( fullScreen,  content,  userStart,  startPosition,  true,  startPlayback  );
    }
    /**
     * @param fullScreen - plays, preview/screen-saver
     */
    public void startPlayBack(boolean fullScreen, Content content, boolean userStart, long startPosition, boolean startHistory, Start startPlayback) {

        // Denial is reported before any network request is made.
        if (! access()) {
            startPlayback.result(StartType.access);
        }

        else if (content != null) {
            // Preview is the inverse of fullScreen.
            startPlayBack(content, startPosition, userStart, !fullScreen,  startHistory, new Stream.LoaderOne() {

                @Override
                public void onLoad(Stream stream) {
                    // Rejects a stream that has neither a playable URL nor DRM data.
                    if (stream.url == null && stream.drm == null) {
                        startPlayback.result(StartType.error);
                        return;
                    }
                    // Marks the stream as VOD and clears the current live channel, so channel
                    // state does not stay next to library playback.
                    stream.setStreamContent(StreamContent.vod);
                    ChannelList.setCurrent(null);

                    // The same values are written again after one second, so any change made to
                    // these fields in that second is overwritten.
                    stream.startPosition = startPosition;
                    stream.startPositionOrigin = startPosition;
                    new Handler().postDelayed( ()-> {
                        stream.startPosition = startPosition;
                        stream.startPositionOrigin = startPosition;
                    }, 1000);
                    // Switches global state from the schedule to this content, with the playback
                    // type set to VOD.
                    ScheduleContent.setScheduleContentCurrent(null);
                    Content.setCurrent(content);
                    PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.vod);

                    EventsHandler activity = WinTools.getActivity();
                    // Pack shots play through the PackShots manager only when the stream has them
                    // and an activity is available; otherwise a global "play_library" action
                    // carries the stream.
                    if (stream.havePackShots() && activity != null)
                        PackShots.instance(activity).play(Library.this, stream, content);
                    else
                        GlobalVar.GlobalVars().action("play_library", content.getId(), stream);

                    // Only full-screen starts broadcast "start_playback_content"; previews skip
                    // it.
                    if (fullScreen)
                        GlobalVar.GlobalVars().action("start_playback_content", content.getId(), content);
                    // Success is reported after the play action has been dispatched.
                    startPlayback.result(StartType.ok);
                }

                @Override
                public void onError(int result, Message error) {
                    if (startPlayback!=null)
                        switch (error!=null&&error.error_code!=null?error.error_code: ""){
                            case "Subscription_needed":
                                startPlayback.result(StartType.access);
                                break;
                            default:
                                startPlayback.result(StartType.error);
                        }
                }
            });
        }
    }


    /**
     * Requests a non-preview stream from position 0 with history enabled, and gives the raw stream
     * to the caller's loader.
     */
    public void startPlayBack(Content content, boolean userStart, Stream.LoaderOne loader){
        startPlayBack(content, 0, userStart, false, true, loader);
    }

    /**
     * MutableLiveData.setValue must be called on the main thread, so setCurrent and the callers
     * above need that thread.
     */
    protected static MutableLiveData<Library> current = new MutableLiveData<>();

    public static void setCurrent(Library library) {
        Log.i(TAG, "setCurrent: " + library.id);
        // Stores the cached instance from allLibraries with the same id, not the argument; if
        // load() has not stored that id, current becomes null.
        Library.current.setValue(getLibrary(library.id));
    }

    public static Library getCurrent() {
        Log.i(TAG, "getCurrent: " + (Library.current.getValue() == null ? Library.current.getValue() : Library.current.getValue().id));
        return Library.current.getValue();
    }

    public static long getCurrentId() {
        Log.i(TAG, "getCurrent: " + (Library.current.getValue() == null ? Library.current.getValue() : Library.current.getValue().id));
        // Returns 0 when no library is current.
        return Library.current.getValue() == null?0:Library.current.getValue().id;
    }

    /*
     * current is set when played video from a library
     * */
    public static boolean isCurrent(long libraryId) {
        // Compares ids, so any instance with the same id counts as current.
        return Library.current.getValue() != null && Library.current.getValue().id == libraryId;
    }

    /**
     * Chooses stream.url from the fields the server returned, based on the user's stream type
     * setting, and reports failure when none is usable.
     */
    protected void onLoadStream(Stream stream, Stream.LoaderOne loader) {
        // A multi-bitrate HLS URL, when present, replaces the plain HLS URL before the choice is
        // made.
        if (stream.hls_mbr != null)
            stream.hls = stream.hls_mbr;
        // Any other key leaves url as parsed; for example, "local" with a null local field leaves
        // url null, and the HLS fallback below fills it.
        switch (Stream.streamType().key) {
            case "local_low":
                stream.url = stream.local_low;
                break;
            case "hls":
                if (stream.hls != null)
                    stream.url = stream.hls;
                break;
            case "local":
                stream.url = stream.local;
                break;
        }
        if (stream.url == null && stream.hls != null)
            stream.url = stream.hls;
        // DRM always wins, and url becomes the "drm" marker whatever was chosen above.
        if (stream.drm != null)
            stream.url = "drm";

        // With no URL, the loader gets -1 with a null message and a localized error is shown
        // globally, passing 3L; both happen only when a loader exists.
        if (stream.url == null) {
            if (loader != null) {
                loader.onError(-1, null);
                GlobalVar.GlobalVars().error(new Message(new Message.Error(WinTools.getString(ag.a24h.R.string.error_play_vod))), 3L);
            }
            return ;
        }

        // The current stream and library are recorded only after a URL is found.
        Stream.setCurrent(stream);
        Library.setCurrent(this);

        // No null check here, so a caller whose stream resolves to a URL must supply a loader.
        loader.onLoad(stream);
    }

    /**
     * Requests the stream for one content item, attaches metrics and screenshots, then passes the
     * stream through onLoadStream.
     */
    public void startPlayBack(Content content, long startPosition, boolean userStart, boolean preview, boolean startHistory, Stream.LoaderOne loader) {

        HashMap<String, String> params = new HashMap<>();
        // The ts parameter is sent only for positive positions; 0 means the stream starts from the
        // beginning.
        if (startPosition > 0)
            params.put("ts", String.valueOf(startPosition));
        // The preview flag comes from the current screen state at request time.
        params.put("preview", String.valueOf(!ScreenState.isFullScreen()));

        // The current library is set before the request, so it stays set even when the request
        // fails.
        Library.this.setCurrent(this);
        DataSource.call(
                new String[] { "libraries", String.valueOf(id),  "contents" , content.getStringId(), "stream" },
                new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(final String result) {
                        try {
                            Gson gson = new Gson();
                            final Stream stream = gson.fromJson(result, Stream.class);
                            // An empty response body makes Gson return null, which is reported as
                            // -1.
                            if (stream == null) {
                                if (loader != null)
                                    loader.onError(-1, null);
                                return;
                            }
                            stream.setStreamContent(StreamContent.vod);
                            // Metrics get the position in milliseconds, so a 90-second start is
                            // sent as 90000; userStart becomes 1 or 0.
                            if (stream.stat != null)
                                Metrics.playbackStart(stream.stat.id, 0, content, null,
                                        userStart ? 1 : 0,  startPosition * 1000, Library.this.id  );

                            stream.startPosition = startPosition;
                            // Screenshots load in the background; when they arrive they are
                            // attached to the stream and "update_screens" asks views to refresh.
                            if (stream.screenshotTimings != null)
                                stream.loadScreenShot(
                                        new Stream.ScreenShot.Loader() {
                                            @Override
                                            public void onLoad(Stream.ScreenShot screenShots) {
                                                stream.screenShots = screenShots;
                                                GlobalVar.GlobalVars().action("update_screens", 0);
                                            }

                                            @Override
                                            public void onError(int result, Message error) {
                                                GlobalVar.GlobalVars().error(error, 4L);
                                            }
                                        }
                                );


                            onLoadStream(stream, loader);

                            // History opens only when a user resumes from a non-zero position with
                            // history enabled, 100 ms after the stream is handed on.
                            if (startPosition != 0 && startHistory && userStart)
                                new Handler().postDelayed( ()-> {
                                        GlobalVar.GlobalVars().action("start_history_library", content.getId(), Library.this);
                                }, 100);

                        } catch (JsonSyntaxException | OutOfMemoryError e) {
                            if (loader != null)
                                loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }

                    @Override
                    public void onError(int result, Message error) {
                        if(loader != null)
                            loader.onError(result,error);
                    }
                },
                params
        );

    }

    /**
     * Sizes are scaled first, so the cropped URL asks the server for the on-screen pixel size.
     */
    public void image(final ImageView imageView, int w, int h) {
        w = GlobalVar.scaleVal(w);
        h = GlobalVar.scaleVal(h);
        if (cover != null && cover.color_bg != null) {

            String url = cover.color_bg + "?w=" + w + "&h=" + h + "&crop=true";
            Log.i(TAG, "channelImage img:" + url);

            // Picasso and Glide are both given the same URL for this view; Glide errors such as a
            // destroyed context are only printed.
            Picasso.get()
                    .load(url)
                    .into(imageView);

            try {
                Glide.with(imageView.getContext())
                        .asBitmap()
                        .load(url).into(imageView);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            // The background image uses the same scaled size and becomes the view's background
            // drawable once its bitmap is decoded.
            if (cover.bg != null && !cover.bg.isEmpty()) {
                String background = cover.bg + "?w=" + w + "&h=" + h + "&crop=true";
                Log.i(TAG, "channel background:" + background);


                Glide.with(imageView.getContext())
                        .asBitmap()
                        .load(background)
                        .into(new Background() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                BitmapDrawable drawable = new BitmapDrawable(imageView.getContext().getResources(), bitmap);
                                Log.i(TAG, "onBitmapLoaded");
                                imageView.setBackground(drawable);
                            }
                        });
            }
        } else {
            // Without a cover, both the image and the background are cleared, so the view keeps
            // nothing from an earlier bind.
            imageView.setImageDrawable(null);
            imageView.setBackground(null);
        }
    }

    /**
     * Loads quick-sale packets for this library and gives them to the caller as PayProduct
     * results.
     */
    public void quickPackets(final PayProduct.Loader callbacks) {
        DataSource.call(
                new String[]{"libraries", String.valueOf(id), "quick_sales_packets"},
                new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String result) {

                        Gson gson = new Gson();

                        try {
                            QuickPackets[] products = gson.fromJson(result, QuickPackets[].class);
                            // Ids are overwritten with array positions, so three packets get ids
                            // 0, 1 and 2 whatever the server sent.
                            for (int i = 0; i < products.length; i++)
                                products[i].id = i;
                            if (callbacks != null)
                                callbacks.onLoad(products);
                        } catch (JsonSyntaxException e) {
                            if (callbacks != null)
                                callbacks.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }

                    }

                    @Override
                    public void onError(int result, Message error) {
                        if (callbacks != null)
                            callbacks.onError(result, error);
                    }
                },
                null
        );
    }


    /**
     * Покупка пакетов из пакета
     */
    public void purchasePacket(final PayProduct.Loader callback) {
        // Fetches short purchase ids, then has the Billing singleton turn them into pay products
        // for the callback.
        purchasesShort(new Billing.IdsShort.Loader() {
            @Override
            public void onLoad(Billing.IdsShort[] ids) {
                if (callback != null)
                    callback.onLoad(Billing.getInstance().getPayProduct(ids));
            }

            @Override
            public void onError(int result, Message error) {
                if (callback != null)
                    callback.onError(result, error);

            }
        });
    }

    /**
     * Изиска покупки пакетов из пакета
     */
    public  void purchasesShort(final Billing.IdsShort.Loader loader) {
        // Requests this library's short purchase packet ids from "purchasepacket_short".
        DataSource.call(
                new String[]{"libraries", String.valueOf(id), "purchasepacket_short"},
                new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String result) {
                        try {
                        Gson gson = new Gson();

                            Billing.IdsShort[] ids = gson.fromJson(result, Billing.IdsShort[].class);

                            if (loader != null)
                            loader.onLoad(ids);
                        } catch (JsonSyntaxException | IllegalStateException e) {
                            if (loader != null)
                                loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }
                    @Override
                    public void onError(int result, Message error) {
                        if (loader != null)
                            loader.onError(result, error);
                    }
                },
                null
        );
    }
}
