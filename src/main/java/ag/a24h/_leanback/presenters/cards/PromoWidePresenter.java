/*
 * Binds Promotion items wrapped in a DataObjectAdapter.DataView to wide banner cards. Each bind
 * first reports the promotion id to its row through update. A negative id hides the card. Any
 * other id shows the card with a border, a click that runs the promotion's destination with
 * HomeAtvFragment.self, and a wide image loaded with Glide at 816 by 256 scaled units.
 * onUnbindViewHolder clears the Glide request and the image and leaves the card invisible and
 * unfocusable until the next bind.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.models.Promotion;
import ag.a24h.home.HomeAtvFragment;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

public class PromoWidePresenter extends Presenter {
    private static final String TAG = PromoWidePresenter.class.getCanonicalName();

    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.presenter_promo_wide, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder vh, Object data) {
        if (data instanceof DataObjectAdapter.DataView) {
            DataObjectAdapter.DataView dataView = (DataObjectAdapter.DataView) data;
            if (Metrics.showEvents())
                GlobalVar.GlobalVars().action("show_data", dataView.getId(), dataView);
            Promotion promotion = ((Promotion) dataView.object);

            // update runs before the negative-id check, so placeholder promotions are reported to
            // the row as well.
            if (dataView.getBaseRow() != null) {
                dataView.getBaseRow().update(promotion.getId());
            }

            ImageView imageView = vh.view.findViewById(R.id.image);
            Log.i(TAG, "promoStandart:" + promotion.name);

            // Negative ids are placeholder slots: invisible but still taking space, with no border
            // and no focus. The last step of this branch replaces the transparent background just
            // set with the normal border drawable.
            if (promotion.getId() < 0) {
                Log.i(TAG, "Hide:"+promotion.getId());
                imageView.setBackground(null);
                imageView.setBackgroundColor(vh.view.getContext().getResources().getColor(R.color.transparent));
                vh.view.findViewById(R.id.border).setVisibility(View.GONE);
                vh.view.setVisibility(View.INVISIBLE);
                vh.view.setFocusable(false);
                imageView.setBackground(vh.view.getContext().getResources().getDrawable(R.drawable.home_border_normal));
                return;
            }
            Log.i(TAG, "Show:"+promotion.getId());

            // Turns back on what the placeholder branch or onUnbindViewHolder turned off, since
            // views are recycled.
            vh.view.setFocusable(true);
            vh.view.setVisibility(View.VISIBLE);
            vh.view.findViewById(R.id.border).setVisibility(View.VISIBLE);

            int position = dataView.position;

            // Here the 88-unit inset for position 0 applies in every row, with no showFirst check.
            if (position == 0) {
                vh.view.setPadding(GlobalVar.scaleVal(88),0, 0,0);
            } else {
                vh.view.setPadding(0,0, 0,0);
            }

            vh.view.setOnClickListener((v) -> {
                // The listener captures this bind's promotion, and the next bind of the view
                // replaces it.
                promotion.destination.run( HomeAtvFragment.self );
            });

            String url = promotion.getImage("wide");
            // A missing wide image clears the view so a recycled card shows no old banner.
            if (url == null || url.isEmpty()) {
                imageView.setImageDrawable(null);
            } else {
                int w = GlobalVar.scaleVal(816);
                int h = GlobalVar.scaleVal(256);
                // Only width and height are appended, with no crop or resize flag; the result has
                // the form "?w=<w>&h=<h>" using the scaled values.
                url = url + String.format("?w=%d&h=%d", w, h);
                Log.i(TAG, "promo url: " + url);
                Glide.with(imageView.getContext())
                        .asBitmap()
                        .load(url)
                        .into(imageView);
            }
        }
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder vh) {
        ImageView imageView = vh.view.findViewById(R.id.image);
        Glide.with(imageView.getContext()).clear(imageView);
        imageView.setImageDrawable(null);
        imageView.setBackground(null);
        vh.view.setVisibility(View.INVISIBLE);
        vh.view.setFocusable(false);
    }
}
