/*
 * Binds purchase packages to cards that show a title, optional background, logo and corner-badge
 * images, and price text, with a focus animation. onBindViewHolder fills the text and image slots
 * from the purchase and its design, loading images with Picasso. It then installs a focus listener
 * that slides the inner frame up, hides the overlay, fades in the button and, on the payment page,
 * records a focus metric. The frame starts shifted down by the scaled 92, the unfocused position
 * the listener animates back to.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.v3.Purchase;
import ag.a24h.tools.Constants;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

/**
 * Leanback presenter for purchase cards.
 */
public class PurchasesPresenter extends Presenter {
    private final static String TAG = PurchasesPresenter.class.getName();


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_purchases, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Object o) {
        // The cast assumes every item in this row's adapter is a Purchase; any other type throws
        // ClassCastException.
        Purchase purchase = (Purchase) o;

        FrameLayout frame = holder.view.findViewById(R.id.view);
        final FrameLayout fideFrame = holder.view.findViewById(R.id.fide);
        final TextView button = holder.view.findViewById(R.id.button);
        final TextView title = holder.view.findViewById(R.id.title);
        ImageView background = holder.view.findViewById(R.id.background);
        ImageView logo = holder.view.findViewById(R.id.logo);
        ImageView cornerBadge = holder.view.findViewById(R.id.corner_badge);

        title.setText(purchase.name);
        title.setVisibility(View.VISIBLE);
        // Images are set or cleared only inside this block; without a design, the three image
        // views are left as they were.
        if (purchase.design != null) {

            if (purchase.design.smallBackgroundTV != null) {
                // Appends the scaled card width 412 as the w query parameter of the background
                // URL.
                String img_url = purchase.design.smallBackgroundTV + "?w=" + GlobalVar.scaleVal(412);
                Log.i(TAG, "background:" + img_url);
                Picasso.get().load(img_url).into(background);
            } else background.setImageDrawable(null);

            if (purchase.design.logo != null) {
                String img_url = purchase.design.logo.getUrl(384, 136);
                if (img_url.isEmpty()) logo.setImageDrawable(null);
                else {
                    // A loaded logo takes the place of the text title; the earlier
                    // setVisibility(VISIBLE) shows the title again on each bind.
                    title.setVisibility(View.GONE);
                    Picasso.get().load(img_url).noFade().into(logo);
                }
            }
            else logo.setImageDrawable(null);

            if (purchase.design.cornerBadge != null) {
                String img_url = purchase.design.cornerBadge.getUrl(116, 116);
                // The badge URL is also null-checked, so a null or empty result clears the view
                // instead of reaching Picasso.
                if (img_url == null || img_url.isEmpty()) cornerBadge.setImageDrawable(null);
                else Picasso.get().load(img_url).noFade().into(cornerBadge);
            } else cornerBadge.setImageDrawable(null);
        }

        TextView shortDescription = holder.view.findViewById(R.id.shortDescription);
        shortDescription.setText(purchase.shortDescription);

        TextView next = holder.view.findViewById(R.id.next);

        TextView trial = holder.view.findViewById(R.id.trial);
        // A trial is shown when there is a positive trial amount or the isTrial flag is set, so a
        // zero-amount trial counts too. The second line then shows the regular price per period
        // that follows it.
        if (purchase.trialAmount > 0 || purchase.isTrial) {
            trial.setText(purchase.trialPeriod.timeString() + " " + WinTools.getString(R.string.pay_per_time) + " " + Constants.amount(purchase.trialAmount));
            next.setText(trial.getContext().getString(R.string.settings_pay_newxt_period_many, Constants.amount(purchase.price) + "/" + purchase.periodHuman.timeString()));
        } else {
            // Without a trial, the price and period go on the trial line and the next line is
            // cleared, because the view may be recycled.
            trial.setText(Constants.amount(purchase.price) + "/ " + purchase.periodHuman.timeString());
            next.setText("");
        }
        if (frame != null) {
            // Sets the unfocused offset without animation; it matches the value the focus listener
            // animates back to on focus loss.
            frame.setTranslationY(GlobalVar.scaleVal(92));
        }

        holder.view.setOnFocusChangeListener((v, hasFocus) -> {
            // The focus metric fires only while the current metrics page is "pay". Calling equals
            // on the constant means a null page simply does not match.
            if (hasFocus && "pay".equals(Metrics.getCurrentPage())) {
                Metrics.event("focus_packet", purchase.getId());
            }
            fideFrame.setVisibility(hasFocus ? View.GONE : View.VISIBLE);

            if (frame != null) {
                // The frame slides over 300 ms and the button fades over 200 ms, both driven by
                // the same hasFocus value.
                frame.animate().setDuration(300).translationY(hasFocus ? 0 : GlobalVar.scaleVal(92)).start();
            }
            if (button != null) {
                button.animate().setDuration(200).alpha(hasFocus ? 1.0f : 0.0f).start();
            }
        });
    }

    @Override
    public void onUnbindViewHolder(ViewHolder holder) {
    }
}
