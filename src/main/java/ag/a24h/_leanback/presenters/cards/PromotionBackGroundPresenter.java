/*
 * Binds a promotion background entry to a full-width hero card made of a 1280x720 background
 * image, an optional graphic title sized in TV points, a description, and Play and More buttons.
 * The buttons send play and open actions. Their focus listeners send select_left with 1 for Play
 * and 0 for More. A tag under R.id.hiriimage on each button records which of the two was last
 * clicked or focused. D-pad left on Play sends brand_back, and on More it moves focus back to
 * Play.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.RowSetsDetail;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;

public class PromotionBackGroundPresenter extends Presenter {
    private static final String TAG = PromotionBackGroundPresenter.class.getCanonicalName();

    /**
     * Called to create the {@link ViewHolder} for the cards. By default, returns
     * an instance of {@link ViewHolder}.
     *
     * @param parent The parent {@link ViewGroup} to which the new view will be attached.
     * @return The ViewHolder for the card view.
     */
    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate( R.layout.presenter_background, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder vh, Object data) {
        if (data instanceof DataObjectAdapter.DataView) {
            DataObjectAdapter.DataView dataView = ((DataObjectAdapter.DataView) data);
            if (Metrics.showEvents())
                GlobalVar.GlobalVars().action("show_data", dataView.getId(), dataView);
            RowSetsDetail.Row.PromotionBackground promotion =
                    ((RowSetsDetail.Row.PromotionBackground) dataView.object);
            ImageView imageView = vh.view.findViewById(R.id.image);
            TextView desccription = vh.view.findViewById(R.id.description);

            // The background is requested before the negative-id check, so even a hidden card
            // loads it. HIGH priority moves it ahead in Picasso's queue, and noFade skips the
            // cross-fade.
            if (promotion.background!=null && promotion.background.src!=null) {
                ImageView image1 = vh.view.findViewById(R.id.image1);
                // The 1280x720 size passed here is not put through scaleVal, unlike the title size
                // below.
                String url = promotion.background.getUrl(1280, 720);
                Picasso.get().load(url).noFade().priority(Picasso.Priority.HIGH).into(image1);
            }

            Log.i(TAG, "promoStandart:" + promotion.name);

            // Negative ids hide the card but keep its space. The show path below sets visibility
            // and never sets focusability.
            if (promotion.getId() < 0) {
                Log.i(TAG, "Hide:"+promotion.getId());
                imageView.setBackground(null);
                imageView.setBackgroundColor(vh.view.getContext().getResources().getColor(R.color.transparent));
                vh.view.setVisibility(View.INVISIBLE);
                vh.view.setFocusable(false);
                imageView.setBackground(vh.view.getContext().getResources().getDrawable(R.drawable.home_border_normal));
                return;
            }
            Log.i(TAG, "Show:"+promotion.getId());

            vh.view.setVisibility(View.VISIBLE);
            // A null graphicTitle gives an empty URL, so only the description shows. getValue may
            // itself return null, which the check below covers.
            String url = (promotion.graphicTitle == null ? "" : promotion.graphicTitle.getValue());
            desccription.setText(promotion.description);
            Log.i(TAG, "Show poster img: collection " + url);
            if (promotion.graphicTitle != null) {
                // The title size comes from tvWidthPT and tvHeightPT through scaleVal and is
                // written straight into the existing layout params.
                imageView.getLayoutParams().width = GlobalVar.scaleVal(promotion.graphicTitle.tvWidthPT);
                imageView.getLayoutParams().height = GlobalVar.scaleVal(promotion.graphicTitle.tvHeightPT);
                if (url != null && !url.isEmpty()) {
                    Glide.with(imageView.getContext())
                            .asBitmap()
                            .load(url)
                            .into(imageView);
                }
            }

            vh.view.findViewById(R.id.btnPlay)
                    .setOnKeyListener((v, keyCode, event) -> {
                        // Both the down and up events of a left press are consumed here, and only
                        // the down event sends brand_back.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN)
                                GlobalVar.GlobalVars().action("brand_back", 0L);
                            return true;
                        } else {
                            return false;
                        }
                    });

            Button brnPlay = vh.view.findViewById(R.id.btnPlay);
            Button btnMore = vh.view.findViewById(R.id.btnMore);
            // The action is sent first, then the tags mark Play as clicked and More as not, so the
            // two tags stay opposite after a click.
            brnPlay.setOnClickListener((v) -> {
                GlobalVar.GlobalVars().action("play", promotion.getId(), promotion);
                (vh.view.findViewById(R.id.btnPlay)).setTag(R.id.hiriimage,true);
                (vh.view.findViewById(R.id.btnMore)).setTag(R.id.hiriimage,false);
                Log.i(TAG, "More: "+vh.view.findViewById(R.id.btnMore).getTag(R.id.hiriimage));
            });

            // Mirrors Play: sends open, then marks More true and Play false.
            btnMore.setOnClickListener((v) -> {
                GlobalVar.GlobalVars().action("open", promotion.getId(), promotion);
                (vh.view.findViewById(R.id.btnPlay)).setTag(R.id.hiriimage,false);
                (vh.view.findViewById(R.id.btnMore)).setTag(R.id.hiriimage,true);
                Log.i(TAG, "More: "+vh.view.findViewById(R.id.btnMore).getTag(R.id.hiriimage));
            });

            btnMore.setOnKeyListener((v, keyCode, event) -> {
                // Left on More is consumed for both the down and up events, and each one requests
                // focus on Play. Other keys fall through to default handling.
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                    vh.view.findViewById(R.id.btnPlay).requestFocus();
                    return true;
                } else {
                    return false;
                }
            });

            brnPlay.setOnFocusChangeListener((view, has) -> {
                Log.i(TAG,"btnPlay: "+has);
                // The icon switches between play_button and play_button_off with focus, sized to
                // 24 by 24 scaled units.
                Drawable d = brnPlay.getResources().getDrawable(has ? R.drawable.play_button : R.drawable.play_button_off);
                d.setBounds(0, 0, GlobalVar.scaleVal(24), GlobalVar.scaleVal(24));
                brnPlay.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                // Only gaining focus on Play does anything further: it clears More's tag and
                // leaves Play's tag unchanged.
                if (has) {
                    GlobalVar.GlobalVars().action("select_left", 1L);
                    (vh.view.findViewById(R.id.btnMore)).setTag(R.id.hiriimage,false);
                    Log.i(TAG, "More: tag: "+vh.view.findViewById(R.id.btnMore).getTag(R.id.hiriimage));
                }
            });

            btnMore.setOnFocusChangeListener((view, has) -> {
                // Gaining focus on More sets its tag to true but leaves Play's tag as it was.
                if (has) {
                    (vh.view.findViewById(R.id.btnMore)).setTag(R.id.hiriimage,true);
                    Log.i(TAG, "More: tag: "+vh.view.findViewById(R.id.btnMore).getTag(R.id.hiriimage));
                    GlobalVar.GlobalVars().action("select_left", 0L);
                }
            });
        }
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder vh) {
        // Only the title image's Glide request is cleared; the Picasso background in image1 is not
        // touched here.
        ImageView imageView = (ImageView) vh.view.findViewById(R.id.image);
        Glide.with(imageView.getContext()).clear(imageView);
        imageView.setImageDrawable(null);
        // The card stays invisible and unfocusable until the next bind, which makes it visible
        // again for non-negative ids.
        vh.view.setVisibility(View.INVISIBLE);
        vh.view.setFocusable(false);
    }
}
