package ag.a24h._leanback.presenters.rows;

import ag.a24h.api.Message;
import ag.a24h.api.RowSetsDetail;
import ag.common.tools.GlobalVar;

import android.util.Log;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

/**
 * Channels found for searchText, shown as one row of the search results. The search answers one
 * page of up to 100 channels without an offset, so the row never asks for more.
 */
public class ChannelSearchRow extends ChannelRow {
    private final static String TAG = ChannelSearchRow.class.getSimpleName();
    protected final String searchText;

    public ChannelSearchRow(String searchText, HeaderItem headerItem, ObjectAdapter adapter, RowSetsDetail.Row row, int index) {
        super(headerItem, adapter, row, index);
        this.searchText = searchText;
        Log.i(TAG, "create = searchText:" + searchText);
        // The row is built by the search screen, so it loads itself at once.
        load();
    }

    @Override
    public void load(boolean reload) {
        if (row == null || searchText == null)
            return;
        GlobalVar.GlobalVars().action("show_main_loader", 0L);
        row.loadSearchChannels(searchText, new RowSetsDetail.Row.RowChannels.Loader() {
            @Override
            public void onLoad(RowSetsDetail.Row.RowChannels channels) {
                loadDate = System.currentTimeMillis();
                // An empty answer removes the row, as for any channel row.
                ChannelSearchRow.this.load(channels);
                // The whole result came in one page.
                fullLoad = true;
                GlobalVar.GlobalVars().action("hide_main_loader", 0L);
            }

            @Override
            public void onError(int error, Message message) {
                fullLoad = true;
                GlobalVar.GlobalVars().action("remove_row", getId());
                GlobalVar.GlobalVars().error(message, 2L);
                GlobalVar.GlobalVars().action("hide_main_loader", 0L);
            }
        });
    }
}
