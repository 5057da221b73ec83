/*
 * Displays a content row whose items come either embedded in the row definition or from paged
 * server requests. load(boolean) picks the source: an embedded RowContent is used directly unless
 * restore is set, and otherwise page 0 is fetched. load(RowContent) fills the adapter, records the
 * real item count with setRealSize and appends a spacer. update later appends further pages when
 * focus comes within ten items of the end. fullLoad and isUpdating guard against extra or
 * overlapping requests.
 */
package ag.a24h._leanback.presenters.rows;

import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSetsDetail.Row;
import ag.a24h.api.RowSetsDetail.Row.ContentHorizontal;
import ag.a24h.api.RowSetsDetail.Row.ContentVertical;
import ag.a24h.api.RowSetsDetail.Row.RowContent;
import ag.a24h.api.models.system.HeightEmpty;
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

public class ContentVerticalRow extends BaseRow {
    private final static String TAG = ContentVerticalRow.class.getCanonicalName();

    /**
     * The row is assigned here because this base constructor receives only the adapter.
     */
    public ContentVerticalRow(ObjectAdapter mAdapter, Row row) {
        super(mAdapter);
        this.initProp();
        this.row = row;
    }

    public ContentVerticalRow(HeaderItem mHeaderItem, ObjectAdapter mAdapter, Row row, int index) {
        super(mHeaderItem, mAdapter, row, index);
        this.initProp();
    }

    /**
     * Resets the card geometry to the vertical-card values.
     */
    protected void initProp(){
        this.top = GlobalVar.scaleVal(535);
        this.percent = 0;
        this.width = GlobalVar.scaleVal(152);
        this.height = GlobalVar.scaleVal(212);
    }

    @Override
    public void update(long position){
        if(fullLoad){
            return;
        }

        if(isUpdating)
            return;

        // A row built without a definition cannot page.
        if(row == null)
            return;

        DataObjectAdapter cAdapter = (DataObjectAdapter) this.getAdapter();
        int p = cAdapter.getPosition(position);

        Log.i(TAG, "update: " + p);
        int size = this.getAdapter().size();
        // When the last item is a spacer, it is excluded from the size used as the fetch offset.
        if(endsWithSpacer())
            size--;

        // Prefetches when focus is within ten items of the real end. Example: 30 items plus a
        // spacer give size 30 after the adjustment, so focus at 20 gives 30 >= 30 and the next
        // page is requested from offset 30.
        if(p + 10 >= size){
            isUpdating = true;
            row.loadContent(size, this.limit, new RowContent.Loader() {
                @Override
                public void onLoad(RowContent config) {
                    // A page with fewer than limit items marks the row fully loaded, so later
                    // updates return early.
                    fullLoad = config.contents.length < limit;
                    Log.i(TAG, "load:"+config.contents.length +" fullLoad: "+fullLoad);
                    ArrayList<DataObject> mArray = new ArrayList<>();
                    // Unwraps the existing items and drops both spacer kinds, so the single spacer
                    // added below stays the last entry.
                    for( DataObject obj : ((DataObjectAdapter) getAdapter()).getData()){
                        if(obj instanceof DataView){
                            DataView view = (DataView) obj;
                            if(!(view.object instanceof WidthEmpty) && !(view.object instanceof HeightEmpty)) {
                                mArray.add(view.object);
                            }
                        }
                    }
                    mArray.addAll(Arrays.asList((DataObject[]) config.contents));
                    // The real size counts only content items and is taken before the spacer is
                    // appended.
                    setRealSize(mArray.size() );
                    Log.i(TAG, "total: " + mArray.size());
                    // showFirst selects a 1280-wide horizontal spacer; otherwise a 720-high
                    // vertical one is used.
                    if(showFirst)
                        mArray.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
                    else
                        mArray.add(new HeightEmpty(-1, GlobalVar.scaleVal(720)));
                    ((DataObjectAdapter) getAdapter())
                            .setDataIndex(mArray.toArray(new DataObject[0]), ContentVerticalRow.this);
                    isUpdating = false;
                }

                @Override
                public void onError(int r, Message message) {
                    // Only the flag is reset, so a later update retries the same offset; no error
                    // is shown.
                    isUpdating = false;
                }
            });
        }
    }

    public void load(RowContent<?> config) {
        // A null config, null contents or an empty array all lead to the remove_row action and
        // fullLoad, so update never pages an empty row.
        if( config != null && config.contents != null &&  config.contents.length != 0){
            Log.i(TAG, "load: " + config.contents.length);
            this.fullLoad = config.contents.length < this.limit;
            // Horizontal cards are chosen by template name or by the type of the first item, and
            // that choice sets the array cast.
            if(config.template.equals("favorite-h") ||
                    config.template.equals("content-h") ||
                    config.contents[0] instanceof ContentHorizontal
            ){
                this.width = GlobalVar.scaleVal(214);
                this.height = GlobalVar.scaleVal(122);
                this.top = GlobalVar.scaleVal(489);
                this.initProp();

                ArrayList<DataObject> dataObjects = new ArrayList<>(Arrays.asList((ContentHorizontal[])config.contents));
                setRealSize(dataObjects.size());
                if(showFirst)
                    dataObjects.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
                else
                    dataObjects.add(new HeightEmpty(-1, GlobalVar.scaleVal(720)));
                ((DataObjectAdapter) this.getAdapter())
                        .setDataIndex(dataObjects.toArray(new DataObject[0]), this);
            }else {
                ArrayList<DataObject> dataObjects = new ArrayList<>(Arrays.asList((ContentVertical[])config.contents));
                setRealSize(dataObjects.size());
                // Vertical cards get a spacer only when showFirst is set; otherwise no trailing
                // placeholder is added.
                if(showFirst)
                    dataObjects.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
                ((DataObjectAdapter) this.getAdapter())
                        .setDataIndex(dataObjects.toArray(new DataObject[0]), this);
            }

            // fixPosition runs once the adapter holds the new list.
            fixPosition();
        }else{
            Log.i(TAG, "remove_row: "+getId());
            this.fullLoad = true;
            GlobalVar.GlobalVars().action("remove_row", this.getId());
        }
    }

    @Override
    public void updateData() {
        Log.i(TAG, "updateData");
        // Forces a network reload even when data is embedded or already present.
        load(true);
    }

    @Override
    public void load(){
        this.load(false);
    }
    @Override
    public void load(boolean restore) {
        Log.i(TAG, "load: " + row.getStringId());
        // Embedded content is used as it is unless restore is requested.
        if (row instanceof RowContent && !restore) {
            this.load((RowContent) row);
            Log.i(TAG, "SKIP");
        } else {
            // Without restore, an adapter that already holds data is left alone, so repeated load
            // calls do not refetch.
            if (((DataObjectAdapter) this.getAdapter()).getData().length == 0 || restore) {

                GlobalVar.GlobalVars().action("show_main_loader", 0);
                this.dataClient = row.loadContent(0, this.limit, new RowContent.Loader() {
                    @Override
                    public void onLoad(RowContent config) {
                        ((DataObjectAdapter) getAdapter()).setData(new DataObject[]{});
                        load(config);
                        fixPosition();

                        GlobalVar.GlobalVars().action("hide_main_loader", 0);
                    }

                    @Override
                    public void onError(int i, Message message) {
                        // A failed first page removes the row outright, unlike a failed later page
                        // in update.
                        GlobalVar.GlobalVars().action("remove_row", getId());
                        GlobalVar.GlobalVars().error(message, 2L);
                        GlobalVar.GlobalVars().action("hide_main_loader", 0);
                    }
                });
            }
        }
    }
}
