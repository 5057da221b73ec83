package ag.a24h.search;

import ag.a24h.home.CardPresenterSelector;
import ag.common.data.DataObjectAdapter;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.VerticalGridPresenter;

/**
 * The results of the older search screen (ControlsFragment): a grid of posters, videos and
 * programs (SearchResult). ControlsFragment fills getAdapter(), a DataObjectAdapter, and listens
 * for selection and clicks.
 */
public class SearchViewFragment extends VerticalGridSupportFragment {

    private static final int COLUMNS = 3;

    public SearchViewFragment() {
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_SMALL, false);
        gridPresenter.setShadowEnabled(false);
        gridPresenter.setNumberOfColumns(COLUMNS);
        setGridPresenter(gridPresenter);
        setAdapter(new DataObjectAdapter(new CardPresenterSelector()));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // No title bar: the search line of ControlsFragment is the title.
        if (getTitleViewAdapter() != null)
            getTitleViewAdapter().updateComponentsVisibility(0);
    }
}
