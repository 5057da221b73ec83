/*
 * Handles three broadcast actions. On boot it opens the start activity if the "auto_start"
 * preference is on. "DEBT" and "NOTIFICATION" are handled in place when the app is active;
 * otherwise they are forwarded as a new launch of the start activity that carries the same action,
 * data and extra. A notification arrives as a JSON string that is parsed into a PushNotification.
 * cancelAlarm cancels an alarm registered with a broadcast intent to this receiver.
 */
package ag.service;

import ag.a24h._leanback.system.InitAppActivity;
import ag.a24h.a24hApplication;
import ag.a24h.api.models.system.PushNotification;
import ag.common.tools.WinTools;
import ag.common.wrapper.NotificationWrapper;
import ag.system.ActivityManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class AutoStartReceiver extends BroadcastReceiver {

    private static final String TAG = AutoStartReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing preference reads as false, so auto-start happens only after the option has
            // been turned on.
            boolean auto_restart = (prefs != null) && prefs.getBoolean("auto_start", false);
            if (auto_restart) {
                Intent startIntent = new Intent(context, ActivityManager.getStartActivity());
                // NEW_TASK is required because a receiver's context is not an activity and cannot
                // start one without it.
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startIntent);
            }
        }

        Log.i(TAG, "action:" + intent.getAction());
        if ("DEBT".equals(intent.getAction())) {
            // When WinTools.isActive() is true, the payment check runs directly and no activity is
            // launched.
            if (WinTools.isActive()) {
                InitAppActivity.checkPayment(null);
            } else {
                Intent activityIntent = new Intent(context, ActivityManager.getStartActivity());
                activityIntent.setData(intent.getData());
                activityIntent.setAction("DEBT");
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Log.i(TAG, "activityIntent:" + activityIntent.toString());
                // The application object's context is used when it exists; otherwise the launch
                // falls back to the receiver's context.
                if (a24hApplication.getSelf() != null) {
                    Log.i(TAG, "Start Application");
                    a24hApplication.getSelf().startActivity(activityIntent);
                } else {
                    Log.i(TAG, "Start context");
                    context.startActivity(activityIntent);
                }
            }
        }

        if ("NOTIFICATION".equals(intent.getAction())) {
            String message = intent.getStringExtra("notification");
            if (a24hApplication.isActive()) {
                // Null or empty messages are skipped, so nothing reaches NotificationWrapper for
                // them.
                if (message != null && !message.isEmpty()) {
                    try {
                        // Malformed JSON throws JsonSyntaxException, which is caught and logged,
                        // so a bad message is dropped and the notification time is not cleared.
                        NotificationWrapper.setPushNotification(new Gson().fromJson(message, PushNotification.class));
                        NotificationWrapper.clearNotificationTime();
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.i(TAG, "notification: " + message);
                Intent activityIntent = new Intent(context, ActivityManager.getStartActivity());
                activityIntent.setData(intent.getData());
                activityIntent.setAction("NOTIFICATION");
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The raw JSON is passed on unchanged under the same "notification" key, and it
                // may be null.
                activityIntent.putExtra("notification", message);
                Log.i(TAG, "activityIntent:" + activityIntent.toString());
                if (a24hApplication.getSelf() != null) {
                    Log.i(TAG, "Start Application");
                    a24hApplication.getSelf().startActivity(activityIntent);
                } else {
                    Log.i(TAG, "Start context");
                    context.startActivity(activityIntent);
                }
            }
        }
    }

    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, AutoStartReceiver.class);
        // PendingIntent matching compares the intent's target and the request code, not the flags,
        // so this matches an alarm set for this receiver with request code 0, and cancel removes
        // it.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // Get the AlarmManager service
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
        Log.i(TAG, "cancelAlarm");
    }


}
