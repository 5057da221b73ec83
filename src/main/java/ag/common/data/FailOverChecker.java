/*
 * Polls a separate failover API through its own HTTPTransport and moves the app into and out of a
 * fallback mode. testState queries the endpoint. When failover is enabled and not yet active, it
 * points DataSource at the checker's transport, preloads data and opens FailOverActivity. When a
 * later check fails with a nonzero state while failover is active, it restores the base transport,
 * reloads payment data and finishes the activity with a restart result. In the other cases it
 * schedules the listener's restart after timeOut. The last successful response is kept statically
 * for its entrance and exit messages.
 */
package ag.common.data;

import ag.a24h.R;
import ag.a24h._leanback.activities.FailOverActivity;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.FailOver;
import ag.a24h.api.Message;
import ag.a24h.common.events.ActivityResult;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class FailOverChecker {
    /**
     * Created by init. Its constructor reads app resources, so the context from WinTools must
     * already be available.
     */
    private static FailOverChecker fileOverChecker;
    private static FailOver lastFailOver;
    private final HTTPTransport mTransport;
    protected static final String TAG = FailOverChecker.class.getSimpleName();
    /**
     * Fullscreen state captured on entering fallback and reapplied when the activity finishes on
     * exit.
     */
    protected static boolean fullScreen = true;
    /**
     * Five minutes (300000 ms) until the constructor replaces it with the configured resource
     * value.
     */
    private static int timeOut = 1000 * 60 * 5;

    public static void test(FailOver.Loader aLoader){
        init();
        fileOverChecker.testColl(aLoader);
    }

    public interface RestartTest{
        void restart();
    }

    public static void restore(){
        FailOver.isFailOver = false;
        DataSource.restoreTransport();
    }

    public static void testState(RestartTest aListener, Activity activity){
        test(new FailOver.Loader() {
            @Override
            public void onLoad(FailOver aFailOver) {
                // Requiring !isFailOver keeps repeated successful checks from launching the
                // fallback activity again. The flag is set as soon as startFakeMode returns,
                // before the preload completes.
                if (aFailOver != null && aFailOver.enabled && !FailOver.isFailOver){
                    startFakeMode(activity);
                    FailOver.isFailOver = true;
                }
                new Handler().postDelayed(aListener::restart, timeOut);
            }

            @Override
            public void onError(int aState, Message aErr) {
                // State 0 only reschedules the check and never leaves failover. A nonzero state,
                // including the -1 that testColl reports for unparseable JSON, can end fallback
                // mode.
                if (aState == 0)
                    new Handler().postDelayed(aListener::restart, timeOut);
                else {
                    if (FailOver.isFailOver){
                        Log.i(TAG, "startFakeMode stop");
                        Intent intent =new Intent();
                        if (getLastFailOver() != null && getLastFailOver().exitMessage != null && ! getLastFailOver().exitMessage.isEmpty())
                            intent.putExtra("message", getLastFailOver().exitMessage);

                        restore();
                        // The result is set before the payment reload, so it is already in place
                        // when either loader callback finishes the activity. No further restart is
                        // scheduled on this exit path.
                        activity.setResult(ActivityResult.restart_app.index(), intent);
                        GlobalDataLoader.getInstance().start(DataLoader.TaskType.payment, new DataLoader.Loader() {
                            @Override
                            public void onLoad() {
                                ScreenState.setFullScreen(fullScreen);
                                activity.finish();
                            }

                            @Override
                            public void onInfo(String aInfo) {
                                GlobalVar.GlobalVars().error(new Message(aInfo), 4);
                            }

                            @Override
                            public void onError(int aState, Message aErr) {
                                GlobalVar.GlobalVars().error(aErr, 2);
                                ScreenState.setFullScreen(fullScreen);
                                activity.finish();
                            }
                        });

                    }else
                        new Handler().postDelayed(aListener::restart, timeOut);

                }
            }
        });
    }


    /**
     * Records fullscreen state and switches DataSource to the failover transport before the
     * preload starts. FailOverActivity is launched with request code 500 only if the preload
     * succeeds; on error the failure is only reported.
     */
    protected static void startFakeMode(Activity activity) {
        Log.i(TAG, "startFakeMode start");
        fullScreen = ScreenState.isFullScreen();
        Intent myIntent = new Intent(activity , FailOverActivity.class);
        DataSource.setTransport(FailOverChecker.getTransport());
        if (getLastFailOver() != null && getLastFailOver().entranceMessage != null &&  !getLastFailOver().entranceMessage.isEmpty()){
            myIntent.putExtra("message" , getLastFailOver().entranceMessage);
            Log.i(TAG, "Show1: " + getLastFailOver().entranceMessage);
        }
        myIntent.putExtra("FirstStart", true);
        myIntent.setAction("FailOver");
        FailOverDataLoader.getInstance().start(new DataLoader.Loader() {
            @Override
            public void onLoad() {
                Log.i(TAG, "onLoad");
                activity.startActivityForResult(myIntent , 500);
            }

            @Override
            public void onInfo(String aInfo) {
                GlobalVar.GlobalVars().info(new Message(new Message.Error(aInfo)), 4);
            }

            @Override
            public void onError(int aState, Message aErr) {
                Log.i(TAG, "onError: " + (aErr == null ? aState : aErr.getMessage()));
                GlobalVar.GlobalVars().error(aErr, 4);
            }
        });
    }


    public static
    HTTPTransport getTransport(){
        init();
        return fileOverChecker.getmTransport();
    }

    public static FailOver getLastFailOver() {
        return lastFailOver;
    }

    protected static void init(){
        if (fileOverChecker == null)
            fileOverChecker = new FailOverChecker();
    }

    public FailOverChecker() {
        super();
        mTransport = new HTTPTransport();
        mTransport.setApi(WinTools.getString(R.string.use_fail_over_api));
        timeOut  = WinTools.getContext().getResources().getInteger(R.integer.use_fail_over_timeout);
    }

    public void testColl(FailOver.Loader aLoader){
        // Requests "failover" from the failover API with no parameters. lastFailOver is replaced
        // only by a non-null parse result, but a null result is still passed to onLoad, which
        // testState treats as not enabled. Parse exceptions are reported as onError with state -1.
        mTransport.api(new String[] {"failover"}, false, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String aValue) {
                try{
                    FailOver mResponse = new Gson().fromJson(aValue, FailOver.class);
                    if (mResponse != null)
                        lastFailOver = mResponse;

                    if (aLoader != null)
                        aLoader.onLoad(mResponse);

                }catch (IllegalStateException | JsonSyntaxException e){
                    if (aLoader != null)
                        aLoader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int aState, Message aErr) {
                if (aLoader != null)
                    aLoader.onError(aState, aErr);
            }
        }, null);
    }

    public HTTPTransport getmTransport() {
        return mTransport;
    }
}
