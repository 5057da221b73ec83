/*
 * Binds promotion items, wrapped in adapter data views, to promo cards in a Leanback row.
 * onCreateViewHolder inflates the card layout. onBindViewHolder first lets the owning row react to
 * this promotion's id. It then either hides the card for a negative id or shows the icon (or text
 * when there is no icon URL), and wires a click that logs a metric and runs the promotion's
 * destination on the home fragment. onUnbindViewHolder cancels the image load and resets the card
 * to a hidden, unfocusable, blank state, so a recycled view does not keep the previous item's
 * content.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.models.Promotion;
import ag.a24h.home.HomeAtvFragment;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

/**
 * Leanback presenter for promotion cards.
 */
public class PromotionPresenter extends Presenter {
    private final static String TAG = PromotionPresenter.class.getName();
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_promo, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Object item) {
        // Items that are not data views are ignored, so the view stays as the last bind or unbind
        // left it.
        if (!(item instanceof DataObjectAdapter.DataView)) return;
        DataObjectAdapter.DataView dataView = (DataObjectAdapter.DataView) item;
        Promotion promoStandart = (Promotion)dataView.object;

        if (dataView.getBaseRow() != null) {
            // Binding also informs the row of the bound id, which a row such as ButtonRow uses to
            // decide whether to fetch the next page.
            dataView.getBaseRow().update(promoStandart.getId());
        }
        if (Metrics.showEvents()) {
            GlobalVar.GlobalVars().action("show_data", dataView.getId(), dataView);
        }

        ImageView imageView = holder.view.findViewById(R.id.image);
        TextView nameView = holder.view.findViewById(R.id.name);

        Log.i(TAG, "promoStandart:" + promoStandart.name);
        // A negative id gives a card that keeps its layout space (INVISIBLE, not GONE) but cannot
        // take focus, so D-pad navigation passes over it.
        if (promoStandart.getId() < 0) {
            nameView.setText("");
            Log.i(TAG, "Hide:" + promoStandart.getId());
            imageView.setBackground(null);
            imageView.setBackgroundColor(holder.view.getContext().getResources().getColor(R.color.transparent));
            holder.view.findViewById(R.id.border).setVisibility(View.GONE);
            holder.view.setVisibility(View.INVISIBLE);
            holder.view.setFocusable(false);
            imageView.setBackground(holder.view.getContext().getResources().getDrawable(R.drawable.home_border_normal));
            return;
        }
        Log.i(TAG, "Show:" + promoStandart.getId());
        holder.view.setFocusable(true);
        holder.view.setVisibility(View.VISIBLE);

        final int position = dataView.position;
        // Only the first card gets the scaled 88 left indent; the others are reset to zero because
        // recycled views may still carry it.
        if (position == 0) holder.view.setPadding(GlobalVar.scaleVal(88), 0, 0, 0);
        else holder.view.setPadding(0, 0, 0, 0);

        final int rowPosition = dataView.row;

        // The icon URL is requested at 164 by 162; a missing icon yields an empty string, which
        // routes to the text fallback.
        String poster = promoStandart.unfocusedBtnIcon != null ?  promoStandart.unfocusedBtnIcon.getUrl(164, 162) : ""; //w = 164 h = 162
        Log.i(TAG, "Show poster img: collection " + poster);
        if (poster != null && !poster.isEmpty()) {
            Glide.with(imageView.getContext())
                    .load(poster)
                    .into(imageView);
        } else {
            // The short description is used when non-empty, otherwise the name. Text is set only
            // in this branch; the image branch relies on unbind having cleared the name.
            String name = promoStandart.shortDescription != null && !promoStandart.shortDescription.isEmpty() ? promoStandart.shortDescription : promoStandart.name;
            nameView.setText(name);
        }
        // Builds the metric segment from a 1-based position and the row index, e.g. position 2 in
        // row 3 gives "_3_3_" and the event "promo_channel_3_3_click".
        final String statPosition = "_" + (position + 1) + "_" + rowPosition + "_";
        holder.view.setOnClickListener(view -> {
            Metrics.event("promo_channel" + statPosition + "click", promoStandart.getId());
            promoStandart.destination.run(HomeAtvFragment.self);
        });
    }

    @Override
    public void onUnbindViewHolder(ViewHolder holder) {
        ImageView imageView = holder.view.findViewById(R.id.image);
        View border = holder.view.findViewById(R.id.border);
        border.setVisibility(View.GONE);
        // Cancels any pending Glide request so a late image cannot land in the view after it is
        // rebound to another item.
        Glide.with(imageView.getContext()).clear(imageView);
        imageView.setImageDrawable(null);
        imageView.setBackground(null);
        holder.view.setVisibility(View.INVISIBLE);
        holder.view.setFocusable(false);
        TextView name = holder.view.findViewById(R.id.name);
        name.setText("");
    }
}
