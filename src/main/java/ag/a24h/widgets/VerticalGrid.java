package ag.a24h.widgets;

import ag.common.data.DataObjectAdapter;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

/**
 * One-column leanback list used as a <fragment> in the settings, menu and dialog layouts. Its
 * adapter is a DataObjectAdapter whose presenter is picked per item by CardPresenterSelector, so
 * callers only put data into getAdapter() and listen for selection and clicks.
 */
public class VerticalGrid extends VerticalGridSupportFragment {

    private VerticalGridView verticalGridView;

    /**
     * Presenter and adapter are there from the start, so a screen can fill the adapter as soon as
     * it has found the fragment.
     */
    public VerticalGrid() {
        GridPresenter gridPresenter = new GridPresenter();
        gridPresenter.setShadowEnabled(false);
        gridPresenter.setNumberOfColumns(1);
        setGridPresenter(gridPresenter);
        setAdapter(new DataObjectAdapter(new CardPresenterSelector()));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // No title bar: the layouts draw their own titles.
        if (getTitleViewAdapter() != null)
            getTitleViewAdapter().updateComponentsVisibility(0);
    }

    /**
     * Null until the presenter has built the grid (after onCreateView).
     */
    public VerticalGridView getVerticalGridView() {
        return verticalGridView;
    }

    /**
     * Selects a row at once (no smooth scroll); does nothing before the grid has an adapter.
     */
    public void setSelectedPositionQuick(int position) {
        if (verticalGridView != null && verticalGridView.getAdapter() != null) {
            verticalGridView.setSelectedPosition(position);
        }
    }

    class GridPresenter extends VerticalGridPresenter {

        GridPresenter() {
            // No zoom and no dimming: the screens draw the focus themselves.
            super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        }

        @Override
        protected void initializeGridViewHolder(ViewHolder vh) {
            super.initializeGridViewHolder(vh);
            verticalGridView = vh.getGridView();
            verticalGridView.setItemAnimator(null);
            // The screens size their lists and place their focus bands by whole rows from the
            // top: no room for the leanback title above the rows, no gap between them, and each
            // row at the start of its column.
            verticalGridView.setPadding(0, 0, 0, 0);
            verticalGridView.setVerticalSpacing(0);
            verticalGridView.setGravity(Gravity.START);
        }
    }
}
