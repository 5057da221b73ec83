package ag.a24h.api.models.interfaces;

import ag.a24h.settings2.models.SettingsTypeMenu;

/**
 * A small settings row that opens a page (the "add profile" row). The class itself picks the presenter.
 */
public class SettingsSelectSmallMenu extends SettingsTypeMenu {

    public SettingsSelectSmallMenu(int id, String key, String name, String description, MenuType type) {
        super(id, key, name, description, type);
    }
}
