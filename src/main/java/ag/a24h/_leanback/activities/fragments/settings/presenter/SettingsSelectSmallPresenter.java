/*
 * Binds single-line action rows that show only the name, using the same layout as the select rows
 * but always hiding its arrow. Each bind replaces the focus listener with one that holds the new
 * row, then calls the focus step for the current state. A view that is bound while already focused
 * therefore reports focus_item for the row it now shows.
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

/**
 * Small rows that start an action, such as adding a profile (SettingsSelectSmallMenu): the name
 * only. Focusing a row sends focus_item with the row.
 */
public class SettingsSelectSmallPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_settings_select_singleline_menu, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Only gaining focus sends the action; losing focus does nothing.
     */
    private void focus(boolean hasFocus, SettingsTypeMenu menu) {
        if (hasFocus) GlobalVar.GlobalVars().action("focus_item", menu.getId(), menu);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object object) {
        SettingsTypeMenu menu = (SettingsTypeMenu) object;
        View view = viewHolder.view;
        view.setOnFocusChangeListener((v, hasFocus) -> focus(hasFocus, menu));
        ((TextView) view.findViewById(R.id.name)).setText(menu.getName());
        // The layout is shared with the select rows, so its arrow is set GONE on every bind.
        view.findViewById(R.id.arrow).setVisibility(View.GONE);
        view.setFocusable(true);
        focus(view.isFocused(), menu);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
