package ag.a24h.api.models.interfaces;

import ag.a24h.settings2.models.SettingsTypeMenu;

/**
 * A settings row that opens a page or runs an action. The class itself picks the presenter.
 */
public class SettingsSelectMenu extends SettingsTypeMenu {

    public SettingsSelectMenu(int id, String key, String name, String description, MenuType type) {
        super(id, key, name, description, type);
    }

    /**
     * The same row drawn in two lines, name and description.
     */
    public static class SettingsDoubleMenu extends SettingsSelectMenu {
        public SettingsDoubleMenu(SettingsTypeMenu menu) {
            super(menu.id, menu.key, menu.getName(), menu.getDescription(), menu.type);
            this.value = menu.value;
        }
    }

    public static SettingsDoubleMenu[] convert(SettingsSelectMenu[] menu) {
        SettingsDoubleMenu[] result = new SettingsDoubleMenu[menu.length];
        for (int i = 0; i < menu.length; i++)
            result[i] = new SettingsDoubleMenu(menu[i]);
        return result;
    }
}
