/*
 * Binds top-level settings menu rows. Each row shows its name, is marked selected when its id
 * equals the static SettingsTypeMenu.selectId, and shows a value text chosen by row type. Focus
 * only fades the arrow out on gain and back in on loss, over 200 ms.
 */
package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.settings2.RestrictionsFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

public class SettingsMenuPresenter extends Presenter {

    final protected static String TAG = SettingsMenuPresenter.class.getSimpleName() ;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_settings_menu, parent, false);
        return new ViewHolder(view);
    }

    /**
     * The arrow is faded to 0 while focused and back to 1 when focus leaves.
     */
    private void focus( boolean hasFocus, View view ){
        view.findViewById(R.id.arrow).animate().setDuration(200).alpha( hasFocus? 0: 1 ).start();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object object){

        SettingsTypeMenu settingsTypeMenu = (SettingsTypeMenu) object ;
        View view = viewHolder.view;
        view.setOnFocusChangeListener((view1, b) -> focus( b, view ));

        ((TextView) view.findViewById(R.id.name )).setText( settingsTypeMenu.getName() );
        view.setFocusable( true );
        focus( view.isFocused(), view );

        // The static selectId marks the row whose section is open; every other row has its
        // selected state cleared, so at most the matching rows stay highlighted.
        if( settingsTypeMenu.getId() == SettingsTypeMenu.selectId ){
            Log.i( TAG, "SettingsTypeMenu.selectId: " + SettingsTypeMenu.selectId + " item: " + settingsTypeMenu.getName() );
            view.setSelected(true);
        } else view.setSelected(false);
        final TextView value = view.findViewById(R.id.value);
        switch ( settingsTypeMenu.type ){
            case CHECKBOX:
                // The on/off label is built from the boolean preference under the row's key; with
                // no current activity, the value text is left unchanged.
                Activity activity = WinTools.CurrentActivity();
                if( activity != null ) {
                    boolean check =  GlobalVar.GlobalVars().getPrefBoolean( settingsTypeMenu.key );
                    value.setText( activity.getString( check ? R.string.state_value_on : R.string.state_value_off ));
                }
                break;
            case SELECT:
                // Precedence for SELECT rows: a non-empty item value wins, then a non-empty lookup
                // from RestrictionsFragment.ListAdapter, then the description; with value "" and a
                // null lookup, the description is shown.
                String s = RestrictionsFragment.ListAdapter.value( settingsTypeMenu.key, settingsTypeMenu.id );
                if( s == null || s.isEmpty()) value.setText( settingsTypeMenu.getDescription());
                else value.setText( s );
                if( !(settingsTypeMenu.value == null || settingsTypeMenu.value.isEmpty())) value.setText( settingsTypeMenu.value );
                break;
            default:
                // Every type other than CHECKBOX and SELECT shows the description.
                value.setText(settingsTypeMenu.getDescription());
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
