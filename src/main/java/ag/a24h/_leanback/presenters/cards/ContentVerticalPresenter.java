/*
 * Binds content items wrapped in a DataObjectAdapter.DataView to poster cards in a leanback row or
 * grid. Placeholder items, flagged empty or with a negative id, become invisible slots that cannot
 * take focus. Real items get a leading inset or a fade that depends on their row, report their id
 * to the row through update, and load a sized 2x3 cover with Picasso. onUnbindViewHolder cancels
 * the pending Picasso request so a recycled card does not receive an old poster.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.models.contents.Content;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ContentVerticalPresenter extends Presenter {
    private static final String TAG=ContentVerticalPresenter.class.getCanonicalName();

    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.presenter_content_vertical, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, Object data) {
        // Only an IllegalArgumentException thrown anywhere in the bind is caught and printed;
        // every other exception propagates.
        try {
            // Any other data type is ignored, so the recycled view keeps whatever state it had
            // before.
            if (data instanceof DataObjectAdapter.DataView){
                DataObjectAdapter.DataView dataView = ((DataObjectAdapter.DataView) data);
                if (Metrics.showEvents())
                    GlobalVar.GlobalVars().action("show_data", dataView.getId(), dataView);
                // The cast expects the wrapped object to be a Content; anything else throws a
                // ClassCastException, which the catch below does not handle.
                Content content = ((Content) ((DataObjectAdapter.DataView) data).object);
                Log.i(TAG, "content: id: " + content.getId());

                ImageView imageView = vh.view.findViewById(R.id.image);
                // INVISIBLE rather than GONE keeps the slot's space in the layout while hiding it
                // and removing focus.
                if (content.empty || content.getId() < 0) {
                    imageView.setBackground(null);
                    vh.view.findViewById(R.id.border).setVisibility(View.GONE);
                    vh.view.setBackgroundColor(vh.view.getContext().getResources().getColor(R.color.transparent));
                    vh.view.setVisibility(View.INVISIBLE);
                    vh.view.setFocusable(false);
                    return;
                }
                // Focusability and visibility are set again because a recycled view may have been
                // a placeholder last time.
                vh.view.setFocusable(true);
                vh.view.setVisibility(View.VISIBLE);
                int position = dataView.position;

                if (dataView.getBaseRow() != null) {
                    // In a row that shows its first item specially, only position 0 gets a left
                    // inset of 88 scaled units; every other position is reset to zero because
                    // views are recycled.
                    if (dataView.getBaseRow().getShowFirst()) {
                        if (position == 0) {
                            vh.view.setPadding(GlobalVar.scaleVal(88), 0, 0, 0);
                        } else {
                            vh.view.setPadding(0, 0, 0, 0);
                        }
                    } else if (dataView.getBaseRow().getVerticalGridView() != null) {
                        // Rows of 7: items before the selected row are hidden
                        int firstPosition = dataView.getBaseRow().getVerticalGridView().getSelectedPosition();
                        // Rounds the selected position down to the start of its row of 7. For
                        // example, selected 17 gives 17 - 17 % 7 = 14, so positions 0 to 13 get
                        // alpha 0 and positions 14 to 20 fade in.
                        firstPosition -= firstPosition % 7;
                        float alpha = position < firstPosition ? 0 : 1;
                        // Only items in the selected row animate to full opacity over 300 ms, and
                        // items after that row are made opaque at once. A hidden item is touched
                        // only when its alpha actually differs.
                        if (alpha == 1) {
                            if (position < firstPosition + 7)
                                vh.view.animate().setDuration(300).alpha(alpha).start();
                            else
                                vh.view.setAlpha(alpha);
                        } else if (alpha != vh.view.getAlpha()) {
                            vh.view.setAlpha(alpha);
                        }
                        Log.i(TAG, " position: " + position + " current position:  " + firstPosition + " alpha: " + alpha);
                    }
                }

                if (dataView.getBaseRow() != null) {
                    // Reports the bound content id to the row; this runs for every real item and
                    // never for placeholders, which return above.
                    dataView.getBaseRow().update(content.getId());
                }

                final String image = content.getCover2x3();
                // A non-null cover string is expected here; when it is empty, no request is made.
                if (!image.isEmpty()) {
                    int w = GlobalVar.scaleVal(152);
                    int h = GlobalVar.scaleVal(212);
                    String url;
                    // The content_crop boolean resource chooses between the crop and resize query
                    // flags, with w and h being 152 and 212 after scaling. The suffix is appended
                    // with "?", so the cover URL must not already carry a query string.
                    if (WinTools.getContext().getResources().getBoolean(R.bool.content_crop)) {
                        url = image + String.format("?w=%d&h=%d&crop=true", w, h);
                    } else {
                        url = image + String.format("?w=%d&h=%d&resize=true", w, h);
                    }
                    Log.i(TAG, "Show poster img: " + url + " name: " + content.name);
                    // The callback does nothing on success and only logs the URL on failure.
                    Picasso.get().load(url).into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.i(TAG, "error poster: " + url);
                        }
                    });
                }
                // The border drawable is picked from the image view's focus state at the moment of
                // binding.
                imageView.setBackground(vh.view.getContext().getResources().getDrawable(imageView.isFocused() ? R.drawable.home_border_focus : R.drawable.home_border_normal));
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder vh) {
        // Cancelling here stops a slow download from landing in a view that has already been
        // rebound to another item; the border is hidden as well.
        Picasso.get().cancelRequest((ImageView) vh.view.findViewById(R.id.image));
        vh.view.findViewById(R.id.border).setVisibility(View.GONE);
    }
}
