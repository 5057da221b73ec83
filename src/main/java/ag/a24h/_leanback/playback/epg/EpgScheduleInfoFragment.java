/*
 * Shows the details of one selected programme-guide entry (cover, time range, title, episode
 * subtitle and short description) beside a small vertical grid of favorite and info buttons.
 * Broadcast events arriving in onEvent set the schedule entry, and load then fetches the full
 * Content asynchronously and hands it to view for rendering. Other events show or hide the panel
 * and its focus frame. Selecting a button slides the focus frame and logs metrics, while clicking
 * opens the favorite dialog or stops playback and starts the entry. State shared across these
 * paths is scheduleContent, currentContent and contentId, which is used to drop responses for
 * entries that are no longer current.
 */
package ag.a24h._leanback.playback.epg;

import ag.a24h.R;
import ag.a24h._leanback.models.IconMenu;
import ag.a24h._leanback.models.IconMenuFocus;
import ag.a24h._leanback.playback.dialog.EpgPlayDialog;
import ag.a24h._leanback.playback.dialog.FavoriteDialog;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.system.property.Favorite;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Build;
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

import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class EpgScheduleInfoFragment extends Base24hFragment {
    protected static final String TAG = EpgScheduleInfoFragment.class.getSimpleName();
    /**
     * Static, so it applies to every instance; when false, clicking info only logs the click and
     * neither stops playback nor starts the entry.
     */
    public static boolean showInfo = true;

    protected EpgVerticalGrid buttonsList;
    protected FrameLayout contentView;
    protected FrameLayout infoFocus;

    protected TextView timeView, name, subTitle, description;
    protected ImageView preview;

    protected ChannelList channelList;
    protected Favorite favorite;
    protected Content currentContent;

    protected Presenter.ViewHolder currentViewHolder;
    protected IconMenu currentMenu;

    /**
     * Backing list for the button grid; initSubMenu rebuilds it with favorite at position 0 and
     * info at position 1.
     */
    protected final ArrayList<IconMenu> subMenuIconMenus = new ArrayList<>();
    private ScheduleContent scheduleContent;
    /**
     * Id of the content last requested by load; the async callback compares against it, so
     * resetting it to null makes any in-flight response be dropped.
     */
    private String contentId = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_epg_schedule_info, container, false);
        init();

        contentView = mMainView.findViewById(R.id.content);
        infoFocus = mMainView.findViewById(R.id.info_focus);
        // The focus frame stays invisible until a select_info event fades it in.
        infoFocus.setAlpha(0);

        preview = mMainView.findViewById(R.id.preview);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Clips the preview image to its view outline; the call needs API 21, hence the
            // version check.
            preview.setClipToOutline(true);
        }
        timeView = mMainView.findViewById(R.id.time_view);
        name = mMainView.findViewById(R.id.name);
        subTitle = mMainView.findViewById(R.id.sub_title);
        description = mMainView.findViewById(R.id.description);

        // Must be looked up before setup and initSubMenu, since both dereference buttonsList.
        buttonsList = (EpgVerticalGrid) getChildFragmentManager().findFragmentById(R.id.buttonList);
        setup();
        initSubMenu();

        return mMainView;
    }

    protected void initSubMenu() {
        // Cleared first so that a rebuild on updating_locale replaces the two entries instead of
        // appending duplicates with stale titles.
        subMenuIconMenus.clear();

        subMenuIconMenus.add(new IconMenuFocus(IconMenu.MenuType.fav.index(), getString(R.string.icon_menu_title_fav), R.drawable.menu_fav));
        subMenuIconMenus.add(new IconMenuFocus(IconMenu.MenuType.info.index(), getString(R.string.icon_menu_title_info), R.drawable.menu_info));

        ((DataObjectAdapter) buttonsList.getAdapter()).setData(subMenuIconMenus.toArray(new IconMenu[0]));
    }

    /**
     * Focuses the info button at position 1. The item view is focused again after 300 ms because
     * its view holder may not exist until the grid has laid out; a null holder is simply skipped.
     */
    public void focusInfo() {
        Log.i(TAG, "focusInfo: " + scheduleContent);
        if (scheduleContent != null) {
            Metrics.back("play_epg_info", scheduleContent.getId());
        }

        buttonsList.getVerticalGridView().requestFocus();
        buttonsList.setSelectedPositionQuick(1);
        new Handler().postDelayed(() -> {
            RecyclerView.ViewHolder vh = buttonsList.getVerticalGridView().findViewHolderForAdapterPosition(1);
            if (vh != null)
                vh.itemView.requestFocus();
        }, 300);
    }

    protected void setup() {
        buttonsList.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            // Clicks are ignored unless the EPG play dialog is currently showing.
            if (EpgPlayDialog.isShow) {
                IconMenuFocus m = (IconMenuFocus) item;
                currentMenu = m;
                Log.i(TAG, "IconMenu:" + m.name);
                clickMenu(m);
            }
        });

        buttonsList.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            currentViewHolder = itemViewHolder;

            IconMenuFocus m = (IconMenuFocus) item;
            currentMenu = m;

            // Move the focus frame next to the selected menu item
            int i = ((DataObjectAdapter) buttonsList.getAdapter()).getPosition(currentMenu.getId());
            // Position to focus-frame offset, before scaling: position 0 gives 0*53-34 = -34 and
            // position 1 gives 1*53-34 = 19; GlobalVar.scaleVal converts this before the 200 ms
            // slide.
            int pos = i * 53 - 34;

            infoFocus.animate().translationY(GlobalVar.scaleVal(pos)).setDuration(200).start();

            // Focus metrics are sent only when the dialog is showing and the row view really holds
            // focus, so a selection change made without focus is not logged.
            if (EpgPlayDialog.isShow && (itemViewHolder != null && itemViewHolder.view.isFocused())) {
                Log.i(TAG, "IconMenu:" + m.name);

                metricsFocus();
            }
        });
    }

    protected void metricsFocus() {
        // Logs only while the metrics page is play_epg_info, which the select_info event sets.
        if (currentContent != null && "play_epg_info".equals(Metrics.getCurrentPage()) && currentMenu != null) {
            switch (IconMenu.MenuType.getValue(currentMenu.getId())) {
                case fav:
                    Metrics.event("focus_favorite", currentContent.getId());
                    break;
                case info:
                    Metrics.event("focus_info", currentContent.getId());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Toggles the favorite: with a known favorite record it deletes by that record's id, otherwise
     * it adds currentContent. Success calls loadFavor; failure shows the error and hides the main
     * loader. Nothing happens if neither a favorite nor loaded content exists.
     */
    protected void fav() {
        if (favorite != null) {
            Users.favoritesDelete(favorite.id, new Content.LoaderOne() {
                @Override
                public void onLoad(Content response) {
                    loadFavor();
                }

                @Override
                public void onError(int code, Message msg) {
                    GlobalVar.GlobalVars().error(msg, 2);
                    GlobalVar.GlobalVars().action("hide_main_loader", 0);
                }
            });
        } else if (currentContent != null) {
            Users.favorites(currentContent, new Content.LoaderOne() {
                @Override
                public void onLoad(Content response) {
                    loadFavor();
                }

                @Override
                public void onError(int code, Message msg) {
                    GlobalVar.GlobalVars().error(msg, 2);
                    GlobalVar.GlobalVars().action("hide_main_loader", 0);
                }
            });
        }
    }

    protected void showFavoriteDialog() {
        // Switches the metrics page to favorite before the dialog opens.
        Metrics.pageIndex("favorite");

        // The dialog is built only when a current activity exists.
        if (WinTools.CurrentActivity() != null) {
            FavoriteDialog dialog = new FavoriteDialog(eventsHandler);
            dialog.setContent(currentContent);
            dialog.setChannelList(channelList);
            dialog.show();
            // On dismiss, focus goes back to the button that was last selected, if any.
            dialog.setOnDismissListener(dialogInterface -> {
                if (currentViewHolder != null) {
                    currentViewHolder.view.requestFocus();
                }
            });
        }
    }

    protected void clickMenu(IconMenuFocus m) {
        // Clicks before the entry's Content has loaded do nothing.
        if (currentContent != null) {
            switch (IconMenu.MenuType.getValue(m.getId())) {
                case fav:
                    // Marks the playback object as live before the favorite dialog opens.
                    PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);
                    Metrics.event("click_favorite", currentContent.getId());
                    showFavoriteDialog();
                    break;

                case info:
                    if (currentContent != null)
                        Metrics.event("click_info", currentContent.getId());

                    if (showInfo) {
                        // Playback is stopped first and the entry is started 100 ms later.
                        // currentContent is checked again inside the delay because a schedule_view
                        // event can clear it in the meantime.
                        action("stop_play", 0);
                        new Handler().postDelayed(() -> {
                            if (currentContent != null) {
                                action("start_object_epg", currentContent.getId(), currentContent);
                                action("hide_epg_quick", 0);
                            }
                        }, 100);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled. LEFT leaves the panel and UP on the first button is
        // swallowed; everything else goes to the superclass.
        boolean isAct = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "keyCode:" + event.getKeyCode());
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // LEFT does nothing special until an entry is set. Otherwise it fades the
                    // focus frame and sends the entry back to the schedule list.
                    if (scheduleContent != null) {
                        infoFocus.animate().alpha(0).setDuration(200).start();
                        action("return_schedule", scheduleContent.getId(), scheduleContent);
                        isAct = true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    // Consuming UP at position 0 keeps focus from leaving the top of the button
                    // grid.
                    if (buttonsList.getVerticalGridView().getSelectedPosition() == 0) {
                        isAct = true;
                    }
                    break;
            }
        }
        // A consumed key returns true without reaching the superclass.
        return isAct || super.dispatchKeyEvent(event);
    }


    @Override
    protected void onEvent(String action, long id, Intent intent) {
        super.onEvent(action, id, intent);
        switch (action) {
            case "show_schedule_channel":
            case "show_schedule":
                // Keeps the channel list from the obj extra; showFavoriteDialog passes it to the
                // dialog.
                this.channelList = (ChannelList) intent.getSerializableExtra("obj");
                break;
            case "clear_channel":
            case "show_category":
            case "return_channel":
            case "select_category":
                // Hiding the panel also clears contentId, so a pending Content.one response is
                // ignored.
                contentId = null;
                contentView.setAlpha(0);
                break;
            case "show_epg":
                break;
            case "hide_epg":
                infoFocus.animate().alpha(0).setDuration(200).start();
                break;

            case "epg_will_hide":
                // An immediate hide, unlike the animated fade used for hide_epg.
                infoFocus.setAlpha(0);
                break;
            case "select_info":
                // With loaded content, the frame fades in, the page is recorded only if it is not
                // already play_epg_info, and the favorite button at position 0 takes focus.
                // Without content, control goes straight back to the schedule list.
                if (currentContent != null) {
                    infoFocus.animate().alpha(1).setDuration(200).start();
                    if (!"play_epg_info".equals(Metrics.getCurrentPage())) {
                        Metrics.page("play_epg_info", currentContent.getId());
                    }

                    buttonsList.getVerticalGridView().requestFocus();
                    buttonsList.setSelectedPosition(0);
                    metricsFocus();
                } else {
                    if (scheduleContent != null) {
                        action("return_schedule", scheduleContent.getId(), scheduleContent);
                    } else {
                        action("return_schedule", 0);
                    }
                }
                break;

            case "updating_locale":
                initSubMenu();
                break;
            case "schedule_view":
                // currentContent and favorite are reset so that clicks cannot act on the previous
                // entry before the new Content arrives; this path renders with animation.
                this.scheduleContent = (ScheduleContent) intent.getSerializableExtra("obj");
                this.currentContent = null;
                this.favorite = null;
                if (this.scheduleContent != null) {
                    load(true);
                }
                break;

            case "clear_schedule":
                // Hides the panel unless the event id matches the shown entry. For example, with
                // entry id 5, an event id of 7 hides it, while 5 keeps it visible; with no entry,
                // it always hides.
                if (scheduleContent == null || scheduleContent.getId() != id) {
                    contentId = null;
                    contentView.setAlpha(0);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Reloads without animation only when the entry changes. With the same id 5 it is a no-op. A
     * null argument stores null, and load(false) then does nothing, so the last rendered content
     * stays on screen.
     */
    public void load(ScheduleContent s) {
        if (scheduleContent == null || s == null || scheduleContent.getId() != s.getId()) {
            this.scheduleContent = s;
            load(false);
        }
    }

    protected void loadFavor() {
        // Appends a favorite entry to subMenuIconMenus when the entry carries content; this runs
        // before each fetch and after each favorite change.
        if (scheduleContent != null && scheduleContent.content != null) {
            subMenuIconMenus.add(new IconMenuFocus(IconMenu.MenuType.fav.index(), WinTools.getString(R.string.icon_menu_title_fav),
                    R.drawable.menu_fav));
        }
    }

    protected void load(boolean anim) {
        if (scheduleContent != null && scheduleContent.content != null) {
            // contentId is stored before the request so the callback can recognize a response for
            // an older entry.
            contentId = scheduleContent.content.getStringId();

            loadFavor();

            Content.one(contentId, new Content.LoaderOne() {
                @Override
                public void onLoad(Content response) {
                    // Ignore responses for content that is no longer current
                    if (response == null || response.getStringId() == null || !response.getStringId().equals(contentId))
                        return;

                    view(response, anim);
                }

                @Override
                public void onError(int code, Message msg) {
                    // Failures are only reported; the panel keeps its previous content.
                    GlobalVar.GlobalVars().error(msg, 2);
                }
            });
        }
    }

    protected void view(Content content, boolean anim) {
        try {
            currentContent = content;

            // Asks for a 440x248 cover. A null or empty URL clears the image so the previous
            // entry's cover is not left behind.
            String source = content.getCover16x9(440, 248);
            Log.i(TAG, "img: " + source);
            if (source != null && !source.isEmpty()) {
                Picasso.get().load(source).noFade().priority(Picasso.Priority.LOW).into(preview);
            } else {
                preview.setImageDrawable(null);
            }

            // anim is true for schedule_view loads and false for load(ScheduleContent).
            if (anim) {
                contentView.animate().alpha(1).setDuration(200).start();
            } else {
                contentView.setAlpha(1);
            }

            if (scheduleContent != null) {
                // Timestamps are in seconds. TimeFunc.gmt() is subtracted and the result is
                // multiplied by 1000 for the formatter; for example, a timestamp of 3600 with gmt
                // 0 becomes 3,600,000 ms. The end comes from etm().
                timeView.setText(getString(R.string.schedule_time,
                        TimeFunc.dataShort().format((scheduleContent.timestamp - TimeFunc.gmt()) * 1000L),
                        TimeFunc.dataShort().format((scheduleContent.etm() - TimeFunc.gmt()) * 1000L)
                ));
                name.setText(scheduleContent.content == null ? "" : scheduleContent.content.name);

                String s = "";
                // The subtitle prefers the episode name and falls back to the episode subtitle. It
                // is hidden when the result is null or empty, including when there is no episode.
                if (scheduleContent.contentEpisode != null) {
                    if (scheduleContent.contentEpisode.name == null) {
                        s = scheduleContent.contentEpisode.subtitle;
                    } else {
                        s = scheduleContent.contentEpisode.name;
                    }
                }
                subTitle.setText(s);
                subTitle.setVisibility(s == null || s.length() == 0 ? View.GONE : View.VISIBLE);
            }

            description.setText(content.shortDescription);
        } catch (IllegalStateException e) {
            // An IllegalStateException raised while rendering is printed, and the rest of the
            // update is skipped.
            e.printStackTrace();
        }
    }

}
