/*
 * Lists the account's profiles and lets the user pick the start-up profile. onCreateView sets up
 * an empty list and asks the server for the profiles; show then appends the two extra choices,
 * keeps the combined array in profiles and builds one menu row per entry, so a row's id is its
 * index in that array. Clicks arrive as click_menu events in onEvent, which looks the profile up
 * by that index and hands it to choose, which asks the PIN when needed before select stores it and
 * closes the page.
 */
package ag.a24h.settings2;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.property.ProfileSelect;
import ag.a24h.common.Base24hFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings page 501: the profile that opens when the app starts. The account's profiles are
 * listed with two more choices, "ask every time" (id "-1") and "the last one used" ("-2"); the
 * current choice is marked. Choosing an adult profile asks the parental PIN when profiles are
 * protected. The choice is stored through ProfileSelect and the page closes.
 */
public class ProfileSelectFragment extends Base24hFragment {
    private TextView description;
    /**
     * The list type of the restrictions page is reused; its rows are replaced in show once the
     * profiles arrive.
     */
    private RestrictionsFragment.ListAdapter listAdapter;
    /**
     * Empty until the profiles load, so clicks before then match no row and are ignored.
     */
    private Profiles[] profiles = new Profiles[0];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings_main, container, false);
        init();

        description = mMainView.findViewById(R.id.description);
        description.setText(R.string.settings_restrictions_profile_description);
        RecyclerView list = mMainView.findViewById(R.id.mainList);
        list.setLayoutManager(new LinearLayoutManager(mMainView.getContext()));
        list.setAdapter(listAdapter = new RestrictionsFragment.ListAdapter(new SettingsTypeMenu[0]));

        Profiles.list(new Profiles.LoadProfiles() {
            @Override
            public void onLoad(Profiles[] list) {
                if (getActivity() != null)
                    show(list);
            }

            @Override
            public void onError(int code, Message message) {
                // On failure the error is reported and show is not called, so the list stays
                // empty, without the two extra choices either.
                GlobalVar.GlobalVars().error(message, 2);
            }
        });
        return mMainView;
    }

    private void show(Profiles[] list) {
        List<Profiles> all = new ArrayList<>();
        if (list != null)
            all.addAll(Arrays.asList(list));
        // The two extra choices come after the account's profiles, so with three profiles they
        // take rows 3 and 4.
        all.add(choice("-1", getString(R.string.settings_restrictions_autologin_no)));
        all.add(choice("-2", getString(R.string.settings_restrictions_autologin_last)));
        profiles = all.toArray(new Profiles[0]);

        String current = current();
        // The row id is the position; key "m0" makes the list show the row's own value, the mark
        // of the current choice.
        SettingsTypeMenu[] menu = new SettingsTypeMenu[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            // Only the row whose profile id equals the current choice gets the "on" text; the
            // others get an empty value. Every row carries the same description.
            menu[i] = new SettingsTypeMenu(i, "m0", profiles[i].name,
                    getString(R.string.settings_restrictions_profile_description), SettingsTypeMenu.MenuType.SELECT,
                    current.equals(profiles[i].id) ? getString(R.string.settings_restrictions_age_access_on) : "");
        }
        listAdapter.set(menu);
    }

    /**
     * A choice that is no profile, with a profile type of the same id as ProfileSelect expects.
     */
    private static Profiles choice(String id, String name) {
        Profiles profile = new Profiles();
        profile.id = id;
        profile.name = name;
        profile.profile = new Profiles.Profile();
        // The id is parsed as a number, so "-1" gives -1 and "-2" gives -2 on the inner profile.
        profile.profile.id = Integer.parseInt(id);
        profile.profile.name = name;
        return profile;
    }

    /**
     * Autologin with autosave is "-2", autologin alone the device's profile, anything else "-1".
     */
    private static String current() {
        // Both preferences default to false, so a device with neither set shows "ask every time"
        // as the current choice.
        boolean autoLogin = GlobalVar.GlobalVars().getPrefBoolean("autologin", false);
        boolean autoSave = GlobalVar.GlobalVars().getPrefBoolean("autosave", false);
        if (autoLogin && autoSave)
            return "-2";
        // Autologin without a known device profile falls through to "-1".
        if (autoLogin && Device.device != null && Device.device.currentProfile() != null)
            return Device.device.currentProfile().id;
        return "-1";
    }

    private void choose(Profiles profile) {
        // The PIN is asked only when profiles are protected, access has not been granted yet, the
        // chosen profile is adult and the user is not a guest.
        if (ParentalSettings.profileAccess() && !ParentalSettings.access() && profile.isAdult() && !Users.isGuest()) {
            // The metrics page is saved before the PIN dialog so that Metrics.back can restore it
            // on either outcome.
            String page = Metrics.getCurrentPage();
            ParentControl.parentControlCheck(false, "settings_profile_password_dialog",
                    WinTools.getString(R.string.pincode_parent_access),
                    WinTools.getString(R.string.pincode_access_profile_description), new ParentControlCallback() {
                        @Override
                        public void success() {
                            // Granting access here makes later adult choices skip the PIN, since
                            // the check in choose requires access not yet granted.
                            ParentalSettings.setAccess(true);
                            Metrics.back(page);
                            select(profile);
                        }

                        @Override
                        public void cancel() {
                            // Cancelling keeps the page open with nothing stored.
                            Metrics.back(page);
                        }
                    });
        } else {
            select(profile);
        }
    }

    private void select(Profiles profile) {
        ProfileSelect.set(profile);
        if (getActivity() != null)
            getActivity().finish();
    }

    @Override
    protected void onEvent(String action, long id, Intent intent) {
        super.onEvent(action, id, intent);
        SettingsTypeMenu menu;
        switch (action) {
            case "select_menu":
                if (intent.getSerializableExtra("obj") instanceof SettingsTypeMenu) {
                    menu = (SettingsTypeMenu) intent.getSerializableExtra("obj");
                    Metrics.event("focus_menu", menu.getId());
                    // The focused row's description is shown as HTML in the text above the list.
                    description.setText(Html.fromHtml(menu.getDescription()));
                }
                break;
            case "click_menu":
                menu = (SettingsTypeMenu) intent.getSerializableExtra("obj");
                // The row id is checked against the array, so a click whose id lies outside the
                // loaded profiles does nothing.
                if (menu != null && menu.id >= 0 && menu.id < profiles.length)
                    choose(profiles[menu.id]);
                break;
        }
    }
}
