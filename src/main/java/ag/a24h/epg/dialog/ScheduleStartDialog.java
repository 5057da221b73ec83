/*
 * Builds its whole layout in code when the dialog is first created: a title, a line of time and
 * channel, and a list of answers. onCreate reads the schedule field once, so setSchedule has to
 * come before the first show(); with no schedule the dialog closes itself. Each answer is a Name
 * whose id is one of the ANSWER constants. A click passes that id to answer, which starts
 * playback, posts the player events 100 ms after the start callback, and then closes the dialog.
 */
package ag.a24h.epg.dialog;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.EventDialog;
import ag.a24h.holders.SelectHolder;
import ag.a24h.tools.DataMain;
import ag.a24h.widgets.VerticalList;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.counters.Metrics;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Asked for by a long press on a programme of the older EPG: how to start it. A programme on air
 * can be watched live or from its start; a programme in the channel's archive from its start; any
 * other one cannot be started, which the dialog says. The answers are built from the schedule set
 * with setSchedule before show().
 */
public class ScheduleStartDialog extends EventDialog {

    /**
     * Ids of the answer rows, compared in answer; close does nothing but dismiss.
     */
    private static final long ANSWER_LIVE = 1;
    private static final long ANSWER_START = 2;
    private static final long ANSWER_CLOSE = 3;

    private Schedule schedule;

    public ScheduleStartDialog(EventsActivity activity) {
        super(activity, R.style.full_screen_dialog);
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = getContext();

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(GlobalVar.scaleVal(320), 0, GlobalVar.scaleVal(320), 0);

        TextView title = text(context, 28);
        TextView time = text(context, 20);
        time.setAlpha(0.7f);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(time, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        VerticalList answers = new VerticalList(context);
        answers.setLayoutManager(new LinearLayoutManager(context));
        LinearLayout.LayoutParams answersParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        answersParams.topMargin = GlobalVar.scaleVal(32);
        root.addView(answers, answersParams);

        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }

        // The content view is already set, so the dialog closes cleanly.
        if (schedule == null) {
            dismiss();
            return;
        }
        // The channel can be null, and then the only answer offered is close.
        Channel channel = DataMain.instance().get(schedule.channel_id);

        // The title joins programme and episode names, e.g. "News" and "Part 2" give "News. Part
        // 2"; without a programme name only the episode name is shown.
        String name = schedule.program == null ? "" : schedule.program.name;
        if (schedule.episode != null && schedule.episode.name != null && !schedule.episode.name.isEmpty())
            name = (name == null || name.isEmpty()) ? schedule.episode.name : name + ". " + schedule.episode.name;
        title.setText(name);
        // Times are in seconds.
        String range = context.getString(R.string.schedule_time,
                TimeFunc.timeShort().format(schedule.timestamp * 1000L),
                TimeFunc.timeShort().format(schedule.etm() * 1000L));
        time.setText(TimeFunc.dayHumanFormat().format(schedule.timestamp * 1000L) + "  " + range
                + (channel == null ? "" : "  " + channel.name));

        // The schedule times are in seconds, so now is taken in seconds too. The range is
        // half-open: with timestamp 1000 and etm 1600, a now of 1600 is no longer on air.
        long now = System.currentTimeMillis() / 1000L;
        boolean onAir = schedule.timestamp <= now && now < schedule.etm();
        List<Name> items = new ArrayList<>();
        if (channel != null && onAir)
            items.add(new Name(ANSWER_LIVE, context.getString(R.string.watch_live)));
        // An on-air programme that is also available can show both live and from-start.
        if (channel != null && schedule.isAvailableReal())
            items.add(new Name(ANSWER_START, context.getString(R.string.icon_menu_title_channel, channel.name)));
        // With nothing to play, the reason is appended: a channel with zero archive days gets
        // no_archive_channel, any other case no_archive.
        if (items.isEmpty())
            time.setText(time.getText() + "\n" + context.getString(channel != null && channel.archived_days == 0 ? R.string.no_archive_channel : R.string.no_archive));
        // Close is added last, so data is never empty and data[0] (the row the cursor starts on)
        // always exists.
        items.add(new Name(ANSWER_CLOSE, context.getString(R.string.dialog_close)));

        Name[] data = items.toArray(new Name[0]);
        ApiViewAdapter<SelectHolder> adapter = new ApiViewAdapter<>(data, (view, obj, type) -> {
            // Only clicks act; focus changes of the answer rows are ignored.
            if (type != FocusType.click)
                return;
            answer(obj.getId(), channel);
        }, SelectHolder.class, data[0].getId(), true);
        answers.setAdapter(adapter);
    }

    private static TextView text(Context context, int size) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(size));
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private void answer(long answer, Channel channel) {
        Runnable started = () -> new Handler().postDelayed(() -> {
            action("showPlayer", 0);
            action("showPlayerControls", 0);
        }, 100);
        if (answer == ANSWER_LIVE) {
            Metrics.event("schedule_start_live", schedule.getId());
            // channel is not null here, because the live answer is added only together with a
            // channel.
            channel.playBack(0, true, started);
        } else if (answer == ANSWER_START) {
            Metrics.event("schedule_start_begin", schedule.getId());
            schedule.playBack(started);
        }
        // Every answer closes the dialog, close included.
        dismiss();
    }
}
