/*
 * Binds ProfileAction rows in a profile settings list: a name, an arrow for SELECT rows, an alert
 * text colour for ATTENTION rows, and for CHECKBOX rows a switch that reflects the profile's role.
 * Focus gain broadcasts "focus_item_action" with the item's id and the item.
 */
package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.api.models.system.ProfileAction;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.tools.GlobalVar;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.google.android.material.switchmaterial.SwitchMaterial;

public class ProfileActionPresenter extends Presenter {

    private static final String TAG = ProfileActionPresenter.class.getSimpleName() ;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_profile_action, parent, false);

        return new ViewHolder(view);
    }

    /**
     * Only a focus gain is reported; losing focus sends nothing.
     */
    private void focus( boolean hasFocus, SettingsTypeMenu parentControl ){
        if( hasFocus ) GlobalVar.GlobalVars().action("focus_item_action",  parentControl.getId(), parentControl );
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object object) {

        ProfileAction settingsTypeMenu = (ProfileAction) object ;
        View view = viewHolder.view;
        view.setOnFocusChangeListener((view1, b) -> focus( b, settingsTypeMenu ));

        final TextView name = view.findViewById(R.id.name);
        name.setText( settingsTypeMenu.getName() );
        // A row already focused when bound re-broadcasts "focus_item_action" for the new item.
        focus( view.isFocused(), settingsTypeMenu );

        view.findViewById(R.id.arrow).setVisibility( settingsTypeMenu.type == SettingsTypeMenu.MenuType.SELECT ? View.VISIBLE : View.GONE );
        final SwitchMaterial checkbox = view.findViewById(R.id.checkbox);

        // Both branches set a colour, so a reused view that showed an ATTENTION row returns to the
        // normal label colour.
        if ( settingsTypeMenu.type == SettingsTypeMenu.MenuType.ATTENTION ){
            name.setTextColor( view.getContext().getResources().getColor(R.color.alert_button ) );
        } else {
            name.setTextColor( view.getContext().getResources().getColor(R.color.focusing_label_focus ) );
        }
        if( settingsTypeMenu.type == SettingsTypeMenu.MenuType.CHECKBOX ){
            checkbox.setVisibility( View.VISIBLE );
            // The switch is set only when the profile and its inner profile exist; otherwise it
            // keeps whatever state it had.
            if( view.getResources() != null && settingsTypeMenu.getProfile() != null && settingsTypeMenu.getProfile().profile != null ) {
                Log.i( TAG, "role:" + settingsTypeMenu.getProfile().profile.role );
                // Switch is on for any role other than "adult": role "adult" gives off, "child" or
                // a null role gives on.
                boolean check = !"adult".equals(settingsTypeMenu.getProfile().profile.role);
                // setChecked is called only when the state differs from what the switch already
                // shows.
                if (check != checkbox.isChecked()) checkbox.setChecked(check);
            }
        } else checkbox.setVisibility( View.GONE );
    }


    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
