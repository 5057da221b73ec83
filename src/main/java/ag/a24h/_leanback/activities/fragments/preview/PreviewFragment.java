/*
 * Drives a preview panel that shows details, a background image and optional preview playback for
 * whatever object is selected elsewhere in the UI. Broadcast events arrive in onEvent, and
 * selections pass through preSelectObject or showObject, which set currentObject and call show.
 * show hands the object to a RunSelector handler chosen by its class. Handlers fill the views,
 * load images with Picasso and, after delays, request playback through action events. Delayed
 * callbacks and loaders act only if currentObject still matches their object. startObject and
 * preSelectObject drive a one-second debounce, and the global flags WillPlay, PlaybackObjectType
 * and ScreenState are read and written along the way.
 */
package ag.a24h._leanback.activities.fragments.preview;

import ag.a24h.R;
import ag.a24h._leanback.TimingManager;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h._leanback.playback.utils.PlayStartStatus;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.History;
import ag.a24h.api.models.Promotion;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.settings.PreviewType;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * The view fields are protected so subclasses can reach them, and they are only non-null once
 * onCreateView has run.
 */
public class PreviewFragment extends Base24hFragment {
    protected static final String TAG = "PreviewFragment";

    protected TextView subTitle;

    protected TextView title;
    protected TextView bigTitle;

    protected ImageView logoPromo;

    protected TextView age;

    protected LinearLayout allProperty;

    protected TextView description;

    protected TextView property;

    protected FrameLayout productPreview;
    protected ImageView productPreviewSrc;
    protected LinearLayout contentView;
    protected FrameLayout hidePreview;
    /**
     * Maps object classes to show handlers. It is built in onCreateView and used by show.
     */
    protected RunSelector runSelector;
    /**
     * Set by showObject to the shown object and by preSelectObject to an object waiting out the
     * delay. While it is non-null, preSelectObject delays new selections instead of showing them
     * at once. Clearing events null it.
     */
    protected DataObject startObject;
    /**
     * Last object accepted by preSelectObject. The delayed callback there compares it by identity
     * to spot a newer selection.
     */
    protected DataObject preSelectObject;
    /**
     * Last Content passed to showContent. playChannel checks its ageAccess before starting
     * playback.
     */
    protected Content showContent;
    /**
     * Object now shown. Loaders and delayed callbacks compare against it and drop results for any
     * other object. Null means nothing is selected.
     */
    protected DataObject currentObject;
    /**
     * Schedule entry of the channel programme now airing. upDateSchedule reloads it once its end
     * time, in seconds, has passed.
     */
    private ScheduleContent currentSchedule;
    /**
     * Wall-clock millis when the pending preselection began. The delayed check in preSelectObject
     * measures against it.
     */
    protected long startTime = 0;
    /**
     * Channel id from the start_play event. While it is non-zero, showContent leaves the preview
     * container's visibility alone. Channel and history starts reset it to 0.
     */
    protected long play_channel_id = 0;
    protected PreviewStack previewStack;

    protected ImageView fide;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_preview, container, false);

        init();

        previewStack = new PreviewStack();
        // The stack calls back into preSelectObject, which only goes on when previewStack.show
        // accepts the object.
        previewStack.setCollBack(this::preSelectObject);

        runSelector = new RunSelector();

        hidePreview = mMainView.findViewById(R.id.hide_preview);
        subTitle = mMainView.findViewById(R.id.sub_title);
        title = mMainView.findViewById(R.id.content_title);
        bigTitle = mMainView.findViewById(R.id.big_title);
        logoPromo = mMainView.findViewById(R.id.logo_promo);

        contentView = mMainView.findViewById(R.id.content_view);
        description = mMainView.findViewById(R.id.description);

        property = mMainView.findViewById(R.id.property);
        productPreview = mMainView.findViewById(R.id.productPreviewContainer);
        allProperty = mMainView.findViewById(R.id.all_property);
        productPreviewSrc = mMainView.findViewById(R.id.productPreview);
        fide = mMainView.findViewById(R.id.fide);

        age = mMainView.findViewById(R.id.age);

        return mMainView;
    }

    /**
     * Fades the all_property group in or out over 500 ms. Does nothing when the fragment has no
     * context.
     */
    protected void allPropertyVisible(boolean val) {
        if (getContext() == null) return;
        Log.i(TAG, "descriptionVisible:" + val);
        allProperty.animate().alpha(val ? 1f : 0f).setDuration(500).start();
    }

    protected void descriptionVisible() {
        descriptionVisible(true, false);
    }

    /**
     * When val is true, fide turns transparent, a Content's 900x506 background is reloaded and the
     * preview container is shown. When val is false, fide turns black and the player is paused.
     * fast makes the description fade take 0 ms instead of 500.
     */
    protected void descriptionVisible(boolean val, boolean fast) {
        if (getContext() == null) return;
        Log.i(TAG, "all_property:" + val);
        fide.setBackgroundColor(getContext().getResources().getColor(val ? R.color.transparent : R.color.background_black));
        if (val) {
            if (currentObject instanceof Content) {
                String url = ((Content)currentObject).getBackground(900, 506);
                if (url.isEmpty()) {
                    productPreviewSrc.setImageDrawable(null);
                } else {
                    Picasso.get().load(url)
                            .noFade()
                            .priority(Picasso.Priority.HIGH)
                            .into(productPreviewSrc);
                }
            }
            // While the playback type is trailer, the container keeps whatever visibility and
            // alpha it already had.
            if (PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.trailer) {
                productPreview.setAlpha(1f);
                productPreview.setVisibility(View.VISIBLE);
            }
        }
        description.animate().alpha(val ? 1f : 0f).setDuration(fast ? 0 : 500).start();
        if (!val) {
            action("player_pause", 0);
        }
    }


    @Override
    protected void onEvent(String event, long val, final Intent data) {
        super.onEvent(event, val, data);
        switch (event) {
            case "keyboardFocus":
                // No break: after moving startTime one second ahead, keyboardFocus performs the
                // same clearing as the cases below.
                startTime = System.currentTimeMillis() + 1000;
            case "hide_preview_content":
            case "return_epg":
            case "change_page":
                Log.i(TAG, "clearView: " + event);
                hidePreviewAll();
                // With both preSelectObject and startObject nulled, any pending one-second
                // callback skips, and the next preselection is shown at once without waiting.
                preSelectObject = null;
                startObject = null;
                action("pause_play", 0);
                contentView.setVisibility(View.GONE);
                productPreview.setVisibility(View.GONE);
                productPreviewSrc.setImageDrawable(null);
                showFide();
                hidePreview();
                break;

            case "hide_preview_image":
                hidePreview();
                break;

            case "show_fade":
                showFade();
                break;

            case "start_play": {
                // The fader is hidden only if the same object is still selected after the delay
                DataObject playObject = currentObject;
                if (playObject != null) {
                    // val is the id of the channel that started. Keeping it non-zero stops
                    // showContent from forcing the preview container back on during playback.
                    play_channel_id = val;
                    if (PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.pack_shot) {
                        // hideFader compares ids. If another object is selected within the 1.5 s,
                        // the ids differ and the preview stays.
                        new Handler().postDelayed(() -> hideFader(playObject), 1500);
                    }
                }
                break;
            }

            case "hide_second":
                // With currentObject null, show gets no handler from runSelector.get and falls
                // back to hidePreview.
                currentObject = null;
                show(true);
                break;

            case "playback_error":
                playbackError();
                break;

            case "restore_select_object":
            case "start_object_play":
            case "start_object_epg":
                // Clearing both fields before falling through means the equality check below
                // cannot skip the object. preSelectObject then shows it at once instead of after
                // the delay.
                startObject = null;
                currentObject = null;
                contentView.setVisibility(View.VISIBLE);
            case "pre_select_object":
                // These cases need data carrying a serializable obj extra.
                DataObject obj = (DataObject) data.getSerializableExtra("obj");
                if (obj.equals(currentObject)) {
                    Log.i(TAG, "skip");
                    return;
                }

                action("stop_play", 0);

                // Reset before each new selection. Handlers set it to true when they schedule
                // playback.
                WillPlay.set(false);
                Log.i(TAG, "pre_select_object: " + val);
                preSelectObject(obj);
                break;

            case "select_object_simple":
                WillPlay.set(false);
                hidePreview();
                showObject((DataObject) data.getSerializableExtra("obj"), false);
                break;

            case "playState":
                // Only playState value 3 is handled. It continues into the stop_play handling.
                if (val != 3) break;

            case "stop_play":
            case "hide_content":
                // The player is paused only outside full screen, but the preview container is
                // restored in every case.
                if (!ScreenState.isFullScreen()) {
                    action("pause_play", 0);
                }
                productPreview.setAlpha(1f);
                productPreview.setVisibility(View.VISIBLE);
                break;

            case "select_object":
                obj = (DataObject) data.getSerializableExtra("obj");
                // For a channel, currentObject is cleared unless obj is the current channel and
                // that channel is live. So only reselecting the live channel already shown is
                // skipped. For example, if channel 5 is current, live and shown, reselecting 5
                // just re-shows contentView.
                if (obj instanceof ChannelList)  {
                    if (ChannelList.getCurrent() == null ||
                            obj.getId() != ChannelList.getCurrent().getId() ||
                            !ChannelList.getCurrent().isLive()) {
                        currentObject = null;
                    }
                }
                if (obj != null && obj.equals(currentObject)) {
                    contentView.setVisibility(View.VISIBLE);
                    Log.i(TAG, "skip show");
                    break;
                }
                action("stop_play", 0);
                // When preview playback is off, startObject is cleared as well, so showObject's
                // same-object skip cannot apply.
                if (!PreviewType.current()) {
                    startObject = null;
                    action("stop_play", 0);
                }
                contentView.setVisibility(View.VISIBLE);
                WillPlay.set(false);
                showObject(obj, true);
                break;

            case "hide_settings":
                // Sends the remembered object back as restore_select_object, which this method
                // handles by clearing state and reselecting it.
                if (startObject != null)
                    action("restore_select_object", startObject.getId(), startObject);
                break;

            case "progress":
                upDateSchedule();
                break;
            case "description_visible":
                // Only 1 means visible; any other value hides.
                descriptionVisible(val == 1, false);
                break;

            case "description_visible_quick":
                // Brings the preview container back to full opacity first, then switches the
                // description with no animation.
                showFade();
                descriptionVisible(val == 1, true);
                break;

            case "all_property_visible":
                allPropertyVisible(val == 1);
                break;
        }
    }

    /**
     * Debounces selections. Nothing happens unless previewStack.show accepts the object. With no
     * startObject, the object is shown at once. Otherwise promotions are still shown at once, and
     * anything else is shown one second later, only if it is still both preSelectObject and
     * currentObject. For example, selecting A at t=0 and B at t=400: A's callback at 1000 finds
     * preSelectObject is B and skips, and B's callback at 1400 measures dif 1000 and shows B.
     */
    protected void preSelectObject(DataObject dataObject) {
        Log.i(TAG, "preSelectObject: " + dataObject.getId());
        if (previewStack.show(dataObject)) {
            preSelectObject = dataObject;
            if (startObject == null) {
                if (!PreviewType.current()) {
                    startObject = null;
                    action("stop_play", 0);
                }
                showObject(dataObject, true);
            } else {
                if (dataObject instanceof DataObjectAdapter.DataView) {
                    Log.i(TAG, "preSelectObject: " + ((DataObjectAdapter.DataView) dataObject).object);
                } else
                    Log.i(TAG, "preSelectObject: " + dataObject);

                // Promotions skip the delay, whether given directly or wrapped in a
                // DataObjectAdapter.DataView.
                if (dataObject instanceof Promotion || (dataObject instanceof DataObjectAdapter.DataView && ((DataObjectAdapter.DataView)dataObject).object instanceof Promotion)) {
                    action("stop_play", 0);
                    showObject(dataObject, true);
                } else {
                    startTime = System.currentTimeMillis();
                    startObject = dataObject;
                    // currentObject is set before the delay so the identity check in the callback
                    // can pass.
                    currentObject = dataObject;
                    // Show the object only if it stays selected for about a second
                    new Handler().postDelayed(()->{
                        if (preSelectObject == dataObject && currentObject == dataObject) {
                            long dif = System.currentTimeMillis() - startTime;
                            Log.i(TAG, "preSelectObject start: " + dataObject.getId() + " dif: " + dif + " obj: " + dataObject.getClass());
                            // dif stays under 990 if startTime was moved in the meantime, for
                            // example by keyboardFocus setting it a second into the future.
                            if (dif > 990) {
                                Log.i(TAG, "preSelectObject show");
                                startTime = 0;
                                // startObject must be cleared first, because showObject returns
                                // early for an object equal to startObject.
                                startObject = null;
                                showObject(dataObject, true);
                            } else {
                                Log.i(TAG, "preSelectObject skip");
                            }
                        } else {
                            Log.i(TAG, "currentObject skip");
                        }
                    }, 1000);
                }
            }
        }
    }

    /**
     * Makes fide fully opaque and visible. Promotion and fader paths may change its alpha
     * afterwards.
     */
    protected void showFide() {
        fide.setAlpha(1f);
        fide.setVisibility(View.VISIBLE);
    }
    /**
     * Puts the preview container back at full opacity and visible.
     */
    protected void playbackError() {
        productPreview.setAlpha(1f);
        productPreview.setVisibility(View.VISIBLE);
    }
    /**
     * A non-null object with autoStart only hides the hide_preview overlay. Otherwise hidePreview
     * hides the image container and shows the overlay. Null clears the whole panel. A repeat of
     * startObject is skipped, except for a channel that is not the current channel.
     */
    protected void showObject(DataObject dataObject, boolean autoStart) {
        if (dataObject != null && autoStart) {
            hidePreview.setVisibility(View.GONE);
        } else
            hidePreview();
        Log.i(TAG, "select_object: " + (dataObject == null ? " нет ": dataObject.getId()));
        if (dataObject == null) {
            currentObject = null;
            contentView.setVisibility(View.GONE);
            productPreview.setVisibility(View.GONE);
            productPreviewSrc.setImageDrawable(null);
            hidePreviewAll();
            return;
        }
        if (startObject!= null && dataObject.equals(startObject)) {
            // For example, if startObject and dataObject are both channel 7 and the current
            // channel is 3, the call goes on and shows channel 7 again. If the current channel is
            // 7, it returns.
            if (!(dataObject instanceof ChannelList) || (ChannelList.getCurrent() !=null &&  dataObject.getId() == ChannelList.getCurrent().getId())) {
                Log.i(TAG, "skip_channels");
                return;
            }
        }
        descriptionVisible();
        // From here a later preSelectObject takes the delayed path, because startObject is
        // non-null.
        startObject = dataObject;
        currentObject = dataObject;
        show(autoStart);
    }

    private void upDateSchedule() {
        // endTime is in seconds, so it is scaled to millis before comparing with the clock.
        // Nothing happens while the schedule is still running or when none is stored.
        if (currentSchedule != null && (currentSchedule.endTime() * 1000L) < System.currentTimeMillis()) {
            currentSchedule = null;
            currentSchedule();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // With currentObject cleared, pending delayed callbacks and loader results see their
        // object as stale and do nothing.
        currentObject = null;
        WillPlay.set(false);
    }

    /**
     * Loads the programme now on the selected channel, outside full screen only. A result is used
     * only if that channel is still currentObject. It then refreshes the panel and schedules the
     * next upDateSchedule.
     */
    private void currentSchedule() {
        if (ScreenState.isFullScreen()) return;
        if (currentObject instanceof ChannelList){
            Log.i(TAG, "currentSchedule");
            final ChannelList channel = (ChannelList) currentObject;
            Log.i(TAG, "currentSchedule: " + channel.name);
            channel.currentSchedule(new Content.LoaderScheduleContent() {
                @Override
                public void onLoad(Content content, ScheduleContent schedule) {
                    if (channel.equals(currentObject)) {
                        productPreviewSrc.setImageDrawable(null);
                        if (!ScreenState.isFullScreen())
                            currentSchedule = schedule;
                        showContent(content, schedule,true);
                        if (currentSchedule == null) {
                            // Without a schedule the check reruns in five minutes. Otherwise it
                            // reruns 5 s after the programme ends. For example, an end 120 s from
                            // now gives a delay of 125000 ms.
                            new Handler().postDelayed(() -> upDateSchedule(), 1000 * 60 * 5);
                        } else
                            new Handler().postDelayed(() -> upDateSchedule(), (currentSchedule.endTime() * 1000L) - System.currentTimeMillis() + 5000);
                    }
                }

                @Override
                public void onError(int code, Message error) {
                    GlobalVar.GlobalVars().error(error, 3);
                    // On failure the global current schedule and content are both reset to null.
                    ScheduleContent.setScheduleContentCurrent(null);
                    Content.setCurrent(null);
                }
            });
        }
    }

    /**
     * Fades the preview container in over 500 ms. hideFader fades it back out.
     */
    protected void showFade() {
        Log.i(TAG, "showFade");
        productPreview.animate().alpha(1).setDuration(500).start();
    }

    /**
     * Acts only if an object is shown and its id matches the given object's id.
     */
    protected void hideFader(DataObject dataObject) {
        if (currentObject == null) return;
        if (dataObject.getId() != currentObject.getId()) return;

        Log.i(TAG, "hideFader:");
        productPreview.animate().alpha(0).setDuration(500).start();
        fide.setAlpha(1f);
    }

    /**
     * Resets the title, logo, age, error and content view before the handler fills them again.
     * Without a handler, or with no currentObject, only hidePreview runs.
     */
    private void show(boolean autoStart) {
        bigTitle.setText("");
        showFide();
        logoPromo.setVisibility(View.GONE);
        age.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        contentView.setAlpha(0);
        GlobalVar.GlobalVars().hideError(2);

        RunShow run = runSelector.get(currentObject);
        if (run == null)
            hidePreview();
        else
            run.show(currentObject, autoStart);
    }

    /**
     * Chooses a show handler by the object's runtime class, falling back through its superclasses.
     */
    class RunSelector {
        private final HashMap<Class<?>, RunShow> mClassMap = new HashMap<>();
        public RunSelector() {
            add(Promotion.class, (dataObject, autoStart) -> startPromotion((Promotion) dataObject, autoStart));
            add(Content.class , (dataObject, autoStart) -> startContent((Content) dataObject, autoStart));
            add(ChannelList.class, (dataObject, autoStart) -> startChannel((ChannelList) dataObject, autoStart));
            add(CategoryList.class, (dataObject, autoStart) -> startCategory((CategoryList) dataObject));
            add(History.class, (dataObject, autoStart) -> startHistory((History) dataObject, autoStart));
        }


        /**
         * Registering a class again replaces its earlier handler.
         */
        public void add(Class<?> cls, RunShow run) {
            mClassMap.put(cls, run);
        }


        /**
         * A category only gets a big title with its name, and any playback is stopped.
         */
        protected void startCategory(CategoryList object) {
            action("stop_play", 0);
            mMainView.setVisibility(View.VISIBLE);
            bigTitle.setVisibility(View.VISIBLE);
            bigTitle.setText(object.name);
        }

        /**
         * Clears the old image and, if the promotion has a background, loads it at 1280x720 and
         * sizes the container to the scaled 1280x720. A branded button reveals the content view
         * with its description and an optional graphic-title logo. Other types, except vertical,
         * background and promo-wide, get the big title. A last_channel destination then switches
         * to channel preview. Any other destination stops playback.
         */
        protected void startPromotion(Promotion object, boolean autoStart) {
            productPreviewSrc.setImageDrawable(null);
            WillPlay.set(false);
            if (object.background != null && object.background.src != null) {
                String url = object.background.getUrl(1280, 720);
                Log.i(TAG, "background:" + url);
                // Only background promotions keep Picasso's fade-in.
                boolean push = object instanceof RowSetsDetail.Row.PromotionBackground;
                if (push)
                    Picasso.get().load(url)
                            .priority(Picasso.Priority.HIGH)
                            .into(productPreviewSrc);
                else
                    Picasso.get().load(url)
                            .noFade()
                            .priority(Picasso.Priority.HIGH)
                            .into(productPreviewSrc);

                productPreview.setVisibility(View.VISIBLE);
                showFide();

                contentView.findViewById(R.id.ratings).setVisibility(View.GONE);


                description.setText(object.description == null ? "" : object.description);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) productPreview.getLayoutParams();
                params.width = GlobalVar.scaleVal(1280);
                params.height = GlobalVar.scaleVal(720);
                productPreview.setLayoutParams(params);
                fide.setAlpha(0.7f);
                if (object instanceof RowSetsDetail.Row.PromotionBrandedButton) {
                    fide.setAlpha(0.7f);
                    params = (FrameLayout.LayoutParams) productPreview.getLayoutParams();
                    params.width = GlobalVar.scaleVal(1280);
                    params.height = GlobalVar.scaleVal(720);
                    productPreview.setLayoutParams(params);

                    title.setVisibility(View.GONE);
                    subTitle.setVisibility(View.GONE);
                    property.setText("");
                    property.setVisibility(View.GONE);
                    contentView.setVisibility(View.VISIBLE);
                    contentView.animate().alpha(1).setDuration(500).start();


                    if (object.graphicTitle != null) {
                        logoPromo.setVisibility(View.VISIBLE);
                        // The logo size comes from the graphic title's TV point values, scaled the
                        // same way as the container.
                        logoPromo.getLayoutParams().width = GlobalVar.scaleVal(object.graphicTitle.tvWidthPT);
                        logoPromo.getLayoutParams().height = GlobalVar.scaleVal(object.graphicTitle.tvHeightPT);
                        Picasso.get().load(object.graphicTitle.getValue())
                                .noFade()
                                .priority(Picasso.Priority.HIGH)
                                .into(logoPromo);
                    }
                } else if (object instanceof RowSetsDetail.Row.PromotionCollectionVertical
                        || push
                        || object instanceof RowSetsDetail.Row.PromotionPromoWide) {
                    // These promotion types show no big title
                } else
                    bigTitle.setText(object.name);

                mMainView.setVisibility(View.VISIBLE);
            } else {
                if (object instanceof RowSetsDetail.Row.PromotionCollectionVertical
                        || object instanceof RowSetsDetail.Row.PromotionBackground
                        || object instanceof RowSetsDetail.Row.PromotionPromoWide) {
                    // These promotion types show no big title
                } else
                    bigTitle.setText(object.name);
            }
            if (object.destination != null && object.destination.type != null && object.destination.type.equals("last_channel")) {
                bigTitle.setText("");
                showFide();
                long id = 0;
                ChannelList chanel = Profiles.getChannel();
                if (chanel == null)
                    id = 0;
                else
                    id = chanel.id;
                // The profile's channel id wins, and the destination's id is used only when the
                // profile has none. For example, profile channel 12 looks up 12. No profile
                // channel looks up the destination id.
                chanel = ChannelList.get(id == 0 ? object.destination.getId() : id);
                if (chanel !=null) {
                    // startChannel returns unless the channel equals currentObject, so
                    // currentObject must be set first.
                    currentObject = chanel;
                    startChannel(chanel, autoStart);
                }
            } else
                action("stop_play", 0);
        }


        public void startContent(Content content, boolean autoStart) {
            Log.i(TAG, "hideFader:1");
            // Drops the call when the content is no longer the shown object.
            if (!content.equals(currentObject))
                return;
            showFide();
            showContent(content, autoStart);
        }

        public void playChannel(ChannelList channel, boolean autoStart) {
            playChannel(channel, 0, autoStart);
        }

        public void playChannel(ChannelList channel, long timeShift, boolean autoStart){
            // Returns without an activity, for a null channel, or when preview playback is off. It
            // also returns if this channel is already current and playing. Playback is stopped
            // before the autoStart check, so autoStart false just stops playback.
            if (getActivity() == null || channel == null ||  !PreviewType.current()) return;
            if (ChannelList.getCurrent() != null && ChannelList.getCurrent().getId() == channel.getId() && PlaybackManagerFragment.isPlay())
                return;
            action("stop_play", 0);
            if (!autoStart) return;

            // When the last shown content fails its age check, no playback is started.
            if (showContent == null || showContent.ageAccess())
                channel.startPlayBack(timeShift, true, Content.getCurrent(), null, type -> {
                    // The result is ignored if a different object has been selected meanwhile.
                    // With nothing selected, the start is cancelled.
                    if (currentObject == null) {
                        action("cancel_object", 0);
                    } else
                    if (channel.equals(currentObject)) {
                        switch (type){
                            case ok:
                                PlayStartStatus.setStatus(PlayStartStatus.home);
                                break;

                            case age:
                            case access:
                                action("cancel_object", 0);
                                break;

                            case error:
                                action("cancel_object", 0);
                                GlobalVar.GlobalVars().info(new Message(new Message.Error(WinTools.getString(R.string.api_error))), 3);
                                break;

                            case blackOur:
                                action("cancel_object", 0);
                                GlobalVar.GlobalVars().info(new Message(new Message.Error("blackOur")), 3);
                                break;

                            case ad:
                                // An ad result hands the channel to start_object in full screen
                                // and cancels in the preview.
                                if (ScreenState.isFullScreen()) {
                                    action("start_object", channel.getId(), channel);
                                    break;
                                }
                                action("cancel_object", 0);
                                break;
                        }
                    }
                });
        }


        /**
         * Shows a history entry's content and then resumes it. A channel schedule entry resumes
         * after the playback timer, at timestamp plus seconds watched: for example, 1000 plus 300
         * gives a timeShift of 1300. A library item resumes from the seconds watched. Nothing
         * plays if the content or the channel fails its age check.
         */
        public void startHistory(History obj, boolean autoStart) {
            if (!obj.equals(currentObject)) return;

            action("stop_play", 0);
            WillPlay.set(true);
            Content show = null;
            if (obj.content != null) {
                show = obj.content;
                // The schedule entry is built from the content and its episode, so the panel shows
                // episode details.
                showContent(obj.content, new ScheduleContent(obj.content, obj.contentEpisode), autoStart);
                if (!show.ageAccess()) return;
            }

            if (obj.schedule != null) {
                ChannelList channel = ChannelList.get(obj.schedule.channel_id);
                play_channel_id = 0;
                productPreviewSrc.setImageDrawable(null);
                if (channel != null && !channel.ageAccess()) {
                    return;
                }
                // After the delay, playback starts only if the same history id is still selected.
                // A null channel is rejected by playChannel.
                new Handler().postDelayed(()-> {
                    if (currentObject!= null && currentObject instanceof History) {
                        if (obj.getId() == currentObject.getId()) {
                            Log.i(TAG, "playChannel");
                            playChannel(channel, obj.schedule.timestamp + obj.seconds, autoStart);
                        }
                    }
                }, TimingManager.getTimerPlayback());
            } else {
                Content content = obj.content;
                if (obj.contentEpisode != null) {
                    // An episode is played instead of the show, with the show set as its parent.
                    content = obj.contentEpisode;
                    content.setParent(obj.content);
                }
                if (obj.library != null) {
                    obj.library.startPlayBack(false, content, false, obj.seconds, type -> {
                        switch (type){
                            case ok:
                                PlayStartStatus.setStatus(PlayStartStatus.home);
                                break;
                            case age:
                                GlobalVar.GlobalVars().info(new Message(new Message.Error(WinTools.getString(R.string.age_access))), 3);
                                break;
                            case error:
                                GlobalVar.GlobalVars().info(new Message(new Message.Error(WinTools.getString(R.string.api_error))), 3);
                                break;
                        }
                    });
                }
            }
        }

        /**
         * Returns unless the channel is still currentObject. When preview playback is on, after
         * the playback timer the channel plays if its id is still the selected channel's id. If
         * nothing is selected by then, the player is paused. Programme info is loaded right away
         * either way.
         */
        public void startChannel(ChannelList channel, boolean autoStart) {
            if (!channel.equals(currentObject)) return;
            play_channel_id = 0;
            showFide();
            if (PreviewType.current())
                new Handler().postDelayed(() -> {
                    if (currentObject!= null && currentObject instanceof ChannelList) {
                        if (channel.getId() == currentObject.getId()) {
                            WillPlay.set(true);
                            Log.i(TAG, "playChannel");
                            playChannel(channel, autoStart);
                        }
                    } else if (currentObject == null) {
                        action("player_pause", 0);
                    }
                }, TimingManager.getTimerPlayback());

            currentSchedule();
        }

        /**
         * Looks up the exact class first, then each superclass. A subclass with no entry of its
         * own uses its nearest registered ancestor's handler. Returns null for null or when no
         * class in the chain is registered.
         */
        public RunShow get(Object o) {
            if (o != null) {
                Class<?> c = o.getClass();
                Log.i(TAG, "getClass: " + c);

                // Walk up the class hierarchy until a handler is registered
                RunShow r = null;
                do {
                    r = mClassMap.get(c);
                    c = c.getSuperclass();
                } while(r == null && c != null);
                return r;
            }

            return null;
        }
    }
    /**
     * Same as the three-argument form with no schedule entry.
     */
    protected void showContent(Content content, boolean autoStart){
        showContent(content, null, autoStart);
    }
    /**
     * Sizes the container to the scaled 900x506 and shows the content's details, with the schedule
     * entry if given. autoStart loads the background image and may start the first trailer.
     * Without autoStart the image container is hidden. A null content only resizes the container
     * and resets fide.
     */
    protected void showContent(Content content, ScheduleContent s, boolean autoStart){
        mMainView.setVisibility(View.VISIBLE);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) productPreview.getLayoutParams();
        params.width = GlobalVar.scaleVal(900);
        params.height = GlobalVar.scaleVal(506);
        productPreview.setLayoutParams(params);
        productPreview.invalidate();

        showFide();
        if (content != null) {
            showContent = content;
            if (autoStart) {
                String url = content.getBackground(900, 506);
                if (url == null || url.isEmpty()) {
                    productPreviewSrc.setImageDrawable(null);
                } else {
                    Log.i(TAG, "product preview: " + url);
                    // The container is forced visible only while no channel playback has been
                    // reported since the last reset.
                    if (play_channel_id == 0) {
                        productPreview.setAlpha(1f);
                        productPreview.setVisibility(View.VISIBLE);
                    }
                    Picasso.get().load(url)
                            .noFade()
                            .priority(Picasso.Priority.HIGH)
                            .into(productPreviewSrc);

                }
            } else
                productPreview.setVisibility(View.GONE);

            content.showContent(contentView, s);

            // A trailer is requested only with autoStart, preview playback on, at least one
            // trailer, and a Content as currentObject.
            if (autoStart && PreviewType.current() && content.trailers !=null && content.trailers.length > 0 ) {
                if (currentObject != null && currentObject instanceof Content)
                    content.trailers[0].stream(new Stream.LoaderOne() {
                        @Override
                        public void onLoad(Stream object) {
                            // The stream is played only if the same content id is still selected
                            // when it loads.
                            if (currentObject != null && content.getId() == currentObject.getId()) {
                                WillPlay.set(true);
                                PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.trailer);
                                PlayStartStatus.setStatus(PlayStartStatus.home);
                                GlobalVar.GlobalVars().action("play_stream", 0, object);
                            }
                        }

                        @Override
                        public void onError(int code, Message error) {
                            if (content.equals(currentObject))
                                GlobalVar.GlobalVars().error(error, 4);
                        }
                    });
            }
        }
    }
    /**
     * Hides the image container and raises the hide_preview overlay.
     */
    private void hidePreview() {
        productPreview.setVisibility(View.GONE);
        hidePreview.setVisibility(View.VISIBLE);
    }

    /**
     * Raises the overlay but leaves the image container as it is.
     */
    private void hidePreviewAll() {
        hidePreview.setVisibility(View.VISIBLE);
    }

    /**
     * Handler that fills the panel for one object class. autoStart says whether playback may
     * follow.
     */
    interface RunShow {
        void show(DataObject object, boolean autoStart);
    }
}
