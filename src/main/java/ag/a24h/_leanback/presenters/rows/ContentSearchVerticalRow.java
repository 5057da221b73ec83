/*
 * Shows search results for one fixed query as a leanback row that fills itself page by page. The
 * constructor sets the card geometry and calls load right away. load requests the first page from
 * offset 0 and either fills the adapter or asks for the row to be removed. update then appends
 * further pages as focus nears the end. Both paths keep a WidthEmpty spacer as the last adapter
 * item. The base-class flags fullLoad and isUpdating stop extra or overlapping requests.
 */
package ag.a24h._leanback.presenters.rows;

import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.RowSetsDetail.Row;
import ag.a24h.api.RowSetsDetail.Row.ContentHorizontal;
import ag.a24h.api.RowSetsDetail.Row.ContentVertical;
import ag.a24h.api.RowSetsDetail.Row.RowContent;
import ag.a24h.api.models.system.WidthEmpty;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.data.DataObjectAdapter.DataView;
import ag.common.data.DataSource;
import ag.common.tools.GlobalVar;

import android.util.Log;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class ContentSearchVerticalRow  extends BaseRow  {
    private static final String TAG = CollectionVerticalRow.class.getName();
    /**
     * Handle of the first-page request. load cancels the previous handle, if there is one, before
     * issuing a new request; page requests from update are not stored here.
     */
    private DataSource.dataClient dataClient;
    /**
     * Query sent with every page request; it is fixed for the row's lifetime.
     */
    protected final String searchText;

    public ContentSearchVerticalRow(String searchText, HeaderItem mHeaderItem, ObjectAdapter mAdapter, Row row, int index) {
        super(mHeaderItem, mAdapter, row, index);
        this.searchText = searchText;
        Log.i(TAG, "create = searchText:"+searchText);
        this.top = GlobalVar.scaleVal(535);
        this.percent = 0;
        this.width = GlobalVar.scaleVal(152);
        this.height = GlobalVar.scaleVal(212);

        // The first page is requested during construction, so the row starts fetching as soon as
        // it exists.
        this.load();
        showFirst = true;
    }

    @Override
    protected boolean autLoad(){
        // Returns false because this row starts its own first load in the constructor.
        return false;
    }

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

        // Only one page request at a time; isUpdating is cleared in onLoad and onError.
        if(isUpdating)
            return;

        DataObjectAdapter cAdapter = (DataObjectAdapter) this.getAdapter();
        int p = cAdapter.getPosition(position);

        Log.i(TAG, "update: " + p);
        // Fetches when focus is on one of the last two adapter slots. Example: 20 results plus the
        // trailing spacer give size 21, so focus on index 19 gives 21 >= 21, and the request
        // starts at offset 20, which is the size minus the spacer.
        if(p + 2 >= this.getAdapter().size()){
            isUpdating = true;
            this.row.loadContentSearch(searchText, this.getAdapter().size() - 1, this.limit, new RowContent.Loader() {
                @Override
                public void onLoad(RowContent config) {
                    if(config.contents == null){
                        fullLoad = true;
                        isUpdating = false;
                        return;
                    }
                    // A page with fewer than limit items means no more results; a null contents
                    // array is handled the same way just above.
                    fullLoad = config.contents.length < limit;
                    Log.i(TAG, "load:"+config.contents.length +" fullLoad: "+fullLoad);
                    ArrayList<DataObject> mArray = new ArrayList<>();
                    // Rebuilds the list from the adapter's wrapped items and drops the old spacer,
                    // so it is not left in the middle once the new page is appended.
                    for( DataObject obj : ((DataObjectAdapter) getAdapter()).getData()){
                        if(obj instanceof DataView){
                            DataView view = (DataView) obj;
                            if(!(view.object instanceof WidthEmpty)) {
                                mArray.add(view.object);
                            }
                        }
                    }
                    mArray.addAll(Arrays.asList((DataObject[]) config.contents));
                    Log.i(TAG, "total: " + mArray.size());
                    // Adds the spacer back so it stays the final item, matching the layout that
                    // load builds.
                    mArray.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
                    ((DataObjectAdapter) getAdapter())
                            .setDataIndex(mArray.toArray(new DataObject[0]), ContentSearchVerticalRow.this);
                    ((DataObjectAdapter) getAdapter()).notifyChangedData();
                    isUpdating = false;
                }

                @Override
                public void onError(int r, Message message) {
                    // Clearing the flag lets the next focus change retry the same page.
                    isUpdating = false;
                    GlobalVar.GlobalVars().error(message, 2L);
                }
            });
        }
    }

    @Override
    public void load(){
        Log.i(TAG, "searchText:" + searchText);
        if(this.dataClient != null){
            this.dataClient.cancel();
        }

        GlobalVar.GlobalVars().action("show_main_loader", 0);
        // Always starts from offset 0 and replaces the adapter contents, so calling load again
        // resets the row to its first page.
        this.dataClient = this.row.loadContentSearch(searchText,  0, this.limit, new RowContent.Loader() {
            @Override
            public void onLoad(RowContent config) {
                if( config.contents != null &&  config.contents.length != 0) {
                    fullLoad = config.contents.length < limit;
                    // Horizontal cards are chosen by the template name or, failing that, by the
                    // runtime type of the first result. The branch also decides which array type
                    // the contents are cast to.
                    if (config.template.equals("favorite-h") ||
                            config.template.equals("content-h") ||
                            config.contents[0] instanceof RowSetsDetail.Row.ContentHorizontal
                    ) {
                        width = GlobalVar.scaleVal(214);
                        height = GlobalVar.scaleVal(122);
                        top = GlobalVar.scaleVal(489);
                        initProp();
                        ArrayList<DataObject> dataObjects = new ArrayList<>(Arrays.asList((ContentHorizontal[]) config.contents));
                        dataObjects.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
                        ((DataObjectAdapter) getAdapter())
                                .setDataIndex(dataObjects.toArray(new DataObject[0]), ContentSearchVerticalRow.this);
                    }else {
                        ArrayList<DataObject> dataObjects = new ArrayList<>(Arrays.asList((ContentVertical[]) config.contents));
                        dataObjects.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
                        ((DataObjectAdapter) getAdapter())
                                .setDataIndex(dataObjects.toArray(new DataObject[0]), ContentSearchVerticalRow.this);
                    }
                }else{
                    // A null or empty result sends the remove_row action with this row's id and
                    // marks the row fully loaded, so update issues no request.
                    Log.i(TAG, "remove_row: "+getId());
                    fullLoad = true;
                    GlobalVar.GlobalVars().action("remove_row", getId());
                }

                // The loader shown before the request is hidden on both success and error.
                GlobalVar.GlobalVars().action("hide_main_loader", 0);
            }

            @Override
            public void onError(int i, Message message) {
                GlobalVar.GlobalVars().error(message, 2L);
                GlobalVar.GlobalVars().action("hide_main_loader", 0);
            }
        });
    }

}
