package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.tools.GlobalVar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

/**
 * Rows that open a page or run an action (SettingsSelectMenu). Focusing a row sends focus_item
 * with the row, and the arrow is hidden while the row has focus.
 */
public class SettingsSelectPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_settings_select_singleline_menu, parent, false);
        return new ViewHolder(view);
    }

    private void focus(boolean hasFocus, View view, SettingsTypeMenu menu) {
        if (hasFocus) GlobalVar.GlobalVars().action("focus_item", menu.getId(), menu);
        view.findViewById(R.id.arrow).setVisibility(hasFocus ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object object) {
        SettingsTypeMenu menu = (SettingsTypeMenu) object;
        View view = viewHolder.view;
        view.setOnFocusChangeListener((v, hasFocus) -> focus(hasFocus, view, menu));
        ((TextView) view.findViewById(R.id.name)).setText(menu.getName());
        view.setFocusable(true);
        // A recycled view may already have focus, which raises no focus change.
        focus(view.isFocused(), view, menu);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
