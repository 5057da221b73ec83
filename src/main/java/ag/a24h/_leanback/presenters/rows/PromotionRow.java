package ag.a24h._leanback.presenters.rows;

import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.system.WidthEmpty;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.util.Log;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Row of promotions loaded in one page, without paging (BrandedButtonRow, CollectionVerticalRow,
 * PromoBackgroundRow). Subclasses set the row's top, width and height.
 */
public abstract class PromotionRow extends BaseRow {

    protected PromotionRow(HeaderItem headerItem, ObjectAdapter adapter, RowSetsDetail.Row row, int position) {
        super(headerItem, adapter, row, position);
        percent = 0;
    }

    /**
     * Replaces the content with these promotions and one wide spacer. An empty answer removes the
     * row.
     */
    public void load(RowSetsDetail.Row.RowPromotion<?> promotion) {
        if (promotion == null || promotion.promotions == null || promotion.promotions.length == 0) {
            Log.i(getClass().getSimpleName(), "remove_row: " + getId());
            fullLoad = true;
            GlobalVar.GlobalVars().action("remove_row", getId());
            return;
        }
        ArrayList<DataObject> list = new ArrayList<>(Arrays.asList((DataObject[]) promotion.promotions));
        setRealSize(list.size());
        list.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
        ((DataObjectAdapter) getAdapter()).setDataIndex(list.toArray(new DataObject[0]), this);
        fullLoad = true;
    }

    /**
     * Promotions carried by the row are used as they are. Otherwise the first page is requested,
     * and only while the row is still empty.
     */
    @Override
    public void load() {
        if (row instanceof RowSetsDetail.Row.RowPromotion) {
            load((RowSetsDetail.Row.RowPromotion<?>) row);
            return;
        }
        if (row == null || ((DataObjectAdapter) getAdapter()).getData().length != 0) return;
        GlobalVar.GlobalVars().action("show_main_loader", 0L);
        dataClient = row.loadPromotion(0, limit, new RowSetsDetail.Row.RowPromotion.Loader() {
            @Override
            public void onLoad(RowSetsDetail.Row.RowPromotion<?> promotion) {
                load(promotion);
                GlobalVar.GlobalVars().action("hide_main_loader", 0L);
            }

            @Override
            public void onError(int error, Message message) {
                GlobalVar.GlobalVars().error(message, 2L);
                GlobalVar.GlobalVars().action("hide_main_loader", 0L);
            }
        });
    }
}
