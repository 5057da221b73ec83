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
 * "Continue watching" row: the latest history entries of the user (row_type history). The server
 * sends one page, so there is no paging. An empty history removes the row.
 */
public class HistoryRow extends BaseRow {
    private final static String TAG = HistoryRow.class.getSimpleName();

    public HistoryRow(HeaderItem headerItem, ObjectAdapter adapter, RowSetsDetail.Row row, int position) {
        super(headerItem, adapter, row, position);
        initProp();
    }

    protected void initProp() {
        top = GlobalVar.scaleVal(474);
        percent = 0;
        width = GlobalVar.scaleVal(152);
        height = GlobalVar.scaleVal(86);
    }

    /**
     * The list ends with a wide spacer, so the last card can still reach the focus position.
     */
    public void load(RowSetsDetail.Row.RowHistory history) {
        if (history == null || history.histories == null || history.histories.length == 0) {
            Log.i(TAG, "remove_row: " + getId());
            fullLoad = true;
            ((DataObjectAdapter) getAdapter()).setData(new DataObject[]{});
            GlobalVar.GlobalVars().action("remove_row", getId());
            return;
        }
        ArrayList<DataObject> list = new ArrayList<>(Arrays.asList(history.histories));
        setRealSize(list.size());
        if (showFirst)
            list.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
        ((DataObjectAdapter) getAdapter()).setDataIndex(list.toArray(new DataObject[0]), this);
        fixPosition();
    }

    @Override
    public void load() {
        load(false);
    }

    /**
     * Without reload, a filled row is left as it is.
     */
    @Override
    public void load(boolean reload) {
        if (row == null) return;
        if (!reload && ((DataObjectAdapter) getAdapter()).getData().length != 0) return;
        if (isUpdating) return;
        isUpdating = true;
        row.loadHistory(new RowSetsDetail.Row.RowHistory.Loader() {
            @Override
            public void onLoad(RowSetsDetail.Row.RowHistory history) {
                isUpdating = false;
                load(history);
            }

            @Override
            public void onError(int error, Message message) {
                isUpdating = false;
                GlobalVar.GlobalVars().error(message, 2L);
            }
        });
    }

    /**
     * History changes while the user watches, so a refresh always asks again.
     */
    @Override
    public void updateData() {
        load(true);
    }
}
