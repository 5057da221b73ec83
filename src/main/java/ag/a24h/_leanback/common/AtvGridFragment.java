package ag.a24h._leanback.common;

import ag.a24h._leanback.presenters.selector.CardPresenterSelector;
import ag.a24h._leanback.presenters.selector.GridPresentSelector;
import ag.common.data.DataObjectAdapter;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.app.VerticalGridSupportFragment;

/**
 * Card grid with a fixed number of columns, used inside the row and similar pages. The grid
 * presenter and a DataObjectAdapter (cards chosen by CardPresenterSelector) exist from
 * construction, so a page can hand the adapter to its row before the grid is shown.
 */
public class AtvGridFragment extends VerticalGridSupportFragment {

    private final GridPresentSelector gridPresenter;

    /**
     * For the fragment manager when it recreates the fragment; a single column.
     */
    public AtvGridFragment() {
        this(1);
    }

    public AtvGridFragment(int numberOfColumns) {
        gridPresenter = new GridPresentSelector(numberOfColumns);
        setGridPresenter(gridPresenter);
        setAdapter(new DataObjectAdapter(CardPresenterSelector.getPresenter()));
    }

    public GridPresentSelector getGridPresenter() {
        return gridPresenter;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // No title bar: the pages draw their own titles.
        if (getTitleViewAdapter() != null)
            getTitleViewAdapter().updateComponentsVisibility(0);
    }
}
