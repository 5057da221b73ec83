package ag.a24h._leanback.presenters.rows;

import ag.a24h.api.RowSetsDetail.Row;
import ag.common.tools.GlobalVar;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

/**
 * Search results of a "content-h" row: the same paging as ContentSearchVerticalRow, with the
 * sizes of horizontal cards.
 */
public class ContentSearchHorizontalRow extends ContentSearchVerticalRow {

    public ContentSearchHorizontalRow(String searchText, HeaderItem mHeaderItem, ObjectAdapter mAdapter, Row row, int index) {
        super(searchText, mHeaderItem, mAdapter, row, index);
        initProp();
    }

    @Override
    protected void initProp() {
        this.top = GlobalVar.scaleVal(489);
        this.percent = 0;
        this.width = GlobalVar.scaleVal(214);
        this.height = GlobalVar.scaleVal(122);
    }
}
