/*
 * Shows avatar categories in a leanback rows fragment, one horizontal row per category, and
 * reports focus and clicks on avatar cards. onCreateView installs an empty ArrayObjectAdapter
 * whose ListRows are drawn by AvatarRowPresenter, and setup then attaches the click and selection
 * listeners. setData must run after onCreateView, because it appends rows to that adapter. Each
 * category row starts with a WidthEmpty spacer, and a last row with an empty header holds a
 * HeightEmpty spacer. After 200 ms, focus moves to the first row's second item, which is the first
 * avatar after the spacer.
 */
package ag.a24h.dialog.fragment;

import ag.a24h._leanback.common.AtvFragment;
import ag.a24h._leanback.presenters.selector.CardPresenterSelector;
import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.AvatarCategorie;
import ag.a24h.api.models.Avatar;
import ag.a24h.api.models.system.HeightEmpty;
import ag.a24h.api.models.system.WidthEmpty;
import ag.common.data.ArrayObjectAdapter;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.CalligraphyManger;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.leanback.R;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.RowHeaderView;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AvatarFragment extends AtvFragment {
    protected final static String TAG = AvatarFragment.class.getCanonicalName();

    protected View mainView;
    protected Presenter.ViewHolder currentViewHolder;

    /**
     * The item most recently selected by the selection listener. It stays null until a
     * DataObjectAdapter.DataView item gets focus.
     */
    public DataObjectAdapter.DataView dataView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceS) {
        mainView = super.onCreateView(inflater, container, savedInstanceS);
        init();

        // Without an activity, the method returns before any adapter or listener is set, so
        // setData must not be called on such an instance.
        if (getActivity() == null)
            return mainView;

        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        // Every row added later is a ListRow, so this one presenter draws all of them. The width
        // argument is only stored.
        presenterSelector.addClassPresenter(ListRow.class, new AvatarRowPresenter(0));
        ArrayObjectAdapter mRowsAdapter = new ArrayObjectAdapter(presenterSelector);

        VerticalGridView gridView = getVerticalGridView();
        if (gridView != null) {
            // Clears the animation and item animator so that rows appended by setData appear
            // without change animations.
            gridView.setAnimation(null);
            if (gridView.getItemAnimator() != null)
                gridView.setItemAnimator(null);
        }

        setAdapter(mRowsAdapter);
        setup();

        return mainView;
    }

    public void setData(AvatarCategorie[] arr) {
        for (AvatarCategorie i : arr) {
            DataObjectAdapter adapter = new DataObjectAdapter(CardPresenterSelector.getPresenter());
            HeaderItem header = new HeaderItem(i.id, i.title);
            List<DataObject> list = new ArrayList<DataObject>();
            // The spacer takes index 0 of every category row, which puts the first avatar at index
            // 1; the delayed select task relies on this.
            list.add(new WidthEmpty(-1, 72));
            list.addAll(Arrays.asList(i.avatars));

            adapter.setDataIndex(list.toArray(new DataObject[0]));
            ((ArrayObjectAdapter)getAdapter()).add(new ListRow(header, adapter));
        }

        // Only with more than two categories are rows pinned to the top edge, 160 scaled pixels
        // down. With three categories this applies; with two, the grid's default alignment stays.
        if (arr.length > 2 && getVerticalGridView() != null) {
            getVerticalGridView().setWindowAlignment(VerticalGridView.WINDOW_ALIGN_HIGH_EDGE);
            getVerticalGridView().setWindowAlignmentOffsetPercent(0.0f);
            getVerticalGridView().setWindowAlignmentOffset(GlobalVar.scaleVal(160));
        }

        {
            // empty trailing row
            HeaderItem header = new HeaderItem(-1, "");
            List<DataObject> list = new ArrayList<DataObject>();
            // Gives the last row a 720-high spacer. Its header text is empty, so HeaderPresenter
            // hides the header.
            list.add(new HeightEmpty(-1, 720));

            DataObjectAdapter adapter = new DataObjectAdapter(CardPresenterSelector.getPresenter());
            adapter.setDataIndex(list.toArray(new DataObject[0]));
            ((ArrayObjectAdapter)getAdapter()).add(new ListRow(header, adapter));

        }

        // new Handler() binds to the calling thread's Looper, so setData has to run on a thread
        // that has one, normally the main thread.
        new Handler().postDelayed(() -> {
            if (getVerticalGridView() != null) {
                getVerticalGridView().requestFocus();
                ListRowPresenter.SelectItemViewHolderTask task =
                        new ListRowPresenter.SelectItemViewHolderTask(1);
                task.setSmoothScroll(true);
                // Selects row 0, and through the task item 1 of that row, which is the first
                // avatar after the leading spacer, with smooth scrolling.
                setSelectedPosition(0, true, task);
            }}, 200);
    }

    protected void setup() {
        // Gives the rows list 70 scaled pixels of top padding. The grid is used here without a
        // null check, so setup only works once the fragment's view exists.
        getVerticalGridView().setPadding(0, GlobalVar.scaleVal(70), 0,0);

        setOnItemViewClickedListener((Presenter.ViewHolder e, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) -> {

            // Only DataView items that wrap an Avatar count as a choice; clicks on any other item
            // are ignored.
            if ( item != null && item instanceof DataObjectAdapter.DataView) {
                DataObjectAdapter.DataView i = (DataObjectAdapter.DataView) item;

                if ( i.object instanceof Avatar) {

                    // Records the metric first, then raises the "select_avatar" action with the
                    // avatar's id and object.
                    Metrics.event("select", i.object.getId());
                    action("select_avatar", i.object.getId(), i.object);

                }
            }
        });

        setOnItemViewSelectedListener((Presenter.ViewHolder e, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) -> {

            if (e != null) {
                currentViewHolder = e;
            }

            // Walks every adapter position but only writes log lines. Positions with no laid-out
            // view holder return null and are skipped.
            if (getVerticalGridView() != null && getVerticalGridView().getAdapter() != null) {
                for (int r = 0; r < getVerticalGridView().getAdapter().getItemCount(); r++) {
                    RecyclerView.ViewHolder i = getVerticalGridView().findViewHolderForLayoutPosition(r);

                    if (i != null && i.itemView.findViewById(R.id.row_header) != null) {
                        if (r == getVerticalGridView().getSelectedPosition())
                            Log.i(TAG, "select row: " + r);
                        else
                            Log.i(TAG, "deselect select row: " + r);

                    }
                }
            }

            // Any focused DataView is stored and counted as a "focus" metric, not only avatars.
            if ( item != null && item instanceof DataObjectAdapter.DataView) {
                DataObjectAdapter.DataView i = (DataObjectAdapter.DataView) item;
                dataView = i;
                Metrics.event("focus", i.object.getId());
                Log.i(TAG, "current:" + i.position);
            }
        });

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Turns off zoom, shadow and the dimming on selection, and replaces the header presenter so
     * that row titles stay at full strength.
     */
    public static class AvatarRowPresenter extends ListRowPresenter {
        protected BaseRow baseRow;
        protected ViewHolder rowViewHolder;
        protected HorizontalGridView horizontalGridView;
        protected int width;


        public AvatarRowPresenter(int width) {
            super(FocusHighlight.ZOOM_FACTOR_NONE, false);
            setShadowEnabled(false);
            setSelectEffectEnabled(false);
            this.width = width;

            setHeaderPresenter(new HeaderPresenter());
        }

        @Override
        protected void initializeRowViewHolder(RowPresenter.ViewHolder holder) {
            setShadowEnabled(false);
            super.initializeRowViewHolder(holder);

            // Overwritten each time a row view is created, so these fields always point at the
            // most recently created row, not at a fixed one.
            rowViewHolder = (ViewHolder) holder;
            horizontalGridView = rowViewHolder.getGridView();

            horizontalGridView.setHorizontalSpacing(GlobalVar.scaleVal(0));
            horizontalGridView.setVerticalSpacing(GlobalVar.scaleVal(0));

            // Leaves 24 scaled pixels below each row's content, with no top padding.
            rowViewHolder.getGridView().findViewById(androidx.leanback.R.id.row_content)
                .setPadding(0, GlobalVar.scaleVal(0), 0, GlobalVar.scaleVal(24));

            {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rowViewHolder.getGridView().getLayoutParams();

                rowViewHolder.getGridView().setLayoutParams(params);
            }

            // Only when a BaseRow has been assigned does it receive this row's grid and root view.
            if (baseRow != null) {
                baseRow.setHorizontalGridView(horizontalGridView);
                baseRow.setMainView(rowViewHolder.view);
            }
        }

        public static class HeaderPresenter extends RowHeaderPresenter {
            private final static String TAG = AvatarFragment.TAG + "$" + AvatarRowPresenter.class.getSimpleName() + "$" + HeaderPresenter.class.getSimpleName();
            protected ViewHolder viewHolder;

            public HeaderPresenter() {
                super(ag.a24h.R.layout.lb_row_header, false);
                // A row with a null header item gets a header view set to GONE instead of an empty
                // one.
                setNullItemVisibilityGone(true);
            }

            public ViewHolder getViewHolder() {
                return viewHolder;
            }

            @Override
            protected void onSelectLevelChanged(ViewHolder holder) {
                // Keeps the header at full opacity at every select level, overriding leanback's
                // dimming of unselected headers.
                holder.view.setAlpha(1.0f);
            }

            @Override
            public void onBindViewHolder(Presenter.ViewHolder holder, Object item) {

                super.onBindViewHolder(holder, item);

                // The header is restyled on every bind: 22 scaled pixels of text, 88 of left
                // padding, no all-caps and the focus label colour.
                RowHeaderView rowHeaderView= holder.view.findViewById(androidx.leanback.R.id.row_header);
                rowHeaderView.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(22));
                rowHeaderView.setPadding(GlobalVar.scaleVal(88), 0,0,0);
                rowHeaderView.setAllCaps(false);
                rowHeaderView.setTextColor(rowHeaderView.getResources().getColor(ag.a24h.R.color.focusing_label_focus));

                // setLineHeight exists only from API 28, so older devices keep the default line
                // height.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    rowHeaderView.setLineHeight(GlobalVar.scaleVal(24));

                // alpha to full
                rowHeaderView.setAlpha(1.0f);
                // margin to zero
                ((LinearLayout.LayoutParams)holder.view.getLayoutParams()).setMargins(0,0,0,0);
                // padding to zero
                holder.view.setPadding(0,0,0,0);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.view.getLayoutParams();
                layoutParams.setMargins(0,0,0,0);

                holder.view.setLayoutParams(layoutParams);

                // The custom typeface is applied only when a current activity exists. A
                // RuntimeException from it is printed and the default face stays.
                if (WinTools.CurrentActivity() != null) {
                    try {
                        rowHeaderView.setTypeface(CalligraphyManger.getFaceHead());
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
                // Empty header text hides the header entirely, which is how the trailing spacer
                // row shows no title.
                if (rowHeaderView.getText().equals(""))
                    rowHeaderView.setVisibility(View.GONE);
                else
                    rowHeaderView.setVisibility(View.VISIBLE);
            }
        }
    }

}
