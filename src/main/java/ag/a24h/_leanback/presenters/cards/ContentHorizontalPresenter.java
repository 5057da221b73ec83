/*
 * Binds Content items to 16:9 cover cards with a border, but only when they arrive wrapped in a
 * DataView. On bind it reports a "show_data" action when Metrics allows and hides empty or
 * negative-id placeholders. It then applies either a first-item inset or vertical-grid paging in
 * groups of five, tells the row the bound content id, loads the cover through Glide and picks a
 * border drawable by focus. Unbinding cancels the Glide request and resets the image, background,
 * visibility, focus and border view to the placeholder look.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.models.contents.Content;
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

public class ContentHorizontalPresenter extends Presenter {
    private static final String TAG = ContentHorizontalPresenter.class.getName();

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.presenter_content_horizontal, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object object) {
        // Items that are not DataView are ignored entirely, leaving the holder as it was.
        if (object instanceof DataView) {
            DataView data = (DataView) object;
            if (Metrics.showEvents()) {
                GlobalVar.GlobalVars().action("show_data", data.getId(), data);
            }
            Content con = (Content) (data.object);
            ImageView background = (ImageView) viewHolder.view.findViewById(R.id.image);
            // Content flagged empty, or with a negative id, is drawn as an invisible, unfocusable
            // slot. It keeps the normal border drawable, has its border view gone, and returns
            // before the row update and cover load.
            if (con.empty || con.getId() < 0) {
                background.setBackground(null);
                background.setImageDrawable(null);
                background.setBackgroundColor(viewHolder.view.getContext().getResources().getColor(R.color.transparent));
                viewHolder.view.findViewById(R.id.border).setVisibility(View.GONE);
                viewHolder.view.setVisibility(View.INVISIBLE);
                viewHolder.view.setFocusable(false);
                background.setBackground(viewHolder.view.getContext().getResources().getDrawable(R.drawable.home_border_normal));
                viewHolder.view.findViewById(R.id.border).setVisibility(View.GONE);
                return;
            }

            viewHolder.view.setFocusable(true);
            viewHolder.view.setVisibility(View.VISIBLE);

            int position = data.position;

            // The inset branch and the paging branch are exclusive. A null base row falls into the
            // else branch, where the null check skips paging as well.
            if (data.getBaseRow() != null && data.getBaseRow().getShowFirst()) {
                if (position == 0) {
                    viewHolder.view.setPadding(GlobalVar.scaleVal(88), 0, 0, 0);
                } else {
                    viewHolder.view.setPadding(0, 0, 0, 0);
                }
            } else {
                if (data.getBaseRow() != null && data.getBaseRow().getVerticalGridView() != null) {
                    int selectedPosition = data.getBaseRow().getVerticalGridView().getSelectedPosition();
                    // Pages hold five cards. For example, selection 12 gives page start 10.
                    int currentPosition = selectedPosition - (selectedPosition % 5);

                    // With page start 10, positions below 10 are hidden. Positions 10 to 14
                    // animate to 1 over 300 ms unless already opaque, and positions 15 and above
                    // become opaque at once.
                    float alpha = position < currentPosition ? 0f: 1f;
                    // A RuntimeException from the alpha handling is printed, and binding continues
                    // with the row update and cover load.
                    try {
                        if (alpha == 1f) {
                            if (position < currentPosition + 5) {
                                if (viewHolder.view.getAlpha() != alpha) {
                                    viewHolder.view.animate().setDuration(300).alpha(alpha).start();
                                }
                            } else {
                                viewHolder.view.setAlpha(alpha);
                            }
                        } else {
                            if (alpha != viewHolder.view.getAlpha()) {
                                viewHolder.view.setAlpha(alpha);
                            }
                        }

                        Log.i(TAG,  " position: " + position
                                + " current position:  " + currentPosition
                                + " alpha: " + alpha);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (data.getBaseRow() != null) {
                // Reports the content id to the row once visibility and alpha are settled.
                data.getBaseRow().update(con.getId());
            }

            String cover = con.getCover16x9();
            // The cover is assumed non-null, since isEmpty is called on it. A blank cover skips
            // the request, leaving the image view without a bitmap.
            if (!cover.isEmpty()) {
                int width = GlobalVar.scaleVal(214);
                int height = GlobalVar.scaleVal(122);

                // The query carries width, height and resize=true. For example, it is
                // "?w=214&h=122&resize=true" when scaleVal returns its inputs unchanged.
                String finalImg = cover + String.format("?w=%d&h=%d&resize=true", width, height);
                Log.i(TAG, "Show poster img: " + finalImg);
                Glide.with(background.getContext())
                        .asBitmap()
                        .load(finalImg)
                        .into(background);
            }

            // The border is chosen from the image view's focus state at bind time only. Later
            // focus changes are not handled by this presenter.
            background.setBackground(viewHolder.view.getContext().getResources().getDrawable(background.isFocused() ? R.drawable.home_border_focus : R.drawable.home_border_normal));
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageView imageView = (ImageView) viewHolder.view.findViewById(R.id.image);
        Glide.with(imageView.getContext()).clear(imageView);
        imageView.setImageDrawable(null);
        imageView.setBackground(null);
        imageView.setBackground(viewHolder.view.getContext().getResources().getDrawable(R.drawable.home_border_normal));
        viewHolder.view.setVisibility(View.INVISIBLE);
        viewHolder.view.setFocusable(false);
        imageView.setBackgroundColor(viewHolder.view.getContext().getResources().getColor(R.color.transparent));
        viewHolder.view.findViewById(R.id.border).setVisibility(View.GONE);
    }

}
