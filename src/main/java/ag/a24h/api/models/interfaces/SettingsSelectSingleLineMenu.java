package ag.a24h.api.models.interfaces;

/**
 * A settings row that opens a page, drawn on a single line. The class itself picks the presenter.
 * It is a SettingsMenu: the pages that list it take every row of theirs as one.
 */
public class SettingsSelectSingleLineMenu extends SettingsMenu {

    public SettingsSelectSingleLineMenu(int id, String key, String name, String description, MenuType type) {
        super(id, key, name, description, type);
    }
}
