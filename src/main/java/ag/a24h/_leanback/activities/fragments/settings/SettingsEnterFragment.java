/*
 * Settings page with one button that starts sign-in through AuthDialog. The button calls login,
 * which shows the dialog. On a dismiss that is not a cancel, it either logs the application out
 * when the static testAuth flag is set or calls enter. enter passes new accounts to
 * ParentControl.checkState. For existing accounts it shows the main loader, loads the user with
 * Users.self, and then restarts the app through startNew. Key handling keeps focus on the button
 * and returns to the settings list on back or D-pad left.
 */
package ag.a24h._leanback.activities.fragments.settings;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsSecondFragment;
import ag.a24h._leanback.dialog.AuthDialog;
import ag.a24h._leanback.dialog.SettingsDialog;
import ag.a24h.a24hApplication;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

//Настройка вход
public class SettingsEnterFragment extends SettingsSecondFragment {
    final static protected String TAG = "SettingsEnterFragment";
    protected Button enter;
    /**
     * Static, so it is shared by every instance. When true, a completed sign-in exits settings and
     * logs the application out instead of entering the account.
     */
    static public boolean testAuth = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings_enter, container, false);

        init();
        enter = (Button) mMainView.findViewById(R.id.enter_button);
        enter.setOnClickListener(v -> {
            login();
        });
        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "KeyCode: " + event.getKeyCode());
            // The assignment sets result to true for a back key, which both raises return_settings
            // and marks the event consumed; the switch below still runs.
            if (result = (result || GlobalVar.isBack(event)))
                action("return_settings", 0);

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    action("return_settings", 0);
                    result = true;
                    break;
                // Up and down are consumed so focus cannot leave the single button.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_UP:
                    result = true;
                    break;
            }
        }
        return result || super.dispatchKeyEvent(event);
    }

    /**
     * Retries requestFocus every 10 ms until it succeeds, for at most 100 attempts (index 0 to
     * 99), roughly one second. For example, if the button takes focus on the third try, the chain
     * stops at index 2. Each retry is posted to a Handler on the calling thread's looper.
     */
    protected void focus(int index) {
        if (index < 100) {
            if (!enter.requestFocus()) {
                new Handler().postDelayed(() -> focus(index + 1), 10);
            }
        }
    }

    @Override
    protected boolean right() {
        return false;
    }

    @Override
    protected void onEvent(String event, long id, Intent intent) {
        super.onEvent(event, id, intent);
        switch (event) {
            case "select_second":
                if (id == 1)
                    enter.requestFocus();
                break;

            // Marks settings_enter as the current metrics page, which login checks before
            // recording its click event, then starts the focus retry chain.
            case "focus_second":
                
                Log.i(TAG, "focus_second");
                Metrics.pageIndex("settings_enter");
                focus(0);
                break;
        }
    }

    protected void login() {
        Log.i(TAG, "Start:Login");
        if (Metrics.getCurrentPage().equals("settings_enter"))
            Metrics.event("click_settings_login");
        // If getAuthDialog returns null, login does nothing more. The dismiss listener is attached
        // before show().
        AuthDialog authDialog = AuthDialog.getAuthDialog(WinTools.getActivity());
        if (authDialog != null) {
            authDialog.setPhoneTitle(WinTools.getString(R.string.settings_settings_auth_phone));
            authDialog.setPrefixPage("settings");
            authDialog.setOnDismissListener(dialog -> {
                Log.i(TAG, "isCancel: " + authDialog.isCancel());
                // A cancelled dialog puts focus back on the button and records a back from
                // settings_enter; any other dismiss is treated as a completed sign-in.
                if (authDialog.isCancel()) {
                    enter.requestFocus();
                    Metrics.back("settings_enter");
                } else {
                    if (testAuth) {
                        action("exit_settings", 0);
                        // Logout runs 100 ms after exit_settings is raised, and only if the
                        // application instance exists.
                        new Handler().postDelayed(() -> {
                            if (a24hApplication.getSelf() != null)
                                a24hApplication.getSelf().applicationLogout();
                        }, 100);
                    } else
                        enter("settings", authDialog.isNew());
                }
            });
            authDialog.show();
        }
    }

    /**
     * Clears the current profile, starts the activity class held in ActivityManager.startActivity
     * and finishes this activity. With no activity attached nothing is started, but
     * Profiles.current is still cleared.
     */
    protected void startNew() {
        Profiles.current = null;
            if (getActivity() != null) {
                Intent intent = new Intent(getContext(), ActivityManager.startActivity);
                startActivity(intent);
                getActivity().finish();
        }
    }

    protected void enter(String pageName, boolean isNew) {
        SettingsDialog.setIsShow(false);
        // For a new account both checkState callbacks do the same thing: record a back from
        // settings_enter and raise restore_exit with id 7.
        if (isNew) {
            ParentControl.checkState(pageName, () -> {
                Metrics.back("settings_enter");
                action("restore_exit", 7);
            }, () -> {
                Metrics.back("settings_enter");
                action("restore_exit", 7);
            });
        } else {
            // For an existing account the loader is shown and metrics state is reset before
            // Users.self loads the user; both the success and error paths raise hide_main_loader.
            action("show_main_loader",0);
            Metrics.initState();
            ag.a24h.api.Users.self(new Users.UserLoad() {
                @Override
                public void onLoad(Users users) {
                    // Both checkState callbacks restart through startNew. hide_main_loader is
                    // raised right after checkState is called, so whether a callback has run by
                    // then depends on checkState.
                    ParentControl.checkState(pageName, () -> {
                        startNew();
                    }, () -> {
                        startNew();
                    });
                    action("hide_main_loader",0);
                }

                @Override
                public void onError(int code, Message resp) {
                    // On error the page stays open: a back is recorded and the response is passed
                    // to the global error handler with the argument 2.
                    Metrics.back("settings_enter");
                    GlobalVar.GlobalVars().error(resp, 2);
                    action("hide_main_loader",0);

                }
            });

        }
    }
}
