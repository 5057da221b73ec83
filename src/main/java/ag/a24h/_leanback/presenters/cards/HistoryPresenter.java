/*
 * Binds watch-history entries wrapped in a DataObjectAdapter.DataView to wide cards that show a
 * progress bar and a preview image. The bar width is the watch percentage of 154 scaled units.
 * When the entry has a screenshot, the image comes from it, with the content cover as a fallback.
 * Otherwise the image comes from a chain of 16x9 and 2x3 covers of the content or its parent,
 * loaded with Glide and Picasso into the same ImageView. onUnbindViewHolder hides the image and
 * makes the card invisible and unfocusable, and the next bind restores all of these.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.models.History;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class HistoryPresenter extends Presenter {
    private static final String TAG=HistoryPresenter.class.getCanonicalName();

    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.home_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, Object data) {
        // Other data types are ignored, and the cast below expects the wrapped object to be a
        // History.
        if (data instanceof DataObjectAdapter.DataView) {
            DataObjectAdapter.DataView dataView = (DataObjectAdapter.DataView)data;
            if (Metrics.showEvents())
                GlobalVar.GlobalVars().action("show_data", dataView.getId(), dataView);
            History history = (History)dataView.object;
            int position = dataView.position;

            // The 88-unit inset for position 0 applies only in a row that shows its first item
            // specially. In other rows the padding is left as the recycled view had it.
            if (dataView.getBaseRow()!=null && dataView.getBaseRow().getShowFirst()) {
                if (position == 0) {
                    vh.view.setPadding(GlobalVar.scaleVal(88),0, 0,0);
                } else {
                    vh.view.setPadding(0,0, 0,0);
                }
            }

            ImageView imageView = vh.view.findViewById(R.id.image);
            Log.i(TAG, "channels: > position "+position+" id: "+history);
            // Undoes what onUnbindViewHolder set, since this view may come back from recycling.
            // Touch-mode focus stays off.
            imageView.setVisibility(View.VISIBLE);
            vh.view.setFocusable(true);
            vh.view.setVisibility(View.VISIBLE);
            vh.view.setFocusableInTouchMode(false);

            FrameLayout progress_value = vh.view.findViewById(R.id.progress_value);
            // Scales the percentage against 154 before calling scaleVal. For example, 50 gives 50
            // * 154 / 100.0F = 77.0, then scaleVal(77.0), then Math.round. The float division
            // keeps fractions, so 33 gives 50.82 before scaling.
            int width = Math.round(GlobalVar.scaleVal(history.watchPercentage * 154 / 100.0F));
            Log.i(TAG,"width: "+width);
            ViewGroup.LayoutParams lp = progress_value.getLayoutParams();
            lp.width = width;
            progress_value.setLayoutParams(lp);

            // A null screenshot and an empty screenshot are both treated as having no screenshot.
            final String screenshot = history.screenshot == null || history.screenshot.isEmpty() ? null : history.screenshot;
            String url = "";
            final int w = 152;
            final int h = 86;
            // Clears any Glide request still attached to this recycled image view before new loads
            // start.
            Glide.with(imageView.getContext()).clear(imageView);
            if (history.content!=null) {
                // Cover fallback order is content 16x9 at 152x86, then the parent's unsized 16x9,
                // then content 2x3 at 152x86, then the parent's 2x3. The first non-empty result
                // wins, and the parent steps are skipped when there is no parent. These sizes are
                // passed without scaleVal.
                url = history.content.getCover16x9(w,h);
                if (url.isEmpty()) {
                    if (history.content.getParent() != null) {
                        url = history.content.getParent().getCover16x9();
                        Log.i(TAG,"data.content.getParent() - ok");
                    } else {
                        Log.i(TAG,"data.content.getParent() - empty");
                    }
                    if (url.isEmpty()) {
                        url = history.content.getCover2x3(w, h);
                        if (url.isEmpty() && history.content.getParent() != null) {
                            url = history.content.getParent().getCover2x3(w, h);
                        }
                    }
                }
                // The Glide load happens only when there is a cover and no screenshot. The Picasso
                // request below runs in that case too.
                if (!url.isEmpty() && null == screenshot) {
                    Log.i(TAG, "Show screenshot img: " + url + " name: " + history.content.name);
                    Glide.with(imageView.getContext())
                            .asBitmap()
                            .load(url)
                            .into(imageView);
                }
            }
            if (null == screenshot) {
                Log.i(TAG, "screenshot url:" + url);
                // An empty url becomes null, which Picasso accepts and loads nothing for, whereas
                // an empty string would throw. This path also runs when history.content is null
                // and url stays empty.
                Picasso.get().load(url.isEmpty() ? null : url).into(imageView);
            } else {
                Log.i(TAG, "screenshot1 url: "+ screenshot);
                // Copies the cover URL into a final local for the callbacks below. It may be empty
                // when no cover was found.
                final String refurl = url;
                // On success the loaded bitmap is wrapped in a BitmapDrawable and set on the view.
                // On failure the cover URL is loaded instead.
                Picasso.get().load(screenshot).into(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        BitmapDrawable drawable = new BitmapDrawable(imageView.getContext().getResources(), bitmap);
                        imageView.setImageDrawable(drawable);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        // Fall back to the content cover
                        try {
                            // When refurl is empty, Picasso.load throws IllegalArgumentException,
                            // which is why this call is wrapped.
                            Picasso.get().load(refurl).into(imageView);
                        } catch (IllegalArgumentException error) {
                            error.printStackTrace();
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });

                // The same screenshot is also requested straight into the view, falling back to the
                // cover URL if it fails.
                Picasso.get().load(screenshot).into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        // This fallback checks for an empty cover URL up front instead of catching
                        // the exception.
                        if (!refurl.isEmpty()) {
                            Picasso.get().load(refurl).into(imageView);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder vh) {
        ((ImageView) vh.view.findViewById(R.id.image)).setVisibility(View.GONE);
        // The card stays invisible and unfocusable, and focusable in touch mode, until the next
        // bind resets each of these.
        vh.view.setFocusable(false);
        vh.view.setVisibility(View.INVISIBLE);
        vh.view.setFocusableInTouchMode(true);
    }
}
