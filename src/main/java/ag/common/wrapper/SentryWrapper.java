/*
 * Sentry reporting sits behind static helpers that each check init() first, so a call made before
 * a context with resources is available is dropped. init() sets the inherited init flag once
 * WinTools supplies a context whose resources are non-null. It logs linkage and lookup errors and
 * tries again on the next call until it succeeds. property() tags events with the app id and
 * version values and sets the device serials as the user. initUser replaces that user with one
 * that adds email and IP when Users holds them.
 */
package ag.common.wrapper;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;

import android.content.res.Resources;
import android.util.Log;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.protocol.User;

import java.util.Map;

public class SentryWrapper extends Wrapper {
    private static final String TAG = SentryWrapper.class.getSimpleName();

    /**
     * Returns the flag at once after the first success. Until then, every helper call repeats the
     * resources check.
     */
    public static boolean init() {
        if (!init) {
            try {
                if (WinTools.getContext().getResources() != null) {
                    setInit(true);
                }
            } catch (NullPointerException | ClassCircularityError
                    | NoSuchFieldError | NoSuchMethodError |
                     ArrayIndexOutOfBoundsException | Resources.NotFoundException
                    | NoClassDefFoundError e) {
                e.printStackTrace();
            }
        }
        return init;
    }
    public static void property() {
        if (init()) {
            // Runs on a new thread so that reading serials and resources does not block the
            // caller. Errors there are only logged.
            new Thread(() -> {
                try {

                    String serials = Vendor.getSerials();
                    Sentry.setTag("app", WinTools.getContext().getString(R.string.app_id));
                    Sentry.setTag("version", String.valueOf(WinTools.getContext().getResources().getInteger(R.integer.ver)));
                    Sentry.setTag("full_version", WinTools.getContext().getResources().getString(R.string.versionName));
                    Sentry.addBreadcrumb("app:" + WinTools.getContext().getString(R.string.app_id));
                    Sentry.addBreadcrumb("device_serials: " + serials);
                    User user = new User();
                    user.setId(serials);
                    Sentry.setUser(user);
                    Log.i(TAG, "Sentry:" + serials);
                } catch (NullPointerException | NoSuchMethodError | NoSuchFieldError | NoClassDefFoundError e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    public static void recordBreadcrumb(String text) {
        if (init()) {
            try {
                Sentry.addBreadcrumb(text);
            } catch (NoSuchMethodError e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each map entry becomes a data key on a single breadcrumb. An empty map still records a
     * breadcrumb with no data.
     */
    public static void recordBreadcrumb(Map<String, String> map) {
        if (init()) {
            try {
                final Breadcrumb breadcrumb = new Breadcrumb();
                for (Map.Entry<String, String> el : map.entrySet()) {
                    breadcrumb.setData(el.getKey(), el.getValue());
                }
                Sentry.addBreadcrumb(breadcrumb);
            } catch (NoSuchMethodError | NoSuchFieldError  e) {
                e.printStackTrace();
            }
        }
    }

    public static void addTag(String key, String value) {
        if (init()) {
            Sentry.setTag(key, value);
        }
    }

    public static void capture(Throwable throwable) {
        if (init()) {
            Sentry.captureException(throwable);
        }
    }

    public static void message(String text, SentryLevel level) {
        if (init()) {
            Sentry.captureMessage(text, level);
        }
    }

    /**
     * Uses the given string as the user id and adds email and IP only when Users.user and
     * Users.network are non-null. It replaces any user set earlier.
     */
    public static void initUser(String str) {
        if (init()) {
            User user = new User();
            user.setId(str);
            if (Users.user != null) {
                user.setEmail(Users.user.email );
            }
            if (Users.network != null) {
                user.setIpAddress(Users.network.remote);
            }
            Sentry.setUser(user);
        }
    }
}
