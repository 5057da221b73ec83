/*
 * Binds the episode cards used for source selection, whose items are DataObjectAdapter.DataView
 * objects that wrap a Content. The season and series go on one line, and the progress bar is
 * measured against 252 units. Progress comes from ContentManger.getHistory when it exists, and
 * otherwise from the last entry of content.histories. Unlike a plain bind, the holder's update()
 * can later pull a fresh history from ContentManger and resize only the bar when the percentage
 * has changed. Bind must run before update(), which does nothing while data is null.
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

public class ContentEpisodeSourcePresenter extends Presenter {
    private static final String TAG = "ContentEpisodeSourcePresenter";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.presenter_content_episode_source,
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
        episodeViewHolder.data = content;

        final ImageView pImage = ((ImageView)viewHolder.view.findViewById(R.id.image));
        TextView name = ((TextView)viewHolder.view.findViewById(R.id.name));
        String text = "";
        if( content.season > 0)
            text = pImage.getContext().getString(R.string.season_n, content.season);
        if( content.series > 0) {
            if (!text.isEmpty())
                text += " \u2022 ";
            text += pImage.getContext().getString(R.string.series_n, content.series);
        }
        name.setText(text);

        String url = content.getCover16x9();
        if( url.isEmpty() && content.getParent() != null)
            url = content.getParent().getCover16x9();
        if( !url.isEmpty() ) {
            int w = GlobalVar.scaleVal(134);
            int h = GlobalVar.scaleVal(79);
            String imgUrl = url + String.format("?w=%d&h=%d&resize=true", w, h);
            Log.i(TAG, "Show poster img: " + imgUrl);
            com.bumptech.glide.Glide
                    .with(pImage.getContext())
                    .asBitmap()
                    .load(imgUrl)
                    .into(pImage);
        } else
            com.bumptech.glide.Glide.with(pImage.getContext()).clear(pImage);

        FrameLayout progress = viewHolder.view.findViewById(R.id.progress);
        FrameLayout progress_value = viewHolder.view.findViewById(R.id.progress_value);

        if( content.histories != null && content.histories.length > 0)
            content.history = content.histories[content.histories.length - 1];
        if (history != null ) {
            content.history = history;
            Log.i(TAG, "history: " + content.getId());
        }
        // persent is set to the percentage drawn here, so a later update() redraws only when the
        // percentage differs from it.
        episodeViewHolder.history = content.history;
        episodeViewHolder.persent = content.history != null ? content.history.watchPercentage : 0;
        if( content.history != null ) {
            Log.i(TAG, "watchPercentage: " + content.history.watchPercentage + " width: " + progress.getWidth());
            // For example, 40% gives 40 * 252 / 100 = 100.8, which is then scaled and rounded.
            int w = Math.round(GlobalVar.scaleVal( (content.history.watchPercentage * 252) / 100f ));
            progress.setVisibility(View.VISIBLE);
            Log.i(TAG, "width: " + w);
            progress_value.getLayoutParams().width = w;

        }else
            progress.setVisibility(View.GONE);

        pImage.setBackground( episodeViewHolder.view.getContext().getResources().getDrawable(
                pImage.isFocused() ? R.drawable.home_border_focus : R.drawable.home_border_normal
        ));

    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

    public static class ContentEpisodeViewHolder extends ViewHolder {
        protected Content data;
        protected History history;
        /**
         * The watch percentage last drawn by onBindViewHolder or update().
         */
        protected int persent = 0;

        public ContentEpisodeViewHolder(View view) {
            //We use this View to bind/unbind Views
            super(view);
        }

        /**
         * Refreshes only the progress bar from ContentManger's history for the bound content; with
         * no content or no history, it leaves the card as it is.
         */
        public void update(){
            History history = data != null ? ContentManger.getHistory(data.getId()) : null;
            if ( data != null && history != null ) {
                // A redraw happens when no history is stored yet or the percentage differs from
                // persent; for example, persent 30 with a new 30 is skipped, while a new 45
                // redraws.
                if (!(this.history != null && history.watchPercentage == persent)) {
                    Log.i(TAG, "watchPercentage: > new: " + history.watchPercentage);
                    persent = history.watchPercentage;
                    this.history = history;
                    // Writes the fresh history back into the bound Content, so later readers of
                    // data.history see it.
                    data.history = history;
                    FrameLayout progress = view.findViewById(R.id.progress);
                    Log.i(TAG, "watchPercentage: " + data.history.watchPercentage + " width: " + progress.getWidth());
                    int w = Math.round( GlobalVar.scaleVal((data.history.watchPercentage * 252) / 100f) );
                    progress.setVisibility(View.VISIBLE);
                    Log.i(TAG, "width: " + w);
                    FrameLayout progress_value = view.findViewById(R.id.progress_value);
                    // The cast requires that progress_value sits inside a FrameLayout.
                    FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) progress_value.getLayoutParams();
                    param.width = w;
                    // Reassigning the params requests a new layout, so the changed width appears
                    // without a rebind.
                    progress_value.setLayoutParams(param);

                }else {
                    Log.i(TAG, "watchPercentage: skip!: " + history.watchPercentage);
                }
            }
        }
    }

}
