package ag.a24h._leanback.presenters.rows;

import ag.a24h.api.RowSetsDetail;
import ag.common.tools.GlobalVar;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

/**
 * Full-screen promotion (template promo-bg): a background picture with a title graphic and Play /
 * More buttons. The home screen draws no focus frame for it.
 */
public class PromoBackgroundRow extends PromotionRow {

    public PromoBackgroundRow(HeaderItem headerItem, ObjectAdapter adapter, RowSetsDetail.Row row, int position) {
        super(headerItem, adapter, row, position);
        top = GlobalVar.scaleVal(352);
        width = GlobalVar.scaleVal(1280);
        height = GlobalVar.scaleVal(692);
    }
}
