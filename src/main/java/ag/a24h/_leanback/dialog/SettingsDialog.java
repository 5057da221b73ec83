/*
 * Shows the settings screen in a dialog whose content container slides in from the right on show
 * and back out on dismiss, while the settings fragment itself is found by id in the activity's
 * fragment manager. show() marks the dialog as shown, stores the instance in the static self,
 * calls ParentalSettings.setAccess(false) and records a page view, then after 100 ms animates the
 * container and hands a nonzero start id to the fragment. dismiss() and dismissQuick() both clear
 * the static state and remove the settings fragment; dismiss() waits 300 ms for the exit animation
 * first, dismissQuick() does it at once. An "exit_settings" event cancels the dialog.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.Settings3Fragment;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Dialog that hosts the settings screen. The static isShow flag and the self reference describe the
 * instance currently shown; self is cleared when that instance is dismissed.
 */
public class SettingsDialog extends ag.a24h.dialog.EventDialog {
    private final static String TAG = SettingsDialog.class.getSimpleName();
    /**
     * Zero means no start item; show() forwards it to the fragment only when nonzero.
     */
    private long startId = 0;
    protected static boolean isShow = false;
    private static SettingsDialog self = null;

    protected FrameLayout frameLayout;
    protected Base24hFragment settings3Fragment;

    public static boolean IsShow() {
        return isShow;
    }
    public static void setIsShow(boolean isShow) {
        SettingsDialog.isShow = isShow;
    }

    public static SettingsDialog getSelf() {
        return self;
    }

    public SettingsDialog(EventsHandler EventsActivity) {
        super(EventsActivity);
    }

    /**
     * Set this before show(); the delayed task posted by show() reads it about 100 ms later.
     */
    public void setStartId(long startId) {
        this.startId = startId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_settings);
        self=this;
        initWindow();

        frameLayout = (FrameLayout) findViewById(R.id.settings_container);

        // The fragment is looked up by the settings_view id in the support fragment manager of
        // getActivity().getActivity(); it may be null, which show() checks before use.
        settings3Fragment = (Base24hFragment) ((EventsActivity) getActivity().getActivity()).getSupportFragmentManager().findFragmentById(R.id.settings_view);

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.i(TAG,"dispatchKeyEvent keyCode: "+event.getKeyCode()+" controls: "+getCurrentFocus());
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void show() {
        super.show();
        isShow=true;
        self=this;
        ParentalSettings.setAccess(false);
        Metrics.pageIndex("settings");
        // The task is posted only when onCreate found the container, and it runs 100 ms later on a
        // Handler for the current thread's looper, so the container and fragment are used after
        // the dialog is up.
        if(frameLayout!=null)
            new Handler().postDelayed(() -> {
                if(frameLayout==null) frameLayout = (FrameLayout) findViewById(R.id.settings_container);

                if(frameLayout!=null) {
                    // The container starts 100 scaled units to the right and transparent, then
                    // slides to 0 and fades in over 400 ms; dismiss() reverses this in 300 ms.
                    frameLayout.setTranslationX(GlobalVar.scaleVal(100));
                    frameLayout.setAlpha(0);
                    frameLayout.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(400)
                            .start();
                    Log.i(TAG,"Start");
                }
                else
                    Log.i(TAG,"Empty");
                // Only a nonzero id reaches the fragment, and only if it is a Settings3Fragment;
                // setStartId runs before restoreFocus.
                if(startId != 0 && settings3Fragment!=null)
                    if (settings3Fragment instanceof Settings3Fragment) {
                        ((Settings3Fragment)settings3Fragment).setStartId(startId);
                        ((Settings3Fragment)settings3Fragment).restoreFocus();
                    }
            },100);

    };

    @Override
    protected void onEvent(String type, long userdata, Intent data) {
        super.onEvent(type, userdata, data);
        switch (type) {
            case "exit_settings":
                cancel();
                break;
            // Matched but left to the base handling only.
            case "show_back":
                break;
        }
    }

    /**
     * Closes without animation; the fragment is removed with commitAllowingStateLoss, so the
     * commit does not throw if the activity state was already saved.
     */
    public void dismissQuick() {
        isShow=false;
        // Cleared only when it points at this instance, so closing an older dialog leaves a newer
        // one's reference intact.
        if (self == this) self = null;
        FragmentManager fm = ((androidx.fragment.app.FragmentActivity) getActivity()).getSupportFragmentManager();
        Settings3Fragment fragment = (Settings3Fragment)fm.findFragmentById(R.id.settings_view);

        if (fragment != null) fm.beginTransaction().remove(fragment).commitAllowingStateLoss();

        super.dismiss();

    }
    @Override
    public void dismiss() {
        isShow=false;
        if (self == this) self = null;
        FragmentManager fm = ((androidx.fragment.app.FragmentActivity) getActivity()).getSupportFragmentManager();
        Settings3Fragment fragment = (Settings3Fragment)fm.findFragmentById(R.id.settings_view);


        if(frameLayout != null)
            frameLayout.animate()
                .translationX(GlobalVar.scaleVal(100))
                .alpha(0)
                .setDuration(300)
                .start();

        // Removal and the real dismiss wait 300 ms, the exit animation's length, so the container
        // fades out first; isShow and self are already cleared during that wait.
        new Handler().postDelayed(() -> {

            if (fragment != null) fm.beginTransaction().remove(fragment).commitAllowingStateLoss();

            // Calls the base dismiss rather than this override, so the animated path is not
            // entered again.
            SettingsDialog.super.dismiss();
        },300);
    }

}
