package ag.system;

import ag.a24h.Login2Activity;
import ag.a24h.PlayActivity;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.activities.PaymentActivity;
import ag.a24h._leanback.activities.ProfileActivity;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.v5.archive.MultiActivity;
import ag.a24h.v5.archive.SingleActivity;

/**
 * Which activity class does each job. Callers start them with new Intent(context, X). The start
 * (launcher) activity is Login2Activity from the outset, because the boot receiver or a push can
 * need it before any activity has run; Login2Activity sets it again in onCreate.
 */
public class ActivityManager {

    public static Class<?> startActivity = Login2Activity.class;
    public static Class<?> profileActivity = ProfileActivity.class;
    public static Class<?> settingsActivity = Settings2Activity.class;
    public static Class<?> paymentActivity = PaymentActivity.class;
    /**
     * Receives deep links (it runs the start chain, then DeepLinkManger).
     */
    public static Class<?> deepActivity = Login2Activity.class;
    public static Class<?> playActivity = PlayActivity.class;
    /**
     * Archive video with one episode / with several.
     */
    public static Class<?> singleActivity = SingleActivity.class;
    public static Class<?> multiActivity = MultiActivity.class;

    private static final Class<?> mainActivity = MainActivity.class;

    public static Class<?> getMainActivity() {
        return mainActivity;
    }

    public static Class<?> getStartActivity() {
        return startActivity;
    }

    public static void setStartActivity(Class<?> activity) {
        if (activity != null)
            startActivity = activity;
    }
}
