package ag.a24h._leanback.presenters.selector;

import ag.a24h._leanback.presenters.CommonListRowPresenter;
import ag.a24h._leanback.presenters.rows.BrandedButtonRow;
import ag.a24h._leanback.presenters.rows.ButtonRow;
import ag.a24h._leanback.presenters.rows.CollectionVerticalRow;
import ag.a24h._leanback.presenters.rows.ContentHorizontalRow;
import ag.a24h._leanback.presenters.rows.ContentSearchHorizontalRow;
import ag.a24h._leanback.presenters.rows.PromoBackgroundRow;
import ag.a24h._leanback.presenters.rows.PromoWideRow;
import ag.a24h._leanback.presenters.rows.ContentSearchVerticalRow;
import ag.a24h._leanback.presenters.rows.ContentVerticalRow;
import ag.a24h._leanback.rows.BaseRow;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Row presenters of the home, row-set and search pages. Each BaseRow gets a presenter of its own:
 * the presenter hands the row its grid and view and starts the row's load when the row is first
 * laid out, and sizes the row from the row type's card size (in design units). Plain rows (the
 * search page's trailing placeholder) share one presenter.
 */
public class RowPresenterSelector extends PresenterSelector {

    /**
     * A new selector for one page's adapter.
     */
    public static RowPresenterSelector getRowPresenter() {
        return new RowPresenterSelector();
    }

    private final Map<BaseRow, Presenter> presenters = new WeakHashMap<>();
    private final Presenter listRowPresenter = new CommonListRowPresenter(152, 212);

    @Override
    public Presenter getPresenter(Object item) {
        if (!(item instanceof BaseRow))
            return listRowPresenter;
        BaseRow row = (BaseRow) item;
        Presenter presenter = presenters.get(row);
        if (presenter == null) {
            int[] size = cardSize(row);
            presenter = new CommonListRowPresenter(size[0], size[1], row);
            presenters.put(row, presenter);
        }
        return presenter;
    }

    @Override
    public Presenter[] getPresenters() {
        ArrayList<Presenter> list = new ArrayList<>(presenters.values());
        list.add(listRowPresenter);
        return list.toArray(new Presenter[0]);
    }

    /**
     * Card width and height in design units; subclasses are tested before the rows they extend.
     */
    protected static int[] cardSize(BaseRow row) {
        if (row instanceof PromoBackgroundRow)
            return new int[]{1280, 692};
        if (row instanceof CollectionVerticalRow)
            return new int[]{312, 588};
        if (row instanceof PromoWideRow)
            return new int[]{816, 256};
        if (row instanceof BrandedButtonRow)
            return new int[]{214, 122};
        if (row instanceof ButtonRow)
            return new int[]{164, 122};
        if (row instanceof ContentHorizontalRow || row instanceof ContentSearchHorizontalRow)
            return new int[]{214, 122};
        if (row instanceof ContentVerticalRow || row instanceof ContentSearchVerticalRow)
            return new int[]{152, 212};
        // channels, categories and history
        return new int[]{152, 86};
    }
}
