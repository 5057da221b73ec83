package ag.a24h._leanback.presenters.rows;

import ag.a24h.api.RowSetsDetail;
import ag.common.tools.GlobalVar;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

/**
 * Row of tall collection posters (template collection-v), each promotion leading to a collection.
 */
public class CollectionVerticalRow extends PromotionRow {

    public CollectionVerticalRow(HeaderItem headerItem, ObjectAdapter adapter, RowSetsDetail.Row row, int position) {
        super(headerItem, adapter, row, position);
        top = GlobalVar.scaleVal(360);
        width = GlobalVar.scaleVal(312);
        height = GlobalVar.scaleVal(588);
    }
}
