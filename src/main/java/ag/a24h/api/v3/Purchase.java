/*
 * Models a purchasable packet received as JSON, together with its periods, purchase types, store
 * sources, the user's own purchase and its subscription. The static load and the instance load and
 * periods read packet data. delete, renew and change act on the user's purchase under
 * users/self/purchases. Each request parses the reply with Gson and passes it to the supplied
 * loader; a parse failure is reported as onError(-1) with the exception message. The
 * subscription's action strings drive existAction, getAction and isPayed, and the first two fill a
 * missing subscription from Billing's active purchase.
 */
package ag.a24h.api.v3;

import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.system.Period;
import ag.common.data.DataLongObject;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.models.JObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashMap;

public class Purchase extends PayProduct {
    /**
     * Present only when the user holds this packet; delete and renew do nothing while it is null.
     */
    @SerializedName("user_purchase") public UserPurchase userPurchase;
    @SerializedName("trial_period_human") public Period trialPeriod;
    @SerializedName("is_public") public boolean isPublic;
    @SerializedName("is_trial") public boolean isTrial;
    @SerializedName("subscription") private Subscription subscription;
    public Subscription getSubscription() {
        return subscription;
    }

    /**
     * Returns the subscription's own array when there is one, and otherwise a new empty array.
     * Unlike existAction, it never asks Billing.
     */
    public String [] getActions(){
        if (subscription != null && subscription.actions != null) return subscription.actions;
        return new String[] { };
    }

    /**
     * When subscription is missing, it copies the one from Billing's active purchase with the same
     * id and keeps it in this object, so getActions and isPayed see it afterwards. Names are
     * matched exactly, case included.
     */
    public boolean existAction( String name ) {
        if ( subscription==null ) {
            Purchase purchase = Billing.getInstance().getActivePurchase( getId() );
            if (purchase != null) subscription = purchase.subscription;
        }
        if (subscription != null && subscription.actions != null ) {
            for ( String action: subscription.actions ) {
                if ( action.equals(name) ) return true;
            }
        }
        return false;
    }
    // returns the last available action, "info" when there is none
    public String getAction(){
        // Example: actions ["renew","cancel"] give "cancel"; a null or empty action list leaves
        // "info".
        String res ="info";
        if ( subscription==null ) {
            Purchase purchase = Billing.getInstance().getActivePurchase( getId() );
            if (purchase != null) subscription = purchase.subscription;
        }
        if (subscription != null && subscription.actions !=null ){
            for(String action: subscription.actions){
                res  = action;
            }
        }
        return res;
    }
    /**
     * Counts as paid unless "can_subscribe" is among the actions, so a missing subscription also
     * counts as paid. It does not consult Billing, so the answer can change once existAction or
     * getAction has filled subscription.
     */
    public boolean isPayed(){
        if (subscription != null && subscription.actions !=null ){
            for(String action: subscription.actions){
                if ( "can_subscribe".equals( action )) {
                    return false;
                }
            }
        }
        return true;
    }



    /**
     * Lists the channels and libraries the packet gives access to, as sent under
     * target_available_at.
     */
    @SerializedName("target_available_at") private Target availableAt;
    public class Target extends DataObject {

        @SerializedName("channels")   public ChannelList[] channelLists;
        @SerializedName("libraries")  public Library[]     libraries;
    }

    /**
     * Parsed as a float straight from the JSON number.
     */
    @SerializedName("trial_amount") public float trialAmount;

    public static class PurchasePeriod extends JObject {
        @SerializedName("period") public String period;
        @SerializedName("description") public String description;
        @SerializedName("purchases_type") public PurchasesType[] purchasesType;
        @SerializedName("store_id") public String storeId;

        // prefers a type with a trial, otherwise the first one
        public PurchasesType get(){
            // Returns null for a null or empty array. Example: types [A without trial, B with
            // trial, C with trial] give B; with no trial anywhere, the first type is returned.
            if ( purchasesType != null && purchasesType.length > 0 ) {
                for (PurchasesType type: purchasesType ){
                    if ( type.isHaveTrial ) return type;

                }
                return purchasesType[0];

            }
            return null;
        }

        @Override
        public long getId() {
            // Periods carry no id of their own, so this is always 0.
            return 0;
        }

        public interface LoaderOne extends ResponseObject.LoaderResult {
            void onLoad(PurchasePeriod period);
        }


        public class PurchasesType extends DataLongObject {
            @SerializedName("description") public String description;
            @SerializedName("short") public String shortDescription;
            @SerializedName("libraries") public String title;
            @SerializedName("params") public String[] params;
            @SerializedName("amount") public float amount;
            @SerializedName("period") public String period;
            @SerializedName("period_human") public Period periodHuman;
            @SerializedName("is_have_trial") public boolean isHaveTrial;
            @SerializedName("trial_period_human") public Period trialPeriod;
            @SerializedName("trial_amount") public float trialAmount;
            @SerializedName("purchase_type") public String purchaseType;
            @SerializedName("sources") public PurchaseSource[] sources;
            @SerializedName("store_sources") public StoreSources[] storeSources;
            @SerializedName("is_cancelable") public boolean isCancelable;
            @SerializedName("ptype") public String paymentType;
            /**
             * Boxed so that a missing JSON field stays null, which is distinct from false.
             */
            @SerializedName("is_next_purchase") public Boolean isNextPurchase;
        }

        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(PurchasePeriod[] periods );
        }

        public class PurchaseSource extends DataObject {
            @SerializedName("id") public int id;
            @SerializedName("source_type") public String sourceType;
            @SerializedName("ext_id") public String ext_id;

            @Override
            public long getId() {
                // The int id is widened to satisfy the long getId contract.
                return id;
            }
        }
    }

    public static class StoreSources extends DataObject {
        @SerializedName("external_id") public String externalId;
        @SerializedName("store_source") public StoreSourcesName store_source;

        public static class StoreSourcesName extends DataObject{
            @SerializedName("name") public String name;
        }
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Purchase[] purchase );
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Purchase purchase );
    }


    /**
     * Returned by delete, renew and change. Its getStringId supplies the last path segment for
     * delete and renew.
     */
    public static class UserPurchase extends DataLongObject {
        @SerializedName("purchase_type")     public PurchasePeriod.PurchasesType      purchaseType;
        @SerializedName("message")           public String             message;
        public interface LoaderOne extends ResponseObject.LoaderResult {
            void onLoad(UserPurchase purchase);
        }
    }

    /**
     * The dates are parsed by Gson's default Date handling for the server's strings.
     */
    public class Subscription extends DataObject {
        @SerializedName("actions") public String[] actions;
        @SerializedName("end_at") public Date endAt;
        @SerializedName("start_at") public Date startAt;
        @SerializedName("next_pay_at") public Date nextPayAat;
    }

    /**
     * Sends DELETE to users/self/purchases/{id} and parses the reply as a UserPurchase. loader
     * must be non-null: the success and server-error paths call it without a check.
     */
    public void delete (final UserPurchase.LoaderOne loader ){
        if ( userPurchase !=null ) {
            DataSource.delete(new String[]{"users", "self", "purchases",
                    userPurchase.getStringId()}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(final String body) {
                    try {
                        UserPurchase res = new Gson().fromJson(body, UserPurchase.class);
                        loader.onLoad( res );
                    } catch (JsonSyntaxException | IllegalStateException e) {
                        if (loader != null) {
                            loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }
                }

                @Override
                public void onError(final int error, final Message msg) {
                    loader.onError(error, msg);
                }
            });
        }
    }

    /**
     * Reactivates the purchase by sending a PATCH with status=active to the same path that delete
     * uses.
     */
    public void renew (final UserPurchase.LoaderOne loader ){
        if ( userPurchase !=null ) {
            HashMap<String, String> fields = new HashMap<String, String>();
            fields.put("status", "active");
            DataSource.patch(new String[]{"users", "self", "purchases",
                    userPurchase.getStringId()}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(final String body) {
                    try {
                        UserPurchase res = new Gson().fromJson(body, UserPurchase.class);
                        loader.onLoad(res);
                    } catch (JsonSyntaxException | IllegalStateException e) {
                        if (loader != null) {
                            loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }
                }

                @Override
                public void onError(final int error, final Message msg) {
                    loader.onError(error, msg);
                }
            } , fields);
        }
    }

    /**
     * Requests every packet from purchasepackets with no parameters; the parsed array goes to the
     * loader as it is.
     */
    public static void load (final Loader loader ){
            DataSource.call(new String[]{"purchasepackets"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(final String body) {
                    try {
                        Purchase[] lists = new Gson().fromJson(body, Purchase[].class);
                        loader.onLoad( lists );
                    }catch (JsonSyntaxException | IllegalStateException e){
                        if ( loader != null ) {
                            loader.onError(-1, new Message(new Message.Error(e.getMessage() )));
                        }
                    }
                }

                @Override
                public void onError(final int error, final Message msg) {
                    loader.onError(error, msg);
                }
            } , null );
    }

    /**
     * Request body for change. Its account id is read from Users.user when it is built, so a
     * signed-in user is needed before change is called.
     */
    protected class Changer extends JObject {
        @SerializedName("account_id")   public String account_id;
        @SerializedName("purchase_type_id") public String purchase_type_id;

        Changer ( String purchase_type_id ){
            this.purchase_type_id = purchase_type_id;
            this.account_id = Users.user.getAccount().getStrId();
        }

        @Override
        public long getId() {
            return 0;
        }
    }

    /**
     * POSTs a new purchase for the chosen type, with the id sent as a string. Example: type id 42
     * is sent as purchase_type_id "42". The reply parses into a UserPurchase.
     */
    public void change (PurchasePeriod.PurchasesType type, final UserPurchase.LoaderOne loader ){
        Changer changer = new Changer("" + type.getId() );
            DataSource.post(new String[]{"users", "self", "purchases"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(final String body) {
                    try {
                        UserPurchase res = new Gson().fromJson(body, UserPurchase.class);
                        loader.onLoad( res );
                    }catch (JsonSyntaxException | IllegalStateException e){
                        if ( loader != null ) {
                            loader.onError(-1, new Message(new Message.Error(e.getMessage() )));
                        }
                    }
                }

                @Override
                public void onError(final int error, final Message msg) {
                    loader.onError(error, msg);
                }
            } , changer );
    }

    /**
     * Fetches purchasepackets/{id} and hands over a newly parsed Purchase. This object itself is
     * not updated.
     */
    public void load ( final LoaderOne loader){
        DataSource.call(new String[]{"purchasepackets", "" + id }, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(final String body) {
                try {
                    Purchase res = new Gson().fromJson(body, Purchase.class);
                    loader.onLoad(res);
                }catch (JsonSyntaxException | IllegalStateException e){
                    if ( loader != null ) {
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }
            }

            @Override
            public void onError(final int error, final Message msg) {
                loader.onError(error, msg);
            }
        } , null );
    }

    /**
     * Reads packets/{id}/purchaseperiods; this path starts with packets, not purchasepackets. On a
     * parse failure, the stack trace is printed before the error is reported.
     */
    public void periods ( final PurchasePeriod.Loader loader){
        DataSource.call(new String[]{"packets", "" + id, "purchaseperiods"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(final String body) {
                try {
                    PurchasePeriod[] periods = new Gson().fromJson(body, PurchasePeriod[].class );
                    loader.onLoad(periods);
                }catch ( JsonSyntaxException | IllegalStateException e ) {
                    e.printStackTrace();
                    if ( loader != null ) {
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }
            }

            @Override
            public void onError(final int error, final Message msg) {
                loader.onError(error, msg);
            }
        } , null );
    }
}
