/*
 * Loads the network description for this device and runs the next action once it is settled. run
 * calls Users.network; on success it records the network, its load time and its provider. When the
 * use_provider_proxy flag is set and the provider's proxy differs from the current API base, it
 * switches the transport to that proxy plus v2/ and restarts run so the request repeats through
 * it. Errors are split by HTTP code: 401 clears the token and retries at once, 404 stops silently,
 * 504 triggers an online check and retries after 5 s, and any other code shows a retry-or-exit
 * dialog, so next runs only after a successful load.
 */
package ag.a24h.Managers;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.common.data.DataSource;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.OnlineChecker;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import java.net.HttpURLConnection;

public class NetworkManager extends Manager {

    private static final String TAG = NetworkManager.class.getSimpleName();

    /**
     * Allows one error dialog at a time: while bd is set, further errors create no new dialog, and
     * both dialog actions clear it.
     */
    private static ConfirmDialog bd;
    @SuppressWarnings("unused")
    private void networkRestore(Runnable next) {
        if(WinTools.hideAlert())
            run(next);
    }

    /**
     * Retries call run again with the same next, so each one reissues the whole network request.
     */
    public static void run(final Runnable next) {
        Users.network(new Users.NetworkLoad() {
            @Override
            public void onError(int cod, Message errorMessage) {
                Log.i(TAG,"onError: "+cod+" message: "+(errorMessage==null?"":errorMessage.getMessage()));
                switch (cod)
                {
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        // Clears the stored token before retrying, so the repeat does not reuse
                        // the rejected one.
                        Auth.setToken(null);
                        NetworkManager.run(next);
                        break;
                    // A 404 ends the flow: next never runs and no message is shown.
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        break;
                    case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                        // Retries every 5000 ms for as long as the gateway keeps timing out.
                        OnlineChecker.checksOnline();
                        new Handler().postDelayed(() -> {
                            NetworkManager.run(next);
                        }, 5000);
                        break;
                    default:
                        final Activity current=WinTools.CurrentActivity();
                        if(current!=null) {
                            // Uses the server's message when present, else the generic network
                            // text with the numeric code filled in.
                            String message=errorMessage ==null ?
                                    WinTools.getContext().getString(R.string.message_error_network, cod) :
                                    errorMessage.getMessage();
                            // Remembers the page shown before switching metrics to
                            // self_network_error; accepting restores it only if the current page
                            // is still the error page.
                            final String current_indeх=Metrics.getCurrentPage();
                            Metrics.pageIndex("self_network_error");
                            //для остальных ошибок показываем сообщение
                            if(bd==null)
                            {
                                bd=BaseDialog.confirmError(
                                        WinTools.getString(R.string.message_error),
                                        message,
                                        WinTools.getString(R.string.auth_error_continue),
                                        WinTools.getString(R.string.bt_exit),
                                        new BaseDialog.ConfirmAction() {
                                            @Override
                                            public void onAccept() {
                                                bd=null;
                                                if("self_network_error".equals(Metrics.getCurrentPage()))
                                                    Metrics.back(current_indeх);
                                                run(next);
                                            }
                                            @Override
                                            public void onCancel() {
                                                bd=null;
                                                WinTools.exitApp();
                                            }
                                        });
                                bd.show();
                            }
                            // Schedules dismissal after 60 000 ms, one minute, on every such
                            // error, including when a dialog was already showing.
                            new Handler().postDelayed(bd::dismiss,1000*60);
                        }
                }
            }

            @Override
            public void onLoad(final Users.Network net) {
                try {
                    Log.i(TAG, "Users.Network");
                    Metrics.firstStart();
                    Users.network = net;
                    Log.i(TAG, "support: " + Users.Network.support());
                    // loadTime is stamped with the wall-clock milliseconds of this load.
                    net.loadTime = System.currentTimeMillis();
                    if (net.provider != null) {
                        Users.Provider.setCurrent(net.provider);
                        Log.i(TAG,"provider:"+net.provider.name);
// переключаем АПИ запросы на прокси провайдера
                        if(WinTools.getContext().getResources().getBoolean(R.bool.use_provider_proxy))
                            if (net != null && net.provider != null && net.provider.proxy!=null && !net.provider.proxy.isEmpty()) {
                                // Example: a proxy value X/ becomes the API base X/v2/.
                                String proxy=net.provider.proxy + "v2/";
                                // This comparison ends the loop: after the switch, the repeated
                                // run finds the proxy already set and goes on to auth.
                                if (!proxy.equals(DataSource.getTransport().getApi())) {
                                    DataSource.getTransport().setApi(proxy);
                                    NetworkManager.run(next);
                                    return;//провайдер, повторяем телодвижения теперь с прокси!
                                }
                            }
                    }
                    auth(next);
                }
                catch (RuntimeException e)
                {
                    // A runtime failure while applying the result closes the current activity, and
                    // next is not run.
                    Activity current=WinTools.CurrentActivity();
                    if(current!=null)
                        current.finish();
                }
            }
        });
    }

    /**
     * Runs next when it is non-null; a null next is accepted and does nothing.
     */
    public static void auth(final Runnable next) {
        if (next != null)
            next.run();
    }

}
