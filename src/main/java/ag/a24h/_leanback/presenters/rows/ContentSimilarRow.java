package ag.a24h._leanback.presenters.rows;

import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.RowSetsDetail.Row;
import ag.common.tools.GlobalVar;

import androidx.leanback.widget.ObjectAdapter;

/**
 * The grid of similar contents on the content card. SimilarFragment fills the adapter itself, so
 * the row only carries the card size and the grid alignment that the fragment reads.
 */
public class ContentSimilarRow extends BaseRow {

    /**
     * row may be null: similar contents do not come from a server row.
     */
    public ContentSimilarRow(ObjectAdapter mAdapter, Row row) {
        super(mAdapter);
        this.initProp();
        this.row = row;
    }

    protected void initProp() {
        // Vertical poster cards, as in ContentVerticalRow. SimilarFragment draws the focus frame
        // 39 units from the top, so the focused card's centre line sits at 39 + 212 / 2.
        this.top = GlobalVar.scaleVal(39 + 106);
        this.percent = 0;
        this.width = GlobalVar.scaleVal(152);
        this.height = GlobalVar.scaleVal(212);
    }

    /**
     * Nothing to fetch: the data is set by SimilarFragment.
     */
    @Override
    public void load() {
    }
}
