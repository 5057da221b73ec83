package ag.a24h._leanback.presenters.selector;

import ag.common.tools.GlobalVar;

import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

/**
 * Grid presenter of the row and similar pages: a fixed number of columns, no zoom, dimming or
 * shadow (the pages draw their own focus frame), and access to the grid view it builds, which the
 * pages move by hand.
 */
public class GridPresentSelector extends VerticalGridPresenter {

    private VerticalGridView verticalGridView;

    public GridPresentSelector(int numberOfColumns) {
        super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        setShadowEnabled(false);
        setNumberOfColumns(numberOfColumns);
    }

    /**
     * Null until the grid fragment has created its views.
     */
    public VerticalGridView getVerticalGridView() {
        return verticalGridView;
    }

    @Override
    protected void initializeGridViewHolder(ViewHolder vh) {
        super.initializeGridViewHolder(vh);
        verticalGridView = vh.getGridView();
        verticalGridView.setItemAnimator(null);
        // The first column starts where the home rows start (88 units from the left).
        verticalGridView.setPadding(GlobalVar.scaleVal(88), 0, 0, 0);
        verticalGridView.setHorizontalSpacing(GlobalVar.scaleVal(8));
        verticalGridView.setVerticalSpacing(GlobalVar.scaleVal(8));
    }
}
