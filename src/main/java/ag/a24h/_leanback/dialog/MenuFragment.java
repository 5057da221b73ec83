/*
 * Shows a vertical column of row-set icons in a left-side menu, sized to fit a fixed height.
 * onCreateView inflates the layout, then initRowSets() finds the VerticalGrid child fragment and
 * fills it through loadData() when row sets exist. onEvent() dims the menu to 0.3 alpha when the
 * left side loses selection and restores full alpha when it regains it, unless isDialog is set. It
 * also refreshes the adapter on page or playback changes and rebuilds the icon data on
 * reload_data.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.RowSets;
import ag.a24h.common.Base24hFragment;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

// контейнер слева меню
public class MenuFragment extends Base24hFragment {
    protected static final String TAG = "MenuFragment";
    private VerticalGrid verticalGrid;
    /**
     * When true, select_left and show_back leave the menu alpha alone.
     */
    private boolean isDialog = false;
    /**
     * Compared before animating, so a repeated select_left with the same id does nothing.
     */
    protected boolean isLeft;

    public void setIsDialog(boolean isDialog) {
        this.isDialog = isDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_menu, container, false);
        init();
        initRowSets();
        return mMainView;
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);
        switch (event) {
            case "main_menu_show":
                Log.i(TAG, "dialog:"+isDialog + " "+ "main_menu_show: " + id);
                break;
            case "select_left":
                // An id of 1 means left; any other id means not left.
                if (isLeft != (id == 1)) { // 1 left
                    isLeft = id == 1;
                    Log.i(TAG, "isLeft: " + isLeft);
                    if (!isDialog && mMainView != null) {
                        mMainView.animate().alpha(isLeft ? 1f : 0.3f).setDuration(500).start();
                    }
                }
                break;
            case "will_hide_menu":
                Log.i(TAG, "will_hide_menu: " + isLeft + " value: " + id);
                break;
            case "show_back":
                Log.i(TAG, "dialog:"+isDialog + " "+ "show_back");
                // Only id 0 is handled here. It sets the alpha at once instead of animating, to
                // match the current isLeft state.
                if (id == 0 && !isDialog) {
                    if (mMainView != null) {
                        mMainView.setAlpha(isLeft ? 1f : 0.3f);
                    }
                }
                break;
            case "change_page":
            case "hide_playback":

                // Asks the existing adapter to redraw its items without replacing the data array.
                if (verticalGrid != null) {
                    ((DataObjectAdapter) verticalGrid.getAdapter()).notifyChangedData();
                }
                break;
            case "reload_data":
                loadData();
                break;
            case "showMenu":
                Log.i(TAG, "dialog:"+isDialog + " "+ "showMenu");
                break;
            default:
                break;
        }
    }

    private void loadData() {
        Log.i(TAG, ">>loadData: " + RowSets.getRowSets().length);
        // Holds one icon per row set, in the order getRowSets() returns them.
        RowSets.RowSetsIcon[] dataArray = new RowSets.RowSetsIcon[RowSets.getRowSets().length];
        int i = 0;
        for (RowSets rs: RowSets.getRowSets()) {
            dataArray[i++] = rs.getIcon();
        }

        if (verticalGrid != null) {
            ((DataObjectAdapter)verticalGrid.getAdapter()).setData(dataArray);
            // Icons are 36 tall with a preferred gap of 24, in the units GlobalVar.scaleVal takes,
            // and the gap shrinks only when the column would exceed 480. Example: 10 row sets need
            // 60*10-24=576, so the gap becomes round(120/9)=13 and the height is 49*10-13=477. The
            // division runs only with at least 9 row sets, so its divisor is never zero.
            float gap = 24;
            if ((36 + gap) * RowSets.getRowSets().length - gap > 480) {
                gap = Math.round((480 - 36f * RowSets.getRowSets().length) / (RowSets.getRowSets().length - 1) );
            }
            verticalGrid.getVerticalGridView().setVerticalSpacing(GlobalVar.scaleVal(gap));

            FrameLayout.LayoutParams l = (FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams();
            // The height covers n icons and n-1 gaps, and CENTER_VERTICAL keeps the column in the
            // middle of its parent.
            l.height = GlobalVar.scaleVal(((36 + gap) * RowSets.getRowSets().length) - gap);
            l.gravity = Gravity.CENTER_VERTICAL;
            verticalGrid.getVerticalGridView().setLayoutParams(l);
        }
    }

    private void initRowSets() {
        verticalGrid = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.rowSetsIconList);

        // With no row sets the grid stays empty; a later reload_data event fills it through
        // loadData().
        if (RowSets.getRowSets() == null) return;

        if (verticalGrid != null)
            loadData();

    }
}
