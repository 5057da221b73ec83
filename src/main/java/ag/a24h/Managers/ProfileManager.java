/*
 * Chains three steps through dismiss listeners: the name dialog, the avatar dialog and the create
 * request. Each dialog's listener decides the next step, which is posted 100 ms later on a new
 * Handler; the name step repeats until a non-empty name is given, and leaving the avatar step
 * returns to it. A cancelled name dialog, a created profile and a failed request all end in done,
 * which reports to the Result and clears the static instance only while it still refers to this
 * flow.
 */
package ag.a24h.Managers;

import ag.a24h._leanback.dialog.AvatarCategoriesDialog;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.Avatar;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.ChangeNameDialog;
import ag.common.tools.GlobalVar;

import android.os.Handler;
import android.util.Log;

/**
 * Creating a profile: the name (ChangeNameDialog), then the avatar (AvatarCategoriesDialog), then
 * POST users/self/profiles. The result gets the new profile, or null when the user left the flow
 * or the request failed.
 */
public class ProfileManager extends Manager {
    private static final String TAG = ProfileManager.class.getSimpleName();

    public interface Result {
        void onResult(Profiles profile);
    }

    /**
     * Holds the most recently started flow; done clears it only if it still points to the flow
     * that is finishing.
     */
    private static ProfileManager instance;

    /**
     * Metrics page prefix of the dialogs, e.g. "settings_profiles_create".
     */
    private final String page;
    private final EventsActivity activity;

    private ProfileManager(String page, EventsActivity activity) {
        this.page = page;
        this.activity = activity;
    }

    public static ProfileManager instance(String page, EventsActivity activity) {
        // Each call builds a new object and replaces the stored one; an older flow still runs to
        // its end, but its done leaves the newer instance in place.
        instance = new ProfileManager(page, activity);
        return instance;
    }

    public void createProfile(final Result result) {
        askName("", result);
    }

    private void askName(String name, final Result result) {
        final ChangeNameDialog dialog = new ChangeNameDialog(page, activity, true);
        dialog.setValue(name);
        dialog.setOnDismissListener(d -> {
            // Only an explicit cancel of the name dialog ends the flow, with a null profile.
            if (dialog.isCancel()) {
                done(result, null);
                return;
            }
            // Trimming makes a name of only spaces count as empty, so it is asked for again.
            String value = dialog.getValue() == null ? "" : dialog.getValue().trim();
            // an empty name is asked again
            if (value.isEmpty())
                new Handler().postDelayed(() -> askName("", result), 100);
            else
                new Handler().postDelayed(() -> askAvatar(value, result), 100);
        });
        dialog.show();
    }

    private void askAvatar(final String name, final Result result) {
        final AvatarCategoriesDialog dialog = new AvatarCategoriesDialog(page, activity, true);
        dialog.setOnDismissListener(d -> {
            // Returning to the name step passes the typed name back, so the user sees it again
            // rather than an empty field.
            Avatar avatar = dialog.getCurrentAvatar();
            // leaving the avatar step goes back to the name
            if (avatar == null)
                new Handler().postDelayed(() -> askName(name, result), 100);
            else
                create(name, avatar, result);
        });
        dialog.show();
    }

    private void create(String name, Avatar avatar, final Result result) {
        Log.i(TAG, "create: " + name + " avatar: " + avatar.id);
        Profiles.create(name, avatar.id, null, new Profiles.LoadProfile() {
            @Override
            public void onLoad(Profiles profile) {
                done(result, profile);
            }

            @Override
            public void onError(int code, Message message) {
                // The error is shown first, then the flow ends with null like a cancel.
                GlobalVar.GlobalVars().error(message, 2L);
                done(result, null);
            }
        });
    }

    private void done(Result result, Profiles profile) {
        if (instance == this)
            instance = null;
        if (result != null)
            result.onResult(profile);
    }
}
