/*
 * Adapts an array of DataObject items to the Leanback ObjectAdapter API, with positions mapping
 * straight to array indices and stable ids taken from each item's getId. The setDataIndex variants
 * wrap raw items in DataView records that carry their position, a row index and an optional
 * BaseRow, then hand the wrapped array to setData. setData replaces the whole array and notifies
 * observers, blocking key events during the notification and unblocking them 100 ms later through
 * a Handler.
 */
package ag.common.data;

import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.models.Promotion;
import ag.a24h.api.models.contents.Content;
import ag.common.tools.WinTools;

import android.os.Handler;
import android.util.Log;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

public class DataObjectAdapter extends ObjectAdapter {
    private final String TAG = DataObjectAdapter.class.getSimpleName();
    /**
     * Can become null through setData(null), so size, get and getPosition all guard against null
     * rather than assuming the empty array.
     */
    private DataObject[] mItems = new DataObject[]{};
    private final DataSource.dataClient dataClient = null;
    protected DataObject current;

    public DataObjectAdapter() {
        super();
        setHasStableIds(true);
    }

    public DataObjectAdapter(Presenter presenter) {
        super(presenter);
        setHasStableIds(true);
    }

    public DataObjectAdapter(PresenterSelector presenterSelector) {
        super(presenterSelector);
        setHasStableIds(true);
    }

    public void clear(){
        mItems = new DataObject[]{};
        notifyChangedData();
    }

    public DataObject[] all(){
        return mItems;
    }

    @Override
    public long getId(int position) {
        // Out-of-range positions come back from get as null, so they fall through to the -1 id
        // just like items that are not DataObjects.
        Object obj = get(position);
        if (obj != null && obj instanceof DataObject)
            return ((DataObject) obj).getId();

        return -1;
    }

    /**
     * Linear scan that returns the first index whose id matches, or -1. For example, ids [5, 7, 7]
     * with aId 7 give 1.
     */
    public int getPosition(long aId)
    {
        if (mItems==null) return -1;
        int index = 0;
        for (DataObject dataObject : mItems) {
            if(dataObject.getId() == aId)
                return index;
            index ++;
        }
        return -1;
    }

    @Override
    public int size() {
        return mItems == null ? 0 : mItems.length;
    }

    @Override
    public Object get(int position) {
        return mItems == null || position < 0 || position >= mItems.length ? null : mItems[position];
    }

    public void setDataIndex(DataObject[] aData){
        setDataIndex(aData, null);
    }

    public void setDataIndex(DataObject[] aData, BaseRow row){
        setDataIndexIndex(0, aData, row);
    }

    public void setDataIndexIndex(int aIndex, DataObject[] aData){
        setDataIndexIndex(aIndex, aData, null);
    }

    /**
     * Each element of aData must be non-null, because getId is called on every one. The position
     * is the element's index in aData, and every wrapper gets the same row value aIndex. For
     * example, aIndex 2 and three items give DataViews (0,2), (1,2) and (2,2). A null aData leaves
     * the adapter unchanged.
     */
    public void setDataIndexIndex(int aIndex, DataObject[] aData, BaseRow row){
        if (aData == null)
            return;

        DataView[] mViewed = new DataView[aData.length];
        int position = 0;
        for (DataObject object : aData) {
            DataView obj = new DataView(position, aIndex, object, row);
            mViewed[position] = obj;
            mViewed[position].id = object.getId();
            position ++;
        }
        setData(mViewed);
    }

    public void setCurrent(DataObject current) {
        this.current = current;
    }

    public DataObject getCurrent() {
        return current;
    }

    public void setData(DataObject[] aData){
        setData(aData, true);
    }

    /**
     * With aChange false, the key-blocked notification is skipped, but notifyChangedData still
     * notifies observers at the end.
     */
    public void setData(DataObject[] aData, boolean aChange){
        mItems = aData;
        if (aChange){
            try {
                WinTools.blockKeyEvents(true);
                notifyChanged();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }finally {
                // The unblock runs in finally, so keys are re-enabled even if notifyChanged
                // throws. The no-argument Handler binds to the calling thread's Looper, so this
                // must run on a thread that has one, normally the main thread.
                new Handler().postDelayed(()-> {
                    WinTools.blockKeyEvents(false);
                }, 100);
            }
        }
        notifyChangedData();
    }

    /**
     * Grows the array by one and copies the existing items, so each call costs O(n). Unlike
     * setData, an IllegalStateException from notifyChanged is not caught here.
     */
    public void add(DataObject aData){
        DataObject[] mData = new DataObject[size() + 1];
        if (mItems != null && size() > 0){
            System.arraycopy(mItems, 0, mData, 0, size());
        }

        mData[size()] = aData;
        mItems = mData;
        notifyChanged();
    }

    /**
     * Swallows the IllegalStateException that notifyChanged can throw, so a failed refresh never
     * propagates to the caller.
     */
    public void notifyChangedData(){
        try {
            notifyChanged();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void update(){
        Log.i(TAG, "update:" + this.getClass().getName());
    }

    public DataObject[] getData() {
        return mItems;
    }

    /**
     * Wraps an item for display. getId returns the public id field rather than the wrapped
     * object's id, so it stays 0 until the caller assigns it, as setDataIndexIndex does.
     */
    public static class DataView extends DataLongObject {
        public final int position;
        public long id;
        public DataObject object;
        public int row;
        private BaseRow baseRow;

        @Override
        public long getId() {
            return id;
        }

        /**
         * When the wrapped item is a Content or Promotion whose library_id is 0 and the row
         * supplies a row object, the item inherits that row's library_id. This mutates the wrapped
         * object itself, not a copy.
         */
        public DataView(int aPosition, int aRow, DataObject aObject, BaseRow aRaw){
            position = aPosition;
            object = aObject;
            row = aRow;
            baseRow = aRaw;
            if (aObject instanceof Content && aRaw != null && aRaw.getRow() != null){
                Content cnt = (Content) aObject;
                if (cnt.library_id == 0)
                    cnt.library_id = aRaw.getRow().library_id;
            }
            if (aObject instanceof Promotion && aRaw != null && aRaw.getRow() != null){
                Promotion prom = (Promotion) aObject;
                if (prom.library_id == 0)
                    prom.library_id = aRaw.getRow().library_id;
            }
        }

        public void setBaseRow(BaseRow baseRow) {
            this.baseRow = baseRow;
        }

        public BaseRow getBaseRow() {
            return baseRow;
        }
    }
}
