/*
 * Shows a row of player buttons (info, favorite, play/pause, settings, language) over playback and
 * routes what the user does with them to the rest of the player. It talks outward only through
 * action(...) event strings, plus dialogs that receive eventsHandler, and it reacts to incoming
 * events in onEvent. The row starts hidden and becomes visible through showButtons or the
 * "focus_buttons" and "seek_bar_prev" events. Static accessors such as PlaybackObjectType and
 * PlaybackManagerFragment.isPlay() decide which branch runs. Fields hold the last drawn play
 * state, the current item and its favorite record, and the last schedule broadcast.
 */
package ag.a24h._leanback.playback.controls;

import ag.a24h.R;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h._leanback.playback.dialog.FavoriteDialog;
import ag.a24h._leanback.playback.dialog.LanguageDialog;
import ag.a24h._leanback.playback.dialog.PlaySettingsDialog;
import ag.a24h._leanback.playback.epg.EpgScheduleInfoFragment;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.FailOver;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.system.property.Favorite;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.service.PlaybackOptions;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

public class PlayerButtonsFragment extends Base24hFragment {
    protected static final String TAG = "PlayerButtonsFragment";
    protected ImageButton add;
    protected ImageButton play;
    protected ImageButton more;
    protected ImageButton info;
    protected ImageButton settings;
    protected TextView noLive;
    /**
     * Last state drawn on the play button. showPlayButton skips the redraw when the state is
     * unchanged, unless the caller forces an update.
     */
    protected boolean currentStatePlay = false;
    /**
     * Set from the "current_schedule" and "schedule" events. In live mode showButtons hides the
     * info button while this is null.
     */
    protected ScheduleContent currentScheduleContent;
    /**
     * Item whose favorite status the add button shows. favContent sets it to the parent when the
     * current item has one, and "stop_play" clears it.
     */
    private Content content;
    /**
     * Null means the item is not a favorite, or the lookup failed. It picks the add or remove icon
     * and decides whether addClick adds or deletes.
     */
    private Favorite favorite;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_player_buttons, container, false);
        init();

        noLive = (TextView) mMainView.findViewById(R.id.no_live);

        info = (ImageButton) mMainView.findViewById(R.id.info);
        // Swaps the info icon for its focused variant. Fragment.getResources throws
        // IllegalStateException when the fragment is detached, so the swap is guarded and the
        // exception is caught.
        info.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus && "play".equals(Metrics.getCurrentPage()))
                        Metrics.event("focus_info");
                    if (getActivity() != null) {
                        try {
                            info.setImageDrawable(getResources().getDrawable(hasFocus ? R.drawable.v3_i_focus : R.drawable.v3_i));
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
        info.setOnClickListener(v -> info());

        add = (ImageButton) mMainView.findViewById(R.id.add);
        add.setOnFocusChangeListener((v, hasFocus) -> addFocus(hasFocus));
        add.setOnClickListener(v -> addClick());

        play = (ImageButton) mMainView.findViewById(R.id.pause_button);
        play.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus && "play".equals(Metrics.getCurrentPage()))
                        Metrics.event("focus_play");
                    showPlayButton(hasFocus, true);
                }
        );
        // Branches on the player's live state rather than on currentStatePlay. The icon is redrawn
        // before the pause or play action is sent, and it is drawn again when a "playState" event
        // arrives.
        play.setOnClickListener(v -> {
            if (PlaybackManagerFragment.isPlay()) {
                showPlayButton(play.isFocused(), true);
                action("player_pause", 0L);
                // After pausing a live channel, this checks whether the user may watch at the
                // paused position and offers payment if not.
                payOnPause();
            } else {
                showPlayButton(play.isFocused(), false);
                action("player_play", 0L);
            }
        });

        settings = (ImageButton) mMainView.findViewById(R.id.settings);
        settings.setOnFocusChangeListener((v, hasFocus) -> {
                    if (getActivity() != null) {
                        if (hasFocus && "play".equals(Metrics.getCurrentPage()))
                            Metrics.event("focus_settings");
                        settings.setImageDrawable(WinTools.getContext().getResources().getDrawable(hasFocus ? R.drawable.v3_settings_focus : R.drawable.v3_settings));
                    }
                }
        );
        // The timeline is locked (1) while the dialog is open. On dismiss it sends "dismiss",
        // unlocks (0) and returns focus to this button, and the language dialog below follows the
        // same pattern.
        settings.setOnClickListener(view -> {
            action("lock_time_line", 1L);
            PlaySettingsDialog dialog = new PlaySettingsDialog(eventsHandler);
            dialog.setOnDismissListener(dialog1 -> {
                action("dismiss", 0L);
                action("lock_time_line", 0L);
                settings.requestFocus();
            });
            Metrics.pageIndex("player_settings");
            dialog.show();
        });

        more = (ImageButton) mMainView.findViewById(R.id.more);
        more.setOnFocusChangeListener((v, hasFocus) -> {

                    if (hasFocus && "play".equals(Metrics.getCurrentPage()))
                        Metrics.event("focus_language");
                    more.setImageDrawable(getResources().getDrawable(hasFocus ? R.drawable.v3_more_focus : R.drawable.v3_more));
                }
        );
        more.setOnClickListener(view -> {
            action("lock_time_line", 1L);
            LanguageDialog dialog = new LanguageDialog(eventsHandler);
            dialog.setOnDismissListener(dialog1 -> {
                action("dismiss", 0L);
                action("lock_time_line", 0L);
                more.requestFocus();
            });
            Metrics.pageIndex("player_language");
            dialog.show();
        });

        // Kept hidden until an event or showButtons makes it visible.
        mMainView.setVisibility(View.GONE);
        return mMainView;
    }

    /**
     * Acts only for live channels that have a current ChannelList. The player progress in ms is
     * turned into seconds, and 0 falls back to now minus five minutes, so a progress of 0 at now =
     * 1,000,000 s checks 999,700. When a current schedule exists, its timestamp is checked instead
     * of the position.
     */
    protected void payOnPause() {
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
            ChannelList channelList = ChannelList.getCurrent();
            if (channelList != null) {
                long position = PlaybackManagerFragment.getProgress() / 1000;
                position = position != 0 ? position : System.currentTimeMillis() / 1000 - 5 * 60;
                if (!channelList.access(ScheduleContent.getScheduleContentCurrent() != null ? ScheduleContent.getScheduleContentCurrent().timestamp : position)) {
                    final PayDialog dialog = new PayDialog(WinTools.getActivity());
                    dialog.setChannelList(channelList, 0);
                    dialog.setShowContent(true);
                    // A cancelled dialog marks WillPlay and restarts the channel through
                    // "start_object". Any other dismissal resumes playback and redraws the button
                    // from the player state.
                    dialog.setOnDismissListener(dialog1 -> {
                        if (dialog.isCancel()) {
                            WillPlay.set(true);
                            action("start_object", channelList.getId(), channelList);
                        } else {
                            showPlayButton(play.isFocused(), false);
                            action("player_play", 0L);
                        }
                    });
                    dialog.show();
                }
            }
        }
    }

    /**
     * In live mode this opens FavoriteDialog with the timeline locked. For other types it toggles
     * the favorite of content: it adds when favorite is null and otherwise deletes by favorite.id,
     * and does nothing when content is null.
     */
    private void addClick() {
        Log.i(TAG, "addClick");
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
            action("lock_time_line", 1L);
            FavoriteDialog dialog = new FavoriteDialog(eventsHandler);
            Metrics.pageIndex("favorite");
            dialog.show();
            // Registered after show(), but it still fires when the dialog is later dismissed.
            dialog.setOnDismissListener(dialog1 -> {
                action("dismiss", 0L);
                action("lock_time_line", 0L);
                add.requestFocus();
            });
        } else if (content != null) {
            Log.i(TAG, "addClick content");
            if (favorite == null) {
                // Success and error both re-query the favorite state and put focus back on the add
                // button, so the icon follows the server's state rather than the attempted change.
                Users.favorites(content, new Content.LoaderOne() {
                    @Override
                    public void onLoad(Content content) {
                        updateFav();
                        add.requestFocus();
                    }

                    @Override
                    public void onError(int error, Message msg) {
                        updateFav();
                        add.requestFocus();
                    }
                });
            } else {
                Users.favoritesDelete(favorite.id, new Content.LoaderOne() {
                    @Override
                    public void onLoad(Content content) {
                        updateFav();
                        add.requestFocus();
                    }

                    @Override
                    public void onError(int error, Message msg) {
                        updateFav();
                        add.requestFocus();
                    }
                });
            }
        }
    }

    /**
     * Asks the server asynchronously whether content is a favorite, stores the answer in favorite,
     * and redraws the add icon with its current focus. On error favorite is cleared, so the icon
     * shows "add".
     */
    private void updateFav() {
        Log.i(TAG, "updateFav");
        if (content != null)
            content.isFavorite(new Favorite.LoaderOne() {
                @Override
                public void onLoad(Favorite f) {
                    favorite = f;
                    Log.i(TAG, "on load fav: " + favorite);
                    addFocus(add.isFocused());
                }

                @Override
                public void onError(int error, Message msg) {
                    favorite = null;
                    addFocus(add.isFocused());
                }
            });
    }

    /**
     * In live mode the add icon is always shown, because favorites there go through
     * FavoriteDialog. Elsewhere a known favorite shows the remove icon. Nothing is drawn while the
     * fragment is detached.
     */
    private void addFocus(boolean hasFocus) {
        if (getActivity() != null) {
            if (hasFocus && "play".equals(Metrics.getCurrentPage()))
                Metrics.event("focus_favorite");
            if (favorite == null || PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live)
                add.setImageDrawable(getResources().getDrawable(hasFocus ? R.drawable.v3_add_focus : R.drawable.v3_add));
            else
                add.setImageDrawable(getResources().getDrawable(hasFocus ? R.drawable.v3_remove_focus : R.drawable.v3_remove));
        }
    }

    /**
     * Convenience overload that reads the play state from the player.
     */
    public void showPlayButton(boolean focus, boolean update) {
        showPlayButton(focus, PlaybackManagerFragment.isPlay(), update);
    }

    /**
     * currentStatePlay is updated even when the fragment is detached. A later call with the same
     * state and update=false then draws nothing.
     */
    protected void showPlayButton(boolean focus, boolean state, boolean update) {
        if (currentStatePlay != state || update) {
            currentStatePlay = state;
            Log.i(TAG, "showPlayButton:" + state);
            if (getActivity() != null) {
                try {
                    if (state) {
                        play.setImageDrawable(getResources().getDrawable(focus ? R.drawable.v3_pause_focus : R.drawable.v3_pause));
                    } else {
                        play.setImageDrawable(getResources().getDrawable(focus ? R.drawable.v3_play_focus : R.drawable.v3_play));
                    }
                } catch (OutOfMemoryError outOfMemoryError) {
                    outOfMemoryError.printStackTrace();
                }
            }
        }
    }

    /**
     * Does anything only while EpgScheduleInfoFragment.showInfo is set, and always sends
     * "stop_play" first. Live loads the full Content of the current programme by its string id and
     * starts it. vod and pack_shot pause and open the parent item, or the item itself. trailer and
     * ad just hide buttons and playback.
     */
    protected void info() {
        Log.i(TAG, "info: " + PlaybackObjectType.getPlaybackObjectType());
        if (EpgScheduleInfoFragment.showInfo) {
            action("stop_play", 0L);
            switch (PlaybackObjectType.getPlaybackObjectType()) {
                case live:
                    ScreenState.setFullScreen(false);
                    ScheduleContent scheduleContent = ScheduleContent.getScheduleContentCurrent();
                    if (scheduleContent != null) {
                        if (scheduleContent.content != null) {
                            action("hide_buttons", 0L);
                            action("hide_controls", 0L);
                            // Asynchronous. A failure is reported through GlobalVar.error with
                            // code 2 instead of starting anything.
                            Content.one(scheduleContent.content.getStringId(), new Content.LoaderOne() {
                                @Override
                                public void onLoad(Content content) {
                                    ScreenState.setFullScreen(false);
                                    action("start_object_play", content.getId(), content);
                                }

                                @Override
                                public void onError(int error, Message msg) {
                                    GlobalVar vars = GlobalVar.GlobalVars();
                                    vars.error(msg, 2);
                                }
                            });
                        }
                    } else Log.i(TAG, "scheduleContent -no");
                    break;
                case vod:
                case pack_shot:
                    ScreenState.setFullScreen(false);
                    Content content = Content.getCurrent();
                    action("hide_controls", 0L);
                    if (content.getParent() != null)
                        content = content.getParent();
                    action("player_pause", 0L);
                    action("start_object_play", content.getId(), content);
                    break;
                case trailer:
                case ad:
                    ScreenState.setFullScreen(false);
                    action("hide_buttons", 0L);
                    action("hide_playback", 0L);
                    break;
            }
        }
    }

    /**
     * Only key-down events are handled, and each one first sends "clearIdle". Back hides the
     * buttons and controls, and Down and Up are consumed here. Any other key falls through to the
     * base class.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        int keyCod = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            action("clearIdle", 0L);
            Log.i(TAG, "keyCode:" + keyCod);
            if (GlobalVar.isBack(event)) {
                result = true;
                action("hide_buttons", 0L);
                action("hide_controls", 0L);
            } else {
                switch (keyCod) {
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        result = true;
                        // During failover Down just hides everything. Otherwise it swaps the
                        // buttons for the seek bar and resumes playback if it was paused.
                        if (FailOver.isFailOver) {
                            action("hide_buttons", 0L);
                            action("hide_controls", 0L);
                        } else {
                            action("hide_buttons", 0L);
                            if (!PlaybackManagerFragment.isPlay())
                                action("player_play", 0L);
                            action("show_seek_bar", 0L);
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        result = true;
                        if (!PlaybackManagerFragment.isPlay())
                            action("player_play", 0L);
                        action("hide_buttons", 0L);
                        action("hide_controls", 0L);
                        // Posted 50 ms later so the EPG request follows the hide actions already
                        // sent.
                        new Handler().postDelayed(() -> action("show_epg", 0L), 50);
                        break;
                }

            }
        }
        return result || super.dispatchKeyEvent(event);
    }

    /**
     * Works on the parent when the current item has one, so all episodes share the series'
     * favorite state. The favorite is re-queried only when the id changes.
     */
    protected void favContent() {
        Content v = Content.getCurrent();
        if (v == null)
            return;
        if (v.getParent() != null)
            v = v.getParent();
        if (content == null || content.getId() != v.getId()) {
            content = v;
            updateFav();
        }
    }

    protected void updatingLocale() {
        noLive.setText(getString(R.string.no_archive_channel_pause));
    }

    @Override
    protected void onEvent(String event, long id, Intent obj) {
        super.onEvent(event, id, obj);
        switch (event) {
            case "updating_locale":
                updatingLocale();
                break;
            // Focuses play, or add when play is hidden (a live channel without archive).
            case "focus_buttons":
                mMainView.setVisibility(View.VISIBLE);
                if (play.getVisibility() == View.VISIBLE) {
                    play.requestFocus();
                } else {
                    add.requestFocus();
                }
                break;
            case "playState":
                showPlayButton(play.isFocused(), false);
                break;
            case "play_library":
                favContent();
                break;
            case "hide_buttons":
            // The seek bar replaces the button row, so both events hide it.
            case "show_seek_bar":
                mMainView.setVisibility(View.GONE);
                break;
            // Coming back from the seek bar shows the row and forces a redraw of the play icon
            // with its new focus.
            case "seek_bar_prev":
                mMainView.setVisibility(View.VISIBLE);
                if (play.getVisibility() == View.VISIBLE) {
                    play.requestFocus();
                    showPlayButton(play.isFocused(), true);
                } else {
                    add.requestFocus();
                }
                break;

            // On a channel change the favorite icon is redrawn. If the row is visible it is
            // rebuilt, and "show_fide" is posted 10 ms later.
            case "channel":
                addFocus(add.isFocused());
                if (mMainView.getVisibility() == View.VISIBLE) {
                    new Handler().postDelayed(() -> action("show_fide", 0L), 10);
                    showButtons(0);
                }
                break;
            case "stop_play":
                // Clearing content makes the next "play_library" re-query the favorite even for
                // the same id.
                content = null;
                break;
            case "show_buttons":
                showPlayButton(play.isFocused(), true);
                break;
            case "current_schedule":
            case "schedule":
                // Expects the schedule under the "obj" extra.
                currentScheduleContent = (ScheduleContent) obj.getSerializableExtra("obj");
                break;
            case "resume_activity":
                if (mMainView.getVisibility() == View.VISIBLE)
                    new Handler().postDelayed(() -> action("focus_buttons", 0L), 100);
                break;
        }
    }

    public boolean isShow() {
        return mMainView.getVisibility() == View.VISIBLE;
    }

    /**
     * Rebuilds the row for the current playback type and then shows it. next == 1 means focus goes
     * to add instead of play.
     */
    public void showButtons(int next) {
        action("clearIdle", 0L);

        // Trailers hide both add and info. In live mode info depends only on whether a schedule is
        // known.
        add.setVisibility(PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.trailer ? View.VISIBLE : View.GONE);
        info.setVisibility(PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.trailer ? View.VISIBLE : View.GONE);
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
            info.setVisibility(currentScheduleContent == null ? View.GONE : View.VISIBLE);
        }

        action("select_left", 0L);

        // The language button appears with more than one audio track or any subtitle track. For
        // example, 2 audio and 0 subtitles shows it, while 1 audio and 0 subtitles hides it.
        if (PlaybackOptions.getAudioTracks().size() > 1 || PlaybackOptions.getSubtitleTracks().size() > 0)
            more.setVisibility(View.VISIBLE);
        else
            more.setVisibility(View.GONE);

        mMainView.setVisibility(View.VISIBLE);

        // A live channel with zero archived days cannot be paused, so play is hidden, the no-live
        // text is shown and add gets focus after 10 ms.
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live && ChannelList.getCurrent() != null && ChannelList.getCurrent().archivedDays == 0) {
            noLive.setVisibility(View.VISIBLE);
            new Handler().postDelayed(() -> add.requestFocus(), 10);
            play.setVisibility(View.GONE);
        } else {
            play.setVisibility(View.VISIBLE);
            noLive.setVisibility(View.GONE);
            showPlayButton(play.isFocused(), true);
            // Focus moves after 50 ms. With next == 1, add is focused after a further 100 ms.
            new Handler().postDelayed(() -> {
                if (next == 1) {
                    new Handler().postDelayed(() -> add.requestFocus(), 100);
                } else play.requestFocus();
            }, 50);
        }
    }


}
