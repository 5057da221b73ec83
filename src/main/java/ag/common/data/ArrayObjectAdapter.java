package ag.common.data;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.Row;

import java.util.List;

/**
 * The leanback ArrayObjectAdapter with the list view and removal by row id that the row
 * fragments use.
 */
public class ArrayObjectAdapter extends androidx.leanback.widget.ArrayObjectAdapter {

    public ArrayObjectAdapter() {
        super();
    }

    public ArrayObjectAdapter(Presenter presenter) {
        super(presenter);
    }

    public ArrayObjectAdapter(PresenterSelector presenterSelector) {
        super(presenterSelector);
    }

    /**
     * A read-only view of the items, in adapter order.
     */
    public List<Object> all() {
        return unmodifiableList();
    }

    /**
     * Removes the first item whose id (Row id or DataObject id) equals id. Returns whether an item
     * was removed.
     */
    public boolean removeId(long id) {
        for (int i = 0; i < size(); i++) {
            Object item = get(i);
            long itemId;
            if (item instanceof Row)
                itemId = ((Row) item).getId();
            else if (item instanceof DataObject)
                itemId = ((DataObject) item).getId();
            else
                continue;
            if (itemId == id) {
                removeItems(i, 1);
                return true;
            }
        }
        return false;
    }
}
