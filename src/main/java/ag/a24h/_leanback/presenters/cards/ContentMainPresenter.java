/*
 * Binds DataView-wrapped Content items to a larger card with a cover image, age label, title,
 * short description and, for episodes, a series number and play icon. On bind it reports a
 * "show_data" action when Metrics allows and hides empty or negative-id placeholders. For real
 * items it clips the image container to its outline on Lollipop and later, loads the cover through
 * Glide and fills the text fields. It also sets the content's history to the last entry of its
 * histories, so displaying the card changes the model. Unbinding cancels the Glide request and
 * returns the card to an invisible, unfocusable, transparent state.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.models.contents.Content;
import ag.common.data.DataObjectAdapter.DataView;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

public class ContentMainPresenter extends Presenter {
    private static final String TAG = ContentMainPresenter.class.getName();

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.presenter_content_main, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object object) {
        if(object instanceof DataView) {
            DataView data = (DataView) object;
            if (Metrics.showEvents()) {
                GlobalVar.GlobalVars().action("show_data", data.getId(), data);
            }

            Content con = (Content) data.object;
            ImageView background = (ImageView) viewHolder.view.findViewById(R.id.image);

            // A placeholder is made transparent, invisible and unfocusable. The method returns
            // before any text, icon or image is set, so those views keep whatever the last bind or
            // unbind left.
            if (con.empty || con.getId() < 0) {
                background.setBackground(null);
                viewHolder.view.setBackgroundColor(viewHolder.view.getContext().getResources().getColor(R.color.transparent));
                viewHolder.view.setVisibility(View.INVISIBLE);
                viewHolder.view.setFocusable(false);
                return;
            }

            viewHolder.view.setFocusable(true);
            viewHolder.view.setVisibility(View.VISIBLE);


            // setClipToOutline exists only from API 21, which is why the version check is needed.
            // On older devices the image container is not clipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                FrameLayout imageBg = ((FrameLayout) viewHolder.view.findViewById(R.id.imageBg));
                imageBg.setClipToOutline(true);
            }

            // The cover is assumed non-null, since isEmpty is called on it. A blank cover skips
            // the Glide request.
            String cover = con.getCover16x9();
            if (!cover.isEmpty()) {
                int width = GlobalVar.scaleVal(198);
                int height = GlobalVar.scaleVal(120);

                // For example, the query is "?w=198&h=120&resize=true" when scaleVal returns its
                // inputs unchanged.
                String finalImg = cover + String.format("?w=%d&h=%d&resize=true", width, height);
                Log.i(TAG, "Show poster img: " + finalImg);
                Glide.with(background.getContext())
                        .asBitmap()
                        .load(finalImg)
                        .into(background);
            }

            TextView ageView = (TextView) viewHolder.view.findViewById(R.id.age);

            // The label text is always filled, even for age 0, but the label is shown only when
            // age is above zero.
            ageView.setText(viewHolder.view.getResources().getString(R.string.age_title,
                    String.valueOf(con.age)));
            ageView.setVisibility(con.age > 0 ? View.VISIBLE : View.GONE);

            ImageView playIcon = (ImageView) viewHolder.view.findViewById(R.id.iconPlay);

            TextView textView = (TextView) viewHolder.view.findViewById(R.id.name);
            textView.setText(con.name);

            textView = (TextView) viewHolder.view.findViewById(R.id.description);
            textView.setText(con.shortDescription);

            textView = (TextView) viewHolder.view.findViewById(R.id.number);

            // Only content_type "episode" shows the number and the play icon. A series of zero or
            // less gives an empty number field that is still visible.
            if ("episode".equals(con.content_type)) {
                if (con.series > 0) {
                    textView.setText(String.valueOf(con.series));
                } else {
                    textView.setText("");
                }
                textView.setVisibility(View.VISIBLE);

                playIcon.setVisibility(View.VISIBLE);
            } else {
                playIcon.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
            }
            // The border drawable depends on the image view's focus at bind time only.
            background.setBackground(viewHolder.view.getContext().getResources().getDrawable(background.isFocused() ? R.drawable.home_border_focus : R.drawable.home_border_normal));

            // The last element of histories becomes the current history. Null or empty histories
            // leave con.history unchanged.
            if (con.histories != null && con.histories.length > 0) {
                con.history = con.histories[con.histories.length - 1];
            }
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
    }

}
