package ag.a24h.epg;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.EventDialog;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * The programme guide of the older player screen (PlayActivity), shown over the video. Four
 * columns: channel categories, the channels of the category, the programmes of the channel under
 * the cursor (AtvEpgScheduleFragment) and the details of the programme under the cursor
 * (EpgInfoFragment). The columns talk through the activity's events:
 * <ul>
 * <li>a category under the cursor: "categorie_focus" (programmes and details hide);</li>
 * <li>a channel under the cursor: "show_schedule_prepare", then "show_schedule" with the channel
 * once the cursor has rested on it;</li>
 * <li>right on a channel: "epg_select_channel", the programme list takes the focus and answers
 * "hide_channel_quick" / "hide_channel", which hide the category and channel columns;</li>
 * <li>left in the programme list: "return_channel", the columns come back with the focus on the
 * channel.</li>
 * </ul>
 * Enter on a channel plays it live. Closing sends "hide_epg".
 */
public class EpgDialog extends EventDialog {
    private static final String TAG = EpgDialog.class.getSimpleName();

    /**
     * Shortest gap between two up/down presses in the programme list, in ms; a quicker press is
     * dropped, so holding the key does not run ahead of the day loading.
     */
    public static final long TimeDelay = 150;

    /**
     * How long the cursor must rest on a channel before its programmes are asked for, in ms.
     */
    private static final long CHANNEL_DELAY = 300;

    private final EventsActivity eventsActivity;
    private final Handler handler = new Handler();

    private VerticalGrid categoriesGrid;
    private VerticalGrid channelsGrid;

    private Categorie[] categories;
    private Categorie currentCategorie;
    /**
     * The channel under the cursor of the channel column.
     */
    private Channel selectChannel;
    private boolean channelsHidden = false;

    public EpgDialog(EventsActivity activity) {
        super(activity, R.style.MenuDialogTheme);
        eventsActivity = activity;
    }

    private final Runnable showScheduleRunnable = () -> {
        if (selectChannel != null)
            action("show_schedule", selectChannel.getId(), selectChannel);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout's <fragment> tags are inflated by the activity's fragment manager.
        setContentView(R.layout.dialog_epg);

        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
            window.setWindowAnimations(R.style.EpgDialogTheme);
        }

        FragmentManager fm = ((FragmentActivity) eventsActivity).getSupportFragmentManager();
        categoriesGrid = (VerticalGrid) fm.findFragmentById(R.id.epgCategoryList);
        channelsGrid = (VerticalGrid) fm.findFragmentById(R.id.epgChannelList);

        if (categoriesGrid != null) {
            categoriesGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (!(item instanceof Categorie))
                    return;
                Categorie categorie = (Categorie) item;
                if (currentCategorie == null || currentCategorie.id != categorie.id)
                    showChannels(categorie, null);
                if (hasFocus(categoriesGrid))
                    action("categorie_focus", categorie.getId());
            });
            categoriesGrid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> focusChannels());
        }

        if (channelsGrid != null) {
            channelsGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (!(item instanceof Channel))
                    return;
                selectChannel = (Channel) item;
                // While the categories have the cursor the programme list stays hidden; it follows
                // the channel column only when that column is in use.
                if (!hasFocus(categoriesGrid))
                    showSchedule();
            });
            channelsGrid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof Channel)
                    playChannel((Channel) item);
            });
        }
    }

    /**
     * Opens the guide on the channel now playing (or the last one played) in its category.
     */
    @Override
    public void show() {
        super.show();
        if (!isShowing())
            return;
        action("show_epg", 0);
        showColumns();
        if (categories == null)
            loadCategories();
        else
            selectCurrent();
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(showScheduleRunnable);
        action("hide_epg", 0);
        super.dismiss();
    }

    private void loadCategories() {
        Channel.categories(new Categorie.Loader() {
            @Override
            public void onLoad(Categorie[] items) {
                categories = items;
                if (categoriesGrid != null)
                    ((DataObjectAdapter) categoriesGrid.getAdapter()).setData(items);
                selectCurrent();
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
            }
        });
    }

    /**
     * The channel to start on: the one playing, else the last one saved. Its category is the one
     * last used when it holds the channel, else the first server category that does.
     */
    private void selectCurrent() {
        if (categories == null || categories.length == 0)
            return;
        long channelId = Channel.current != null ? Channel.current.id : GlobalVar.GlobalVars().getPrefInt("channel", 0);

        Categorie found = null;
        long saved = GlobalVar.GlobalVars().getPrefInt("selectCatalog", -1);
        for (Categorie categorie : categories) {
            if (categorie.channels == null)
                continue;
            if (categorie.id == saved && categorie.existChannel(channelId)) {
                found = categorie;
                break;
            }
            if (found == null && categorie.id != 0 && categorie.existChannel(channelId))
                found = categorie;
        }
        // Without the channel in any category the first server category is shown (index 0 is
        // the favourites).
        if (found == null)
            found = categories[categories.length > 1 ? 1 : 0];

        int position = position(categoriesGrid, found.getId());
        if (categoriesGrid != null && position >= 0)
            categoriesGrid.setSelectedPosition(position);
        showChannels(found, channelId);
        focusChannels();
    }

    /**
     * Fills the channel column with the category's channels (accessible ones first) and puts the
     * cursor on channelId, or on the first channel.
     */
    private void showChannels(Categorie categorie, Long channelId) {
        currentCategorie = categorie;
        if (channelsGrid == null)
            return;
        Channel[] channels = categorie.channels == null ? new Channel[0] : categorie.getSortList();
        ((DataObjectAdapter) channelsGrid.getAdapter()).setData(channels);
        int position = channelId == null ? 0 : Math.max(position(channelsGrid, channelId), 0);
        if (channels.length > 0) {
            selectChannel = channels[position];
            channelsGrid.setSelectedPosition(position);
        } else {
            selectChannel = null;
        }
    }

    private static int position(VerticalGrid grid, long id) {
        if (grid == null || !(grid.getAdapter() instanceof DataObjectAdapter))
            return -1;
        return ((DataObjectAdapter) grid.getAdapter()).getPosition(id);
    }

    private static boolean hasFocus(VerticalGrid grid) {
        return grid != null && grid.getView() != null && grid.getView().hasFocus();
    }

    private void focusChannels() {
        if (channelsGrid != null && channelsGrid.getView() != null)
            channelsGrid.getView().requestFocus();
        showSchedule();
    }

    private void focusCategories() {
        handler.removeCallbacks(showScheduleRunnable);
        if (categoriesGrid != null && categoriesGrid.getView() != null)
            categoriesGrid.getView().requestFocus();
        if (currentCategorie != null)
            action("categorie_focus", currentCategorie.getId());
    }

    /**
     * The programme list empties at once and asks for the channel's days once the cursor has
     * rested on it for CHANNEL_DELAY.
     */
    private void showSchedule() {
        handler.removeCallbacks(showScheduleRunnable);
        if (selectChannel == null)
            return;
        action("show_schedule_prepare", selectChannel.getId());
        handler.postDelayed(showScheduleRunnable, CHANNEL_DELAY);
    }

    private void playChannel(Channel channel) {
        Metrics.event("epg_play_channel", channel.getId());
        // Live from now, as a user start; once the stream is asked for, the player and its
        // controls come up (PlayActivity closes the guide on "showPlayerControls").
        channel.playBack(0, true, () -> new Handler().postDelayed(() -> {
            action("hideCatalog", 0);
            action("showPlayer", 0);
            action("showPlayerControls", 0);
        }, 100));
    }

    private void showColumns() {
        channelsHidden = false;
        setColumnsVisibility(View.VISIBLE);
    }

    private void setColumnsVisibility(int visibility) {
        if (categoriesGrid != null && categoriesGrid.getView() != null)
            categoriesGrid.getView().setVisibility(visibility);
        if (channelsGrid != null && channelsGrid.getView() != null)
            channelsGrid.getView().setVisibility(visibility);
    }

    /**
     * Back to the channel column with the cursor on the channel given by id (the one whose
     * programmes were shown).
     */
    private void returnChannel(long id) {
        showColumns();
        int position = position(channelsGrid, id);
        if (channelsGrid != null && position >= 0)
            channelsGrid.setSelectedPosition(position);
        if (channelsGrid != null && channelsGrid.getView() != null)
            channelsGrid.getView().requestFocus();
    }

    @Override
    protected void onEvent(String name, long id, Intent intent) {
        super.onEvent(name, id, intent);
        switch (name) {
            case "hide_channel_quick":
            case "hide_channel":
                // The programme list has taken the focus: it and the details get the room.
                if (!channelsHidden) {
                    channelsHidden = true;
                    setColumnsVisibility(View.GONE);
                }
                break;
            case "return_channel":
                returnChannel(id);
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (GlobalVar.isBack(event)) {
                // Back steps out of the programme list first, then closes the guide.
                if (channelsHidden) {
                    action("return_channel", selectChannel == null ? 0 : selectChannel.getId());
                } else {
                    Log.i(TAG, "cancel");
                    cancel();
                }
                return true;
            }
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (hasFocus(categoriesGrid)) {
                        focusChannels();
                        return true;
                    }
                    if (hasFocus(channelsGrid)) {
                        if (selectChannel != null)
                            action("epg_select_channel", selectChannel.getId(), selectChannel);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (hasFocus(channelsGrid)) {
                        focusCategories();
                        return true;
                    }
                    if (hasFocus(categoriesGrid))
                        return true;
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
