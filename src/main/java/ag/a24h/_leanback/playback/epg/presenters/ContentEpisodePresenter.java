/*
 * Binds episode cards whose items are DataObjectAdapter.DataView objects that wrap a Content. Each
 * card gets a season and series caption, a 16:9 cover loaded with Glide and a watch-progress bar.
 * Progress comes from ContentManger.getHistory when it exists, and otherwise from the first entry
 * of content.histories. The ContentEpisodeViewHolder keeps the Content and History from its last
 * bind. A repeat bind for the same content and the same watch percentage can then return before
 * touching any view.
 */
package ag.a24h._leanback.playback.epg.presenters;

import ag.a24h.R;
import ag.a24h.api.models.History;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.tools.ContentManger;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

/**
 * Progress bar widths are worked out against a full width of 118 unscaled units.
 */
public class ContentEpisodePresenter extends Presenter {
    private static final String TAG = "ContentEpisodePresenter";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.presenter_content_episode,
                parent, false);
        return new ContentEpisodeViewHolder(view);
    }

    // onBindViewHolder() is called when the ViewHolder is bound to a data item. In this method, it populates the view widgets with the View Data Object
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ContentEpisodeViewHolder episodeViewHolder = ((ContentEpisodeViewHolder)viewHolder);
        DataObjectAdapter.DataView data = (DataObjectAdapter.DataView) item;
        Content content = (Content) data.object;
        History history = ContentManger.getHistory(content.getId());
        // The early return happens only when the same content id is rebound and both the stored
        // and the fresh history exist with equal percentages; if either history is null, the card
        // is redrawn.
        if ( episodeViewHolder.data != null && episodeViewHolder.data.getId() == content.getId() && history != null && episodeViewHolder.history != null && history.watchPercentage == episodeViewHolder.history.watchPercentage ) {
            Log.i(TAG, "watchPercentage: skip");
            return;
        }
        episodeViewHolder.data = content;

        final ImageView pImage = ((ImageView)viewHolder.view.findViewById(R.id.image));
        TextView name = ((TextView)viewHolder.view.findViewById(R.id.name));
        TextView episode = ((TextView)viewHolder.view.findViewById(R.id.episode));

        // Season and series each add a line only when above 0, joined by a newline; with both at 0
        // the caption is empty.
        String text = "";
        if( content.season > 0)
            text = pImage.getContext().getString(R.string.season_n, content.season);
        if( content.series > 0) {
            if (!text.isEmpty())
                text += "\n";
            text += pImage.getContext().getString(R.string.series_n, content.series);
        }
        episode.setText(text);

        // Falls back to the parent's cover when the episode has none; with neither, no image
        // request is made.
        String url = content.getCover16x9();
        if( url.isEmpty() && content.getParent() != null)
            url = content.getParent().getCover16x9();
        if( !url.isEmpty() ) {
            int w = GlobalVar.scaleVal(134);
            int h = GlobalVar.scaleVal(79);
            // The size query uses the scaled 134 by 79 box, so the server resizes the cover to the
            // on-screen size.
            String imgUrl = url + String.format("?w=%d&h=%d&resize=true", w, h);
            Log.i(TAG, "Show poster img: " + imgUrl);
            com.bumptech.glide.Glide
                    .with(pImage.getContext())
                    .asBitmap()
                    .load(imgUrl)
                    .into(pImage);
        }

        FrameLayout progress = viewHolder.view.findViewById(R.id.progress);
        FrameLayout progress_value = viewHolder.view.findViewById(R.id.progress_value);

        // ContentManger's history takes priority over the first embedded history, because it is
        // assigned after it.
        if( content.histories != null && content.histories.length > 0)
            content.history = content.histories[0];
        if (history != null ) {
            content.history = history;
            Log.i(TAG, "history: " + content.getId());
        }
        // Saved so the skip check in the next bind can compare percentages.
        episodeViewHolder.history = content.history;
        if( content.history != null ) {
            Log.i(TAG, "watchPercentage: " + content.history.watchPercentage + " width: " + progress.getWidth());
            // The width is watchPercentage/100 of 118 units before scaling; for example, 50% gives
            // 59, which is then scaled and rounded.
            int w = Math.round(GlobalVar.scaleVal( (content.history.watchPercentage * 118) / 100f ));
            progress.setVisibility(View.VISIBLE);
            Log.i(TAG, "width: " + w);
            progress_value.getLayoutParams().width = w;

        }else
            progress.setVisibility(View.GONE);

        name.setText(content.name);

        // Replaces any focus listener left on this recycled view with one that does nothing.
        viewHolder.view.setOnFocusChangeListener((view, hasFocus) -> {
        });
        // The border drawable reflects the image's focus state at bind time only.
        pImage.setBackground( episodeViewHolder.view.getContext().getResources().getDrawable(
                        pImage.isFocused() ? R.drawable.home_border_focus : R.drawable.home_border_normal
                ));

    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

    /**
     * data and history are null until the first bind, so the skip check cannot trigger on a fresh
     * holder.
     */
    public static class ContentEpisodeViewHolder extends ViewHolder {
        protected Content data;
        protected History history;
        public ContentEpisodeViewHolder(View view) {
            //We use this View to bind/unbind Views
            super(view);
        }
    }

}
