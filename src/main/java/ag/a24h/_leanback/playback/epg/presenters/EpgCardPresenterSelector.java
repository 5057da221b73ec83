/*
 * Maps each EPG column item to its presenter by type: ChannelList rows, ScheduleContent entries
 * and IconMenu buttons (IconMenuFocus included, as a subclass) get their own presenters, and
 * everything else falls to the category row. One selector holds the four presenter instances. It
 * is created lazily and shared through the synchronized getPresenter(), so every column reuses
 * them.
 */
package ag.a24h._leanback.playback.epg.presenters;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.content.ButtonsList;
import ag.a24h._leanback.models.IconMenu;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.common.tools.GlobalVar;
import ag.system.CalligraphyManger;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

/**
 * Presenters of the EPG columns, picked by item type: categories, channels, schedule entries and
 * the icon buttons of the info panel. One shared selector serves every column.
 */
public class EpgCardPresenterSelector extends PresenterSelector {

    private static EpgCardPresenterSelector presenter;

    public static synchronized EpgCardPresenterSelector getPresenter() {
        if (presenter == null)
            presenter = new EpgCardPresenterSelector();
        return presenter;
    }

    private final Presenter categoryPresenter = new CategoryPresenter();
    private final Presenter channelsPresenter = new ChannelsPresenter();
    private final Presenter schedulePresenter = new SchedulePresenter();
    private final Presenter iconMenuPresenter = new ButtonsList.IconMenuPresenter();

    @Override
    public Presenter getPresenter(Object item) {
        // Anything not matched here, null included, gets the category presenter, which then shows
        // an empty name for a non-CategoryList item.
        if (item instanceof ChannelList)
            return channelsPresenter;
        if (item instanceof ScheduleContent)
            return schedulePresenter;
        if (item instanceof IconMenu)
            return iconMenuPresenter;
        return categoryPresenter;
    }

    @Override
    public Presenter[] getPresenters() {
        // Lists the same four instances that getPresenter returns.
        return new Presenter[]{categoryPresenter, channelsPresenter, schedulePresenter, iconMenuPresenter};
    }

    /**
     * A category row of the EPG: its name in a row 74 units high, which with the column's spacing
     * of 8 gives the 82-unit pitch the focus frame moves by.
     */
    static class CategoryPresenter extends Presenter {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            TextView name = new TextView(parent.getContext());
            // The height of 74 is fixed here; the 8-unit spacing comes from the column, not from
            // this presenter.
            name.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalVar.scaleVal(74)));
            name.setGravity(Gravity.CENTER_VERTICAL);
            // Puts 24 units of space before the text and 16 after it; the single line keeps a long
            // name to one row.
            name.setPadding(GlobalVar.scaleVal(24), 0, GlobalVar.scaleVal(16), 0);
            name.setSingleLine(true);
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(22));
            name.setTextColor(parent.getResources().getColor(R.color.dialog_title_color));
            name.setFocusable(true);
            name.setFocusableInTouchMode(true);
            return new ViewHolder(name);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            TextView name = (TextView) viewHolder.view;
            name.setText(item instanceof CategoryList ? ((CategoryList) item).name : "");
            // The listener swaps only the typeface: the focus frame is a separate view that the
            // column moves.
            name.setOnFocusChangeListener((v, hasFocus) ->
                    name.setTypeface(hasFocus ? CalligraphyManger.getFaceFocus() : CalligraphyManger.getFace()));
            // Set now as well, since a recycled view may already hold focus and the listener only
            // fires on a change.
            name.setTypeface(name.isFocused() ? CalligraphyManger.getFaceFocus() : CalligraphyManger.getFace());
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
            // Dropped so that a view waiting in the recycled pool holds no listener until it is
            // bound again.
            viewHolder.view.setOnFocusChangeListener(null);
        }
    }
}
