/*
 * Compares the device's default time zone with the zone stored on Users.user and offers ways to
 * bring them into line. onCreate records a metrics page with the device raw offset in seconds,
 * builds the full-screen layout, calls showTime and then fills the action list. showTime writes
 * both zone names into the description. When the zone IDs match, or when the user's stored offset
 * equals the device raw offset in seconds, it posts timeZoneOk to close the dialog. Otherwise the
 * action with id 0 sends the device zone to the user profile, id 1 opens the system date settings,
 * and the last item cancels. A "restart" event runs showTime again. Events are recorded only while
 * the current metrics page equals key.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsHandler;
import ag.a24h.holders.SelectHolder;
import ag.a24h.widgets.VerticalList;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.TimeZone;

/**
 * Dialog to fix user timezone offset.
 */

public class TimeZoneDialog extends EventDialog {

    private final static String TAG = TimeZoneDialog.class.getSimpleName();
    /**
     * This is the metrics page name used by Metrics.page in onCreate and by every page check, so
     * setKey has to be called before the dialog is created to take effect.
     */
    private String key = "time_zone_dialog";
    /**
     * Static and shared by all instances; timeZoneOk sets it to false when a matching zone closes
     * the dialog.
     */
    private static boolean firstStart = true;

    private ApiViewAdapter<?> mApiViewAdapter;
    private VerticalList listVertical;
    private TimeZone timeZone;

    /**
     * Display dialog to fix user time zone offset.
     *
     * @param handler
     *            Event handler the dialog belongs to.
     */
    public TimeZoneDialog(final EventsHandler handler) {
        super(handler, R.style.full_screen_dialog);
    }

    public void setKey(final String key) {
        this.key = key;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        timeZone = TimeZone.getDefault();
        // getRawOffset is in milliseconds, so a UTC+3 device reports 10800000 / 1000 = 10800
        // seconds.
        Metrics.page(key, timeZone.getRawOffset() / 1000);
        // If a RuntimeException or OutOfMemoryError occurs while building the layout, the dialog
        // closes itself instead of propagating the error.
        try {
            this.setContentView(R.layout.dialog_time_zone);
            final Window winTools = this.getWindow();
            if (winTools != null) {
                winTools.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                winTools.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
            }
            listVertical = findViewById(R.id.listView);

            final LinearLayoutManager manager = new LinearLayoutManager(getContext());
            listVertical.setLayoutManager(manager);

            this.showTime();
            list();
        } catch (final RuntimeException | OutOfMemoryError e) {
            this.dismiss();
            e.printStackTrace();
        }
    }

    @Override
    public void cancel() {
        Metrics.event("cancel", 0L);
        super.cancel();
    }

    /**
     * Show device and user time zones on dialog.
     */
    private void showTime() {
        Log.i(TAG, "showTime");
        // The device default is read again on each call, so a "restart" event sees any zone
        // changed since creation.
        timeZone = TimeZone.getDefault();
        TextView tv = findViewById(R.id.name);
        tv.setText(getContext().getString(R.string.timezone_error_title));

        // Java's TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown
        // user zone is shown as GMT.
        final TimeZone timeZoneUser = TimeZone.getTimeZone(Users.user.timezone);

        // The format arguments are the device short name with "GMT" removed, the device long name,
        // and then the same two names for the user's zone.
        final Spanned text = Html.fromHtml(getContext().getString(
                R.string.timezone_error_description,
                removeGMT(this.timeZone.getDisplayName(false, TimeZone.SHORT)),
                this.timeZone.getDisplayName(),
                removeGMT(timeZoneUser.getDisplayName(false, TimeZone.SHORT)),
                timeZoneUser.getDisplayName()));
        tv = findViewById(R.id.description);
        tv.setText(text);

        Log.i(TAG, "user.timezone: " + Users.user.timezone);
        Log.i(TAG, "user.timezone_offset: " + Users.user.timezone_utcoffset);
        Log.i(TAG, "timeZone: " + timeZone.getID());
        Log.i(TAG, "timeZone Offset: " + timeZone.getRawOffset());
        // The IDs are compared first; the offset check compares seconds with the raw offset, which
        // does not include daylight saving. For example, a stored offset of 10800 matches a device
        // raw offset of 10800000 ms.
        if(Users.user.timezone.equals(timeZone.getID())) {
            Log.i(TAG, "timezone: fix");
            if(key.equals(Metrics.getCurrentPage())) {
                Metrics.event("fix_device_time", timeZone.getRawOffset()/1000);
            }
            // The close is posted 10 ms later on a Handler tied to the current thread's looper
            // instead of dismissing inside showTime.
            new Handler().postDelayed(TimeZoneDialog.this::timeZoneOk, 10);
        } else if(Users.user.timezone_utcoffset == (timeZone.getRawOffset()/1000)) {
            Log.i(TAG, "timezone offset: fix");
            if(key.equals(Metrics.getCurrentPage())) {
                Metrics.event("fix_device_time", timeZone.getRawOffset()/1000);
            }
            new Handler().postDelayed(TimeZoneDialog.this::timeZoneOk, 10);
        }
    }

    /**
     * This is the only place firstStart is cleared, and it runs only when showTime finds a match.
     */
    protected void timeZoneOk() {
        firstStart = false;
        dismiss();
    }

    /**
     * Refresh the shown time zones on the restart event.
     *  @param action
     *            event name
     * @param event
     *            event id
     * @param bundle
     *            additional parameters
     */
    @Override
    protected void onEvent(@NonNull String action, long event, Intent bundle) {
        super.onEvent(action, event, bundle);
        // Only "restart" is handled; it re-runs the zone comparison and can close the dialog if
        // the zones now agree.
        if("restart".equals(action))
            showTime();

    }

    /**
     * Remove a GMT word on l10n time zone name.
     *
     * @param timezone
     *            Name of time zone.
     *
     * @return Name of time zone without GMT word.
     */
    private String removeGMT(final String timezone) {
        // For example, "GMT+03:00" becomes "+03:00".
        return timezone.replace("GMT", "");
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private void list() {
        final Name[] menu = Name.fromStrings(getContext().getResources().getStringArray(R.array.timezone_error_action));

        // On later calls only the data is replaced; the adapter setup, the alert dismissal and the
        // focus request happen once, when the adapter is first created.
        if(mApiViewAdapter != null) mApiViewAdapter.setDataSet(menu);
        else {
            mApiViewAdapter = new ApiViewAdapter<>(menu, (view, item, type) -> {
                if(type != FocusType.click) return;

                // The id checks are separate if statements rather than else-if, so an item whose
                // id matches more than one of last, 1 and 0 triggers each matching action.
                if(item.getId() == (menu.length-1)) cancel();

                // Fix timezone manually
                if(item.getId() == 1) {
                    if(key.equals(Metrics.getCurrentPage())) {
                        Metrics.event("change_device");
                    }
                    showNetwork();
                }

                // Apply device time zone to the user
                if (item.getId() == 0) {
                    if(key.equals(Metrics.getCurrentPage())) {
                        Metrics.event("fix_time");
                    }
                    fixTime();
                }
            }, SelectHolder.class, menu[0].getId(), true);

            listVertical.setAdapter(mApiViewAdapter);
            try {
                // A global alert dialog that is still showing is closed once the list appears; an
                // IllegalArgumentException thrown while dismissing it is caught and logged.
                if (WinTools.getAlertDialog() != null && WinTools.getAlertDialog().isShowing()) {
                    WinTools.getAlertDialog().dismiss();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            listVertical.requestFocus();
        }
    }

    /**
     * Set user time zone to device value.
     *
     */
    private void fixTime() {
        // The update is skipped when there is no user; the dialog closes only when the server
        // update succeeds.
        if(Users.user != null) {
            // The zone sent is the device default last read by showTime.
            Users.user.timeZone(timeZone, new Users.UserLoad() {
                @Override
                public void onLoad(Users user) {
                    dismiss();
                }

                @Override
                public void onError(int code, Message message) {
                }
            });
        }
    }

    /**
     * Start system date and time settings.
     */
    private void showNetwork() {
        try {
            // Request code 0. Any exception, for example ActivityNotFoundException when no
            // settings screen handles the intent, is caught and logged, and the dialog stays open.
            final Intent myIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
            ((Activity)activity).startActivityForResult(myIntent, 0);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
