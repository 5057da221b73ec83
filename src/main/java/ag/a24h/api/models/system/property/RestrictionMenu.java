/*
 * Wraps a settings menu entry with an isActive flag: new entries start active, while the copy
 * constructor takes the source menu's fields and the flag passed in.
 */
package ag.a24h.api.models.system.property;

import ag.a24h.settings2.models.SettingsTypeMenu;

public class RestrictionMenu extends SettingsTypeMenu {

    public boolean isActive;

    public RestrictionMenu(int id, String key, String name, String description, MenuType type) {
        super(id, key, name, description, type);
        isActive = true;
    }

    public RestrictionMenu(SettingsTypeMenu menu, boolean isActive){
        super(menu.id, menu.key, menu.getName(), menu.getDescription(), menu.type);
        this.isActive = isActive;
    }
}
