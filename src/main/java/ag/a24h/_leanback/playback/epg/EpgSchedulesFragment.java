/*
 * Shows one channel's program schedule in a vertical grid, with a floating focus frame, a play or
 * restart icon and a day title that follow the selected row. App-wide events arrive through
 * onEvent and drive loading, focusing, clearing and playback. show_schedule(channel) either reuses
 * the loaded adapter or calls show_schedule(channel, focus), which loads items through
 * ChannelList.scheduleContentAll and then scrolls and optionally focuses in its callback. The
 * grid's selection listener calls focusPosition to move the frame, then adjusts list offsets and
 * calls showSchedule to announce the item. schedulePlay starts playback and branches on the
 * returned status to a PIN dialog, a pay dialog or an error alert. All of these share
 * currentChannel, currentScheduleContent, position, isLoading and isStarting.
 */
package ag.a24h._leanback.playback.epg;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h._leanback.playback.dialog.EpgPlayDialog;
import ag.a24h._leanback.playback.dialog.LearningScreenDialog;
import ag.a24h._leanback.playback.epg.presenters.EpgCardPresenterSelector;
import ag.a24h._leanback.playback.epg.presenters.SchedulePresenter;
import ag.a24h._leanback.playback.utils.PlayStartStatus;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

public class EpgSchedulesFragment extends Base24hFragment {
    protected static final String TAG = "EpgSchedulesFragment";

    protected TextView title;  // Подпись дня просмотра

    /**
     * Container of the grid child fragment; it is hidden while a schedule loads or after the
     * channel is cleared, and emptyEpg is shown in its place.
     */
    protected View schedulesList;
    /**
     * Grid child fragment looked up in setup; most methods dereference it without a null check, so
     * they rely on setup having found it.
     */
    protected EpgVerticalGrid verticalGridSupportFragment;

    /**
     * Shows the loading text while a schedule loads and the empty-schedule text when no items come
     * back.
     */
    protected TextView emptyEpg;
    /**
     * Floating highlight frame moved by focusPosition; its alpha also acts as a flag: showTile
     * does nothing at alpha 0, and update_channel_epg requests focus only when alpha is exactly 1.
     */
    protected FrameLayout focus;

    /**
     * Guards schedulePlay against re-entry; delayed handlers reset it 10 ms after the start and
     * 500 ms after the playback status arrives.
     */
    private boolean isStarting = false;
    /**
     * Channel whose schedule is loaded or loading; several paths set it to null so the next
     * show_schedule call skips the reuse branch and reloads.
     */
    protected ChannelList currentChannel = null;
    protected ScheduleContent currentScheduleContent = null;
    /**
     * Adapter index of the last focused item, -1 after clear_channel; DPAD up and down compare it
     * with the list bounds.
     */
    private int position = -1;
    /**
     * True from the start of scheduleContentAll until its callback; while set, key presses are
     * swallowed and a repeat load of the same channel is ignored.
     */
    protected boolean isLoading = false;
    protected TextView channelTitle;
    /**
     * Icon next to the focus frame; focusPosition sets it to restart or play and fades it in, and
     * DPAD up or down hides it before a move.
     */
    protected ImageView iconView;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is not attached here because the fragment manager adds the returned view to the
        // container.
        mMainView = inflater.inflate(R.layout.fragment_epg_schedules, container, false);

        channelTitle = mMainView.findViewById(R.id.channel_title);
        iconView = mMainView.findViewById(R.id.focus_icon);
        title = mMainView.findViewById(R.id.title); // Подпись дня просмотра
        emptyEpg = mMainView.findViewById(R.id.emptyEpg);
        schedulesList = mMainView.findViewById(R.id.schedulesList);
        focus = mMainView.findViewById(R.id.focus_schedule);

        // setup runs after inflation because it looks up the child grid fragment inside the
        // inflated layout.
        init();
        setup();

        return mMainView;
    }

    // Получение позиции на основе Id.
    private int getPosition(long id) {
        // Maps an item id to its adapter index by casting the grid adapter to DataObjectAdapter,
        // so it fails if another adapter type is installed.
        return ((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).getPosition(id);
    }

    /*
    Определяем сколько дней показано в конце списка
     */
    protected int hasDays() {
        // Without a grid view there is no list to inspect, so zero days are reported.
        VerticalGridView listView = verticalGridSupportFragment.getVerticalGridView();
        if (listView == null) return 0;

        int days = 0;
        // The cast assumes the adapter data array is a ScheduleContent array, which is what the
        // schedule loader passes to setData.
        ScheduleContent[] data = (ScheduleContent[]) ((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).getData();
        // Only the last four items are scanned, and the i >= 0 check covers shorter lists. For 6
        // items, indices 2 to 5 are checked; for 2 items, only 0 and 1. The result is therefore 0
        // to 4.
        for (int i = data.length - 4; i < data.length; i++) {
            if (i >= 0)
                if (data[i].newDay) days++;
        }
        return days;
    }


    /*
    Настройка списка
     */
    private void setup() {
        // The grid is the fragment declared in the layout under R.id.schedulesList; if it or its
        // grid view is missing, no listeners, spacing or padding are set.
        verticalGridSupportFragment = (EpgVerticalGrid) getChildFragmentManager()
                .findFragmentById(R.id.schedulesList);

        if (verticalGridSupportFragment != null && verticalGridSupportFragment.getVerticalGridView() != null) {

            // The selection listener moves the focus frame, updates the day title and list
            // offsets, and announces the item only when its row view actually has focus.
            verticalGridSupportFragment.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (!(item instanceof ScheduleContent)) {
                    return;
                }

                // Selections are ignored unless EpgPlayDialog is showing, so changes made while
                // the dialog is hidden do not move the frame or send events.
                if (!EpgPlayDialog.isShow) {
                    return;
                }

                if (itemViewHolder instanceof SchedulePresenter.ScheduleViewHolder) {
                    // The holder is kept so showSelect and the select_info and return_schedule
                    // events can toggle the row's selected look.
                    schedulePresenter = ((SchedulePresenter.ScheduleViewHolder) itemViewHolder);
                }

                ScheduleContent scheduleContent = (ScheduleContent) item;
                Log.i(TAG, "setOnItemViewSelectedListener:" + TimeFunc.dayFormatHuman2().format(scheduleContent.timestamp * 1000L));

                // The index is found from the item id instead of the holder, so it matches the
                // adapter data that focusPosition and hasDays read.
                int position = getPosition(scheduleContent.getId());
                focusPosition(position, scheduleContent);

                if (itemViewHolder != null) {

                    // The focus metric is sent only when the row really has focus and the page is
                    // play_epg_schedules, so a selection set in code does not count as a user
                    // focus.
                    if (itemViewHolder.view.isFocused() &&
                            "play_epg_schedules".equals(Metrics.getCurrentPage())) {
                        Metrics.event("focus_schedule", scheduleContent.getId());
                    }

                    currentScheduleContent = scheduleContent;

                    showTile(); // Обновляем дату просмотра

                    // The near-end branch covers the last four rows. With 20 items, position 17
                    // gives 21 > 20 and enters it, while position 16 gives 20 and takes the
                    // default branch.
                    if (position + 4 > verticalGridSupportFragment.getAdapter().size()) {
                        Log.i(TAG, "position end:  " + (verticalGridSupportFragment.getAdapter().size() - position));

                        // When one of the last four rows starts a new day, the list is shifted up
                        // by 28 scaled units so the extra day header fits near the bottom.
                        if (hasDays() > 0) {
                            Log.i(TAG, "hasDays:  " + hasDays());
                            schedulesList.setTranslationY(-GlobalVar.scaleVal(28));
                            verticalGridSupportFragment.getVerticalGridView().setPadding(0, GlobalVar.scaleVal(74), 0, GlobalVar.scaleVal(266));
                        } else {
                            verticalGridSupportFragment.getVerticalGridView().setPadding(0, GlobalVar.scaleVal(74), 0, GlobalVar.scaleVal(74 + 6));
                            schedulesList.setTranslationY(0);
                        }

                        verticalGridSupportFragment.getVerticalGridView().setPadding(0, GlobalVar.scaleVal(74), 0, GlobalVar.scaleVal(74));
                    } else {
                        // In the middle of the list, the same 28-unit shift is applied only when
                        // the selected item itself begins a new day.
                        if (currentScheduleContent.newDay) {
                            schedulesList.setTranslationY(-GlobalVar.scaleVal(28));
                        } else {
                            schedulesList.setTranslationY(-GlobalVar.scaleVal(0));
                        }
                        Log.i(TAG, "Scroll: default ");
                        verticalGridSupportFragment.getVerticalGridView().setPadding(0, GlobalVar.scaleVal(74), 0, GlobalVar.scaleVal(74 + 6));
                    }

                    // showSchedule sends select and view events, so it is called only for a
                    // focused row and not for a selection made while focus is elsewhere.
                    if (itemViewHolder.view.isFocused()) {
                        showSchedule(scheduleContent, itemViewHolder.view.isFocused());
                    }
                }
            });


            //  Нажатие на ЕРG
            verticalGridSupportFragment.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                // Clicks are broadcast globally as schedule_play; this fragment receives the event
                // in onEvent and runs schedulePlay 10 ms later.
                if (!(item instanceof ScheduleContent)) {
                    return;
                }

                if (EpgPlayDialog.isShow) {
                    ScheduleContent scheduleContent = (ScheduleContent) item;
                    Metrics.event("click_schedule", scheduleContent.getId());

                    GlobalVar.GlobalVars().action("schedule_play", scheduleContent.getId(), scheduleContent);
                }
            });

            // Настраиваем отступы списка ЕРG
            verticalGridSupportFragment.getVerticalGridView().setVerticalSpacing(GlobalVar.scaleVal(8));
            // The grid gets 74 scaled units of top and bottom padding and is centered vertically;
            // the layout params cast assumes the grid sits in a FrameLayout.
            verticalGridSupportFragment.getVerticalGridView().setPadding(0, GlobalVar.scaleVal(74), 0, GlobalVar.scaleVal(74));
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) verticalGridSupportFragment.getVerticalGridView().getLayoutParams();
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            verticalGridSupportFragment.getVerticalGridView().setLayoutParams(layoutParams);
        }
    }


    /**
     * Picks the item on air now, or else the last item that has started, and focuses it. With
     * items at 10:00–11:00 and 11:00–12:00 and the time 11:30, the first has started but ended, so
     * the loop moves on; the second has started and not ended, so it is chosen. If nothing has
     * started yet, a currentScheduleContent kept from earlier is focused and true is still
     * returned.
     */
    public boolean focusSchedule() {
        // Устанавливаем позицию на текущей EPG на основе даты
        DataObjectAdapter adapter = (DataObjectAdapter) verticalGridSupportFragment.getAdapter();
        if (adapter != null && adapter.getData() instanceof ScheduleContent[]) {
            ScheduleContent[] epg = (ScheduleContent[]) adapter.getData();
            // Seconds are used because item timestamps are in seconds, as the timestamp * 1000L
            // conversion in the selection listener shows.
            long time = System.currentTimeMillis() / 1000;
            if (epg == null) return false;

            for (ScheduleContent e : epg) {
                if (ScheduleContent.isCurrent(e)) {  // Текущий Eрg
                    currentScheduleContent = e;
                    break;
                } else if (e.timestamp <= time) {  // Передача уже началась
                    currentScheduleContent = e;

                    if (e.etm() >= time) { // EPG соотвецвует дате
                        currentScheduleContent = e;
                        break;
                    }
                }
            }

            // A false result makes show_schedule drop the cached channel and reload, so returning
            // true is what keeps the loaded list.
            if (currentScheduleContent != null) {  // Фокусируем на контен
                focusSchedule(currentScheduleContent);
                return true;
            }
        }
        return false;

    }


    /*
        Устанавливаем фокус на контенте.
     */
    protected void focusSchedule(ScheduleContent scheduleContent) {
        // Focuses one item: it records its index, announces it through showSchedule, then moves
        // grid focus and selection to it.
        DataObjectAdapter adapter = (DataObjectAdapter) verticalGridSupportFragment.getAdapter();
        if (adapter == null) return;

        position = adapter.getPosition(scheduleContent.getId()); // Получаем позиция контента
        // showSchedule runs before the grid is focused, so clear_schedule and select_schedule go
        // out even when the grid view no longer exists.
        showSchedule(scheduleContent, true); // Отображаем график

        if (verticalGridSupportFragment.getVerticalGridView() == null) {
            return;
        }

        VerticalGridView verticalGrid = verticalGridSupportFragment.getVerticalGridView();
        if (verticalGrid != null) {
            try {
                // The grid takes focus first and then selects the index; a view holder exists only
                // if that row is already laid out, so focusing the row view itself can be skipped
                // for off-screen rows.
                verticalGrid.requestFocus();
                verticalGrid.setSelectedPosition(position);

                RecyclerView.ViewHolder holder = verticalGrid.findViewHolderForAdapterPosition(position);
                if (holder != null && holder.itemView != null) {
                    holder.itemView.requestFocus();
                }

            } catch (NullPointerException e) {
                // A null dereference while focusing is printed and ignored, leaving the selection
                // as it was.
                e.printStackTrace();
            }
        }
    }

    /**
     * Holder of the most recently selected schedule row, set by the selection listener; it stays
     * null until the first selection.
     */
    protected SchedulePresenter.ScheduleViewHolder schedulePresenter;

    /**
     * Switches the selected look of the last selected row on or off; nothing happens before any
     * row has been selected.
     */
    public void showSelect(boolean visible) {
        Log.i(TAG, "showSelect: " + schedulePresenter + "id:" + currentScheduleContent + " state: " + visible);
        Log.i(TAG, "showSelect name: " + (currentScheduleContent != null ? currentScheduleContent.name() : currentScheduleContent));

        if (schedulePresenter != null) {
            schedulePresenter.selected(visible);
        }
    }

    @Override
    protected void onEvent(String event, long id, Intent intent) {
        super.onEvent(event, id, intent);

        switch (event) {
            // Changing category forgets the channel so the next show_schedule call reloads, and
            // hides the list.
            case "show_category":
            case "select_category":
                currentChannel = null;
                schedulesList.setVisibility(View.GONE);
                break;

            case "focus_schedule":
                // A focus request is ignored while the list is hidden, for example after a
                // category change.
                if (schedulesList.getVisibility() == View.GONE) return;

                // The request is honored only when the event id matches the loaded channel; for
                // any other channel it is just logged.
                if (currentChannel != null && currentChannel.getId() == id) {
                    ChannelList channelList = (ChannelList) intent.getSerializableExtra("obj");
                    Log.i(TAG, "focus_schedule: " + currentChannel.getId());
                    verticalGridSupportFragment.getVerticalGridView().requestFocus();

                    // Passing focus true lets show_schedule reuse the loaded adapter and call
                    // focusSchedule, or reload when that fails.
                    show_schedule(channelList, true);

                    if (currentScheduleContent != null) {
                        if (!"play_epg_schedules".equals(Metrics.getCurrentPage())) {
                            Metrics.page("play_epg_schedules", currentChannel.getId());
                        }

                        // After focusing, the selected item is broadcast both as a selection and
                        // as the item to show in the info view.
                        action("select_schedule", currentScheduleContent.getId(), currentScheduleContent);
                        action("schedule_view", currentScheduleContent.getId(), currentScheduleContent);
                    }
                } else {
                    Log.i(TAG, "currentChannel:" + (currentChannel == null ? "null" : currentChannel.name));
                }
                break;


            // Back from the info view: the row's selected look is cleared, the item carried in the
            // intent becomes current, and its index is selected without scroll animation.
            case "return_schedule":
                if (schedulePresenter != null) {
                    schedulePresenter.selected(false);
                }
                currentScheduleContent = (ScheduleContent) intent.getSerializableExtra("obj");
                // The back metric is sent only when the info page was the current page, so it is
                // not sent twice.
                if (currentChannel != null && "play_epg_info".equals(Metrics.getCurrentPage())) {
                    Metrics.back("play_epg_schedules", currentChannel.getId());
                }

                verticalGridSupportFragment.getVerticalGridView().requestFocus();
                if (currentScheduleContent != null) {
                    position = ((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).getPosition(currentScheduleContent.getId());
                    verticalGridSupportFragment.setSelectedPositionQuick(position);
                }
                break;

            case "select_schedule":

                break;

            // The short post lets the current event dispatch finish before playback starts.
            case "schedule_play":
                ScheduleContent schedule = (ScheduleContent) intent.getSerializableExtra("obj");
                Handler handler = new Handler();
                handler.postDelayed(() -> schedulePlay(schedule), 10);
                break;

            case "select_info":
                if (schedulePresenter != null) schedulePresenter.selected(true);  // Показываем контент
                break;

            case "current_schedule":
                // Rebinding all rows refreshes their presentation, for example which item is
                // marked as current.
                DataObjectAdapter adaper = (DataObjectAdapter) verticalGridSupportFragment.getAdapter();
                if (adaper != null) {
                    adaper.notifyChangedData();
                }
                break;

            case "clear_channel":
                ChannelList channel = (ChannelList) intent.getSerializableExtra("obj");
                Log.i(TAG, "clear_channel:" + (channel == null ? "null" : channel.getId() + " name:" + channel.name));
                // The schedule is kept when the event names the loaded channel or carries no
                // channel while one is loaded. With channel 5 loaded, clear_channel for 5 does
                // nothing, while one for 7 hides the list.
                if (currentChannel != null && (channel == null || currentChannel.getId() == channel.getId())) {
                    break;
                }

                schedulesList.setVisibility(View.GONE);
                emptyEpg.setVisibility(View.VISIBLE);

                // Only the selection is forgotten; currentChannel is kept, so show_schedule for
                // the same channel takes the reuse path.
                currentScheduleContent = null;
                position = -1;
                break;

            case "update_schedule":
                break;
            case "update_channel_epg":
                // Nulling currentChannel before calling show_schedule skips both the isLoading
                // check and the reuse branch, which forces a fresh load; focus is requested only
                // if the frame is fully visible.
                if (currentChannel != null && currentChannel.getId() == id) {
                    ChannelList channelList = (ChannelList) intent.getSerializableExtra("obj");
                    currentChannel = null;
                    show_schedule(channelList, focus.getAlpha() == 1);
                }
                break;

            case "hide_epg":
                break;

            case "show_schedule":
                channel = (ChannelList) intent.getSerializableExtra("obj");

                // A request for the loaded channel, or one with no channel while a schedule is
                // loaded, only logs; any other channel reveals the list and goes through
                // show_schedule.
                if (currentChannel != null && (channel == null || channel.getId() == currentChannel.getId())) {
                    Log.i(TAG, "=>show_schedule:" + (channel == null ? "null" : channel.getId() + " name:" + channel.name));
                } else {
                    Log.i(TAG, "show_schedule load:" + (channel == null ? "null" : channel.getId() + " name:" + channel.name));
                    schedulesList.setVisibility(View.VISIBLE);
                    emptyEpg.setVisibility(View.GONE);

                    show_schedule(channel);
                }
                break;

            case "epg_will_hide":
                break;
        }
    }

    /*
    Запуск контента.
     */
    private void schedulePlay(final ScheduleContent scheduleContent) {
        // A second call during a start is dropped; scheduleContent itself is checked further down.
        if (isStarting) return;
        isStarting = true;

        if (scheduleContent != null) {
            // Items that isAvailablePay rejects clear the guard and return without starting
            // playback.
            if (!scheduleContent.isAvailablePay()) {
                isStarting = false;
                return;
            }

            WillPlay.set(true);
            // The guard is cleared and keys are unblocked after 10 ms, so the guard only blocks
            // calls that arrive within that short window or before the status callback's 500 ms
            // reset.
            new Handler().postDelayed(() -> {
                isStarting = false;
                WinTools.blockKeyEvents(false);
            }, 10);

            scheduleContent.startPlayBack(status -> {
                switch (status) {
                    // For adult content a PIN dialog opens after 100 ms; on success the access
                    // time is recorded and schedulePlay runs again from the start, while cancel
                    // blocks keys for 100 ms.
                    case age: // Запрос доступа для взрослого контента
                        new Handler().postDelayed(() -> ParentControl.parentControlCheck(true, "schedule_password_dialog",
                                WinTools.getContext().getString(R.string.age_access),
                                WinTools.getContext().getString(R.string.pincode_access_channel_description),
                                new ParentControlCallback() {
                                    @Override
                                    public void success() {
                                        AgeTime.setAccessTime();
                                        schedulePlay(scheduleContent);    // Запускаем просмотр
                                    }

                                    @Override
                                    public void cancel() {
                                        WinTools.blockKeyEvents(true);
                                        new Handler().postDelayed(() -> {
                                            WinTools.blockKeyEvents(false);
                                        }, 100);
                                    }
                                }), 100);
                        break;

                    // On success the start source is marked as EPG, the EPG is told to hide, and
                    // the learning screen is started 100 ms later.
                    case ok: // Все нормально
                        WillPlay.set(true);

                        PlayStartStatus.setStatus(PlayStartStatus.epg);
                        action("hide_epg", 0);

                        Handler handler = new Handler();
                        handler.postDelayed(() -> {
                            LearningScreenDialog.start();
                        }, 100);
                        break;
                    // The pay dialog opens only when an activity exists and payment is enabled; it
                    // is given the loaded channel and the item's start time.
                    case access: //Окно установки доступа
                        if (WinTools.getActivity() != null && Users.payAvailable) {
                            PayDialog dialog = new PayDialog(WinTools.getActivity());
                            dialog.setChannelList(currentChannel, scheduleContent.timestamp);
                            dialog.setShowContent(true);
                            dialog.show();
                            // On dismiss, visibility and focus are restored. A cancel goes back to
                            // the schedule page unless it is already current, and any other
                            // dismiss retries playback.
                            dialog.setOnDismissListener(dialog1 -> {
                                action("all_property_visible", 1);
                                action("focus_show", 1);

                                if (dialog.isCancel()) {
                                    if (!"play_epg_schedules".equals(Metrics.getCurrentPage())) {
                                        Metrics.back("play_epg_schedules");
                                    }
                                } else {
                                    schedulePlay(scheduleContent);
                                }
                            });
                        }
                        break;
                    case error: // Ошибка
                        // The last channel error message is shown if there is one; otherwise the
                        // default playback-URL error text is used.
                        String message = ChannelList.getLastErrorMessage() == null ? WinTools.getString(R.string.error_playback_url) : ChannelList.getLastErrorMessage();
                        if (currentChannel != null) {
                            Metrics.page("playback_schedule_load_error", currentChannel.getId());
                        }

                        if (WinTools.CurrentActivity() != null) {
                            // Both alert buttons refocus the failed item and report the schedule
                            // page again, so closing the alert either way returns to the same list
                            // state.
                            BaseDialog.alert(
                                    WinTools.getContext().getString(R.string.error_playback_title),
                                    message,
                                    WinTools.getString(R.string.button_close),
                                    new BaseDialog.ConfirmAction() {
                                        @Override
                                        public void onAccept() {
                                            focusSchedule(scheduleContent);
                                            if (currentChannel != null) {
                                                Metrics.page("play_epg_schedules", currentChannel.getId());
                                            }
                                        }

                                        @Override
                                        public void onCancel() {
                                            focusSchedule(scheduleContent);
                                            if (currentChannel != null) {
                                                Metrics.page("play_epg_schedules", currentChannel.getId());
                                            }
                                        }
                                    }).show();
                        }
                        break;
                }

                // After any status the guard is cleared 500 ms later, which also covers statuses
                // that opened a dialog.
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    isStarting = false;
                }, 500);
            });
        } else {
            isStarting = false;
        }
    }


    /*
    Отображает дату просмотра
     */
    private void showTile() {
        // A hidden focus frame leaves the title unchanged.
        if (focus.getAlpha() == 0) return;

        if (verticalGridSupportFragment == null) return;
        if (verticalGridSupportFragment.getVerticalGridView() == null) return;

        DataObjectAdapter adapter = (DataObjectAdapter) verticalGridSupportFragment.getAdapter();
        DataObject[] data = adapter.getData();

        // The title shows the day of the topmost visible row, since the frame stays in the fourth
        // slot while the list scrolls, as focusPosition's fixed offset shows.
        int position = verticalGridSupportFragment.getVerticalGridView().getSelectedPosition();

        if (data.length > 0) {
            ScheduleContent scheduleContent = (data[0] instanceof ScheduleContent) ? (ScheduleContent) data[0] : null;

            // Near the end the list stops scrolling, so the top row is fixed. With 20 items,
            // hasDays 1 and position 17, 17 + 4 - 1 = 20 >= 20 gives row 20 - 7 + 1 = 14; a
            // negative row is clamped to 0.
            if ((position + 4 - hasDays()) >= data.length) {
                int row = data.length - 7 + hasDays();
                Log.i(TAG, "row: " + row + " position: " + position + " len: " + data.length);

                DataObject rowObject = data[row < 0 ? 0 : row];
                if (rowObject instanceof ScheduleContent) {
                    scheduleContent = (ScheduleContent) rowObject;
                }
            } else if (position >= 4) {
                // In the middle the top row is three above the selection, so position 10 shows the
                // day of item 7; positions below 4 keep item 0.
                scheduleContent = (ScheduleContent) data[position - 3];
            }

            if (scheduleContent == null) {
                this.title.setText("");
            } else {
                this.title.setText(scheduleContent.humanDay());
            }
        } else {
            this.title.setText("");
        }
    }

    /*
    Отображаем фокус на контенте.
     */
    private void showSchedule(ScheduleContent scheduleContent, boolean focus) {
        // Records the item and its index, refreshes the day title and, when focused, broadcasts
        // the selection.
        currentScheduleContent = scheduleContent;
        if (verticalGridSupportFragment.getAdapter() != null) {
            position = ((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).getPosition(scheduleContent.getId());
        }

        showTile(); //  Загрузка текста даты

        if (focus) {
            // clear_schedule is sent before select_schedule so receivers reset before the new item
            // is selected.
            action("clear_schedule", scheduleContent.getId());
            action("select_schedule", scheduleContent.getId());
        }

        if (focus) {
            //Обновляет инфу на серфинге.
            Handler handler = new Handler();
            // The info view is updated only if the same item is still current after 500 ms, so
            // fast scrolling sends no schedule_view for the rows it passes.
            handler.postDelayed(() -> {
                if (currentScheduleContent != null && scheduleContent.getId() == currentScheduleContent.getId()) {
                    action("schedule_view", currentScheduleContent.getId(), scheduleContent);
                }
            }, 500);
        }
    }

    /*
    Отображаем список EPG и сбрать фокус.
     */
    public void show_schedule(ChannelList channelList) {
        // Отображаем EPG
        action("show_schedule_channel", channelList.getId(), channelList);

        // Загрузка контента завершена фокусируем на текущем контенте
        if (currentChannel != null && currentChannel.getId() == channelList.getId()) {
            Log.i(TAG, "current channel: " + currentChannel.name);
            schedulesList.setVisibility(View.VISIBLE);
            emptyEpg.setVisibility(View.GONE);

            scrollToFocus((ScheduleContent[]) ((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).getData());
        } else {
            schedulesList.setVisibility(View.GONE);
            Log.i(TAG, "show_schedule: " + channelList.name);

            // Отображаем процесс загрузки
            emptyEpg.setText(R.string.loading_epg);
            emptyEpg.setVisibility(View.VISIBLE);

            // This path loads without focus; focus is requested separately, for example through
            // the focus_schedule event.
            show_schedule(channelList, false);
        }
    }


    public void show_schedule(ChannelList channelList, boolean focus) {
        // A null channel is ignored, and a second request for a channel already being loaded is
        // dropped.
        if (channelList == null) return;
        if (isLoading && currentChannel != null && currentChannel.getId() == channelList.getId())
            return;  // Идет загрузка выходим

        if (focus) {
            if (!"play_epg_schedules".equals(Metrics.getCurrentPage())) {
                Metrics.page("play_epg_schedules", channelList.getId());
            }
        }

        // Канал тот и exit()
        if (currentChannel != null &&
                currentChannel.getId() == channelList.getId() && channelList.exit()) {
            // The loaded adapter is reused only when the channel matches and channelList.exit()
            // returns true; if no adapter exists yet, a load starts instead.
            DataObjectAdapter adapter = (DataObjectAdapter) verticalGridSupportFragment.getAdapter();
            if (adapter != null) {
                schedulesList.setVisibility(View.VISIBLE);
                emptyEpg.setVisibility(View.GONE);

                if (focus) { // Фокусируем на контенте
                    verticalGridSupportFragment.getVerticalGridView().requestFocus();
                    // If no item could be focused, the cached channel is dropped and the call
                    // repeats with focus, which now takes the load path below.
                    if (!focusSchedule()) {
                        currentChannel = null;
                        show_schedule(channelList, true);
                    }
                } else {
                    // Поиск текущей позиции по времени
                    scrollToFocus((ScheduleContent[]) adapter.getData());
                }
                return;
            }
        }

        // A load sets isLoading and the channel before the request, so key handling and repeat
        // requests see it at once; the loading text set by the caller stays visible.
        isLoading = true;
        currentChannel = channelList;
        channelTitle.setText(channelList.name);

        // Отображаем прогресс.
        emptyEpg.setVisibility(View.VISIBLE);

        // A fresh empty adapter replaces the old one, so the previous channel's rows disappear
        // before new data arrives.
        DataObjectAdapter adapter = new DataObjectAdapter(EpgCardPresenterSelector.getPresenter());
        verticalGridSupportFragment.setAdapter(adapter);

        currentChannel.scheduleContentAll(new ScheduleContent.Loader() {
            @Override
            public void onLoad(ScheduleContent[] info) {
                // Results that arrive after the user switched channel are discarded, and isLoading
                // is still cleared below.
                if (currentChannel != null && currentChannel.getId() == channelList.getId()) {
                    // The focus flag is passed on to setData along with the items.
                    adapter.setData(info, focus);

                    if (info.length == 0) {
                        emptyEpg.setText(R.string.empty_epg);
                        emptyEpg.setVisibility(View.VISIBLE);
                    } else {
                        emptyEpg.setVisibility(View.GONE);
                        schedulesList.setVisibility(View.VISIBLE);

                        // Скролим до текущего контента.
                        scrollToFocus(info);

                        if (focus) {
                            // Focusing waits 100 ms so the grid can lay out the new rows before
                            // focusSchedule looks up their view holders.
                            new Handler().postDelayed(() -> focusSchedule(), 100);
                        }
                    }
                }

                isLoading = false;
            }

            @Override
            public void onError(int r, Message response) {
                // On failure the empty message is set, the error is passed to the global error
                // handler, and the adapter is emptied.
                emptyEpg.setText(R.string.empty_epg);
                GlobalVar.GlobalVars().error(response, 4);
                isLoading = false;
                ((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).setData(new DataObject[0]);
            }
        });
    }


    /**
     * Selects, without animation, the item on air now or else the last started one. With items at
     * 9:00, 10:00 and 11:00, each an hour long, and the time 10:20, index 1 is chosen; at 13:00
     * every item has ended, so index 2 is chosen. If none has started, index 0 is selected while
     * currentScheduleContent keeps its earlier value.
     */
    protected void scrollToFocus(ScheduleContent[] epg) {
        long time = System.currentTimeMillis() / 1000;
        int focus = 0; // Текущая передача, иначе последняя начавшаяся


        int i = 0;
        for (ScheduleContent e : epg) {
            if (e.timestamp <= time) {
                currentScheduleContent = e;
                focus = i;
                if (e.etm() >= time) {
                    break;
                }
            }
            i++;
        }

        // The info view is told about the item only while this fragment's view is visible.
        if (currentScheduleContent != null && mMainView.getVisibility() == View.VISIBLE) {
            action("schedule_view", currentScheduleContent.getId(), currentScheduleContent);
        }

        verticalGridSupportFragment.setSelectedPositionQuick(focus);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean click = false;
        boolean _super = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // While a schedule loads every key press is consumed, so no navigation acts on a
            // half-filled list.
            if (isLoading) return true;

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // The icon is hidden before moving up, except on the first row where the
                    // selection cannot move; focusPosition shows it again for the new row.
                    if (position > 0) {
                        iconView.animate().cancel();
                        iconView.setAlpha(0.0f);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // The same applies going down, except on the last row.
                    if (position < verticalGridSupportFragment.getAdapter().size() - 1) {
                        iconView.animate().cancel();
                        iconView.setAlpha(0.0f);
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    Log.i(TAG, "return_channel");
                    // DPAD left hands focus back to the channel list, with the loaded channel or
                    // id 0 if none is loaded.
                    if (currentChannel != null) {
                        GlobalVar.GlobalVars().action("return_channel", currentChannel.getId(), currentChannel);
                    } else {
                        GlobalVar.GlobalVars().action("return_channel", 0);
                    }
                    click = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // DPAD right opens the info view for the current item; both horizontal keys
                    // are consumed even when nothing is selected.
                    if (currentScheduleContent != null) {
                        action("select_info", currentScheduleContent.getId(), currentScheduleContent);
                    }
                    click = true;
                    break;
            }
        }


        // Keys not handled here, and all key-up events, go to the base class.
        if (!click) _super = super.dispatchKeyEvent(event);
        return click || _super;
    }


    /**
     * Fades the frame over 150 ms, then after 50 ms fills the day title or clears it.
     */
    public void focusVisible(boolean visible) {
        focus.animate().alpha(visible ? 1 : 0).setDuration(150L).start();
        new Handler().postDelayed(() -> {
            if (visible) {
                showTile();
            } else {
                title.setText("");
            }
        }, 50);
    }


    /**
     * Unscaled row pitch used to place the frame; every offset is scaled with GlobalVar.scaleVal
     * when the frame is moved.
     */
    final int itemHeight = 82;

    /**
     * Extra frame offset for day headers near the end: it is 0 when no grid exists or no new day
     * appears in the last four rows, otherwise 56 per header. With 20 items and hasDays 1, indices
     * 16 up to pos are scanned.
     */
    protected int getPos(int pos) {
        VerticalGridView listView = verticalGridSupportFragment.getVerticalGridView();
        if (listView == null) return 0;

        if (hasDays() == 0) return 0;

        DataObjectAdapter adapter = (DataObjectAdapter) verticalGridSupportFragment.getAdapter();

        ScheduleContent[] data = (ScheduleContent[]) adapter.getData();

        int daysHeight = 0;
        for (int i = adapter.size() - 4 + hasDays() - 1; i <= pos; i++) {
            if (data[i].newDay) {
                Log.i(TAG, "Add: " + i);
                daysHeight += 56;
            }
        }
        Log.i(TAG, "daysHeight: " + daysHeight);
        return daysHeight;
    }

    /**
     * Moves the focus frame to the row at position and sets the play or restart icon for the item.
     */
    protected void focusPosition(int position, ScheduleContent scheduleContent) {

        int target = 0;
        if (verticalGridSupportFragment.getVerticalGridView().getAdapter() != null) {
            // At the top the list does not scroll, so the frame moves row by row: position 2 gives
            // 2 * 82 + 74 - 4 = 234.
            if (position < 4) {
                target = position * itemHeight + 74;
                target -= 4;
                ScheduleContent[] data = (ScheduleContent[]) ((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).getData();

                // Смещаем фокус на дату контента в начале списка
                if (position < 3) {
                    // Day headers above the selection push it down. For position 1 a header on
                    // item 1 adds 32; for position 2 a header on item 1 adds 52 and one on item 2
                    // adds 32, so both give 234 + 84 = 318.
                    for (int i = 1; i <= position; i++) {
                        if (data[i].newDay) {
                            if (position == 1) {
                                target += 32;
                            }
                            if (position == 2) {
                                if (i == 2) target += 32;
                                if (i == 1) target += 52;
                            }
                        }
                    }
                }

            } else {
                // Near the end the frame moves again because the list stops scrolling. With 20
                // items, hasDays 1 and position 17, row = 7 - 1 - 20 + 17 = 3, giving 3 * 82 + 74
                // = 320 plus header offsets; position 18 gives row 4 and 402.
                if ((position + 4 - hasDays()) >= verticalGridSupportFragment.getVerticalGridView().getAdapter().getItemCount()) {
                    int row = 7 - hasDays() - verticalGridSupportFragment.getVerticalGridView().getAdapter().getItemCount() + position;
                    Log.i(TAG, "row: " + row);
                    target = row * itemHeight + 74;
                    target += getPos(position);
                } else {
                    // In the middle the frame stays at 320, the fourth slot (3 * 82 + 74), and the
                    // list scrolls under it.
                    target = 320;
                }
            }
        } else {
            target = 320;
        }

        Log.i(TAG, "top:" + target + " position: " + position + " total: " + verticalGridSupportFragment.getVerticalGridView().getAdapter().getItemCount());
        focus.animate().translationY(GlobalVar.scaleVal(target)).setDuration(150L).start();

        long time = System.currentTimeMillis() / 1000;
        // An item on air gets the restart icon and a started item gets the play icon, each only if
        // the channel is not NotAvailable at the item's start; the icon fades in over 500 ms after
        // 200 ms.
        if (scheduleContent.timestamp <= time && scheduleContent.etm() >= time) {
            if (currentChannel != null && !currentChannel.NotAvailable(scheduleContent.timestamp)) {
                new Handler().postDelayed(() -> iconView.animate().alpha(1).setDuration(500).start(), 200);
                if (getContext() != null) {
                    iconView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.restart_icon));
                }
            }
        } else if ((scheduleContent.timestamp < time)) {
            if (currentChannel != null && !currentChannel.NotAvailable(scheduleContent.timestamp)) {
                new Handler().postDelayed(() -> iconView.animate().alpha(1).setDuration(500).start(), 200);
                if (getContext() != null) {
                    iconView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.play_icon));
                }
            }
        } else {
            // Future items clear the icon at once, so no stale icon stays next to them.
            iconView.setAlpha(0.0f);
            iconView.setImageDrawable(null);
        }
    }
}
