/*
 * Shows a full-screen list of playable items for the current content (content rows, catch-up
 * recordings, library sources) and starts playback of the item the user picks. The dialog is
 * driven by handler events: onEvent reads the item from the "obj" extra, feeds the hosted
 * PlaySourceFragment and moves a focus frame between the content row and the catch-up row. show()
 * loads episodes according to the global playback object type and fills the fragment. dismiss()
 * animates the list out and then posts control-visibility actions. The play methods share the
 * isStarting flag, which blocks a new start until 500 ms after a start outcome; a successful start
 * goes through playDismiss, which clears the rows and closes without animation.
 */
package ag.a24h._leanback.playback.dialog;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h._leanback.playback.utils.PlayStartStatus;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.contents.CatchUp;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.contents.Sources;
import ag.a24h.api.models.contents.StreamStatusCallback;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.system.property.StartType;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.leanback.widget.VerticalGridView;

import static ag.common.tools.GlobalVar.scaleVal;

//////////////////////////////////////////////////////////////
// список рядов и элементов для воспроизведения

public class PlaySourcesDialog extends EventDialog {

    private static final String TAG = "PlaySourcesDialog";

    /**
     * The two rows the focus frame can outline; showFocus maps each one to its own top margin and
     * size.
     */
    enum FocusElement {
        catchUps, content
    }

    /**
     * Hint that a catch-up row holds items below. It becomes visible only when loadCatch receives
     * a non-empty list, and its visibility decides whether DPAD_DOWN may move focus down.
     */
    protected ImageView downArrow;
    protected Content currentContent;
    protected ScheduleContent currentScheduleContent;
    protected FrameLayout focusView;
    protected FrameLayout playListContainer;
    protected PlaySourceFragment playSourceFragment;
    /**
     * Static, so it is shared by every instance. show() sets it and dismiss() clears it; dismiss
     * returns early while it is false, so a repeated dismiss does nothing.
     */
    public static boolean isShow = false;
    /**
     * Set through show(boolean). dismiss reads it to decide whether player controls end up shown
     * or hidden after the list closes.
     */
    protected boolean showControls = false;
    /**
     * True from playDismiss until the next show(). It makes dismiss skip the 500 ms slide-out and
     * close at once.
     */
    protected boolean quickDismiss = false;
    /**
     * Re-entry guard for the play methods. Each path that sets it clears it only through a 500 ms
     * postDelayed, so quick repeated presses start playback once.
     */
    private boolean isStarting = false;

    public PlaySourcesDialog(EventsHandler handler) {
        super(handler, R.style.MenuDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_play_sources);

        playListContainer = findViewById(R.id.play_list_container);

        // Stretches the dialog window to the full screen and applies the enter/exit animation
        // style.
        Window wm = getWindow();
        if(wm != null){
            Log.i(TAG,"onCreate win");
            wm.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            wm.getAttributes().windowAnimations = R.style.ScheduleTheme;
        }

        focusView = findViewById(R.id.time_line_focus);
        downArrow = findViewById(R.id.down_arrow);
        Log.i(TAG,"PlaySourcesDialog");

        // The fragment is looked up in the host activity's fragment manager by id, not in the
        // dialog. The live branch of show() checks it for null before using it.
        EventsActivity activity = (EventsActivity) this.getActivity().getActivity();
        playSourceFragment = (PlaySourceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.play_list_fragment);

    }

    /**
     * UP on the first row closes the dialog and consumes the key; UP on any other row falls
     * through to normal grid navigation. DOWN moves focus to the catch-up row only while the arrow
     * is showing. All other keys and every ACTION_UP go straight to the superclass.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    VerticalGridView grid = playSourceFragment.getVerticalGridView();
                    // Example: with row 2 selected this breaks out of the switch, and
                    // super.dispatchKeyEvent moves the selection up to row 1.
                    if(grid.getSelectedPosition() != 0) break;
                    cancel();
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // With the arrow gone there is no catch-up row to reach, so the key is
                    // consumed and focus stays put. Otherwise the frame moves, the fragment
                    // focuses the catch-up row and the arrow hides before the event is passed on.
                    if(downArrow.getVisibility() != View.GONE) showFocus(FocusElement.catchUps);
                    else return true;
                    playSourceFragment.focusCatch();
                    downArrow.setVisibility(View.GONE);
                    break;
            }
        }
        return (super.dispatchKeyEvent(event));
    }

    public void setCurrentContent(Content currentContent) {
        Log.i(TAG, "setCurrentContent:" + (currentContent == null ? "null" : currentContent.name));
        this.currentContent = currentContent;
    }

    public void setCurrentScheduleContent(ScheduleContent currentScheduleContent) {
        Log.i(TAG, "setCurrentScheduleContent: " + ((currentScheduleContent != null && currentScheduleContent.content != null) ? currentScheduleContent.content.name : "none"));
        this.currentScheduleContent = currentScheduleContent;
    }

    /**
     * Each event carries its item as a Serializable under the "obj" extra and casts it to the type
     * the event name implies.
     */
    @Override
    protected void onEvent(String event, long level, Intent data) {
        super.onEvent(event, level, data);
        switch (event) {
            case "show_content":
                // Replaces the current content and rebuilds the rows; updateSchedule does nothing
                // if the extra is null.
                currentContent = (Content) data.getSerializableExtra("obj");
                updateSchedule(currentContent);
                break;
            case "update_schedule":
                // Keeps the schedule item for later updateSchedule calls and highlights it in the
                // fragment.
                currentScheduleContent = (ScheduleContent) data.getSerializableExtra("obj");
                playSourceFragment.selectSchedule(currentScheduleContent);
                break;
            case "select_content_list":
                // Moving along the content row clears the catch-up row and hides the arrow first,
                // so stale recordings are never shown. A null item leaves currentContent unchanged
                // and the row empty.
                showFocus(FocusElement.content);
                Content c1 = (Content) data.getSerializableExtra("obj");
                playSourceFragment.setContentCatch(null, 1);
                downArrow.setVisibility(View.GONE);
                if (c1 != null) {
                    currentContent = c1;
                    // The arrow comes back only if loadCatch finds sources for this item.
                    loadCatch(c1);
                }
                break;
            case "select_content_catch_up":
                // Focus is already in the catch-up row, so the down hint is no longer needed.
                showFocus(FocusElement.catchUps);
                downArrow.setVisibility(View.GONE);
                break;
            case "play_content_list":
                play_content((Content) data.getSerializableExtra("obj"));
                break;
            case "play_catch_up_list":
                play_catch_up((CatchUp) data.getSerializableExtra("obj"));
                break;
            case "play_library_list":
                play_library((Library) data.getSerializableExtra("obj"));
                break;


        }
    }

    /**
     * Loads the item's sources asynchronously and shows them in the catch-up row. An empty result
     * leaves the row cleared and the arrow hidden, as select_content_list set them.
     */
    protected void loadCatch(Content c) {
        c.sources(new Sources.Loader() {
            @Override
            public void onLoad(Sources catches) {
                if (!catches.isEmpty()) {
                    playSourceFragment.setContentCatch(catches, 1);
                    downArrow.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(int code, Message error) {
                // Load failures go to the global error handler; the catch-up row stays empty.
                GlobalVar.GlobalVars().error(error, 4);

            }
        });
    }

    /**
     * Sizes go through scaleVal, so the values are design units scaled to the screen. Catch-up:
     * top 444, height 176, width 308. Content: top 441, height 228, width 318. A null focusView
     * makes this do nothing.
     */
    protected void showFocus(FocusElement el) {
        Log.i(TAG, "showFocus: " + el);
        if (focusView != null) {
            switch (el) {
                case catchUps:
                    ((FrameLayout.LayoutParams) focusView.getLayoutParams()).setMargins(0, scaleVal(444), 0, 0);
                    focusView.getLayoutParams().height = scaleVal(176);
                    focusView.getLayoutParams().width = scaleVal(308);
                    break;
                case content:
                    ((FrameLayout.LayoutParams) focusView.getLayoutParams()).setMargins(0, scaleVal(441), 0, 0);
                    focusView.getLayoutParams().height = scaleVal(228);
                    focusView.getLayoutParams().width = scaleVal(318);
                    break;
            }
            focusView.invalidate();
        }

    }

    /**
     * Records whether controls should stay visible after closing, then opens normally.
     */
    public void show(boolean show) {
        showControls = show;
        show();
    }

    @Override
    public void show() {
        // Set before super.show() so that a dismiss triggered by the async loaders below passes
        // its isShow check.
        isShow = true;
        Metrics.pageIndex("schedule_dialog");
        super.show();
        // Hidden on every open; only a later loadCatch with results shows it again.
        if (downArrow != null) downArrow.setVisibility(View.GONE);
        switch (PlaybackObjectType.getPlaybackObjectType()) {
            // Live needs both the content and the fragment; without either the dialog closes at
            // once. The schedule item is highlighted first, then episodes are loaded. The dialog
            // closes when there are no episodes and no sources, or when loading fails.
            case live:
                if (currentContent != null && playSourceFragment != null) {
                    playSourceFragment.selectSchedule(currentScheduleContent);
                    currentContent.loadEpisodes(new Content.LoaderEpisodesContents() {
                        @Override
                        public void onLoad(Content[] items) {
                            if (items.length == 0 && currentContent.sourcesIsEmpty()) {
                                dismiss();
                            } else {
                                updateSchedule(currentContent);
                            }
                        }

                        @Override
                        public void onError(int code, Message error) {
                            dismiss();
                        }
                    });
                } else {
                    dismiss();
                }
                break;

            case vod:
            case pack_shot:
                // For an episode the parent is loaded instead, so the rows list the whole series.
                // updateContent runs whatever number of items comes back.
                if (currentContent != null) {

                    Content content = null;
                    if (currentContent.getParent() == null) {
                        content = currentContent;
                    } else {
                        content = currentContent.getParent();
                    }
                    // Copied into an effectively final local so the anonymous loader can capture
                    // it.
                    Content finalContent = content;
                    content.loadEpisodes(new Content.LoaderEpisodesContents() {
                        @Override
                        public void onLoad(Content[] items) {
                            updateContent(finalContent);
                        }

                        @Override
                        public void onError(int code, Message error) {
                            dismiss();
                        }
                    });
                }

                break;
        }

        // Cleared on each open so that a plain close uses the animated path, until playDismiss
        // sets it again.
        quickDismiss = false;
        Log.i(TAG, "getPlaybackObjectType: " + PlaybackObjectType.getPlaybackObjectType().name());

        if (playListContainer != null) {
            // The list starts 300 scaled units lower and slides up while fading in over 500 ms.
            // dismiss leaves it transparent and offset, which this reverses.
            playListContainer.setTranslationY(scaleVal(300));
            playListContainer.animate().setDuration(500).alpha(1).translationY(0).start();
        }
    }


    /**
     * Acts only when a schedule item is known. Child contents fill the content row; failing that,
     * non-empty sources are loaded into the catch-up row; with neither, the rows are left as they
     * are.
     */
    protected void updateSchedule(Content currentContent) {
        if (currentContent == null) return;

        Log.i(TAG, "updateSchedule: " + currentContent.name);
        if (currentScheduleContent != null) {
            if (currentContent.contents != null && currentContent.contents.length > 0) {
                Log.i(TAG, "content.contents: " + currentContent.contents.length);
                showFocus(FocusElement.content);
                playSourceFragment.setContent(currentContent);
            } else if (!currentContent.sourcesIsEmpty()) {
                Log.i(TAG, "content.sources: " + currentContent.name);
                currentContent.sources(new Sources.Loader() {
                    @Override
                    public void onLoad(Sources catches) {
                        showFocus(FocusElement.catchUps);
                        downArrow.setVisibility(View.GONE);
                        // The one-argument setContentCatch is used here, unlike the two-argument
                        // call in loadCatch.
                        playSourceFragment.setContentCatch(catches);
                    }

                    @Override
                    public void onError(int code, Message error) {
                        GlobalVar.GlobalVars().error(error, code);

                    }
                });

            }
        }
    }

    /**
     * Same choice as updateSchedule, but it needs no schedule item and also accepts episodes.
     * Example: a series with 0 contents and 8 episodes goes to the content row; with none of
     * either it falls back to sources.
     */
    protected void updateContent(Content currentContent) {
        if (currentContent == null) return;

        Log.i(TAG, "updateSchedule: " + currentContent.name);

        if ((currentContent.contents != null && currentContent.contents.length > 0) ||
                (currentContent.episodes != null && currentContent.episodes.length > 0)) {

            if (currentContent.contents != null)
                Log.i(TAG, "content.contents: " + currentContent.contents.length);

            showFocus(FocusElement.content);
            playSourceFragment.setContent(currentContent);
        } else if (!currentContent.sourcesIsEmpty()) {
            Log.i(TAG, "content.sources: " + currentContent.name);
            currentContent.sources(new Sources.Loader() {
                @Override
                public void onLoad(Sources sources) {
                    showFocus(FocusElement.catchUps);
                    downArrow.setVisibility(View.GONE);
                    Log.i(TAG, "sources: " + sources.isEmpty());
                    playSourceFragment.setContentCatch(sources);
                }

                @Override
                public void onError(int code, ag.a24h.api.Message error) {
                    GlobalVar.GlobalVars().error(error, code);
                }
            });
        }
    }

    /**
     * Runs after a successful start. It locks the time line, returns the grid to row 0 and empties
     * both rows so the next open starts clean, then closes through the quick path.
     */
    protected void playDismiss() {
        quickDismiss = true;
        action("lock_time_line", 0);
        playSourceFragment.getVerticalGridView().setSelectedPosition(0);
        playSourceFragment.setContentCatch(null);
        playSourceFragment.setContent(null);
        dismiss();
    }

    @Override
    public void dismiss() {
        // Guards against closing twice, or closing a dialog that was never shown.
        if(!isShowing() || !isShow) return;
        isShow = false;
        // Tells listeners the playlist is closing before any animation starts.
        action("dismiss_playlist", 0);
        if (playListContainer != null) {
            // Quick path, with no animation. The list is reset to transparent and offset right
            // away. Controls are shown, then hidden after 50 ms if showControls is set or after
            // 100 ms if not.
            if (quickDismiss) {
                playSourceFragment.restoreState();
                playListContainer.setAlpha(0);
                playListContainer.setTranslationY(scaleVal(300));
                action("show_controls", 0);
                if (showControls) new Handler().postDelayed(() -> action("hide_controls", 0), 50);
                else new Handler().postDelayed(() -> action("hide_controls", 0), 100);

                super.dismiss();
            } else {
                // Animated path. The 500 ms fade and slide matches the 500 ms delay before
                // super.dismiss, so the window closes only after the list has left. The final
                // control state is set 100 ms after that.
                playListContainer.animate().setDuration(500)
                        .alpha(0)
                        .translationY(scaleVal(300))
                        .start();
                action("show_controls", 0);
                new Handler().postDelayed(() -> {
                    playSourceFragment.restoreState();
                    super.dismiss();
                    new Handler().postDelayed(() -> {
                        if (showControls) {
                            action("show_seek_bar_up", 0);
                            action("show_controls", 0);
                        } else {
                            action("hide_seek_bar", 0);
                            action("hide_buttons", 0);
                            action("hide_controls", 0);
                        }
                    }, 100);
                }, 500);
            }
        }
    }

    /**
     * Fetches metadata, then starts playback from the saved history position. Each StartType
     * outcome is handled separately: ok closes the list, age asks for the PIN, error shows an
     * alert, access offers payment. A null content only releases the guard.
     */
    protected  void play_content(Content content) {
        if (isStarting) return;
        isStarting = true;
        if (content != null) {
            Log.i(TAG, "play_content:" + content.name + " contentType:" + content.content_type);

            content.metadata(new Content.Metadata.Loader() {
                @Override
                public void onLoad(Content.Metadata meta) {
                    if (!meta.isAvailable) {
                        // Unavailable content shows nothing and only releases the guard after 500
                        // ms.
                        new Handler().postDelayed(() -> isStarting = false, 500);
                        return;
                    }
                    // Links the stream-usage record to this content before playback starts, when
                    // the metadata has one.
                    if(meta.streamUsing != null) meta.streamUsing.content = content;
                    meta.startPlayBack(content.getHistorySecond(), new StreamStatusCallback() {
                        @Override
                        public void status(StartType type) {
                            Log.i(TAG, "state: " + type);
                            switch (type) {
                                case ok:
                                    PlayStartStatus.setStatus(PlayStartStatus.playlist);
                                    Log.i(TAG, "play_content");
                                    // playDismiss first resets and closes the list; hide_controls
                                    // then makes sure the player shows no controls.
                                    playDismiss();

                                    action("hide_controls",0);
                                    break;
                                case age:
                                    // After a correct PIN the access time is recorded and the same
                                    // content is requested again. Cancelling does nothing further.
                                    ParentControl.parentControlCheck(
                                            true,
                                            "content_password_dialog",
                                            WinTools.getContext().getString(R.string.age_access),
                                            WinTools.getContext().getString(R.string.pincode_access_content_description),
                                            new ParentControlCallback() {
                                                @Override
                                                public void success() {
                                                    AgeTime.setAccessTime();
                                                    play_content(content);
                                                }

                                                @Override
                                                public void cancel() {
                                                }
                                            });
                                    break;
                                case error:
                                    // The current page name is saved so that either alert button
                                    // can restore the metrics page after the error page is logged.
                                    final String page1 = Metrics.getCurrentPage();
                                    Metrics.page("playback_content_list_error", content.getId());
                                    if (WinTools.CurrentActivity() != null) {
                                        // The channel list's last error text is preferred; the
                                        // generic playback-URL message is used only when that is
                                        // null.
                                        String mess = ChannelList.getLastErrorMessage() == null ?
                                                WinTools.getString(R.string.error_playback_url) :
                                                ChannelList.getLastErrorMessage();


                                        ConfirmDialog dialog = BaseDialog.alert(
                                                content.name,
                                                mess,
                                                WinTools.getString(R.string.bt_close),
                                                new BaseDialog.ConfirmAction() {
                                                    @Override
                                                    public void onAccept() {
                                                        Metrics.back(page1);
                                                    }

                                                    @Override
                                                    public void onCancel() {
                                                        Metrics.back(page1);
                                                    }
                                                });
                                        dialog.show();
                                    }
                                    break;
                                case access:
                                    // Payment is offered only when it is enabled and an activity
                                    // exists. On close, property views and focus are restored.
                                    if (Users.payAvailable && WinTools.getActivity() != null) {
                                        PayDialog payDialog = new PayDialog(WinTools.getActivity());
                                        payDialog.setContent(content);
                                        payDialog.setShowContent(true);
                                        payDialog.show();
                                        payDialog.setOnDismissListener(dialog -> {
                                            action("all_property_visible", 1);
                                            action("focus_show", 1);
                                        });
                                    }
                                    break;
                            }
                            // Runs for every StartType, handled or not, so the guard always clears
                            // 500 ms after a start outcome.
                            new Handler().postDelayed(() -> isStarting = false, 500);
                        }
                    }, content, true);
                }

                @Override
                public void onError(int code, ag.a24h.api.Message error) {

                    // A metadata failure is reported globally and also shown as an alert with the
                    // server message, or the generic text when the error is null.
                    GlobalVar.GlobalVars().error(error, 2);
                    final String page1 = Metrics.getCurrentPage();
                    Metrics.page("playback_content_list_error", content.getId());
                    if(WinTools.CurrentActivity() != null) {
                        String mess = "";
                        if(error == null) mess = WinTools.getString(R.string.error_playback_url);
                        else mess = error.getMessage();

                        ConfirmDialog dialog = BaseDialog.alert(
                                content.name,
                                mess,
                                WinTools.getString(R.string.bt_close),
                                new BaseDialog.ConfirmAction() {
                                    @Override
                                    public void onAccept() {
                                        Metrics.back(page1);
                                    }

                                    @Override
                                    public void onCancel() {
                                        Metrics.back(page1);
                                    }
                                });
                        dialog.show();
                    }
                    new Handler().postDelayed(() -> isStarting = false, 500);
                }
            });
        } else {
            new Handler().postDelayed(() -> isStarting = false, 500);
        }
    }

    /**
     * A null item returns before the guard is set. The channel is resolved by id and played from
     * the recording's start time.
     */
    protected  void play_catch_up(CatchUp catchUp) {
        if (catchUp == null) return;
        if (isStarting) return;
        isStarting = true;
        ChannelList channelList = ChannelList.get(catchUp.channel_id);
        if (channelList != null) {
            final long start_at = catchUp.start_at;
            channelList.startPlayBack(start_at, true, catchUp.content,null, new StreamStatusCallback() {
                @Override
                public void status(StartType type) {
                    switch (type) {
                        case ok:

                            PlayStartStatus.setStatus(PlayStartStatus.playlist);
                            // On success, the schedule item at that start time is looked up and
                            // stored as current. The list closes without waiting for that lookup.
                            channelList.currentSchedule(start_at, new ScheduleContent.LoaderOne() {
                                @Override
                                public void onLoad(ScheduleContent item) {
                                    ScheduleContent.setScheduleContentCurrent(item);
                                }

                                @Override
                                public void onError(int code, ag.a24h.api.Message error) {
                                    GlobalVar.GlobalVars().error(error, 4);
                                }
                            });
                            playDismiss();
                            break;
                        case access:
                            // Payment is offered only when enabled. The pay dialog gets the
                            // channel and start time, so it refers to this exact recording.
                            if(Users.payAvailable) {
                                PayDialog payDialog = new PayDialog(WinTools.getActivity());
                                payDialog.setChannelList(channelList, start_at);
                                payDialog.setShowContent(true);
                                payDialog.show();
                                payDialog.setOnDismissListener(dialog -> {
                                    action("all_property_visible", 1);
                                    action("focus_show", 1);
                                });
                            }
                            break;
                    }

                    new Handler().postDelayed(() -> isStarting = false, 500);
                }
            });
        } else {
            // An unknown channel id starts nothing; only the guard is released.
            new Handler().postDelayed(() -> isStarting = false, 500);
        }
    }

    /**
     * Needs content to play a library source. When none is set, the content is fetched by the
     * schedule item's string id first. With neither one, nothing happens and the guard is left
     * untouched.
     */
    protected void play_library(Library library) {
        if (currentContent == null) {
            if (currentScheduleContent != null && currentScheduleContent.content != null) {
                Content.one(currentScheduleContent.content.getStringId(), new Content.LoaderOne() {
                    @Override
                    public void onLoad(Content item) {
                        play_library(library, item);
                    }

                    @Override
                    public void onError(int code, Message error) {
                        GlobalVar.GlobalVars().error(error, code);
                    }
                });
            }
        } else {
            play_library(library, currentContent);
        }

    }

    /**
     * Starts the library source for the given content. A null library only releases the guard
     * after 500 ms.
     */
    protected void play_library(Library library, Content content) {
        if (isStarting) return;
        isStarting = true;

        if (library != null) {

            library.startPlayBack(content, true, new StreamStatusCallback() {
                @Override
                public void status(StartType type) {
                    switch (type) {
                        case ok:

                            PlayStartStatus.setStatus(PlayStartStatus.playlist);
                            playDismiss();
                            action("hide_controls",0);
                            break;
                        case access:
                            // No payAvailable check is made here, unlike the other access cases.
                            PayDialog payDialog = new PayDialog(WinTools.getActivity());
                            payDialog.setContent(content);
                            payDialog.setShowContent(true);
                            payDialog.setLibrary(library);
                            // Cancelling the pay dialog restores property views and focus.
                            payDialog.setOnCancelListener((dialog)->{
                                action("all_property_visible", 1);
                                action("focus_show", 1);
                            });
                            payDialog.setOnDismissListener((dialog)->{
                                // If the dialog reports it was not cancelled, playback of the same
                                // library is tried again. Otherwise the view state is restored as
                                // on cancel.
                                if(payDialog.isCancel()){
                                    action("all_property_visible", 1);
                                    action("focus_show", 1);
                                } else {
                                    play_library(library,content);
                                }
                            });
                            payDialog.show();
                            break;
                    }
                    // Releases the guard 500 ms after any status, including the ones this switch
                    // does not handle.
                    new Handler().postDelayed(() -> isStarting = false, 500);
                }
            });
        } else {
            new Handler().postDelayed(() -> isStarting = false, 500);
        }
    }

}
