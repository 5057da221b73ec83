/*
 * A settings menu entry whose name and description are string resource ids. Each getter resolves
 * its id through WinTools on every read, rather than returning the texts handed to the parent when
 * the entry was built.
 */
package ag.a24h.settings2.models;

import ag.common.tools.WinTools;

public class SettingsTypeMenuId extends SettingsTypeMenu {
    protected int nameId;
    protected int descriptionId;

    @Override
    public String getName() {
        return WinTools.getString(nameId);
    }

    @Override
    public String getDescription() {
        return WinTools.getString(descriptionId);
    }

    /**
     * Resolves both ids once for the parent constructor and keeps the raw ids, which the
     * overridden getters resolve again on each call.
     */
    public SettingsTypeMenuId(int id, String tag, int nameId, int descriptionId, MenuType menuType) {
        super(id, tag, WinTools.getString(nameId), WinTools.getString(descriptionId), menuType);
        this.nameId = nameId;
        this.descriptionId = descriptionId;
    }
}
