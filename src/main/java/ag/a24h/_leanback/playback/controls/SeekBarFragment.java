/*
 * Drives a seek-bar overlay for the player: it shows preview thumbnails around a chosen time, lets
 * D-pad or media keys step that time, and on Enter restarts playback there. "progress" and
 * "duration" events feed progressTime and duration. showSeekBar rounds the position and calls
 * seek. seek publishes "seek_progress", stores currentProgressTime and posts showTime, which fans
 * out to numbered slots; each slot downloads one JPEG with its own client and request handle into
 * the shared bitmaps cache. clearBitmaps then trims that cache on a background thread.
 * onCreateView must run before any event handling, because clear, showSeekBar and the key handler
 * all touch the views it looks up.
 */
package ag.a24h._leanback.playback.controls;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.Trailers;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.system.BlackOut;
import ag.a24h.api.platform.Configuration;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.common.system.UserAgent;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Events arrive through onEvent, and the fragment sends named events back out with action; several
 * other components react to names such as "hide_seek_bar" and "hide_controls".
 */
public class SeekBarFragment extends Base24hFragment {
    protected final static String TAG = "SeekBarFragment";

    protected CardView mainCard;
    protected CardView prevCard;
    protected CardView firstCard;
    protected CardView nextCard;
    protected CardView lastCard;
    protected ImageView mainImage;
    protected ImageView prevImage;
    protected ImageView firstImage;
    protected ImageView nextImage;
    protected ImageView lastImage;

    private FrameLayout screenShorts;
    private FrameLayout timeLineFocus;

    private TextView noArchive;

    /**
     * One HTTP client per preview slot. showTime uses slot keys 0 to 13, and createClient replaces
     * every entry here before first use.
     */
    private final AsyncHttpClient[] clients = new AsyncHttpClient[]{
            new AsyncHttpClient(), new AsyncHttpClient(), new AsyncHttpClient(),
            new AsyncHttpClient(), new AsyncHttpClient(), new AsyncHttpClient(),
            new AsyncHttpClient(), new AsyncHttpClient(), new AsyncHttpClient(),
            new AsyncHttpClient(), new AsyncHttpClient(), new AsyncHttpClient(),
            new AsyncHttpClient(), new AsyncHttpClient(), new AsyncHttpClient(),
            new AsyncHttpClient(), new AsyncHttpClient(), new AsyncHttpClient(),
            new AsyncHttpClient(), new AsyncHttpClient(), new AsyncHttpClient(),
    };

    /**
     * Last playback position reported by a "progress" event, in milliseconds (epoch milliseconds
     * for live). Zero means no position is known, and "show_seek_bar" then hides the bar instead
     * of showing it.
     */
    protected long progressTime = 0;
    /**
     * Time the seek bar currently points at, in milliseconds. The first "progress" event seeds it,
     * and showSeekBar and seek overwrite it after that.
     */
    protected long currentProgressTime = 0;


    /**
     * Set while clearBitmaps runs so that a second call returns at once instead of scanning the
     * cache again.
     */
    boolean isClearing = false;

    /**
     * Static, so every instance shares it: the moment of the last setShow call, which isHideTime
     * compares against.
     */
    private static long hideTime;
    /**
     * Pending request per slot key, with the same indices as clients. Starting a new load on a
     * slot cancels the one still stored here, and the response handlers reset it to null.
     */
    private final RequestHandle[] requestHandles = new RequestHandle[21];
    /**
     * Preview cache keyed by the d value from showTime: seconds rounded down to 10 when the stream
     * has no screenshot metadata, raw time otherwise. Writes happen under the fragment's monitor.
     */
    protected final HashMap<Long, Bitmap> bitmaps = new HashMap<>();
    /**
     * Content length in milliseconds, taken from "duration" events. For pack_shot it is replaced
     * by the content's own duration; non-live previews beyond it are hidden.
     */
    protected long duration = 0;
    /**
     * Counts seek calls since the last successful clearMemory, which resets it to zero.
     */
    protected int seekCount = 0;

    /**
     * Time of the last accepted left/right step. It throttles steps to one per 100 ms and lets
     * initDx reset the acceleration after a one-second pause.
     */
    protected long lastTimeClick = 0;
    /**
     * Current step size in seconds for the fallback stepping in seekNext/seekPrev, from 10 up to
     * 60.
     */
    private long dx = 10;
    private int lastKey = 0;
    /**
     * Start of the current run of presses of the same key, or 0 when a new run must begin.
     */
    private long intLastTime = 0;

    /**
     * Static visibility flag shared across instances; only setShow writes it.
     */
    private static boolean bShow = false;

    private ScheduleContent currentScheduleContent = null;
    private int currentProgress = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must be inflated before init and the view lookups below; every later method
        // assumes these fields are non-null.
        mMainView = inflater.inflate(R.layout.fragment_seek_bar, container, false);

        init();

        createClient();

        screenShorts = mMainView.findViewById(R.id.screen_shorts);
        noArchive = mMainView.findViewById(R.id.no_archive);
        timeLineFocus = mMainView.findViewById(R.id.time_line_focus);

        mainImage = mMainView.findViewById(R.id.main_image);
        prevImage = mMainView.findViewById(R.id.main_prev);
        firstImage = mMainView.findViewById(R.id.main_first);
        nextImage = mMainView.findViewById(R.id.main_next);
        lastImage = mMainView.findViewById(R.id.main_last);
        mainCard = mMainView.findViewById(R.id.main_image_card);
        prevCard = mMainView.findViewById(R.id.main_prev_card);
        firstCard = mMainView.findViewById(R.id.main_first_card);
        nextCard = mMainView.findViewById(R.id.main_next_card);
        lastCard = mMainView.findViewById(R.id.main_last_card);
        return mMainView;
    }

    /**
     * Builds a fresh client for every slot with the app user agent and a 5000 ms timeout. On API
     * 23 and later the system default proxy, if any, is applied to each client.
     */
    protected void createClient() {
        AsyncHttpClient c;
        for (int i = 0; i < clients.length; i++) {

            c = new AsyncHttpClient();
            c.setUserAgent(UserAgent.getUserAgent());
            c.setTimeout(5000);
            clients[i] = c;

            // ConnectivityManager.getDefaultProxy exists only from API 23 (M), so older devices
            // keep the client without a proxy.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                continue;
            }

            ConnectivityManager cm = (ConnectivityManager) WinTools.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            ProxyInfo proxy = cm.getDefaultProxy();
            if (proxy != null) {
                Log.i(TAG, "proxy host:" + proxy.getHost() + ":" + proxy.getPort());
                c.setProxy(proxy.getHost(), proxy.getPort());
            }
        }
    }

    /**
     * Besides the flag, records the call time, so hiding and showing both restart the isHideTime
     * window.
     */
    public static void setShow(boolean val) {
        bShow = val;
        Log.i(TAG, "isShow: " + val);
        hideTime = System.currentTimeMillis();
    }

    /**
     * True once more than 300 ms have passed since the last setShow. For example, a check 200 ms
     * after the bar was hidden returns false, and one at 350 ms returns true.
     */
    public static boolean isHideTime() {
        return (System.currentTimeMillis() - hideTime) > 300;
    }

    public static boolean isShow() {
        return bShow;
    }

    /**
     * Resets the position and the preview cache, blanks all five image views, and picks one scale
     * type for all of them. A live channel with a "16:9" aspect ratio, or a non-live DRM stream,
     * gets FIT_XY; everything else gets CENTER_INSIDE.
     */
    protected void clear() {
        progressTime = 0;

        bitmaps.clear();
        mainImage.setImageDrawable(null);
        prevImage.setImageDrawable(null);
        firstImage.setImageDrawable(null);
        nextImage.setImageDrawable(null);
        lastImage.setImageDrawable(null);

        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {

            if (ChannelList.getCurrent() != null && ChannelList.getCurrent().getAspectRatio().equals("16:9")) {
                scaleType = ImageView.ScaleType.FIT_XY;
            }

        } else {
            if (Stream.isDRM()) {
                scaleType = ImageView.ScaleType.FIT_XY;
            }
        }
        // The log reads the aspect ratio, so it runs only when a current channel exists.
        if (ChannelList.getCurrent()!=null)Log.i(TAG, "scaleType: " + scaleType + " pbo: " + PlaybackObjectType.getPlaybackObjectType() + " ar: " + ChannelList.getCurrent().getAspectRatio());
        mainImage.setScaleType(scaleType);
        prevImage.setScaleType(scaleType);
        firstImage.setScaleType(scaleType);
        nextImage.setScaleType(scaleType);
        lastImage.setScaleType(scaleType);
    }


    protected void updatingLocale() {
        noArchive.setText(getString(R.string.no_archive_channel));
    }

    @Override
    protected void onEvent(String event, long data, Intent intent) {
        super.onEvent(event, data, intent);
        switch (event) {
            case "updating_locale":
                updatingLocale();
                break;

            // These events all close the bar: the static flag goes false and the root view is
            // removed from layout.
            case "show_epg":
            case "hide_controls":
            case "hide_all_controls":
            case "seek_bar_next":
            case "seek_bar_next_quick":
            case "seek_bar_prev":
            case "hide_seek_bar":
                setShow(false);
                mMainView.setVisibility(View.GONE);
                break;

            // While the bar is on screen, seek is re-run at the current time. Its preview load is
            // posted 10 ms later, so the clear below runs first and the reload refills the emptied
            // cache.
            case "playback_object_type":
            case "update_screens":

                if (isShow() && mMainView.getVisibility() == View.VISIBLE) {
                    if (screenShorts.getVisibility() == View.VISIBLE || noArchive.getAlpha() > 0) {
                        Log.i(TAG, "currentProgress:" + currentProgressTime);
                        seek(currentProgressTime);
                    }
                }

                clear();
                break;

            // Only the first report seeds currentProgressTime; later reports update progressTime
            // alone, so a position the user has moved to is not overwritten while the bar is open.
            case "progress":
                progressTime = data;
                if (currentProgressTime == 0)
                    currentProgressTime = data;
                break;

            case "play_stream":
            case "channel":
            case "play_library":
                clear();
                break;

            case "schedule":
                showSchedule((ScheduleContent) intent.getSerializableExtra("obj"));
                break;

            // With no playback position yet there is nothing to preview, so the bar is closed by
            // sending the hide event.
            case "show_seek_bar":
                if (progressTime == 0) {
                    action("hide_seek_bar", 0L);
                } else {
                    showSeekBar();
                }
                break;

            // seek runs before duration is assigned, so its range check uses the previous
            // duration. For pack_shot the event value is replaced by the content duration in
            // seconds times 1000, or 600000 (ten minutes) when that is zero.
            case "duration":
                if (data > 0) {
                    if (duration != data) {
                        seek(currentProgressTime);
                    }
                    duration = data;
                    if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.pack_shot){

                        if (Content.getCurrent()!=null){
                            duration = Content.getCurrent().duration * 1000L;
                            if (duration==0) {
                                duration = 600000L;
                            }
                        }
                    }
                }
                break;

        }
    }

    /**
     * Prepares the overlay, then aligns currentProgressTime to the playback position and hands it
     * to seek, which loads the previews.
     */
    protected void showSeekBar() {
        noArchive.setAlpha(0);
        noArchive.setFocusable(false);
        screenShorts.setVisibility(View.VISIBLE);

        // A live channel with zero archived days cannot be rewound, so the "no archive" label
        // fades in instead of the thumbnails and takes focus. The root view is re-focused 10 ms
        // later.
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
            if (ChannelList.getCurrent() != null && ChannelList.getCurrent().archivedDays == 0) {
                noArchive.setVisibility(View.VISIBLE);
                noArchive.animate().alpha(1f).setDuration(100L).start();
                screenShorts.setVisibility(View.GONE);
                noArchive.setFocusable(true);
                new Handler().postDelayed(() -> mMainView.requestFocus(), 10);
            }
        }

        Log.i(TAG, "showSeekBar");

        Log.i(TAG, "hasScreenShort: " + Stream.hasScreenShort());
        // The focus strip is shown only when the stream offers screenshots; showTime(long) loads
        // nothing otherwise.
        timeLineFocus.setVisibility(Stream.hasScreenShort() ? View.VISIBLE : View.GONE);

        setShow(true);
        mMainView.setVisibility(View.VISIBLE);

        mMainView.requestFocus();

        showSchedule(ScheduleContent.getScheduleContentCurrent());
        currentProgressTime = progressTime;
        // A position within 20 s of now (or in the future) is pulled back to 10 s before now,
        // since no preview exists yet for the live edge. Example: now 1,000,000,000 and progress
        // 999,995,000 gives 999,990,000.
        if (currentProgressTime + 20000L > System.currentTimeMillis()) {
            currentProgressTime = System.currentTimeMillis() - 10000L;
        }
        // Rounds down to a multiple of 10000 ms, so 123,456,789 becomes 123,450,000 and matches
        // the 10-second preview grid.
        currentProgressTime = (currentProgressTime / 100 / 100) * 100 * 100;

        // All cards start hidden; showTime makes each one visible as its slot is accepted or its
        // image arrives.
        mainCard.setVisibility(View.GONE);
        firstCard.setVisibility(View.GONE);
        lastCard.setVisibility(View.GONE);
        mainCard.setVisibility(View.GONE);
        nextCard.setVisibility(View.GONE);
        lastCard.setVisibility(View.GONE);

        // Previews are requested only for a positive time, but seek still runs so that the
        // position is broadcast.
        if (currentProgressTime > 0) {
            showTime(currentProgressTime);
        }

        seek(currentProgressTime);

        Log.i(TAG, "currentProgressTime: " + currentProgressTime);
    }

    /**
     * Evicts cached previews whose key, as milliseconds, lies more than 50000 away from
     * currentProgressTime. At 1000000 this keeps times 950000 to 1050000. Keys are collected first and removed after the
     * loop so removal cannot break the iterator.
     */
    protected synchronized void clearBitmaps() {
        // The scan can be started from several threads; a call that finds a pass already running
        // returns without work.
        if (isClearing) return;
        isClearing = true;
        try {
            List<Long> oldBitmaps = new ArrayList<>();
            Bitmap bitmap;
            long d = currentProgressTime;
            // Keys without screenshot metadata are seconds, so they are scaled to milliseconds.
            long scale = (Stream.current != null && Stream.current.screenShots != null) ? 1L : 1000L;
            Iterator<HashMap.Entry<Long, Bitmap>> i = bitmaps.entrySet().iterator();
            HashMap.Entry<Long, Bitmap> b;
            while (i.hasNext()) {
                b = i.next();
                if (b.getKey() * scale < d - 5 * 10000L || b.getKey() * scale > d + 5 * 10000L) {
                    oldBitmaps.add(b.getKey());
                    bitmap = b.getValue();
                    if (bitmap != null) {
                        if (bitmap.isRecycled()) bitmap.recycle();
                    }
                    // The entry's value is nulled now; the key itself is removed in the second
                    // loop below.
                    b.setValue(null);
                }
            }
            Log.i(TAG, "clear: " + oldBitmaps.size());
            int count = 0;
            for (Long time : oldBitmaps) {
                count++;
                bitmaps.remove(time);
            }

            Log.e(TAG, "ClearMemory: " + count);

            isClearing = false;
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
            isClearing = false;
        }
    }


    /**
     * Requests previews around time, but only when the stream has screenshots. Without seek
     * points, seven slots cover time-30 s to time+30 s in 10-second steps. Slots 0 and 6 have no
     * view and only warm the cache for the next step.
     */
    protected void showTime(long time) {
        if (Stream.hasScreenShort()) {
            if (Stream.current == null || Stream.current.screenShots == null || Stream.current.screenShots.seekPoints == null) {
                showTime(0, null, null, time - 30000L);
                showTime(1, firstImage, firstCard, time - 20000L);
                showTime(2, prevImage, prevCard, time - 10000L);
                showTime(3, mainImage, mainCard, time);
                showTime(4, nextImage, nextCard, time + 10000L);
                showTime(5, lastImage, lastCard, time + 20000L);
                showTime(6, null, null, time + 30000L);
            } else {
                // key counts seek points before time, so the first point at or after time is shown
                // in the main slot. For points 0, 5000, 12000 and time 11000, key ends at 2 and
                // 12000 is shown. If no point reaches time, nothing is requested.
                int key = 0;
                long[] arr = Stream.current.screenShots.seekPoints;
                for (long val : arr) {
                    if (val < time) {
                        key++;
                    } else {
                        // Slots 7 to 13 are separate from slots 0 to 6, so the two layouts never
                        // cancel each other's requests.
                        showTime(7, null, null, Stream.current.screenShots.get(key - 3));
                        showTime(8, firstImage, firstCard, Stream.current.screenShots.get(key - 2));
                        showTime(9, prevImage, prevCard, Stream.current.screenShots.get(key - 1));
                        showTime(10, mainImage, mainCard, val);
                        showTime(11, nextImage, nextCard, Stream.current.screenShots.get(key + 1));
                        showTime(12, lastImage, lastCard, Stream.current.screenShots.get(key + 2));
                        showTime(13, null, null, Stream.current.screenShots.get(key + 3));
                        Log.i(TAG, "ShowNext:" + key + " - " + "ok");
                        break;
                    }
                }
                Log.i(TAG, "ShowNext:" + key);
            }

            try {
                // Cache trimming runs off the calling thread, after the new requests have been
                // issued.
                new Thread(this::clearBitmaps).start();
            } catch (java.lang.OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the preview URL for d (the cache key) and time (milliseconds). It returns an empty
     * string for a live type with no current stream, for a trailer with no trailer stream, and for
     * any other type.
     */
    protected String getUrl(long d, long time) {
        String bitmapUrl = "";
        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case live:
                if (Stream.current != null) {
                    // During a blackout at d, the configured placeholder screenshot is used
                    // instead of the channel's image.
                    if (BlackOut.isBlackOutNow(d)) {
                        bitmapUrl = Configuration.getCatchupBlackoutMattressScreenshotUrl();
                    } else {
                        bitmapUrl = Stream.current.img + d + ".jpg";
                    }
                    Log.i(TAG, "img: " + bitmapUrl);
                }
                break;
            case vod:
            case pack_shot:
                // screenshotURL takes priority as the base. The URL ends in time only when img is
                // null; otherwise it ends in d.
                String sImg = Stream.current.screenshotURL == null ? Stream.current.img : Stream.current.screenshotURL;
                bitmapUrl = sImg + time + ".jpg";
                if (Stream.current.img != null) {
                    bitmapUrl = sImg + d + ".jpg";
                }

                // A DRM thumbnail template wins over both forms above: "{TIME}" is replaced by
                // whole seconds, so time 125000 gives "125".
                if (Stream.current.drm != null && Stream.current.drm.thumbUrl != null) {
                    bitmapUrl = Stream.current.drm.thumbUrl.replace("{TIME}", String.valueOf(time / 1000));
                    Log.i(TAG, "DRM: " + bitmapUrl);
                }

                break;

            case trailer:
                if (Trailers.currentTrailerStream != null) {
                    bitmapUrl = Trailers.currentTrailerStream.img + d + ".jpg";
                }
                break;

        }
        return bitmapUrl;
    }


    /**
     * Loads one preview into one slot. It drops times beyond the end, uses the cached bitmap for
     * the key when one exists, and otherwise cancels the slot's previous request and downloads the
     * image, caching it under the key. imageView and card may be null for slots that only
     * prefetch.
     */
    protected synchronized void showTime(int key, ImageView imageView, CardView card, long time) {

        String bitmapUrl;

        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case vod:
            case pack_shot:
            case trailer:

                Log.i(TAG, "seek time:" + time + " duration: " + duration);

                // Non-live previews past the content end are blanked and their card hidden;
                // nothing is fetched.
                if (time > duration) {
                    if (imageView != null) {
                        imageView.setImageDrawable(null);
                        if (card != null) {
                            card.setVisibility(View.GONE);
                        }
                    }
                    Log.i(TAG, "SeepTime");
                    return;
                }
                break;

            case live:
                // Live previews in the future do not exist yet, so they are blanked and skipped.
                if (time > System.currentTimeMillis()) {
                    if (imageView != null) {
                        imageView.setImageDrawable(null);
                        if (card != null) {
                            card.setVisibility(View.GONE);
                        }
                    }
                    Log.i(TAG, "SeepTime");
                    return;
                }
                break;
        }

        // Without screenshot metadata previews are keyed by seconds rounded down to 10
        long d = (time / 10000) * 10;


        if (Stream.current!= null && Stream.current.screenShots != null) {
            d = time;
        }

        // Non-live slots get the base background colour. A time at or below zero is also rejected,
        // hiding the card without clearing its image.
        if (PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.live) {
            if (card != null && getContext() != null)
                card.setCardBackgroundColor(getContext().getResources().getColor(R.color.background_base));

            if (time <= 0 || time > duration) {
                if (card != null)
                    card.setVisibility(View.GONE);

                return;
            }
        }

        if (card != null) card.setVisibility(View.VISIBLE);

        // A cached bitmap is shown straight away with no request. A null value (failed decode or
        // evicted entry) counts as a miss and is fetched again.
        Bitmap bitmap = bitmaps.get(d);
        if (bitmap != null) {
            if (imageView != null) {
                imageView.setImageBitmap(bitmaps.get(d));
                Log.i(TAG, "Bitmap:" + d + " buff");
                if (card != null) card.setVisibility(View.VISIBLE);
            }
            return;
        }

        bitmapUrl = getUrl(d, time);

        // Each slot allows one request at a time; the older one is cancelled so a late response
        // cannot overwrite a newer image.
        RequestHandle requestHandle = requestHandles[key];
        if (requestHandle != null) {
            requestHandle.cancel(true);
        }

        final String sImgUrl = bitmapUrl;
        final long nTime = d;
        final long start = System.currentTimeMillis();
        Log.i(TAG, "Bitmap:" + d + " load:" + key);

        try {
            requestHandles[key] =
                    clients[key].get(getContext(), sImgUrl.replace("https://", "http://"), null, "image/jpeg",
                            new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                                    Log.i(TAG, "showImage: ok " + sImgUrl + " load time: " + (System.currentTimeMillis() - start) + "\t size: " + body.length);
                                    try {
                                        Log.i(TAG, "Preview data url: " + sImgUrl +
                                                " seekChanged:" + nTime + " view:" + TimeFunc.timeShort().format(nTime * 1000) + " size: " + body.length);
                                        // Marks the slot free so the next showTime on this key has
                                        // nothing to cancel.
                                        requestHandles[key] = null;
                                        if (body.length == 0) {
                                            Log.i(TAG, "Preview url: Zero:" + nTime + " view:" + TimeFunc.timeShort().format(nTime * 1000));
                                        }

                                        // decodeByteArray returns null for an empty or undecodable
                                        // body. That null is cached and shown, and the next
                                        // showTime treats it as a miss.
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
                                        // Cache writes share the fragment monitor with
                                        // clearBitmaps and showTime, so a put cannot land in the
                                        // middle of an eviction pass.
                                        synchronized (SeekBarFragment.this) {
                                            bitmaps.put(nTime, bitmap);
                                        }
                                        Log.i(TAG, "Bitmap:" + nTime + " put:" + key);
                                        if (imageView != null) {
                                            if (card != null)
                                                card.setVisibility(View.VISIBLE);
                                            imageView.setImageBitmap(bitmap);
                                        }
                                    } catch (java.lang.OutOfMemoryError e) {
                                        e.printStackTrace();
                                        Log.i(TAG, "error Preview url: " + sImgUrl + " " + e.getMessage());
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                                    // On failure the slot is freed and the card stays visible,
                                    // showing its background without an image.
                                    requestHandles[key] = null;
                                    if (statusCode == 0 && time % 100000 == 0) {
                                        Log.i(TAG, "Preview data url: createClient");
                                    }
                                    Log.i(TAG, "error Preview url: " + sImgUrl + " " + error.getMessage() + " status: " + statusCode + " time:" + TimeFunc.timeShort().format(time));
                                    if (imageView != null) {
                                        if (card != null)
                                            card.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
        } catch (java.lang.OutOfMemoryError e) {
            e.printStackTrace();
            // An out-of-memory error while starting the request asks the current activity to
            // release memory; the slot then keeps no new handle.
            if (WinTools.getActivity() != null) WinTools.getActivity().freeMemory();
        }
    }

    /**
     * Trims the preview cache, then asks the current activity to free memory. seekCount is reset
     * only when that activity is an EventsActivity.
     */
    protected void clearMemory() {
        Log.e(TAG, "ClearMemory");
        clearBitmaps();
        Activity activity = WinTools.CurrentActivity();
        if (activity instanceof EventsActivity) {
            ((EventsActivity) activity).freeMemory();
            seekCount = 0;
            Log.e(TAG, "ClearMemory Ok");
        }
    }

    /**
     * Moves the seek bar to seekChanged in milliseconds. It validates the time against the content
     * or channel, broadcasts "seek_progress", updates live programme progress, stores the clamped
     * time and schedules the preview load.
     */
    protected void seek(final long seekChanged) {
        seekCount++;
        long d;
        Log.i(TAG, "seek: " + seekChanged);

        switch (PlaybackObjectType.getPlaybackObjectType()) {

            case trailer:
            case vod:
            case pack_shot:

                // For non-live content, negative times are ignored. Times past the end show
                // previews at the duration and are not broadcast, so currentProgressTime keeps its
                // old value.
                if (seekChanged < 0) {
                    return;
                }

                if (seekChanged > duration) {
                    showTime(duration);
                    Log.i(TAG, "skip duration: " + seekChanged);
                    return;
                }
                break;
            case live:
                // Live positions are checked in seconds against the channel's availability rule;
                // an unavailable time is dropped before anything is broadcast.
                if (ChannelList.getCurrent() != null && ChannelList.getCurrent().NotAvailableGlobal(seekChanged / 1000))
                    return;
                break;
        }

        Log.i(TAG, "seek_progress: " + seekChanged);
        action("seek_progress", seekChanged);
        progress(seekChanged);

        // A future time is clamped to now rounded down to 10 s, so the bar never points past the
        // live edge.
        if (seekChanged > System.currentTimeMillis()) {
            currentProgressTime = (System.currentTimeMillis() / 10000) * 10000;
        } else {
            currentProgressTime = seekChanged;
        }

        d = currentProgressTime;
        long time = d;
        // The load waits 10 ms and runs only if no newer seek has changed currentProgressTime.
        // Rapid key repeats therefore load previews just for the last position.
        new Handler().postDelayed(() -> {
            if (time == currentProgressTime && currentProgressTime > 0) {
                showTime(time);
            }
        }, 10);

    }

    /**
     * Restarts the current content from its library at startTime, converted from milliseconds to
     * seconds.
     */
    protected void PlayVod(long startTime) {

        Library.getCurrent().startPlayBack(true, Content.getCurrent(), true, startTime / 1000, false, n -> {
        });
    }

    /**
     * Starts playback at the seek bar's position, by type. pack_shot restarts the content, vod and
     * trailer send "seek_play" with the time, and live restarts the channel at that second. The
     * getUrl results here are only logged.
     */
    protected void play() {
        ChannelList channel;
        long startTime;
        String bitmapUrl;
        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case pack_shot:

                action("hide_seek_bar", 0L);

                PlayVod(currentProgressTime);

                bitmapUrl = getUrl(currentProgressTime, currentProgress);
                Log.i(TAG, "bitmapUrl: " + bitmapUrl + " time: " + currentProgress);

                break;

            case vod:

                action("hide_seek_bar", 0L);

                action("seek_play", currentProgressTime);

                bitmapUrl = getUrl(currentProgressTime, currentProgress);
                Log.i(TAG, "bitmapUrl: " + bitmapUrl + " time: " + currentProgress);

                break;

            case trailer:
                action("hide_seek_bar", 0L);
                action("seek_play", currentProgressTime);

                new Handler().postDelayed(() -> action("hide_controls", 0L), 100);
                break;

            case live:

                channel = ChannelList.getCurrent();
                if (channel != null) {

                    // The live start is in seconds, rounded down to 10: 123,456,789 ms gives
                    // 123,450.
                    startTime = (currentProgressTime / 10000) * 10;
                    String bitmapUrl2 = getUrl((currentProgressTime / 10000) * 10, (currentProgressTime / 10000) * 10);
                    Log.i(TAG, "bitmapUrl: " + bitmapUrl2 + " time: " + currentProgress);

                    playChannel(channel, startTime);
                }

                break;
        }
    }

    /**
     * Restarts the channel at startTime seconds and acts on the outcome. "ok" loads and publishes
     * the schedule at that time and closes the bar. "age" runs the parental check and retries play
     * on success. "access" offers the pay dialog when payments are available.
     */
    protected void playChannel(ChannelList channel, long startTime) {

        channel.startPlayBack(startTime, true, Content.getCurrent(), null, k -> {
            action("hide_controls", 0L);
            switch (k) {
                case ok:

                    // Only a loaded schedule replaces the current one; a load error is reported
                    // through the global error handler.
                    channel.currentSchedule(startTime, new ScheduleContent.LoaderOne() {
                        @Override
                        public void onLoad(ScheduleContent schedule) {
                            ScheduleContent.setScheduleContentCurrent(schedule);
                        }

                        @Override
                        public void onError(int code, Message error) {
                            GlobalVar.GlobalVars().error(error, 4);
                        }
                    });

                    action("hide_seek_bar", 0L);

                    if (currentScheduleContent != null)
                        action("current_schedule", currentScheduleContent.getId(), currentScheduleContent);

                    // Controls are hidden once more after 100 ms, on top of the hide sent at the
                    // start of the callback.
                    new Handler().postDelayed(() -> action("hide_controls", 0L), 100);
                    break;
                case age:

                    ParentControl.parentControlCheck(new ParentControlCallback() {
                        @Override
                        public void success() {
                            AgeTime.setAccessTime();
                            // Retrying calls play again, which recomputes the start from
                            // currentProgressTime and not from this startTime.
                            play();
                        }

                        @Override
                        public void cancel() {
                            action("hide_playback", 0L);
                        }
                    });

                    break;

                case access:
                    action("hide_controls", 0L);
                    if (Users.payAvailable && WinTools.CurrentActivity() != null) {

                        PayDialog payDialog = new PayDialog(WinTools.getActivity());
                        payDialog.setChannelList(channel, startTime);
                        payDialog.setShowContent(true);
                        payDialog.setOnDismissListener(dialog -> {
                            // A cancelled dialog restarts the channel with start time 0; otherwise
                            // play is retried at the seek position.
                            if (payDialog.isCancel()) {
                                playChannel(channel, 0);
                            } else {
                                play();
                            }
                        });
                        payDialog.show();
                    }
                    break;


            }
        });
    }

    /**
     * Returns the first screenshot seek point strictly after currentProgressTime. Without seek
     * points, or when none lies ahead, it rounds down to 10 s and adds dx seconds: 123,456,789
     * with dx 20 gives 123,470,000.
     */
    protected long seekNext() {

        if (Stream.current != null && Stream.current.screenShots != null && Stream.current.screenShots.seekPoints != null) {
            long[] arr = Stream.current.screenShots.seekPoints;
            for (long val : arr) {
                if (val > currentProgressTime) {
                    return val;
                }
            }
        }
        long s = (currentProgressTime / 10000) * 10000;

        long time = s + dx * 1000;
        Log.i(TAG, "seekNext: " + time);
        return time;

    }

    /**
     * Returns the last seek point strictly before currentProgressTime, or 0 when the first point
     * is already at or past it. If every point is earlier, or there are no points, it steps back
     * dx seconds from the 10-second boundary, clamped at 0.
     */
    protected long seekPrev() {
        if (Stream.current != null && Stream.current.screenShots != null && Stream.current.screenShots.seekPoints != null) {
            long[] arr = Stream.current.screenShots.seekPoints;
            long prev = 0;
            for (long val : arr) {
                if (val >= currentProgressTime) {
                    return prev;
                }
                prev = val;
            }
        }
        long s = (currentProgressTime / 10000) * 10000;

        long time = s - dx * 1000;
        if (time < 0) time = 0;
        Log.i(TAG, "seekPrev: " + time);

        return time;
    }

    /**
     * Sets the step size from how long the same key has been held. A different key, or a pause of
     * more than one second since the last accepted step, restarts the run at 10 s. After that the
     * step rises to 20, 30, 40, 50 and 60 s beyond 2, 5, 7, 8 and 10 s; holding right for 6 s
     * gives 30-second steps.
     */
    private void initDx(KeyEvent event) {
        long time = System.currentTimeMillis();
        if (lastKey != event.getKeyCode()) {
            intLastTime = 0;
            lastKey = event.getKeyCode();
            dx = 10;
        } else {
            if (time - lastTimeClick > 1000L) {

                intLastTime = 0;
                dx = 10;
            }
        }

        if (intLastTime == 0) intLastTime = time;

        long diff = time - intLastTime;

        if (diff > 2000L) {
            dx = 20;
        }

        if (diff > 5000L) {
            dx = 30;
        }

        if (diff > 7000L) {
            dx = 40;
        }

        if (diff > 8000L) {
            dx = 50;
        }

        if (diff > 10000L) {
            dx = 60;
        }

        Log.i(TAG, "diff time:" + diff + " seek dx:" + dx);
    }

    /**
     * Handles key-down events only, and every key-down reports as consumed except the one that
     * requests full screen. Keys act on the seek bar only while it is shown with either thumbnails
     * or the no-archive label; otherwise the key just sends "focus_playback".
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        boolean res = false;
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            res = true;

            // Outside full screen the first key press only asks for full screen, and the event is
            // reported as unhandled.
            if (!ScreenState.isFullScreen()) {
                action("full_screen", 0L);
                return false;
            }

            if (isShow() && mMainView.getVisibility() == View.VISIBLE
                    && (screenShorts.getVisibility() == View.VISIBLE || noArchive.getAlpha() > 0)) {

                action("clearIdle", 0L);

                Log.i(TAG, "keyCode:" + e.getKeyCode() + " screen: " + ScreenState.isFullScreen());

                if (GlobalVar.isBack(e)) {

                    setShow(false);
                    // The flag is cleared again after 10 ms, which also restarts the isHideTime
                    // window from that later moment.
                    new Handler().postDelayed(() -> setShow(false), 10);
                    action("hide_seek_bar", 0L);
                }

                if (GlobalVar.isEnter(e)) {
                    play();
                }

                // Runs on every handled key before the switch, so the step size is up to date when
                // left or right is processed.
                initDx(e);

                switch (e.getKeyCode()) {

                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        action("will_seek_bar_next", 0L);
                        break;

                    case KeyEvent.KEYCODE_DPAD_UP:
                        action("seek_bar_prev", 0L);
                        break;

                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        // A step is taken only if more than 100 ms have passed since the last
                        // accepted one and a position is known. lastTimeClick is updated only when
                        // a step is taken.
                        if (System.currentTimeMillis() - lastTimeClick > 100 && currentProgressTime > 0) {
                            seek(seekPrev());
                            lastTimeClick = System.currentTimeMillis();
                        } else {
                            Log.i(TAG, "seekPrev: skip");
                        }

                        break;

                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (System.currentTimeMillis() - lastTimeClick > 100 && currentProgressTime > 0) {
                            seek(seekNext());
                            lastTimeClick = System.currentTimeMillis();
                        } else {
                            Log.i(TAG, "seekNext: skip");
                        }
                        break;
                }
            } else {
                action("focus_playback", 0L);
            }
        }
        if (res || super.dispatchKeyEvent(e)) {
            return true;
        }

        return false;
    }

    /**
     * A non-null schedule replaces the stored one, and null clears it, so live progress is then
     * skipped.
     */
    protected void showSchedule(ScheduleContent s) {
        if (s != null) {
            currentScheduleContent = s;
        } else {
            if (currentScheduleContent != null) {
                currentScheduleContent = null;
            }
        }
    }

    /**
     * Only trailer and live positions update progress; other types do nothing here.
     */
    protected void progress(long l) {
        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case trailer:
                progressTrailer(l);
                break;
            case live:
                progressLive(l);
                break;

        }
    }

    protected void progressTrailer(long l) {
        Log.i(TAG, "progress: " + l);
    }

    /**
     * Converts a live position in milliseconds into the programme's progress on an 813-unit scale.
     * pos is seconds since the programme start; a 3600 s programme at pos 1800 gives 1800 × 813 /
     * 3600 = 406.5, which is passed to GlobalVar.scaleVal.
     */
    protected void progressLive(long l) {

        if (currentScheduleContent == null) return;

        float pos = (l / 1000F) - currentScheduleContent.startTime();
        long total = currentScheduleContent.endTime() - currentScheduleContent.startTime();
        int newProgress = GlobalVar.scaleVal(pos * 813 / total);
        Log.i(TAG, "pos: " + pos + "total:" + total + "percent:" + (pos / total) + "position:" + newProgress);


        // currentProgress is only read by the logs in play.
        if (currentProgress != newProgress) {
            Log.i(TAG, "progressScale: " + newProgress);
            currentProgress = newProgress;
        }
    }
}
