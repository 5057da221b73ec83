package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.api.Profiles;
import ag.common.tools.GlobalVar;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

/**
 * Rows of the profile list in the settings: the avatar and the name. The id "0" is the "add
 * profile" row and gets the built-in add icon. Focusing a row sends focus_item with the profile.
 * No layout file holds this row, so its views are built here.
 */
public class ProfilePresenter extends Presenter {
    private static final String TAG = ProfilePresenter.class.getSimpleName();

    protected static final int ROW_HEIGHT = 96;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(createRow(parent.getContext()));
    }

    /**
     * A focusable row: an ImageView (id image) followed by a TextView (id name).
     */
    protected static View createRow(Context context) {
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalVar.scaleVal(ROW_HEIGHT)));
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);

        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(line, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView image = new ImageView(context);
        image.setId(R.id.image);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        line.addView(image, new LinearLayout.LayoutParams(GlobalVar.scaleVal(ROW_HEIGHT), GlobalVar.scaleVal(ROW_HEIGHT)));

        TextView name = new TextView(context);
        name.setId(R.id.name);
        name.setSingleLine(true);
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(24));
        name.setTextColor(context.getResources().getColor(R.color.focusing_label_focus));
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameParams.setMarginStart(GlobalVar.scaleVal(24));
        line.addView(name, nameParams);
        return root;
    }

    /**
     * Shows the avatar of the profile, or the built-in icon of the rows "0" (add), "-1" and "-2".
     */
    protected void showImage(ImageView imageView, Profiles profile) {
        String id = profile.getStrId() == null ? "" : profile.getStrId();
        try {
            Glide.with(imageView.getContext()).clear(imageView);
        } catch (NoClassDefFoundError error) {
            error.printStackTrace();
        }
        switch (id) {
            case "0": imageView.setImageResource(R.drawable.add_profile); break;
            case "-1": imageView.setImageResource(R.drawable.select); break;
            case "-2": imageView.setImageResource(R.drawable.selectsave); break;
            default:
                // A profile without an icon clears the image, so a recycled row does not keep the
                // previous avatar.
                if (profile.icon != null && !profile.icon.isEmpty()) {
                    int size = GlobalVar.scaleVal(ROW_HEIGHT);
                    String url = profile.icon + String.format("?w=%d&h=%d&resize=true", size, size);
                    Log.i(TAG, "avatar: " + url);
                    try {
                        Glide.with(imageView.getContext()).asBitmap().load(url).into(imageView);
                    } catch (NoClassDefFoundError error) {
                        error.printStackTrace();
                    }
                } else imageView.setImageDrawable(null);
                break;
        }
    }

    protected void focus(boolean hasFocus, Profiles profile) {
        if (hasFocus) GlobalVar.GlobalVars().action("focus_item", profile.getId(), profile);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object object) {
        Profiles profile = (Profiles) object;
        View view = viewHolder.view;
        view.setOnFocusChangeListener((v, hasFocus) -> focus(hasFocus, profile));
        ((TextView) view.findViewById(R.id.name)).setText(profile.name);
        showImage(view.findViewById(R.id.image), profile);
        // A recycled view may already have focus, which raises no focus change.
        focus(view.isFocused(), profile);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
