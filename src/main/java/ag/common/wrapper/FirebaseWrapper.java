/*
 * Keeps the process-wide Firebase handles (analytics, Crashlytics, remote config) in static fields
 * and sets them up in initFireBase, but only when the use_fire_base resource flag is on. That
 * method marks isInit, turns on collection, loads remote-config defaults, then fetches and
 * activates. Each time values are applied, it switches performance collection from the
 * "perf_disable" key. Most other methods check isInit or a null analytics handle, so calls made
 * before initialisation, or when it was skipped, do nothing. scheduleContent skips logging a live
 * item again when its id matches the item logged just before.
 */
package ag.common.wrapper;

import ag.a24h.R;
import ag.a24h.api.Device;
import ag.a24h.api.Users;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class FirebaseWrapper extends Wrapper {

    private static final String TAG = "FirebaseWrapper";

    /**
     * Stays null until initFireBase reaches FirebaseAnalytics.getInstance, and every logging
     * method here except scheduleContent checks it before use.
     */
    public static FirebaseAnalytics mFireBaseAnalytics;
    public static FirebaseCrashlytics firebaseCrashlytics;
    public static FirebaseRemoteConfig mFireBaseRemoteConfig;
    /**
     * Set right after FirebaseApp.initializeApp returns and before the rest of the setup, so it
     * stays true even if a later step throws into the catch blocks below.
     */
    public static boolean isInit = false;

    /**
     * The last live item that was actually logged; scheduleContent compares new items against its
     * string id so it sends each item only once in a row.
     */
    static private ScheduleContent lastScheduleContent = null;

    /**
     * Adds the SDK level and device model to every event; checks only that analytics exists, not
     * isInit.
     */
    static public void logEvent(String action) {
        if(mFireBaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("SDK", String.valueOf(Build.VERSION.SDK_INT));
            bundle.putString("MODEL", Build.MODEL);
            mFireBaseAnalytics.logEvent(action, bundle);
        }
    }

    public static FirebaseRemoteConfig getFireBaseRemoteConfig() {
        return mFireBaseRemoteConfig;
    }

    public static FirebaseAnalytics getFireBaseAnalytics() {
        return mFireBaseAnalytics;
    }

    /**
     * Creates the Crashlytics handle lazily on first use. Because recordException checks the field
     * and not this getter, exceptions are recorded only after something has called this method.
     */
    public static FirebaseCrashlytics getFirebaseCrashlytics() {
        if(firebaseCrashlytics == null) {
            firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        }
        return firebaseCrashlytics;
    }

    /**
     * Requires Users.user to be set, because its id and is_guest are read directly. Crashlytics
     * gets the user id as its user, while analytics gets the device unique id as its user id.
     */
    public static void initUser() {
        if(isInit) {
            FirebaseWrapper.getFirebaseCrashlytics().setUserId(String.valueOf(Users.user.id));
            FirebaseWrapper.getFirebaseCrashlytics().setCustomKey("device", Device.getUniqueID());
            if(mFireBaseAnalytics != null) {
                FirebaseWrapper.getFireBaseAnalytics().setUserProperty("Guest", Users.user.is_guest ? "yes" : "no");
                FirebaseWrapper.getFireBaseAnalytics().setUserId(Device.getUniqueID());
            }
        }
    }

    static public void recordException(Throwable ex) {
        if(firebaseCrashlytics != null) {
            FirebaseWrapper.getFirebaseCrashlytics().recordException(ex);
        }
    }

    /**
     * For the WildRed vendor it turns Crashlytics collection off and returns before isInit is set,
     * so every isInit-guarded method becomes a no-op.
     */
    public static void initFireBase(){
        if(Vendor.isWildRed()) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
            return;
        }
        if(WinTools.getContext().getResources().getBoolean(R.bool.use_fire_base)) {
            try {
                Log.i(TAG, "Init counter initFireBase");
                FirebaseApp.initializeApp(WinTools.getContext());
                isInit = true;

                FirebaseWrapper.getFirebaseCrashlytics().setCrashlyticsCollectionEnabled(true);

                mFireBaseAnalytics = FirebaseAnalytics.getInstance(WinTools.getContext());
                if(Vendor.isWildRed()) {
                    mFireBaseAnalytics.setAnalyticsCollectionEnabled(false);
                    FirebasePerformance.getInstance().setPerformanceCollectionEnabled(false);
                } else {
                    FirebasePerformance.getInstance().setPerformanceCollectionEnabled(true);
                    mFireBaseAnalytics.setAnalyticsCollectionEnabled(true);
                }
                mFireBaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                // Defaults come from the XML resource asynchronously; once applied, a true
                // "perf_disable" turns performance collection off, and a false one turns it on.
                mFireBaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
                        .addOnCompleteListener(task -> {
                            try {
                                if (task.isSuccessful()) {
                                    boolean perfDisable = FirebaseWrapper.getFireBaseRemoteConfig().getBoolean("perf_disable");

                                    Log.i(TAG, "perf_disable: " + perfDisable);
                                    FirebasePerformance.getInstance().setPerformanceCollectionEnabled(!perfDisable);
                                } else {
                                    Log.i(TAG, "perf_disable: " + "An error occurred while setting default parameters" + FirebaseWrapper.getFireBaseRemoteConfig().getBoolean("perf_disable"));
                                }
                            }
                            catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        });

                // The 60 * 60 = 3600-second argument lets a cached config younger than one hour be
                // reused. A failed fetch rethrows its exception so the chain fails; otherwise the
                // fetched values are activated.
                mFireBaseRemoteConfig.fetch(60 * 60)
                        .continueWithTask(task -> {
                            if (task.isSuccessful()) {
                                Log.i(TAG, ">perf_disable: " + "!fetch");
                            } else {
                                Exception e = task.getException();
                                if (e != null) {
                                    // Handle any errors
                                    throw e;
                                }
                            }
                            try {
                                return FirebaseWrapper.getFireBaseRemoteConfig().activate();
                            } catch (NoSuchMethodError e) {
                                Exception e2 = task.getException();
                                if (e2 != null) {
                                    // Handle any errors
                                    throw e2;
                                }
                            }
                            return null;
                        })
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                boolean perfDisable = FirebaseWrapper.getFireBaseRemoteConfig().getBoolean("perf_disable");

                                Log.i(TAG, "perf_disable: " + perfDisable);
                                FirebasePerformance.getInstance().setPerformanceCollectionEnabled(!perfDisable);
                            } else {
                                Log.i(TAG, ">perf_disable: " + "Handle errors");
                            }

                        });

                // Log current data
                for (Map.Entry<String, FirebaseRemoteConfigValue> entry : mFireBaseRemoteConfig.getAll().entrySet()) {
                    Log.i(TAG, "FirebaseRemoteConfig Key: " + entry.getKey() + " Value: " + entry.getValue().asString());
                }


                // Sets a 10 * 60 = 600-second minimum fetch interval. It is applied
                // asynchronously, after the explicit one-hour fetch above was already issued.
                FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(10 * 60)
                        .build();

                mFireBaseRemoteConfig.setConfigSettingsAsync(settings);

                Log.i(TAG, "fpr_session_max_duration_min: " + mFireBaseRemoteConfig.getValue("fpr_session_max_duration_min").asString());

                mFireBaseRemoteConfig.activate();

                // The task result is true when activation changed the active values, and false
                // when they were already current.
                mFireBaseRemoteConfig.fetchAndActivate()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                boolean updated = task.getResult();
                                Log.d(TAG, "Config params updated: " + updated);
                                // Log current data
                                Log.i(TAG, "OnCompleteListener fpr_session_max_duration_min: " + mFireBaseRemoteConfig.getValue("fpr_session_max_duration_min").asString());
                            }
                        });
            } catch (NullPointerException | NoClassDefFoundError | NoSuchFieldError
                    | NoSuchMethodError | ClassCircularityError | RejectedExecutionException
                    | IllegalStateException | ArrayIndexOutOfBoundsException | VerifyError e) {
                e.printStackTrace();
            } catch (LinkageError | ClassCastException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // Sits outside the try, so it runs even when setup threw. Device.getUniqueID is read
            // on a background thread and stored under "device_serial".
            new Thread(() -> {
                try {
                    String serial = Device.getUniqueID();
                    getFirebaseCrashlytics().setCustomKey("device_serial", serial);
                    Log.i(TAG, "FirebaseCrashlytics:" + serial);
                } catch (RuntimeException | NoSuchFieldError | NoSuchMethodError e) {
                    e.printStackTrace();
                }
            }).start();
        } else {
            Log.i(TAG, "initFireBase - NO");
        }
    }

    /**
     * Logs a SELECT_CONTENT event with the id and name, without checking isInit. Any Exception or
     * OutOfMemoryError raised while building or sending the event is printed and dropped.
     */
    public static void stat(long content_id, String content_name){
        try {
            final Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(content_id));
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, content_name);
            if(FirebaseWrapper.mFireBaseAnalytics != null) {
                FirebaseWrapper.mFireBaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets performance collection to true unconditionally, replacing whatever "perf_disable"
     * applied earlier.
     */
    public static void initProperty(){
        if(isInit) {
            try {
                FirebaseWrapper.getFirebaseCrashlytics().setCustomKey("device_serial", Device.getUniqueID());
                FirebasePerformance.getInstance().setPerformanceCollectionEnabled(true);
            } catch (NullPointerException | NoSuchFieldError | NoSuchMethodError | IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public static void setUserProperty(){
        if(isInit && mFireBaseAnalytics != null) {
            getFireBaseAnalytics().setUserProperty("userState", Users.user.getUserState());
        }
    }

    public static void logEvent(String s, Bundle bundle){
        if(isInit && mFireBaseAnalytics != null) {
            getFireBaseAnalytics().logEvent(s, bundle);
        }
    }

    /**
     * Example: when item "5" is logged and item "5" arrives next, the second is skipped; when "6"
     * arrives, it is logged and becomes the new last item. Items with no content are neither
     * logged nor stored, so they leave the stored item in place. A null argument ends in a
     * NullPointerException that the catch absorbs.
     */
    public static void scheduleContent(ScheduleContent scheduleContent){
        if(isInit) {
            try {
                if (FirebaseWrapper.lastScheduleContent != null && FirebaseWrapper.lastScheduleContent.content != null &&
                        FirebaseWrapper.lastScheduleContent.getStringId().equals(scheduleContent.getStringId())) {
                    // no send
                } else {
                    if(scheduleContent.content != null) {
                        FirebaseWrapper.lastScheduleContent = scheduleContent;

                        Bundle bundle = new Bundle();
                        bundle.putString("SDK", String.valueOf(Build.VERSION.SDK_INT));
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, FirebaseWrapper.lastScheduleContent.content.name);
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "live");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "content-" + FirebaseWrapper.lastScheduleContent.content.getStringId());
                        // Writes CONTENT_TYPE a second time, so the event carries the content name
                        // there instead of "live".
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, FirebaseWrapper.lastScheduleContent.content.name);
                        // Analytics is not null-checked here; a NullPointerException is absorbed
                        // by the catch below.
                        mFireBaseAnalytics.logEvent("view_item", bundle); // FirebaseAnalytics.Event.VIEW_ITEM
                    }
                }
            } catch (Exception e) {
                    e.printStackTrace();
            }
        }
    }
}
