package ag.a24h.widgets;

import ag.common.data.DataObjectAdapter;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;

/**
 * One horizontal row of cards (the packets of the subscription pages), used as a <fragment> in
 * layouts. The row's items are in getDataAdapter(), drawn by CardPresenterSelector.
 */
public class HorizontalGrid extends RowsSupportFragment {

    private final DataObjectAdapter dataAdapter = new DataObjectAdapter(new CardPresenterSelector());

    private OnItemViewClickedListener clickedListener;

    /**
     * The row is there from the start, so a screen can fill it as soon as it has found the
     * fragment.
     */
    public HorizontalGrid() {
        ListRowPresenter rowPresenter = new ListRowPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false);
        rowPresenter.setShadowEnabled(false);
        rowPresenter.setHeaderPresenter(null);
        rowPresenter.setSelectEffectEnabled(false);
        ArrayObjectAdapter rows = new ArrayObjectAdapter(rowPresenter);
        rows.add(new ListRow(dataAdapter));
        setAdapter(rows);
        // RowsSupportFragment takes a click listener only before its views exist, while the
        // screens set theirs later: one listener is installed now and forwards to theirs.
        setOnItemViewClickedListener((OnItemViewClickedListener) (itemViewHolder, item, rowViewHolder, row) -> {
            if (clickedListener != null)
                clickedListener.onItemClicked(itemViewHolder, item, rowViewHolder, row);
        });
    }

    public DataObjectAdapter getDataAdapter() {
        return dataAdapter;
    }

    /**
     * Sets the click listener of the row's items; may be called at any time.
     */
    public void setOnItemViewClickedListenerCustom(OnItemViewClickedListener listener) {
        clickedListener = listener;
    }
}
