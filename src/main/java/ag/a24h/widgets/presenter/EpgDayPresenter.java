package ag.a24h.widgets.presenter;

import ag.a24h.api.models.system.DayArchive;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

/**
 * The day header of a channel's programme list in the old EPG (AtvEpgScheduleFragment puts one
 * before each day's schedules). It takes no focus, so the D-pad moves from the last programme of
 * one day to the first of the next. The item is a DayArchive, or a DataView that wraps one.
 */
public class EpgDayPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        TextView day = new TextView(parent.getContext());
        day.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalVar.scaleVal(48)));
        day.setPadding(GlobalVar.scaleVal(24), 0, GlobalVar.scaleVal(16), 0);
        day.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(18));
        day.setTextColor(Color.WHITE);
        day.setAlpha(0.6f);
        day.setAllCaps(true);
        day.setGravity(Gravity.BOTTOM);
        day.setSingleLine(true);
        day.setFocusable(false);
        return new ViewHolder(day);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        if (item instanceof DataObjectAdapter.DataView)
            item = ((DataObjectAdapter.DataView) item).object;
        if (!(item instanceof DayArchive))
            return;
        // timestamp is in seconds.
        ((TextView) viewHolder.view).setText(TimeFunc.dayHumanFormat().format(((DayArchive) item).timestamp * 1000L));
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
