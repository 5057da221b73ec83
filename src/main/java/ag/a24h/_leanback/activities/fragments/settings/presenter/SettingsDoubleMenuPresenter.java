/*
 * Binds settings rows whose second line comes from the row's value or, failing that, its
 * description, and hides that line when both are empty. Each bind swaps in a focus listener that
 * holds the new row. It then runs the same focus step once for the view's current state, so a view
 * that is bound while it already has focus also gets the right arrow and sends focus_item for the
 * new row.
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
 * Rows drawn in two lines, name and description (SettingsDoubleMenu). Focusing a row sends
 * focus_item with the row; SELECT rows show an arrow while they are not focused.
 */
public class SettingsDoubleMenuPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_settings_menu, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Only SELECT rows touch the arrow here; every other row keeps the GONE that bind gave it.
     */
    private void focus(boolean hasFocus, View view, SettingsTypeMenu menu) {
        if (hasFocus) GlobalVar.GlobalVars().action("focus_item", menu.getId(), menu);
        if (menu.type == SettingsTypeMenu.MenuType.SELECT)
            view.findViewById(R.id.arrow).setVisibility(hasFocus ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object object) {
        SettingsTypeMenu menu = (SettingsTypeMenu) object;
        View view = viewHolder.view;
        view.setOnFocusChangeListener((v, hasFocus) -> focus(hasFocus, view, menu));

        ((TextView) view.findViewById(R.id.name)).setText(menu.getName());
        // A value set on the row wins over its description.
        String second = menu.value != null && !menu.value.isEmpty() ? menu.value : menu.getDescription();
        TextView value = view.findViewById(R.id.value);
        value.setText(second == null ? "" : second);
        // Example: value "" and description null give a second line of null, so the text is set to
        // "" and the line is hidden.
        value.setVisibility(second == null || second.isEmpty() ? View.GONE : View.VISIBLE);

        view.findViewById(R.id.arrow).setVisibility(
                menu.type == SettingsTypeMenu.MenuType.SELECT ? View.VISIBLE : View.GONE);
        view.setFocusable(true);
        // This runs after the arrow was made VISIBLE just above, so a SELECT row that is bound
        // while focused ends with its arrow hidden.
        focus(view.isFocused(), view, menu);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
