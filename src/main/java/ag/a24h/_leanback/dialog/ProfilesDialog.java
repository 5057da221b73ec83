/*
 * Presents profile switching as a full-screen dialog built around a ProfilesFragment held by the
 * hosting activity. onCreate records the "profile_switch" page, gives the fragment its page and
 * password-dialog keys, and loads its main data. Key presses go to the fragment first. A
 * "startApplication" event renews the user session and starts a global profile load. When the load
 * finishes, the main loader is hidden and the dialog dismissed, and "reload_data" is sent later.
 * dismiss fades the view, sends "show_back" at once, and after 300 ms removes the fragment and
 * closes the dialog.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.activities.system.ProfilesFragment;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class ProfilesDialog extends EventDialog {
    private static final String TAG = "SettingsDialog";

    protected FrameLayout frameLayout;
    protected ProfilesFragment profileFragment;

    public ProfilesDialog(EventsHandler activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_profilis);
        Metrics.pageIndex("profile_switch");
        Log.i(TAG, "create");
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setWindowAnimations(R.style.EpgDialogTheme2);
        }
        frameLayout = findViewById(R.id.profiles_view);
        // getActivity() yields the EventsHandler, whose own activity must be an EventsActivity for
        // this cast.
        profileFragment = (ProfilesFragment) ((EventsActivity) getActivity().getActivity())
                .getSupportFragmentManager()
                .findFragmentById(R.id.profiles);
        if (profileFragment != null) {
            profileFragment.setPageKey("profile_switch");
            profileFragment.loadMain();
            profileFragment.setPasswordDialog("profile_switch_password_dialog");
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "dispatchKeyEvent: " + event.getKeyCode());
            // Key-down events are offered to the fragment first. If the fragment consumes one, the
            // dialog's default handling is skipped. Key-up events go straight to the superclass.
            if (profileFragment.dispatchKeyEvent(event)) {
                return true;
            }
        }
        if (super.dispatchKeyEvent(event)) {
            return true;
        }
        return false;
    }

    @Override
    public void dismiss() {
        FragmentManager fragmentManager = ((FragmentActivity) getActivity()).getSupportFragmentManager();
        if (frameLayout != null) {
            frameLayout.animate()
                    .alpha(0)
                    .setDuration(300)
                    .start();
        }
        // "show_back" is sent immediately, before the fade finishes and before the fragment is
        // removed.
        action("show_back", 0L);
        // After the 300 ms fade, the fragment is removed with state loss allowed and the dialog is
        // closed.
        new Handler().postDelayed(() -> {
            if (profileFragment != null) {
                fragmentManager.beginTransaction().remove(profileFragment).commitAllowingStateLoss();
            }
            super.dismiss();
        }, 300);
    }

    /**
     * Renews the user session, then runs the profile load task. Only its success path closes the
     * dialog; info and error results are shown through GlobalVar and leave the dialog open.
     */
    protected void startApplication() {
        Users.renew();
        GlobalDataLoader.getInstance()
                .start(DataLoader.TaskType.profile, new DataLoader.Loader() {
                    @Override
                    public void onLoad() {
                        // reload_data fires at 500 ms, which is after dismiss's 300 ms removal
                        // step. By then the fragment is gone when the data reloads.
                        new Handler().postDelayed(() -> {
                            ProfilesDialog.this.action("reload_data", 0L);
                        }, 500);
                        ProfilesDialog.this.action("hide_main_loader", 0L, null);
                        ProfilesDialog.this.dismiss();
                    }

                    @Override
                    public void onInfo(String info) {
                        GlobalVar.GlobalVars().info(
                                new Message(
                                        new Message.Error(info)
                                ), 2
                        );
                    }

                    @Override
                    public void onError(int what, Message description) {
                        GlobalVar.GlobalVars().error(description, 2);
                    }
                });
    }

    @Override
    protected void onEvent(String action_key, long param, Intent intent) {
        super.onEvent(action_key, param, intent);
        switch (action_key) {
            case "startApplication":
                startApplication();
                break;
            // "start" cancels instead of dismissing, so the fade and fragment removal in dismiss
            // are not run from this path.
            case "start":
                cancel();
                break;
        }
    }

    @Override
    public void show() {
        super.show();
        // 100 ms after showing, the view fades in over 500 ms. It looks the view up again if
        // onCreate did not find it.
        new Handler().postDelayed(() -> {
            if (frameLayout == null) {
                frameLayout = findViewById(R.id.profiles_view);
            }
            if (frameLayout != null) {
                frameLayout.setAlpha(0);
                frameLayout.animate()
                        .alpha(1)
                        .setDuration(500)
                        .start();
                Log.i(TAG, "Start");
            } else {
                Log.i(TAG, "Empty");
            }
        }, 100);
    }
}
