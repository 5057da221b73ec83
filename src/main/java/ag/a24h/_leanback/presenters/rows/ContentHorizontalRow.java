package ag.a24h._leanback.presenters.rows;

import ag.a24h.api.RowSetsDetail.Row;
import ag.common.tools.GlobalVar;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

/**
 * Content row of landscape cards (templates content-h and favorite-h). Loading and paging are those
 * of ContentVerticalRow; only the card geometry differs.
 */
public class ContentHorizontalRow extends ContentVerticalRow {

    /**
     * For a grid page: no header and no index.
     */
    public ContentHorizontalRow(ObjectAdapter mAdapter, Row row) {
        super(mAdapter, row);
    }

    public ContentHorizontalRow(HeaderItem mHeaderItem, ObjectAdapter mAdapter, Row row, int index) {
        super(mHeaderItem, mAdapter, row, index);
    }

    @Override
    protected void initProp() {
        this.top = GlobalVar.scaleVal(489);
        this.percent = 0;
        this.width = GlobalVar.scaleVal(214);
        this.height = GlobalVar.scaleVal(122);
    }
}
