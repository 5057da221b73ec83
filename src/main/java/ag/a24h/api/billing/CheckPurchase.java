/*
 * Asks the billing backend which Google Play subscription the chosen purchase type replaces, using
 * DataSource.call with purchase_type_id as the only query parameter. The raw answer is logged,
 * parsed with Gson into a CheckPurchase and handed to the Loader. Parse failures go to onError as
 * -1, and request errors are forwarded as received. Every callback is skipped when the loader is
 * null.
 */
package ag.a24h.api.billing;

import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Asked before a Google Play purchase: the token of the user's Google Play subscription that the
 * chosen purchase type replaces. No token means a first purchase.
 */
public class CheckPurchase extends DataObject {
    private static final String TAG = CheckPurchase.class.getSimpleName();

    @SerializedName("purchase_token")
    public String purchaseToken;

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(CheckPurchase checkPurchase);
    }

    /**
     * GET billing/paysystem/googleplay/check?purchase_type_id=… An unreadable answer reaches the
     * loader as code -1.
     */
    public static void chek(String purchaseTypeId, Loader loader) {
        HashMap<String, String> params = new HashMap<>();
        params.put("purchase_type_id", purchaseTypeId);
        DataSource.call(new String[]{"billing", "paysystem", "googleplay", "check"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    // Logged before parsing, so an unreadable answer still shows up in the log.
                    Log.i(TAG, "check: " + response);
                    CheckPurchase result = new Gson().fromJson(response, CheckPurchase.class);
                    // The loader call sits inside the try, so a JsonSyntaxException or
                    // IllegalStateException thrown from the loader's own onLoad is also reported
                    // to it as onError -1. A JSON null body gives a null result.
                    if (loader != null) loader.onLoad(result);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    e.printStackTrace();
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, params);
    }
}
