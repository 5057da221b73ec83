/*
 * Turns incoming intents and their deep-link URIs into screen actions inside the app. The static
 * entry points store the URI in shared static fields, report launch metrics, then look up a
 * DeepTask by the first path segment in the table that init fills, and weigh its auth level
 * against whether an HTTP token exists. Each start method either acts at once when the caller is
 * already the main activity class, mostly by broadcasting named actions through GlobalVar after
 * Handler delays, or builds a new intent with the same action and URI and relaunches the main
 * activity once GlobalDataLoader finishes. The query getters read whichever URI an entry point
 * stored last, so they only return values after run, auth or exist has been called. The isStart
 * and needCheck flags are never reset in this class, so the start and target metrics fire only on
 * the first call that reaches them.
 */
package ag.a24h.Managers;

import ag.a24h.PreviewActivity;
import ag.a24h.R;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.dialog.AuthDialog;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.SettingsDialog;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.system.InitAppActivity;
import ag.a24h.api.Auth;
import ag.a24h.api.External;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.PromoKeys;
import ag.a24h.api.RowSets;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.system.PushNotification;
import ag.a24h.api.platform.Configuration;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.Purchase;
import ag.a24h.tools.DataMain;
import ag.advertising.AdManager;
import ag.advertising.AdStarter;
import ag.common.data.DataLongObject;
import ag.common.data.HTTPTransport;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.wrapper.NotificationWrapper;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton dispatcher. The static field below creates the one shared instance when the class
 * loads, and its constructor fills the task table before any static entry point can parse a path.
 */
public class DeepLinkManger extends Manager {
    private static final String TAG = DeepLinkManger.class.getSimpleName();
    /**
     * Intent of the launching activity, handed to checkLaunch for launcher metrics. run takes it
     * from activity.getIntent(), while exist takes the intent it is given.
     */
    protected static Intent intentActivity;
    /**
     * Deep-link URI from the most recent entry point. The query getters and startSystemChannel
     * read it, so every new call to run, auth or exist replaces what they see.
     */
    protected static Uri intentData;
    /**
     * Created at class load. Because the constructor calls init, the task table exists before the
     * first static call uses it.
     */
    protected static DeepLinkManger deepLinkManger = new DeepLinkManger();
    /**
     * Set by whichever parse overload runs first, so only that first parse reports the
     * start_deeplink_ event.
     */
    protected static boolean isStart = false;
    /**
     * Cleared on the first call to single, which limits the call_target_ metric to that first
     * call.
     */
    protected static boolean needCheck = true;
    /**
     * Becomes true when a deep link starts playback, in startChannel and in the play and library
     * actions of startContent. isUse() exposes it to other code.
     */
    private static boolean isUse = false;
    /**
     * Maps the first path segment to its task. A key that is missing gives null, and both parse
     * overloads treat null as "not a deep link". A second put with the same key replaces the
     * first.
     */
    protected HashMap<String, DeepTask> tasks = new HashMap<>();

    /**
     * Reports only whether the parameter is present and non-empty; the text itself is ignored. For
     * "?flag=false" or "?flag=0" this returns true. It returns false when no URI has been stored.
     */
    public static boolean getBool(String name) {
        if (intentData != null) {
            String value = intentData.getQueryParameter(name);
            return value != null && !value.isEmpty();
        }
        return false;
    }

    /**
     * Returns 0 when no URI is stored, when the parameter is missing or empty, and when it is not
     * an integer. "12" gives 12, but "12a" throws NumberFormatException, which is caught and gives
     * 0. Callers therefore cannot tell a real 0 apart from a missing value.
     */
    public static int getNumber(String name) {
        if (intentData != null) {
            try {
                String value = intentData.getQueryParameter(name);
                if (value != null && !value.isEmpty())
                    return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Returns null when no URI is stored or the parameter is absent. It can return an empty
     * string, so callers check isEmpty themselves.
     */
    public static String getString(String name) {
        if (intentData != null) {
            return intentData.getQueryParameter(name);
        }
        return null;
    }

    /**
     * Main dispatcher. It stores the URI and the caller's intent, runs the one-time launch
     * metrics, then lets parse run the matching task. The result is true when the first segment
     * names a known task that either ran or was deferred for a guest. When the result is false,
     * onDeepError runs, and that also covers URIs with no path at all.
     */
    public static boolean run(Intent intent, Activity activity, Runnable onDeepError) {
        intentData = intent.getData();
        intentActivity = activity.getIntent();
        Log.i(TAG,">getData:" + intentData);

        // single must run after intentActivity is set, because it passes that intent to
        // checkLaunch, which can clear the intent's data.
        DeepLinkManger.single();
        // Reading the URI again after single picks up checkLaunch clearing it. When the passed
        // intent is the activity's own intent and it carried the launcher install link, this read
        // gives null and no task runs.
        intentData = intent.getData();
        Log.i(TAG, ">getAction:" + intent.getAction());
        Log.i(TAG,">getData:" + intentData);
        boolean res = false;
        // A URI with no path, for example only a scheme and host, has a null last segment. It
        // skips parsing and the method returns false.
        if (intentData != null && intentData.getLastPathSegment() != null) {
            List<String> pathSegments = intentData.getPathSegments();
            Log.i(TAG,"pathSegments: "+pathSegments.size());
            if (pathSegments.size() > 0) {
                res = deepLinkManger.parse(activity, pathSegments, onDeepError);
                Log.i(TAG,"parse: start: "+res);
            }
        }
        // The error callback runs only on failure. A task that ran but failed later in an
        // asynchronous step does not trigger it.
        if(onDeepError != null && !res){
            onDeepError.run();
        }
        return res;
    }

    /**
     * Callback that reports whether device sign-in and the follow-up user load both succeeded.
     */
    public interface AuthCheck{
        void result(boolean success);
    }

    /**
     * Signs the device in from the encrypted "secret" query parameter. AuthManager decrypts it,
     * the plain text is split on '&', and the first two parts go to Auth.device. Once a token
     * arrives, Users.self loads the user. The result is false below KitKat, for a missing or empty
     * secret, for fewer than two parts, and when either request fails. The secret is read from the
     * URI before the channel_id extra can replace the intent's data.
     */
    public static void auth(Intent intent, AuthCheck authCheck) {
        intentData = intent.getData();

        String secret = getString("secret");
        String channel = intent.getStringExtra("channel");
        int channel_id = intent.getIntExtra("channel_id", 0);
        Log.i(TAG,"channel: "+channel+" channel_id: "+channel_id);
        // A non-zero channel_id extra replaces the intent's data with a channel deep link built by
        // ChannelList. A later run on this intent then opens that channel, and the URI that was
        // there before is dropped.
        if(channel_id != 0){
            Uri data = ChannelList.getDeeplLinkMain(channel_id, 0, "Imaqliq");
            intent.setData(data);
        }
        Log.i(TAG,"secret: "+(secret != null ? "<hidden>" : null));
        // Below KitKat the callback reports failure at once, and no request is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) authCheck.result(false);
        else {
            if (secret != null && !secret.isEmpty()) {
                // getQueryParameter decodes '+' as a space, so spaces are turned back into plus
                // signs before the encrypted text is decrypted.
                secret = AuthManager.getDecryptSecret(secret.replace(" ", "+"));

                String[] auth = secret.split("&");

                // Fewer than two '&'-separated parts fails without a request. Any parts after the
                // second are ignored.
                if(auth.length < 2) authCheck.result(false);
                else Auth.device(auth[0], auth[1], new Auth.accessToken() {
                    @Override
                    public void onError(int errorMessageId, Message error) {
                        Log.i(TAG,"Auth.device error");
                        authCheck.result(false);
                    }

                    @Override
                    public void onLoad(Auth.Token i) {
                        Log.i(TAG,"Auth.device ok");
                        // Sign-in counts as successful only after the user record loads, so a
                        // valid token with a failed user load still reports false.
                        Users.self(new Users.UserLoad() {

                            @Override
                            public void onLoad(Users user) {
                                authCheck.result(true);
                                // check_update is broadcast after either outcome of the user load,
                                // but not when Auth.device fails. Its value is 0 when the timezone
                                // can be chosen and 1 otherwise.
                                GlobalVar.GlobalVars().action("check_update", Configuration.canChooseTimezone() ? 0 : 1);
                            }

                            @Override
                            public void onError(int errorMessageId, Message error) {
                                authCheck.result(false);
                                GlobalVar.GlobalVars().action("check_update", Configuration.canChooseTimezone() ? 0 : 1);
                            }
                        });
                    }
                });
            } else authCheck.result(false);
        }
    }

    /**
     * Tells whether the intent carries a deep link whose task needs a guest or signed-in session.
     * Tasks built without an auth level, such as update and exit, report none, so this returns
     * false for them even though run would execute them. It also has side effects: it stores both
     * statics, runs the launch metrics and may report the first start_deeplink_ event.
     */
    public static boolean exist(Intent intent) {
        intentActivity = intent;
        DeepLinkManger.single();
        intentData = intent.getData();

        Log.i(TAG,">getAction:" + intent.getAction());
        Log.i(TAG,">getData:" + intent.getData());
        boolean res = false;
        if (intentData != null && intentData.getLastPathSegment() != null) {
            List<String> pathSegments = intentData.getPathSegments();
            if (pathSegments.size() > 0) {
                // Uses the overload that only reports the auth level; the task itself does not run
                // here.
                DeepTask.AuthType parse = deepLinkManger.parse(pathSegments);
                res = parse != DeepTask.AuthType.none;
            }
        }
        return res;
    }

    public static DeepLinkManger getInstance() {
        return deepLinkManger;
    }


    /**
     * Every instance builds its own task table through init, and it does so on construction.
     */
    public DeepLinkManger() {
        init();
    }

    /**
     * Finds the task's auth level without running it. A non-numeric second segment is caught and
     * leaves data at 0. On the first parse it reports start_deeplink_<key> and, if present, the
     * "source" parameter. Example: the path /channel/15 gives key "channel" and data 15, reports
     * start_deeplink_channel with 15, and returns guest.
     */
    protected DeepTask.AuthType parse(List<String> pathSegments) {
        String key = pathSegments.get(0);
        DeepTask deepTask = tasks.get(pathSegments.get(0));
        long data = 0;
        if (pathSegments.size() > 1) {
            String lastSegment = pathSegments.get(1);
            try {
                data = DataLongObject.getLong(lastSegment);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // isStart is shared with the other parse overload, so only the first parse of either kind
        // reports the start event.
        if(!isStart){
            Metrics.event("start_deeplink_"+key,data);
            String source = getString("source");
            if(source != null)
                Metrics.event("source",0, source);
            isStart = true;
        }

        if (deepTask != null) {
            return deepTask.accept(pathSegments);
        }
        return DeepTask.AuthType.none;
    }

    /**
     * Reports the "target" query parameter once, then runs the launcher check on every call.
     */
    protected static void single(){
        Log.i(TAG,"single: "+needCheck+" intentActivity: "+intentActivity);
        // needCheck is cleared before the URI is examined. If the first call has no URI or no
        // target, no later call will report a target.
        if(needCheck) {
            needCheck = false;
            if (intentData != null) {
                String target = getString("target");
                if (target != null && !target.isEmpty()) {
                    Metrics.event("call_target_" + target, 0);
                    Log.i(TAG,"event: call_target_" + target);
                }
            }
        }
        // Unlike the target metric, this runs on every call. checkLaunch blanks what it has
        // already counted, which stops a repeat.
        checkLaunch(intentActivity);
    }

    /**
     * Reports how the app was launched. If the data string contains the fixed install link, it
     * reports one set launcher event and clears the intent's data. Otherwise it reports the
     * "launcher" extra and blanks it, so a second check of the same intent finds nothing to
     * report. A null intent is ignored.
     */
    public static void checkLaunch(Intent intent) {
        if(intent != null){
            String data = intent.getDataString();
            Log.i(TAG,"data: "+data);
            // The link is matched as a substring, so extra characters before or after it still
            // count as a match.
            if(data != null && data.contains("app://store/install/external?package=ag.tv.a24h")){
                String traget = "wildred_button";
                Metrics.event("launcher_" + traget, 0);
                Log.i(TAG,"event: launcher_" + traget);
                // Clearing the data keeps this install link from being parsed as a deep link
                // later. run re-reads the data for exactly this reason.
                intent.setData(null);
            } else {
                String launcher = intent.getStringExtra("launcher");
                Log.d(TAG, "getExtras: " + intent.getExtras());
                // Logs every extra for diagnosis only; it has no effect on the metrics.
                if(intent.getExtras() != null) {
                    for (String key : intent.getExtras().keySet()) {
                        Object value = intent.getExtras().get(key);
                        Log.d(TAG, "Key: " + key + " Value: " + value);
                    }
                }
                Log.i(TAG,"launcher:"+launcher);
                if (launcher != null && !launcher.isEmpty()) {
                    Metrics.event("launcher_" + launcher, 0);
                    Log.i(TAG,"event: launcher_" + launcher);
                    // The extra is set to empty instead of removed. The isEmpty check then skips
                    // it on the next call.
                    intent.putExtra("launcher", "");
                }
            }
        }
    }

    /**
     * Runs the matching task according to its auth level. none always runs. guest runs when a
     * token exists; otherwise it broadcasts skip_register_start, does not run the task and still
     * returns true. auth without a token returns false, so run calls onDeepError. An unknown key
     * also returns false. Unlike the other overload, this one does not report the source
     * parameter.
     */
    protected boolean parse(Activity activity, List<String> pathSegments, Runnable onDeepError) {
        String key = pathSegments.get(0);
        DeepTask deepTask = tasks.get(pathSegments.get(0));
        long data = 0;
        if (pathSegments.size() > 1) {
            data = DataLongObject.getLong(pathSegments.get(1));
        }
        if(!isStart){
            Metrics.event("start_deeplink_"+key,data);
            isStart = true;
        }

        if (deepTask != null) {
            String tag = "deepTask";
            Log.i(TAG,tag+": "+pathSegments);
            // accept is asked only for the auth level, and the switch decides whether run is
            // called.
            switch (deepTask.accept(pathSegments)) {
                case none:
                        deepTask.run(activity, data, pathSegments,onDeepError);
                        break;
                case guest:
                    // A guest-level link with no token does not fail. The app is asked to skip
                    // registration, and the task itself does not run on this call.
                    if (!HTTPTransport.tokenExist()) {
                        Log.i(TAG,tag+": "+"skip_register_start");
                        GlobalVar.GlobalVars().action("skip_register_start", 0);
                    } else deepTask.run(activity, data, pathSegments,onDeepError);
                    break;
                case auth:
                    // Returning false here makes run call onDeepError.
                    if (!HTTPTransport.tokenExist()) {
                        return false;
                    } else deepTask.run(activity, data, pathSegments,onDeepError);
                    break;
            }
            // True whenever a task was found, even when a guest task was held back above.
            return true;
        }
        return false;
    }

    /**
     * Registers one task per first path segment. Several keys share a handler: fav_channel and
     * channels use startChannel, live and catalog use startLive, and video and videos use
     * startVideo. update and exit carry no auth level. logout, promo_key, settings, packets,
     * program, video, videos, filter and packet need a token. The rest allow guests.
     */
    public void init(){
        // UpdateManager::needUpdate must accept the four arguments of DeepTask.Run, because it is
        // used directly as the task body.
        tasks.put("update",new DeepTask(UpdateManager::needUpdate));
        tasks.put("logout",new DeepTask(DeepTask.AuthType.auth, (activity, id, pathSegments,onDeepError) -> {
            PropertyWrapper.logout(false);
        }));
        tasks.put("exit",new DeepTask((activity, id, pathSegments,onDeepError) -> {
            PropertyWrapper.exit();
        }));
        tasks.put("fav_channel",new DeepTask(DeepTask.AuthType.guest, (activity, id, pathSegments,onDeepError) -> {
            startChannel(activity, id,pathSegments);
        }));
        tasks.put("channels",new DeepTask(DeepTask.AuthType.guest, (activity, id, pathSegments,onDeepError) -> {
            startChannel(activity, id,pathSegments);
        }));
        // "channel" chooses a channel from query parameters and the fragment through
        // startSystemChannel. "channels" and "fav_channel" instead use the numeric second segment
        // as the channel id.
        tasks.put("channel",new DeepTask(DeepTask.AuthType.guest, (activity, id, pathSegments,onDeepError) -> {
            startSystemChannel(activity, id,pathSegments);
        }));
        tasks.put("live",new DeepTask(DeepTask.AuthType.guest, (activity, id, pathSegments,onDeepError) -> {
            startLive(activity);
        }));
        tasks.put("catalog",new DeepTask(DeepTask.AuthType.guest, (activity, id, pathSegments,onDeepError) -> {
            startLive(activity);
        }));
        tasks.put("category",new DeepTask(DeepTask.AuthType.guest, (activity, id, pathSegments,onDeepError) -> {
            startCategory(activity, id);
        }));
        tasks.put("epg",new DeepTask(DeepTask.AuthType.guest, (activity, id, pathSegments,onDeepError) -> {
            startEPG(activity);
        }));
        tasks.put("search",new DeepTask(DeepTask.AuthType.guest, (activity, id, pathSegments,onDeepError) -> {
            startSearch(activity);
        }));
        tasks.put("profile",new DeepTask(DeepTask.AuthType.guest, (activity, id, pathSegments,onDeepError) -> {
            startProfile(activity, id);
        }));
        tasks.put("promo_key",new DeepTask(DeepTask.AuthType.auth, (activity, id, pathSegments,onDeepError) -> {
            startPromoKey(activity,id);
        }));
        tasks.put("settings",new DeepTask(DeepTask.AuthType.auth, (activity, id, pathSegments,onDeepError) -> {
            startSettings(activity,id);
        }));
        tasks.put("packets",new DeepTask(DeepTask.AuthType.auth, (activity, id, pathSegments,onDeepError) -> {
            startPackets(activity,id);
        }));
        tasks.put("program",new DeepTask(DeepTask.AuthType.auth, (activity, id, pathSegments,onDeepError) -> {
            startProgram(activity,id);
        }));
        tasks.put("video",new DeepTask(DeepTask.AuthType.auth, (activity, id, pathSegments,onDeepError) -> {
            startVideo(activity,id);
        }));
        tasks.put("videos",new DeepTask(DeepTask.AuthType.auth, (activity, id, pathSegments,onDeepError) -> {
            startVideo(activity,id);
        }));
        tasks.put("filter",new DeepTask(DeepTask.AuthType.auth, (activity, id, pathSegments,onDeepError) -> {
            startFilter(activity,id);
        }));
        tasks.put("packet",new DeepTask(DeepTask.AuthType.auth, (activity, id, pathSegments,onDeepError) -> {
            startPacket(activity,id);
        }));
        tasks.put("content",new DeepTask(DeepTask.AuthType.guest, (activity, id, pathSegments,onDeepError) -> {
            startContent(activity,id,pathSegments);
        }));
        tasks.put("row",new DeepTask(DeepTask.AuthType.guest, (activity, id, pathSegments,onDeepError) -> {
            startRow(activity,id,pathSegments);
        }));
        tasks.put("rowset",new DeepTask(DeepTask.AuthType.guest, (activity, id, pathSegments,onDeepError) -> {
            startRowset(activity,id,pathSegments);
        }));
        tasks.put("home",new DeepTask(DeepTask.AuthType.guest, (activity, id, pathSegments,onDeepError) -> {
            startHome(activity,id,pathSegments);
        }));
        tasks.put("notification",new DeepTask(DeepTask.AuthType.guest, (activity, id, pathSegments,onDeepError) -> {
            startNotification(activity,id,pathSegments);
        }));
    }

    /**
     * Pairs an auth level with the code that carries out a link. The one-argument constructor
     * leaves the level at none.
     */
    static class DeepTask{
        public enum AuthType {none, guest, auth}
        protected AuthType needAuth = AuthType.none;

        public interface Run {
            void run(Activity activity, long data, List<String> pathSegments, Runnable onDeepError);
        }
        protected Run run;

        public DeepTask(AuthType needAuth, Run run) {
            this.needAuth = needAuth;
            this.run = run;
        }
        public DeepTask(Run run) {
            this.run = run;
        }

        /**
         * The path segments are ignored here, so a task's level is the one it was registered with.
         */
        public AuthType accept(List<String> pathSegments) {
            return needAuth;
        }

        /**
         * A task without a body does nothing when run.
         */
        public void run(Activity activity, long id, List<String> pathSegments, Runnable onDeepError) {
            if(run != null) run.run(activity, id, pathSegments,onDeepError);
        }
    }

    /**
     * Reads the JSON "notification" extra from the activity's intent, not from the URI, and stores
     * it as the current push notification before clearing the notification time. It then goes to
     * the home page through startCommon. Malformed JSON throws JsonSyntaxException before
     * startCommon is reached, so the catch skips navigation entirely.
     */
    protected void startNotification(Activity activity, long id, List<String> pathSegments) {
        try {
            String message = activity.getIntent().getStringExtra("notification");
            Log.i(TAG,"startNotification: "+message);

            if (message != null && !message.isEmpty()) {
                NotificationWrapper.setPushNotification(new Gson().fromJson(message, PushNotification.class));
                NotificationWrapper.clearNotificationTime();
            }
            startCommon(activity, "notification", id, ()->{
                if ( activity instanceof MainActivity ) { // homePage
                    ((MainActivity) activity).startMain();
                }
            });
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes to the main page. When the caller is not the main activity, startCommon relaunches it
     * with the same URI instead.
     */
    protected void startHome(Activity activity, long id, List<String> pathSegments) {
        startCommon(activity, "home", id, ()-> {
            Log.i(TAG,"startHome");
            if ( activity instanceof MainActivity ) { // homePage
                ((MainActivity) activity).startMain();
            }

        });
    }
    /**
     * On the main activity it waits 100 ms, shows the loader, and loads the rowset whose id is
     * passed as text through DataLongObject.toUnsignedString. On success it shows the rowset and
     * hides the loader. On error it hides the second panel and the loader, reports the error at
     * level 4 and returns to the main page.
     */
    protected void startRowset(Activity activity, long id, List<String> pathSegments) {
        startCommon(activity, "rowset", id, ()-> {
            if ( activity instanceof MainActivity ) { // homePage
                MainActivity mActivity = (MainActivity) activity;
                new Handler().postDelayed(()->{
                    mActivity.call("show_main_loader",0,null);
                    mActivity.callMain("show_main_loader",0,null);
                    RowSets.load(DataLongObject.toUnsignedString(id), new RowSetsDetail.Loader() {
                        @Override
                        public void onLoad(RowSetsDetail rowSets) {
                            mActivity.callMain("show_rowset",rowSets.getId(),rowSets);
                            mActivity.callMain("hide_main_loader",0,null);
                        }

                        @Override
                        public void onError(int errorMessageId, Message error) {
                            mActivity.callMain("hide_second",0,null);
                            mActivity.callMain("hide_main_loader",0,null);
                            GlobalVar.GlobalVars().error(error, 4);
                            mActivity.startMain();
                        }
                    });
                },100);
            }

        });
    }

    /**
     * Like startRowset, but it waits 1000 ms, shows the loader only through call, and loads a
     * single row from position 0. A load error reports the error and returns to the main page.
     */
    protected void startRow(Activity activity, long id, List<String> pathSegments) {
        startCommon(activity, "row", id, ()-> {
            if ( activity instanceof MainActivity ) { // homePage
                MainActivity mActivity = (MainActivity) activity;
                new Handler().postDelayed(()->{
                    mActivity.call("show_main_loader",0,null);
                    RowSetsDetail.Row.load(DataLongObject.toUnsignedString(id), 0, new RowSetsDetail.Row.Loader() {
                        @Override
                        public void onLoad(RowSetsDetail.Row row) {
                            mActivity.callMain("show_row",row.getId(),row);
                            mActivity.callMain("hide_main_loader",0,null);
                        }

                        @Override
                        public void onError(int errorMessageId, Message error) {
                            GlobalVar.GlobalVars().error(error, 4);
                            mActivity.callMain("hide_main_loader",0,null);
                            mActivity.startMain();
                        }
                    });
                },1000);
            }

        });
    }

    /**
     * After 100 ms it loads the content by id, and the third segment picks what to do with it. The
     * path is /content/<id>/<action>/<library id>/<resume ms>. Example: /content/42/play/3/90000
     * sets library_id to 3 and resume to 90 seconds, broadcasts select_object at 500 ms and then
     * play at 1000 ms. program and video pass an empty list, which always gives the "open" action.
     */
    protected void startContent(Activity activity, long id, List<String> pathSegments) {
        startCommon(activity, "content", id, ()-> {
            new Handler().postDelayed(()->{
                Log.i(TAG,"params:" + pathSegments.toString());
                Content.one(DataLongObject.toUnsignedString(id), new Content.LoaderOne() {

                    @Override
                    public void onLoad(Content content) {
                        String action = "open";
                        // With two segments or fewer, the action falls back to "open".
                        if(pathSegments.size() > 2) {
                            action = pathSegments.get(2);
                        }
                        switch (action) {
                            case "play":
                            case "library":
                                DeepLinkManger.setIsUse(true);
                                // The fourth and fifth segments are read only for play and
                                // library. A missing segment gives 0.
                                content.library_id = pathSegments.size() > 3 ? Integer.parseInt(pathSegments.get(3)) : 0;
                                // The URI carries milliseconds, and content.resume stores whole
                                // seconds. For example, 90500 becomes 90.
                                content.resume = pathSegments.size() > 4 ? Long.parseLong(pathSegments.get(4)) / 1000 : 0;
                                // The timers make the item selected at 500 ms before play is sent
                                // at 1000 ms, even though play is posted first.
                                new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("play", content.getId(), content), 1000);
                                new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("select_object", content.getId(), content), 500);
                                break;
                            // similar: select at 1000 ms, open at 1100 ms, then the similar list
                            // at 1500 ms.
                            case "similar":
                                new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("select_object", content.getId(), content), 1000);
                                new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("open", content.getId(), content), 1100);
                                new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("show_similar", content.getId(), content), 1500);
                                break;
                            case "episodes":
                                new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("select_object", content.getId(), content), 1000);
                                new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("open_episode", content.getId(), content), 1100);
                                break;
                            // Unknown actions also land here. The loader is hidden and the
                            // selection cleared at once. Then come select at 1000 ms,
                            // open_deeplink at 1100 ms, and pre_select_object last at 2000 ms, so
                            // the firing order differs from the order of the lines.
                            case "open":
                            default:
                                GlobalVar.GlobalVars().action("hide_main_loader", 0);
                                GlobalVar.GlobalVars().action("select_object", 0);
                                new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("pre_select_object", content.getId(), content), 2000);
                                new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("select_object", content.getId(), content), 1000);
                                new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("open_deeplink", content.getId(), content), 1100);
                                break;
                        }
                        // Full screen is checked when the content loads, and the home screen is
                        // restored 1000 ms later.
                        if (ScreenState.isFullScreen()) {
                            new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("restore_home", 0), 1000);
                        }
                    }

                    @Override
                    public void onError(int errorMessageId, Message error) {
                        GlobalVar.GlobalVars().error(error, 4);
                        GlobalVar.GlobalVars().action("press_back", 0);
                        GlobalVar.GlobalVars().action("hide_content", 0);
                    }
                });
            },100);

        });
    }

    /**
     * On the main activity it shows the main page, then after 1000 ms it opens a purchase for the
     * packet id. For providers with purchases, the Billing purchase is looked up and offered only
     * if one exists; otherwise nothing is shown. Other providers load the packet from the API and
     * open payment for it.
     */
    protected void startPacket(Activity activity, long id) {
        startCommon(activity, "packet", id, ()-> {
            if ( activity instanceof MainActivity ) { // homePage
                ((MainActivity) activity).startMain();
            }
            new Handler().postDelayed(()-> {
                if (Users.Provider.isHavePurchases()) {
                    Purchase subscribtion = Billing.getInstance().getPurchases(id);
                    if (subscribtion != null) {
                        GlobalVar.GlobalVars().action("pay_can_subscribe", subscribtion.getId(), subscribtion);
                    }
                } else {
                    Packet.packetsOne(id, new Packet.LoaderOne() {
                        @Override
                        public void onLoad(Packet subscription) {
                            GlobalVar.GlobalVars().action("pay_packet", subscription.getId(), subscription);
                        }
                        @Override
                        public void onError(int errorMessageId, Message error) {
                            GlobalVar.GlobalVars().error(error, 4);
                        }
                    });
                }
            },1000);
        });
    }

    /**
     * Maps a program id to content through External.fromProgram. With no content id it stays on
     * the main page. Otherwise it hands over to startContent with an empty path, which uses the
     * "open" action.
     */
    protected void startProgram(Activity eventsActivity, long id) {
        startCommon(eventsActivity, "program", id, ()-> {
            External.fromProgram(String.valueOf(id), new External.Load() {
                @Override
                public void onLoad(External external) {
                    if (external.content_id == null) {
                        if ( eventsActivity instanceof MainActivity ) { // homePage
                            ((MainActivity) eventsActivity).startMain();
                        }
                    } else {
                        startContent(eventsActivity,DataLongObject.parseUnsignedLong(external.content_id), new ArrayList<>());
                    }
                }

                @Override
                public void onError(int errorMessageId, Message error) {
                    GlobalVar.GlobalVars().error(error, 4);
                }
            });
        });
    }
    /**
     * Not wrapped in startCommon, so the lookup runs from whichever activity received the link.
     * startContent or startVideoError then handle the relaunch. A video with no content id shows
     * an error dialog in place of the content.
     */
    protected void startVideo(Activity eventsActivity, long id) {
        External.fromVideo(String.valueOf(id), new External.Load() {
            @Override
            public void onLoad(External external) {
                if (external.content_id == null) {
                    startVideoError(eventsActivity, id);
                } else {
                    startContent(eventsActivity, DataLongObject.parseUnsignedLong(external.content_id), new ArrayList<>());
                }
            }

            @Override
            public void onError(int errorMessageId, Message error) {
                GlobalVar.GlobalVars().error(error, 4);
            }
        });
    }

    /**
     * Returns to the main page and loads the video only to use its name as the title of an error
     * dialog. The dialog is shown only while WinTools reports a current activity.
     */
    protected void startVideoError(Activity eventsActivity, long id) {
        startCommon(eventsActivity, "video", id, ()-> {
            if ( eventsActivity instanceof MainActivity ) {
                ((MainActivity) eventsActivity).startMain();
            }

            Video.one(id, new Video.LoaderOne() {
                @Override
                public void onLoad(Video video) {
                    if(WinTools.CurrentActivity() != null)
                        BaseDialog.alertError(video.name,
                                            WinTools.getString(R.string.error_deeplink),
                                            eventsActivity.getString(R.string.dialog_ok), null).show();
                }

                @Override
                public void onError(int errorMessageId, Message error) {
                    GlobalVar.GlobalVars().error(error, 4);
                }
            });
        });
    }

    /**
     * Resolves a filter id to a row or a rowset, with the row preferred when both are set. With
     * neither, startFilterOld shows an error dialog. The row and rowset ids come as text and are
     * turned into longs with DataLongObject.getLong.
     */
    protected void startFilter(Activity eventsActivity, long id) {
        startCommon(eventsActivity, "filter", id, ()-> {
            if ( eventsActivity instanceof MainActivity ) {
                ((MainActivity) eventsActivity).startMain();
            }

            External.fromFilter(String.valueOf(id), new External.Load() {
                @Override
                public void onLoad(External external) {
                    if (external.row_id != null) {
                        startRow(eventsActivity, DataLongObject.getLong(external.row_id), new ArrayList<>());
                    } else if (external.rowset_id != null) {
                        startRowset(eventsActivity, DataLongObject.getLong(external.rowset_id), new ArrayList<>());
                    } else {
                        startFilterOld(eventsActivity, id);
                    }
                }

                @Override
                public void onError(int errorMessageId, Message error) {
                    GlobalVar.GlobalVars().error(error, 4);
                }
            });
        });
    }

    /**
     * Loads the filter only to show its name in an error dialog. Unlike startVideoError, it does
     * not check for a current activity before showing the dialog.
     */
    protected void startFilterOld(Activity eventsActivity, long id) {
        startCommon(eventsActivity, "filter", id, ()-> {
            if ( eventsActivity instanceof MainActivity ) { // homePage
                ((MainActivity) eventsActivity).startMain();
            }
            Filter.load(id, new Filter.LoaderOn() {
                @Override
                public void onLoad(Filter filter) {
                    BaseDialog.alertError(filter.name,
                                        eventsActivity.getString(R.string.error_deeplink),
                                        eventsActivity.getString(R.string.dialog_ok), null).show();
                }

                @Override
                public void onError(int errorMessageId, Message error) {
                    GlobalVar.GlobalVars().error(error, 4);
                }
            });
        });
    }

    /**
     * Shared gate for most tasks. It compares the caller's exact class with the main activity
     * class, so a subclass does not count as a match. On the main activity it turns off the ad
     * starter, broadcasts deep_start, clears the current channel and runs onFinish synchronously.
     * Otherwise it reports run_deeplink_<call> and relaunches the main activity with the same
     * action and URI. onFinish never runs on that path; the URI is handed on instead.
     */
    protected void startCommon(Activity activity, String call, long id,Runnable onFinish){
        if(activity.getClass() == ActivityManager.getMainActivity()) {
            AdStarter.setIsActive(false);
            GlobalVar.GlobalVars().action("deep_start", 0);
            ChannelList.setCurrent(null);
            onFinish.run();
        }else{
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri deeplinkUri = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(deeplinkUri);
            Metrics.event("run_deeplink_" + call, id);
            startWithLoad(activity, intent);
        }
    }

    /**
     * On the main activity it calls showSettings with the id after 400 ms. If a settings dialog is
     * already open, it closes it quickly and waits 1000 ms instead, which gives the old dialog
     * time to go before the new call. The current time is recorded as the last advertising time.
     */
    protected void startSettings(Activity activity, long id) {
        startCommon(activity, "settings", id, ()-> {
            Metrics.event("call_deeplink_settings", id);
            AdManager.setLastTimeAdvertising(System.currentTimeMillis());
            if ( activity instanceof MainActivity ) { // homePage
                MainActivity mActivity = (MainActivity) activity;
                long delay = 400;
                if(SettingsDialog.IsShow()){
                    if(SettingsDialog.getSelf() != null)
                        SettingsDialog.getSelf().dismissQuick();
                    delay = 1000;
                }
                new Handler().postDelayed(()->{
                    mActivity.call("showSettings",id,null);
                },delay);
            }
        });
    }

    /**
     * Same pattern as startSettings without the dialog check. showPackets is called after a fixed
     * 400 ms.
     */
    protected void startPackets(Activity activity, long id) {
        startCommon(activity, "packets", id, ()-> {
            Metrics.event("call_deeplink_packets", id);
            AdManager.setLastTimeAdvertising(System.currentTimeMillis());
            if ( activity instanceof MainActivity ) { // homePage
                MainActivity mActivity = (MainActivity) activity;
                new Handler().postDelayed(()->{
                    mActivity.call("showPackets",id,null);
                },400);
            }
        });
    }

    /**
     * Redeems a promo key built from a fixed prefix and the id, and handles the relaunch itself
     * instead of using startCommon. Success shows a dialog whose buttons both report
     * deeplink_promo_key_ok. Failure reports deeplink_promo_key_failed. A guest who is refused is
     * then offered sign-in, and any other failure shows the server message.
     */
    protected void startPromoKey(Activity eventsActivity, long id) {
        Metrics.event("call_deeplink_promo_key", id);
        if ( eventsActivity instanceof MainActivity ) { // homePage
            MainActivity mActivity = (MainActivity) eventsActivity;
            mActivity.startMain();
            // The key is the fixed prefix followed by the decimal id; for id 123 it ends in
            // "_123".
            String key = "PUBW7B3A_" + id;
            Runnable run = ()-> Metrics.event("deeplink_promo_key_ok", id);

            PromoKeys.active(key, new PromoKeys.PromoKeysResult.Result() {
                @Override
                public void onLoad(PromoKeys.PromoKeysResult result) {

                    BaseDialog.alertOk(eventsActivity.getString(R.string.ok_promo_code),
                            result.description,
                            eventsActivity.getString(R.string.dialog_ok), new BaseDialog.ConfirmAction() {
                                @Override
                                public void onAccept() {
                                    run.run();
                                }

                                @Override
                                public void onCancel() {
                                    run.run();
                                }
                            }).show();
                }

                @Override
                public void onError(int errorMessageId, Message error) {
                    Metrics.event("deeplink_promo_key_failed", id);
                    // Falls back to an empty message when the error, its inner error or its text
                    // is null.
                    String message = error != null && error.error != null && error.error.message != null ? error.error.message : "";

                    // The sign-in dialog appears only when the server refuses the key because
                    // guests are not allowed and the loaded user really is a guest. Every other
                    // failure gets the plain error dialog.
                    if(error != null && error.error_code != null && error.error_code.equals("Promo_key_for_guest_not_allowed") && Users.user != null && Users.user.is_guest) {
                        AuthDialog loginDialog = AuthDialog.getAuthDialog(WinTools.getActivity());

                        loginDialog.setOnDismissListener((dialog) -> {
                            Log.i(TAG, "isCancel: " + loginDialog.isCancel());
                            if (!loginDialog.isCancel()) {
                                // A newly created account retries the whole redemption. An
                                // existing account reloads the user, clears the current profile
                                // and opens profile selection, finishing this activity. A
                                // cancelled dialog does nothing.
                                if (loginDialog.isNew())
                                    startPromoKey(eventsActivity, id);
                                else {
                                    GlobalVar.GlobalVars().action("show_main_loader",0);
                                    Users.self(new Users.UserLoad() {

                                        @Override
                                        public void onLoad(Users i) {
                                            Profiles.current = null;
                                            Intent intent = new Intent(eventsActivity, ActivityManager.profileActivity);
                                            eventsActivity.startActivity(intent);
                                            eventsActivity.finish();
                                            GlobalVar.GlobalVars().action("hide_main_loader",0);
                                        }

                                        @Override
                                        public void onError(int messageId, Message error) {
                                            GlobalVar.GlobalVars().error(error,2);
                                            GlobalVar.GlobalVars().action("hide_main_loader",0);
                                        }
                                    });
                                }
                            }
                        });
                        loginDialog.show();
                    } else {
                        // The current metrics page is saved before switching to promo_key_error,
                        // so that pressing OK can return the metrics to it if it changed.
                        String page = Metrics.getCurrentPage();
                        Metrics.page("promo_key_error", id);
                        if (WinTools.getActivity() != null)
                            BaseDialog.alertError(eventsActivity.getString(R.string.error_promo_code),
                                                                message,
                                                                eventsActivity.getString(R.string.dialog_ok),
                                                                BaseDialog.ConfirmOkAction(()->{
                                                                    if (!Metrics.getCurrentPage().equals(page))
                                                                        Metrics.back(page);
                                                                }))
                                                            .show();
                    }
                }
            });
        } else {
            // Same relaunch as startCommon, but it reports the id as 0 and skips the deep_start
            // steps.
            Intent intent = new Intent(eventsActivity, ActivityManager.getMainActivity());
            Uri deeplinkUri = eventsActivity.getIntent().getData();
            intent.setAction(eventsActivity.getIntent().getAction());
            intent.setData(deeplinkUri);
            Metrics.event("run_deeplink_promo_key", 0);
            startWithLoad(eventsActivity, intent);
        }
    }

    /**
     * Switches to the profile of the given type, creating one when none exists. deep_start_profile
     * is broadcast first. If creation fails, the error is shown, the main activity is started
     * after 100 ms, and this one finishes 100 ms after that.
     */
    protected void startProfile(Activity eventsActivity, long id) {
        Profiles p = Profiles.getProfileType(id);
        GlobalVar.GlobalVars().action("deep_start_profile",id);
        if(p == null) {
            Log.i(TAG, "startProfile - create");
            Profiles.create(id, new Profiles.LoadProfile() {
                @Override
                public void onLoad(Profiles profile) {
                    profile(eventsActivity,profile);
                }

                @Override
                public void onError(int errorMessageId, Message error) {
                    GlobalVar.GlobalVars().error(error, 4);
                    new Handler().postDelayed(()->{
                        Intent intent = new Intent(eventsActivity, ActivityManager.getMainActivity());
                        eventsActivity.startActivityForResult(intent, 0);
                        new Handler().postDelayed(() -> {
                            eventsActivity.finish();
                        },100);
                    },100);
                }
            });
        }
        else {
            profile(eventsActivity,p);
        }
    }

    /**
     * Clears cached rowsets and activates the profile. If activation fails, it retries after
     * 10*60*1000 = 600000 ms, which is ten minutes. On success it sets the profile as current,
     * reloads global data and restarts the main activity, finishing this one 100 ms later. A
     * failed data load retries the whole activation after 30 seconds.
     */
    void profile(Activity eventsActivity, Profiles p){
        RowSets.clear();
        p.setProfile(new Profiles.LoadProfile() {
            @Override
            public void onError(int errorMessageId, Message error) {
                new Handler().postDelayed(()->{
                    profile(eventsActivity,p);
                },10*60*1000);
            }

            @Override
            public void onLoad(Profiles i) {
                Profiles.current = i;
                GlobalDataLoader.getInstance().start(DataLoader.TaskType.none, new DataLoader.Loader() {
                    @Override
                    public void onLoad() {
                        Log.i(TAG, "restart Application");
                        Intent intent = new Intent(eventsActivity, ActivityManager.getMainActivity());
                        eventsActivity.startActivityForResult(intent, 0);
                        new Handler().postDelayed(() -> {
                            eventsActivity.finish();
                        }, 100);
                    }

                    @Override
                    public void onInfo(String info) {
                        GlobalVar.GlobalVars().info(new Message(new Message.Error(info)), 4);
                    }

                    @Override
                    public void onError(int i, Message error) {
                        GlobalVar.GlobalVars().error(error, 2);
                        new Handler().postDelayed(() -> {
                                profile(eventsActivity,p);
                        }, 30000);
                    }
                });
            }
        });
    }

    /**
     * Same gate as startCommon, kept inline because it also reports the current profile channel
     * id, or 0 when there is none. On the main activity it opens the main screen on its search
     * page.
     */
    protected void startSearch(Activity activity) {
        if(activity.getClass() == ActivityManager.getMainActivity()) {
            ChannelList channel = Profiles.getChannel();

            AdStarter.setIsActive(false);
            GlobalVar.GlobalVars().action("deep_start", 0);
            ChannelList.setCurrent(null);
            Metrics.event("call_deeplink_search", channel != null ? channel.id : 0);
            AdManager.setLastTimeAdvertising(System.currentTimeMillis());

            if (activity instanceof MainActivity) { // homePage
                ((MainActivity) activity).startMain("search", true);
            }
        }else{
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri deeplinkUri = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(deeplinkUri);
            Metrics.event("run_deeplink_search", 0);
            startWithLoad(activity, intent);
        }
    }

    /**
     * On the main activity it shows controls for the current profile channel, if there is one, and
     * opens the main EPG with value 2. Both are broadcast 200 ms later. Otherwise it relaunches
     * with the same URI.
     */
    protected void startLive(Activity activity) {
        if(activity.getClass() == ActivityManager.getMainActivity()) {
            ChannelList channel = Profiles.getChannel();

            AdStarter.setIsActive(false);
            GlobalVar.GlobalVars().action("deep_start", 0);
            ChannelList.setCurrent(null);
            Metrics.event("call_deeplink_live", 0);
            AdManager.setLastTimeAdvertising(System.currentTimeMillis());

            if (channel != null) {
                new Handler().postDelayed(() -> {
                    GlobalVar.GlobalVars().action("show_controls", channel.getId(), channel);
                }, 200);
            }

            new Handler().postDelayed(() -> {
                GlobalVar.GlobalVars().action("show_epg_main", 2);
            }, 200);
        }else{
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri deeplinkUri = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(deeplinkUri);
            Metrics.event("run_deeplink_live", 0);
            startWithLoad(activity, intent);
        }
    }

    /**
     * On the main activity it opens the EPG for category id after 200 ms. Otherwise it relaunches
     * and reports run_deeplink_category.
     */
    protected void startCategory(Activity activity, long id) {
        if(activity.getClass() == ActivityManager.getMainActivity()) {

            AdStarter.setIsActive(false);
            GlobalVar.GlobalVars().action("deep_start", 0);
            ChannelList.setCurrent(null);

            Metrics.event("call_deeplink_category", id);
            AdManager.setLastTimeAdvertising(System.currentTimeMillis());

            new Handler().postDelayed(() -> {
                GlobalVar.GlobalVars().action("show_epg_category", id);
            }, 200);
        }else{
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri deeplinkUri = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(deeplinkUri);
            Metrics.event("run_deeplink_category", id);
            startWithLoad(activity, intent);
        }
    }

    /**
     * On the main activity it marks live playback and full screen, then starts the EPG after 200
     * ms. Both branches report the same call_deeplink_epg event.
     */
    protected void startEPG(Activity activity) {
        if(activity.getClass() == ActivityManager.getMainActivity()) {
            ChannelList.setCurrent(Profiles.getChannel());

            AdStarter.setIsActive(false);
            GlobalVar.GlobalVars().action("deep_start", 0);
            ChannelList.setCurrent(null);

            Metrics.event("call_deeplink_epg");
            AdManager.setLastTimeAdvertising(System.currentTimeMillis());

            ChannelList.playbackLive = true;
            ScreenState.setFullScreen(true);
            new Handler().postDelayed(() -> {
                GlobalVar.GlobalVars().action("start_show_epg", 0);
            }, 200);
        }else{
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri deeplinkUri = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(deeplinkUri);
            Metrics.event("call_deeplink_epg");
            startWithLoad(activity, intent);
        }
    }

    /**
     * Logs the flag every time it is read.
     */
    public static boolean isUse() {
        Log.i(TAG,"isUse: "+isUse);
        return isUse;
    }

    public static void setIsUse(boolean isUse) {
        Log.i(TAG," set isUse: "+isUse);
        DeepLinkManger.isUse = isUse;
    }

    /**
     * Chooses a channel from query parameters. display_number must match a channel number exactly.
     * display_name matches as a substring, and the shortest matching name wins. The fragment
     * "previous" or "next" moves relative to the current channel. When nothing starts, it falls
     * back to the home page.
     */
    protected void startSystemChannel(Activity activity, long id, List<String> pathSegments) {
        boolean success = false;

        // getNumber gives 0 when the value is missing, so channel number 0 can never be requested
        // this way.
        int display_number = getNumber("display_number");
        String display_name = getString("display_name");
        String tag = TAG;
        Log.i(tag,"display_name: "+display_name);
        Log.i(tag,"display_number: "+display_number);
        if(display_number != 0)
            for (ChannelList channel:ChannelList.getAllChannelList()) {
                if(display_number == channel.num){
                    success = true;
                    startChannel(activity,channel.id,pathSegments);
                    break;
                }
            }
        if(display_name != null && !display_name.isEmpty()){
            ChannelList[] items = ChannelList.getAllChannelList();
            // The name is lowercased first, so the two replacements below compare against
            // lowercase input. Each one swaps one specific input for fixed search text.
            display_name = display_name.toLowerCase();
            if(display_name.equals("2\u04452")) display_name = "2x2";
            if(display_name.equals("bridge tv")) display_name = "bridge";
            ChannelList find = null;
            String find_name = null;
            for (int i = 0; i < items.length; i++){
                ChannelList channel = items[i];
                String name = channel.name;
                // A channel name that contains one fixed phrase is compared using a fixed shorter
                // name instead.
                if(name.contains("\u0422\u0435\u043b\u0435\u043a\u043e\u043c\u043f\u0430\u043d\u0438\u044f \u041d\u0422\u0412")) name = "\u041d\u0422\u0412";
                Log.i(TAG,"display_name: "+display_name +" =>"+channel.name.toLowerCase());
                if(name.toLowerCase().contains(display_name)){
                    // The shortest matching name wins, and on a tie the first one stays. Example:
                    // "news" matches both "news" and "world news", and "news" is kept. find_name
                    // is set together with find, so it is never null when find is not.
                    if(find == null || find_name.length() > name.length()) {
                        find = channel;
                        find_name = name;
                    }
                    success = true;
                }
            }
            // When success came only from the number match and no name matched, find is null and
            // id 0 is passed. startChannel then uses the profile channel whenever ChannelList.get
            // returns null.
            if(success) startChannel(activity,find == null? 0 : find.id,pathSegments);
        }

        // The fragment comes from the stored static URI, not from the activity's intent.
        String fragment = intentData.getEncodedFragment();
        if(fragment != null && !fragment.isEmpty()){
            if(activity.getClass() == ActivityManager.getMainActivity()) {
                Log.i(TAG,"fragment: "+fragment);
                ChannelList crt = Profiles.getChannel();
                ChannelList lastChannel = null;
                // Steps through the current category's list, which wraps around at both ends.
                ChannelList[] channels = CategoryList.getCurrentChannelList(crt);
                // the list wraps around: the last channel precedes the first one
                if(channels.length > 0) {
                    lastChannel = channels[channels.length -1];
                }
                boolean started = false;
                // Trace for the channels [A, B, C]. "previous" with B current starts A, and with A
                // current it starts C, because lastChannel begins at the end of the list. "next"
                // with B current starts C, and with C current it starts A on the first pass,
                // because lastChannel is still C.
                for (ChannelList c: channels) {
                    if("previous".equals(fragment) && crt != null && c.getId() == crt.getId() && lastChannel != null){
                        startChannel(activity,lastChannel.id,pathSegments, () -> {});
                        started = true;
                        break;
                    }
                    if("next".equals(fragment) && crt != null && lastChannel != null && lastChannel.getId() == crt.getId()){
                        startChannel(activity,c.id,pathSegments, () -> {});
                        started = true;
                        break;
                    }
                    lastChannel = c;
                }

                // Any other fragment, or a current channel that is not in the list, restarts the
                // current channel.
                if (!started && crt != null) {
                    startChannel(activity, crt.id, pathSegments, () -> {});
                    started = true;
                }
                if (started) success = true;
            } else {
                Intent intent = new Intent(activity, ActivityManager.getMainActivity());
                Uri deeplinkUri = activity.getIntent().getData();
                intent.setAction(activity.getIntent().getAction());
                intent.setData(deeplinkUri);
                startWithLoad(activity, intent);
                success = true;
            }
            Log.i(TAG,"getEncodedFragment: " + intentData.getEncodedFragment());
        }
        // Any link that matched nothing ends on the home page.
        if(!success) startHome(activity, 0, pathSegments);
    }

    protected void startChannel(Activity activity, long id, List<String> pathSegments) {
        startChannel(activity,id,pathSegments,null);
    }
    /**
     * Resolves the channel by id and falls back to the profile channel. The third segment is a
     * resume offset in milliseconds. It requests the schedule entry at that offset and stores it,
     * sets isUse, and starts the channel after 100 ms. The optional callback runs after 300 ms. If
     * no channel is found at all, only the start events fire.
     */
    protected void startChannel(Activity activity, long id, List<String> pathSegments, Runnable call) {
        if(activity.getClass() == ActivityManager.getMainActivity()) {
            Log.i(TAG,"startChannel: "+id);

            AdStarter.setIsActive(false);
            GlobalVar.GlobalVars().action("deep_start", 0);
            ChannelList channel = ChannelList.get(id);
            if(channel == null) channel = Profiles.getChannel();
            ChannelList.setCurrent(null);
            Metrics.event("call_deeplink_channel", id);

            if (channel != null) {
                // Example: /channels/15/90000 gives resume 90000 and resumeSeconds 90. The
                // schedule lookup gets the seconds, while channel.resume ends up holding the
                // milliseconds.
                long resume = pathSegments.size() > 2 ? Long.parseLong(pathSegments.get(2)) : 0;
                long resumeSeconds = channel.resume = resume / 1000;
                channel.resume = resume;
                Log.i(TAG,"resume: "+resume);

                channel.currentSchedule(resumeSeconds, new ScheduleContent.LoaderOne() {
                    @Override
                    public void onLoad(ScheduleContent scheduleContent) {
                        if(scheduleContent != null && scheduleContent.content != null){
                            Log.i(TAG,"current:"+scheduleContent.content.name);
                        }
                        ScheduleContent.setScheduleContentCurrent(scheduleContent);
                    }

                    @Override
                    public void onError(int errorMessageId, Message error) {
                        ScheduleContent.setScheduleContentCurrent(null);
                    }
                });
                DeepLinkManger.isUse = true;
                // channel is reassigned above, so the lambda needs this unchanging copy.
                ChannelList finalChannel = channel;
                new Handler().postDelayed(()->GlobalVar.GlobalVars().action("start_object", finalChannel.getId(),finalChannel),100);
                if(call != null) new Handler().postDelayed(call,300);
            }
        } else {
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri deeplinkUri = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(deeplinkUri);
            Metrics.event("run_deeplink_channel", id);
            startWithLoad(activity, intent);
        }
    }

    /**
     * Shows the splash and waits for GlobalDataLoader. Only then does it start the prepared intent
     * and finish the caller. Progress text appears on an InitAppActivity that has a load-info
     * view. On error the message is shown at level 2 and the caller stays open.
     */
    protected void startWithLoad(Activity activity, Intent intent){
        GlobalVar.GlobalVars().action("show_splash",0);
        GlobalDataLoader.getInstance().start(new DataLoader.Loader() {
            @Override
            public void onLoad() {
                activity.startActivity(intent);
                activity.finish();
            }

            @Override
            public void onInfo(String info) {
                if(activity instanceof InitAppActivity && ((InitAppActivity)activity).getLoadInfo() != null) {
                    ((InitAppActivity) activity).getLoadInfo().setVisibility(View.VISIBLE);
                    ((InitAppActivity) activity).getLoadInfo().setText(info);
                }
            }

            @Override
            public void onError(int i, Message error) {
                GlobalVar.GlobalVars().error(error, 2);
            }
        });
    }

    /**
     * Handles intents by their action string. The last path segment is read as an id, which is 0
     * if it is not numeric. Most actions need Auth.isAuth, then load data through startIntent and
     * return true. UPDATE and PREVIEW run without auth. NOTIFICATION and ACTION_SEARCH only record
     * things and fall through, so they end up returning false.
     */
    public static boolean handleIntentResOlds(Intent intent, InitAppActivity mActivity) {


        Uri deeplinkUri = intent.getData();

        Log.i(TAG,"getAction:" + intent.getAction());
        Log.i(TAG,"getData:" + intent.getData());

        long id = 0;
        if (deeplinkUri != null && deeplinkUri.getLastPathSegment() != null) {
            Log.i(TAG,"data:" + deeplinkUri);
            String lastSegment = deeplinkUri.getLastPathSegment();
            if(lastSegment != null) {
                try {
                    id = Long.parseLong(lastSegment);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        // UPDATE is checked before any auth test and hands value 1 to checkUpdate.
        if ("UPDATE".equals(intent.getAction())) {
            mActivity.checkUpdate(1);
            return true;
        }
        // The notification is stored, but handling continues. With no later action matching, the
        // method returns false.
        if ("NOTIFICATION".equals(intent.getAction())) {
            Metrics.event("deeplink_" + "notification", id);
            String message = intent.getStringExtra("notification");
            if(message != null && !message.isEmpty())
                NotificationWrapper.setPushNotification(new Gson().fromJson(message, PushNotification.class));

        }
        if ("CATALOG".equals(intent.getAction())) {
            Metrics.event("deeplink_" + "catalog", 0);
            if(!Auth.isAuth()) return false;
            startIntent(mActivity);
            return true;
        }
        if ("SEARCH".equals(intent.getAction())) {
            Metrics.event("deeplink_" + "catalog", 0);
            if(!Auth.isAuth()) return false;
            startIntent(mActivity);
            return true;
        }
        if ("PACKET".equals(intent.getAction())) {
            if(!Auth.isAuth()) return false;
            startIntent(mActivity);
            return true;
        }
        if ("SETTINGS".equals(intent.getAction())) {
            Metrics.event("deeplink_" + "settings", 0);
            if(!Auth.isAuth()) return false;
            startIntent(mActivity);
            return true;
        }
        if ("SCHEDULE".equals(intent.getAction())) {
            Metrics.event("deeplink_" + "schedule", 0);
            if(!Auth.isAuth()) return false;
            startIntent(mActivity);
            return true;
        }

        if ("CONTENT".equals(intent.getAction())) {
            Metrics.event("deeplink_" + "schedule", 0);
            if(!Auth.isAuth()) return false;
            startIntent(mActivity);
            return true;
        }
        // The global-search action name comes from resources, not from a constant.
        if (WinTools.getString(R.string.global_search).equals(intent.getAction())) {
            Metrics.event("deeplink_" + "schedule", 0);
            if(!Auth.isAuth()) return false;
            startIntent(mActivity);
            return true;
        }


        if ("VIDEOPLAY".equals(intent.getAction())) {
            Metrics.event("deeplink_" + "videoplay", 0);

            if(!Auth.isAuth()) return false;
            startIntent(mActivity);
            return true;
        }
        if ("VIDEO".equals(intent.getAction())) {
            Metrics.event("deeplink_" + "video", id);

            if(!Auth.isAuth()) return false;
            startIntent(mActivity);
            return true;
        }
        if ("CHANNEL".equals(intent.getAction())) {
            Metrics.event("deeplink_" + "channel", id);

            if(!Auth.isAuth()) return false;
            startIntent(mActivity);
            return true;
        }
        // Restores the profile saved as last_profile. It needs auth and a saved id. A matching
        // profile becomes current and loading starts. If none matches, the action is cleared and
        // profile selection opens. A list error retries the whole method after one second. true is
        // returned at once while this continues asynchronously.
        if ("HOME".equals(intent.getAction())) {
            Metrics.event("deeplink_" + "channel", id);
            if(!Auth.isAuth()) return false;
            String lastProfile = GlobalVar.GlobalVars().getPrefStr("last_profile", "");
            if(lastProfile.isEmpty()) return false;
            Profiles.list(new Profiles.LoadProfiles() {
                @Override
                public void onLoad(Profiles[] list) {
                    for (Profiles p:list) {
                        if(p.id.equals(lastProfile)){
                            Profiles.current = p;
                            DeepLinkManger.startIntent(mActivity);
                            return;
                        }
                    }
                    new Handler().postDelayed(()->{
                        // The action is cleared so that a later pass over the same intent no
                        // longer takes the HOME branch.
                        intent.setAction("");
                        mActivity.startWithProfile();
                    },10);
                }

                @Override
                public void onError(int errorMessageId, Message error) {
                    new Handler().postDelayed(()-> handleIntentResOlds(intent, mActivity),1000);
                }
            });
            return true;
        }

        // Forwards the action and URI to PreviewActivity without any auth check, then finishes
        // this activity.
        if ("PREVIEW".equals(intent.getAction())) {
            Metrics.event("deeplink_" + "preview", id);
            Log.i(TAG,"previewStart");
            Intent intentPreview = new Intent(mActivity, PreviewActivity.class);
            intentPreview.setAction(intent.getAction());
            intentPreview.setData(intent.getData());

            mActivity.startActivityForResult(intentPreview, 1);
            mActivity.finish();
            return true;
        }

        // Only records and logs the query, then falls through to the remaining checks.
        if (android.content.Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Metrics.event("deeplink_" + "search", 0);
            String query = intent.getStringExtra("query");
            Log.i(TAG,"search:" + query);
        }
        // Opens the profile of the given type through the activity, creating one when none exists.
        // A failed creation only shows the error, and true is still returned.
        if ("PROFILE_TYPE".equals(intent.getAction())) {
            if(!Auth.isAuth()) return false;
            Metrics.event("deeplink_" + "profile_type", id);
            Profiles p = Profiles.getProfileType(id);
            if(p == null) {
                Profiles.create(id, new Profiles.LoadProfile() {
                    @Override
                    public void onLoad(Profiles profile) {
                        mActivity.profile(profile);
                    }

                    @Override
                    public void onError(int errorMessageId, Message error) {
                        GlobalVar.GlobalVars().error(error, 4);
                    }
                });
            }
            else
                mActivity.profile(p);
            return true;
        }
        return false;
    }



    /**
     * Fades the splash to full opacity over 500 ms and brings the load-info text to the front. It
     * then loads the main data and calls start on the activity. Progress messages replace the
     * load-info text. Errors are shown at level 4, and loading is not retried.
     */
    private static void startIntent(InitAppActivity mActivity) {
        if(mActivity.getSplash() != null)
            mActivity.getSplash().animate().alpha(1f).setDuration(500).start();
        if(mActivity.getLoadInfo() != null) {
            mActivity.getLoadInfo().setVisibility(View.VISIBLE);
            mActivity.getLoadInfo().bringToFront();
        }

        DataMain.instance().load(new DataMain.Loader() {
            @Override
            public void onLoad() {
                mActivity.start();
            }

            @Override
            public void onInfo(String info) {
                Message mes = new Message();
                mes.error = new Message.Error(info);
                if(mActivity.getLoadInfo() != null)
                    mActivity.getLoadInfo().setText(mes.error.message);
            }

            @Override
            public void onError(int errorMessageId, Message error) {
                GlobalVar.GlobalVars().error(error, 4);
            }
        });
    }
}
