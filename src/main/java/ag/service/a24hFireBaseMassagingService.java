/*
 * Receives Firebase Cloud Messaging pushes, turns each one into a PushNotification, and routes it
 * by its destination type. parserRemoteMessage fills the object from the notification block and
 * then from the data map, and leaves the raw "value" entry in the value field. onMessageReceived
 * reads that field to finish the destination, or hands it to system() for control commands. For
 * displayable types it stores the result through NotificationWrapper, posts a system notification
 * and, on API 26 and up, writes a Watch Next row and then a preview-channel row. The two row
 * writers share one preference counter, LongPushId, for their row ids.
 */
package ag.service;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.PushNotification;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.wrapper.NotificationWrapper;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.tvprovider.media.tv.WatchNextProgram;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Map;

public class a24hFireBaseMassagingService extends FirebaseMessagingService {
    /**
     * Log tag taken from the class's canonical name.
     */
    static private final String TAG = a24hFireBaseMassagingService.class.getCanonicalName();
    /**
     * Counter reported with each "pong" metric. It is static, so it keeps counting across service
     * instances in one process.
     */
    static private int pong;

    /**
     * Raw "value" entry of the last parsed data map, written by parserRemoteMessage and read by
     * onMessageReceived. It is instance state, so parsing and routing must run in that order on
     * the same object.
     */
    protected String value = "0";

    /**
     * Builds a PushNotification with a non-null Destination. Notification title and body come
     * first, and data-map keys then override them. For example, a notification titled "A" with
     * data title "B" ends with destination.title "B", while pushNotification.title stays "A"
     * unless notification_title is also sent.
     */
    protected PushNotification parserRemoteMessage(@NonNull RemoteMessage remoteMessage) {
        PushNotification pushNotification  = new PushNotification();
        pushNotification.destination = new Destination();
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification title: " + remoteMessage.getNotification().getTitle());
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

            pushNotification.destination.title = remoteMessage.getNotification().getTitle();
            pushNotification.title = remoteMessage.getNotification().getTitle();
            pushNotification.body = remoteMessage.getNotification().getBody();
            pushNotification.destination.description = remoteMessage.getNotification().getBody();
        }

        Log.d(TAG, "remoteMessage.getData().size: " + remoteMessage.getData().size());
        // value is reset only when data is present, so each data message starts from "0" unless it
        // carries a "value" key.
        if (remoteMessage.getData().size() > 0) {
            value = "0";

            // Each key is tested against every branch. Map keys are unique, so each field is set
            // at most once from the data map.
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                Log.d(TAG, "key: "+entry.getKey()+" value:"+entry.getValue());
                if (entry.getKey().equals("type"))
                    pushNotification.destination.type = entry.getValue();
                if (entry.getKey().equals("value"))
                    value = entry.getValue();
                if (entry.getKey().equals("title"))
                    pushNotification.destination.title  = entry.getValue();
                if (entry.getKey().equals("notification_title"))
                    pushNotification.title  = entry.getValue();
                if (entry.getKey().equals("description"))
                    pushNotification.body = entry.getValue();
                if (entry.getKey().equals("action"))
                    pushNotification.action = entry.getValue();
                if (entry.getKey().equals("icon"))
                    pushNotification.icon = entry.getValue();
                if (entry.getKey().equals("video_preview"))
                    pushNotification.videoPreview = entry.getValue();
                if (entry.getKey().equals("time_to_live")) {
                    pushNotification.timeToLive = TimeFunc.parse(entry.getValue());
                    if (pushNotification.timeToLive != null)
                        Log.i(TAG,"pushNotification.timeToLive:"+pushNotification.timeToLive);
                }
                if (entry.getKey().equals("time_start")) {
                    pushNotification.timeStart = TimeFunc.parse(entry.getValue());
                    if (pushNotification.timeStart != null)
                        Log.i(TAG,"pushNotification.timeStart:"+pushNotification.timeStart);
                }
                if (entry.getKey().equals("not_public")) {
                    // Only the exact string "true" makes the notification private. "TRUE", "1" or
                    // "yes" leave it public.
                    pushNotification.notPublic = entry.getValue().equals("true");
                    Log.i(TAG,"not_public:"+pushNotification.notPublic);
                }

                // A non-numeric icon_type such as "wide" falls back to 0 instead of aborting the
                // parse.
                try {
                    if (entry.getKey().equals("icon_type"))
                        pushNotification.iconType = Integer.parseInt(entry.getValue());
                } catch (NumberFormatException ignore) {
                    pushNotification.iconType = 0;
                }

                // A non-numeric id falls back to 0L. That id then goes to the metrics event and
                // into the preview row's intent data.
                try {
                    if (entry.getKey().equals("id"))
                        pushNotification.id = Long.parseLong(entry.getValue());
                } catch (NumberFormatException ignore) {
                    pushNotification.id = 0L;
                }

                try {
                    // conditions must be a JSON array of Condition objects. On a parse error the
                    // stack trace is printed and the field keeps its previous value.
                    if (entry.getKey().equals("conditions")) {
                        Gson g = new Gson();
                        try {
                            pushNotification.conditions = g.fromJson(entry.getValue(), PushNotification.Condition[].class);
                            Log.i(TAG, "conditions:"+entry.getValue());
                        } catch (JsonSyntaxException | IllegalArgumentException | UnsupportedOperationException | NoSuchMethodError e) {
                            e.printStackTrace();
                        }
                    }
                } catch (NoSuchFieldError | NoSuchMethodError e) {
                    e.printStackTrace();
                }

                try {
                    // restrictions is parsed the same way as conditions, as a JSON array of
                    // Restriction objects.
                    if (entry.getKey().equals("restrictions")) {
                        Gson g = new Gson();
                        try {
                            pushNotification.restrictions = g.fromJson(entry.getValue(), PushNotification.Restriction[].class);
                            Log.i(TAG, "restrictions:"+entry.getValue());
                        } catch (JsonSyntaxException | IllegalArgumentException | NoSuchMethodError e) {
                            e.printStackTrace();
                        }
                    }
                } catch (NoSuchFieldError | NoSuchMethodError e) {
                    e.printStackTrace();
                }
            }
        }
        return pushNotification;
    }
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage)
    {
        // Log data to Log Cat
        String from = remoteMessage.getFrom();
        Log.d(TAG, "From: " + from);

        // The parser always builds a destination, so the type check below is what drops messages
        // with no "type" data key.
        PushNotification pushNotification = parserRemoteMessage(remoteMessage);

        if (pushNotification.destination == null) return;

        if (pushNotification.destination.type == null) return;

        // The metrics event is posted to the foreground activity's UI thread. It is skipped when
        // no activity is current.
        Activity activity = WinTools.CurrentActivity();
        long id = pushNotification.id;
        if (activity != null) activity.runOnUiThread(()->{Metrics.event("get_notification", id);});

        // The destination type decides how value is used. Image sets the source, text replaces the
        // description, and the id-based types parse it as an id. system runs a command and posts
        // nothing, and unknown types are dropped.
        switch (pushNotification.destination.type) {
            case "image":
                pushNotification.destination.src = value;
                break;
            case "text":
                // For text messages, value overrides the description taken from the notification
                // body.
                pushNotification.destination.description = value;
                break;
            case "promo_key":
            case "video":
            case "channel":
            case "program":
            case "filter":
            case "row":
            case "setting":
            case "rowset":
            case "update":
            case "packet":
            case "content":
                // If setId rejects value with NumberFormatException, the message is abandoned
                // before anything is stored or shown.
                try {
                    pushNotification.destination.setId(value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }
                break;
            case "system":
                system(value);
                return;
            default:
                return;
        }

        Log.d(TAG, "Message data payload: " + remoteMessage.getData());

        // The notification is stored before the notPublic check, so private messages are kept even
        // though they are not displayed.
        NotificationWrapper.setPushNotification(pushNotification);

        // Public notifications go to the notification tray. On API 26 and up, both TV rows are
        // written, the Watch Next row first.
        if (!pushNotification.notPublic) {
            sendNotification(pushNotification);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if ((from != null) && (from.contains("topics"))) {
                    Log.i(TAG, "topic:" + from);
                    AndroidTVWatchNext(pushNotification);
                    AndroidTV(pushNotification);
                } else {
                    AndroidTVWatchNext(pushNotification);
                    AndroidTV(pushNotification);
                }
            }
        }
    }

    /**
     * Inserts a preview program into the app's TV channel. It does nothing when
     * NotificationWrapper reports channel id 0. The program's intent opens the deep-link activity
     * with the whole notification serialized as JSON.
     */
    private void AndroidTV(PushNotification pushNotification) {
        String package_name = getPackageName();
        Log.i(TAG, "AndroidTV:"+"start "+package_name);
        long channel = NotificationWrapper.getAndroidChannelId();
        Log.i(TAG, "AndroidChannelId:"+channel);
        if (channel == 0) return;
        // Reads and advances the LongPushId counter shared with AndroidTVWatchNext. When the key
        // is unset, onMessageReceived's order gives the Watch Next row 30000 (stored back as
        // 30001), and this method then reads 30001 and stores 30002.
        long LongPushId =  GlobalVar.GlobalVars().getPrefLong("LongPushId", 20000);
        GlobalVar.GlobalVars().setPrefLong("LongPushId", LongPushId+1);

        PreviewProgram.Builder builder = new PreviewProgram.Builder();
        builder.setWeight((int)(System.currentTimeMillis()/1000) * 10);

        String PosterNormal = pushNotification.icon;
        Log.i(TAG, "LongPushId:"+LongPushId);
        Log.i(TAG, "Weight:"+(int)( LongPushId + 100));

        builder
                .setChannelId(channel)
                .setType(1)
                .setTitle(pushNotification.title)
                .setDescription(pushNotification.body)
                .setId(LongPushId )
                .setContentId(String.valueOf(pushNotification.destination.getId()))
                .setWeight((int)(System.currentTimeMillis()/1000))
                .setInternalProviderId(String.valueOf(LongPushId ));

        if ((PosterNormal != null) && (!PosterNormal.isEmpty())){
            PosterNormal = PosterNormal.replace("http://", "https://");
        }
        if (PosterNormal != null)
            builder.setPosterArtUri(Uri.parse(PosterNormal));
        Log.i(TAG, "PosterNormal: "+PosterNormal);
        Log.i(TAG, "iconType : "+pushNotification.iconType);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setPosterArtAspectRatio(4);
            Log.i(TAG, "ASPECT_RATIO: 3x2 4");
            if ( pushNotification.iconType == 1 ){
                builder.setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9);
                Log.i(TAG, "ASPECT_RATIO: 16x90");
            } else {
                builder.setPosterArtAspectRatio(4);
                Log.i(TAG, "ASPECT_RATIO: 3x2 4");
            }
        }

        if (( pushNotification.videoPreview != null) && (!pushNotification.videoPreview.isEmpty()))
        {
            Uri Media = Uri.parse(pushNotification.videoPreview);
            Log.i(TAG, "Media: "+Media);
            builder.setPreviewVideoUri(Media);
        }

        builder.setLongDescription(pushNotification.destination.description);

        // Any parsed time_to_live marks the program transient. The time value itself is not passed
        // to the builder.
        if (pushNotification.timeToLive!= null)
            builder.setTransient(true);


        Intent notification = new Intent();
        String activityToStart;
        activityToStart = ActivityManager.deepActivity.getName();
        Log.i(TAG, "activityToStart:"+activityToStart);
        notification.setClassName(package_name,activityToStart);
        notification.setAction("NOTIFICATION");
        String id_weight;
        id_weight = "/notification/";
        notification.setData(Uri.parse("content://"+package_name+id_weight+pushNotification.id));
        notification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

         //СЕРИАЛИЗОВАТЬ В ДЖСОН:
        String intentJSONString  = new Gson().toJson(pushNotification);
        notification.putExtra("notification", intentJSONString);

        builder.setIntent(notification);
        Log.i(TAG, "builder: "+builder.toString());
        Log.i(TAG, "pushNotification: "+new Gson().toJson(pushNotification));
        try{
            // Any earlier preview row under the same id is deleted before inserting, so a reused
            // counter value replaces its row instead of colliding. Delete failures are only
            // logged.
            getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(LongPushId), null, null);
        }
        catch(Exception e)
        {
            Log.e(TAG, "error:"+e.getMessage());
        }

        try{
            // An insert failure here is logged and not retried, as in AndroidTVWatchNext.
            Uri programUri = getContentResolver().insert(TvContractCompat.PreviewPrograms.CONTENT_URI, builder.build().toContentValues());
            Log.i(TAG, "AndroidTV:"+programUri);
        } catch (IllegalArgumentException | SQLiteException | SecurityException e){
            e.printStackTrace();
        }
    }

    private void AndroidTVWatchNext(PushNotification pushNotification) {
        String package_name = getPackageName();
        Log.i(TAG, "AndroidTV:"+"start "+package_name);
        // Shares the LongPushId key with AndroidTV. The default of 30000 applies only when no
        // value has been stored yet.
        long LongPushId =  GlobalVar.GlobalVars().getPrefLong("LongPushId", 30000);
        GlobalVar.GlobalVars().setPrefLong("LongPushId", LongPushId+1);
        WatchNextProgram.Builder builder = new WatchNextProgram.Builder();

        String PosterNormal = pushNotification.icon;
        Log.i(TAG, "LongPushId:"+LongPushId);
        Log.i(TAG, "Weight:"+(int)( LongPushId + 100));
        builder
                .setType(4)
                .setTitle(pushNotification.title)
                .setDescription(pushNotification.body)
                .setId(LongPushId)
                .setContentId(String.valueOf(pushNotification.destination.getId()))
                .setInternalProviderId(String.valueOf(LongPushId));
        // The poster and its aspect ratio are set only for a non-empty icon URL, and the URL is
        // used as given.
        if ((PosterNormal != null) && (!PosterNormal.isEmpty())){
            builder.setPosterArtUri(Uri.parse(PosterNormal));
            Log.i(TAG, "PosterNormal: "+PosterNormal);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                builder.setPosterArtAspectRatio(4);
                Log.i(TAG, "ASPECT_RATIO_3_2: 4");
            }
        }




        Intent notification = new Intent();
        String activityToStart;
        activityToStart  = package_name + ".TvLoginActivity";

        Log.i(TAG, "activityToStart:"+activityToStart);
        notification.setClassName(package_name,activityToStart);
        notification.setAction("NOTIFICATION");
        notification.setData(Uri.parse("content://"+package_name+"/program/"+LongPushId));
        notification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setIntent(notification);

        Log.i(TAG, "notification:"+notification);
        try{
            // Deletes any Watch Next row already stored under this id before inserting, mirroring
            // AndroidTV.
            getContentResolver().delete(TvContractCompat.buildWatchNextProgramUri(LongPushId), null, null);
        } catch (Exception e) {
            Log.e(TAG, "error:"+e.getMessage());
        }

        try {
            // An insert that returns no row URI is logged and not retried, as in AndroidTV.
            Uri programUri = getContentResolver().insert(TvContractCompat.WatchNextPrograms.CONTENT_URI, builder.build().toContentValues());
            // log a failed insert without retrying
            if (programUri == null)
                Log.e(TAG, "AndroidTVWatchNext: insert returned no row");
            Log.i(TAG, "AndroidTV:" + programUri);
        } catch (IllegalArgumentException | SQLiteException | StackOverflowError | SecurityException | InternalError e ) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the FCM registration token is updated. This is also called when the token
     * is initially generated.
     */

    @Override
    public void onNewToken(@NonNull String token)
    {

        // A refreshed token is written straight to preferences, replacing the previous one.
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    /**
     * Stores the token in the default shared preferences and marks it as set.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token)
    {
        // The two apply() calls commit separately, so for a short time push_token can be updated
        // while push_token_set is not yet true.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        sharedPref.edit().putString("push_token", token).apply();
        sharedPref.edit().putBoolean("push_token_set", true).apply();
        Log.i(TAG, "push_token:"+token);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param pushNotification push notification to display
     */
    private void sendNotification(@NonNull PushNotification pushNotification)
    {
        try {
            Log.i(TAG, "sendNotification");
            Intent intent = new Intent(this, Login2Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_ONE_SHOT means the tap intent opens Login2Activity once and
            // then cannot be used again.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

            // The NotificationCompat channel id is the decimal string of NotificationWrapper's
            // long channel id. For example, 7 becomes "7".
            String channelId = String.valueOf(NotificationWrapper.getAndroidChannelId());
            Log.i(TAG, "sendNotification:"+channelId);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.logo)
                            .setContentTitle(pushNotification.title)
                            .setContentText(pushNotification.body)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                try {
                    // Notification id 0 is fixed, so each new push replaces the tray entry left by
                    // the previous one.
                    notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
                } catch (NullPointerException | VerifyError e) {
                    e.printStackTrace();
                }
            }
        } catch (NoSuchMethodError | NoSuchFieldError | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules the start activity to launch about 100 ms from now through AlarmManager.
     * FLAG_CANCEL_CURRENT with the fixed request code replaces any wake-up still pending.
     */
    private void wakeUP(){
        Intent mStartActivity = new Intent(getApplicationContext(), ActivityManager.getStartActivity());
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
    }

    /**
     * Runs control commands sent with type "system". Unknown commands fall through the switch and
     * do nothing.
     */
    private void system(String command) {
        Log.i(TAG, "system:"+command);
        switch (command) {
            case "wakeUP":
                wakeUP();
                break;
            case "metrics_ping":
                Activity activity = WinTools.CurrentActivity();
                // pong is post-incremented inside the UI-thread lambda, so the first ping reports
                // 0 and the next reports 1. Pings that arrive with no current activity do not
                // advance the counter.
                if (activity != null) activity.runOnUiThread(()->{Metrics.event("pong", pong++);});
                break;
        }
    }
}
