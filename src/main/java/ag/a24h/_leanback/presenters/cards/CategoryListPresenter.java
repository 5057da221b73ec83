/*
 * Binds CategoryList items to category tiles in a leanback row, unwrapping DataView payloads and
 * reporting a "show_data" action when Metrics allows. When the base row shows its first item, the
 * first tile gets a left inset and tiles left of the horizontal selection are dimmed. Otherwise
 * the row is treated as a vertical grid paged in groups of seven: tiles before the selected page
 * are hidden and tiles on it fade in. Categories without a positive id become invisible,
 * unfocusable slots, which is also the state unbinding leaves.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.v3.CategoryList;
import ag.common.data.DataObjectAdapter.DataView;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

public class CategoryListPresenter extends Presenter {
    private static final String TAG = CategoryListPresenter.class.getName();
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.home_promo_category, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object object) {
        CategoryList cat = (CategoryList) (object instanceof DataView ? ((DataView) object).object : object);

        if (object instanceof DataView) {
            DataView data = (DataView) object;
            if (Metrics.showEvents()) {
                GlobalVar.GlobalVars().action("show_data", data.getId(), data);
            }

            int position = data.position;

            if (data.getBaseRow() != null) {
                if (data.getBaseRow().getShowFirst()) {
                    if (position == 0) {
                        viewHolder.view.setPadding(GlobalVar.scaleVal(88), 0, 0, 0);
                    } else {
                        viewHolder.view.setPadding(0, 0, 0, 0);
                    }

                    if (data.getBaseRow().getHorizontalGridView() != null) {
                        int selectedPosition = data.getBaseRow().getHorizontalGridView().getSelectedPosition();
                        // Tiles before the selected one drop to 25% opacity. For example, with
                        // selection 3, positions 0 to 2 are dimmed and positions 3 onward are
                        // opaque.
                        float alpha = position < selectedPosition ? 0.25f : 1f;
                        viewHolder.view.setAlpha(alpha);
                    }
                } else {
                    if (data.getBaseRow().getVerticalGridView() != null) {
                        int selectedPosition = data.getBaseRow().getVerticalGridView().getSelectedPosition();
                        // Rounds the selection down to a multiple of seven, the start of its page.
                        // For example, selection 16 gives 14.
                        int currentPosition = selectedPosition - (selectedPosition % 7);
                        float alpha = position < currentPosition ? 0f: 1f;
                        // With page start 14, positions below 14 get alpha 0. Positions 14 to 20
                        // animate to 1 over 300 ms, and positions 21 and above are set to 1 at
                        // once without animation.
                        if (alpha == 1f) {
                            if (position < currentPosition + 7) {
                                viewHolder.view.animate().setDuration(300).alpha(alpha).start();
                            } else {
                                viewHolder.view.setAlpha(alpha);
                            }
                        } else {
                            // The write is skipped when the tile is already hidden.
                            if (alpha != viewHolder.view.getAlpha()) {
                                viewHolder.view.setAlpha(alpha);
                            }
                        }
                    }
                }
            }
        }

        Log.i(TAG, "channels:  id: " + cat);
        ImageView imageView = (ImageView)viewHolder.view.findViewById(R.id.image);
        // A null category, or one with an id of zero or less, is kept as an invisible, unfocusable
        // slot with its image gone rather than removed from the row.
        if (cat != null && cat.id > 0) {
            imageView.setVisibility(View.VISIBLE);
            viewHolder.view.setFocusable(true);
            viewHolder.view.setVisibility(View.VISIBLE);
            viewHolder.view.setFocusableInTouchMode(false);

            // The model's own image method loads the picture, requested at 60 by 60.
            cat.image(imageView, 60, 60);
        } else {
            imageView.setVisibility(View.GONE);
            viewHolder.view.setFocusable(false);
            viewHolder.view.setVisibility(View.INVISIBLE);

            viewHolder.view.setFocusableInTouchMode(false);
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ((ImageView)viewHolder.view.findViewById(R.id.image)).setVisibility(View.GONE);

        viewHolder.view.setFocusable(false);
        viewHolder.view.setVisibility(View.INVISIBLE);

        // Unbinding turns touch-mode focusability back on. Every bind sets it to false again, for
        // real and empty categories alike.
        viewHolder.view.setFocusableInTouchMode(true);
    }
}
