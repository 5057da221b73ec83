package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.Profiles;
import ag.a24h.api.widget.Button;
import ag.a24h.common.EventsHandler;
import ag.common.data.DataObject;
import ag.counters.Metrics;

import android.os.Bundle;

import java.util.HashMap;

/**
 * What to do with a profile after a long press on it in the profile list: open it, open it and
 * remember it on this device, rename it, delete it, or cancel. The chosen button's id is its
 * position in that order (0 to 4) and is read back with getSelect() once the dialog is dismissed.
 */
public class ProfilesActionDialog extends ConfirmListDialog {

    protected Profiles profiles;
    protected String pageKey = "profile";
    protected Button select;

    public ProfilesActionDialog(EventsHandler handler) {
        super(handler);
        setConfirmAction(new ConfirmListActionAccept() {
            @Override
            public void onAccept(Button action) {
                select = action;
            }
        });
    }

    /**
     * The page of the profile list; the dialog reports itself as that page's "_actions" page.
     */
    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
    }

    public void setProfiles(Profiles profiles) {
        this.profiles = profiles;
    }

    /**
     * The clicked button, or null when the dialog was cancelled.
     */
    public DataObject getSelect() {
        return select;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        HashMap<Integer, String> maps = new HashMap<>();
        maps.put(R.id.title, profiles == null || profiles.name == null ? "" : profiles.name);
        maps.put(R.id.description, "");
        setMaps(maps);
        setButtons(new Button[]{
                button("enter", R.string.profile_action_enter, true),
                button("enter_save", R.string.profile_action_enter_save, false),
                button("rename", R.string.profile_action_rename, false),
                button("delete", R.string.profile_action_delete, false),
                button("cancel", R.string.bt_cancel, false)
        });
        Metrics.pageIndex(pageKey + "_actions");
        super.onCreate(savedInstanceState);
    }

    protected Button button(String action, int title, boolean primary) {
        Button button = new Button();
        button.action = action;
        button.title = getContext().getString(title);
        button.isPrimary = primary;
        return button;
    }
}
