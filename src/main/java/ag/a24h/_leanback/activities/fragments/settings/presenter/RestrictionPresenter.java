/*
 * Binds RestrictionMenu rows of the parental-control list. Each row shows a name, the current
 * AgeTime for the SELECT row keyed "ageTime", and, on CHECKBOX rows, a switch read from
 * ParentalSettings. Inactive rows cannot take focus and are dimmed. Focus gain broadcasts
 * "focus_item_action" with the row's id and the row.
 */
package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.property.RestrictionMenu;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.tools.GlobalVar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.google.android.material.switchmaterial.SwitchMaterial;

public class RestrictionPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_restriction, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Only gaining focus broadcasts; losing it sends nothing.
     */
    private void focus( boolean hasFocus, SettingsTypeMenu parentControl ){
        if( hasFocus ) GlobalVar.GlobalVars().action("focus_item_action",  parentControl.getId(), parentControl );
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object object){

        RestrictionMenu settingsTypeMenu = (RestrictionMenu) object ;
        View view = viewHolder.view;
        view.setOnFocusChangeListener((view1, b) -> focus( b, settingsTypeMenu ));

        ((TextView) view.findViewById(R.id.name )).setText( settingsTypeMenu.getName() );
        focus( view.isFocused(), settingsTypeMenu );
        // Rows here never show the arrow, whatever their type.
        view.findViewById(R.id.arrow).setVisibility( View.GONE );

        final SwitchMaterial checkbox = view.findViewById(R.id.checkbox);
        final TextView value = view.findViewById(R.id.value);
        if( settingsTypeMenu.type == SettingsTypeMenu.MenuType.SELECT ) {
            // Only the "ageTime" key fills and shows the value text; any other SELECT key leaves
            // the value view as it was.
            if( settingsTypeMenu.key.equals("ageTime") ) {
                value.setVisibility(View.VISIBLE);
                value.setText(AgeTime.current().name);
            }
        } else value.setVisibility( View.GONE );
        if( settingsTypeMenu.type == SettingsTypeMenu.MenuType.CHECKBOX ){
            checkbox.setVisibility( View.VISIBLE );
            // Switch state is read from ParentalSettings by the row's key, and setChecked runs
            // only when that state differs from the switch.
            boolean check = ParentalSettings.get(settingsTypeMenu.key);
            if( check != checkbox.isChecked()) checkbox.setChecked( check );
        } else checkbox.setVisibility( View.GONE );
        // Inactive rows are skipped by focus navigation and drawn at 35% opacity; active rows are
        // focusable at full opacity.
        view.setFocusable( settingsTypeMenu.isActive );
        view.setAlpha( settingsTypeMenu.isActive ? 1 : 0.35f );
    }


    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
