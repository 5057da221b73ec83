/*
 * Shows a three-column grid of content items similar to the current one and reports focus,
 * selection and clicks to the rest of the screen through action broadcasts. setContents must
 * supply the array before the view is created, because onCreateView builds the grid data from it
 * and appends a trailing HeightEmpty item. setup creates the grid fragment and its listeners,
 * while show and hide toggle isShow, which decides whether selection changes are broadcast as
 * select_object_simple. focusRow places the focus frame from the selected column, and
 * dispatchKeyEvent closes the panel on back or on left from the first column.
 */
package ag.a24h._leanback.activities.fragments.content;

import ag.a24h.R;
import ag.a24h._leanback.common.AtvGridFragment;
import ag.a24h._leanback.presenters.rows.ContentSimilarRow;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.system.FocusPosition;
import ag.a24h.api.models.system.HeightEmpty;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

public class SimilarFragment extends Base24hFragment {
    protected static final String TAG = SimilarFragment.class.getSimpleName();

    protected AtvGridFragment atvGridFragment;

    /**
     * Last item selected or clicked in the grid; show and the key handling read its position.
     */
    protected DataObjectAdapter.DataView dataView;
    protected ContentSimilarRow baseRow;
    /**
     * Set only on click, together with currentItemViewHolder, so restoreFocus returns to the last
     * clicked item rather than the last focused one.
     */
    protected Content currentContent;
    protected Presenter.ViewHolder currentItemViewHolder;


    protected Content []contents;
    /**
     * True between show and hide; selection broadcasts are sent only while it is set.
     */
    private boolean isShow = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_similar, container, false);

        init();
        mMainView.requestFocus();
        setup();

        // baseRow also supplies the item geometry and window alignment used by focusRow and the
        // selection listener.
        baseRow = new ContentSimilarRow(atvGridFragment.getAdapter(), null);
        baseRow.setShowFirst(false);
        ArrayList<DataObject> d = new ArrayList<>();
        // Arrays.asList needs a non-null array, so setContents must be called before the view is
        // created.
        d.addAll( Arrays.asList(contents));
        d.add(new HeightEmpty(-1, 720));
        ((DataObjectAdapter) atvGridFragment.getAdapter()).setDataIndex( d.toArray(new DataObject[]{}), baseRow);

        return mMainView;
    }

    /**
     * Focuses the grid's first item, broadcasts focus_show and re-announces the last selected item
     * if there is one.
     */
    public void show() {
        isShow = true;
        Log.i(TAG, "show");
        mMainView.requestFocus();
        focusRow();
        atvGridFragment.getGridPresenter().getVerticalGridView().requestFocus();
        atvGridFragment.setSelectedPosition(0);

        focus();

        action("focus_show", 1);

        if(dataView != null)
            action("select_object_simple", dataView.getId(), dataView.object);
    }

    @Override
    public boolean focus() {
        return focus(0);
    }

    // Retries focusing the first item until its view holder is available.
    public boolean focus(int index) {

        // Gives up after 100 attempts spaced 10 ms apart: focus(0) fails and posts focus(1), and
        // so on up to focus(99), while focus(100) returns without posting. Only a success on the
        // first, synchronous try returns true to the caller.
        if (index < 100) {

            RecyclerView.ViewHolder selectedItemViewHolder =
                    atvGridFragment.getGridPresenter().getVerticalGridView()
                            .findViewHolderForAdapterPosition(0);

            if (selectedItemViewHolder != null
                    && selectedItemViewHolder.itemView.requestFocus()) {

                action("focus_show", 1);

                return true;
            }

            new Handler().postDelayed(() -> focus(index + 1), 10);
        }
        return false;
    }

    public void setContents(Content []contents) {
        this.contents = contents;
    }

    /**
     * Runs on the show_data event and logs a show metric using the item's own position rather than
     * the grid selection.
     */
    protected void showData(DataObjectAdapter.DataView view) {
        if( view != null) {
            Log.i(TAG, "position:" + view.position);
            if( view.object instanceof Content) {
                metrics("show", view.object, view.position);
            }
        }
    }

    @Override
    protected void onEvent(String event, long id, Intent intent) {
        super.onEvent(event, id, intent);
        if ("show_data".equals(event)) {
            showData((DataObjectAdapter.DataView) intent.getSerializableExtra("obj"));
        }
    }

    /**
     * Returns focus to the last clicked item; its selection broadcast is posted 100 ms later
     * rather than sent at once.
     */
    public void restoreFocus() {
        focusRow();
        if(currentItemViewHolder != null) {
            currentItemViewHolder.view.requestFocus();
        }
        if(currentContent != null) {
            new Handler().postDelayed(() ->
                action("select_object_simple", currentContent.getId(), currentContent)
                , 100);
        }
        action("focus_show", 1);
    }

    /**
     * Returns without creating the grid when detached from an activity. AtvGridFragment(3) sets
     * the three columns that the fixed 3 in dispatchKeyEvent relies on.
     */
    protected void setup() {
        if( getActivity() == null) {
            return;
        }
        atvGridFragment = new AtvGridFragment(3);
        atvGridFragment.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item != null) {
                currentItemViewHolder = itemViewHolder;
                dataView = (DataObjectAdapter.DataView) item;
                currentContent = (Content)dataView.object;
                // A click opens the item through show_more and is logged as a click metric.
                action("show_more", currentContent.getId(), currentContent);
                metrics("click", currentContent);
            }
        });

        atvGridFragment.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if( item instanceof DataObjectAdapter.DataView) {
                dataView = (DataObjectAdapter.DataView) item;
                if(isShow)
                    action("select_object_simple", dataView.getId(), dataView.object);
                Log.i(TAG, "position:" + dataView.position);
                if( dataView.object instanceof Content) {
                    metrics("focus", dataView.object);
                }
            }

            // Each selection re-applies baseRow's window alignment, so the grid scrolls the
            // selected row to the row's configured offset.
            VerticalGridView v1 = atvGridFragment.getGridPresenter().getVerticalGridView();
            if( v1 != null && baseRow != null) {
                v1.setWindowAlignment(baseRow.getWindowAlign());
                v1.setWindowAlignmentOffsetPercent(baseRow.getPercent());
                v1.setWindowAlignmentOffset(baseRow.getTop());
            }
            focusRow();
        });

        getChildFragmentManager().beginTransaction().replace(R.id.grid_content, atvGridFragment).commitAllowingStateLoss();
    }

    public void focusRow() {
        if( baseRow == null) return;
        // The frame's left edge is baseRow.getLeft() + column * (item width + horizontal spacing).
        // With 3 columns and position 4 selected, column is 1, so the frame sits one item width
        // plus spacing to the right; the top is always scaleVal(39).
        FocusPosition position = new FocusPosition(baseRow.getLeft(), GlobalVar.scaleVal(39), baseRow.getWidth(), baseRow.getHeight());
        // Without a presenter the frame stays over the first column.
        if ( atvGridFragment.getGridPresenter() == null) {
            position.left = baseRow.getLeft();
        } else {
            int pos = atvGridFragment.getGridPresenter().getVerticalGridView().getSelectedPosition()
                    % atvGridFragment.getGridPresenter().getNumberOfColumns();
            Log.i(TAG, "pos: " + pos);
            int w = baseRow.getWidth() + atvGridFragment.getGridPresenter().getVerticalGridView().getHorizontalSpacing();
            position.left = baseRow.getLeft() + ( pos * w);
        }

        action("focus_position", position.getId(), position);
    }

    protected void metrics(String action, DataObject object) {
        metrics(action, object, atvGridFragment.getGridPresenter().getVerticalGridView().getSelectedPosition());
    }

    /**
     * Logged only while the metrics page is similar, labelled row x column. Position 7 with 3
     * columns gives column 1 and row (7 - 1) / 3 = 2, so the label is 2x1.
     */
    protected void metrics(String action, DataObject object, int position) {
        if( "similar".equals(Metrics.getCurrentPage())) {
            int pos = position
                    % atvGridFragment.getGridPresenter().getNumberOfColumns();
            int i = (position - pos) / atvGridFragment.getGridPresenter().getNumberOfColumns();


            Metrics.event(action + "_content",  object.getId(), i+"x"+pos);
        }
    }

    /**
     * Resets the grid to the first item and broadcasts that the panel is closing; clearing isShow
     * stops selection broadcasts.
     */
    public void hide() {
        isShow = false;
        atvGridFragment.setSelectedPosition(0);
        action("logo_state", 1);
        action("focus_show", 0);
        action("hide_similar", 0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key presses (ACTION_DOWN) are handled. Back closes the panel, and so does left from
        // a first-column item (position divisible by 3). Up in the first row, or with nothing
        // selected yet, is consumed and not passed on, while other keys go to the base class.
        boolean key = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "KeyEvent: " + event.getKeyCode());

            if (GlobalVar.isBack(event)) {
                hide();
                key = true;
            }

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (dataView != null) {
                        Log.i(TAG, "position: " + dataView.position);
                        if (dataView.position % 3 == 0) {
                            hide();
                            key = true;
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (dataView != null) {
                        Log.i(TAG, "position: " + dataView.position);
                        if (dataView.position < 3) {
                            key = true;
                        }
                    } else {
                        key = true;
                    }

                    break;
            }
        }

        return key || super.dispatchKeyEvent(event);
    }

}
