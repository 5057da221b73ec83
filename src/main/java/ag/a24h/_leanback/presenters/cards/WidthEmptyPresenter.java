package ag.a24h._leanback.presenters.cards;

import ag.a24h.api.models.system.HeightEmpty;
import ag.a24h.api.models.system.WidthEmpty;
import ag.common.data.DataObjectAdapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

/**
 * Blank spacer card. A WidthEmpty takes its width (in pixels, as given) across the full row height;
 * a HeightEmpty its height. Spacers never take focus. Items come bare or wrapped in a DataView.
 */
public class WidthEmptyPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = new View(parent.getContext());
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        view.setLayoutParams(new ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        Object object = item instanceof DataObjectAdapter.DataView ? ((DataObjectAdapter.DataView) item).object : item;
        ViewGroup.LayoutParams params = viewHolder.view.getLayoutParams();
        if (params == null)
            params = new ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        if (object instanceof WidthEmpty) {
            params.width = ((WidthEmpty) object).width;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (object instanceof HeightEmpty) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ((HeightEmpty) object).height;
        } else {
            // Any other placeholder takes no room.
            params.width = 0;
            params.height = 0;
        }
        viewHolder.view.setLayoutParams(params);
        viewHolder.view.setFocusable(false);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
