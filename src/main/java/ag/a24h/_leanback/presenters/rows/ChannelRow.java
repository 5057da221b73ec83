/*
 * Shows a row of channels from a row definition, with paging, removal of empty rows, and refresh
 * when the user's channel list changes. load(boolean) uses channels embedded in the row unless
 * reloading; otherwise it fetches the first page while the main loader is shown. load(RowChannels)
 * installs the result, or asks for the row to be removed when it is empty. update(id), called as
 * cards are bound, fetches the next page when the item is within 10 of the end. fullLoad ends
 * paging, isUpdating blocks overlapping requests, and loadDate is compared with
 * UsersChannel.loadTime to decide refreshes.
 */
package ag.a24h._leanback.presenters.rows;

import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.system.WidthEmpty;
import ag.a24h.api.v3.UsersChannel;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.util.Log;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class ChannelRow extends BaseRow {
    private final static String TAG = ChannelRow.class.getCanonicalName();

    protected long loadDate = 0;

    public ChannelRow(ObjectAdapter adapter, RowSetsDetail.Row row) {
        // This constructor wraps an adapter that may already hold items, so each existing data
        // view is pointed at this row and its bind-time update calls reach this row.
        super(adapter);
        initProp();
        this.row = row;
        // bind the already present items to this row
        DataObjectAdapter.DataView[] data = (DataObjectAdapter.DataView[]) ((DataObjectAdapter) adapter).getData();
        if (data != null) {
            for (DataObjectAdapter.DataView view : data) {
                view.setBaseRow(this);
            }
        }
    }

    public ChannelRow(HeaderItem headerItem, ObjectAdapter adapter, RowSetsDetail.Row row, int position) {
        super(headerItem, adapter, row, position);
        initProp();
    }

    protected void initProp() {
        top = GlobalVar.scaleVal(474);
        percent = 0;
        width = GlobalVar.scaleVal(152);
        height = GlobalVar.scaleVal(86);
    }

    @Override
    public void update(long id) {
        if (row == null) return;
        if (fullLoad) return;
        if (isUpdating) return;
        int position = ((DataObjectAdapter)getAdapter()).getPosition(id);
        // Prefetch threshold: with 30 items, position 19 gives 29 < 30 and nothing happens;
        // position 20 reaches 30 and a request starts.
        if (position + 10 < getAdapter().size()) return;
        Log.i(TAG, "update: " + position + " updatedStep: " + 10);
        isUpdating = true;
        // A trailing spacer is not a channel.
        dataClient = row.loadChannels(getAdapter().size() - (endsWithSpacer() ? 1 : 0), limit, new RowSetsDetail.Row.RowChannels.Loader() {
            @Override
            public void onLoad(RowSetsDetail.Row.RowChannels row) {
                // A null channel array on a later page ends paging, and the whole row asks to be
                // removed.
                if (row.channels == null) {
                    fullLoad = true;
                    isUpdating = false;
                    GlobalVar.GlobalVars().action("remove_row", getId());
                    return;
                }
                fullLoad = row.channels.length < limit;
                Log.i(TAG, "load:" + row.channels.length + " fullLoad: " + fullLoad + " limit: " + limit);

                ArrayList arrayList = new ArrayList();

                for(DataObject data: ((DataObjectAdapter)getAdapter()).getData()) {
                    if (!(data instanceof DataObjectAdapter.DataView)) continue;
                    DataObjectAdapter.DataView d = ((DataObjectAdapter.DataView)data);
                    // Only WidthEmpty spacers are dropped while the existing objects are copied; a
                    // fresh spacer is added after the new channels when showFirst is set.
                    if (d.object instanceof WidthEmpty) continue;
                    arrayList.add(d.object);
                }
                arrayList.addAll(Arrays.asList((DataObject[]) row.channels));
                Log.i(TAG, "total: " + arrayList.size());
                // The real size is recorded before the spacer is appended, so it counts channels
                // only.
                setRealSize(arrayList.size());
                if (showFirst) {
                    arrayList.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
                }
                ((DataObjectAdapter)getAdapter()).setDataIndex((DataObject[]) arrayList.toArray(new DataObject[0]), ChannelRow.this);
                ((DataObjectAdapter)getAdapter()).notifyChangedData();
                isUpdating = false;
            }
            @Override
            public void onError(int error, Message message) {
                // A paging error only clears isUpdating, so the next bind near the end retries.
                isUpdating = false;
            }
        });
    }


    public void load(RowSetsDetail.Row.RowChannels row) {
        // A missing or empty result stops paging and sends remove_row with this row's id.
        if (row == null || row.channels == null || row.channels.length == 0) {
            GlobalVar.GlobalVars().action("remove_row", getId());
            Log.i(TAG, "remove_row: " + getId());
            fullLoad = true;
            GlobalVar.GlobalVars().action("remove_row", getId());
            return;
        }

        ArrayList arrayList = new ArrayList(Arrays.asList(row.channels));
        Log.i(TAG, "load: " + row.channels.length);
        // Same short-page rule as paging: fewer than limit channels means everything has arrived.
        fullLoad = row.channels.length < limit;

        setRealSize(row.channels.length);

        // add place for right side focus preview
        if (showFirst) {
            arrayList.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
        }
        ((DataObjectAdapter)getAdapter()).setDataIndex((DataObject[])arrayList.toArray(new DataObject[0]), ChannelRow.this);
        fixPosition();
    }

    @Override
    public void load() {
    load(false);
    }

    @Override
    public void load(boolean reload) {
        if (row == null) {
            return;
        }
        // Embedded channels are used directly unless a reload is requested; loadDate is stamped
        // here too, so later refresh checks have a baseline.
        if (row instanceof RowSetsDetail.Row.RowChannels && !reload) {
            RowSetsDetail.Row.RowChannels r = (RowSetsDetail.Row.RowChannels) row;
            if (r.channels != null && r.channels.length > 0 && ! reload) {
                Log.i(TAG, "skip: " + r.channels.length);
                loadDate = System.currentTimeMillis();
                load(r);
                return;
            }
        }

        // Without a reload, a non-empty adapter means the row is already filled and no request is
        // made.
        if (((DataObjectAdapter) getAdapter()).getData().length != 0 && ! reload) {
            return;
        }

        GlobalVar.GlobalVars().action("show_main_loader", 0L);
        dataClient = row.loadChannels(0, limit, new RowSetsDetail.Row.RowChannels.Loader() {
            @Override
            public void onLoad(RowSetsDetail.Row.RowChannels row) {
                loadDate = System.currentTimeMillis();
                load(row);
                GlobalVar.GlobalVars().action("hide_main_loader", 0L);
            }
            @Override
            public void onError(int error, Message message) {
                // A failed first load marks the row fully loaded, so update will not page it, and
                // asks for the row to be removed.
                fullLoad = true;
                GlobalVar.GlobalVars().action("remove_row", getId());
                GlobalVar.GlobalVars().error(message, 2L);
                GlobalVar.GlobalVars().action("hide_main_loader", 0L);
            }
        });
    }

    @Override
    public void setData(DataObject[] data) {
        ArrayList arrayList = new ArrayList(Arrays.asList(data));
        Log.i(TAG, "load: " + data.length);
        // add place for right side focus preview
        if (showFirst) {
            arrayList.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
        }
        ((DataObjectAdapter)getAdapter()).setDataIndex((DataObject[])arrayList.toArray(new DataObject[0]), ChannelRow.this);
    }

    @Override
    public void updateData() {
        super.updateData();
        // updateData always forces a fresh request, bypassing both the embedded channels and the
        // non-empty check.
        load(true);
    }

    @Override
    public void updateDataIfNeed() {
        // Refreshes only when the user's channels loaded after this row did. It calls load()
        // without reload, so embedded channels are applied again and, otherwise, a non-empty
        // adapter is left as is.
        if (loadDate > 0 && UsersChannel.loadTime > 0 && UsersChannel.loadTime > loadDate) load();
    }

    @Override
    protected boolean autLoad() {
        return false;
    }
}
