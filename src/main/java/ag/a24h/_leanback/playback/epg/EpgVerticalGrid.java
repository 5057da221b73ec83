package ag.a24h._leanback.playback.epg;

import ag.a24h._leanback.playback.epg.presenters.EpgCardPresenterSelector;
import ag.common.data.DataObjectAdapter;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

/**
 * One column of the EPG (categories, channels, schedule, info buttons), used as a fragment in the
 * EPG layouts. Its adapter is there from the start, a DataObjectAdapter whose presenter is picked
 * per item by EpgCardPresenterSelector, so each column only puts its data into getAdapter(). The
 * columns draw their own focus frames and set paddings and spacing themselves.
 */
public class EpgVerticalGrid extends VerticalGridSupportFragment {

    private VerticalGridView verticalGridView;

    public EpgVerticalGrid() {
        GridPresenter gridPresenter = new GridPresenter();
        gridPresenter.setShadowEnabled(false);
        gridPresenter.setNumberOfColumns(1);
        setGridPresenter(gridPresenter);
        setAdapter(new DataObjectAdapter(EpgCardPresenterSelector.getPresenter()));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // No title bar: the EPG columns draw their own titles.
        showTitle(false);
        if (getTitleViewAdapter() != null)
            getTitleViewAdapter().updateComponentsVisibility(0);
    }

    /**
     * Null until the presenter has built the grid (in onCreateView).
     */
    public VerticalGridView getVerticalGridView() {
        return verticalGridView;
    }

    /**
     * Selects a row at once, without a smooth scroll; does nothing before the grid has an adapter.
     */
    public void setSelectedPositionQuick(int position) {
        if (verticalGridView != null && verticalGridView.getAdapter() != null) {
            verticalGridView.setSelectedPosition(position);
        }
    }

    class GridPresenter extends VerticalGridPresenter {

        GridPresenter() {
            // No zoom and no dimming: the focus frame is a separate view of each column.
            super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        }

        @Override
        protected void initializeGridViewHolder(ViewHolder vh) {
            super.initializeGridViewHolder(vh);
            verticalGridView = vh.getGridView();
            // Rows must not animate: the focus frames are placed by row position at once.
            verticalGridView.setItemAnimator(null);
            verticalGridView.setColumnWidth(0);
            verticalGridView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            verticalGridView.setPadding(0, 0, 0, 0);
        }
    }
}
