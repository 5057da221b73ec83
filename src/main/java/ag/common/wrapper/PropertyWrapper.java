/*
 * Static helpers that hold process-wide app settings: the device name, server domains, price
 * formatting, the UI locale, first-run player and stream preferences, and logout or exit. Several
 * values are cached in static fields on first use and reused for the life of the process.
 * setLocale stores the raw language code, and getCurrentLanguage later maps it back through
 * key2Lang. initStreams seeds preferences per device, mostly only where no value is stored yet.
 * logout clears the stored credentials, may delete the device record on the server, and then
 * restarts the app or ends the process.
 */
package ag.common.wrapper;

import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Language;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.DeviceList;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.settings.DisplayFormat;
import ag.a24h.common.events.ActivityResult;
import ag.common.data.HTTPTransport;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.VideoMods;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.ActivityManager;
import ag.system.OnlineChecker;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.jaredrummler.android.device.DeviceName;
import com.mitv.patchwall.support.media.PatchWallUtils;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.Locale;

public class PropertyWrapper extends Wrapper {
    private static final String TAG = "PropertyWrapper";
    /**
     * Looked up on the first isTV call that has a context, then reused by every later call.
     */
    private static UiModeManager uiMode = null;
    /**
     * Stays null if the library lookup throws, so the next DeviceName call tries the lookup again.
     */
    static String deviceName = null;
    /**
     * When set, restartApp passes it as the Intent data URI, so the relaunched start activity
     * receives it.
     */
    public static String restartDeepLink = null;

    /**
     * Raw code exactly as passed to setLocale, not mapped; while it is null, getCurrentLanguage
     * falls back to the system locale.
     */
    private static String currentLocaleCode = null;

    /**
     * Built once by getUserAgent and never rebuilt, so every request in the process reuses the
     * first value.
     */
    protected static String userAgent = null;

    /**
     * Returns "" rather than null when the lookup failed, so callers such as initStreams can call
     * equals on the result directly.
     */
    public static String DeviceName() {
        if (deviceName == null) {
            try {
                deviceName = com.jaredrummler.android.device.DeviceName.getDeviceName();
                Log.i(TAG, "DeviceName: " + deviceName);
            } catch (NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError | ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        if (deviceName == null) return "";
        return deviceName;
    }

    /**
     * A nonempty static_url from the server wins; otherwise the bundled default resource is used.
     * mediaDomain follows the same rule with media_url.
     */
    public static String staticDomain() {
        if (Users.network != null && Users.network.static_url != null && !Users.network.static_url.isEmpty()) {
            return Users.network.static_url;
        }
        return WinTools.getContext().getString(R.string.static_domain_default);
    }

    public static String mediaDomain() {
        if (Users.network != null && Users.network.media_url != null && !Users.network.media_url.isEmpty()) {
            return Users.network.media_url;
        }
        return WinTools.getContext().getString(R.string.media_domain_default);
    }

    /**
     * Fills the template's placeholders, e.g. a format "{symbol}{amount}" with amount "5.00" and
     * symbol "X" gives "X5.00"; a placeholder missing from the template is simply not inserted.
     */
    public static String amount(float value) {
        String format = WinTools.getContext().getString(R.string.format);
        String amount = WinTools.getContext().getString(R.string.amount, value);
        String currency = WinTools.getContext().getString(R.string.currency);
        if (Users.network != null && Users.network.currency != null) {
            // The network currency is the base, and the current provider's currency replaces it
            // when one is set.
            Users.Currency c = Users.network.currency;

            if (Users.Provider.getCurrent() != null && Users.Provider.getCurrent().currency != null) {
                c = Users.Provider.getCurrent().currency;
            }
            // Below API 21 the ASCII name is used. Otherwise the UTF name is used, and when it is
            // empty the ISO code of the network currency (not the provider's) is used instead.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                currency = c.asciiNAME;
            } else {
                currency = c.utfNAME;
                if (currency.isEmpty())
                    currency = Users.network.currency.isoCode;
            }
            // The server-supplied format replaces the resource template, so that string must carry
            // the placeholders.
            format = c.format;
        }
        return format
                .replace("{amount}", amount)
                .replace("{symbol}", currency);
    }

    /**
     * Returns false when there is no context, instead of throwing.
     */
    public static boolean isTV() {
        if (WinTools.getContext() == null)
            return false;
        if (uiMode == null) {
            uiMode = (UiModeManager) WinTools.getContext().getSystemService(Context.UI_MODE_SERVICE);
        }
        // switch based on the mode
        if (uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return false;
    }

    /**
     * Falls back to "1.10" when the package info can't be read.
     */
    public static String version() {
        String curVersionName = "1.10";
        try {
            PackageInfo pInfo = WinTools.getContext().getPackageManager().getPackageInfo(WinTools.getContext().getPackageName(), 0);
            curVersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return curVersionName;
    }

    /**
     * Gives "package:device v:N", where N is the integer resource ver; for example "com.x:Model
     * v:42".
     */
    public static String getUserAgent() {
        if (userAgent == null) {
            userAgent = WinTools.getContext().getPackageName() +
                    ":" + DeviceName.getDeviceName() +
                    " v:" + WinTools.getContext().getResources().getInteger(R.integer.ver);
        }
        return userAgent;
    }

    /**
     * Maps three-letter and region-tagged codes to two-letter resource codes, e.g. "rus" or
     * "ru-ru" to "ru". Any code not listed, such as "fr", comes back unchanged.
     */
    public static String key2Lang(String current) {
        switch (current) {
            case "eng":
            case "en-us":
                current = "en";
                break;
            case "lav":
            case "lv-lv":
                current = "lv";
                break;
            case "rus":
            case "ru-ru":
                current = "ru";
                break;
            case "ka-ge":
            case "geo":
                current = "ka";
                break;
            case "kk-kz":
                current = "kk";
                break;
            case "ky-kg":
                // "ky-kg" maps to "kg" as written, not to the region's language letters.
                current = "kg";
                break;
            case "az-az":
                current = "az";
                break;
            case "bg-bg":
                current = "bg";
                break;
            case "uz-uz":
                current = "uz";
                break;
            case "tg-tj":
                current = "tg";
                break;
        }
        return current;
    }

    /**
     * The format of the result depends on the state. Before any setLocale call it is a
     * three-letter ISO code of the default locale, such as "eng". After one, it is the mapped
     * code, such as "en".
     */
    public static String getCurrentLanguage() {
        if (currentLocaleCode == null)
            return Locale.getDefault().getISO3Language();
        return key2Lang(currentLocaleCode);
    }

    /**
     * The Accept-Language header is set first, so later HTTP requests use the new language, and
     * the code is stored before the resource configuration changes.
     */
    public static void setLocale(String code) {
        Log.i(TAG, "setLocale: " + code);
        String resourceCode = key2Lang(code);

        Log.i(TAG, "setLocale: " + code + " resourceCode: " + resourceCode);
        HTTPTransport.setAcceptLanguage(resourceCode);
        currentLocaleCode = code;
        Log.i(TAG, "currentLocaleCode: " + currentLocaleCode + " langCode: " + resourceCode);
        Resources resources = WinTools.getContext().getResources();
        if (resources != null) {
            // The three-letter language is captured before the changes below. The final check
            // compares it with the lowercased resourceCode, so "update_locale" fires only when
            // those two strings match exactly.
            String defLang = resources.getConfiguration().locale.getISO3Language();
            DisplayMetrics dm = resources.getDisplayMetrics();
            android.content.res.Configuration conf = resources.getConfiguration();
            // Both the deprecated locale field and setLocale are written, so the new locale is set
            // through both.
            conf.locale = new Locale(resourceCode.toLowerCase());
            conf.setLocale(new Locale(resourceCode.toLowerCase()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Activity activity = WinTools.CurrentActivity();
                if (activity != null) {
                    // On API 24 and later a configuration context is created for the current
                    // activity. The returned context is not kept; the app-wide change comes from
                    // updateConfiguration below.
                    activity.createConfigurationContext(conf);
                }
            }
            resources.updateConfiguration(conf, dm);
            String title = resources.getString(R.string.settings_main_language);
            Log.i(TAG, "title: " + title);
            // The locale is applied and pushed a second time after the title string has been read.
            conf.setLocale(new Locale(resourceCode.toLowerCase()));
            resources.updateConfiguration(conf, dm);

            Activity activity = WinTools.CurrentActivity();
            if (activity != null) {
                // Hands the current activity to GlobalVar before the locale action may be
                // dispatched.
                GlobalVar.GlobalVars().setActivity(activity);
            }
            if (defLang.equals(resourceCode.toLowerCase())) {
                GlobalVar.GlobalVars().action("update_locale", 0);
            }
            Log.i(TAG, "title: " + title + " ok");
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one, such as the main thread; otherwise the Handler constructor throws.
     */
    public static void init() {
        try {
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy =
                        new StrictMode.ThreadPolicy.Builder().permitAll().build();
                // permitAll lifts every thread-policy check for the calling thread, including disk
                // and network access.
                StrictMode.setThreadPolicy(policy);
                Log.i(TAG, "StrictMode:" + StrictMode.getThreadPolicy());
            }
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }
        try {
            // Runs the online check once, 10 seconds after init.
            new Handler().postDelayed(OnlineChecker::checksOnline, 10_000);
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }
        String audio = GlobalVar.GlobalVars().getPrefStr("audio_list");
        if (audio == null || audio.isEmpty()) {
            // Seeds the audio language preference only when it is missing or empty.
            GlobalVar.GlobalVars().setPrefStr("audio_list", "rus");
        }
        ToastyWrapper.init();
    }

    public static void initStreams() {
        // Defaults to stream type 1 with HLS.
        initStreams(1, VideoMods.HLS);
    }

    /**
     * player_type is set to true only when it was never stored, so a user's choice survives. Two
     * exceptions: pre-Lollipop devices where Vendor.isWildRed() holds always get show_preview
     * false, and a first run on an NV501 model forces player_type to false.
     */
    public static void initStreams(int streamType, VideoMods mods) {
        try {
            String DeviceName = PropertyWrapper.DeviceName();
            Log.i(TAG, "DeviceName: " + DeviceName);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if (!GlobalVar.GlobalVars().isSetPrefBoolean("player_type")) {
                    GlobalVar.GlobalVars().setPrefBoolean("player_type", true);
                }
            } else {
                if (Vendor.isWildRed()) {
                    if (!GlobalVar.GlobalVars().isSetPrefBoolean("player_type")) {
                        GlobalVar.GlobalVars().setPrefBoolean("player_type", true);
                    }
                    GlobalVar.GlobalVars().setPrefBoolean("show_preview", false);
                }
            }
            if (android.os.Build.MODEL.contains("BRAVIA")) {
                if (!GlobalVar.GlobalVars().isSetPrefBoolean("player_type")) {
                    GlobalVar.GlobalVars().setPrefBoolean("player_type", true);
                }
            }

            // Exact device-name matches, which depend on DeviceName() returning "" rather than
            // null.
            if (DeviceName.equals("NVIDIA SHIELD Android TV") || DeviceName.equals("Rockchip rk322x-box")) {
                if (!GlobalVar.GlobalVars().isSetPrefBoolean("player_type")) {
                    GlobalVar.GlobalVars().setPrefBoolean("player_type", true);
                }
            }
            // -1 means stream_type was never stored, so every branch gated on it runs only before
            // the first stream setup.
            int total_streams = GlobalVar.GlobalVars().getPrefInt("stream_type", -1);

            if (total_streams == -1 && android.os.Build.MODEL.contains("NV501")) {
                GlobalVar.GlobalVars().setPrefBoolean("player_type", false);
                // On a first run the last branch of this method can set the stream type again,
                // unless videoMode() reports UDP or COMPRESS.
                Stream.setStreamType(3);
                GlobalVar.GlobalVars().setPrefStr("stream_list", "UDP");
            }

            if (Vendor.isXiaomi() > 0) {
                if (!GlobalVar.GlobalVars().isSetPrefBoolean("player_type")) {
                    GlobalVar.GlobalVars().setPrefBoolean("player_type", true);
                }
            }
            if (total_streams == -1) {
                // The presence of this sysfs file is the chip check used here.
                if (new File("/sys/class/video/screen_mode").exists()) {
                    Log.i(TAG, "Amlogic found, setting player type.");
                    // amlogic chips
                    if (!GlobalVar.GlobalVars().isSetPrefBoolean("player_type")) {
                        GlobalVar.GlobalVars().setPrefBoolean("player_type", true);
                    }
                    Stream.setStreamType(1);
                } else {
                    Log.i(TAG, "Amlogic not found.");
                }
            }
            try {
                // Only a stored 0 switches the display format to 3, but display_list is always
                // written as "3". A ClassCastException, raised when the stored value has another
                // type, also leads to format 3.
                int fmt = GlobalVar.GlobalVars().getPrefInt("display_format", -1);
                if (fmt == 0) {
                    DisplayFormat.setDisplayFormat(3);
                }
                GlobalVar.GlobalVars().setPrefStr("display_list", "3");
            } catch (ClassCastException e) {
                e.printStackTrace();
                DisplayFormat.setDisplayFormat(3);
                GlobalVar.GlobalVars().setPrefStr("display_list", "3");
            }

            VideoMods streamUri = GlobalVar.GlobalVars().videoMode();
            if (total_streams == -1) {
                // On a first run, UDP and COMPRESS keep the current settings. Any other mode
                // applies the arguments and stores the enum's name in stream_list, e.g. "HLS".
                switch (streamUri) {
                    case UDP:
                    case COMPRESS:
                        break;
                    default:
                        Stream.setStreamType(streamType);
                        GlobalVar.GlobalVars().setPrefStr("stream_list", String.valueOf(mods));
                        break;
                }
            }
        } catch (NoSuchMethodError | NoSuchFieldError e) {
            e.printStackTrace();
        }
    }

    public static void updateLocale() {
        String lang = Language.availableLanguagesCode();
        if (lang == null || lang.isEmpty() || WinTools.getContext().getResources() == null) {
            return;
        }
        // On API 24 and later the current value is a tag list, e.g. "ru-RU", lowercased to
        // "ru-ru". A lang of "ru" then differs, so setLocale runs on every call.
        String current = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N ? WinTools.getContext().getResources().getConfiguration().locale.getLanguage() :
                WinTools.getContext().getResources().getConfiguration().getLocales().toLanguageTags();
        if (!lang.equals(current.toLowerCase())) {
            setLocale(lang);
        }
    }

    public static void logout() {
        // The metrics reset comes after logout(true).
        logout(true);
        Metrics.initState();
    }

    public static void exit() {
        WinTools.exitApp();
        // System.exit ends the process.
        System.exit(0);
        Metrics.initState();
    }

    public static void logout(boolean restartApp) {
        // The device is read once at entry, and that read picks the branch: with no device only
        // local cleanup runs, otherwise the server deletion runs first.
        DeviceList device = Device.device;

        Metrics.eventGlobal("logout");
        HTTPTransport.setToken(null);
        GlobalVar.GlobalVars().setPrefStr("token", "");
        GlobalVar.GlobalVars().setPrefStr("device_id_24h", "");
        GlobalVar.GlobalVars().setPrefStr("phone24h", "");
        Activity a = WinTools.CurrentActivity();
        // With no device, the token is cleared and the exit hook runs at once; exit() then runs on
        // every path of this branch, after either a restart or finishAffinity.
        if (device == null) {
            clearToken();
            if (a != null) {
                try {
                    GlobalVar.GlobalVars().app().onExitApp();
                    if (restartApp) {
                        restartApp(a);
                        a.setResult(ActivityResult.exit_app.index());
                        a.finishAffinity();
                        a.finish();
                    } else {
                        a.finishAffinity();
                        exit();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            exit();
        } else {
            // The deletion is asynchronous. Both callbacks clear the token and run the exit hook,
            // then restart when asked and an activity exists, or exit.
            device.delete(new DeviceList.loadDevice() {
                @Override
                public void onLoad(DeviceList device) {
                    Log.i(TAG, "logout: " + device.id);
                    clearToken();
                    Activity a = WinTools.CurrentActivity();
                    if (a != null) {
                        // The toast is shown before the activity finishes.
                        Toasty.info(a, WinTools.getContext().getResources().getString(R.string.device_logout), Toast.LENGTH_LONG).show();
                        a.finish();
                    }
                    GlobalVar.GlobalVars().app().onExitApp();
                    if (restartApp && a != null) {
                        restartApp(a);
                    } else {
                        exit();
                        exit();
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    clearToken();
                    Log.i(TAG, "delete:" + code);
                    GlobalVar.GlobalVars().app().onExitApp();
                    Activity a = WinTools.CurrentActivity();
                    if (a != null) {
                        a.setResult(ActivityResult.exit_app.index());
                        if (restartApp) {
                            restartApp(a);
                        } else {
                            exit();
                        }
                    } else {
                        exit();
                    }
                }
            });
        }
        // The history cleanup runs right after either branch starts, so it does not wait for the
        // deletion callbacks. It needs both the xiaomi resource flag and a nonzero
        // Vendor.isXiaomi().
        if (WinTools.getContext().getResources().getBoolean(R.bool.xiaomi) && Vendor.isXiaomi() != 0) {
            try {
                PatchWallUtils.deleteAllHistoryVideos(WinTools.getContext());
            } catch (SecurityException | IllegalStateException e) {
                Log.i(TAG, "NotifyLive: error" + e.getMessage());
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
                Log.i(TAG, "NotifyLive: error2" + e.getMessage());
            }
        }
    }

    protected static void clearToken() {
        // The token is cleared in three places: the Auth class, the HTTP transport and the stored
        // preferences.
        Auth.setCurrentToken(null); // to user class
        Log.i(TAG, "A24hWidget update:");
        HTTPTransport.setToken(null); // to web
        GlobalVar.GlobalVars().setPrefStr("token", "");
        GlobalVar.GlobalVars().setPrefStr("device_id_24h", "");
        GlobalVar.GlobalVars().setPrefStr("phone24h", "");
        //сбрасываем глобальные данные и обновляем интерфейс перед выходом из приложения
        GlobalVar.GlobalVars().app().updateApplication();
    }

    protected static void restartApp(Activity a) {
        // Launches the configured start activity in a new task and adds restartDeepLink as data
        // when it is set, then finishes a.
        Intent i = new Intent(a, ActivityManager.getStartActivity());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (restartDeepLink != null)
            i.setData(Uri.parse(restartDeepLink));
        a.startActivity(i);
        a.finish();
    }

    /**
     * Returns early unless both the resource flag and the vendor check pass. It then calls init(),
     * which applies the thread policy again and schedules another online check, before clearing
     * the history.
     */
    public static void logoutXiomi() {
        if (!WinTools.getContext().getResources().getBoolean(R.bool.xiaomi))
            return;

        if (Vendor.isXiaomi() == 0)
            return;

        init();
        try {
            PatchWallUtils.deleteAllHistoryVideos(WinTools.getContext());
        } catch (SecurityException | IllegalStateException e) {
            Log.i(TAG, "NotifyLive: error" + e.getMessage());
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
            Log.i(TAG, "NotifyLive: error2" + e.getMessage());
        }
    }
}
