/*
 * Tracks analytics for a screen built from a RowSets, under a page name made of pref followed by
 * the row set's metrics name. That page is recorded on attach and re-recorded on return when
 * another page has become current. Item events are sent only while no BaseMainDialog is open and
 * this page is the current Metrics page.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h._leanback.activities.BaseActivity;
import ag.a24h._leanback.common.AtvFragment;
import ag.a24h._leanback.dialog.BaseMainDialog;
import ag.a24h.api.RowSets;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.counters.Metrics;

import android.content.Context;

public class RowSetBaseFragment extends AtvFragment {
    private static final String TAG = "RowSetBaseFragment";
    protected RowSets rowSets;
    /**
     * Prefix put before the row set's metrics name; empty by default.
     */
    protected String pref = "";

    public void setRowSets(RowSets rowSets) {
        this.rowSets = rowSets;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        metrics();
    }

    protected String metricsPage() {
        if (rowSets != null)
            return pref + rowSets.metrics();
        else
            return pref;
    }

    /**
     * Skips the page event when Metrics already has this page and id as current, so attaching
     * again does not count twice.
     */
    protected void metrics() {
        if (rowSets != null)
            if (!Metrics.isCurrent(metricsPage(), rowSets.getId())) {
                Metrics.page(metricsPage(), rowSets.getId());
            }
    }

    protected void showData(DataObjectAdapter.DataView data) {
        if (data.getBaseRow() != null && BaseActivity.getStackManager() != null && BaseActivity.getStackManager().getCurrentFragment() == this) {
            String contentType = data.getBaseRow().getRow() == null ? "channels" : data.getBaseRow().getRow().contentType;
            // Uses the row's id, or the BaseRow's own id when it has no row.
            long id = data.getBaseRow().getRow() == null ? data.getBaseRow().getId() : data.getBaseRow().getRow().getId();
            metrics("show", data.getBaseRow().getIndex(), data.position, contentType, id, data.object);
        }
    }

    public void restoreFocus() {
        if (Metrics.getCurrentPage() == null || !Metrics.getCurrentPage().equals(metricsPage()))
            Metrics.back(metricsPage());
    }

    /**
     * The label is row index x position _ id: row 2, position 5 and id 40 give 2x5_40.
     */
    protected void metrics(String type, int xy, int i, String tp, long id, DataObject currentItem) {
        if (!BaseMainDialog.isShow && metricsPage().equals(Metrics.getCurrentPage()))
            Metrics.event(type + "_" + tp, currentItem.getId(), xy + "x" + i + "_" + id);
    }

}
