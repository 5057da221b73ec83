/*
 * Launch activity that brings the app from splash to its main screen. startWithProfile tries deep
 * links first, then runs authentication when no device is known, then picks an auto-login profile
 * or profile selection. Steps are chained through callMain/action string commands handled in
 * call(). checkUpdate does the time check and the update check before startMain. startApplication
 * runs the global data loader once, guarded by bStartApplication, and its onLoad leads to start().
 * start() forwards the original intent action and data to the main activity after checkPayment has
 * cleared any debt dialog, then finishes this activity.
 */
package ag.a24h._leanback.system;

import ag.a24h.Managers.AuthManager;
import ag.a24h.Managers.DeepLinkManger;
import ag.a24h.Managers.TimeZoneManger;
import ag.a24h.Managers.UpdateManager;
import ag.a24h.R;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.system.Destination;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DebtDialog;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NetworkConnectionErrorDialog;
import ag.common.models.JObject;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.wrapper.AndroidTVWrapper;
import ag.common.wrapper.FirebaseWrapper;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;
import ag.system.ActivityManager;
import ag.system.MemoryChecker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class InitAppActivity extends EventsActivity {

    protected static final String TAG = "InitAppActivity";

    protected TextView loadInfo;
    protected TextView mVersion;
    protected View splash;
    /**
     * Stops startApplication from running the global loader twice; onActivityResult clears it for
     * request code 102 so loading can run again.
     */
    protected boolean bStartApplication = false;


    public View getSplash() {
        return splash;
    }

    public TextView getLoadInfo() {
        return loadInfo;
    }

    /**
     * Static, so it keeps its value across instances of this activity; auto login with a saved
     * profile happens only while it is true, and a PLAYBACK intent forces it back to true.
     */
    public static boolean bFirstStart = true;


    protected NetworkConnectionErrorDialog dlg;

    public void globalError() {
        // Any RuntimeException thrown while creating or showing the dialog is printed and ignored,
        // so dlg can refer to a dialog that never appeared.
        try {
            dlg = new NetworkConnectionErrorDialog(InitAppActivity.this);
            dlg.showConnectError();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public void exitEnter(Message message){
        if (message == null) {
            message = new Message(new Message.Error(getString(R.string.error_network)));
        }

        // The alert that finishes the activity appears only when the current alert is a
        // network-connection dialog; the global error on the next line is posted in every case.
        if(DialogTools.getAlertDialog()!=null && DialogTools.getAlertDialog() instanceof NetworkConnectionErrorDialog)
            WinTools.alert2(getString(R.string.message_error), message.error.message, (d, n) -> {
                finish();
            });
        GlobalVar.GlobalVars().error(message, 2L);
    }

    public void profile(Profiles p){
        // A failed profile load falls back to profile selection, and a successful one becomes
        // Profiles.current before the startApplication action is sent.
        p.setProfile(new Profiles.LoadProfile() {
            @Override
            public void onError(int code, Message message) {
                enterProfile();
            }
            @Override
            public void onLoad(Profiles profile) {
                Profiles.current = profile;
                action("startApplication", 0);
            }
        });
    }

    public void enterProfile(){
        callMain("selectProfile", 0, null);
    }

    protected void startMain(long type) {
        callMain("startAppType", type, null);
    }

    public void startWithProfile() {
        Log.i(TAG, "startWithProfile");
        splash.setAlpha(1);
        if (findViewById(R.id.versionTop) != null)
            findViewById(R.id.versionTop).setVisibility(View.VISIBLE);

        String action = getIntent().getAction();
        boolean autologin = GlobalVar.GlobalVars().getPrefBoolean("autologin", false);
        Log.i(TAG, "autologin:" + autologin + " bFirstStart:" + bFirstStart);

        // Playback direct link forces auto login
        if (action != null) {
            if (action.equals("PLAYBACK")) {
                bFirstStart = true;
                autologin = true;
            }
        }

        // Read before authentication; when Device.device is null, p stays null and the auth branch
        // below handles it.
        Profiles p = Device.device == null ? null : Device.device.currentProfile();

        // A deep link that DeepLinkManger.run accepts ends the normal start path here, before any
        // auth or profile step.
        if (DeepLinkManger.run(getIntent(), this, ()-> {})) {
            return;
        }

        if (Device.device == null) {
            AuthManager.auth(new AuthManager.AuthResult() {
                @Override
                public void result(boolean result) {
                    // On success the whole method runs again, now with a device, so the deep-link
                    // and profile checks are repeated; a failure sends the "auth" action.
                    if (result && Device.device != null)
                        startWithProfile();
                    else {
                        action("auth", 0);
                    }
                }
            });
        } else if (p != null && bFirstStart && autologin) {
            // Auto-start of the device's current profile, handled by call() as "start_profile".
            callMain("start_profile", 0, p);

        } else {
            enterProfile();
        }
    }


    protected void startProfile(Profiles profile){
        Profiles.current = profile;
            callMain("startApplication", 0, null);
    }

    public void checkUpdate(int type) {
        // Type 0 first checks the clock. If checkTime returns true, it calls checkUpdate(1) later
        // through the callback; if it returns false, the check moves on to type 1 at once.
        // Example: checkUpdate(0) with the clock accepted → checkUpdate(1) → update check →
        // startMain(1).
        if (type == 0) {
            if (TimeZoneManger.checkTime(() -> {
                checkUpdate(1);
            }))
                return;

            checkUpdate(1);
            return;
        }
        // The self_update resource flag picks between the app's own update check and the Google
        // Play check; both continue with startMain(type) when done.
        if (getResources().getBoolean(R.bool.self_update))
            UpdateManager.check(this, () -> {
                startMain(type);
            });
        else
            UpdateManager.checkGoogle(this, () -> {
                startMain(type);
            });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any request code other than the update permission request still continues startup with
        // type 1.
        if (requestCode == UpdateManager.UPDATE_CODE) {
            UpdateManager.onRequestPermissionsResult(permissions, grantResults, this, () -> {
                startMain(1);
            });
        } else {
            startMain(1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVersion = findViewById(R.id.versionTop);
    }

    protected void hideSplash() {
        if (splash != null) {
            Log.i(TAG, "Splash:hide");
            splash.animate().alpha(0.f).setDuration(500).start();
        }
    }

    /**
     * Visibility is set to VISIBLE before fading in, because hideSplash only fades alpha to 0 and
     * may be followed by other code that hides the view.
     */
    protected void showSplash() {
        if (splash != null) {
            Log.i(TAG, "Splash:show");
            splash.setVisibility(View.VISIBLE);
            splash.animate().alpha(1.f).setDuration(300).start();
        }
    }

    /**
     * Same as showSplash but without animation, so the splash is fully opaque at once.
     */
    protected void showSplashQuick() {
        if (splash != null) {
            Log.i(TAG, "Splash:show");
            splash.setVisibility(View.VISIBLE);
            splash.setAlpha(1.f);
        }
    }


    @Override
    public void call(String method, long id, JObject data) {
        // The parent handles the command first; the cases here only add local handling for the
        // command names this activity knows.
        super.call(method, id, data);
        switch (method){
            case "hide_splash":
                hideSplash();
                break;
            case "show_splash":
                showSplash();
                break;
            case "check_update":
                checkUpdate((int) id);
                break;
            case "start_profile":
                // A start_profile command without a Profiles payload is ignored.
                if(data instanceof Profiles)
                    startProfile((Profiles) data);
                break;
        }
    }

    protected void init() {
        loadInfo = findViewById(R.id.loadInfo);
        splash = findViewById(R.id.splash);

        // The splash drawable is set only when the splash view is an ImageView; other view types
        // keep their layout content.
        if (splash instanceof ImageView) {
            ((ImageView) splash).setImageResource(R.drawable.splash);
        }
        loadInfo = findViewById(R.id.loadInfo);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Sends "restart" on every resume, including the first one after onCreate.
        action("restart", 0);
    }

    protected void startApplication() {
        Log.i(TAG, "startApplication: " + bStartApplication);

        // The main logo fades in over 1.5 s only while it is still fully transparent, so repeated
        // calls do not restart the fade.
        if (findViewById(R.id.logomain) != null && findViewById(R.id.logomain).getAlpha() == 0)
            findViewById(R.id.logomain).animate().setDuration(1500).alpha(1.f).start();

        GlobalVar.GlobalVars().app().updateApplication();

        if (findViewById(R.id.pbMainLoading) != null)
            findViewById(R.id.pbMainLoading).setVisibility(View.VISIBLE);
        findViewById(R.id.splash).animate().alpha(1.f).setDuration(500).start();

        MemoryChecker.memory("startApplication");

        // Everything above runs on every call; the loader below runs only once until the guard is
        // cleared.
        if (bStartApplication)
            return;
        bStartApplication = true;
        showSplash();

        if (mVersion != null) {
            Log.i(TAG, "mVersion:VISIBLE");
            mVersion.bringToFront();
            mVersion.setVisibility(View.VISIBLE);
        }
        if (loadInfo != null) {
            loadInfo.setVisibility(View.VISIBLE);
            loadInfo.bringToFront();
            loadInfo.setText(R.string.loading_start);
        }

        GlobalDataLoader.getInstance().start(new DataLoader.Loader() {
            @Override
            public void onLoad() {
                if (findViewById(R.id.pbMainLoading) != null)
                    findViewById(R.id.pbMainLoading).setVisibility(View.GONE);

                if (loadInfo != null)
                    loadInfo.setText(R.string.loading_start);
                // After global data loads, a pending deep link is processed, and its callback
                // continues to start().
                DeepLinkManger.run(InitAppActivity.this.getIntent(), InitAppActivity.this, () -> {
                    InitAppActivity.this.start();
                });
            }

            @Override
            public void onInfo(String info) {
                Message message = new Message();
                message.error = new Message.Error(info);
                // When the progress bar exists, the text goes to the loadInfo view found again by
                // id; otherwise to the cached loadInfo; with neither, it becomes a global info
                // message.
                if (InitAppActivity.this.findViewById(R.id.pbMainLoading) != null) {
                    InitAppActivity.this.findViewById(R.id.pbMainLoading).setVisibility(View.VISIBLE);
                    ((TextView) InitAppActivity.this.findViewById(R.id.loadInfo)).setText(message.error.message);
                } else if (loadInfo != null)
                    loadInfo.setText(message.error.message);
                else
                    GlobalVar.GlobalVars().info(message, 4L);
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2L);
            }
        });
    }

    protected long getDeepId() {
        if (getIntent() == null)
            return 0;
        Uri data = getIntent().getData();
        long id = 0;
        if (data == null)
            return 0;

        try {
            id = Long.parseLong(data.getLastPathSegment());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return id;

    }

    /**
     * Opens a "filter" destination with the deep-link id in the message fragment, records a
     * metric, then finishes the activity after one second.
     */
    protected void filter() {
        Destination item = new Destination();
        item.setId(String.valueOf(getDeepId()));
        item.type = "filter";
        item.start((Base24hFragment) getSupportFragmentManager().findFragmentById(R.id.messageFragment));
        Metrics.event("deeplink_filter", item.getId());
        new Handler().postDelayed(() -> {
            finish();
        }, 1000);
    }

    public void start() {
        Log.i(TAG, "START");

        if (Users.user != null)
            FirebaseWrapper.setUserProperty();
        GlobalVar.GlobalVars().app().updateApplication();
        if (!Vendor.isWildRed())
            AndroidTVWrapper.initChannels();

        MemoryChecker.memory("start");
        Uri data = getIntent().getData();

        // The fallback URI is used only to work out the action for logging; the intent below still
        // gets the original data, which may be null.
        if (data == null) {
            data = Uri.parse("content://" + WinTools.getContext().getPackageName() + "/");
        }

        // The action is the first path segment, or an empty string for a URI with no path.
        String action = data.getPathSegments().size() > 0 ? data.getPathSegments().get(0) : "";

        Log.i(TAG, "START: " + data + " action: " + action);
        Intent intent = new Intent(InitAppActivity.this, ActivityManager.getMainActivity());
        intent.setAction(getIntent().getAction());
        intent.setData(getIntent().getData());

        checkPayment(() -> {
            InitAppActivity.this.startActivity(intent);
            InitAppActivity.this.finish();
        });
    }

    public interface StartApplication {
        /**
         * Callback run once payment state allows the app to continue.
         */
        void star();
    }

    /**
     * With the check_payment_state flag off, the callback runs at once. With it on, subscriptions
     * are reloaded, and a known debt shows DebtDialog. Cancelling that dialog runs the callback,
     * or calls Metrics.backPage when there is none. A load error retries after one second, as many
     * times as the load keeps failing.
     */
    public static void checkPayment(StartApplication startApplication) {
        if (WinTools.getContext().getResources().getBoolean(R.bool.check_payment_state)) {
                Users.subscriptions(true, new Subscription.Loader() {
                    @Override
                    public void onLoad(Subscription[] res) {
                        Users.Debt debt = Users.debt();
                        if (debt != null) {
                            Log.i(TAG, "debt sum:" + debt.sum + " time:" + debt.time);
                            DebtDialog dialog = new DebtDialog(WinTools.getActivity());
                            dialog.setDebt(debt);
                            dialog.show();
                            dialog.setOnCancelListener(d->{
                                if(startApplication == null)
                                    Metrics.backPage();
                                else
                                    startApplication.star();
                            });
                        } else {
                            if (startApplication != null) {
                                Log.i(TAG, "debt null");
                                startApplication.star();
                            }
                        }
                    }

                    @Override
                    public void onError(int code, Message message) {
                        new Handler().postDelayed(() -> {
                            checkPayment(startApplication);
                        }, 1000);
                    }
                });
        } else {
            if (startApplication != null) {
                startApplication.star();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An exit_app result is passed up to this activity's caller and the activity finishes
        // without calling super.
        if (resultCode == ActivityResult.exit_app.index()) {
            Metrics.event("finish", 0);
            this.setResult(ActivityResult.exit_app.index());
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 102 restarts loading: the guard is cleared and the splash is hidden first,
        // so startApplication's showSplash fades it back in.
        if (requestCode == 102) {
            bStartApplication = false;
            splash.setVisibility(View.GONE);
            startApplication();
        }
    }

    /**
     * Fills the same version text into both versionTop and ipVal when they exist; the local
     * mVersion here hides the field of the same name.
     */
    protected void showVersion(String server, String account) {
        String version = getString(R.string.login_app_info, PropertyWrapper.version(), server, account);

        TextView mVersion = findViewById(R.id.versionTop);
        if (mVersion != null)
            mVersion.setText(version);

        if (findViewById(R.id.ipVal) != null) {
            ((TextView) findViewById(R.id.ipVal)).setText(version);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }
}
