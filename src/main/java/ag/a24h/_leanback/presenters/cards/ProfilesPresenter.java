/*
 * Binds Profiles to square avatar cards. A profile with a null id gets its image hidden and cannot
 * take focus. Otherwise a long press sends profile_long_click, the string ids "0", "-1" and "-2"
 * show built-in drawables, and any other id loads its icon URL with Glide at 200 by 200 scaled
 * units. onUnbindViewHolder hides the image and removes focus until the next bind.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.Profiles;
import ag.common.tools.GlobalVar;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

public class ProfilesPresenter extends Presenter {
    private static final String TAG = ProfilesPresenter.class.getCanonicalName();

    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.presenter_profiles, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, Object data) {
        // Cast without a type check, so any other data type throws ClassCastException.
        Profiles profile = ((Profiles)data);
        ImageView imageView = vh.view.findViewById(R.id.image);

        // Only the image is hidden; the card itself keeps its visibility but cannot take focus.
        if (profile.id == null) {
            imageView.setVisibility(View.GONE);
            vh.view.setFocusable(false);
            return;
        } else {
            vh.view.setOnLongClickListener((v) -> {
                // Returning true consumes the long press, so no ordinary click follows it.
                GlobalVar.GlobalVars().action("profile_long_click", profile.getId(), profile);
                return true;
            });
        }

        imageView.setVisibility(View.VISIBLE);
        vh.view.setFocusable(true);

        try {
            // A NoClassDefFoundError from Glide is printed instead of ending the bind, here and in
            // the load below.
            Glide.with(imageView.getContext()).clear(imageView);
        } catch (NoClassDefFoundError error) {
            error.printStackTrace();
        }
        // Special ids map to built-in icons
        switch (profile.getStrId()) {
            case "0": imageView.setImageResource(R.drawable.add_profile); break;
            case "-1": imageView.setImageResource(R.drawable.select); break;
            case "-2": imageView.setImageResource(R.drawable.selectsave); break;
            default: {
                if (profile.icon != null && !profile.icon.isEmpty()) {
                    int w = GlobalVar.scaleVal(200);
                    int h = GlobalVar.scaleVal(200);
                    // The icon URL gets w and h query values set to the scaled 200 plus the resize
                    // flag, appended with "?".
                    String url = profile.icon + String.format("?w=%d&h=%d&resize=true", w, h);
                    Log.i(TAG, "Show poster img: " + url);
                    try {
                        Glide.with(imageView.getContext())
                                .asBitmap()
                                .load(url)
                                .into(imageView);
                    } catch (NoClassDefFoundError error) {
                        error.printStackTrace();
                    }
                } else {
                    // Clears any image left from an earlier bind of this recycled view when the
                    // profile has no icon.
                    imageView.setImageDrawable(null);
                }
            }
        }
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder vh) {
        vh.view.findViewById(R.id.image).setVisibility(View.GONE);
        vh.view.setFocusable(false);
    }
}
