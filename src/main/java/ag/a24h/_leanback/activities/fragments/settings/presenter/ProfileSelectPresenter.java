package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.system.property.ProfileSelect;

import android.view.View;
import android.widget.TextView;

/**
 * Rows of the "start with profile" choice of the restrictions: every profile plus the rows "-1"
 * (no autologin) and "-2" (last profile). The chosen row has its name in the select colour. The
 * list itself handles focus and clicks.
 */
public class ProfileSelectPresenter extends ProfilePresenter {

    @Override
    protected void focus(boolean hasFocus, Profiles profile) {
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object object) {
        ProfileSelect profile = (ProfileSelect) object;
        View view = viewHolder.view;
        TextView name = view.findViewById(R.id.name);
        name.setText(profile.name);
        name.setTextColor(view.getResources().getColor(profile.isSelect() ? R.color.label_select : R.color.focusing_label_focus));
        showImage(view.findViewById(R.id.image), profile);
    }
}
