/*
 * Binds Promotion items, given bare or wrapped in a DataView, to a leanback card that holds two
 * stacked icons: one for the unfocused state and one drawn over it for focus. On bind it reports a
 * "show_data" action when Metrics allows and hides placeholders that have negative ids. For real
 * items it loads both icons through Glide with size parameters and installs a focus listener that
 * fades the focus icon in and out. Unbinding clears both Glide requests and puts the holder back
 * into an invisible, unfocusable state with the focus icon transparent.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.models.Promotion;
import ag.a24h.api.models.system.ImageScale;
import ag.common.data.DataObjectAdapter.DataView;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

@SuppressWarnings("rawtypes")
public class BrandedButtonPresenter extends Presenter {
    private static final String TAG = BrandedButtonPresenter.class.getSimpleName();

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.presenter_branded_button, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object object) {
        // Only wrapped items carry the id and payload used for the show event, so bare Promotions
        // skip it.
        if (Metrics.showEvents() && object instanceof DataView) {
            DataView data = (DataView) object;
            GlobalVar.GlobalVars().action("show_data", data.getId(), data);
        }

        // The cast assumes every item handed to this presenter is a Promotion, either directly or
        // as a DataView payload.
        Promotion promo = (Promotion) (object instanceof DataView ? ((DataView) object).object : object);
        ImageView unfocusImg = (ImageView)viewHolder.view.findViewById(R.id.image);
        ImageView focusImg = (ImageView)viewHolder.view.findViewById(R.id.image_focus);

        Log.i(TAG, "promoStandart:" + promo.name);
        // A negative id marks a placeholder slot. The card stays in the layout but is invisible
        // and unfocusable, and the method returns before any icon load or focus listener is set.
        if (promo.getId() < 0) {
            Log.i(TAG, "Hide:" + promo.getId());
            unfocusImg.setBackground(null);
            unfocusImg.setBackgroundColor(viewHolder.view.getContext().getResources().getColor(R.color.transparent));
            viewHolder.view.setVisibility(View.INVISIBLE);
            viewHolder.view.setFocusable(false);
            unfocusImg.setBackground(viewHolder.view.getContext().getResources().getDrawable(R.drawable.home_border_normal));
            return;
        }
        Log.i(TAG, "Show:" + promo.getId());

        // Visibility and focus are restored here because a recycled holder may come from a
        // placeholder bind or from onUnbindViewHolder, and both leave it hidden.
        viewHolder.view.setFocusable(true);
        viewHolder.view.setVisibility(View.VISIBLE);

        if (object instanceof DataView) {
            int position = ((DataView) object).position;
            // The first card in the row gets a left inset of GlobalVar.scaleVal(88). Every other
            // position is reset to zero, because holders are reused at different positions.
            if (position == 0) {
                viewHolder.view.setPadding(GlobalVar.scaleVal(88), 0, 0, 0);
            } else {
                viewHolder.view.setPadding(0, 0, 0, 0);
            }
        }

        String unfocusUrl = promo.unfocusedBtnIcon == null ? "" : promo.unfocusedBtnIcon.getValue();
        int widthX = GlobalVar.scaleVal(214);
        int heightY = GlobalVar.scaleVal(122);
        // Both icons are requested with the same query, whose w and h come from scaleVal(214) and
        // scaleVal(122).
        if (unfocusUrl != null) {
            unfocusUrl = unfocusUrl + "?w=" + widthX + "&h=" + heightY;
            Glide.with(unfocusImg.getContext()).asBitmap().load(unfocusUrl).into(unfocusImg);
        }

        String focusUrl = promo.focusedBtnIcon == null ? "" : promo.focusedBtnIcon.getValue();
        if (focusUrl != null) {
            focusUrl = focusUrl + "?w=" + widthX + "&h=" + heightY;
            Log.i(TAG, "Focus Show poster img: " + focusUrl);
            Glide.with(unfocusImg.getContext()).asBitmap().load(focusUrl).into(focusImg);
        }

        // The listener is replaced on every real bind, so it always fades this bind's focusImg. It
        // fades to alpha 1 on focus and back to 0 on focus loss, over 300 ms.
        viewHolder.view.setOnFocusChangeListener((view, hasFocus) -> {
                    float alfa = hasFocus ? 1f : 0f;
                    focusImg.animate().alpha(alfa).setDuration(300).start();
                }
        );
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageView unfocusImg = (ImageView)viewHolder.view.findViewById(R.id.image);
        Glide.with(unfocusImg.getContext()).clear(unfocusImg);
        unfocusImg.setImageDrawable(null);
        viewHolder.view.setVisibility(View.INVISIBLE);

        ImageView focusImg = (ImageView)viewHolder.view.findViewById(R.id.image_focus);
        Glide.with(focusImg.getContext()).clear(focusImg);
        focusImg.setImageDrawable(null);
        // The focus icon starts fully transparent, so a recycled card does not show the focused
        // look before it actually gains focus.
        focusImg.setAlpha(0f);
        viewHolder.view.setFocusable(false);
    }
}
