/*
 * Gates app start on the user having a base tariff. selfCheck reloads subscriptions, stores them
 * in Billing and then calls checkTariffs. When the check_base_tariff resource is on and DataMain
 * has no base, checkTariffs shows a blocking error dialog and the start callback is held back;
 * otherwise the callback gets the id selfCheck was given. A failed load retries every second with
 * no limit, and the dialog's actions either rerun selfCheck or finish the current activity, in one
 * case deleting the device first.
 */
package ag.a24h.Managers;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmMoreDialog;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.models.DeviceList;
import ag.a24h.api.models.Subscription;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class FinanceManagers extends Manager
{
    private static final String TAG = FinanceManagers.class.getSimpleName();
    /**
     * The most recently shown blocking dialog; onCancel reads it to decide whether to delete the
     * device, so it has to be reachable after checkTariffs returns.
     */
    static ConfirmMoreDialog baseDialog;
    /**
     * Callback fired by selfCheck only when the tariff check passes, receiving the id passed to
     * selfCheck.
     */
    public interface StartApp
    {
        public void startApp(int newId);
    }

    /**
     * Finishes whichever activity WinTools reports as current; does nothing when there is none.
     */
    protected static void finish() {
        Activity current= WinTools.CurrentActivity();
        if (current != null)
            current.finish();
    }

    /**
     * Returns true when it showed the blocking dialog, meaning the caller must not start the app;
     * returns false when the resource flag is off or a base tariff exists.
     */
    protected static boolean checkTariffs(StartApp start)
    {
        if( WinTools.getContext().getResources().getBoolean(R.bool.check_base_tariff))
        {
            if (DataMain.instance().getBase() == null)
            {
                // Fills the {name}, {account} and {phone} placeholders of the block_tariff text; a
                // missing provider, name, landing, support or phone becomes an empty string rather
                // than a failure.
                final Users.Provider provider=Users.user.provider;
                String s = WinTools.getContext().getString(R.string.block_tariff);
                s = s.replace("{name}", provider != null && provider.name != null ? provider.name : "");
                s = s.replace("{account}", Users.user.userName() );
                s = s.replace("{phone}", provider != null && provider.landing != null && provider.landing.support != null && provider.landing.support.phone != null ? provider.landing.support.phone:"");
                s = s.replace("<br/>", "");
                baseDialog= BaseDialog.confirmError(
                        WinTools.getContext().getString(R.string.block_tariff_title),
                        s,
                        WinTools.getContext().getString(R.string.block_tariff_repeat),
                        WinTools.getContext().getString(R.string.block_tariff_exit),
                        WinTools.getContext().getString(R.string.block_tariff_no_device),
                        new BaseDialog.ConfirmMoreAction(){
                            @Override
                            public void onMore() {
                                finish();
                            }

                            @Override
                            public void onAccept() {
                                // Repeat rechecks from scratch, but always passes id 11 on, not
                                // the id of the original selfCheck call.
                                selfCheck(11, start);
                            }

                            @Override
                            public void onCancel() {
                                // The device is deleted on the server only when the dialog records
                                // a cancel click; finish runs whether the delete succeeds or
                                // fails.
                                if(baseDialog!=null && baseDialog.getCancelClick())
                                {
                                    Device.device.delete(new DeviceList.loadDevice() {
                                        @Override
                                        public void onLoad(DeviceList device) {
                                            finish();
                                        }

                                        @Override
                                        public void onError(int cod, Message message) {
                                            finish();
                                        }
                                    });
                                }
                                else
                                    finish();

                            }
                        });
                baseDialog.show();
                // Resizes the error icon to 70 scaled units square and pads the content 28 by 32;
                // this runs after show(), once the dialog's layout has been created and the views
                // can be found.
                ImageView i=baseDialog.findViewById(R.id.error);
                i.getLayoutParams().width= GlobalVar.scaleVal(70);
                i.getLayoutParams().height=GlobalVar.scaleVal(70);
                LinearLayout l=baseDialog.findViewById(R.id.content);
                l.setPadding(GlobalVar.scaleVal(28),GlobalVar.scaleVal(32),GlobalVar.scaleVal(28),GlobalVar.scaleVal(32));
                return true;
            }
        }
        return false;
    }

    /**
     * A null start is allowed: the check still runs and may show the dialog, but nothing is
     * started on success.
     */
    public static void selfCheck(int newId, StartApp start) {
        Users.subscriptions(true, new Subscription.Loader() {

            @Override
            public void onLoad(Subscription[] subscriptions) {
                Billing.getInstance().setSubscription(subscriptions);
                if(checkTariffs(start))
                {
                    Log.i(TAG,"NO");
                }
                else
                {
                    if(start != null)
                        start.startApp(newId);
                }
            }

            @Override
            public void onError(int cod, Message message) {
                // Reruns the whole check every 1000 ms for as long as loading subscriptions fails.
                new Handler().postDelayed(() -> {
                    selfCheck(newId, start);
                },1000);
            }
        });
    }

}
