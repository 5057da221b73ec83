package ag.a24h.api.models.system;

import ag.a24h.R;
import ag.a24h.api.Profiles;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.tools.WinTools;

/**
 * One row of the profile edit panel: change the avatar, rename, the children's-profile switch and
 * delete. The row keeps the profile it acts on.
 */
public class ProfileAction extends SettingsTypeMenu {

    protected final Profiles profile;

    public ProfileAction(int id, String key, int nameId, MenuType type, Profiles profile) {
        super(id, key, WinTools.getString(nameId), "", type);
        this.profile = profile;
    }

    public Profiles getProfile() {
        return profile;
    }

    /**
     * The rows for one profile, in display order. The switch row shows on for every role except
     * "adult".
     */
    public static ProfileAction[] getProfileAction(Profiles profile) {
        return new ProfileAction[]{
                new ProfileAction(1, "avatar", R.string.profile_action_avatar, MenuType.SELECT, profile),
                new ProfileAction(2, "rename", R.string.profile_action_rename, MenuType.SELECT, profile),
                new ProfileAction(3, "adult", R.string.profile_action_child, MenuType.CHECKBOX, profile),
                new ProfileAction(4, "delete", R.string.profile_action_delete, MenuType.ATTENTION, profile)
        };
    }
}
