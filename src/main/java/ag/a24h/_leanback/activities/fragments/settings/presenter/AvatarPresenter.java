/*
 * Binds the avatar choice cells: the item is unwrapped, non-avatars are skipped, and an avatar's
 * icon is loaded at the cell's scaled size or the image is cleared when it has none.
 */
package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Avatar;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

/**
 * Cells of the avatar choice: the picture only. Rows built with setDataIndex hand over the avatar
 * wrapped in a DataView.
 */
public class AvatarPresenter extends Presenter {
    private static final String TAG = AvatarPresenter.class.getSimpleName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_profiles, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object object) {
        if (object instanceof DataObjectAdapter.DataView)
            object = ((DataObjectAdapter.DataView) object).object;
        // Any other item returns before the view is touched.
        if (!(object instanceof Avatar))
            return;
        Avatar avatar = (Avatar) object;
        ImageView imageView = viewHolder.view.findViewById(R.id.image);
        viewHolder.view.setFocusable(true);
        imageView.setVisibility(View.VISIBLE);
        // Without an icon the image is cleared, so a recycled cell does not keep the previous
        // avatar.
        if (avatar.icon != null && !avatar.icon.isEmpty()) {
            int size = GlobalVar.scaleVal(120);
            // Width and height both take the scaled 120 units; if scaleVal(120) gives 180, the
            // query is "?w=180&h=180&resize=true".
            String url = avatar.icon + String.format("?w=%d&h=%d&resize=true", size, size);
            Log.i(TAG, "avatar: " + url);
            // If the Glide classes cannot be loaded at run time, the trace is printed and the
            // image keeps what it showed.
            try {
                Glide.with(imageView.getContext()).asBitmap().load(url).into(imageView);
            } catch (NoClassDefFoundError error) {
                error.printStackTrace();
            }
        } else imageView.setImageDrawable(null);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
