/*
 * Shows the channels of one category in the EPG overlay and links the grid's focus and clicks to
 * preview, schedule and playback. showChannels loads the category's sorted channels into the grid
 * adapter, and the channels array then matches adapter positions. The grid's selection listener
 * moves a separate focus frame over the rows and broadcasts "channel_focus". onEvent handles that
 * action by calling channelSelect, which drives the preview and schedule. A click broadcasts
 * "channel_play", which leads to startPlayback. The fields current, channels and mCatalogCurrent
 * are shared by all these paths, and setup must run before showChannels or focusPosition, since
 * both use the grid fragment.
 */
package ag.a24h._leanback.playback.epg;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.preview.PreviewStack;
import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h._leanback.playback.dialog.EpgPlayDialog;
import ag.a24h._leanback.playback.dialog.LearningScreenDialog;
import ag.a24h._leanback.playback.utils.PlayStartStatus;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class EpgChannelsFragment extends Base24hFragment {
    protected static final String TAG = "EpgChannelsFragment";
    protected TextView title;
    protected View channelsList;
    protected PreviewStack previewStack;
    protected ChannelList current;

    /**
     * Found by setup in the child fragment manager; most methods below use it without a null
     * check.
     */
    private EpgVerticalGrid verticalGridSupportFragment;
    private CategoryList mCatalogCurrent;
    protected FrameLayout focus;
    /**
     * Sorted channels of mCatalogCurrent in the same order as the adapter, so an index here is an
     * adapter position.
     */
    private ChannelList[] channels;
    /**
     * Last index returned by getPosition, which is -1 when the channel is not in the list.
     */
    private int position = 0;
    /**
     * Unscaled row pitch used by focusPosition; it is passed through GlobalVar.scaleVal together
     * with the unscaled offsets 74 and 4.
     */
    final int rowHeight = 82;
    /**
     * While true, the next focusPosition places the frame at once instead of animating it;
     * "hide_epg" sets it back to true.
     */
    public boolean firstShow = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_epg_channels, container, false);
        previewStack = new PreviewStack();
        // The preview stack calls back into channelSelect with the shown channel and its id.
        previewStack.setCollBack(object -> channelSelect((ChannelList) object, object.getId()));
        title = mMainView.findViewById(R.id.title);
        channelsList = mMainView.findViewById(R.id.channelsList);
        focus = mMainView.findViewById(R.id.focus_category);

        // The title stays hidden until showChannels with focus or focusList makes it visible.
        title.setVisibility(View.GONE);
        init();
        setup();

        return mMainView;
    }

    private void setup() {

        // If the layout's channelsList container does not hold an EpgVerticalGrid, no listeners or
        // grid layout settings are applied.
        verticalGridSupportFragment = (EpgVerticalGrid) getChildFragmentManager()
                .findFragmentById(R.id.channelsList);

        if (verticalGridSupportFragment != null) {
            verticalGridSupportFragment.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                // Selection is ignored unless EpgPlayDialog reports that it is showing.
                if (EpgPlayDialog.isShow) {
                    ChannelList channelList = (ChannelList) item;
                    if (item != null) {
                        // getPosition can give -1 here; focusPosition then takes its first branch
                        // and puts the frame at -1*82+70 = -12.
                        position = getPosition(channelList.getId());
                        focusPosition(position);

                        // The broadcast only happens when the row view really has focus, so a
                        // selection made from code moves only the frame.
                        if (itemViewHolder != null && itemViewHolder.view.isFocused()) {
                            current = channelList;
                            if ("play_epg_channels".equals(Metrics.getCurrentPage()))
                                Metrics.event("focus_channel", current.getId());
                            // "clear_channel" is sent before "channel_focus", and the two key-wrap
                            // handlers below keep the same order.
                            GlobalVar.GlobalVars().action("clear_channel", current.getId(), current);
                            GlobalVar.GlobalVars().action("channel_focus", current.getId(), current);
                        }

                    }
                }
            });
            verticalGridSupportFragment.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (EpgPlayDialog.isShow) {
                    ChannelList channelList = (ChannelList) item;
                    if ("play_epg_channels".equals(Metrics.getCurrentPage()))
                        Metrics.event("click_channel", channelList.getId());
                    GlobalVar.GlobalVars().action("channel_play", channelList.getId(), channelList);

                }
            });

            verticalGridSupportFragment.getVerticalGridView()
                    .setVerticalSpacing(GlobalVar.scaleVal(8));
            verticalGridSupportFragment.getVerticalGridView().setWindowAlignmentOffsetPercent(50);
            verticalGridSupportFragment.getVerticalGridView().setWindowAlignmentOffset(GlobalVar.scaleVal(0));
            // The top padding of 74 is the same 74 that focusPosition adds when it works out the
            // frame's offset.
            verticalGridSupportFragment.getVerticalGridView()
                    .setPadding(0, GlobalVar.scaleVal(74), 0, GlobalVar.scaleVal(80));
        }
    }

    public void focusVisible(boolean b) {
        focus.animate().alpha(b ? 1 : 0)
                .setDuration(150).start();
    }

    // Moves the focus frame to the selected row; once the list scrolls the frame stays in the middle.
    protected void focusPosition(int position) {
        // 316 is the middle row of a seven-row window: 3*82+74-4.
        int top = 316;
        int lc = 0;

        if (verticalGridSupportFragment.getVerticalGridView().getAdapter() != null) {
            // Near the top, or with fewer than 7 items, the frame follows the row; for position 2
            // that is 2*82+70 = 234.
            if (position < 4 || verticalGridSupportFragment.getVerticalGridView()
                    .getAdapter()
                    .getItemCount() < 7) {
                top = position * rowHeight + 74 - 4;
                lc = 0;
            } else if (position + 4 <= verticalGridSupportFragment.getVerticalGridView()
                    .getAdapter()
                    .getItemCount()) {
                // While at least 4 items remain from the position, the grid keeps the selected row
                // centred at 50%, so the frame stays in the middle and the list shifts up by a
                // scaled 2.
                top = 316;
                lc = 2;
            } else {
                // Near the end the list stops scrolling. With 20 items and position 18, row =
                // 7-20+18 = 5, so top = 5*82+70 = 480.
                int row = 7 - verticalGridSupportFragment.getVerticalGridView()
                        .getAdapter()
                        .getItemCount() + position;
                Log.i(TAG, "row: " + row);
                top = row * rowHeight + 74 - 4;
                lc = 0;
            }

        } else {

            // With no adapter, top keeps its value of 316 and only the list shift is applied.
            lc = 2;
        }
        channelsList.setTranslationY(-GlobalVar.scaleVal(lc));

        Log.i(TAG, "top:" + top + " position: " + position + " total: " +
                verticalGridSupportFragment.getVerticalGridView().getAdapter().getItemCount());
        Log.i(TAG, "focus: " + firstShow + " top: " + top);
        if (firstShow) {
            firstShow = false;
            focus.setTranslationY(GlobalVar.scaleVal(top));
        } else {
            // When circle_scroll_epg is set the move takes 10 ms, so a wrap from the last row to
            // the first is close to instant.
            if (WinTools.getContext().getResources().getBoolean(R.bool.circle_scroll_epg))
                focus.animate().translationY(GlobalVar.scaleVal(top)).setDuration(10).start();
            else
                focus.animate().translationY(GlobalVar.scaleVal(top)).setDuration(150).start();
        }
    }


    /**
     * Linear search by id. It returns -1 when channels is null or the id is absent.
     */
    private int getPosition(long id) {
        int i = 0;
        if (channels != null)
            for (ChannelList ch : channels)
                if (ch.id == id) return i;
                else
                    i++;
        return -1;
    }

    @Override
    protected void onEvent(String action, long id, Intent intent) {
        super.onEvent(action, id, intent);
        // Dispatches on broadcast action strings, and the id argument carries the channel or
        // category id.
        switch (action) {
            case "def_catalog":
                CategoryList catalog = (CategoryList) intent.getSerializableExtra("obj");
                mCatalogCurrent = catalog;
                if (catalog != null)
                    title.setText(catalog.name);
                break;
            case "hide_epg":
                firstShow = true;
                break;
            case "epg_select_category":
                Log.i(TAG, "epg_select_category:" + id);
                // A focus request is ignored until a category has been set through "def_catalog",
                // showChannels or setCurrent.
                if (mCatalogCurrent == null) {
                    Log.i(TAG, "mCatalogCurrent: skip");
                    return;
                }
                // With no channels loaded, or with another category requested, it asks for the
                // category to be shown instead of focusing the list.
                if (channels == null || channels.length == 0) {
                    action("show_category", id);
                    Log.i(TAG, "channels channels.length: skip");
                    return;
                }

                if (id != mCatalogCurrent.getId()) {
                    Log.i(TAG, "mCatalogCurrent: skip");
                    action("show_category", id);
                    break;
                }
                // This point is reached only with a non-empty channels array, which focusList
                // relies on for channels[0].
                focusList();
                showChannels(id, true);
                break;
            case "show_channels":
                Log.i(TAG, "show_channels:" + id);
                showChannels(id);
                break;

            case "select_category":
                title.setVisibility(View.GONE);
                break;
            case "channel":
                // Tells the adapter to refresh its rows on a channel change.
                if (verticalGridSupportFragment != null && verticalGridSupportFragment.getAdapter() != null)
                    ((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).notifyChangedData();
                break;
            case "channel_play":
                Log.i(TAG, "channel_play:" + id);

                ChannelList channel = (ChannelList) intent.getSerializableExtra("obj");
                // The category in use is made the global current one before playback begins.
                if (mCatalogCurrent != null)
                    CategoryList.setCurrentCategoryList(mCatalogCurrent);
                if (channel != null)
                    startPlayback(channel);
                break;

            case "channel_focus":
                Log.i(TAG, "channel_focus:" + id);
                channelSelect((ChannelList) intent.getSerializableExtra("obj"), id);
                break;
            case "return_channel":
                ChannelList chl = (ChannelList) intent.getSerializableExtra("obj");
                // Falls back to the last channel held by this fragment.
                if (chl == null) chl = current;
                if (chl != null)
                    return_channel(chl);
                break;
        }

    }

    private void channelSelect(ChannelList channelList, long id) {
        // current and position are set before the null check, so a null channel clears current.
        current = channelList;
        position = getPosition(id);
        if (current == null)
            return;

        // previewStack.show decides whether the schedule is shown or a cancel is broadcast for the
        // channel.
        if (previewStack.show(channelList)) {
            showSchedule(id);

        } else
            action("show_schedule_cancel", current.id, current);


    }

    public void setCurrent(ChannelList channelList) {
        current = channelList;
        Log.i(TAG, "ChannelList: " + channelList.name);
        // The current category is kept when it already contains the channel; otherwise the
        // channel's category is looked up.
        if (mCatalogCurrent == null || !mCatalogCurrent.existChannel(channelList.id))
            mCatalogCurrent = CategoryList.search(channelList.id);
        if(mCatalogCurrent != null) {
            Log.i(TAG, "CatalogCurrent: " + mCatalogCurrent.name);
            showChannels(mCatalogCurrent.id);
        }
    }

    public void focusList() {
        title.setVisibility(View.VISIBLE);
        // It prefers the globally current channel when it is in this list, then the last current
        // channel, then the first one.
        ChannelList ch = ChannelList.getCurrent();
        if(ch != null && getPosition(ch.getId()) !=-1)
            current = ch;
        if(current == null)
            current = channels[0];

        try {
            verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(getPosition(current.getId()));
            verticalGridSupportFragment.getVerticalGridView().requestFocus();
            // A NullPointerException from the grid or a missing category is caught and printed, so
            // the focus move is simply skipped.
            action("hide_category", mCatalogCurrent.getId());
        } catch (NullPointerException ignored) {ignored.printStackTrace();}
    }

    private void showSchedule(long id) {
        if (current == null)
            return;
        // Checks that the id still matches current, so a delayed call for a channel that is no
        // longer current does nothing.
        if (current.getId() != id)
            return;


        action("show_schedule", current.id, current);
    }

    private final Handler showSchedule = new Handler();
    /**
     * Blocks a second startPlayback while one is starting.
     */
    private boolean isStarting = false;

    private void startPlayback(ChannelList cl) {
        if (cl == null)
            return;
        if(isStarting) return;
        isStarting = true;
        Log.i(TAG, "startPlayback?");
        // Key events are blocked, but the delayed task below unblocks them and clears isStarting
        // after 10 ms, so the guard covers only that short window or the time until a callback
        // runs.
        WinTools.blockKeyEvents(true);
        WillPlay.set(true);
        // The page is captured before playback, so the failure callback can report going back to
        // it.
        String currentPage = Metrics.getCurrentPage();
        (new Handler()).postDelayed(() -> {
            isStarting = false;
            WinTools.blockKeyEvents(false);
        }, 10);

        PlaybackManager.getPlaybackManager()
                .playbackChannel(cl, () -> {
                    if (mCatalogCurrent != null)
                        GlobalVar.GlobalVars().setCategory(mCatalogCurrent.id);
                    isStarting = false;

                    WinTools.blockKeyEvents(false);
                    PlayStartStatus.setStatus(PlayStartStatus.epg);
                    WillPlay.set(true);
                    action("hide_epg", 0);
                    new Handler().postDelayed(LearningScreenDialog::start, 100);
                }, () -> {
                    Metrics.back(currentPage);
                    WinTools.blockKeyEvents(false);
                    isStarting = false;
                });
    }

    public void showChannels(long category) {
        showChannels(category, false);
    }

    public void showChannels(long category, boolean focus) {
        // A page metric is recorded only for a focused display and only when the page is not
        // already the channel list.
        if (!Metrics.getCurrentPage()
                .equals("play_epg_channels") && focus) Metrics.page("play_epg_channels", category);
        if (focus)
            title.setVisibility(View.VISIBLE);
        // Without an adapter it returns before mCatalogCurrent and channels are replaced.
        if (verticalGridSupportFragment.getAdapter() == null)
            return;
        mCatalogCurrent = CategoryList.getCategory(category);
        if (mCatalogCurrent == null) return;
        title.setText(mCatalogCurrent.name);
        channels = mCatalogCurrent.getSortList();

        ((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).setData(channels);
        ChannelList ch = ChannelList.getCurrent();
        current = ch;
        mMainView.setVisibility(View.VISIBLE);
        if (focus) {
            verticalGridSupportFragment.getVerticalGridView().requestFocus();
            Log.i(TAG, "showChannels:" + (ch == null ? "none" : ch.getId()));
            // It waits 200 ms for the adapter to lay out its new data before it selects and
            // focuses a row.
            new Handler().postDelayed(() -> {
                // If the global channel is not in this category, the first channel becomes current
                // and the list scrolls to the top.
                if (mCatalogCurrent == null ||
                        ch == null || !mCatalogCurrent.existChannel(ch.id)) {
                    if (this.channels.length > 0)
                        current = this.channels[0];
                    if (current != null)
                        showSchedule(current.id);
                    verticalGridSupportFragment.getVerticalGridView().scrollToPosition(0);
                } else {
                    current = ch;
                    showSchedule(ch.id);
                    Log.i(TAG, "setSelectedPositionQuick:" + ch.getId());

                    final int position = getPosition(ch.getId());
                    verticalGridSupportFragment.getVerticalGridView().requestFocus();
                    verticalGridSupportFragment.setSelectedPositionQuick(position);
                    // The focus is retried after a further 10 ms, because the row's view holder
                    // may not exist yet.
                    new Handler().postDelayed(() -> {
                        Log.i(TAG, ">focusChannel:" + position);
                        focusChannel(position, 0);
                    }, 10);
                }
            }, 200);
        } else if (verticalGridSupportFragment != null) {
            if (ch != null && mCatalogCurrent.existChannel(ch.id))
                verticalGridSupportFragment.setSelectedPositionQuick(
                        getPosition(ch.getId()));
            else
                verticalGridSupportFragment.getVerticalGridView().scrollToPosition(0);
        }
    }

    /**
     * It retries every 100 ms until the row's holder exists and has or takes focus, and gives up
     * after 101 tries (n from 0 to 100), about ten seconds.
     */
    protected void focusChannel(int position, int n) {
        if (n > 100) return;

        RecyclerView.ViewHolder holder = verticalGridSupportFragment.getVerticalGridView()
                .findViewHolderForAdapterPosition(position);

        if (holder == null || (!holder.itemView.isFocused() && !holder.itemView.requestFocus())) {
            Log.i(TAG, "focusChannel:" + position + " n:" + n);
            new Handler().postDelayed(() -> focusChannel(position, n + 1), 100);
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int action = event.getAction();
        boolean result = false;

        // Only ACTION_DOWN is handled; setting result to true consumes the key so the grid does
        // not also move.
        if (action == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "keyCode:" + event.getKeyCode());
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // With circular scrolling, moving down from the last channel wraps to the first one
                    if(WinTools.getContext().getResources().getBoolean(R.bool.circle_scroll_epg) && verticalGridSupportFragment != null && verticalGridSupportFragment.getVerticalGridView() != null)
                    if(channels != null){
                        int position = verticalGridSupportFragment.getVerticalGridView().getSelectedPosition();
                        Log.i(TAG, "DownPosition: " + position + " size: " + channels.length);
                        // Wraps to row 0 only from the last row; other down presses go to the grid
                        // as usual.
                        if( position == channels.length - 1){
                            Log.i(TAG, "DownPosition: " + position + " newPos: " + 0);
                            verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(0);
                            current = channels[0];
                            GlobalVar.GlobalVars().action("clear_channel", current.getId(), current);
                            GlobalVar.GlobalVars().action("channel_focus", current.getId(), current);
                            result = true;
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    // With circular scrolling, moving up from the first channel wraps to the last one
                    if(WinTools.getContext().getResources().getBoolean(R.bool.circle_scroll_epg) && verticalGridSupportFragment != null && verticalGridSupportFragment.getVerticalGridView() != null)
                    if(channels != null){
                        int position = verticalGridSupportFragment.getVerticalGridView().getSelectedPosition();
                        Log.i(TAG, "UpPosition: " + position + " size: " + channels.length);
                        // From row 0 it wraps to the last index, for example 19 with 20 channels.
                        if( position == 0){
                            int newPos = channels.length -1;
                            Log.i(TAG, "UpPosition: " + position + " new Pos: " + newPos);
                            verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(newPos);
                            current = channels[newPos];
                            GlobalVar.GlobalVars().action("clear_channel", current.getId(), current);
                            GlobalVar.GlobalVars().action("channel_focus", current.getId(), current);
                            result = true;
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:

                    // Left goes back to the category list and reloads the channels without focus,
                    // so the grid keeps its selection.
                    if (mCatalogCurrent != null) {
                        action("show_category", mCatalogCurrent.getId());
                        showChannels(mCatalogCurrent.getId());
                    }
                    title.setVisibility(View.GONE);

                    result = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Right asks the schedule to take focus; the key is consumed even when no
                    // channel is current.
                    if (current != null) {
                        Log.i(TAG, "focus:" + current.getId() + " name: " + current.name);
                        action("focus_schedule", current.getId());
                    }
                    result = true;
                    break;
            }
        }

        return result || super.dispatchKeyEvent(event);

    }


    private void return_channel(ChannelList cl) {
        // Records the return to the channel list for the current category.
        if (mCatalogCurrent != null)
            Metrics.back("play_epg_channels", mCatalogCurrent.getId());
        Log.i(TAG, "return_channel: " + cl.name + " id:" + cl.getId());
        current = cl;
        verticalGridSupportFragment.getVerticalGridView().requestFocus();
        // Restores the selection to the returned channel after giving the grid focus.
        verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(getPosition(current.getId()));
    }
}
