/*
 * Shows one row of a row set as a full-screen grid of items and turns remote-control key presses
 * into grid moves. setRow supplies the row, onCreateView calls loadData to pick a column count
 * from the row's template, and createGrid builds an AtvGridFragment. A delayed task in createGrid
 * then attaches a BaseRow of the matching kind, which loads its items or receives them. focusDown,
 * focusRight, focusRow and the selection listener do nothing useful until that baseRow exists. The
 * grid fragment, presenter and baseRow are shared by the key handlers, listeners and delayed
 * tasks, and focus-frame placement, menu hand-off and analytics go out as actions and Metrics
 * calls.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h.R;
import ag.a24h._leanback.TimingManager;
import ag.a24h._leanback.activities.BaseActivity;
import ag.a24h._leanback.activities.home.StackItem;
import ag.a24h._leanback.common.AtvGridFragment;
import ag.a24h._leanback.dialog.BaseMainDialog;
import ag.a24h._leanback.presenters.rows.ChannelRow;
import ag.a24h._leanback.presenters.rows.ContentHorizontalRow;
import ag.a24h._leanback.presenters.rows.ContentVerticalGrid;
import ag.a24h._leanback.presenters.selector.GridPresentSelector;
import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Profiles;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.system.FocusPosition;
import ag.a24h.api.models.system.HeightEmpty;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

public class RowFragment extends Base24hFragment implements StackItem {
    private static final String TAG = "RowFragment";
    /**
     * Row to display; its title fills the header and its template chooses the grid layout and
     * BaseRow kind.
     */
    protected RowSetsDetail.Row row;
    protected TextView title;
    protected AtvGridFragment atvGridFragment;
    /**
     * Last clicked item's view, reused by restoreFocus to put focus back on that item.
     */
    protected Presenter.ViewHolder currentItemViewHolder;
    protected DataObjectAdapter.DataView dataView;
    /**
     * Filled lazily from atvGridFragment by the key paths, and replaced whenever createGrid builds
     * a new grid.
     */
    private GridPresentSelector gridPresenter;
    /**
     * Created by the delayed task in createGrid and cleared on Back; while null, movement clamping
     * and the focus frame are skipped.
     */
    private BaseRow baseRow;
    /**
     * Set once baseRow's alignment has been applied; it is never reset, so a later grid keeps the
     * first alignment call only.
     */
    private boolean initGrid = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_row, container, false);
        title = mMainView.findViewById(R.id.title);
        init();
        // Data loading starts here only if setRow already ran before the view was created.
        if (row != null) {
            title.setText(row.title);
            loadData();
        }
        return mMainView;
    }

    /**
     * Moves the selection one line down by adding the column count, clamped to the last real item:
     * with 7 columns, 20 items and position 16, the target 23 becomes 19. line and rows only feed
     * the log.
     */
    protected boolean focusDown() {
        if (atvGridFragment == null) return false;
        if (atvGridFragment.getGridPresenter() == null) return false;
        if (gridPresenter == null)
            gridPresenter = atvGridFragment.getGridPresenter();

        VerticalGridView v = gridPresenter.getVerticalGridView();
        if (v != null) {
            try {
                int size = baseRow.getRealSize();
                int pos = v.getSelectedPosition();
                int line = (pos - pos % gridPresenter.getNumberOfColumns()) / gridPresenter.getNumberOfColumns();
                int rows = (line) * gridPresenter.getNumberOfColumns();
                pos = pos + gridPresenter.getNumberOfColumns();
                pos = pos >= size ? size - 1 : pos;

                Log.i(TAG, ">line: " + line + " col_size: " + gridPresenter.getNumberOfColumns() + " size: " + size + " rowStart: " + rows + " pos: " + v.getSelectedPosition() + " new pos: " + pos);
                v.smoothScrollToPosition(pos);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;

    }

    /**
     * Moves the selection one place forward, clamped to baseRow.realSize - 1 so it stays on real
     * items: with realSize 10 and position 9, the target 10 becomes 9. Expects gridPresenter and
     * its grid view to be non-null, and returns false when baseRow is null.
     */
    protected boolean focusRight() {
        int cols = gridPresenter.getNumberOfColumns();
        int pos = gridPresenter.getVerticalGridView().getSelectedPosition();
        int first_pos = pos % cols;
        pos += 1;

        if (baseRow != null) {
            pos = pos >= baseRow.realSize ? baseRow.realSize - 1 : pos;
            Log.i(TAG, "cols: " + cols + " pos: " + pos + " first: " + first_pos + " realSize: " + baseRow.realSize);
            if (first_pos < cols) {
                gridPresenter.getVerticalGridView().setSelectedPositionSmooth(pos);
                return true;
            }
        }

        return false;
    }

    /**
     * Moves one place left unless the selection is already in the first column (position % columns
     * is 0); that false result lets dispatchKeyEvent hand focus back to the menu.
     */
    protected boolean focusLeft() {
        if (atvGridFragment == null) return false;
        if (atvGridFragment.getGridPresenter() == null) return false;
        GridPresentSelector gridPresenter = atvGridFragment.getGridPresenter();
        if (gridPresenter.getVerticalGridView() != null) {
            int cols = gridPresenter.getNumberOfColumns();
            int pos = gridPresenter.getVerticalGridView().getSelectedPosition();
            int first_pos = pos % cols;

            Log.i(TAG, "cols: " + cols + " pos: " + pos + " first: " + first_pos);
            if (first_pos != 0) {
                pos -= 1;
                gridPresenter.getVerticalGridView().setSelectedPositionSmooth(pos);
                return true;
            }
        }
        return false;
    }

    /**
     * Applies baseRow's window alignment mode, offset percent and top offset to the grid on the
     * first item selection. If the grid view is not ready yet, the flag stays false so the next
     * selection retries.
     */
    private void initGrid() {
        if (initGrid) return;
        VerticalGridView v = atvGridFragment.getGridPresenter().getVerticalGridView();
        if (v == null) return;

        initGrid = true;
        v.setWindowAlignment(baseRow.getWindowAlign());
        v.setWindowAlignmentOffsetPercent(baseRow.getPercent());
        v.setWindowAlignmentOffset(baseRow.getTop());
    }

    /**
     * Handles key-down only; other actions fall through to super. While the grid or its view is
     * missing, every key-down is swallowed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            Log.i(TAG, "keyCode:" + event.getKeyCode());
            if (atvGridFragment == null) return true;
            if (atvGridFragment.getGridPresenter() == null || atvGridFragment.getGridPresenter().getVerticalGridView() == null) return true;

            int position = atvGridFragment.getGridPresenter().getVerticalGridView().getSelectedPosition();
            int pos;

            if (gridPresenter == null)
                gridPresenter = atvGridFragment.getGridPresenter();

            switch (event.getKeyCode()) {

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Presses that TimingManager rejects are still consumed, so they never reach
                    // super.dispatchKeyEvent.
                    if (TimingManager.scrollAcceptVertGrid(event)) {
                        Log.i(TAG, "focusDown: " + focusDown());
                        result = true;

                    } else {
                        Log.i(TAG, "skip");
                        result = true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    if (TimingManager.scrollAcceptVertGrid(event)) {
                        Log.i(TAG, "focusUP: ");
                        if (gridPresenter != null)
                            if ((position + 1) > gridPresenter.getNumberOfColumns()) {
                                // Only when not in the first line: with 7 columns, position 9
                                // scrolls to 2, while positions 0 to 6 stay put.
                                pos = position - gridPresenter.getNumberOfColumns();
                                gridPresenter.getVerticalGridView().smoothScrollToPosition(pos);
                            }
                        result = true;
                    } else {
                        Log.i(TAG, "skip");
                        result = true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // If timing rejects a left press, result stays false and the event goes on to
                    // super.
                    if (TimingManager.scrollAcceptVertGrid(event)) {

                        if (gridPresenter != null)
                            result = focusLeft();

                        // Leftmost column reached: hand focus back to the menu
                        if (!result) {
                            action("focus_show", 0L);
                            action("hide_second", 0L);
                            result = true;
                        }
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // With baseRow null, focusRight returns false and the event goes on to super.
                    if (TimingManager.scrollAcceptVertGrid(event)) {
                        if (gridPresenter != null)
                            result = focusRight();
                    }
                    break;
            }

            // Checked after the switch for any key-down: Back restores the menu focus, drops
            // baseRow so movement and focus-frame updates stop, and consumes the event.
            if (GlobalVar.isBack(event)) {
                action("focus_show", 0L);
                action("hide_second", 0L);

                baseRow = null;
                result = true;
            }
        }

        return result || super.dispatchKeyEvent(event);
    }

    /**
     * Stores the row and refreshes the title if the view already exists; it does not start
     * loading. row must not be null, since its id is logged.
     */
    public void setRow(RowSetsDetail.Row row) {
        this.row = row;
        Log.i(TAG, "row id:" + row.getId());
        if (title != null)
            title.setText(row.title);

    }

    /**
     * Chooses the column count from row.template: 5 for content-h and 7 for channel, content-v and
     * channels; any other template builds no grid. A channels row that carries its channel list
     * passes those items straight in and hides the main loader at once.
     */
    protected void loadData() {

        Log.i(TAG, "template: " + row.template);
        switch (row.template) {
            case "content-h":
                createGrid(5);
                break;
            case "channel":
            case "content-v":
                createGrid(7);
                break;
            case "channels":
                if (row instanceof RowSetsDetail.Row.RowChannels) {
                    RowSetsDetail.Row.RowChannels rows = (RowSetsDetail.Row.RowChannels) row;

                    ArrayList<DataObject> list = new ArrayList<>(Arrays.asList(rows.channels));
                    // Appends a spacer item of scaled height 720 after the channels.
                    list.add(new HeightEmpty(-1,GlobalVar.scaleVal(720)));
                    createGrid(7, list.toArray(new DataObject[0]));

                    action("hide_main_loader", 0L);
                } else {
                    createGrid(7);
                }
                break;
        }
    }

    /**
     * Hides the lines above the selection: p is rounded down to its line start, items more than
     * one line above vanish at once, the line just above fades over 300 ms, and the rest become
     * fully visible. With 7 columns and selection 16, p is 14, so items 0 to 6 hide, 7 to 13 fade
     * and 14 onward show. Only items with a bound view holder are touched.
     */
    protected void hideTop() {
        if (gridPresenter == null) return;
        VerticalGridView v = gridPresenter.getVerticalGridView();
        int p = v.getSelectedPosition();
        int cnt = atvGridFragment.getGridPresenter().getNumberOfColumns();
        p = p - p % cnt;
        Log.i(TAG, "gridPresenter: " + cnt + " pos: " + p);
        if (v.getAdapter() != null)
            for (int i = 0; i < v.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder viewHolder = v.findViewHolderForAdapterPosition(i);
                if (viewHolder != null) {
                    if (i < (p - cnt))
                        viewHolder.itemView.setAlpha(0);
                    else if (i < p) {
                        viewHolder.itemView.animate().setDuration(300).alpha(0).start();
                    } else {
                        viewHolder.itemView.setAlpha(1);
                    }
                }
            }
    }

    /**
     * Without an item array, the channels template falls back to baseRow.load.
     */
    protected void createGrid(int i) {
        Log.i(TAG, "createGrid: " + i);
        createGrid(i, null);
    }

    /**
     * Sends an analytics event named type_tp for the item at grid index i, labelled line x column:
     * with 7 columns, index 10 gives 1x3. Nothing is sent while a BaseMainDialog is showing, and
     * tp defaults to channel.
     */
    protected void metrics(String type, String tp, int i, DataObject currentItem) {
        if (!BaseMainDialog.isShow) {
            if (tp == null) tp = "channel";
            int x = i % atvGridFragment.getGridPresenter().getNumberOfColumns();
            int y = (i - x) / atvGridFragment.getGridPresenter().getNumberOfColumns();

            Metrics.event(type + "_" + tp, currentItem.getId(), y + "x" + x);
        }
    }

    /**
     * Replaces the child grid with a new AtvGridFragment of col columns and wires its listeners
     * before the transaction runs. Does nothing once detached from an activity.
     */
    protected void createGrid(int col, DataObject[] objects) {
        if (getActivity() == null) return;
        atvGridFragment = new AtvGridFragment(col);
        gridPresenter = atvGridFragment.getGridPresenter();
        setup();
        // commitAllowingStateLoss does not throw if state is already saved; the commit is
        // asynchronous, so the grid's views are used only in the delayed tasks below.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.grid_content, atvGridFragment)
                .commitAllowingStateLoss();

        // After 10 ms, builds the BaseRow matching the template, binds it to the grid's adapter
        // and view, and starts its load; templates other than these four get no baseRow.
        new Handler().postDelayed(() -> {
            Log.i(TAG, "template: " + row.template);
            switch (row.template) {
                case "content-v":
                    baseRow = new ContentVerticalGrid(atvGridFragment.getAdapter(), row);
                    baseRow.setShowFirst(false);
                    baseRow.setVerticalGridView(atvGridFragment.getGridPresenter().getVerticalGridView());
                    baseRow.load();
                    break;
                case "channel":
                    baseRow = new ChannelRow(atvGridFragment.getAdapter(), row);
                    baseRow.setShowFirst(false);
                    baseRow.setVerticalGridView(atvGridFragment.getGridPresenter().getVerticalGridView());
                    baseRow.load();
                    break;
                case "content-h":
                    baseRow = new ContentHorizontalRow(atvGridFragment.getAdapter(), row);
                    baseRow.setShowFirst(false);
                    baseRow.setVerticalGridView(atvGridFragment.getGridPresenter().getVerticalGridView());
                    baseRow.load();
                    break;
                case "channels":
                    baseRow = new ChannelRow(atvGridFragment.getAdapter(), row);
                    baseRow.setShowFirst(false);
                    baseRow.setVerticalGridView(atvGridFragment.getGridPresenter().getVerticalGridView());

                    // Only ChannelList items are kept, plus a trailing spacer. realSize counts
                    // the kept items without the spacer and bounds the clamping in the focus moves.
                    if (objects != null) {
                        ArrayList<DataObject> dataObjects = new ArrayList<>();
                        for (DataObject o : objects) {
                            if (o instanceof ChannelList) {
                                dataObjects.add(o);
                            }
                        }
                        dataObjects.add(new HeightEmpty(-1,GlobalVar.scaleVal(720)));
                        Log.i(TAG, "channels size: " + objects.length);
                        baseRow.setData(dataObjects.toArray(new DataObject[]{}));
                        baseRow.setRealSize(dataObjects.size() - 1);
                    } else {
                        Log.i(TAG, "channels size: 0 ");
                        baseRow.load();
                    }
                    break;
            }
        }, 10);
        // Runs with whatever baseRow exists now, which is null or the previous grid's row, since
        // the new one is created later; focus then retries until the grid view appears.
        focusRow();
        new Handler().postDelayed(this::focus, 10);
    }

    /**
     * Installs the click and selection listeners; both read baseRow and the selected grid position
     * when the event fires.
     */
    protected void setup() {
        atvGridFragment.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item != null) {
                // Kept so restoreFocus can return focus to this item.
                currentItemViewHolder = itemViewHolder;
                dataView = (DataObjectAdapter.DataView) item;
                // Clears the current category before opening the item with start_object.
                Profiles.setCurrentCategory(null);
                action("start_object", dataView.getId(), dataView);
                if (baseRow != null) {

                    // The metrics type is the row's content type, or channels when baseRow has no
                    // row.
                    metrics("click", baseRow.getRow() == null ? "channels" : baseRow.getRow().contentType, atvGridFragment.getGridPresenter().getVerticalGridView().getSelectedPosition(), dataView.object);
                }
            }
        });

        atvGridFragment.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            // Selections that arrive before baseRow is created are ignored entirely.
            if (baseRow == null) return;
            initGrid();
            if (item != null) {
                dataView = (DataObjectAdapter.DataView) item;
                action("pre_select_object", dataView.getId(), dataView.object);
                if (itemViewHolder != null)
                    if (itemViewHolder.view != null) {
                        // Focus metrics are sent only when the selected holder has a view.
                        metrics("focus", baseRow.getRow() == null ? "channels" : baseRow.getRow().contentType, atvGridFragment.getGridPresenter().getVerticalGridView().getSelectedPosition(), dataView.object);
                    }
            }
            focusRow();
            // hideTop runs 10 ms later, after this selection callback has returned.
            new Handler().postDelayed(this::hideTop, 10);
        });
    }

    @Override
    public boolean focus() {
        return focus(0);
    }

    /**
     * Requests focus on the grid view, retrying every 10 ms while the grid is not built; attempts
     * stop once i passes 100, about one second. When a retry is scheduled the caller gets false,
     * even if a later attempt succeeds.
     */
    public boolean focus(int i) {
        if (i > 100) return false;
        if (atvGridFragment != null) {
            if (atvGridFragment.getGridPresenter() != null)
                if (atvGridFragment.getGridPresenter().getVerticalGridView() != null) {
                    atvGridFragment.getGridPresenter().getVerticalGridView().requestFocus();
                    return super.focus();
                }
        }
        new Handler().postDelayed(() -> focus(i + 1), 10);
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        new Handler().postDelayed(() -> action("focus_show", 1L), 100);
        metrics();
        action("focus_show", 0L);
        action("show_back", 1L);
    }

    /**
     * Gives category_page for a channels row type, row_page for other rows, and an empty name
     * before a row is set.
     */
    protected String metricsName() {
        if (row != null)
            return "channels".equals(row.row_type) ? "category_page" : "row_page";
        else
            return "";
    }

    protected void metrics() {
        if (row != null)
            Metrics.page(metricsName(), row.getId());
    }

    @Override
    public void setActive(boolean active) {

    }

    @Override
    public void onDetach() {
        // Hides the focus frame as the fragment leaves.
        action("focus_show", 0L);
        super.onDetach();
    }

    /**
     * Re-reports the page with Metrics.back unless it is already current, then refocuses the grid,
     * the last clicked item and the focus frame. A missing row, grid or view holder raises
     * NullPointerException, which is only logged.
     */
    @Override
    public void restoreFocus() {
        try {
            if (!Metrics.isCurrent(metricsName(), row.getId())) {
                Metrics.back(metricsName(), row.getId());
            }
            if (atvGridFragment.getView() != null) {
                atvGridFragment.getView().requestFocus();
            }
            Log.i(TAG, "restoreFocus:" + currentItemViewHolder);
            if (currentItemViewHolder != null) {
                Log.i(TAG, "restoreFocus:" + currentItemViewHolder.view.requestFocus());
                focusRow();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends show events only while this fragment is on top of the activity's stack, using the
     * item's own row and position.
     */
    protected void showData(DataObjectAdapter.DataView data) {
        if (BaseActivity.getStackManager().getCurrentFragment() != this) return;
        if (data.getBaseRow() != null) {
            metrics("show", data.getBaseRow().getRow() == null ? "channels" : data.getBaseRow().getRow().contentType, data.position, data.object);
        }
    }

    @Override
    protected void onEvent(String command, long id, Intent intent) {
        super.onEvent(command, id, intent);
        switch (command) {
            case "show_data":
                showData((DataObjectAdapter.DataView) intent.getSerializableExtra("obj"));
                break;
            case "hide_content":
                new Handler().postDelayed(this::focusRow, 200);
                break;
        }
    }

    /**
     * Sends the focus-frame rectangle for the selected cell. Its top is baseRow's top minus half
     * its height plus 6 scaled units, and its left moves one cell width plus horizontal spacing
     * per column: with 7 columns and selection 9, column 2 gives left + 2 × (width + spacing).
     * Does nothing without baseRow.
     */
    public void focusRow(){
        if (baseRow != null) {
            FocusPosition position = new FocusPosition(
                    baseRow.getLeft(),
                    baseRow.getTop() - (baseRow.getHeight() / 2) + GlobalVar.scaleVal(6),
                    baseRow.getWidth(),
                    baseRow.getHeight()
            );
            if (atvGridFragment.getGridPresenter() != null) {
                int n = atvGridFragment.getGridPresenter().getVerticalGridView().getSelectedPosition() % atvGridFragment.getGridPresenter().getNumberOfColumns();
                position.left = baseRow.getLeft() + n * (baseRow.getWidth() + atvGridFragment.getGridPresenter().getVerticalGridView().getHorizontalSpacing());
            }
            action("focus_position_grid", position.getId(), position);
            action("focus_show", 1L);
        }
    }
}
