/*
 * Shows a category's channels as a row, loading them in one request when the row is constructed.
 * load() asks the row definition for its channels and replaces the adapter contents with them plus
 * a trailing spacer: a WidthEmpty when showFirst is set, otherwise a HeightEmpty. It then hides
 * the main loader and stamps loadDate. updateData reloads when the user's channel list has a load
 * time newer than that stamp.
 */
package ag.a24h._leanback.presenters.rows;

import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.system.HeightEmpty;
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

public class CategoryListRow extends BaseRow {
    private final static String TAG = ChannelRow.class.getName();

    protected long loadDate = 0;

	public CategoryListRow(HeaderItem headerItem, ObjectAdapter adapter, RowSetsDetail.Row row, int position) {
		super(headerItem, adapter, row, position);
        initProp();
		// initProp runs first so the geometry is in place before the constructor starts loading.
		load();
	}

    protected void initProp() {
        top = GlobalVar.scaleVal(474);
        percent = 0;
        width = GlobalVar.scaleVal(152);
        height = GlobalVar.scaleVal(86);
    }

	@Override
	public void load() {
		// A missing row or a row id of 0 means nothing is requested.
		if (row == null || row.getId() == 0) return;
		row.loadChannels(new RowSetsDetail.Row.RowChannels.Loader() {
			@Override
			public void onLoad(RowSetsDetail.Row.RowChannels row) {
				ArrayList arrayList = new ArrayList(Arrays.asList(row.channels));
                Log.i(TAG, "load: " + row.channels.length);
                if (showFirst) {
                    arrayList.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
                } else {
                    arrayList.add(new HeightEmpty(-1, GlobalVar.scaleVal(720)));
                }
                ((DataObjectAdapter) getAdapter()).setDataIndex((DataObject[]) arrayList.toArray(new DataObject[0]), CategoryListRow.this);

                GlobalVar.GlobalVars().action("hide_main_loader", 0L);
                // loadDate is stamped only on success, so the refresh check in updateData cannot
                // fire before one load has completed.
                loadDate = System.currentTimeMillis();
			}
			@Override
			public void onError(int error, Message message) {
				GlobalVar.GlobalVars().error(message, 2L);
				GlobalVar.GlobalVars().action("hide_main_loader", 0L);
			}
		});
	}

    @Override
    public void setData(DataObject[] data) {
        ArrayList arrayList = new ArrayList(Arrays.asList(data));
        Log.i(TAG, "load: " + data.length);
        // setData appends a WidthEmpty regardless of showFirst.
        arrayList.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
        ((DataObjectAdapter) getAdapter()).setDataIndex((DataObject[]) arrayList.toArray(new DataObject[0]), CategoryListRow.this);
    }

    @Override
    public void updateData() {
        super.updateData();
        // E.g. the row loaded at 1000 and the user's channels loaded at 1500: 1500 > 1000, so the
        // row reloads. A zero on either side means that side has not loaded yet, and nothing
        // happens.
        if (loadDate > 0 && UsersChannel.loadTime > 0 && UsersChannel.loadTime > loadDate) load();
    }

    @Override
    protected boolean autLoad() {
        return false;
    }
}
