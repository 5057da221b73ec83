/*
 * Shows one channel's programme schedule as a vertical list of day headers and schedule entries,
 * and reacts to app-wide events delivered through onEvent. A "show_schedule" event builds day
 * placeholders from the channel's archive depth and loads schedule days through the channel.
 * show_schedule_day_inner then merges every loaded day into one flat list, gives it to the grid
 * adapter and selects the airing or requested entry. Focusing an entry goes through schedule_focus
 * and update_schedule_focus, which load a day when two day headers sit next to each other, because
 * that means the day between them has no entries yet. The flags show_schedule_day,
 * show_schedule_day_inner, update_schedule_focus and isLoading keep loads from overlapping and
 * block keys while the list is rebuilt.
 */
package ag.a24h.epg.atv;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.DayArchive;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.epg.EpgDialog;
import ag.a24h.epg.dialog.ScheduleStartDialog;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class AtvEpgScheduleFragment extends Base24hFragment {

    private static final String TAG = "AtvEpgScheduleFragment";
    /**
     * Child grid fragment looked up by the dayList id in setup; stays null if that fragment is
     * absent, in which case no listeners are attached.
     */
    private VerticalGrid verticalGrid;
    /**
     * The emptyEpg text shows both the loading and the empty message; the epg_select_channel case
     * also reads its visibility to tell whether a list is on screen.
     */
    private TextView mTitle;
    private TextView mDate;
    /**
     * Entry currently in focus, compared by id to skip repeated selections; cleared when a new
     * schedule is prepared or the channel is reselected.
     */
    private Schedule mSchedule;
    private Channel mChannelCurrent;
    /**
     * Selection events are forwarded only while this is true; focusItem and archive channel
     * selection set it, and the left key and show/hide epg events clear it.
     */
    private boolean isFocus = false;
    private Categorie mCatalogCurrent;

    /**
     * Time of the last return_channel raised by the left key, so that event fires at most once per
     * second.
     */
    private long start_show_time = 0;
    /**
     * True for 50 ms after new list data is set; every key-down in that window is swallowed.
     */
    private boolean isLoading = false;
    /**
     * Time of the last accepted up or down press, used to throttle both keys by
     * EpgDialog.TimeDelay.
     */
    private long lastTimePress = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is kept in mMainView because onEvent later shows and hides the whole fragment
        // through it.
        mMainView = inflater.inflate(R.layout.fragment_atv_epg_schedule, container, false);

        init();

        mTitle = (TextView) mMainView.findViewById(R.id.emptyEpg);

        mDate = (TextView) mMainView.findViewById(R.id.current_date);
        // Runs after inflation because it finds the child grid fragment by id inside this layout.
        setup();

        return mMainView;
    }

    private void setup() {

        verticalGrid = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.dayList);

        if (verticalGrid != null) {
            verticalGrid.setOnItemViewSelectedListener((itemViewHolder, o, rowViewHolder, row) -> {

                // Day header rows (DayArchive) are also selectable items, but only Schedule rows
                // are acted on.
                if (!(o instanceof Schedule)) return;

                if (isFocus) {
                    Schedule s = (Schedule) o;
                    // Schedule timestamps are in seconds, so they are multiplied by 1000 for the
                    // millisecond-based formatters.
                    Log.i(TAG, "setOnItemViewSelectedListener:" + TimeFunc.dayFormatHuman2().format(s.timestamp * 1000L));
                    mDate.setText(TimeFunc.dayHumanFormat().format(s.timestamp * 1000L));
                    if (!itemViewHolder.view.isFocused())
                        itemViewHolder.view.requestFocus();
                    // Raises select_schedule with the entry; onEvent's select_schedule case is
                    // what updates mSchedule and may load neighbouring days.
                    action("select_schedule", s.getId(), s);
                }
            });

            verticalGrid.setOnItemViewClickedListener((itemViewHolder, o, rowViewHolder, row) -> {
                // Clicks go through the global dispatcher as schedule_play, which onEvent turns
                // into schedule_play(Schedule) for Schedule rows.
                GlobalVar.GlobalVars().action("schedule_play", ((DataObject) o).getId(), (DataObject) o);
            });
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean return_main = false;

        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {

            // While the adapter is being refilled, every key-down is consumed so navigation cannot
            // act on half-bound rows.
            if (isLoading)
                return true;

            switch (event.getKeyCode()) {

                case KeyEvent.KEYCODE_DPAD_DOWN:
                        // A press arriving sooner than EpgDialog.TimeDelay ms after the last
                        // accepted one is swallowed and does not move the timer.
                        if (System.currentTimeMillis() - lastTimePress < EpgDialog.TimeDelay)
                            return true;
                        lastTimePress = System.currentTimeMillis();
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    if (System.currentTimeMillis() - lastTimePress < EpgDialog.TimeDelay)
                        return true;
                    lastTimePress = System.currentTimeMillis();
                    // While a loaded day is being merged, the up key is consumed.
                    if (show_schedule_day_inner)
                        return true;
                    // вверх обрабатывает список, только если текущая передача не первая
                    return_main = true;
                    // Counts only Schedule rows up to the focused one. For [header, s1, s2] with
                    // s2 focused, n reaches 2, so return_main becomes false and the grid moves up.
                    // With s1 focused, n is 1 and the key stays consumed. If mSchedule is null or
                    // not in the list, it also stays consumed.
                    if (verticalGrid.getAdapter() != null) {

                        DataObject[] schedules = ((DataObjectAdapter) verticalGrid.getAdapter()).getData();
                        if (schedules != null && schedules.length > 0) {
                            int n = 0;
                            for (DataObject s : schedules) {
                                if (s instanceof Schedule) {
                                    n++;
                                    if (mSchedule != null && ((Schedule) s).id.equals(mSchedule.id)) {
                                        if (n > 1) {
                                            return_main = false;
                                            break;
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // The left key is always consumed but sends return_channel at most once per
                    // second; mChannelCurrent must be set by then.
                    if (System.currentTimeMillis() - start_show_time > 1000L) {
                        start_show_time = System.currentTimeMillis();
                        isFocus = false;
                        Log.i(TAG, "return_channel");
                        GlobalVar.GlobalVars().action("return_channel", mChannelCurrent.getId());
                    }
                    return_main = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // The right key opens info for the focused entry by its schedule id and is
                    // always consumed.
                    if (mSchedule != null) {
                        action("select_info", mSchedule.getScheduleId(), mSchedule);
                    }
                    return_main = true;
                    break;

            }
        }
        return return_main || super.dispatchKeyEvent(event);
    }

    /**
     * Empties the list and clears mSchedule before a new channel loads; resetting
     * update_schedule_focus lets the next selection start a load again.
     */
    private void show_schedule_prepare() {
        if (verticalGrid.getAdapter() == null) return;

        Log.i(TAG, "show_schedule_prepare:setData");

        mSchedule = null;
        ((DataObjectAdapter) verticalGrid.getAdapter()).setData(null);
        update_schedule_focus = false;

        // The loading text replaces the grid only after 100 ms, not in the same pass as the data
        // reset.
        new Handler().postDelayed(() -> {
            verticalGrid.getVerticalGridView().setVisibility(View.GONE);
            mTitle.setText(R.string.loading_epg);
            mTitle.setVisibility(View.VISIBLE);
        }, 100L);
    }


    @Override
    protected void onEvent(String event, long id, Intent data) {

        super.onEvent(event, id, data);

        switch (event) {

            case "show_schedule_prepare":
                Log.i(TAG, "show_schedule_prepare");
                mMainView.setVisibility(View.VISIBLE);
                show_schedule_prepare();
                break;
            case "show_schedule":
                mMainView.setVisibility(View.VISIBLE);
                Channel channel = (Channel) data.getSerializableExtra("obj");
                // Clears the pending-load guard so show_schedule_day, called once yesterday loads,
                // is not skipped.
                show_schedule_day = false;
                show_schedule(channel);
                break;
            case "show_epg":
            case "hide_epg":
                // Leaving or re-entering the guide drops focus and any pending-load guard.
                isFocus = false;
                show_schedule_day = false;
                break;

            case "select_schedule":
                show_schedule_day = false;
                Log.i(TAG, "select_schedule:" + id);
                DataObject obj = (DataObject) data.getSerializableExtra("obj");
                // A select for the entry already held in mSchedule is ignored, so repeated
                // selection callbacks do not reload days.
                if (obj instanceof Schedule && (mSchedule == null || !((Schedule) obj).id.equals(mSchedule.id))) {
                    Schedule schedule = (Schedule) obj;
                    schedule_focus_notify(schedule);
                    update_schedule_focus(schedule);

                    // The quick channel overlay is hidden only when the selected entry belongs to
                    // the channel shown here.
                    if (mChannelCurrent != null && mChannelCurrent.id == schedule.channel_id)
                        action("hide_channel_quick", mChannelCurrent.getId());
                }
                break;

            case "schedule_play":
                DataObject schedule = (DataObject) data.getSerializableExtra("obj");
                if (schedule instanceof Schedule)
                    schedule_play((Schedule) schedule);
                break;
            case "return_schedule":
                // Matching is by program id, not schedule id, and only against the entry currently
                // in focus.
                if (mSchedule != null && mSchedule.program != null && mSchedule.program.getId() == id)
                    return_schedule(mSchedule);
                break;

            case "hide_category":
                hide_category(id);
                break;

            case "show_category":
            case "categorie_focus":
                Log.i(TAG, "categorie_focus");
                mMainView.setVisibility(View.GONE);
                break;

            case "epg_select_channel":
                Log.i(TAG, "epg_select_channel:" + mTitle.getVisibility());
                // A visible title means loading or an empty EPG, so there is no list to focus.
                if (mTitle.getVisibility() == View.VISIBLE) return;
                // Only a reselect of the channel already shown, with a built list, refocuses the
                // list.
                if (mChannelCurrent == null || id != mChannelCurrent.getId()) return;
                if (dayArchive == null || dayArchive.length == 0) return;
                mChannelCurrent = (Channel) data.getSerializableExtra("obj");
                // Clearing mSchedule lets schedule_focus, reached through focusItem, treat the
                // found entry as new.
                mSchedule = null;
                focusList();
                break;

            case "epg_select_channel_archive":
                mMainView.setVisibility(View.VISIBLE);
                // Archive selection makes the list focusable at once, before any data arrives.
                isFocus = true;
                Channel channelArchive = (Channel) data.getSerializableExtra("obj");
                if (channelArchive == null) return;
                show_schedule_day = false;
                mChannelCurrent = channelArchive;
                epg_select_channel_archive(channelArchive);
                break;

            case "schedule_click_long":
                if (getActivity() == null) break;
                Schedule schedule2 = (Schedule) data.getSerializableExtra("obj");
                if (schedule2 == null) break;
                ScheduleStartDialog dialog = new ScheduleStartDialog((EventsActivity) getActivity());
                dialog.setSchedule(schedule2);
                dialog.show();
                // The playback metric is sent when the start dialog closes, whichever way it is
                // dismissed.
                dialog.setOnDismissListener(dialog1 -> Metrics.back("play_epg", schedule2.getId()));

                break;
        }
    }


    /**
     * index counts every row, headers included, so it matches the adapter position of the array
     * built in show_schedule_day_inner. dayArchive must be non-null here.
     */
    private void return_schedule(Schedule schedule) {

        int index = 0;
        for (DataObject item : dayArchive) {
            if (!(item instanceof Schedule) || !((Schedule) item).id.equals(schedule.id)) {
                index++;
                continue;
            }
            Log.i(TAG, "return_schedule");
            verticalGrid.getVerticalGridView().requestFocus();
            // The selection is moved only when index is inside the adapter; focus is requested and
            // schedule_focus runs either way.
            if (verticalGrid.getVerticalGridView().getAdapter() != null &&
                    index < verticalGrid.getVerticalGridView().getAdapter().getItemCount())
                verticalGrid.getVerticalGridView().setSelectedPosition(index);
            schedule_focus(schedule);
            break;
        }
    }

    /**
     * Only entries for which isAvailableReal holds start playback; for others with a program only
     * a show_playback metric is sent.
     */
    private void schedule_play(Schedule schedule) {

        if (schedule.isAvailableReal()) {
            if (mCatalogCurrent != null) {
                // The current catalog is stored both as a preference and as the global category
                // before playback begins.
                GlobalVar.GlobalVars().setPrefInt("selectCatalog", (int) mCatalogCurrent.getId());
                GlobalVar.GlobalVars().setCategory(mCatalogCurrent.id);
            }
            // The callback given to playBack sends the start metric and then asks for the player
            // and its controls.
            schedule.playBack(() -> {
                Metrics.event("start_playback", schedule.program == null ? 0 : schedule.program.id);
                Log.i(TAG, "showPlayerControls");
                GlobalVar.GlobalVars().action("showPlayer", 0);
                GlobalVar.GlobalVars().action("showPlayerControls", 0);
            });
        } else if (schedule.program != null) {
            Metrics.event("show_playback", schedule.program.id);
        }

    }

    /**
     * Looks for the entry airing now, with timestamp <= now < etm() in seconds. For an entry from
     * 10:00 to 11:00 and now at 10:30, it matches and is focused.
     */
    private void focusList() {

        Log.i(TAG, "focusList");
        long time = System.currentTimeMillis() / 1000L;
        int i = 0;
        int n = 0;
        Schedule firstSchedule = null;
        for (DataObject item : dayArchive) {
            if (item instanceof Schedule) {
                Schedule schedule = (Schedule) item;
                if (schedule.timestamp <= time && time < schedule.etm()) {
                    focusItem(i, schedule);
                    break;
                }
                // When nothing airs now, firstSchedule ends as the last Schedule scanned and n its
                // row index.
                n = i;
                firstSchedule = schedule;
            }
            i++;
        }

        // A match runs focusItem, which sets isFocus, so this fallback normally runs only when no
        // entry is airing.
        if (!isFocus && firstSchedule != null) {
            verticalGrid.getVerticalGridView().scrollToPosition(n);
            focusItem(n, firstSchedule);
        }
    }

    private void focusItem(int i, Schedule first) {

        // A missing channel or grid view is logged instead of thrown; isFocus stays unchanged if
        // hide_channel_quick is what failed.
        try {
            action("hide_channel_quick", mChannelCurrent.getId());
            isFocus = true;
            Log.i(TAG, "focusItem");
            verticalGrid.getVerticalGridView().requestFocus();
            verticalGrid.getVerticalGridView().setSelectedPosition(i);
            schedule_focus(first);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    private final Handler mHideHandler = new Handler();

    /**
     * Debounces program lookups: each new selection cancels the pending one, so only an entry held
     * for 500 ms triggers a load. With null the delay is 0, but run returns at once.
     */
    private void schedule_focus_notify(Schedule schedule) {
        mSchedule = schedule;
        mHideHandler.removeCallbacks(mGuideRunnable);
        mHideHandler.postDelayed(mGuideRunnable, mSchedule == null ? 0 : 500);
    }

    /**
     * Loads program details for mSchedule after the debounce delay.
     */
    private final Runnable mGuideRunnable = new Runnable() {

        @Override
        public void run() {
            if (mSchedule == null) return;
            if (mSchedule.program == null) return;

            Program.one(mSchedule.program.getId(), new Program.LoaderOne() {
                @Override
                public void onLoad(Program program) {
                    if (program == null) return;
                    if (mSchedule == null) return;
                    // The focus may have moved while the load ran, so results for a different
                    // program are dropped.
                    if (mSchedule.program == null || program.getId() != mSchedule.program.id) return;

                    String name = program.name;

                    // An episode name replaces the program name, and the series number is prefixed
                    // unless the name already contains it. Series 3 with "Pilot" gives "3. Pilot",
                    // while "Part 3" stays as it is.
                    if (mSchedule.episode != null) {
                        name = mSchedule.episode.name;
                        if (mSchedule.episode.series > 0 && !name.contains(String.valueOf(mSchedule.episode.series)))
                            name = mSchedule.episode.series + ". " + name;
                    }
                    program.name = name;

                    // Re-raises select_schedule and then sends the renamed program for display,
                    // both under the schedule id.
                    action("select_schedule", mSchedule.getScheduleId(), mSchedule);
                    action("show_program", mSchedule.getScheduleId(), program);
                }

                @Override
                public void onError(int status, Message error) {
                    GlobalVar.GlobalVars().error(error, 2);
                }
            });
        }
    };

    private void epg_select_channel_archive(Channel channelArchive) {

    }

    private void hide_category(long id) {

    }


    /**
     * Re-entry guard for update_schedule_focus; reset when the method ends and in
     * show_schedule_prepare.
     */
    private boolean update_schedule_focus = false;

    /**
     * Walks dayArchive to the selected entry and loads one day whose header has no entries. It
     * first looks back for two headers in a row, then at a header in last place, then at the first
     * header pair after the entry. At most one day load starts per call.
     */
    private void update_schedule_focus(Schedule f_schedule) {
        if (update_schedule_focus)
            return;
        update_schedule_focus = true;

        Log.i(TAG, "update_schedule_focus");
        boolean find = false;
        try {
            int i = 0;
            outer:
            for (DataObject entry : dayArchive) {
                if (entry instanceof Schedule) {
                    if (((Schedule) entry).id.equals(f_schedule.id)) {
                        find = true;
                        // The back-scan covers at most five rows. With i = 8, start is 3 and x
                        // runs 8 down to 4, testing the pairs at (6,7) down to (2,3); start never
                        // drops below 1, so row 0 is never read as x-2 with x < 2.
                        int start = i - 5;
                        if (start < 1) start = 1;
                        // ищем незагруженный день (два заголовка дня подряд)
                        for (int x = i; x > start; x--) {
                            if (x >= 2) {
                                DataObject d1 = dayArchive[x - 2];
                                DataObject d2 = dayArchive[x - 1];
                                if (d1 instanceof DayArchive && d2 instanceof DayArchive) {
                                    // The list is reset to bare placeholders before loading,
                                    // because show_schedule_day_inner rebuilds the full list from
                                    // every loaded day.
                                    dayArchive = channelDay();
                                    DayArchive day = (DayArchive) d1;
                                    show_schedule_day_inner(day.day, f_schedule, false);
                                    break outer;
                                }
                            }
                        }
                    }
                }

                // Checked on every row whether or not the entry was found: a header in last place
                // means the newest day has no entries yet.
                if (entry instanceof DayArchive && i + 1 == dayArchive.length) {
                    DayArchive day = (DayArchive) entry;
                    Log.i(TAG, "update_schedule_focus: " + day.day);
                    show_schedule_day_inner(day.day, f_schedule, false);
                } else if (find && i + 1 < dayArchive.length) {
                    Log.i(TAG, "update_schedule_focus: " + dayArchive.length);
                    DataObject next = dayArchive[i + 1];
                    if (entry instanceof DayArchive && next instanceof DayArchive) {
                        DayArchive day = (DayArchive) entry;
                        Log.i(TAG, "update_schedule_focus: " + day.day);
                        show_schedule_day_inner(day.day, f_schedule, false);
                        break;
                    }
                }
                i++;
            }

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        update_schedule_focus = false;

    }

    /**
     * True while a loaded day is being merged; the up key and nested load callbacks bail out while
     * it is set.
     */
    private boolean show_schedule_day_inner;
    /**
     * True while a day load started by show_schedule_day or schedule_focus is pending; onLoad
     * clears it, and so does schedule_focus when nothing needs loading.
     */
    private boolean show_schedule_day;

    /**
     * Focuses an entry, debounces its program lookup, and loads the first unloaded day near it. A
     * repeat of the focused id, or a load already pending, returns before mSchedule changes.
     */
    private void schedule_focus(Schedule schedule_focus) {

        action("hide_channel", mChannelCurrent.getId());

        if (mSchedule != null && mSchedule.id.equals(schedule_focus.id))
            return;

        if (show_schedule_day) {
            return;
        } else {
            show_schedule_day = true;
            mSchedule = schedule_focus;
        }

        schedule_focus_notify(schedule_focus);

        // A header in last place means the newest day is still empty, so it is loaded first and
        // the nearby checks are skipped.
        if (dayArchive[dayArchive.length - 1] instanceof DayArchive) {
            DayArchive day = (DayArchive) dayArchive[dayArchive.length - 1];
            Log.i(TAG, "show_schedule_day_inner: " + day.day);
            show_schedule_day_inner(day.day, schedule_focus, false);
            return;
        }

        int i = 0;
        for (DataObject entry : dayArchive) {
            if (entry instanceof Schedule) {
                if (((Schedule) entry).id.equals(schedule_focus.id)) {
                    int start = i - 5;
                    if (start < 1) start = 1;
                    // ищем незагруженный день перед передачей
                    for (int x = i; x > start; x--) {
                        if (x >= 2) {
                            DataObject d1 = dayArchive[x - 2];
                            DataObject d2 = dayArchive[x - 1];
                            if (d1 instanceof DayArchive && d2 instanceof DayArchive) {
                                dayArchive = channelDay();
                                DayArchive day = (DayArchive) d1;
                                show_schedule_day_inner(day.day, schedule_focus, false);
                                return;
                            }
                        }
                    }

                    // ищем незагруженный день после передачи
                    for (int x = i + 1; x < dayArchive.length - 2; x++) {
                        DataObject d1 = dayArchive[x];
                        DataObject d2 = dayArchive[x + 1];
                        if (d1 instanceof DayArchive && d2 instanceof DayArchive) {
                            dayArchive = channelDay();
                            DayArchive day = (DayArchive) d1;
                            show_schedule_day_inner(day.day, schedule_focus, false);
                            return;
                        }
                        if (d2 instanceof DayArchive && x == dayArchive.length - 2) {
                            dayArchive = channelDay();
                            DayArchive day = (DayArchive) d2;
                            show_schedule_day_inner(day.day, schedule_focus, false);
                            return;
                        }
                    }
                }
            }
            i++;
        }
        // No unloaded day was found, so the pending-load guard is released.
        show_schedule_day = false;
    }

    /**
     * Flat adapter data: each DayArchive header is followed by that day's Schedule rows; right
     * after channelDay it holds headers only.
     */
    private DataObject[] dayArchive;

    /**
     * Builds one header per day, oldest first. From 11:00 on, the range ends tomorrow. days is
     * archived_days + 2 (2 when archived_days is 0), or real_archived_days + 2 when that is
     * positive. With 7 archived days at 14:00, there are 9 headers, the last for now plus one day
     * and the first eight days before it.
     */
    private DayArchive[] channelDay() {

        long days_end = System.currentTimeMillis();
        int day_now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (day_now > 10) days_end += 86400L * 1000L;
        long time = days_end / 1000L;
        if (time == 0) time = System.currentTimeMillis() / 1000L;

        int days = mChannelCurrent.archived_days == 0 ? 2 : mChannelCurrent.archived_days + 2;

        // если есть реальные данные то можем уточнить
        if (mChannelCurrent.real_archived_days > 0) days = mChannelCurrent.real_archived_days + 2;

        DayArchive[] dayArchive2 = new DayArchive[days];
        for (int i = 1; i <= days; i++) {
            // i = days gives time itself; each smaller i steps back one whole day of 86400
            // seconds.
            long end_day = time - ((days - i) * 86400);
            int dayId = mChannelCurrent.dayId(end_day);
            dayArchive2[i - 1] = new DayArchive(dayId, end_day, mChannelCurrent);
        }
        return dayArchive2;
    }

    /**
     * Makes the channel current, rebuilds the placeholders, requests the newest placeholder day
     * without a callback, then loads yesterday and shows today once that arrives.
     */
    private void show_schedule(Channel channel) {
        if (channel == null) return;

        mChannelCurrent = channel;

        long currentTime = System.currentTimeMillis();
        dayArchive = channelDay();

        String day = TimeFunc.sysDayFormat().format(currentTime);
        // Yesterday is now minus 24 hours, in the same day format used for the schedule lookups.
        String yesterday = TimeFunc.sysDayFormat().format(currentTime - 86400000);

        mChannelCurrent.scheduleList(((DayArchive) dayArchive[dayArchive.length - 1]).day, null);
        mChannelCurrent.scheduleList(yesterday, new Schedule.Loader() {
            @Override
            public void onLoad(Schedule[] schedules) {

                show_schedule_day(day, null, false);
            }

            @Override
            public void onError(int status, Message error) {
                GlobalVar.GlobalVars().error(error, 2);
            }
        });

    }

    /**
     * Starts a day load only when none is pending; the flag stays set until the load callback
     * clears it.
     */
    private void show_schedule_day(String day, Schedule f_schedule, boolean show) {

        if (show_schedule_day) {
            return;
        } else {
            show_schedule_day = true;
        }

        Log.i(TAG, "show_schedule_day");
        show_schedule_day_inner(day, f_schedule, show);

    }


    /**
     * Loads the given day, then rebuilds the whole list from every day the channel already holds,
     * fills the grid and selects a row. shodFocus also hides the quick channel overlay.
     */
    private void show_schedule_day_inner(String day, Schedule sch, boolean shodFocus) {
        Log.i(TAG, "show_schedule_day_inner:" + day);

        mChannelCurrent.scheduleList(day, new Schedule.Loader() {

            @Override
            public void onLoad(Schedule[] schedules) {
                // A second callback arriving while a merge runs is dropped.
                if (show_schedule_day_inner) return;
                show_schedule_day_inner = true;
                show_schedule_day = false;
                if (schedules != null && schedules.length > 0) {
                    long long_time = System.currentTimeMillis() / 1000L;
                    // If the loaded day starts in the future and yesterday is not yet held,
                    // yesterday is loaded instead so the airing entry can be found; the guard is
                    // cleared first so that callback can proceed.
                    if (schedules[0].timestamp > long_time) {
                        String yesterday = TimeFunc.sysDayFormat().format(System.currentTimeMillis() - 86400000);
                        if (!mChannelCurrent.exist(yesterday)) {
                            show_schedule_day_inner = false;
                            show_schedule_day_inner(yesterday, sch, shodFocus);
                            return;
                        }
                    }
                    ArrayList<DataObject> items = new ArrayList<>();

                    // The list is rebuilt from fresh placeholders, so it contains every day the
                    // channel already holds, not only the day just loaded.
                    dayArchive = channelDay();

                    long long_time2 = System.currentTimeMillis() / 1000L;
                    int position = 0;
                    int position_schedule = -1;

                    for (DataObject item : dayArchive) {
                        if (item instanceof DayArchive) {
                            items.add(item);
                            // position follows the row index in items. For [H1, a, b, H2, c] with
                            // c airing, position_schedule becomes 4.
                            position++;
                            String day = ((DayArchive) item).day;
                            Log.i(TAG, "Day:" + day + " exist:" + mChannelCurrent.exist(day));
                            if (mChannelCurrent.exist(day)) {
                                Schedule[] schedules_two = mChannelCurrent.getScheduleDay(day);
                                if (schedules_two != null) {
                                    items.addAll(Arrays.asList(schedules_two));
                                    for (Schedule schedule : schedules_two) {
                                        if (schedule.timestamp <= long_time2 && long_time2 < schedule.etm()) {
                                            position_schedule = position;
                                        }
                                        position++;
                                    }
                                }
                            }
                        } else {
                            position++;
                            items.add(item);
                        }
                    }
                    dayArchive = items.toArray(new DataObject[0]);
                    // Keys and the activity are blocked for 50 ms while the adapter rebinds the
                    // new rows.
                    isLoading = true;
                    if (getActivity() != null)
                        ((EventsActivity) getActivity()).setIsBlocked(true);
                    ((DataObjectAdapter) verticalGrid.getAdapter()).setData(dayArchive);
                    verticalGrid.getVerticalGridView().setVisibility(View.VISIBLE);
                    new Handler().postDelayed(() -> {
                        isLoading = false;
                        if (getActivity() != null)
                            ((EventsActivity) getActivity()).setIsBlocked(false);
                    }, 50L);

                    // An explicit target, or else the focused entry, overrides the airing row; if
                    // it occurs more than once, the last match wins.
                    Schedule focusSchedule = sch;
                    if (focusSchedule == null && mSchedule != null)
                        focusSchedule = mSchedule;

                    // определяемся с позицией воспроизведения
                    if (focusSchedule != null) {
                        int n = 0;
                        for (DataObject obj : items) {
                            if (obj instanceof Schedule && ((Schedule) obj).id.equals(focusSchedule.id)) {
                                position_schedule = n;
                            }
                            n++;
                        }
                    }
                    try {
                        // With no target and nothing airing, the last row is selected.
                        if (position_schedule == -1 && verticalGrid.getVerticalGridView().getAdapter() != null) {
                            position_schedule = verticalGrid.getVerticalGridView().getAdapter().getItemCount() - 1;
                        }

                        Log.i(TAG, "scroll to postition: " + position_schedule);

                        // Selects the row only when it is inside the adapter; otherwise focus is
                        // handed back to the channel list.
                        if (position_schedule >= 0 &&
                                (verticalGrid.getVerticalGridView().getAdapter() != null &
                                position_schedule < verticalGrid.getVerticalGridView().getAdapter().getItemCount())) {

                            if (shodFocus && focusSchedule != null)
                                action("hide_channel_quick", focusSchedule.channel_id);

                            verticalGrid.getVerticalGridView().setSelectedPosition(position_schedule);
                        } else {
                            action("return_channel", mChannelCurrent == null ? 0 : mChannelCurrent.getId());
                        }

                    } catch (NullPointerException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    int position_select = position_schedule;
                    // Selection is repeated after 100 ms, once the grid has laid out the new rows,
                    // with the same range check.
                    new Handler().postDelayed(() -> {
                        try {
                            if (verticalGrid.getVerticalGridView().getAdapter() != null &&
                                    position_select < verticalGrid.getVerticalGridView().getAdapter().getItemCount()) {

                                verticalGrid.getVerticalGridView().setSelectedPosition(position_select);
                            } else {
                                action("return_channel", mChannelCurrent == null ? 0 : mChannelCurrent.getId());
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }, 100L);

                    // The loading text is hidden only after the grid has data.
                    mTitle.setVisibility(View.GONE);
                    show_schedule_day_inner = false;


                } else {
                    // An empty day shows the empty message, and the grid stays hidden.
                    mTitle.setText(R.string.empty_epg);
                }
                // Both guards are released on every path that reaches here.
                show_schedule_day_inner = false;
                show_schedule_day = false;
            }

            @Override
            public void onError(int status, Message error) {
                // Load errors go to the global error display; neither guard is released on this
                // path.
                GlobalVar.GlobalVars().error(error, 2);
            }
        });
    }
}
