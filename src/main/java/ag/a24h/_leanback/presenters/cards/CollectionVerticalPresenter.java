/*
 * Binds Promotion items to tall poster cards, unwrapping DataView payloads and reporting a
 * "show_data" action when Metrics allows. Placeholders with a negative id are hidden and made
 * unfocusable. Real promotions get a first-item inset when the row shows its first item, a Picasso
 * poster load sized from scaled dimensions, and a click listener that runs the promotion's
 * destination against HomeAtvFragment.self. Unbinding hides the image and drops focusability, and
 * the next real bind restores both.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.models.Promotion;
import ag.a24h.home.HomeAtvFragment;
import ag.common.data.DataObjectAdapter.DataView;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class CollectionVerticalPresenter extends Presenter {
    private static final String TAG = CollectionVerticalPresenter.class.getSimpleName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.presenter_promo_vertical, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object object) {
        Promotion promo = (Promotion) (object instanceof DataView ? ((DataView) object).object : object);

        if (object instanceof DataView) {
            DataView data = (DataView) object;
            if (Metrics.showEvents()) {
                GlobalVar.GlobalVars().action("show_data", data.getId(), data);
            }
            Log.i(TAG, "Show poster id" + data.id);
        }

        ImageView imageView = (ImageView)viewHolder.view.findViewById(R.id.image);
        // A negative id marks a placeholder. The method returns before the image load and before
        // the click listener is set.
        if (promo.getId() < 0) {
            imageView.setVisibility(View.GONE);
            viewHolder.view.setVisibility(View.INVISIBLE);
            viewHolder.view.setFocusable(false);
            return;
        }

        // Visibility and focus are set back explicitly because placeholder binds and unbinding
        // leave the holder hidden or unfocusable.
        viewHolder.view.setVisibility(View.VISIBLE);
        viewHolder.view.setFocusable(true);
        imageView.setVisibility(View.VISIBLE);
        if (object instanceof DataView) {
            DataView data = (DataView) object;
            int position = data.position;

            if (data.getBaseRow() != null) {
                if (data.getBaseRow().getShowFirst()) {
                    if (position == 0) {
                        viewHolder.view.setPadding(GlobalVar.scaleVal(88), 0, 0, 0);
                    } else {
                        viewHolder.view.setPadding(0, 0, 0, 0);
                    }
                }
            }
        }

        String url = promo.getImage("");
        int width = GlobalVar.scaleVal(312);
        int height = GlobalVar.scaleVal(588);

        // If scaleVal returned 312 and 588, the request would be the image url plus
        // "?w=312&h=588&resize=true".
        final String finalImg = url + String.format("?w=%d&h=%d&resize=true", width, height);
        Log.i(TAG, "Show poster img: collection " + finalImg);
        // noFade shows the poster without Picasso's fade-in. A failed load is only logged with the
        // requested url, and the success callback does nothing.
        Picasso.get()
                .load(finalImg)
                .noFade()
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        Log.i(TAG, "error: " + finalImg);
                    }
                });

        // The lambda captures this bind's promo, so each real bind replaces the listener with one
        // for the current item.
        viewHolder.view.setOnClickListener(v->promo.destination.run(HomeAtvFragment.self));
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ((ImageView)viewHolder.view.findViewById(R.id.image)).setVisibility(View.GONE);
        viewHolder.view.setFocusable(false);
    }
}
