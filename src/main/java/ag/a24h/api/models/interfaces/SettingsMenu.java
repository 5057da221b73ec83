package ag.a24h.api.models.interfaces;

import ag.a24h.settings2.models.SettingsTypeMenu;

/**
 * A settings row drawn with its current value on the right. The class itself picks the presenter.
 */
public class SettingsMenu extends SettingsTypeMenu {

    public SettingsMenu(int id, String key, String name, String description, MenuType type) {
        super(id, key, name, description, type);
    }

    public SettingsMenu(int id, String key, String name, String description, MenuType type, String value) {
        super(id, key, name, description, type, value);
    }
}
