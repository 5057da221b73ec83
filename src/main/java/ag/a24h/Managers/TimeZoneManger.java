package ag.a24h.Managers;

import ag.a24h.api.Users;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.TimeZoneDialog;
import ag.common.tools.WinTools;

import android.util.Log;

import java.util.TimeZone;

/**
 * The start-up check that the device time zone agrees with the account's: when it does not, the
 * TimeZoneDialog lets the user fix one or the other before start-up goes on.
 */
public class TimeZoneManger extends Manager {
    private static final String TAG = TimeZoneManger.class.getSimpleName();

    /**
     * Returns true when the dialog was opened; next then runs once it is closed. Returns false when
     * the zones agree (same id, or the account offset equals the device's standard offset) or there
     * is nothing to compare, and the caller goes on at once.
     */
    public static boolean checkTime(final Runnable next) {
        Users user = Users.user;
        EventsHandler handler = WinTools.getActivity();
        if (user == null || user.timezone == null || user.timezone.isEmpty() || handler == null)
            return false;
        TimeZone device = TimeZone.getDefault();
        if (user.timezone.equals(device.getID()) || user.timezone_utcoffset == device.getRawOffset() / 1000)
            return false;
        Log.i(TAG, "time zone differs: user " + user.timezone + " device " + device.getID());
        TimeZoneDialog dialog = new TimeZoneDialog(handler);
        dialog.setOnDismissListener(d -> {
            if (next != null)
                next.run();
        });
        dialog.show();
        return true;
    }
}
