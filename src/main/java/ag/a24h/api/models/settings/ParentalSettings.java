/*
 * Holds the device's parental-control flags and unlock duration as Gson maps them into
 * Device.device.parentalSettings, and wraps them in static getters and setters. Most accessors
 * create an empty instance when the device has none, so absent settings read as false or 0. Each
 * setter changes one field, and save then PATCHes the whole object to users/self/devices/<id>. On
 * success, save replaces the local copy with the server's response before running the callback. A
 * static access flag records whether the PIN was entered, and setPassword uses it to decide
 * whether to check the current PIN before opening the PIN-change dialog.
 */
package ag.a24h.api.models.settings;

import ag.a24h.Managers.ParentControl;
import ag.a24h._leanback.dialog.PasswordDialog;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.counters.Metrics;

import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class ParentalSettings extends DataObject {
    protected static final String TAG = ParentalSettings.class.getSimpleName();

    /**
     * Set true after a successful PIN check in setPassword; nothing here sets it back to false.
     */
    private static boolean access = false;

    public static boolean access() {
        return access;
    }

    public static void setAccess(boolean access) {
        ParentalSettings.access = access;
    }

    /**
     * Maps a key to its flag: "ageAccess" reads channel, "ageAccessCinema" reads vod and
     * "ageAccessProgram" reads program. Unknown keys give false.
     */
    public static boolean get(String key) {

        Log.i(TAG, "get: " + key);

        boolean value = false;

        switch (key) {
            case "payAccess":
                value = payAccess();
                break;
            case "ageAccess":
                value = ageAgeAccess();
                break;
            case "ageAccessCinema":
                value = ageAccessCinema();
                break;
            case "profileAccess":
                value = profileAccess();
                break;
            case "ageAccessProgram":
                value = programAccess();
                break;
        }

        Log.i(TAG, "get: " + key + " value: " + value);

        return value;
    }

    // PROFILE

    public static boolean profileAccess() {
        // With no device, false is returned and no settings object is created.
        if (Device.device != null) {
            if (Device.device.parentalSettings == null)
                Device.device.parentalSettings = new ParentalSettings();

            return Device.device.parentalSettings.profile;
        }
        return false;
    }

    // PROGRAMS

    public static boolean checkProgramAccess() {
        // Needs both the program flag and the AgeTime unlock window to have passed.
        return programAccess() && AgeTime.ageTimeAccess();
    }

    public static boolean programAccess() {
        if (Device.device != null) {
            if (Device.device.parentalSettings == null)
                Device.device.parentalSettings = new ParentalSettings();

            return Device.device.parentalSettings.program;
        }
        return false;
    }

    /**
     * Only changes and saves when a device exists; otherwise the runnable is not run.
     */
    public static void programAccess(boolean value, Runnable runnable) {
        if (Device.device != null) {
            if (Device.device.parentalSettings == null)
                Device.device.parentalSettings = new ParentalSettings();

            Device.device.parentalSettings.program = value;
            Device.device.parentalSettings.save(runnable);
        }
    }

    // PROFILE

    public static void profileAccess(boolean value, Runnable runnable) {
        if (Device.device != null) {
            if (Device.device.parentalSettings == null)
                Device.device.parentalSettings = new ParentalSettings();

            Device.device.parentalSettings.profile = value;
            Device.device.parentalSettings.save(runnable);
        }
    }
    // DURATION

    public static int duration() {
        if (Device.device != null) {
            if (Device.device.parentalSettings == null)
                Device.device.parentalSettings = new ParentalSettings();

            // Minutes, matched against AgeTime options by AgeTime.current and isSelect.
            return Device.device.parentalSettings.duration;
        }
        return 0;
    }

    public static void duration(int duration, Runnable runnable) {
        if (Device.device != null) {
            if (Device.device.parentalSettings == null)
                Device.device.parentalSettings = new ParentalSettings();

            Device.device.parentalSettings.duration = duration;
            Device.device.parentalSettings.save(runnable);
        }
    }

    /**
     * True when any of the five flags is set; unlike the getters, it never creates an empty
     * settings object.
     */
    public static boolean isOn () {
        return Device.device != null && Device.device.parentalSettings != null &&
                (Device.device.parentalSettings.pay ||
                        Device.device.parentalSettings.program ||
                        Device.device.parentalSettings.vod ||
                        Device.device.parentalSettings.profile ||
                        Device.device.parentalSettings.channel);
    }

    public static boolean ageAccessCinema() {
        if (Device.device != null) {
            if (Device.device.parentalSettings == null)
                Device.device.parentalSettings = new ParentalSettings();

            return Device.device.parentalSettings.vod;
        }
        return false;
    }

    public static void ageAccessCinema(boolean value, Runnable runnable) {
        if (Device.device != null) {
            if (Device.device.parentalSettings == null)
                Device.device.parentalSettings = new ParentalSettings();

            Device.device.parentalSettings.vod = value;
            Device.device.parentalSettings.save(runnable);
        }
    }

    public static boolean payAccess() {
        if (Device.device != null) {
            if (Device.device.parentalSettings == null) {
                Device.device.parentalSettings = new ParentalSettings();
            }

            return Device.device.parentalSettings.pay;
        }
        return false;
    }

    public static void payAccess(boolean value, Runnable runnable) {
        if (Device.device != null) {
            if (Device.device.parentalSettings == null) {
                Device.device.parentalSettings = new ParentalSettings();
            }
            Device.device.parentalSettings.pay = value;
            Device.device.parentalSettings.save(runnable);
        }
    }

    public static boolean checkAgeAccessCinema() { return ageAccessCinema() && AgeTime.ageTimeAccess(); }

    public static boolean checkAgeAgeAccess() {
        return ageAgeAccess() && AgeTime.ageTimeAccess();
    }

    /**
     * Unlike the other getters, this never creates an empty settings object; a missing one reads
     * as false.
     */
    public static boolean ageAgeAccess() {
        if (Device.device != null && Device.device.parentalSettings != null) {
            return Device.device.parentalSettings.channel;
        }
        return false;
    }

    public static void ageAgeAccess(boolean value, Runnable runnable) {
        // With no settings object, nothing is changed or saved and the runnable is not run.
        if (Device.device != null && Device.device.parentalSettings != null) {

            Device.device.parentalSettings.channel = value;
            Device.device.parentalSettings.save(runnable);
        }
    }


    /**
     * Read for the "ageAccess" key and by AgeTime.notAccess.
     */
    @SerializedName("channel")
    public boolean channel;
    @SerializedName("vod")
    public boolean vod;
    @SerializedName("pay")
    public boolean pay;
    @SerializedName("program")
    public boolean program;
    @SerializedName("profile")
    public boolean profile;
    /**
     * Unlock window length in minutes.
     */
    @SerializedName("duration")
    public int duration;

    /**
     * Sends all flags together under the "parental_settings" key. Without a device nothing is sent
     * and the callback is not run.
     */
    public void save(Runnable runnable) {

        if (Device.device != null) {
            HashMap<String, ParentalSettings> map = new HashMap<>();
            map.put("parental_settings", this);
            DataSource.patch(new String[]{"users", "self", "devices", Device.device.id},
                    new ResponseObject.LoaderAll() {
                        @Override
                        public void onLoad(String res) {
                            Gson gson = new Gson();
                            Device responseObject = gson.fromJson(res, Device.class);
                            // After success the live settings are the response's object, not the
                            // instance save was called on.
                            Device.device.parentalSettings = responseObject.parentalSettings;
                            if (runnable != null) runnable.run();
                        }

                        @Override
                        public void onError(int code, Message error) {
                        }
                    }, map);
        }
    }

    public static void setPassword(final Runnable runnable) {

        // Captured before any dialog so both outcomes of the PIN change can return Metrics to this
        // page.
        final String page = Metrics.getCurrentPage();

        // A PIN check is needed only when this process has not unlocked yet and Users.set() is
        // true; cancelling it runs the runnable without opening the change dialog.
        if (! access() && Users.set()) {
            Log.i(TAG, "parentControlCheckSettings");
            ParentControl.parentControlCheckSettings(new ParentControlCallback() {
                @Override
                public void success() {
                    ParentalSettings.setAccess(true);
                    // Posted to the calling thread's looper, so the change dialog opens only after
                    // this callback has returned.
                    new Handler().postDelayed(() -> setChangePassword(page, runnable), 10);
                }

                @Override
                public void cancel() {
                    runnable.run();
                }
            });
        } else {
            Log.i(TAG, "setChangePassword");
            new Handler().postDelayed(() -> setChangePassword(page, runnable), 10);
        }
    }

    /**
     * Success and cancel are handled alike: the metrics page is restored and the runnable runs.
     */
    protected static void setChangePassword(final String page, final Runnable runnable) {

        Log.i(TAG, "changePassword:");
        PasswordDialog.changePinCode( new ParentControlCallback() {
            @Override
            public void success() {
                Metrics.back(page);
                runnable.run();
            }

            @Override
            public void cancel() {
                Metrics.back(page);
                runnable.run();
            }
        });
    }
}
