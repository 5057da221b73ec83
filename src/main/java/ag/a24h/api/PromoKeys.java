/*
 * Checks and redeems promo keys through the users/self/promokeys endpoints, and shows a guest
 * registration prompt. check posts the key to the check endpoint and returns whether it passes and
 * whether confirmation text applies; active posts the same key to redeem it and returns the
 * activation result. Parse failures in both are reported as error -1 with a null Message, so
 * callbacks must accept a null message. startGuestPayment builds a confirm dialog after a delay
 * and reports the user's answer through the supplied listener.
 */
package ag.a24h.api;

import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.DialogTools;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashMap;

public class PromoKeys extends DataObject {
    protected final static String TAG = PromoKeys.class.getSimpleName();

    @SerializedName("id")
    public int id;

    @SerializedName("key")
    public String key;

    static public void check(String key, PromoKeysCheckResult.Result loader)
    {
        HashMap  map = new HashMap();
        map.put("key", key);
        // The key is sent in a form map; this call only asks about the key and returns no
        // activation data.
        DataSource.post(new String[]{"users", "self", "promokeys", "check"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    PromoKeysCheckResult ux = new Gson().fromJson(data, PromoKeysCheckResult.class);
                    if(loader != null)
                        loader.onLoad(ux);
                } catch (JsonSyntaxException e){
                    if(loader != null)
                        loader.onError(-1,null);
                }
            }

            @Override
            public void onError(int error, Message information) {
                if(loader != null)
                    loader.onError(error,information);
            }
        },map);
    }
    static public void active(String key, final PromoKeysResult.Result loader)
    {
        HashMap  map = new HashMap();
        map.put("key", key);
        // Posting to the collection redeems the key. The result carries the key record, granted
        // subscription ids, a description and the activation time.
        DataSource.post(new String[]{"users", "self", "promokeys"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Gson json1 = new Gson();
                    PromoKeysResult  u = json1.fromJson(data, PromoKeysResult.class);

                    if(loader != null)
                        loader.onLoad(u);
                } catch (JsonSyntaxException e){
                    if(loader != null)
                        loader.onError(-1, null);
                }
            }

            @Override
            public void onError(int error, Message information) {
                if(loader != null)
                    loader.onError(error, information);
            }
        }, (Object) map);
    }

    static public void startGuestPayment(String message, long id, DialogInterface.OnClickListener listener)
    {
        // Any open dialog is closed first, and the new one is built 500 ms later on a Handler of
        // the calling thread, so the caller must run on a thread with a Looper.
        if(DialogTools.getAlertDialog() != null)
            DialogTools.getAlertDialog().dismiss();
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Metrics.event("guest_promo_key_register",id);
                DialogTools.confirm(WinTools.getString(R.string.enter_title),
                        message,
                        WinTools.getString(R.string.enter_message_no),
                        WinTools.getString(R.string.enter_message_ok),
                        (dialog, which)->{
                            // The activity view is restored before the listener runs, whatever the
                            // answer.
                            Activity activity = DialogTools.getActivity();
                            if(activity instanceof EventsActivity) {
                                ((EventsActivity)activity).restoreView();
                            }
                            // A which value of 0 is passed on as code 1, and any other value as
                            // code 0, each with its matching metric event.
                            if(which==0) {
                                listener.onClick(dialog, 1);
                                Metrics.event("guest_promo_key_register_start",id);
                            }
                            else {
                                listener.onClick(dialog, 0);
                                Metrics.event("guest_promo_key_register_no",id);
                            }
                        });

                // Casts the dialog activity to EventsActivity, so this path requires
                // DialogTools.getActivity() to be one. The cancel hook is attached only if that
                // activity holds an alert dialog.
                if((AlertDialog)((EventsActivity)DialogTools.getActivity()).alertDialog != null)
                    ((AlertDialog)((EventsActivity)DialogTools.getActivity()).alertDialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling is reported as code 0, the same code used for declining.
                            listener.onClick(dialog, 0);
                            Metrics.event("guest_promo_key_cancel",id);
                            // A PlayActivity with no current channel is finished; any other
                            // activity stays open.
                            if(!(ag.common.tools.WinTools.CurrentActivity() instanceof PlayActivity) || ChannelList.getCurrent() != null)
                                return;
                            ag.common.tools.WinTools.CurrentActivity().finish();
                        }
                    });
            }
        },500);
    }

    /**
     * Parsed reply from the check endpoint, with each field mapped to its JSON key.
     */
    static public class PromoKeysCheckResult extends DataObject {
        @SerializedName("check")
        public boolean check;
        @SerializedName("is_need_confirm")
        public boolean is_need_confirm;
        @SerializedName("confirmation_text")
        public String confirmation_text;

        public interface Result extends ResponseObject.LoaderResult {
            public void onLoad(PromoKeysCheckResult result);
        }
    }

    static public class PromoKeysResult extends DataObject {
        @SerializedName("promo_key")
        public PromoKeys promo_key;
        @SerializedName("subscriptions")
        public Integer[] subscriptions;
        @SerializedName("description")
        public String description;
        @SerializedName("activated_at")
        public Date activatedAt;

        public interface Result extends ResponseObject.LoaderResult {
            public void onLoad(PromoKeysResult result);
        }
    }

    public interface Result extends ResponseObject.LoaderResult {
        void onLoad(PromoKeysCheckResult result);
    }
}
