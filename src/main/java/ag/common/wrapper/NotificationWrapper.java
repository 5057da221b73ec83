/*
 * Queues incoming push notifications and shows them one at a time in a NotificationDialog, with at
 * least 300 seconds between them. runNotification passes a notification only if the time gate, an
 * existing token, a current activity, that activity's allow-show flag, not being InitAppActivity
 * and a built message fragment all hold. notificationTime is the shared gate: showing or closing a
 * dialog restarts it, and backdating it lets the next call retry at once. The class also caches
 * Android TV channel ids in preferences and creates a recommendation notification channel on API
 * 26 and later.
 */
package ag.common.wrapper;

import ag.a24h.R;
import ag.a24h._leanback.system.InitAppActivity;
import ag.a24h.api.models.system.PushNotification;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsFrame;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.NotificationDialog;
import ag.common.data.HTTPTransport;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.wrapper.tools.NotificationStorage;
import ag.counters.Metrics;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.util.Log;

import androidx.tvprovider.media.tv.TvContractCompat;

public class NotificationWrapper extends Wrapper {
    private static final String TAG = "NotificationWrapper";

    private static final NotificationStorage notificationStorage = new NotificationStorage();
    /**
     * Non-null while a dialog is open, which stops runNotification from opening a second one; the
     * dismiss and cancel listeners reset it.
     */
    private static NotificationDialog notificationDialog;
    /**
     * Compared in milliseconds as timeSleep*1000 = 300,000.
     */
    private static final int timeSleep = 300; // период между уведомлениями, в секундах
    /**
     * Zero means not loaded yet, so the getters read preferences again on every call until a
     * non-zero value is stored.
     */
    private static long AndroidChannelId = 0;
    private static long AndroidTvChannelId = 0;

    /**
     * Reads the preference key "AndroidTVChannel", which differs from the "AndroidTvChannelId" key
     * used by the TV getter and setter.
     */
    public static long getAndroidChannelId() {
        if(AndroidChannelId == 0)
           AndroidChannelId = GlobalVar.GlobalVars().getPrefLong("AndroidTVChannel", 0L);
        return AndroidChannelId;
    }
    public static long getAndroidTVChannelId() {
        if(AndroidTvChannelId == 0)
            AndroidTvChannelId = GlobalVar.GlobalVars().getPrefLong("AndroidTvChannelId", 0L);
        return AndroidTvChannelId;
    }

    /**
     * Updates the cached value and the stored preference together, so later getters return it
     * without reading preferences.
     */
    public static void setAndroidTvChannelId(long vInt) {
        AndroidTvChannelId = vInt;
        GlobalVar.GlobalVars().setPrefLong("AndroidTvChannelId", AndroidTvChannelId);
    }

    /**
     * Time in milliseconds of the last show or block. At 0, now minus 0 is far above 300,000, so
     * the next check passes immediately.
     */
    private static long notificationTime = 0;

    public static void setPushNotification(PushNotification notification){
        notificationStorage.add(notification);
    }

    /**
     * Resets the gate and runs the check at once, so a queued notification can appear without
     * waiting out the 300 seconds.
     */
    public static void clearNotificationTime() {
        notificationTime = 0;
        NotificationWrapper.runNotification();
    }

    public static void runNotification(){
        //проверка времени, чтобы не загружать интерфес уведомлениями (сейчас 5минут)
        final long checkTime = System.currentTimeMillis()-notificationTime;

        if(notificationStorage.size()>0)
             Log.i(TAG, "runNotification checkTime:"+ checkTime + " push:"+ notificationStorage.size() + " accept: " + (System.currentTimeMillis() - notificationTime > timeSleep*1000));
        // Example: with notificationTime = 1,000,000 and now = 1,200,000, the difference of
        // 200,000 is not above 300,000, so nothing happens; from now = 1,300,001 the check passes.
        if (System.currentTimeMillis() - notificationTime > timeSleep*1000) {
            final PushNotification notification = notificationStorage.get();
            if(notification != null) {
                if (HTTPTransport.tokenExist()) {
                    final EventsHandler activity = WinTools.getActivity();
                    // When there is no activity, or showing is not allowed, notificationTime is
                    // set to now minus (300+20)*1000 = 320,000 ms, so the next call passes the
                    // time gate immediately.
                    if (activity != null) {
                        final boolean is_show = activity.getMessageAllowShow();
                        Log.i(TAG, "pushNotification: " + is_show);
                        if( is_show ) {
                            // не показываем уведомления на начальном экране
                            final EventsFrame eventsFrame = (EventsFrame) ((EventsActivity) activity).getSupportFragmentManager().findFragmentById(R.id.messageFragment);

                            // Returns before notificationTime is updated, so on the start screen
                            // every call tries again.
                            if (WinTools.getActivity() instanceof InitAppActivity) return;

                            // Set before the fragment check, so even when the fragment is missing
                            // the next attempt waits the full 300 seconds.
                            notificationTime = System.currentTimeMillis(); // блокируем код поиска

                            // проверяем, что EventsFrame уже сформирован
                            if (eventsFrame != null) {
                                if (notificationDialog == null) {
                                    final String curPage = Metrics.getCurrentPage();
                                    notificationDialog = new NotificationDialog(WinTools.getActivity());
                                    notificationDialog.show(notification);
                                    // Both dismiss and cancel clear the dialog and restart the
                                    // 300-second wait from the moment it closed.
                                    notificationDialog.setOnDismissListener(di -> {
                                        notificationDialog = null;
                                        notificationTime = System.currentTimeMillis(); // обновляем время запуска push уведолений
                                    });
                                    notificationDialog.setOnCancelListener(di -> {
                                        // On cancel, metrics go back to the page that was current
                                        // before the dialog opened.
                                        Metrics.back(curPage);
                                        notificationDialog = null;
                                        notificationTime = System.currentTimeMillis(); // обновляем время запуска push уведолений
                                    });

                                    // A positive id is also treated as a TV preview program id,
                                    // and that row is deleted from the provider; an
                                    // IllegalArgumentException from the delete is printed and
                                    // ignored.
                                    if (notification.id > 0) {
                                        try {
                                            WinTools.getContext().getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(notification.id), null, null);
                                        } catch (IllegalArgumentException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // The notification is removed from storage only after a dialog
                                    // was created and shown for it.
                                    notificationStorage.remove(notification);
                                }
                            }
                        } else
                            // сдвигаем notificationTime назад, чтобы показать сообщение при следующей проверке
                            notificationTime = System.currentTimeMillis() - ((timeSleep+20)*1000L);

                    } else // когда нет активной activity
                        notificationTime =  System.currentTimeMillis() - ((timeSleep+20)*1000L);
                } // END isAuth
            } // END notification
        } // END notificationTime
    }

    /**
     * Notification channels exist only from API 26, so older devices skip this entirely.
     */
    public static void initChannelsRecommend() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = WinTools.getContext().getSystemService(NotificationManager.class);
            final String appName = WinTools.getContext().getString(R.string.app_name);
            // The channel id is the package name plus "_recommend", which makes it unique to this
            // app.
            final String channelId = WinTools.getContext().getPackageName() + "_recommend";
            final String appChannelName = appName + " рекомендуют";
            final NotificationChannel notificationChannel = new NotificationChannel(channelId, appChannelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(WinTools.getContext().getColor(R.color.menuFocus));
            notificationChannel.enableVibration(true);
            // Android reads the first value as a delay before vibrating, then alternates vibrate
            // and pause durations in milliseconds.
            notificationChannel.setVibrationPattern(new long[]{100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L});
            if(manager!=null)
                manager.createNotificationChannel(notificationChannel);
            Log.i(TAG,"initChannelsRecommend: " + notificationChannel.getId());
        }
    }
}
