package ag.a24h.home;

import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.SearchResult;
import ag.a24h.api.models.Video;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * Cards of the older screens built on the videos/programs API: the home rows (HomeAtvFragment),
 * the seasons of a series (EpisodeFragment), the rows of a filter (BrowserFilterActivity) and the
 * search results (SearchViewFragment). The card is picked by the class of the item, or of the
 * object a DataView wraps. Sizes are in design units (GlobalVar.scaleVal) and match the row heights
 * of HomeAtvFragment.
 */
public class CardPresenterSelector extends PresenterSelector {

    private final HashMap<String, Presenter> presenters = new HashMap<>();

    @Override
    public Presenter getPresenter(Object item) {
        if (item instanceof DataObjectAdapter.DataView)
            item = ((DataObjectAdapter.DataView) item).object;
        if (item == null)
            return null;
        String type = item.getClass().getSimpleName();
        Presenter presenter = presenters.get(type);
        if (presenter != null)
            return presenter;
        switch (type) {
            case "Channel":
                // The channel row is a grid of two rows 84 high.
                presenter = new ImageCardPresenter(150, 84, ImageView.ScaleType.FIT_CENTER);
                break;
            case "promoWides":
                presenter = new ImageCardPresenter(480, 270, ImageView.ScaleType.CENTER_CROP);
                break;
            case "promoStandart":
                presenter = new ImageCardPresenter(329, 185, ImageView.ScaleType.CENTER_CROP);
                break;
            case "Video":
            case "SearchResult":
                // Posters, 2:3.
                presenter = new ImageCardPresenter(155, 233, ImageView.ScaleType.CENTER_CROP);
                break;
            case "Program":
            case "Episode":
            default:
                // Pictures 16:9.
                presenter = new ImageCardPresenter(297, 167, ImageView.ScaleType.CENTER_CROP);
                break;
        }
        presenters.put(type, presenter);
        return presenter;
    }

    /**
     * A picture with the title over its lower edge; framed in white while it has the focus.
     */
    static class ImageCardPresenter extends Presenter {
        private final int width;
        private final int height;
        private final ImageView.ScaleType scaleType;

        ImageCardPresenter(int width, int height, ImageView.ScaleType scaleType) {
            this.width = width;
            this.height = height;
            this.scaleType = scaleType;
        }

        static class CardViewHolder extends ViewHolder {
            final ImageView image;
            final TextView title;

            CardViewHolder(View view, ImageView image, TextView title) {
                super(view);
                this.image = image;
                this.title = title;
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            Context context = parent.getContext();
            FrameLayout card = new FrameLayout(context);
            card.setLayoutParams(new ViewGroup.LayoutParams(GlobalVar.scaleVal(width), GlobalVar.scaleVal(height)));
            int frame = GlobalVar.scaleVal(3);
            card.setPadding(frame, frame, frame, frame);
            card.setFocusable(true);
            card.setFocusableInTouchMode(true);

            ImageView image = new ImageView(context);
            image.setScaleType(scaleType);
            image.setBackgroundColor(Color.parseColor("#24242E"));
            card.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            TextView title = new TextView(context);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(16));
            title.setTextColor(Color.WHITE);
            title.setBackgroundColor(Color.parseColor("#99000000"));
            title.setPadding(GlobalVar.scaleVal(8), GlobalVar.scaleVal(4), GlobalVar.scaleVal(8), GlobalVar.scaleVal(4));
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

            card.setOnFocusChangeListener((v, hasFocus) -> v.setBackgroundColor(hasFocus ? Color.WHITE : Color.TRANSPARENT));
            return new CardViewHolder(card, image, title);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            if (item instanceof DataObjectAdapter.DataView)
                item = ((DataObjectAdapter.DataView) item).object;
            if (item instanceof SearchResult)
                item = ((SearchResult) item).video != null ? ((SearchResult) item).video : ((SearchResult) item).program;
            CardViewHolder holder = (CardViewHolder) viewHolder;

            String image = null;
            String title = null;
            if (item instanceof Channel) {
                Channel channel = (Channel) item;
                image = channel.getDark();
                title = channel.name;
            } else if (item instanceof Program) {
                Program program = (Program) item;
                image = program.getImageAr("16:9");
                title = program.name;
            } else if (item instanceof Video) {
                Video video = (Video) item;
                image = video.getImage("poster");
                title = video.name;
            } else if (item instanceof Video.Episode) {
                Video.Episode episode = (Video.Episode) item;
                image = episode.img;
                title = episode.title != null ? episode.title : episode.name;
            } else if (item instanceof Filter.promoWides) {
                Filter.promoWides promo = (Filter.promoWides) item;
                image = promo.banner;
                if (image == null) {
                    // A promo without pictures has none to pick from.
                    try {
                        image = promo.getTypeImage(item instanceof Filter.promoStandart ? "standart" : "wide");
                    } catch (NullPointerException e) {
                        image = null;
                    }
                }
                title = promo.title;
            }

            holder.title.setText(title == null ? "" : title);
            holder.title.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
            Picasso.get().cancelRequest(holder.image);
            holder.image.setImageDrawable(null);
            if (image != null && !image.isEmpty())
                Picasso.get().load(image).noFade().into(holder.image);
            holder.view.setBackgroundColor(holder.view.hasFocus() ? Color.WHITE : Color.TRANSPARENT);
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
            ((CardViewHolder) viewHolder).image.setImageDrawable(null);
        }
    }
}
