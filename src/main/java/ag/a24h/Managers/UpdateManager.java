/*
 * Checks the server for a newer app build and walks the user through updating, either by opening
 * the store page or by installing in place. check asks App.checkUpdate, stores the result in the
 * shared static app, and shows the update dialog through needUpdate when the build is newer. The
 * dialog's choice goes to marketUpdate, to selfUpdateStart, or straight to the continuation
 * runnable. In-place install first needs storage permission: checkAndRequestPermissions prompts
 * and requests it, onRequestPermissionsResult takes the answers, and a grant goes through restart
 * back into selfUpdateStart. The static fields app, isUpdate and permissionRunnable carry state
 * between these calls.
 */
package ag.a24h.Managers;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h.api.Message;
import ag.a24h.api.models.App;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.NetworkConnectionErrorDialog;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.List;

public class UpdateManager extends Manager {
    private static final String TAG = "UpdateManager";


    protected static void needUpdate(Activity initAppActivity, long mr, List<String> mp, Runnable runnable) {
        needUpdate(METRICS_NEED_UPDATE, initAppActivity, runnable);
    }

    /**
     * The key is passed on to the dialog, and the continuation runnable runs on cancel or when the
     * user declines. It does not run when an update path is chosen.
     */
    protected static void needUpdate(String key, Activity initAppActivity, Runnable runnable) {
        try {
            boolean hasSaved = app.version > initAppActivity.getResources().getInteger(R.integer.ver);
            NetworkConnectionErrorDialog menuDialog = new NetworkConnectionErrorDialog(WinTools.getActivity());

            // Dismissing the dialog with back still lets the caller's flow continue.
            menuDialog.setOnCancelListener(dialog -> runnable.run());

            // State 1 means the store, 0 means self-install, and any other value counts as a
            // cancel.
            menuDialog.needUpdate(key, app.version, (long state) -> {
                switch ((int) state) {
                    case 1:
                        Metrics.event(METRICS_MARKET_UP, 0);
                        // Set for either update path, never for a cancel.
                        isUpdate = true;
                        marketUpdate(runnable);
                        break;
                    case 0:
                        Metrics.event(METRICS_SELF_UP, 0);
                        isUpdate = true;
                        selfUpdateStart(false, initAppActivity, runnable);
                        break;
                    default:
                        Metrics.event(METRICS_CANCEL, 0);
                        runnable.run();
                        Metrics.backPage(0);
                        break;
                }
            });
        } catch (RuntimeException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Request code passed to requestPermissions when the storage permission is asked for.
     */
    public static int UPDATE_CODE = 1111;


    /**
     * The error flag picks the reinstall texts over the update texts in the permission dialog.
     * Without storage permission this returns at once, and the flow resumes from
     * onRequestPermissionsResult, or runs runnable when the user declines the prompt. With no loaded App it runs a fresh check, which can lead back
     * here through the dialog. A failed update shows an alert and does not call runnable.
     */
    public static void selfUpdateStart(boolean error, Activity initAppActivity, Runnable runnable) {
        // Stored before the permission check so that the dialog's decline branch can run it. That
        // branch then clears the field, so the runnable runs at most once from there.
        permissionRunnable = runnable;
        if (!checkAndRequestPermissions(error, initAppActivity))
            return;
        // With no App loaded there is nothing to install, so a fresh server check is made with the
        // same runnable.
        if (null == app) {
            UpdateManager.check(initAppActivity, runnable);
            return;
        }
        app.update((success) -> {
            if (!success) {
                Metrics.pageIndex("update_error");
                BaseDialog.alert(WinTools.getString(R.string.title_error), WinTools.getString(R.string.error_update), initAppActivity.getString(R.string.dialog_ok), new BaseDialog.ConfirmAction() {
                    @Override
                    public void onAccept() {
                        Metrics.backPage(update_error);
                    }

                    @Override
                    public void onCancel() {
                        Metrics.backPage(update_error);
                    }
                }).show();
            }
        });
    }

    /**
     * Opens the store's details page for this package. If there is no current activity, it returns
     * without running the runnable. The runnable runs only when launching fails with
     * ActivityNotFoundException or NullPointerException.
     */
    protected static void marketUpdate(Runnable runnable) {
        final String appPackageName = WinTools.getContext().getPackageName();
        try {
            Activity initAppActivity = WinTools.CurrentActivity();
            if (null == initAppActivity) return;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            // NEW_TASK and NEW_DOCUMENT open the store in a task of its own, separate from this
            // app's stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            initAppActivity.startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException | NullPointerException anfe) {
            anfe.printStackTrace();
            if (null != runnable)
                runnable.run();
        }
    }

    // При завершении проверки разрешений
    public static void onRequestPermissionsResult(String[] permissions, int[] grantResults, EventsActivity initAppActivity, Runnable runnable) {
        boolean update = false;
        // Проходимся по всем permissions
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                restart(initAppActivity, runnable);
                update = true;
            }
        }
        if (!update)
            runnable.run();
    }

    /**
     * Does no check at all and continues at once.
     */
    public static void checkGoogle(EventsActivity act, Runnable runnable) {
        runnable.run();
    }

    /**
     * Returns true only when storage permission is already granted. Otherwise it returns false,
     * showing the explaining dialog on API 23 and later and nothing below that. The error flag
     * picks the reinstall texts.
     */
    static protected boolean checkAndRequestPermissions(boolean error, Activity act) {
        // Проверяем, что разрешений ещё нет
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Metrics.pageIndex("permission_update");
                final ConfirmDialog dialog =
                        BaseDialog.confirm(WinTools.getContext().getString(error ? R.string.reinstall_title : R.string.update_title),
                                WinTools.getContext().getString(error ? R.string.reinstall_title_message : R.string.update_title_message),
                                WinTools.getContext().getString(error ? R.string.app_re_update : R.string.app_update),
                                WinTools.getContext().getString(R.string.NO_NOW),
                                new BaseDialog.ConfirmAction() {
                                    @Override
                                    public void onAccept() {
                                        Metrics.event(METRICS_PERMISSION_START, 0);
                                        //Запрашиваем разрешения
                                        act.requestPermissions(new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INSTALL_PACKAGES}, UPDATE_CODE);

                                    }

                                    @Override
                                    public void onCancel() {
                                        Metrics.event(METRICS_CANCEL, 0);
                                        Metrics.backPage(0);
                                        Runnable pending = permissionRunnable;
                                        permissionRunnable = null;
                                        if (null != pending)
                                            pending.run();
                                    }
                                });
                dialog.show();

                // The width is changed after show, once the dialog's views exist, and is scaled
                // from 550.
                dialog.findViewById(R.id.dialog).getLayoutParams().width = GlobalVar.scaleVal(550);
            }
            return false;
        }
        return true;
    }

    /**
     * Retries the install when app.restartUpdate() returns false. The error flag is set when the
     * server build is not newer than the installed one: server 120 with installed 120 gives true
     * and the reinstall texts, server 121 gives false. With no App loaded, or when restartUpdate
     * returns true, only the runnable runs.
     */
    public static void restart(EventsActivity initAppActivity, Runnable runnable) {
        if (null != app && !app.restartUpdate())
            selfUpdateStart(app.version <= WinTools.getContext().getResources().getInteger(R.integer.ver), initAppActivity, runnable);
        else if (null != runnable)
            runnable.run();
    }

    /**
     * Defaults to the need_update key with the version and model filter switched on.
     */
    public static void check(Activity initAppActivity, Runnable runnable) {
        check(METRICS_NEED_UPDATE, initAppActivity, true, runnable);
    }

    /**
     * When updateBySizeCode is false, any loaded App opens the dialog. When it is true, the App
     * must be newer and the model must not contain "MiTV-". For example, with R.integer.ver 100,
     * server 101 on another model shows the dialog, while server 100 runs the runnable. A load
     * error just continues.
     */
    public static void check(String key, Activity initAppActivity, boolean updateBySizeCode, Runnable runnable) {
        App.checkUpdate(new App.AppLoader() {
            @Override
            public void onLoad(App app_) {
                // Stored even when null, and later read by selfUpdateStart and restart.
                app = app_;
                String model = Build.MODEL;
                Log.i(TAG, "Start Update model:" + model);
                // Without the version check every loaded app triggers the update dialog
                if (null != app_ && (!updateBySizeCode || (!model.contains("MiTV-") && app_.version > WinTools.getContext().getResources().getInteger(R.integer.ver))))
                    needUpdate(key, initAppActivity, runnable);
                else if (null != runnable)
                    runnable.run();
            }

            @Override
            public void onError(int code, Message message) {
                if (null != runnable)
                    runnable.run();
            }
        });
    }

    public static final String METRICS_NEED_UPDATE = "need_update";
    protected static final String METRICS_SELF_UP = "self_update";
    protected static final String METRICS_CANCEL = "cancel";
    protected static final String METRICS_MARKET_UP = "market_update";

    protected static final String METRICS_PERMISSION_START = "permission_start";
    /**
     * Passed to Metrics.backPage when the update-error alert closes.
     */
    protected static int update_error;
    protected static boolean isUpdate;
    protected static App app = null;
    /**
     * Continuation held from selfUpdateStart until the permission dialog is declined.
     */
    private static Runnable permissionRunnable = null;
}
