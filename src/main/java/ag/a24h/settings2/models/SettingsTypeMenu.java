package ag.a24h.settings2.models;

import ag.common.data.DataObject;

/**
 * One row of a settings menu: id and key identify it, name and description are its texts, type
 * says how it behaves (opens a page, toggles a preference, runs an action) and value is an
 * optional text shown at its right side.
 */
public class SettingsTypeMenu extends DataObject {

    public enum MenuType {
        SELECT, CHECKBOX, MORE, ATTENTION, TITLE, CLICK
    }

    /**
     * Id of the row drawn as selected in the main settings menu; one for all menus.
     */
    public static long selectId = 0;

    public int id;
    public String key;
    protected String name;
    protected String description;
    public MenuType type;
    public String value;

    /**
     * A row that opens a page.
     */
    public SettingsTypeMenu(int id, String key, String name, String description) {
        this(id, key, name, description, MenuType.SELECT);
    }

    public SettingsTypeMenu(int id, String key, String name, String description, MenuType type) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public SettingsTypeMenu(int id, String key, String name, String description, MenuType type, String value) {
        this(id, key, name, description, type);
        this.value = value;
    }

    @Override
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
