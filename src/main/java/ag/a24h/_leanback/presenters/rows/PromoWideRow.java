/*
 * Shows a wide promotion row and pages in more promotions as focus moves along it. Promotions come
 * either embedded in the row definition or from loadPromotion. For users with purchases, fixList
 * drops promotions that do not lead to a purchased packet. Because items can be dropped,
 * loadedCount tracks how many promotions the server has returned, and that count is the next page
 * offset instead of the adapter size. Each refill ends the list with a WidthEmpty spacer.
 */
package ag.a24h._leanback.presenters.rows;

import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSetsDetail.Row;
import ag.a24h.api.RowSetsDetail.Row.RowPromotion;
import ag.a24h.api.RowSetsDetail.Row.RowPromotionPromoWide;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.models.Promotion;
import ag.a24h.api.models.system.WidthEmpty;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.data.DataObjectAdapter.DataView;
import ag.common.tools.GlobalVar;

import android.util.Log;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class PromoWideRow extends BaseRow {
    private final static String TAG = PromoWideRow.class.getSimpleName();
    /**
     * Number of promotions received from the server, including any that fixList removed. Example:
     * with limit 10, a first page of 10 with 3 dropped leaves 7 cards but loadedCount 10, so the
     * next request starts at 10.
     */
    private int loadedCount = 0;
    public PromoWideRow(HeaderItem mHeaderItem, ObjectAdapter mAdapter, Row row, int index) {
        super(mHeaderItem, mAdapter, row, index);

        this.percent = 0;
        this.width = GlobalVar.scaleVal(816);
        this.height = GlobalVar.scaleVal(256);

        this.top = GlobalVar.scaleVal(225);
    }

    @Override
    public int getTop(){
        Log.i(TAG, "getTop:"+super.getTop());
        return super.getTop();
    }

    @Override
    public void update(long position){
        Log.i(TAG, "update: "+position);
        // A row without a definition cannot page.
        if(this.row == null)
            return;
        Log.i(TAG, "fullLoad: "+fullLoad);
        if(fullLoad){
            return;
        }

        Log.i(TAG, "isUpdating: "+isUpdating);
        if(isUpdating)
            return;
        DataObjectAdapter cAdapter = (DataObjectAdapter) this.getAdapter();
        int p = cAdapter.getPosition(position);

        Log.i(TAG, "update: " + p);
        // Prefetch when focus is within 10 items of the end. The offset is the number of
        // promotions received from the server so far.
        if(p+10 >= this.getAdapter().size()){
            isUpdating = true;
            this.dataClient = this.row.loadPromotion(loadedCount, this.limit, new RowPromotion.Loader() {
                @Override
                public void onLoad(RowPromotion config) {
                    // A null promotions array is treated as the end of the data.
                    if(config.promotions == null){
                        fullLoad = true;
                        isUpdating = false;
                        return;
                    }
                    fullLoad = config.promotions.length < limit;
                    // Counted before filtering, so the offset stays aligned with the server even
                    // when fixList removes promotions.
                    loadedCount += config.promotions.length;
                    Log.i(TAG, "load:"+config.promotions.length +" fullLoad: "+fullLoad);
                    ArrayList<DataObject> mArray = new ArrayList<>();
                    // Rebuilds the list from the adapter's wrapped items without the old spacer,
                    // then appends the new page.
                    for( DataObject obj : ((DataObjectAdapter) getAdapter()).getData()){
                        if(obj instanceof DataView){
                            DataView view = (DataView) obj;
                            if(!(view.object instanceof WidthEmpty)) {
                                mArray.add(view.object);
                            }
                        }
                    }
                    mArray.addAll(Arrays.asList((DataObject[]) config.promotions));
                    Log.i(TAG, "total: "+mArray.size());

                    // Filters the whole combined list, so earlier promotions are checked again
                    // along with the new page.
                    if(Users.Provider.isHavePurchases()){
                        mArray = fixList(mArray);
                    }

                    mArray.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
                    ((DataObjectAdapter) getAdapter())
                            .setDataIndex(mArray.toArray(new DataObject[0]), PromoWideRow.this);
                    ((DataObjectAdapter) getAdapter()).notifyChangedData();
                    isUpdating = false;
                }

                @Override
                public void onError(int r, Message message) {
                    isUpdating = false;
                }
            });
        }
    }

    // Drops promotions that do not point to an already purchased packet
    protected ArrayList<DataObject> fixList(ArrayList<DataObject> mArray){
        ArrayList<DataObject> purchaseArray = new ArrayList<>();
        // Records whether any promotion was dropped; when none was, the caller's own list is
        // returned as it is.
        boolean change = false;
        for( DataObject obj : mArray){
            if(obj instanceof Promotion){
                Promotion p = (Promotion) obj;
                // A promotion is kept only when its destination is a packet that Billing reports
                // as purchased; one with no destination or another type is dropped. Objects that
                // are not Promotion pass through.
                if(p.destination != null && "packet".equals(p.destination.type) && Billing.getInstance().purchasesExist(p.destination.getId() )){
                    purchaseArray.add(p);
                }else {
                    change = true;
                }
            }else{
                purchaseArray.add(obj);
            }
        }
        if(change){
            mArray = purchaseArray;
        }
        return mArray;
    }

    protected void load(RowPromotion config){
        // A missing or empty first page removes the row and stops paging.
        if(config.promotions == null || config.promotions.length == 0) {
            GlobalVar.GlobalVars().action("remove_row", this.getId());
            fullLoad = true;
            return;
        }

        // Only the promo-wide subtype fills the adapter; other RowPromotion types still set
        // fullLoad and loadedCount below but leave the adapter as it is.
        if(config instanceof RowPromotionPromoWide) {
            RowPromotionPromoWide c = (RowPromotionPromoWide) config;
            ArrayList<DataObject> result = new ArrayList<>(Arrays.asList(c.promotions));
            if(result.size() == 0){
                GlobalVar.GlobalVars().action("remove_row", this.getId());
                return;
            }
            if(Users.Provider.isHavePurchases()){
                result = fixList(result);
                // If every promotion is filtered out, the row is removed and the method returns
                // before fullLoad and loadedCount are updated.
                if(result.size() == 0){
                    GlobalVar.GlobalVars().action("remove_row", this.getId());
                    return;
                }
            }

            result.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
            ((DataObjectAdapter) this.getAdapter()).setDataIndex(result.toArray(new DataObject[0]), this);
        }
        fullLoad = config.promotions.length < limit;
        // Assigned rather than added, because both callers supply the first page, so the next
        // paging offset equals its size.
        loadedCount = config.promotions.length;
    }

    @Override
    public void load(){
        // Promotions embedded in the row definition are used without a request.
        if(row instanceof RowPromotion) {
            this.load((RowPromotion)row);
        }else {
            // Fetches page 0 only while the adapter is empty, so repeated load calls do not send
            // duplicate requests.
            if (((DataObjectAdapter) this.getAdapter()).getData().length == 0) {
                GlobalVar.GlobalVars().action("show_main_loader", 0);
                row.loadPromotion(0, this.limit, new RowPromotion.Loader() {
                    @Override
                    public void onLoad(RowPromotion config) {
                        load(config);
                        GlobalVar.GlobalVars().action("hide_main_loader", 0);
                    }

                    @Override
                    public void onError(int i, Message message) {
                        // On error the row stays in place, unlike an empty response, which removes
                        // it.
                        GlobalVar.GlobalVars().error(message, 2L);
                        GlobalVar.GlobalVars().action("hide_main_loader", 0);
                    }
                });
            }
        }
    }
}
