/*
 * Shows a received push notification full-screen, with its title, body and icon, plus a vertical
 * list of actions, and closes itself after a configured number of seconds. show(PushNotification)
 * starts the auto-hide timer, opens the dialog, then fills the views and builds the action list. A
 * click on an action item cancels the dialog, schedules a reminder broadcast, or runs the
 * notification's destination in the activity's message fragment. The closeHandler field is shared
 * by show, the autoHide runnable and dismiss, so a dialog that closes early removes its pending
 * timer.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.PushNotification;
import ag.a24h.api.platform.Configuration;
import ag.a24h.common.EventsFrame;
import ag.a24h.common.EventsHandler;
import ag.a24h.holders.SelectHolder;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListVertical;
import ag.counters.Metrics;
import ag.service.AutoStartReceiver;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

public class NotificationDialog extends EventDialog {
    private static final String TAG = NotificationDialog.class.getSimpleName();

    private ListVertical listVertical;
    private ApiViewAdapter mApiViewAdapter;
    private PushNotification pushNotification;
    private static int notification_count =0;

    public static int getNotification_count() {
        return notification_count;
    }

    public NotificationDialog (EventsHandler handler) {
        super(handler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_notification);
        Window window = getWindow();
        if ( window != null ) {
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }
        listVertical = findViewById(R.id.listView);
        LinearLayoutManager layoutManager = new LinearLayoutManager( getContext());
        listVertical.setLayoutManager( layoutManager);
    }

    /**
     * Clears closeHandler before cancel(), so the dismiss triggered by cancelling finds nothing
     * left to remove.
     */
    protected Runnable autoHide = () ->{
        closeHandler = null;
        Metrics.event("auto_hide", 0L);
        cancel();
    };

    public void show( PushNotification pushNotification) {


        // Each show gets a fresh handler. The configured time is in seconds, so a value of 10
        // posts autoHide after 10000 ms.
        closeHandler = new Handler();
        // нотификация висит на экране заданное в конфигурации время, потом скрываем
        Log.i(TAG, "auto_hide: "+Configuration.getPushOnDisplayTime());
        closeHandler.postDelayed(autoHide, Configuration.getPushOnDisplayTime()*1000L );
        // The content view and list are set up in onCreate, which first runs during this call. All
        // findViewById lookups below must therefore come after it. pushNotification is stored
        // before loadImage and actions read it.
        super.show();
        this.pushNotification = pushNotification;

        // Records the page that the action handlers check before logging their own events.
        Metrics.page( "notification_show", pushNotification.id);

        loadImage();

        if ( findViewById(R.id.name) != null && pushNotification.title != null ) {
            ((TextView) findViewById(R.id.name)).setText(pushNotification.title);
        }
        if ( findViewById(R.id.description) != null && pushNotification.body != null ) {
            ((TextView) findViewById(R.id.description)).setText(pushNotification.body);
        }
        actions();
    }

    /**
     * With no icon URL, the bundled logo is shown centred. Otherwise Picasso loads the URL into
     * the view without blocking. An IllegalArgumentException from the load is printed instead of
     * aborting show.
     */
    private void loadImage () {
        try {
            ImageView view = findViewById(R.id.preview);
            if (view == null) {
                return;
            }
            if ( (pushNotification == null) || (pushNotification.icon == null) || pushNotification.icon.isEmpty() ) {
                view.setImageDrawable( getContext().getResources().getDrawable( R.drawable.logo_dark_bg));
                view.setScaleType( ImageView.ScaleType.CENTER);
            } else {
                Picasso.get().load(pushNotification.icon).into(view);
            }
        } catch (java.lang.IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules a one-shot broadcast to AutoStartReceiver, carrying the notification as JSON,
     * after the remind_min resource's minutes. For example, 15 gives 900000 ms. Nothing is
     * scheduled when no activity is current.
     */
    protected void remind() {
        Activity activity = WinTools.CurrentActivity();
        if ( activity == null) {
            return;
        }
        Intent intent = new Intent(activity, AutoStartReceiver.class);

        intent.setAction("NOTIFICATION");

        // The notification id in the data URI makes intents for different notifications differ, so
        // they get separate PendingIntents even though the request code is always 0.
        Uri data = Uri.parse("content://" + WinTools.getContext().getPackageName() + "/notification/" + pushNotification.getId());
        intent.setData(data);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Log.i(TAG, "notification:" + new Gson().toJson(pushNotification));
        intent.putExtra("notification", new Gson().toJson(pushNotification));

        AlarmManager am = (AlarmManager) activity.getSystemService( Context.ALARM_SERVICE);

        PendingIntent pi = PendingIntent.getBroadcast( WinTools.CurrentActivity(), 0, intent, PendingIntent.FLAG_IMMUTABLE );

        int minutes = getContext().getResources().getInteger(R.integer.remind_min);

        am.set( AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (minutes * 60 * 1000L), pi);

    }

    private void actions() {
        // Labels come from a resource array, and the notification's own action text, if any,
        // replaces the first label. The click handler below compares each item's id with 0, 1 and
        // the last index.
        String[] strings = getContext().getResources().getStringArray(R.array.notification_action);
        if ( pushNotification.action != null ) {
            strings[0] = pushNotification.action;
        }
        Name[] dataSet = Name.fromStrings( strings);

        // On a repeated show the existing adapter only gets the new labels. Its click handler
        // stays the one built the first time.
        if ( mApiViewAdapter != null) {
            mApiViewAdapter.setDataSet( dataSet);
            return;
        }
        mApiViewAdapter = new ApiViewAdapter<>(dataSet, ( view, object, type) -> {
            // Focus changes reach the same callback and are ignored here.
            if ( type != FocusType.click ) return;
            if ( object.getId() == dataSet.length-1) {
                // Events are logged only while the metrics page is still this notification, not a
                // page opened on top of it.
                if ( "notification_show".equals( Metrics.getCurrentPage()) ) {
                    Metrics.event("cancel", pushNotification.id);
                }
                // скрыть нотификацию
                cancel();
            }
            if ( object.getId() == 1 ) {
                // запланировать показ нотификации
                if ( "notification_show".equals( Metrics.getCurrentPage()) ) {
                    Metrics.event("remind", pushNotification.id);
                }
                remind();
                cancel();
            }
            if ( object.getId() == 0 ) {
                // Выполнить действие
                if ( "notification_show".equals( Metrics.getCurrentPage()) ) {
                    Metrics.event("run", pushNotification.id);
                }
                run();
                // Uses dismiss rather than cancel after running the destination.
                dismiss();
            }
        }, SelectHolder.class, dataSet[0].getId(), true );

        if (listVertical != null) listVertical.setAdapter( mApiViewAdapter);

    }

    private Handler closeHandler = new Handler();
    @Override
    public void dismiss() {
        if ( closeHandler != null) {
            closeHandler.removeCallbacks(autoHide);
        }
        closeHandler = null;
        super.dismiss();
    }

    private void run() {
        // Runs only when the host activity is a FragmentActivity. The message fragment found
        // there, possibly null, is handed to the notification's destination.
        if ( activity instanceof FragmentActivity) {
            EventsFrame eventsFrame = (EventsFrame) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.messageFragment);
            pushNotification.destination.run(eventsFrame);
        }
    }

}
