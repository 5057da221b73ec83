/*
 * Runs the profile picker screen. It takes the account's profiles from the launching intent or
 * from Profiles.list, hides adult profiles while Sber child mode is on, appends an "add profile"
 * entry and a spacer, moves the last used profile to the front, and hands the array to a child
 * list fragment. List events come back through onEvent and lead to parental PIN checks, profile
 * activation, the action, rename and delete dialogs, or the settings dialog. The startTime field
 * works as a shared debounce: most entry points ignore input within 500 ms of it. After a dialog
 * closes, reload fetches the list again.
 */
package ag.a24h._leanback.activities.system;

import ag.a24h.Login2Activity;
import ag.a24h.Managers.ParentControl;
import ag.a24h.Managers.ProfileManager;
import ag.a24h.R;
import ag.a24h._leanback.activities.ProfileActivity;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ProfileManagerDialog;
import ag.a24h._leanback.dialog.ProfilesActionDialog;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.WidthEmpty;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.ChangeNameDialog;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.wrapper.SberWrapper;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Implements Profiles.LoadProfiles, so Profiles.list(this) delivers its results to onLoad and
 * onError below.
 */
public class ProfilesFragment extends Base24hFragment implements Profiles.LoadProfiles {
    protected static final String TAG = ProfilesFragment.class.getSimpleName();
    /**
     * Used as the Metrics page name and as the prefix for dialog page keys ("_settings",
     * "_create", "_delete"). Comparing it with Metrics.getCurrentPage decides whether to send
     * events here or call Metrics.back to restore this page.
     */
    protected String pageKey = "profile";

    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
    }

    /**
     * Static, so the count is shared by every instance. It is post-incremented inside the event
     * call, so the first settings event reports 0.
     */
    public static long settings_count = 0;
    /**
     * The time of the last accepted left or right press, together with prevKey. dispatchKeyEvent
     * uses the pair to drop fast repeats of the same arrow.
     */
    protected long idleTime = 0;
    protected int prevKey = 0;
    protected ProfilesListFragment profilesListFragment;

    protected TextView name, subTile;
    protected CircleImageView focusImage;
    protected Button settings;
    /**
     * Static and non-null only while a settings dialog is open. settingsStart refuses to open a
     * second one, and the dialog's dismiss listener clears the field.
     */
    public static ProfileManagerDialog settingsDialog = null;

    protected Profiles currentProfiles;
    /**
     * Debounce stamp. Input is ignored while now - startTime < 500, and several paths set it in
     * the future to stretch the blocked window.
     */
    protected long startTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_profiles, container, false);

        init();
        profilesListFragment = (ProfilesListFragment) getChildFragmentManager()
                .findFragmentById(R.id.profile_list_fragment);

        name = mMainView.findViewById(R.id.name);
        subTile = mMainView.findViewById(R.id.sub_tile);
        focusImage = mMainView.findViewById(R.id.focus_image);

        settings = mMainView.findViewById(R.id.btnSettings);
        settings.setOnClickListener(v -> {
            // A click within the debounce window is dropped. Passing false skips the parental PIN
            // branch in settings().
            if (System.currentTimeMillis() - startTime < 500) return;

            settings(false);
        });
        settings.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                Metrics.event("focus_settings");
            else
                profilesListFragment.focusProfile();
        });

        // Loaded only after every view is bound, because onLoad touches subTile, settings and
        // profilesListFragment.
        loadMain();
        return mMainView;
    }

    /**
     * Acts only when ProfileActivity.start is set. If a current profile exists and startApp is
     * false, the splash is shown and the app starts. Otherwise an exit confirmation appears.
     */
    private void exit() {
        if (ProfileActivity.start) {
            if (Profiles.current != null && !ProfileActivity.startApp) {
                if (getActivity() != null && getActivity().findViewById(R.id.splash) != null)
                    getActivity().findViewById(R.id.splash).setVisibility(View.VISIBLE);
                ProfileActivity.startApp = false;
                Metrics.event("restart", 0);
                action("start", 0);
            } else
                WinTools.exitConfirm("profile");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On Sber devices the list is rebuilt only when child mode differs from the mode used to
        // build it (isChild). Elsewhere it is rebuilt when the settings button holds focus on
        // resume, for example on return from the settings dialog.
        if (Vendor.isSberValue()) {
            Log.i(TAG, "SberWrapper isChildModeEnabled: " + SberWrapper.isChildModeEnabled
                    + " isChild:" + isChild);
            if (isChild != SberWrapper.isChildModeEnabled)
                loadMain();
        } else {
            if (mMainView.findViewById(R.id.btnSettings).isFocused())
                loadMain();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        // Only key-down events are filtered. Any other action resets idleTime to 0, so after a key
        // is released the next press of the same arrow is accepted at once.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Returning true swallows the key during the debounce window or while the screen is
            // hidden, so neither the list nor super sees it.
            if (System.currentTimeMillis() - startTime < 500) return true;
            if (mMainView.getVisibility() != View.VISIBLE) return true;

            Log.i(TAG, "dispatchKeyEvent: " + event.getKeyCode());
            // Back runs exit() but does not break out, so the switch below still runs for the back
            // key code.
            if (GlobalVar.isBack(event)) {
                exit();
                handled = true;
            }

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    setFocusImage(true);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    setFocusImage(false);
                    mMainView.findViewById(R.id.btnSettings).requestFocus();
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Drops auto-repeat of a held arrow. The window is measured from the last
                    // accepted press, not the last skipped one. Example: right at t=0 is accepted,
                    // right at t=300 is skipped, and right at t=600 is accepted because 600-0 >=
                    // 500.
                    if (prevKey == event.getKeyCode() && (System.currentTimeMillis() - idleTime < 500)) {
                        Log.i(TAG, "Skip");
                        handled = true;
                    } else
                        idleTime = System.currentTimeMillis();
                    prevKey = event.getKeyCode();
                    break;
                default:
                    // Any other key shows the focus ring unless the settings button holds focus.
                    setFocusImage(!mMainView.findViewById(R.id.btnSettings).isFocused());
            }
        } else
            idleTime = 0;
        // Keys marked handled are not passed on to super.
        return handled || super.dispatchKeyEvent(event);
    }

    protected void setFocusImage(boolean show) {
        Log.i(TAG, "setFocusImage: " + show);
        focusImage.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Synchronized so concurrent calls cannot both update the counter and debounce state. With
     * skip true and profile access protected, a PIN check runs first, and success re-enters with
     * skip false. Cancel returns focus to the settings button.
     */
    protected synchronized void settings(boolean skip) {
        if (getActivity() == null) return;
        Metrics.event("settings", settings_count++);
        Metrics.getCurrentPage();
        if (skip && ParentalSettings.profileAccess()) {
            ParentControl.parentControlCheckSettings(new ParentControlCallback() {
                @Override
                public void success() {
                    settings(false);
                }

                @Override
                public void cancel() {
                    settings.requestFocus();
                }
            });
        } else {
            if (System.currentTimeMillis() - startTime < 500) return;
            // Puts the stamp 500 ms in the future, so input stays blocked for about one second.
            // Example: at t=1000, startTime becomes 1500, and checks pass again from t=2000.
            // settingsStart then resets the stamp to its own run time.
            startTime = System.currentTimeMillis() + 500;
            // The dialog opens 100 ms later, on the handler of the calling thread.
            new Handler().postDelayed(this::settingsStart, 100);
        }
    }

    protected void settingsStart() {
        // Refuses to stack dialogs if a ProfileManagerDialog is already flagged as shown or the
        // static reference is still set.
        if (ProfileManagerDialog.isShow) return;
        if (settingsDialog != null) return;
        startTime = System.currentTimeMillis();
        EventsHandler activity = WinTools.getActivity();
        if (activity != null) {
            settingsDialog = new ProfileManagerDialog(activity);
            settingsDialog.setPageKey(pageKey + "_settings");
            // On dismiss it clears the static reference so settings can open again, restores this
            // page in Metrics, and asks the activity to free memory. It blocks input for 600 ms
            // (now + 100, plus the 500 ms window) and reloads the list after 100 ms.
            settingsDialog.setOnDismissListener(dialog -> {
                settingsDialog = null;
                if (!pageKey.equals(Metrics.getCurrentPage()))
                    Metrics.back(pageKey);

                if (getActivity() instanceof EventsActivity)
                    ((EventsActivity) getActivity()).freeMemory();

                startTime = System.currentTimeMillis() + 100;
                new Handler().postDelayed(this::reload, 100);
            });
            settingsDialog.show();
        }
    }

    /**
     * Restarts the debounce window so input is ignored while the list is fetched again.
     */
    public void reload() {
        startTime = System.currentTimeMillis();
        loadMain();
    }

    /**
     * Prefers a Profiles[] passed in the current activity's intent under "profiles". The extra is
     * removed once read, so later calls from onResume or reload go to Profiles.list. A missing or
     * empty array, or a ClassCastException, falls back to the network load.
     */
    public void loadMain() {
        boolean load = true;

        Activity activity = WinTools.CurrentActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                try {
                    Profiles[] profiles = (Profiles[]) intent.getSerializableExtra("profiles");
                    if (profiles != null) {
                        intent.removeExtra("profiles");
                        if (profiles.length > 0) {
                            load = false;
                            onLoad(profiles);
                        }
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        }
        if (load) {
            Log.i(TAG, "loadMain");
            Profiles.list(this);
        }
    }

    /**
     * Records whether the last selectProfile applied the child filter. onResume and the
     * "sber_child" event compare it with the current mode.
     */
    private boolean isChild = false;

    /**
     * Returns the list data, which always ends with the "add" entry and a WidthEmpty spacer. If
     * the fragment is detached it posts a retry after 100 ms and returns null, and onLoad stops on
     * null.
     */
    private DataObject[] selectProfile(Profiles[] profiles) {
        if (getActivity() == null) {
            new Handler().postDelayed(() -> selectProfile(profiles), 100);
            return null;
        }
        ArrayList<DataObject> result = new ArrayList<>();
        // In Sber child mode only profiles with isAdult() false are kept. Otherwise every profile
        // is kept in order.
        if (Vendor.isSberValue() && SberWrapper.isChildModeEnabled) {
            isChild = true;
            for (Profiles profile : profiles) {
                if (!profile.isAdult())
                    result.add(profile);
            }
        } else {
            isChild = false;
            Collections.addAll(result, profiles);
        }

        // The "add profile" entry. Its id "0" is what profileSelect and the long-click handler
        // treat as add, not as a real profile.
        Profiles empty_profile = new Profiles();
        empty_profile.id = "0";
        empty_profile.name = getResources().getString(R.string.profile_add);
        empty_profile.profile = new Profiles.Profile();
        empty_profile.profile.id = 0;
        empty_profile.profile.name = getResources().getString(R.string.profile_add);

        result.add(empty_profile);
        result.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));

        for (Profiles profile : profiles)
            Log.i(TAG, "profile: " + (profile.getClass()));
        boolean isAutoLogin = GlobalVar.GlobalVars().getPrefBoolean("autologin", false);
        // Without a device the host activity is finished, though the built data is still returned
        // to onLoad.
        if (Device.device == null) {
            if (getActivity() != null)
                getActivity().finish();
            return result.toArray(new DataObject[0]);
        }
        // Auto-login on first start: if the "autologin" preference is set and the device has a
        // current profile, that profile becomes current and the app starts without a choice.
        if (isAutoLogin && Device.device.currentProfile() != null && Login2Activity.bFirstStart) {
            Profiles.current = Device.device.currentProfile();
            action("startApplication", 0);
        }

        return result.toArray(new DataObject[0]);
    }

    @Override
    public void onLoad(Profiles[] profiles) {
        if (Vendor.isSberValue()) {
            // The subtitle is shown only while Sber child mode is on.
            subTile.setVisibility(SberWrapper.isChildModeEnabled ? View.VISIBLE : View.GONE);
        }
        setFocusImage(!settings.hasFocus());
        DataObject[] data = selectProfile(profiles);
        if (data == null) return;
        Log.i(TAG, "load: " + profiles.length + " data: " + data.length);
        // A length of 2 means only the add entry and the spacer are left, so the add flow starts
        // by itself after 100 + 400 ms. Example: child mode with two adult profiles gives
        // profiles.length 2 but data.length 2, which triggers it.
        if (profiles.length == 0 || data.length == 2) { // только добавление
            new Handler().postDelayed(() -> {
                Metrics.event("auto_add_start", 0);
                new Handler().postDelayed(() -> action("addNewProfile", 0), 400);
            }, 100);
        }
        //сделать первым последний
        if (data.length > 2) {
            String id = GlobalVar.GlobalVars().getPrefStr("last_profile", "");
            // Moves the profile stored in "last_profile" to index 0 and keeps every other entry in
            // order from index 1. Example: [A,B,C,add,spacer] with last id C becomes
            // [C,A,B,add,spacer].
            if (!id.isEmpty() && !((Profiles) data[0]).id.equals(id)) {
                DataObject[] d = new DataObject[data.length];
                boolean found = false;
                int j = 1;
                for (DataObject item : data) {
                    if (!(item instanceof Profiles)) {
                        // Bounds check for when no entry matches: j would then run past the end on
                        // the final item. The partial array d is discarded because found stays
                        // false.
                        if (j >= data.length) continue;
                        d[j++] = item;
                        continue;
                    }
                    Profiles p = ((Profiles) item);
                    if (p.id == null) {
                        if (j >= data.length) continue;
                        d[j++] = p;
                        continue;
                    }
                    if (p.id.equals(id)) {
                        d[0] = p;
                        found = true;
                        continue;
                    }
                    if (j >= data.length) continue;
                    d[j++] = p;
                }
                if (found)
                    data = d;
            }
        }
        profilesListFragment.setData(data);
        // Selection is posted 10 ms later so it runs after setData has been handled.
        new Handler().postDelayed(() -> profilesListFragment.setSelectedPosition(0), 10);
        if (mMainView.findViewById(R.id.main) != null)
            mMainView.findViewById(R.id.main).setVisibility(View.VISIBLE);
    }
    @Override
    public void onError(int error_code, Message message) {
        // Only server errors (code >= 500) retry after one second, and they keep retrying while
        // the server fails. Other codes leave the screen as it is.
        if (error_code >= 500)
            new Handler().postDelayed(this::loadMain, 1000);
    }

    /**
     * Guards against starting a second create flow while one is open. The ProfileManager callback
     * resets it.
     */
    private boolean isCreate = false;

    protected void createProfile() {
        Log.i(TAG, "createProfile: " + isCreate);
        if (isCreate) return;//повторный вызов
        Log.i(TAG, "createProfile");
        if (System.currentTimeMillis() - startTime < 500) return;

        // The picker is hidden while the create flow runs. The callback shows it again, restarts
        // the debounce and reloads only when a profile was actually created (non-null).
        mMainView.setVisibility(View.GONE);
        if (pageKey.equals(Metrics.getCurrentPage()))
            Metrics.event("create_profile", 0);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            isCreate = true;

            ProfileManager.instance(pageKey + "_create", (EventsActivity) activity)
                    .createProfile(profile -> {
                        isCreate = false;
                        startTime = System.currentTimeMillis();
                        ProfileManagerDialog.isShow = false;
                        mMainView.setVisibility(View.VISIBLE);
                        if (!pageKey.equals(Metrics.getCurrentPage()))
                            Metrics.back(pageKey);

                        if (profile != null)
                            new Handler().postDelayed(this::reload, 200);

                    });
        }
    }

    /**
     * Page key passed to the parental PIN dialog. Hosts can change it with setPasswordDialog.
     */
    private String passwordDialog = "profile_password_dialog";

    public void setPasswordDialog(String passwordDialog) {
        this.passwordDialog = passwordDialog;
    }

    protected void profileSelect(Profiles profile, boolean skip) {
        Log.i(TAG, "FocusType.click");
        if (profile == null) return;
        // A null id or id "0" marks the add entry, so choosing it starts profile creation instead
        // of activation.
        if (profile.id == null || profile.id.equals("0")) {
            action("addNewProfile", 0);
        } else {
            // Adult profiles under profile access need the PIN. Success re-enters with skip true
            // to bypass the check, and cancel leaves the picker unchanged.
            if (!skip && profile.isAdult() && ParentalSettings.profileAccess()) {
                if (pageKey.equals(Metrics.getCurrentPage())) {
                    long adult = profile.profile.getId();
                    Metrics.event("select_profile_no_access", adult);
                }
                ParentControl.parentControlCheck(false, passwordDialog,
                        WinTools.getString(R.string.pincode_access_profile_description),
                        new ParentControlCallback() {
                            @Override
                            public void success() {
                                profileSelect(profile, true);
                            }

                            @Override
                            public void cancel() {
                            }
                        });
            } else {
                currentProfiles = profile;
                if (pageKey.equals(Metrics.getCurrentPage()))
                    Metrics.event("select_profile", profile.profile.getId());
                startProfile(profile);
            }
        }
    }

    @Override
    protected void onEvent(String event, long data, Intent obj) {
        super.onEvent(event, data, obj);
        switch (event) {
            case "profiles_select":
                // Selections within the debounce window are dropped. The isShow flag is cleared
                // before selection goes ahead.
                if (System.currentTimeMillis() - startTime < 500) return;
                ProfileManagerDialog.isShow = false;
                profileSelect((Profiles) obj.getSerializableExtra("obj"), false);
                break;

            case "profiles_focus":
                Profiles profile = (Profiles) obj.getSerializableExtra("obj");
                if (profile != null)
                    name.setText(profile.id == null ? "" : profile.name);
                break;

            case "profile_long_click":
                profile = (Profiles) obj.getSerializableExtra("obj");
                if (profile != null) {
                    // Long-pressing the add entry does nothing. Real profiles open the action
                    // dialog.
                    if (profile.id.equals("0")) return;
                    changeProfile(profile);
                }
                break;

            case "addNewProfile":
                createProfile();
                break;

            case "cancel_finish":
                if (!pageKey.equals(Metrics.getCurrentPage()))
                    Metrics.back(pageKey);
                break;
            case "sber_child":
                Log.i(TAG, "isChildModeEnabled:" + SberWrapper.isChildModeEnabled + " isChild: " + isChild);
                // Reloads when the reported child mode disagrees with the mode the list was built
                // with (data 0 while isChild is true, or data 1 while it is false).
                if ((isChild && data == 0) || (!isChild && data == 1)) {
                    Log.i(TAG, "isChildModeEnabled:" + SberWrapper.isChildModeEnabled);
                    loadMain();
                }
                break;
        }

    }

    /**
     * Stores the chosen id as "last_profile", which onLoad uses for ordering. The device's
     * server-side profile is updated only when both "autosave" and "autologin" are set. The app
     * starts only after setProfile succeeds.
     */
    protected void startProfile(Profiles profile) {
        boolean isAutoSave = GlobalVar.GlobalVars().getPrefBoolean("autosave", false);
        boolean isAutoLogin = GlobalVar.GlobalVars().getPrefBoolean("autologin", false);
        GlobalVar.GlobalVars().setPrefStr("last_profile", profile.id);
        if (isAutoSave && isAutoLogin) {
            Device.device.setProfile(profile.id);
            Device.device.update(true, null);
        }
        profile.setProfile(new Profiles.LoadProfile() {
            @Override
            public void onLoad(Profiles profiles) {
                Users.renew();
                Profiles.current = profiles;
                action("startApplication", 0);
            }

            @Override
            public void onError(int error_code, Message message) {
                GlobalVar.GlobalVars().error(message, 4L);
            }
        });
    }

    /**
     * Turns auto-login on and auto-save off, then saves Profiles.current on the device. Callers
     * set Profiles.current before calling it.
     */
    private void saveProfile() {
        GlobalVar.GlobalVars().setPrefBoolean("autosave", false);
        GlobalVar.GlobalVars().setPrefBoolean("autologin", true);
        Device.device.setProfile(Profiles.current.id);
        Device.device.update(true, new Device.loadDevice() {
            @Override
            public void onLoad(Device device) {
                if (device != null)
                    Log.i(TAG, "saveProfile:" + device.profile);
            }

            @Override
            public void onError(int error_code, Message message) {
                GlobalVar.GlobalVars().error(message, 4L);
            }
        });
    }

    /**
     * Opens the rename dialog for this profile. On dismiss it restores this Metrics page, restarts
     * the debounce and reloads after 100 ms to show the new name.
     */
    private void changeName(Profiles profile, String metricsPage) {
        currentProfiles = profile;
        if (getActivity() != null) {
            ChangeNameDialog changeNameDialog = new ChangeNameDialog(
                    "profiles_edit", (EventsActivity) getActivity(), true);
            changeNameDialog.setProfile(currentProfiles);
            changeNameDialog.show();
            changeNameDialog.setOnDismissListener(dialog -> {
                Metrics.back(pageKey);
                startTime = System.currentTimeMillis();
                new Handler().postDelayed(this::reload, 100);
            });
        }
    }

    /**
     * Reads the Metrics page before any PIN dialog can change it. For adult profiles under profile
     * access, every action needs the PIN first, and cancel does nothing.
     */
    private void action(int profile_action, Profiles profiles) {
        final Profiles profile = profiles;
        final int action = profile_action;
        final String metricsPage = Metrics.getCurrentPage();

        if (profiles.isAdult() && ParentalSettings.profileAccess()) {
            ParentControl.parentControlCheck(false, passwordDialog,
                    WinTools.getString(R.string.pincode_access_profile_description),
                    new ParentControlCallback() {
                        @Override
                        public void success() {
                            actionStar(action, profile, metricsPage);
                        }

                        @Override
                        public void cancel() {
                        }
                    });
        } else
            actionStar(action, profile, metricsPage);
    }

    /**
     * Maps the action dialog's item id: 0 enters the profile, 1 enters and saves it as the device
     * default, 2 renames, 3 deletes, and 4 or -1 cancels. Metric events are sent only while the
     * current page is "profile_actions".
     */
    private void actionStar(int profile_action, Profiles profile, String metricsPage) {
        int action = profile_action;
        switch (action) {
            case 0:
                if ("profile_actions".equals(Metrics.getCurrentPage()))
                    Metrics.event("profile_action_enter", profile.profile.id.intValue());
                profile.setProfile(new Profiles.LoadProfile() {
                    @Override
                    public void onLoad(Profiles get) {
                        // Uses the profile passed in, not the object returned by setProfile.
                        Profiles.current = profile;
                        action("startApplication", 0);
                    }

                    @Override
                    public void onError(int error_code, Message message) {
                        GlobalVar.GlobalVars().error(message, 2L);
                    }
                });
                break;

            case 1:
                if ("profile_actions".equals(Metrics.getCurrentPage()))
                    Metrics.event("profile_action_enter_save", profile.profile.id.intValue());
                profile.setProfile(new Profiles.LoadProfile() {
                    @Override
                    public void onLoad(Profiles get) {
                        Profiles.current = profile;
                        // saveProfile runs before the app starts, and the device update it begins
                        // is not awaited.
                        saveProfile();
                        action("startApplication", 0);
                    }

                    @Override
                    public void onError(int error_code, Message message) {
                        GlobalVar.GlobalVars().error(message, 2L);
                        if (!pageKey.equals(Metrics.getCurrentPage()))
                            Metrics.back(pageKey);
                    }
                });
                break;

            case 2:
                if ("profile_actions".equals(Metrics.getCurrentPage()))
                    Metrics.event("profile_action_rename", profile.profile.id.intValue());
                changeName(profile, metricsPage);
                break;

            case 3:
                if ("profile_actions".equals(Metrics.getCurrentPage()))
                    Metrics.event("profile_action_delete", profile.profile.id.intValue());
                deleteProfileConfirm(profile);
                break;

            case -1:
            case 4:
                if ("profile_actions".equals(Metrics.getCurrentPage()))
                    Metrics.event("profile_action_cancel", profile.profile.id.intValue());
                action("createPhoto", 0, profile);
                if (!pageKey.equals(Metrics.getCurrentPage()))
                    Metrics.back(pageKey);
                break;
        }

    }

    /**
     * Shows the action dialog. On dismiss, a selection made without cancelling is sent to action()
     * with its id narrowed to int. Otherwise this Metrics page is restored.
     */
    private void changeProfile(Profiles profile) {
        final Profiles profiles = profile;
        if (WinTools.getActivity() == null) return;

        ProfilesActionDialog action_dialog = new ProfilesActionDialog(WinTools.getActivity());
        action_dialog.setPageKey(pageKey);
        action_dialog.setProfiles(profiles);
        action_dialog.show();
        action_dialog.setOnDismissListener(di -> {
            if (getActivity() instanceof EventsActivity)
                ((EventsActivity) getActivity()).freeMemory();
            if (!action_dialog.isCancel() && action_dialog.getSelect() != null) {
                action((int) action_dialog.getSelect().getId(), profiles);
            } else {
                if (!pageKey.equals(Metrics.getCurrentPage()))
                    Metrics.back(pageKey);
            }
        });

    }

    /**
     * Logs the delete page with 1 for an adult profile and 0 otherwise. The delete button gets the
     * alert colour, and both buttons share the action background. Accepting restarts the debounce
     * before the delete begins.
     */
    protected void deleteProfileConfirm(Profiles profile) {
        HashMap<Integer, Drawable> map = new HashMap<>();
        HashMap<Integer, Integer> color = new HashMap<>();

        if (getActivity() != null) {
            Metrics.page(pageKey + "_delete", profile.isAdult() ? 1 : 0);

            color.put(R.id.button_ok, getResources().getColor(R.color.button_action_alert));
            map.put(R.id.button_ok, getResources().getDrawable(R.drawable.settings_menu_action));
            map.put(R.id.button_cancel, getResources().getDrawable(R.drawable.settings_menu_action));

            BaseDialog.confirm(R.string.v3_accept_title, R.string.v3_profile_delete_message, R.string.v3_button_delete,
                    R.string.v3_button_cancel,
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            startTime = System.currentTimeMillis();
                            Metrics.event("profile_edit_delete_ok", 0);
                            if (profile != null)
                                deleteProfile(profile);
                        }

                        @Override
                        public void onCancel() {
                            if (!pageKey.equals(Metrics.getCurrentPage()))
                                Metrics.back(pageKey);
                        }
                    })
                    .setDrawableMaps(map)
                    .setActionSelect(true)
                    .setColorMaps(color)
                    .show();
        }
    }

    protected void deleteProfile(Profiles profiles) {

        // After a successful delete the current profile is cleared if it was the deleted one, so
        // exit() cannot start the app with it. The list is then reloaded.
        Profiles.LoadProfile load = new Profiles.LoadProfile() {
            @Override
            public void onLoad(Profiles get) {
                if (Profiles.current != null && Profiles.current.id.equals(profiles.id))
                    Profiles.current = null;
                reload();
                if (!pageKey.equals(Metrics.getCurrentPage()))
                    Metrics.back(pageKey);
            }

            @Override
            public void onError(int error_code, Message message) {
                GlobalVar.GlobalVars().error(message, 4L);
                if (!pageKey.equals(Metrics.getCurrentPage()))
                    Metrics.back(pageKey);
            }
        };

        profiles.delete(load);
    }

}
