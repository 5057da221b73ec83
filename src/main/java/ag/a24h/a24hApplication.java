/*
 * Process-wide application object: onCreate stores a static self reference, hands the context to
 * GlobalVar and WinTools, then starts analytics, streams, TV channels, messaging topics, partners,
 * fonts, optional audio and SDK, and a background cache cleanup. Groups of initialisers sit in
 * try/catch blocks for selected errors, so such a failure is logged and startup goes on; other
 * steps run unguarded. The class also restarts the app into ActivityManager.startActivity, exposes
 * orientation as LiveData, and gives subclasses overridable hooks.
 */
package ag.a24h;

import ag.a24h.api.Device;
import ag.a24h.api.Partner;
import ag.a24h.common.EventsActivity;
import ag.a24h.system.BillingWrapper;
import ag.a24h.system.MediaState;
import ag.common.system.Audio;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.VideoMods;
import ag.common.tools.WinTools;
import ag.common.wrapper.AndroidTVWrapper;
import ag.common.wrapper.FirebaseWrapper;
import ag.common.wrapper.GMSWrapper;
import ag.common.wrapper.MessagingWrapper;
import ag.common.wrapper.PropertyWrapper;
import ag.common.wrapper.SentryWrapper;
import ag.counters.Metrics;
import ag.counters.TNSCounter;
import ag.counters.YandexWrapper;
import ag.system.ActivityManager;
import ag.system.CacheManager;
import ag.system.CalligraphyManger;
import ag.system.MemoryChecker;
import ag.system.TryMe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.multidex.MultiDexApplication;

import com.google.gson.Gson;

import java.io.File;

import ru.welsavia.channelone.tv1player.ValvoroSDK;

public class a24hApplication extends MultiDexApplication {
    protected static final String TAG = a24hApplication.class.getSimpleName();
    public static boolean isStart = false;
    /**
     * When true, restartApplication logs out before relaunching.
     */
    public static boolean logOutOnExit = false;

    protected MutableLiveData<Integer> orientation = new MutableLiveData<>();

    /**
     * Set at the start of onCreate; null until then.
     */
    private static a24hApplication self;
    /**
     * Static count of onTerminate calls, sent with the "terminate" event before it is incremented.
     */
    private static int finishCount = 0;

    public static a24hApplication getSelf() {
        return self;
    }

    /**
     * Logs out if requested and resets the metrics page to "start". After 500 ms it starts the
     * start activity with NEW_TASK, CLEAR_TOP and CLEAR_TASK, replacing the whole task.
     */
    public void restartApplication() {
        Log.i(TAG, "restartApplication: "+ ActivityManager.startActivity);
        if (logOutOnExit) {
            PropertyWrapper.logout();
        }
        Metrics.pageIndex("start");
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(getApplicationContext(), ActivityManager.startActivity);
            // Required because the activity is started from the application context, not from an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getApplicationContext().startActivity(intent);
        }, 500);
    }

    public static a24hApplication getApplication() {
        return self;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before any initialiser runs, so getSelf works while init is in progress.
        self = this;
        try {
            GlobalVar.GlobalVars().setApp(this);
            WinTools.setContext(this);
            Log.i(TAG, "GMS:" + GMSWrapper.gmsServer());
            SentryWrapper.property();

            Login2Activity.bFirstStart = true;
            FirebaseWrapper.initFireBase();
            Metrics.pageIndex("start");
        } catch (NullPointerException | ClassCircularityError | NoSuchFieldError | NoSuchMethodError | ArrayIndexOutOfBoundsException | Resources.NotFoundException | NoClassDefFoundError t) {
            t.printStackTrace();
        } catch (LinkageError le) {
            le.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        PropertyWrapper.init();
        TryMe.init();
        initStreams();

        Log.i(TAG, "brand:" + Build.MANUFACTURER + " MODEL:" + Build.MODEL);
        MemoryChecker.freeMemory(false);
        // The WildRed and SberValue vendors skip Android TV channels and messaging topics.
        if (!Vendor.isWildRed() && !Vendor.isSberValue()){
            AndroidTVWrapper.initChannels();
            AndroidTVWrapper.initTVChannels();
            MessagingWrapper.initTopics();
        }
        Log.i(TAG, "init_Topics");

        try {
            MediaState.init();

            // A null getResources() also starts the counter; the short-circuit keeps getBoolean
            // from being called on null.
            if (getResources() == null || getResources().getBoolean(R.bool.use_tns_counter)){
                TNSCounter.init();
            }
        } catch (NullPointerException | ClassCircularityError | NoSuchFieldError ne) {
            ne.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "APP_INIT");
        if (!Vendor.isWildRed()) {
            YandexWrapper.initYandex(this);
        }

        initPartners();
        Log.i(TAG, "PARTNER_INIT");

        Metrics.exist();
        FirebaseWrapper.initProperty();

        initCalligraphyInterceptor();

        // The audio system probe runs on its own thread so onCreate does not wait for it.
        if (getResources().getBoolean(R.bool.use_audio)) new Thread(Audio::getAudioSystem).start();


        if (getResources().getBoolean(R.bool.use_valvoro)) {
            try {
                ValvoroSDK.init(this);
            } catch (RuntimeException | NoClassDefFoundError | NoSuchFieldError | NoSuchMethodError e) {
                // Init failures of this SDK are sent to Sentry as well as logged.
                SentryWrapper.capture(e);
                e.printStackTrace();
            }
        }


        // Cache cleanup runs off the main thread.
        new Thread(this::clearCache).start();

        if (getResources().getBoolean(R.bool.use_google_play)) {
            Log.i(TAG, "BillingWrapper isConnected:" + BillingWrapper.instance().isConnected() );
        }
    }

    /**
     * Gives CacheManager the cache directory path; a NoSuchFieldError is logged and ignored.
     */
    protected void clearCache() {
        try {
            File cache = getCacheDir();
            Log.i(TAG, "clearCache:" + cache.getAbsolutePath());

            CacheManager.cacheDir(cache.getPath());
        } catch (NoSuchFieldError s) {
            s.printStackTrace();
        }
    }

    public static void initCalligraphyInterceptor() {
        Log.i(TAG, "initCalligraphyInterceptor");
        initCalligraphyInterceptor(0);
    }

    /**
     * At most three attempts (count 0, 1 and 2). A retry happens only when creating the thread
     * throws OutOfMemoryError; errors caught inside the thread are not retried, and "ok" is logged
     * even then.
     */
    protected static void initCalligraphyInterceptor(int count) {
        if (count < 3) {
            try {
                new Thread(() -> {
                    try {
                        Context context = WinTools.getContext();
                        // With no context set, font init is skipped silently.
                        if (context != null) {
                            CalligraphyManger.init(context);
                        }
                    } catch (OutOfMemoryError | ArithmeticException e) {
                        e.printStackTrace();
                        MemoryChecker.freeMemory();
                    } catch (IncompatibleClassChangeError | ClassCircularityError | NullPointerException d) {
                        d.printStackTrace();
                    }

                    Log.i(TAG, "CalligraphyManger.init ok");

                }).start();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // retry a few times after a short delay when the thread could not be created
                new Handler().postDelayed(() -> initCalligraphyInterceptor(count + 1), 500);
            }
        }
    }


    /**
     * Overridable hook; the base version passes 1 and VideoMods.HLS.
     */
    protected void initStreams() {
        PropertyWrapper.initStreams(1, VideoMods.HLS);
    }

    protected void initPartners() {
        Partner.init();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Metrics.event("terminate", finishCount);
        finishCount++;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        MemoryChecker.freeMemory();
    }

    public void applicationLogout() {
        PropertyWrapper.logout();
    }

    public void exit() {
        System.exit(0);
    }


    /**
     * Logs the device as JSON. show_preview is set to true only if it was never set, so a stored
     * false is kept.
     */
    public void newDevice(Device dev) {
        Log.i(TAG, "device: " + new Gson().toJson(dev));
        if (!GlobalVar.GlobalVars().isSetPrefBoolean("show_preview")) {
            GlobalVar.GlobalVars().setPrefBoolean("show_preview", true);
        }
    }

    /**
     * Assumes the current activity is an EventsActivity; any other type makes the cast throw
     * ClassCastException. The null check comes first, so a null activity returns false.
     */
    public static boolean isActive() {
        Activity activity = WinTools.CurrentActivity();
        return activity != null && !activity.isDestroyed() && !activity.isFinishing() &&
                !((EventsActivity)activity).isFinish();
    }


    public boolean isTable(){
        return getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Empty hooks for subclasses to override.
     */
    public void updateApplication(){};

    public void updateLocale(){};
    public void onExitApp(){};
    public void restart(){};

    public MutableLiveData<Integer> getOrientation() {
        return orientation;
    }
    /**
     * LiveData.setValue must be called on the main thread.
     */
    public void setOrientation(int orient) {
        orientation.setValue(orient);
    }
    /**
     * Plain negation of the isTablet resource, the same flag isTable reads.
     */
    public boolean isPhone(){
        return ! getResources().getBoolean(R.bool.isTablet);

    }
}
