/*
 * Hosts the profile selection screen. onCreate inflates the layout, records a metrics page and
 * places a new ProfilesFragment in MainView; if memory runs out or inflation fails, it frees
 * memory and retries a second later. Key presses go first to focused Common views whose ancestors
 * are all visible, walking up the parent chain, and then to Base24hFragment children. Events from
 * the shared call bus handle exit, app start, the return from profile creation, and start. The
 * static flags start and startApp are public, so other code can read and change them.
 */
package ag.a24h._leanback.activities;

import ag.a24h.R;
import ag.a24h._leanback.activities.system.ProfilesFragment;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.system.InitAppActivity;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.Common;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.tools.DataMain;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.List;

public class ProfileActivity extends InitAppActivity {
    protected static final String TAG = ProfileActivity.class.getSimpleName();

    /**
     * When false, startApplication does nothing, so the "startApplication" event only clears
     * startApp.
     */
    public static boolean start = true;
    /**
     * Set in onCreate and cleared just before startApplication runs.
     */
    public static boolean startApp = false;

    @Override
    public void onResume(){
        super.onResume();
        // A stale instance that is no longer the registered current activity finishes itself, but
        // still registers itself afterwards.
        if(WinTools.CurrentActivity() != this) {
            finish();
        }
        WinTools.setActivity(this);
    }

    /**
     * Lets the delayed retry in the catch block re-run onCreate without calling super.onCreate a
     * second time on the same instance.
     */
    private boolean isCreate = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            if(!isCreate)
                super.onCreate(savedInstanceState);
            isCreate = true;
            startApp = true;
            // A non-null settingsDialog means this is reported as a return to "profile" rather
            // than a fresh page view.
            if(ProfilesFragment.settingsDialog == null)
                Metrics.pageIndex("profile");
            else
                Metrics.back("profile");
            setContentView(R.layout.activity_profile);

            loadInfo = findViewById(R.id.loadInfo);
            splash = findViewById(R.id.splash);
            splash.setVisibility(View.GONE);
            startProfile();
            if(Users.network != null)
                showVersion(Users.network.remote, Users.network.provider == null ? "" : Users.network.provider.name);
            ScreenState.setFullScreen(false);
        }  catch (OutOfMemoryError | InflateException e) {
            freeMemory();
            // Retries with the same bundle after 1000 ms; isCreate is already true, so only the
            // layout and fragment setup repeat.
            new Handler().postDelayed(()-> onCreate(savedInstanceState), 1000);
        }
    }

    private void startProfile(){
        try {
            initActively(false);
            ProfilesFragment fragment = new ProfilesFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.MainView, fragment).commitAllowingStateLoss();
        }
        catch (ArrayIndexOutOfBoundsException ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(GlobalVar.isEnter(event))
            return super.dispatchKeyEvent(event);
        Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode());
        boolean rv = false;
        // While DataMain reports loading, every key except Enter is consumed and goes nowhere.
        if(DataMain.isLoading()) {
            return true;
        }
        View v = getCurrentFocus();
        if (v != null) {
            do {
                if (v instanceof Common) {
                    // only dispatch to views whose ancestors are not hidden
                    View p = v;
                    boolean proc = true;
                    // Climbs from v to the root; one GONE ancestor rejects v, and the loop stops
                    // once a parent is no longer a View.
                    do{
                        p = (View) p.getParent();
                        if(p == null)
                            break;
                        if(p.getVisibility() == View.GONE){
                            proc = false;
                            break;
                        }
                        if(p.getParent() instanceof View)
                            continue;
                        break;
                    }while(p != null);

                    if(proc) {
                        rv = v.dispatchKeyEvent(event);
                        if (rv)
                            break;
                    }
                }
                // The climb continues through the parents, so an enclosing Common view gets the
                // event if an inner one declines it.
                if (v.getParent() instanceof View)
                    v = (View) v.getParent();
                else
                    break;
            } while (v != null);
        }
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Fragments are asked in manager order; after any view or fragment returns true, the rest
        // are skipped.
        for (Fragment fragment : fragments){
            if(!(fragment instanceof Base24hFragment))
                continue;
            if(rv)
                continue;
            rv = ((Base24hFragment) fragment).dispatchKeyEvent(event);
        }
        return rv || super.dispatchKeyEvent(event);
    }

    @Override
    public void call(String event, long value, JObject data) {
        super.call(event, value, data);
        switch (event) {
            case "exitApp":
                finish();
                break;
            case "startApplication":
                startApp = false;
                startApplication();
                break;
            case "ExitCreateProfile":
                GlobalVar.GlobalVars().hideError(4L);
                startProfile();
                break;
            case "start":
                start();
                break;
        }
    }

    @Override
    protected void startApplication() {
        if(start)
            super.startApplication();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Metrics.back("profile");
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code, including unknown ones, is first broadcast as "activity_result".
        ActivityResult result = ActivityResult.getValue(resultCode);
        action("activity_result", 0);
        Intent intent;
        switch (result){
            case exit_app:
                finish();
                break;
            case update_language:
                // A language change restarts this activity class with the "settings" extra,
                // waiting for a result with request code 1.
                intent = new Intent(this, getClass());
                intent.putExtra("settings", true);
                startActivityForResult(intent, 1);
                filter();
                break;
        }
    }

}
