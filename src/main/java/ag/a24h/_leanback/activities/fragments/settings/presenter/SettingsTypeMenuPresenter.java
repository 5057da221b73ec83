package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.tools.GlobalVar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Plain settings rows (SettingsTypeMenu) inside the value lists, such as the pin and age rows of
 * the parental control or the language rows. The row type picks what is drawn: SELECT and MORE an
 * arrow, CHECKBOX a switch bound to the preference named by the key, ATTENTION the alert colour,
 * TITLE a heading that cannot take focus. Focusing a row sends focus_item_action with the row.
 */
public class SettingsTypeMenuPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_restriction, parent, false);
        return new ViewHolder(view);
    }

    private void focus(boolean hasFocus, SettingsTypeMenu menu) {
        if (hasFocus) GlobalVar.GlobalVars().action("focus_item_action", menu.getId(), menu);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object object) {
        SettingsTypeMenu menu = (SettingsTypeMenu) object;
        View view = viewHolder.view;
        view.setOnFocusChangeListener((v, hasFocus) -> focus(hasFocus, menu));

        TextView name = view.findViewById(R.id.name);
        name.setText(menu.getName());
        // Set on every bind, so a recycled view never keeps the alert colour.
        name.setTextColor(view.getResources().getColor(menu.type == SettingsTypeMenu.MenuType.ATTENTION ?
                R.color.alert_button : R.color.focusing_label_focus));

        // The value of the row wins over its description.
        String second = menu.value != null && !menu.value.isEmpty() ? menu.value : menu.getDescription();
        TextView value = view.findViewById(R.id.value);
        value.setText(second == null ? "" : second);
        value.setVisibility(second == null || second.isEmpty() ? View.GONE : View.VISIBLE);

        view.findViewById(R.id.arrow).setVisibility(
                menu.type == SettingsTypeMenu.MenuType.SELECT || menu.type == SettingsTypeMenu.MenuType.MORE ? View.VISIBLE : View.GONE);

        SwitchMaterial checkbox = view.findViewById(R.id.checkbox);
        if (menu.type == SettingsTypeMenu.MenuType.CHECKBOX) {
            checkbox.setVisibility(View.VISIBLE);
            boolean check = menu.key != null && GlobalVar.GlobalVars().getPrefBoolean(menu.key);
            if (check != checkbox.isChecked()) checkbox.setChecked(check);
        } else checkbox.setVisibility(View.GONE);

        view.setFocusable(menu.type != SettingsTypeMenu.MenuType.TITLE);
        focus(view.isFocused(), menu);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
