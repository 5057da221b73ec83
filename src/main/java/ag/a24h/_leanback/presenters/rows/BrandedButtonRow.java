package ag.a24h._leanback.presenters.rows;

import ag.a24h.api.RowSetsDetail;
import ag.common.tools.GlobalVar;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

/**
 * Row of branded buttons (template branded_button): promotions drawn as a logo that changes on
 * focus.
 */
public class BrandedButtonRow extends PromotionRow {

    public BrandedButtonRow(HeaderItem headerItem, ObjectAdapter adapter, RowSetsDetail.Row row, int position) {
        super(headerItem, adapter, row, position);
        top = GlobalVar.scaleVal(489);
        width = GlobalVar.scaleVal(214);
        height = GlobalVar.scaleVal(122);
    }
}
