/*
 * Binds ChannelList items to channel logo cards, unwrapping DataView payloads and reporting a
 * "show_data" action when Metrics allows. It also passes each channel id to the row's update
 * method. The first-item inset and horizontal dimming follow the same rules as the category tiles,
 * but in the vertical grid only cards more than 21 positions before the selected page start are
 * hidden. A boolean resource chooses between a single logo image and a pair of images swapped on
 * focus. onUnbindViewHolder does nothing, so state from one bind stays until the next bind
 * overwrites it.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.platform.Resources;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.DataObjectAdapter.DataView;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

@SuppressWarnings("rawtypes")
public class ChannelListPresenter extends Presenter {
    private static final String TAG =  ChannelListPresenter.class.getName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.home_promo_channel, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object object) {
        ChannelList chan = (ChannelList) (object instanceof DataView ? ((DataView) object).object : object);

        if (object instanceof DataView) {
            DataView data = (DataView) object;
            if (Metrics.showEvents()) {
                GlobalVar.GlobalVars().action("show_data", data.getId(), data);
            }
            if (data.getBaseRow() != null) {
                // Reports the bound channel id to the row before any layout or image work.
                data.getBaseRow().update(chan.getId());
            }
            int position = data.position;

            if (data.getBaseRow() != null) {
                if (data.getBaseRow().getShowFirst()) {
                    if (position == 0) {
                        viewHolder.view.setPadding(GlobalVar.scaleVal(88), 0, 0, 0);
                    } else {
                        viewHolder.view.setPadding(0, 0, 0, 0);
                    }

                    if (data.getBaseRow().getHorizontalGridView() != null) {
                        int selectedPosition = data.getBaseRow().getHorizontalGridView().getSelectedPosition();
                        // Tiles left of the horizontal selection get alpha 0.25 and the rest get
                        // 1.
                        float alpha = position < selectedPosition ? 0.25f : 1f;
                        viewHolder.view.setAlpha(alpha);
                    }
                } else {
                    if (data.getBaseRow().getVerticalGridView() != null) {
                        int selectedPosition = data.getBaseRow().getVerticalGridView().getSelectedPosition();
                        // Page start, the selection rounded down to a multiple of seven.
                        int currentPosition = selectedPosition - (selectedPosition % 7);
                        // Three pages of seven stay visible behind the current page. For example,
                        // selection 30 gives page start 28, so position 6 is hidden (6 + 21 = 27 <
                        // 28) while position 7 stays visible (28 is not below 28).
                        float alpha = position + 21 < currentPosition ? 0f : 1f;
                        viewHolder.view.setAlpha(alpha);
                    }
                }
            }
        }


        if (chan != null) {
            ImageView img = (ImageView) viewHolder.view.findViewById(R.id.state);
            // Sets the state overlay image from the channel's overlay value.
            Resources.overlay(img, chan.overlay());
            final ImageView imageView = (ImageView) viewHolder.view.findViewById(R.id.image);
            final ImageView imageFocus = (ImageView) viewHolder.view.findViewById(R.id.image_focus);
            final ImageView hdView = ((ImageView) viewHolder.view.findViewById(R.id.hd));
            // The HD badge is shown only for channels flagged isHd.
            hdView.setVisibility(chan.isHd ? View.VISIBLE : View.GONE);

            // These sizes are passed as plain numbers, without GlobalVar.scaleVal.
            int width = 152;
            int height = 86;

            // When the channel_color resource is true, one image goes into the main view.
            // Otherwise imageFocus gets a second image, and the listener below shows exactly one
            // of the two depending on focus.
            if (imageView.getContext().getResources().getBoolean(R.bool.channel_color)) {
                chan.image(imageView, width, height);
            } else {
                chan.imageFocus(imageView, imageFocus, width, height);

                viewHolder.view.setOnFocusChangeListener((view, hasFocus) -> {
                    imageView.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                    imageFocus.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                });
            }
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
