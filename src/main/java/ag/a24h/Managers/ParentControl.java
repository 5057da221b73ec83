package ag.a24h.Managers;

import ag.a24h.R;
import ag.a24h._leanback.dialog.PasswordDialog;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

/**
 * The parental PIN gate. Callers decide whether a restriction applies (ParentalSettings, AgeTime)
 * and then ask here: the PIN is entered in a PasswordDialog and compared with the user's parental
 * code; the answer comes back through ParentControlCallback. checkState sets the PIN up when the
 * server asks for it.
 */
public class ParentControl extends Manager {
    private static final String TAG = ParentControl.class.getSimpleName();
    private static final long RETRY_DELAY = 1000;

    /**
     * True while a PIN dialog of this class is open, so a second request does not open another
     * one. A new activity clears it, since a dialog does not outlive its activity.
     */
    public static boolean parentControlCheck = false;

    /**
     * Runs ready once the parental state allows going on. When the server asks for the parental
     * dialogue and the user has no PIN yet, the PIN is set up first (PasswordDialog.parentControlInit,
     * which cannot be left without a PIN). other runs, after a short delay, when the state cannot
     * be settled now (no user loaded yet and the load failed, or no activity to show the dialog).
     */
    public static void checkState(final String prefix, final Runnable ready, final Runnable other) {
        if (Users.user == null) {
            Users.self(new Users.UserLoad() {
                @Override
                public void onLoad(Users user) {
                    if (Users.user == null)
                        Users.user = user;
                    if (Users.user == null)
                        later(other);
                    else
                        checkState(prefix, ready, other);
                }

                @Override
                public void onError(int code, Message message) {
                    later(other);
                }
            });
            return;
        }
        if (!(Users.NotSet() && Users.user.haveParentDialog())) {
            if (ready != null)
                ready.run();
            return;
        }
        if (WinTools.getActivity() == null) {
            later(other);
            return;
        }
        Log.i(TAG, "checkState: set parental code");
        PasswordDialog.parentControlInit(prefix == null ? "" : prefix, new PasswordDialog.ParentControl() {
            @Override
            public void success() {
                if (ready != null)
                    ready.run();
            }

            @Override
            public void failed() {
                // parentControlInit opens the first step again by itself
            }

            @Override
            public void cancel() {
                later(other);
            }
        });
    }

    private static void later(Runnable runnable) {
        if (runnable != null)
            new Handler(Looper.getMainLooper()).postDelayed(runnable, RETRY_DELAY);
    }

    /**
     * The age check of a programme in the archive.
     */
    public static void parentControlCheck(ParentControlCallback callback) {
        parentControlCheck(true, "schedule_password_dialog",
                WinTools.getString(R.string.age_access),
                WinTools.getString(R.string.pincode_access_channel_description),
                callback);
    }

    public static void parentControlCheck(boolean age, String page, String description, ParentControlCallback callback) {
        parentControlCheck(age, page, WinTools.getString(R.string.pincode_parent_access), description, callback);
    }

    /**
     * The check before a protected settings change.
     */
    public static void parentControlCheckSettings(ParentControlCallback callback) {
        parentControlCheck(false, "settings_password_dialog",
                WinTools.getString(R.string.password_enter_title_dialog), "", callback);
    }

    /**
     * Asks for the parental PIN. age marks an age-rating check (the dialog shows the age sign);
     * page is the metrics page of the dialog. Without a PIN on the account one is set up first,
     * and setting it counts as success.
     */
    public static void parentControlCheck(boolean age, final String page, String title, String description, final ParentControlCallback callback) {
        EventsHandler handler = WinTools.getActivity();
        if (handler == null || !(handler.getActivity() instanceof EventsActivity) || Users.user == null) {
            Log.i(TAG, "parentControlCheck: no activity or user");
            if (callback != null)
                callback.cancel();
            return;
        }
        if (parentControlCheck) {
            Log.i(TAG, "parentControlCheck: a dialog is already open");
            return;
        }
        parentControlCheck = true;

        if (!Users.HasParentCode()) {
            String prefix = page == null ? "" : page.replace("_password_dialog", "");
            PasswordDialog.parentControlInit(prefix, new PasswordDialog.ParentControl() {
                @Override
                public void success() {
                    parentControlCheck = false;
                    if (callback != null)
                        callback.success();
                }

                @Override
                public void failed() {
                }

                @Override
                public void cancel() {
                    parentControlCheck = false;
                    if (callback != null)
                        callback.cancel();
                }
            });
            return;
        }

        final String backPage = Metrics.getCurrentPage();
        if (page != null)
            Metrics.pageIndex(page);
        final AccessDialog dialog = new AccessDialog((EventsActivity) handler.getActivity(), age, description);
        dialog.setTitle(title);
        final boolean[] passed = {false};
        dialog.setPasswordDialogListener(new PasswordDialog.PasswordDialogListener() {
            @Override
            public boolean onEnter(String value) {
                boolean ok = Users.user != null && value.equals(Users.user.parental_code);
                if (ok) {
                    Metrics.event("password_ok", 0L);
                    passed[0] = true;
                    dialog.dismiss();
                } else {
                    // a wrong PIN keeps the dialog open for another try
                    Metrics.event("password_error", 0L);
                    String error = WinTools.getString(R.string.settings_password_error);
                    GlobalVar.GlobalVars().error(new Message(error), 4L);
                    if (WinTools.getContext() != null)
                        Toasty.error(WinTools.getContext(), error, Toast.LENGTH_SHORT).show();
                    dialog.setValue("");
                }
                return ok;
            }

            @Override
            public void cancel() {
            }
        });
        dialog.setOnDismissListener(d -> {
            parentControlCheck = false;
            if (backPage != null)
                Metrics.back(backPage);
            if (callback == null)
                return;
            if (passed[0])
                callback.success();
            else
                callback.cancel();
        });
        dialog.show();
        if (!dialog.isShowing() && parentControlCheck) {
            // the activity was finishing, so the dialog was not shown
            parentControlCheck = false;
            if (callback != null)
                callback.cancel();
        }
    }

    /**
     * The PIN dialog of an access check: the access layout adds a description line and an age sign
     * to the plain PIN entry.
     */
    private static class AccessDialog extends PasswordDialog {
        private final boolean age;
        private final String description;

        AccessDialog(EventsActivity activity, boolean age, String description) {
            super(activity);
            this.age = age;
            this.description = description;
            res_layout = R.layout.dialog_password_access;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView descriptionView = findViewById(R.id.description);
            if (descriptionView != null) {
                if (description == null || description.isEmpty()) {
                    descriptionView.setVisibility(View.GONE);
                } else {
                    descriptionView.setText(description);
                    descriptionView.setVisibility(View.VISIBLE);
                }
            }
            View ico = findViewById(R.id.ico);
            if (ico != null)
                ico.setVisibility(age ? View.VISIBLE : View.GONE);
        }
    }
}
