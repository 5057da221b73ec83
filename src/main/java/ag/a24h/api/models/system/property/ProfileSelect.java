/*
 * Wraps a Profiles entry as a selectable value and keeps the selected profile in static state
 * shared by all instances. set() stores the chosen id in current, sends a metrics event, and sets
 * the autologin and autosave preferences. The values it uses differ for the auto start entry "-1",
 * the guest entry "-2" and a real profile. isSelect() compares an instance against current, and
 * the static list holds the profiles offered for selection.
 */
package ag.a24h.api.models.system.property;

import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.system.Name;
import ag.common.data.ValueSelect;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

public class ProfileSelect extends Profiles implements ValueSelect {

    protected static ProfileSelect[] profileSelectsList; // profiles to select
    protected static long current; // device default -1 autostart, -2 guest

    public ProfileSelect() {}

    /**
     * Copies id, icon, name and profile from an existing entry so the same data can serve as a
     * selectable value.
     */
    public ProfileSelect(Profiles t) {
        this.id = t.id;
        this.icon = t.icon;
        this.name = t.name;
        this.profile = t.profile;
    }

    private static boolean current() {
        return GlobalVar.GlobalVars().getPrefBoolean("auto_start", true);
    }

    public static void set(Profiles profile) {

        String id = profile.id;
        switch (id) {
            case "-1":
                current = profile.getId(); // auto start
                Metrics.event("select",-1L);
                GlobalVar.GlobalVars().setPrefBoolean("autologin", false); // disable auto login
                GlobalVar.GlobalVars().setPrefBoolean("autosave", false);
                break;
            case "-2":
                current = profile.getId(); // guest
                Metrics.event("select",-2L);
                GlobalVar.GlobalVars().setPrefBoolean("autologin", true); // autologin
                GlobalVar.GlobalVars().setPrefBoolean("autosave", true);
                break;
            // A real profile is also bound to the device, which is then updated, and errors are
            // reported through GlobalVar with code 2. profile.profile must be non-null here
            // because its id is sent to Metrics.
            default:
                current = profile.getId();
                GlobalVar.GlobalVars().setPrefBoolean("autosave", false);
                GlobalVar.GlobalVars().setPrefBoolean("autologin", true);
                Metrics.event("select",profile.profile.id.intValue());
                if (Device.device != null ) {
                    Device.device.setProfile(profile.id);
                    Device.device.update(true, new Device.loadDevice() {
                        @Override
                        public void onError(int code, Message error) {
                            GlobalVar.GlobalVars().error(error,2L);
                        }

                        @Override
                        public void onLoad(Device device) { }
                    });
                }
                break;
        }
    }

    public static long currentObject() {
        return current;
    }

    public static void setCurrent(long profile) {
        current = profile;
    }

    public boolean isSelect() {
        switch (id) {
            case "-1": // autostart
        }
        // Matches either by the string id, e.g. "-2" against current -2, or by the numeric
        // getId().
        return id.equals(String.valueOf(current)) || this.getId() == current;
    }

    @Override
    public Name[] getList() {
        return new Name[0];
    }

    public static ProfileSelect[] getProfilesList() {
        return profileSelectsList;
    }

    public static void setProfileSelectsList(ProfileSelect[] profileSelectsList) {
        ProfileSelect.profileSelectsList = profileSelectsList;
    }
}
