/*
 * Chooses how each playlist card is drawn: getPresenter unwraps a DataView and matches the wrapped
 * object by type, so Content, CatchUp and Library objects get their own presenters and anything
 * else becomes a spacer. The catch-up and library presenters share SourceViewHolder, one card
 * layout built in code, and differ only in how they bind the picture and caption. A single
 * selector is kept in a static field and handed out by getPresenter(), so every row reuses the
 * same presenter instances.
 */
package ag.a24h._leanback.playback.epg;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.content.ButtonsList;
import ag.a24h._leanback.playback.epg.presenters.ContentEpisodeSourcePresenter;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.contents.CatchUp;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.DataObjectAdapter.DataView;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.content.Context;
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

/**
 * Cards of the playlist rows of PlaySourceFragment: episodes, recordings of the programme on
 * channels (CatchUp), libraries that hold it, and the spacers that frame each row. Items come
 * wrapped in DataViews.
 */
public class CardSelector extends PresenterSelector {

    /**
     * Created on first use and kept for the life of the process.
     */
    private static CardSelector presenter;

    /**
     * Synchronized so that two threads asking at once still get one shared instance.
     */
    public static synchronized CardSelector getPresenter() {
        if (presenter == null)
            presenter = new CardSelector();
        return presenter;
    }

    private final Presenter contentPresenter = new ContentEpisodeSourcePresenter();
    private final Presenter catchUpPresenter = new CatchUpPresenter();
    private final Presenter libraryPresenter = new LibraryPresenter();
    // Spacer widths of the playlist are in design units.
    private final Presenter emptyPresenter = new ButtonsList.EmptyPresenter(true);

    @Override
    public Presenter getPresenter(Object item) {
        // An unwrapped item is tested as it stands; anything that matches none of the three types,
        // null included, falls through to the spacer.
        Object object = item instanceof DataView ? ((DataView) item).object : item;
        if (object instanceof Content)
            return contentPresenter;
        if (object instanceof CatchUp)
            return catchUpPresenter;
        if (object instanceof Library)
            return libraryPresenter;
        return emptyPresenter;
    }

    @Override
    public Presenter[] getPresenters() {
        // The four instances that getPresenter can return, the same ones on every call.
        return new Presenter[]{contentPresenter, catchUpPresenter, libraryPresenter, emptyPresenter};
    }

    /**
     * A source card: a 16:9 picture with a caption below, 300 x 168 units, the size the dialog's
     * catch-up focus frame (308 x 176) surrounds.
     */
    static class SourceViewHolder extends Presenter.ViewHolder {
        final ImageView image;
        final TextView caption;

        SourceViewHolder(View view, ImageView image, TextView caption) {
            super(view);
            this.image = image;
            this.caption = caption;
        }

        static SourceViewHolder create(ViewGroup parent) {
            Context context = parent.getContext();
            FrameLayout card = new FrameLayout(context);
            // Fixed card size. The image is 112 high at a top margin of 8, and the caption is 40
            // high at the bottom, so the picture spans 8 to 120 and the caption 128 to 168,
            // leaving an 8-unit gap.
            card.setLayoutParams(new ViewGroup.LayoutParams(GlobalVar.scaleVal(300), GlobalVar.scaleVal(168)));
            card.setFocusable(true);
            card.setFocusableInTouchMode(true);
            card.setBackgroundResource(R.drawable.home_border_normal);

            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalVar.scaleVal(112), Gravity.TOP);
            imageParams.topMargin = GlobalVar.scaleVal(8);
            card.addView(image, imageParams);

            TextView caption = new TextView(context);
            caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(18));
            caption.setTextColor(context.getResources().getColor(R.color.dialog_title_color));
            caption.setSingleLine(true);
            caption.setGravity(Gravity.CENTER);
            card.addView(caption, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalVar.scaleVal(40), Gravity.BOTTOM));

            SourceViewHolder holder = new SourceViewHolder(card, image, caption);
            // Focus only swaps the border drawable; the listener is set once here and never
            // cleared, since it depends on nothing that is bound.
            card.setOnFocusChangeListener((v, hasFocus) ->
                    v.setBackgroundResource(hasFocus ? R.drawable.home_border_focus : R.drawable.home_border_normal));
            return holder;
        }
    }

    /**
     * A recording on a channel's archive: the channel logo and the start time.
     */
    static class CatchUpPresenter extends Presenter {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            return SourceViewHolder.create(parent);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            SourceViewHolder holder = (SourceViewHolder) viewHolder;
            // The cast assumes the row wraps every CatchUp in a DataView.
            CatchUp catchUp = (CatchUp) ((DataView) item).object;

            // Start times are in seconds and shifted by the time zone offset, as in the schedule.
            String start = TimeFunc.timeCard().format((catchUp.start_at - TimeFunc.gmt()) * 1000L).trim();
            // For example, with start_at 7200 and gmt() 3600, the formatter gets 3,600,000 ms. A
            // channel missing from ChannelList still gets a card, with only the start time and no
            // logo.
            ChannelList channel = ChannelList.get(catchUp.channel_id);
            if (channel != null) {
                channel.image(holder.image, 120, 68);
                holder.caption.setText(channel.name + ", " + start);
            } else {
                // Cancelling first keeps a load still pending from this recycled card's previous
                // item from filling the image after it is cleared.
                Picasso.get().cancelRequest(holder.image);
                holder.image.setImageDrawable(null);
                holder.caption.setText(start);
            }
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }

    /**
     * A library (an online cinema) that holds the programme: its logo and title.
     */
    static class LibraryPresenter extends Presenter {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            return SourceViewHolder.create(parent);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            SourceViewHolder holder = (SourceViewHolder) viewHolder;
            Library library = (Library) ((DataView) item).object;

            // The logo is asked for at the scaled 200 x 112 size; a null logo becomes an empty
            // url, so both cases clear the image below.
            String url = library.logo == null ? "" : library.logo.getUrl(GlobalVar.scaleVal(200), GlobalVar.scaleVal(112));
            if (url.isEmpty()) {
                Picasso.get().cancelRequest(holder.image);
                holder.image.setImageDrawable(null);
            } else
                Picasso.get().load(url).noFade().into(holder.image);
            holder.caption.setText(library.title == null ? "" : library.title);
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }
}
