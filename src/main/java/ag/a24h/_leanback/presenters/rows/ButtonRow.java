/*
 * Fills a horizontal row of promotion buttons from a row definition and pages in more as cards are
 * bound. load() either takes promotions already embedded in the row or requests the first page
 * while the main loader is shown. update(id) requests the next page when the bound item is within
 * 10 of the end. Each page is merged by rebuilding the adapter from the existing objects minus
 * WidthEmpty spacers, appending the new promotions and then one fresh WidthEmpty of scaled width
 * 1280. The inherited fullLoad and isUpdating flags stop further and overlapping requests.
 */
package ag.a24h._leanback.presenters.rows;

import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.Promotion;
import ag.a24h.api.models.system.WidthEmpty;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.util.Log;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class ButtonRow extends BaseRow {

    private final static String TAG = ButtonRow.class.getCanonicalName();

    public ButtonRow(HeaderItem headerItem, ObjectAdapter adapter, RowSetsDetail.Row row, int position) {
        super(headerItem, adapter, row, position);
        // Row geometry is given as base values passed through scaleVal.
        top = GlobalVar.scaleVal(506);
        width = GlobalVar.scaleVal(164);
        height = GlobalVar.scaleVal(122);
    }

    @Override
    public void update(long id) {
        // Nothing is fetched without a row definition, after the last page has arrived, or while a
        // request is in flight.
        if (row == null) return;
        if (fullLoad) return;
        if (isUpdating) return;
        int position = ((DataObjectAdapter)getAdapter()).getPosition(id);
        Log.i(TAG, "update: " + position);
        // Prefetch threshold: with 25 items, binding position 15 or later (15 + 10 >= 25) starts a
        // request.
        if (position + 10 >= getAdapter().size()) {
            isUpdating = true;
            // The offset is the adapter size minus one, which skips the trailing spacer; the
            // returned client is kept in dataClient.
            dataClient = row.loadPromotion(getAdapter().size() - 1, limit, new RowSetsDetail.Row.RowPromotion.Loader() {
                @Override
                public void onLoad(RowSetsDetail.Row.RowPromotion<?> promotion) {
                    // A short page ends paging, e.g. 7 results when limit is 20.
                    fullLoad = promotion.promotions.length < limit;
                    Log.i(TAG, "load:" + promotion.promotions.length + " fullLoad: " + fullLoad);

                    ArrayList arrayList = new ArrayList();

                    for(DataObject data: ((DataObjectAdapter)getAdapter()).getData()) {
                        if (!(data instanceof DataObjectAdapter.DataView)) continue;
                        DataObjectAdapter.DataView d = ((DataObjectAdapter.DataView)data);
                        // Old spacers are dropped so that only the newly appended one ends the
                        // list.
                        if (d.object instanceof WidthEmpty) continue;
                        arrayList.add(d.object);
                    }
                    arrayList.addAll(Arrays.asList((DataObject[]) promotion.promotions));
                    Log.i(TAG, "total: " + arrayList.size());
                    arrayList.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
                    ((DataObjectAdapter)getAdapter()).setDataIndex((DataObject[]) arrayList.toArray(new DataObject[0]), ButtonRow.this);
                    ((DataObjectAdapter)getAdapter()).notifyChangedData();
                    isUpdating = false;
                }
                @Override
                public void onError(int error, Message message) {
                    // An error clears isUpdating but leaves fullLoad unchanged, so a later bind
                    // near the end tries again.
                    isUpdating = false;
                    GlobalVar.GlobalVars().error(message, 2L);
                }
            });
        }
    }


    public void load(RowSetsDetail.Row.RowPromotion<?> promotion) {
        // Replaces the whole adapter contents with the promotions plus one scaled-1280 WidthEmpty,
        // passing this row along with the data.
        ArrayList arrayList = new ArrayList(Arrays.asList((Promotion[]) promotion.promotions));
        arrayList.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));

        ((DataObjectAdapter)getAdapter()).setDataIndex((DataObject[]) arrayList.toArray(new DataObject[0]), ButtonRow.this);
        Log.i(TAG, "Count:" + promotion.promotions.length);
        Log.i(TAG, "arrayList Count:" + arrayList.size());
    }

    @Override
    public void load() {
        // A promotion row already carries its items, so no request is made. Other row types fetch
        // the first page, and only while the adapter is still empty.
        if (row instanceof RowSetsDetail.Row.RowPromotion) {
            load((RowSetsDetail.Row.RowPromotion<?>)row);
        } else {
            if (((DataObjectAdapter) getAdapter()).getData().length != 0) return;
            // The main loader is hidden again on both success and error.
            GlobalVar.GlobalVars().action("show_main_loader", 0L);

            row.loadPromotion(0, limit, new RowSetsDetail.Row.RowPromotion.Loader() {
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
}
