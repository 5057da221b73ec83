/*
 * Shows the profile settings screen as a full-screen dialog around a ProfileFragment taken from
 * the hosting activity. onCreate hands the fragment the page key and initialises it. show opens
 * the fragment and, 100 ms later, slides the container in from the right. dismiss slides the
 * container out, then after 300 ms removes the fragment and closes the dialog. startTime is set
 * when the slide-in starts and when dismissal starts, and dispatchKeyEvent uses it to swallow key
 * presses for 500 ms after either.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.settings.ProfileFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.GlobalVar;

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

public class ProfileManagerDialog extends EventDialog {
    private static final String TAG = "ProfileManagerDialog";

    protected FrameLayout frameLayout;
    protected ProfileFragment profileFragment;

    /**
     * A static flag shared by all instances. It is true from show until 50 ms after the dialog has
     * actually been dismissed.
     */
    public static boolean isShow = false;

    /**
     * Read only in onCreate, so setPageKey must be called before the first show.
     */
    private String pageKey = "profiles";

    public ProfileManagerDialog(EventsHandler activity) {
        super(activity);
    }

    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_profile_manager);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setWindowAnimations(R.style.EpgDialogTheme2);
        }
        Log.i(TAG, "create");
        frameLayout = findViewById(R.id.settings_container);
        // getActivity() returns the EventsHandler, and its own getActivity() must return an
        // EventsActivity for this cast to work.
        profileFragment = (ProfileFragment) ((EventsActivity) getActivity().getActivity()).getSupportFragmentManager().findFragmentById(R.id.profiles_view);
        if (profileFragment != null) {
            profileFragment.setPageKey(pageKey);
            profileFragment.initDialog();
        }
    }

    /**
     * It starts at 0, so before the first show the elapsed time is huge and no keys are blocked.
     */
    protected long startTime = 0;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // A key-down event 300 ms after startTime is consumed and ignored; key-up events
            // always pass through.
            if ((System.currentTimeMillis() - startTime) < 500) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void show() {
        FragmentManager fragmentManager = ((EventsActivity) getActivity().getActivity()).getSupportFragmentManager();
        // A fragment found under settings_view is removed from the activity. The field then holds
        // that fragment, which is opened below.
        profileFragment = (ProfileFragment) fragmentManager.findFragmentById(R.id.settings_view);
        if (profileFragment != null) {
            fragmentManager.beginTransaction().remove(profileFragment).commit();
        }
        super.show();
        // The slide-in runs only if onCreate has already found the container; super.show() runs
        // onCreate on the first show.
        if (frameLayout != null) {
            isShow = true;
            frameLayout.setTranslationX(GlobalVar.scaleVal(0));
            if (profileFragment != null) {
                profileFragment.open();
            }
            new Handler().postDelayed(() -> {
                if (frameLayout == null) {
                    frameLayout = findViewById(R.id.settings_container);
                }
                if (frameLayout != null) {
                    // The container starts 100 scaled units to the right and fully transparent,
                    // then animates into place over 400 ms.
                    frameLayout.setTranslationX(GlobalVar.scaleVal(100));
                    frameLayout.setAlpha(0);
                    frameLayout.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(400)
                            .start();
                    Log.i(TAG, "Start");
                } else {
                    Log.i(TAG, "Empty");
                }
                // The key block is measured from here, so it covers the first 500 ms after the
                // slide-in starts.
                startTime = System.currentTimeMillis();
            }, 100);
        }
    }

    @Override
    protected void onEvent(String action_key, long params, Intent intent) {
        super.onEvent(action_key, params, intent);
        switch (action_key) {
            // "show_back" is matched but does nothing; only the two settings events close the
            // dialog.
            case "show_back":
                break;
            case "exit_settings":
            case "return_settings":
                cancel();
                break;
        }
    }

    @Override
    public void dismiss() {
        // Resetting startTime blocks key-down events during the 300 ms slide-out.
        startTime = System.currentTimeMillis();
        FragmentManager fragmentManager = ((FragmentActivity) getActivity()).getSupportFragmentManager();
        ProfileFragment profileFragment = (ProfileFragment) fragmentManager.findFragmentById(R.id.profiles_view);
        frameLayout.animate()
                .translationX(GlobalVar.scaleVal(100))
                .alpha(0)
                .setDuration(300)
                .start();
        // The delay matches the 300 ms slide-out, so the fragment is removed and the dialog closed
        // only after the animation. The removal allows state loss.
        new Handler().postDelayed(() -> {
            if (profileFragment != null) {
                fragmentManager.beginTransaction().remove(profileFragment).commitAllowingStateLoss();
            }
            super.dismiss();
            new Handler().postDelayed(() -> {
                isShow = false;
            }, 50);
        }, 300);
    }
}
