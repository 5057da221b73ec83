/*
 * Settings page that asks the user to confirm logout, shows the current account name in the
 * question, and logs out when its button is pressed. focus_second starts a retry chain that puts
 * focus on the button. D-pad left returns to the settings list, and up and down are consumed.
 */
package ag.a24h._leanback.activities.fragments.settings;

import ag.a24h.Managers.DeepLinkManger;
import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsSecondFragment;
import ag.a24h.a24hApplication;
import ag.a24h.api.Users;
import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class SettingsExitFragment extends SettingsSecondFragment {
    final static protected String TAG = "SettingsExitFragment";
    protected Button exit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings_exit2, container, false);
        init();

        TextView exit_question;
        exit_question = mMainView.findViewById(R.id.exit_question);
        // Falls back to an empty name when no user is loaded, so the question is still formatted.
        String name = "";
        if (Users.user != null)
            name = Users.user.accountName();
        exit_question.setText(getString(R.string.exit_question , name));

        exit = (Button) mMainView.findViewById(R.id.exit_button);
        exit.setOnClickListener(v -> logout());
        Log.i(TAG, "Create");
        isFocus = true;
        defFocus = true;
        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    action("return_settings", 0);
                    result = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_UP:
                    result = true;
                    break;
            }
        }
        return result || super.dispatchKeyEvent(event);
    }

    /**
     * Retries requestFocus every 10 ms, for at most 100 attempts starting at index 0, and stops at
     * the first success.
     */
    protected void focus(int index) {
        if (index < 100) {
            if (!exit.requestFocus()) {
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
                    exit.requestFocus();
                break;
            // Setting the metrics page to settings_exit here is what lets logout record
            // click_settings_exit.
            case "focus_second":
                
                Metrics.pageIndex("settings_exit");
                Log.i(TAG, "focus_second");
                focus(0);
                break;
        }
    }

    /**
     * Does nothing unless WinTools.allowExit is set. Otherwise it raises exit_settings and logs
     * out 100 ms later. It uses PropertyWrapper.logout(false) when DeepLinkManger.isUse() is true
     * and the application's own logout otherwise, and skips both if the application instance is
     * null.
     */
    private void logout() {
        if (Metrics.getCurrentPage().equals("settings_exit"))
            Metrics.event("click_settings_exit");
        if (WinTools.allowExit) {
            Log.i(TAG, "Start:Logout");
                    try {

                        action("exit_settings", 0);
                        new Handler().postDelayed(() -> {
                            if (a24hApplication.getSelf() != null) {

                                if (DeepLinkManger.isUse())
                                    PropertyWrapper.logout(false);
                                else
                                    a24hApplication.getSelf().applicationLogout();

                            }
                        }, 100);
                    } catch (RuntimeException e) {
                        // The catch covers only raising the action and posting the delayed task;
                        // an exception thrown inside the posted logout happens later and is not
                        // caught here.
                        e.printStackTrace();
                    }
        }
    }

}
