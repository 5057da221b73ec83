/*
 * Shows a one-column leanback grid of cards from a DataObjectAdapter and moves its selection one
 * row per D-pad up or down press, dropping repeats of the same key that arrive within 100 ms.
 * onCreate installs a presenter that stores the grid view in this fragment when it builds the grid
 * view holder. Until then the view field is null. Item animations are switched off, and the
 * selected row is held at a fixed scaled offset.
 */
package ag.a24h._leanback.activities.fragments.search;

import ag.a24h.widgets.CardPresenterSelector;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

/**
 * FYI there are many ways to select items in a grid view. This is just one possible solution.
 */
public class TopVerticalGrid extends VerticalGridSupportFragment {

    private static final String TAG = TopVerticalGrid.class.getSimpleName();
    /**
     * Set only in CustomGridPresenter.initializeGridViewHolder, so it is null until the presenter
     * has built the grid view.
     */
    private VerticalGridView verticalGridView;

    /**
     * lastKey and lastPress are refreshed on every dispatchKeyEvent call, throttled or not, and
     * together drive the 100 ms repeat filter.
     */
    private int lastKey = 0;
    protected long lastPress = 0; // Время последнего нажатия
    public VerticalGridView getVerticalGridView(){
        return verticalGridView;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setupFragment();
    }

    /**
     * Jumps without a smooth scroll, and does nothing until both the grid view and its adapter
     * exist.
     */
    public void setSelectedPositionQuick(int position) {
        if (verticalGridView != null && verticalGridView.getAdapter() != null) {
            verticalGridView.setSelectedPosition(position);
        }
    }

    /**
     * Returns true when the key counts as handled. A DOWN within 100 ms of a previous DOWN returns
     * false, a fast repeated UP returns true without moving, and any other key returns false.
     * Because lastPress is refreshed every call, a held key repeating faster than 100 ms keeps
     * being throttled after the first press.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean winSkip = true;
        switch (event.getKeyCode()) {

            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Example: DOWN at t=0 moves, DOWN at t=80 is dropped and resets lastPress to 80,
                // and DOWN at t=250 moves again since 250 - 80 > 100.
                if (lastKey != KeyEvent.KEYCODE_DPAD_DOWN || System.currentTimeMillis() - lastPress > 100) {
                    // On the last row (selected == size - 1) nothing moves, but the key is still
                    // reported as handled.
                    if (verticalGridView.getSelectedPosition() < (this.getAdapter()).size() - 1) {
                        Log.i(TAG, "DOWN");
                        verticalGridView.setSelectedPositionSmooth(verticalGridView.getSelectedPosition() + 1);
                    } else {
                        Log.i(TAG, "DOWN - SKIP");
                    }
                } else {
                    winSkip = false;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (lastKey == KeyEvent.KEYCODE_DPAD_UP && System.currentTimeMillis() - lastPress <= 100) {
                    Log.i(TAG, "UP - Skip");
                } else {
                    verticalGridView.setSelectedPositionSmooth(verticalGridView.getSelectedPosition() - 1);
                    Log.i(TAG, "UP");
                }
                break;
            default:
                winSkip = false;
                break;
        }
        lastPress = System.currentTimeMillis();
        lastKey = event.getKeyCode();
        return winSkip;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Flags 0 turns off every title component, so no title, branding or search view is shown.
        getTitleViewAdapter().updateComponentsVisibility(0);
    }

    private void setupFragment() {
        CustomGridPresenter gridPresenter = new CustomGridPresenter();

        // With one column each adapter position is one row, which is what the plus or minus 1
        // steps in dispatchKeyEvent rely on.
        setAdapter(new DataObjectAdapter(new CardPresenterSelector()));
        gridPresenter.setShadowEnabled(false);

        setGridPresenter(gridPresenter);
        gridPresenter.setNumberOfColumns(1);
    }

    class CustomGridPresenter extends VerticalGridPresenter {

        CustomGridPresenter() {
            // No zoom on focus, and unselected items are not dimmed.
            super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        }

        @Override
        protected void initializeGridViewHolder(ViewHolder vh) {
            super.initializeGridViewHolder(vh);
            verticalGridView = vh.getGridView();
            if (verticalGridView.getItemAnimator() != null) {
                verticalGridView.getItemAnimator().setMoveDuration(0);

            }
            verticalGridView.suppressLayout(false);
            // With the percent set to 0, the alignment line comes only from the scaled 90 offset
            // measured from the low edge.
            verticalGridView.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_LOW_EDGE);
            verticalGridView.setWindowAlignmentOffsetPercent(0f);
            verticalGridView.setWindowAlignmentOffset(GlobalVar.scaleVal(90));

            // Dropping the animator makes moves and changes snap into place instead of animating.
            if (verticalGridView.getItemAnimator() != null) {
                verticalGridView.setItemAnimator(null);
            }
        }
    }
}
