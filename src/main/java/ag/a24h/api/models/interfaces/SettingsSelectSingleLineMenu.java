package ag.a24h.api.models.interfaces;

import ag.a24h.settings2.models.SettingsTypeMenu;

/**
 * A settings row that opens a page, drawn on a single line. The class itself picks the presenter.
 */
public class SettingsSelectSingleLineMenu extends SettingsTypeMenu {

    public SettingsSelectSingleLineMenu(int id, String key, String name, String description, MenuType type) {
        super(id, key, name, description, type);
    }
}
