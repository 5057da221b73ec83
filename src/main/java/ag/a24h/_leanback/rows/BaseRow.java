/*
 * Base class for the app's leanback list rows. Each row holds a row description, its position
 * index, layout metrics and the grid views and main view it is drawn in. Subclasses must implement
 * load(), and the header constructor calls it right away when autLoad() is overridden to return
 * true. updateHighlight dims the items before the current selection, fixPosition pulls the
 * selection back from the last two adapter positions, and cancel stops any pending request on
 * dataClient.
 */
package ag.a24h._leanback.rows;

import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.system.HeightEmpty;
import ag.a24h.api.models.system.WidthEmpty;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.data.DataSource;
import ag.common.tools.GlobalVar;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseRow extends ListRow {

    /**
     * Static counter shared by every BaseRow subclass: each row built through the header
     * constructor takes the next value as its id, so ids do not repeat within one process.
     */
    protected static int globalId;
    /**
     * The header constructor sets this to 0, and it changes only through setRealSize; it is
     * separate from the adapter's item count.
     */
    public int realSize;

    public RowSetsDetail.Row getRow() {
        return row;
    }

    protected RowSetsDetail.Row row;
    private static final String TAG = "BaseRow";
    protected HorizontalGridView horizontalGridView;
    protected View mainView;
    protected VerticalGridView verticalGridView;
    protected int index = 0;
    protected boolean showFirst = true;
    /**
     * Unscaled value; getLeft passes it through GlobalVar.scaleVal, so 88 is scaled before any
     * caller uses it.
     */
    protected int left = 88;
    protected int width;
    protected int top;
    protected int percent;
    protected int height;

    protected final int windowAlign = BaseGridView.WINDOW_ALIGN_HIGH_EDGE;
    protected DataSource.dataClient dataClient;

    protected boolean fullLoad = false;
    protected boolean isUpdating = false;
    protected int limit = 10;
    protected final int updatedStep = 10;

    public BaseRow(HeaderItem item, ObjectAdapter adapter, RowSetsDetail.Row row, int index) {
        super(item, adapter);
        realSize = 0;
        setId(globalId++);
        this.row = row;
        this.index = index;
        this.showFirst = true;
        // row and index are assigned before this call so that a subclass load() can read them; the
        // base autLoad() returns false, so loading here happens only for subclasses that override
        // it.
        if (autLoad())
            load();
    }

    /**
     * Adapter-only constructor: it assigns no id from globalId, no row and no index, and it never
     * calls load().
     */
    public BaseRow(ObjectAdapter adapter) {
        super(adapter);
    }

    public void setShowFirst(boolean show){showFirst = show;}

    /** Whether the adapter ends in a spacer (WidthEmpty on a home row, HeightEmpty on a grid page), which is no item. */
    protected boolean endsWithSpacer() {
        // The adapter must be a DataObjectAdapter or this cast throws. For data [A, B,
        // DataView(WidthEmpty)] the result is true; an empty array gives false.
        DataObject[] data = ((DataObjectAdapter) getAdapter()).getData();
        return data.length > 0 && data[data.length - 1] instanceof DataObjectAdapter.DataView
                && (((DataObjectAdapter.DataView) data[data.length - 1]).object instanceof WidthEmpty
                || ((DataObjectAdapter.DataView) data[data.length - 1]).object instanceof HeightEmpty);
    }
    public boolean getShowFirst(){return showFirst;}
    public int getIndex(){return index;}
    public int getLeft() {
        return GlobalVar.scaleVal(left);
    }

    public int getWidth() {
        return width;
    }

    public int getTop() {
        return  top ;
    }

    public int getPercent() {
        return percent;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The force flag is ignored here; subclasses that care about it override this method.
     */
    public void load(boolean force){
        load();
    }

    public HorizontalGridView getHorizontalGridView() {
        return horizontalGridView;
    }

    public void setHorizontalGridView(HorizontalGridView horizontalGridView) {
        this.horizontalGridView = horizontalGridView;
    }

    public void setVerticalGridView(VerticalGridView verticalGridView) {
        this.verticalGridView = verticalGridView;
    }

    public VerticalGridView getVerticalGridView() {
        return verticalGridView;
    }

    public void updateHighlight(int pos) {
        Log.i(TAG, "updateHighlight: " + pos);
        if (horizontalGridView == null)
            return;
        // A selection above 0 overrides the pos argument, so fixPosition's delayed call ends up
        // highlighting from the real selection.
        if(horizontalGridView.getSelectedPosition()>0)
            pos = horizontalGridView.getSelectedPosition();
        if(pos<0 || horizontalGridView.getAdapter()==null)
            return;
        Log.i(TAG, "updateHighlight: "+pos+" count: "+horizontalGridView.getAdapter().getItemCount());

        for (int i = 0; i < horizontalGridView.getAdapter().getItemCount(); i++) {
            // Only bound, on-screen items have a view holder, so items that are scrolled out get
            // their alpha when they are bound again, not here.
            RecyclerView.ViewHolder vh = horizontalGridView.findViewHolderForAdapterPosition(i);
            if (vh != null) {
                // Items before pos are dimmed and the rest are fully opaque; with pos 3, items 0–2
                // get 0.25 and items from 3 on get 1.0.
                float alpha = (i < pos) ? 0.25f : 1.0f;
                Log.i(TAG, "updateHighlight RecyclerView.ViewHolder no vh " + i+" pos:"+pos+" alpha: "+alpha);
                if (alpha != vh.itemView.getAlpha()) {
                    vh.itemView.setAlpha(alpha);
                }
            }
        }
    }

    public void setMainView(View mainView) {
        this.mainView = mainView;
    }

    public void setAlpha(float alpha, boolean bAnimate) {
        if (mainView != null) {
            // A running fade is cancelled first so that it cannot finish after, and overwrite, the
            // alpha set now.
            mainView.animate().cancel();
            if (bAnimate)
                mainView.animate().setDuration(200).alpha(alpha).start();
            else
                mainView.setAlpha(alpha);
        }
    }

    public void setFullLoad(boolean bFullLoad) {
        this.fullLoad = bFullLoad;
    }

    public abstract void load();

    public void update(long delta) {
    }

    public void setData(DataObject[] res) {
    }

    public void updateDataIfNeed() {
    }

    public void updateData() {
    }

    public void cancel() {
        if (dataClient != null)
            dataClient.cancel();
    }

    protected void fixPosition() {
        Log.i(TAG, "fixPosition: "+horizontalGridView);

        if (horizontalGridView != null && horizontalGridView.getAdapter()!= null) {
            RecyclerView.Adapter arrayList = horizontalGridView.getAdapter();
            Log.i(TAG, "verticalGridView.getSelectedPosition" + horizontalGridView.getSelectedPosition() + " arrayList.size(): " + arrayList.getItemCount());
            // Keeps the selection off the final two positions. With 10 items and selection 9 or 8,
            // it moves to 8; with selection 7 nothing changes.
            if (horizontalGridView.getSelectedPosition() >= arrayList.getItemCount() - 2) {

                Log.i(TAG, "new Pos: " + (arrayList.getItemCount() - 2));
                horizontalGridView.setSelectedPositionSmooth(arrayList.getItemCount() - 2);

                // The 100 ms delay lets the smooth scroll start before the alphas are recomputed;
                // Handler() uses the calling thread's looper, so this must run on a looper thread.
                new Handler().postDelayed(() -> {
                    updateHighlight(arrayList.getItemCount() - 1);
                }, 100);
            }
        }
    }

    public int getRealSize() {
        return realSize;
    }

    public void setRealSize(int realSize) {
        this.realSize = realSize;
    }

    protected boolean autLoad(){return false;}

    public int getWindowAlign() {
        return windowAlign;
    }
}
