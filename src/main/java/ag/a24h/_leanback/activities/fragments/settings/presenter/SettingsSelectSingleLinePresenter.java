/*
 * Binds single-line settings rows: a name plus an arrow that appears only on SELECT rows while
 * they are unfocused. Gaining focus broadcasts "focus_item" with the row's id and the row itself.
 */
package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.tools.GlobalVar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

public class SettingsSelectSingleLinePresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_settings_select_singleline_menu, parent, false);

        return new ViewHolder(view);
    }

    /**
     * Only a gain broadcasts; for SELECT rows the arrow hides on focus and returns on blur, and
     * other rows' arrows are not touched here.
     */
    private void focus( boolean hasFocus, View view, SettingsTypeMenu parentControl ){
        if( hasFocus ) GlobalVar.GlobalVars().action("focus_item",  parentControl.getId(), parentControl );
        if( parentControl.type== SettingsTypeMenu.MenuType.SELECT ) {
            view.findViewById(R.id.arrow).setVisibility( hasFocus? View.GONE: View.VISIBLE );
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object object) {

        SettingsTypeMenu settingsTypeMenu = (SettingsTypeMenu) object ;
        View view = viewHolder.view;
        view.setOnFocusChangeListener((view1, b) -> focus( b, view, settingsTypeMenu ));

        ((TextView) view.findViewById(R.id.name )).setText( settingsTypeMenu.getName() );
        // A row already focused at bind time re-broadcasts "focus_item" for the newly bound item.
        focus( view.isFocused(), view, settingsTypeMenu );

        // After the focus pass, the arrow is set outright: visible only for an unfocused SELECT
        // row and gone for every other row, so a reused view never keeps a stale arrow.
        view.findViewById(R.id.arrow).setVisibility(
                settingsTypeMenu.type== SettingsTypeMenu.MenuType.SELECT && !view.isFocused() ? View.VISIBLE : View.GONE );
    }


    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
