package ag.a24h._leanback.presenters.rows;

import ag.a24h.api.RowSetsDetail.Row;

import androidx.leanback.widget.ObjectAdapter;

/**
 * Portrait content cards of a row page shown as a multi-column grid (template content-v). It fills
 * the grid's adapter and pages in more items as focus nears the end, as ContentVerticalRow does.
 */
public class ContentVerticalGrid extends ContentVerticalRow {

    public ContentVerticalGrid(ObjectAdapter mAdapter, Row row) {
        super(mAdapter, row);
    }
}
