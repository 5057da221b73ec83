/*
 * PayForms describes one payment option that an account can use: a title, texts, a background and
 * a list of PayForm entries keyed by shortname. The has* checks and accept() look for known
 * shortnames. pay() picks a flow from the first named form and reports back through PayResult: a
 * phone, QR or info dialog, or the payment activity. loadPayForms() fills a process-wide cache
 * from the first account of the current user, loading the user first if needed. The restore
 * methods call the billing/paysystem restore endpoints and parse the replies.
 */
package ag.a24h.api.billing;

import ag.a24h._leanback.dialog.PayInfoDialog;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.PhoneDialog;
import ag.a24h.dialog.QRCodeDialog;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.system.ActivityManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class PayForms extends DataObject {
    protected static final String TAG = PayForms.class.getSimpleName();

    /**
     * Used as the path segment by restore(). restoreCheck() and restoreStart() take their segment
     * from the first form's params instead.
     */
    @SerializedName("id")
    public String id;
    @SerializedName("index")
    public int index;

    @SerializedName("payforms")
    public PayForm[] payforms;

    @SerializedName("title")
    public String title;
    @SerializedName("description")
    public String description;
    @SerializedName("button_text")
    public String buttonText;

    @SerializedName("how_to_use")
    public String howToUse;
    @SerializedName("how_to_use_packet")
    public String howToUsePacket;

    @SerializedName("is_active")
    public boolean is_active;

    @SerializedName("background_image")
    public String backgroundImage;

    /**
     * Returns the sized URL without storing it in backgroundImage. A null or empty image becomes ""
     * and stays that way.
     */
    public String getBackground(int w, int h){
        if (backgroundImage != null && !backgroundImage.isEmpty()) {
            String sized = backgroundImage + "?w=" + GlobalVar.scaleVal(w) + "&h=" + GlobalVar.scaleVal(h);
            Log.i(TAG, "backgroundImage: "+sized);
            return sized;
        }else{
            backgroundImage = "";
        }
        return backgroundImage;
    }

    /**
     * Reports the numeric index as the id. The string id is used only in the restore path.
     */
    @Override
    public long getId() {
        return index;
    }

    /**
     * shortname selects the flow in pay(). Of params, this class reads only "paysystem_shortname",
     * in the restore checks.
     */
    public static class PayForm extends DataObject {

        @SerializedName("shortname")
        public String shortname;

        @SerializedName("params")
        public Map<String, String> params;
    }

    /**
     * True when any form is phone, short_url, qrcode/qrcode_png or info. A list holding only
     * "saved_card" gives false here even though pay() handles it.
     */
    public boolean accept(){
        return (hasPhone() || hasUrl() || hasQRCode() || hasInfo());
    }

    /**
     * A null array or null shortnames are skipped, so a null or empty list gives false. The other
     * has* methods scan the same way.
     */
    public boolean hasPhone(){
        if (payforms != null) {
            for (PayForm form : payforms) {
                if (form.shortname != null && form.shortname.equals("phone")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasUrl(){
        if (payforms != null) {
            for (PayForm form: payforms){
                if (form.shortname != null){
                    if (form.shortname.equals("short_url")){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean hasInfo(){
        if (payforms != null) {
            for (PayForm form: payforms){
                if (form.shortname != null){
                    if (form.shortname.equals("info")){
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Both QR variants count, matching the two QR cases in pay().
     */
    public boolean hasQRCode(){
        if (payforms != null) {
            for (PayForm form: payforms){
                if (form.shortname != null){
                    if (form.shortname.equals("qrcode") || form.shortname.equals("qrcode_png") ){
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * cancel comes from the dialog's isCancel() on dismiss, or is true when pay() finds no known
     * form.
     */
    public interface PayResult{
        void onResult(boolean cancel);
    }

    public void payPhone(float _price , ActivityResultLauncher<Intent> launcher ,  PayResult res) {
        // The cast requires the current activity to be an EventsActivity. The dismiss listener is
        // attached after show(), and res is notified only on dismiss.
        PhoneDialog dialog = new PhoneDialog((EventsActivity) WinTools.getActivity()).setPayForms(this).setPrice(_price);
        dialog.show();
        dialog.setOnDismissListener(dialogInterface -> {
            if (res != null) {
                res.onResult(dialog.isCancel());
            }
        });
    }

    public void payUrl(float _price , ActivityResultLauncher<Intent> launcher ,  PayResult res){
        // The launch is deferred by 100 ms through a Handler on the calling thread's looper. res
        // is not invoked here; the outcome comes back through the launcher's result callback.
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(WinTools.CurrentActivity(), ActivityManager.paymentActivity);
            intent.putExtra("pref", "settings");
            // Passing this through putExtra needs PayForms to be Serializable or Parcelable for
            // this overload.
            intent.putExtra("payForms",this);
            intent.putExtra("payment_subscribe", true);
            intent.putExtra("price", Float.valueOf(_price));
            Activity activity = WinTools.CurrentActivity();
            if (activity != null && activity.getIntent()!= null){
                // Copies the "packet" extra from the current activity's intent, so the payment
                // activity receives the same purchase.
                intent.putExtra("packet",  activity.getIntent().getSerializableExtra("packet"));
            }
            launcher.launch(intent);
        },100);
    }

    public void payInfo(Packet _purchase, float _price, boolean _checkBalance, ActivityResultLauncher<Intent> launcher , PayResult res){
        // Unlike the phone flow, the info dialog also gets the purchase and the balance-check
        // flag.
        PayInfoDialog dialog = new PayInfoDialog((EventsActivity) WinTools.getActivity()).setPayForms(this)
                .setPrice(_price).setCheckBalance(_checkBalance).setPurchase(_purchase);

        dialog.show();

        dialog.setOnDismissListener(dialogInterface -> {
            if (res !=null) {
                res.onResult(dialog.isCancel());
            }
        });
    }

    public void payQrcode( Packet _purchase, float _price, boolean _checkBalance, ActivityResultLauncher<Intent> launcher , PayResult res){
        QRCodeDialog dialog = new QRCodeDialog((EventsActivity)WinTools.getActivity()).setPayForms(this).setPrice(_price).setCheckBalance(_checkBalance).setPurchase(_purchase);
        dialog.show();
        dialog.setOnDismissListener(dialogInterface -> {
            if (res != null) {
                res.onResult(dialog.isCancel());
            }
        });
    }

    // Dispatches on the first pay form that has a shortname
    public void pay(Packet _purchase, float _price, boolean _checkBalance, ActivityResultLauncher<Intent> launcher , PayResult res){
        // Only the first form with a non-null shortname counts. For example, forms [null, "info",
        // "phone"] give "info" and open the info dialog even though a phone form exists.
        String shortname = "";
        if (payforms != null) {
            for (PayForm form : payforms) {
                if (form.shortname != null) {
                    shortname = form.shortname;
                    break;
                }
            }
        }
        // An empty or unknown shortname falls to the default case. "saved_card" shares the phone
        // dialog.
        switch (shortname){
            case "short_url": {
                payUrl(_price, launcher, res);
                break;
            }
            case "phone":
            case "saved_card":{
                payPhone(_price, launcher, res);
                break;
            }
            case "qrcode":
            case "qrcode_png": {
                payQrcode(_purchase, _price, _checkBalance, launcher, res);
                break;
            }
            case "info":{
                payInfo(_purchase, _price, _checkBalance,launcher, res);
                break;
            }
            default:{
                // This path calls res without a null check, so callers must pass a non-null res
                // whenever the forms may not match a known case.
                res.onResult(true);
            }
        }
    }

    /**
     * Shared by every caller and null until a load with at least one account succeeds. Nothing in
     * this class clears it.
     */
    protected static PayForms[] payForms;
    public static void loadPayForms(Users.Account.loadAll loadAll){
        // There are four outcomes. A cached array is returned at once. With no user or no
        // accounts, the user is loaded and the method re-enters. Otherwise the first account's
        // forms are loaded and cached. With zero accounts, an empty array is returned.
        if (payForms == null){
            if (Users.user == null || Users.user.accounts == null){
                Users.self(new Users.UserLoad() {
                    @Override
                    public void onLoad(Users user) {
                        // The re-entry checks the cache and the accounts again with the freshly
                        // loaded user.
                        loadPayForms(loadAll);
                    }

                    @Override
                    public void onError(int code, Message detail) {
                        loadAll.onError(code,detail);
                    }
                });
                return;
            }
            if (Users.user.accounts.length > 0) {
                // Only accounts[0] is consulted, so other accounts' pay forms are never loaded
                // here.
                Users.user.accounts[0].loadPayForm(new Users.Account.loadAll() {
                    @Override
                    public void onLoad(PayForms[] payFormsList) {
                        payForms = payFormsList;
                        loadAll.onLoad(payForms);
                    }

                    @Override
                    public void onError(int code, Message detail) {
                        loadAll.onError(code,detail);
                    }
                });
            }
            else{
                // The empty result is not stored, so payForms stays null and the next call tries
                // again.
                loadAll.onLoad(new PayForms[0]);
            }
        }else{
            loadAll.onLoad(payForms);
        }
    }

    public void restore(PurchaseOffer.Transaction.load loader){
        // POSTs to billing/paysystem/{id}/restore with no arguments and parses the reply as a
        // Transaction array. Any exception becomes onError(-1, null), with a null detail, unlike
        // the Packet loaders.
        DataSource.post(new String[]{"billing","paysystem",this.id,"restore"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String res) {
                try{
                    Log.i(TAG,"restore:"+res);
                    PurchaseOffer.Transaction[] transactions = new Gson().fromJson(res,PurchaseOffer.Transaction[].class);
                    if (loader != null){
                        loader.onLoad(transactions);
                    }
                }catch (Exception e){
                    if (loader != null){
                        loader.onError(-1,null);
                    }
                }
            }
            @Override
            public void onError(int code, Message detail) {
                if (loader != null){
                    loader.onError(code,detail);
                }
            }
        },null);
    }

    /**
     * Calls billing/paysystem/{paysystem_shortname}/restore with process=check. The segment is
     * read from the first form's params, so payforms needs at least one entry with params.
     */
    public void restoreCheck(SberRestore.load loader){
        HashMap<String,String> args = new HashMap<>();
        args.put("process","check");

        DataSource.call(new String[]{"billing","paysystem",payforms[0].params.get("paysystem_shortname"),"restore"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String res) {
                try{
                    Log.i(TAG,"restore:"+res);
                    SberRestore sres = new Gson().fromJson(res,SberRestore.class);
                    if (loader != null){
                        loader.onLoad(sres);
                    }
                }catch (Exception e){
                    if (loader != null){
                        loader.onError(-1,null);
                    }
                }
            }
            @Override
            public void onError(int code, Message detail) {
                if (loader != null){
                    loader.onError(code,detail);
                }
            }
        },args);
    }

    public void restoreStart(SberRestore.load loader){
        HashMap<String,String> args = new HashMap<>();
        args.put("process","restore");

        // Same request as restoreCheck except process=restore, parsed into the same SberRestore
        // reply.
        DataSource.call(new String[]{"billing","paysystem",payforms[0].params.get("paysystem_shortname"),"restore"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String res) {
                try{
                    Log.i(TAG,"restore:"+res);
                    SberRestore sres = new Gson().fromJson(res,SberRestore.class);
                    if (loader != null){
                        loader.onLoad(sres);
                    }
                }catch (Exception e){
                    if (loader != null){
                        loader.onError(-1,null);
                    }
                }
            }
            @Override
            public void onError(int code, Message detail) {
                if (loader != null){
                    loader.onError(code,detail);
                }
            }
        },args);
    }

    /**
     * Reply of the restore check and start calls. getId() is a fixed 0 because the reply has no
     * identity of its own.
     */
    public static class SberRestore extends JObject{

        @Override
        public long getId() {
            return 0;
        }

        @SerializedName("result")
        public boolean result;
        @SerializedName("is_have_subscriptions")
        public boolean isHaveSubscriptions;

        public interface load extends ResponseObject.LoaderResult{
            void onLoad(SberRestore res);
        }

    }

}
