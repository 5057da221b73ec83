/*
 * Models a purchase offer that Gson decodes from server JSON, with nested purchase, payment-system
 * and transaction types, and issues the billing requests around it. call posts a purchase type to
 * users/self/purchases_offer and hands the decoded offer to a LoaderOne. A PaySystems entry of
 * that offer then supplies the data map that transaction or transactionSbol posts to
 * purchases_offer/transaction. Transaction.info reads a transaction's status, and pay posts to
 * users/self/purchases. Each request reports either the decoded object or an error code with a
 * Message through its loader, and parse failures use code -1.
 */
package ag.a24h.api.billing;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Period;
import ag.a24h.api.v3.Purchase.UserPurchase;
import ag.common.data.DataLongObject;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;

import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashMap;

public class PurchaseOffer extends DataObject {
    private static final String TAG = PurchaseOffer.class.getSimpleName();
    /**
     * id
     */
    @SerializedName("offer_id")
    public int id;

    /**
     * @return Id
     */
    @Override
    public long getId() {
        // Widens the int offer_id to the long id that DataObject expects.
        return id;
    }

    /**
     * список возможных покупок
     */
    @SerializedName("purchases")
    public Purchase[]    purchases;
    /**
     * список доступных платежных систем
     */
    @SerializedName("paysystems")
    public PaySystems[]  paySystems;
    /**
     * текущий статус предложения
     */
    @SerializedName("offer_status")
    public String offerStatus;

    /**
     * Вернуть покупку по идентификатору
     * @param id идентификатор покупки
     * @return покупка
     */
    public Purchase getPurchases(String id) {
        // Returns the first purchase whose string id equals id exactly, or null when none does. It
        // requires purchases to be non-null, which holds only when the reply carried a purchases
        // array.
        for (Purchase p : purchases) {
            if (p.getStringId().equals(id)){
                return p;
            }
        }
        return null;
    }
    public PaySystems paySystemExist(String shortName) {
        // Calls equals on shortName, so shortName must be non-null. An entry whose
        // payFormShortName is null simply fails to match. Returns the first match, or null.
        for (PaySystems p : paySystems) {
            if (shortName.equals(p.payFormShortName)){
                return p;
            }
        }
        return null;
    }

    /**
     * Получить предложение по идентификатору типа покупки
     * @param id
     * @param loader
     */
    public static void call(String id, LoaderOne loader){
        // Request body: the purchase type plus the offer and payment-system version strings, read
        // from app string resources.
        final HashMap<String, Object> params = new HashMap<>();
        params.put("purchase_type_id", id);
        params.put("offer_version", WinTools.getString(R.string.offer_version));
        params.put("paysystem_version", WinTools.getString(R.string.paysystem_version));
        Log.i(TAG, "purchases_offer purchase_type_id: " + id );
        // Posts to users/self/purchases_offer. The reply arrives as a raw string in onLoad, or as
        // a code and Message in onError.
        DataSource.post(new String[]{"users", "self", "purchases_offer"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                Log.i(TAG, "purchases_offer: " + response);
                try {
                    Gson gson = new Gson();
                    PurchaseOffer result = gson.fromJson(response, PurchaseOffer.class);
                    loader.onLoad(result);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    e.printStackTrace();
                    if (loader != null) {
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }
            }

            @Override
            public void onError(int code, Message message) {
                // Logs the word null when no Message was supplied, then passes the server code and
                // message through unchanged.
                Log.i(TAG, "purchases_offer: error" + (message == null ? "null" : message.getMessage()));
                loader.onError(code, message);
            }
        }, params, true);
    }

    /**
     * информация по покупке
     */
    public class Purchase extends DataLongObject {
        @SerializedName("is_have_trial")
        public boolean isHaveTrial;
        @SerializedName("trial_period")
        public Period trialPeriod;
        @SerializedName("period")
        public Period period;
        @SerializedName("next_payment")
        public NextPayment nextPayment;
        @SerializedName("title")
        public String title;
        @SerializedName("description")
        public String description;
        @SerializedName("short")
        public String shortDescription;
        @SerializedName("amount")
        public float amount;
        @SerializedName("is_have_money_on_balance")
        public boolean isHaveMoneyOnBalance;
        @SerializedName("paymant_from_balance_message")
        public String paymantFromBalanceMessage;
        @SerializedName("ptype")
        public String pay_type;

    }

    /**
     * сумма и дата следующего платежа
     */
    public class NextPayment extends DataLongObject {
        @SerializedName("amount")
        public float     amount;
        /**
         * Gson's default Date handling parses next_pay_at. A value it cannot read throws
         * JsonSyntaxException, which call reports as code -1.
         */
        @SerializedName("next_pay_at")
        public Date      nextPayAt;

    }

    /**
     * данные платежной системы
     */
    public class PaySystems extends DataObject {
        /**
         * Kept as a string; getPurchaseTypeId gives the numeric form.
         */
        @SerializedName("purchase_type_id")
        public String purchaseTypeId;
        @SerializedName("title")
        public String title;
        @SerializedName("description")
        public String description;
        @SerializedName("name")
        public String name;
        /**
         * This is the key that paySystemExist matches against.
         */
        @SerializedName("payform_shortname")
        public String payFormShortName;
        @SerializedName("how_to_use")
        public String howToUse;
        @SerializedName("how_to_use_packet")
        public String howToUsePacket;
        @SerializedName("is_saved_card")
        public boolean isSavedCard;
        @SerializedName("button_text")
        public String buttonText;
        /**
         * Captions for a price-change dialog; Transaction carries the same type.
         */
        @SerializedName("price_change_dialog")
        public PriceChangeDialog priceChangeDialog;
        /**
         * идентификатор тарифа и системы покупки
         */
        @SerializedName("data")
        public HashMap<String, Object> data;

        /**
         * Converts the string purchase_type_id with DataLongObject.getLong.
         */
        public long getPurchaseTypeId() {
            return DataLongObject.getLong(this.purchaseTypeId);
        }

        /**
         * @return Id
         */
        @Override
        public long getId() {
            // Always 0, because payment systems are told apart by payFormShortName rather than by
            // a numeric id.
            return 0;
        }

        /**
         * Title, message and button captions for the price-change dialog, all taken from the
         * reply.
         */
        public class PriceChangeDialog extends DataObject {
            @SerializedName("title")
            public String title;
            @SerializedName("message")
            public String message;
            @SerializedName("btn_ok")
            public String buttonOk;
            @SerializedName("btn_cancel")
            public String buttonCancel;
        }

        /**
         * Typed fields for offer and payment-system keys such as offer_id, is_trial and
         * paysystem_version.
         */
        public class Data extends DataObject {
            @SerializedName("offer_id")
            public int id;
            @SerializedName("purchase_type_id")
            public String purchase_type_id;
            @SerializedName("payform_shortname")
            public String payFormShortName;
            @SerializedName("is_trial")
            public boolean is_trial;
            @SerializedName("paysystem_name")
            public String paysystemName;
            @SerializedName("paysystem_version")
            public String paysystemVersion;

        }
    }

    /**
     * Транзакция от продавца
     */
    public static class Transaction extends DataLongObject {
        /**
         * Status, links and ids returned when a transaction is created. transaction_id stays a
         * string, and getTransactionId parses it on demand.
         */
        @SerializedName("status_description")
        public String                               statusDescription;
        @SerializedName("price_change_dialog")
        public PurchaseOffer.PaySystems.PriceChangeDialog   priceChangeDialog;
        @SerializedName("transaction_id")
        public String                               transactionId;
        /**
         * Decoded as a long here, while TransactionSbol reads its own invoice_id as a string.
         */
        @SerializedName("invoice_id")
        public long                                 invoice_id;
        @SerializedName("qrcode_ur")
        public String                               qrcodeUrl;
        @SerializedName("full_url")
        public String                               fullUrl;
        /**
         * Cache for getTransactionId; it stays null until a parse succeeds.
         */
        private Long transactionIdValue;

        public long getTransactionId() {
            try {
                // idString null or "-1" gives -1, and "-2" gives -2. Any other value parses
                // transactionId as unsigned decimal: Long.parseUnsignedLong on API 26 (O) and
                // later, the local parseUnsignedLong below that. Ids above Long.MAX_VALUE come
                // back negative. For example, "9223372036854775808" yields Long.MIN_VALUE.
                if (transactionIdValue == null) {
                    if (idString == null || idString.equals("-1") || idString.equals("-2")) {
                        transactionIdValue = (idString == null || idString.equals("-1")) ? -1L : -2L;
                    }else
                        transactionIdValue = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? Long.parseUnsignedLong(transactionId)
                            :    parseUnsignedLong(transactionId);
                }
            }catch (NumberFormatException e){
                // A failed parse returns -1 but leaves the cache null, so the next call tries
                // again.
                e.printStackTrace();
                return -1;
            }
            return transactionIdValue;
        }

        @Override
        public String getStringId() {
            // Returns the raw transaction_id, which info uses as the last path segment.
            return transactionId;
        }

        /**
         * запрос статуса
         * @param loader
         */
        public void info(TransactionInfo.loadOne loader) {

            // Left empty because the request path alone identifies the transaction.
            final HashMap<String, String> params = new HashMap<>();
            // Fetches users/self/transactions/<transaction_id> and decodes the reply as
            // TransactionInfo.
            DataSource.call(new String[] {"users", "self", "transactions", this.getStringId()}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String response) {
                    try {
                        TransactionInfo info = new Gson().fromJson(response, TransactionInfo.class);
                        // A pre_complete reply reaches onLoad with status in_progress, so callers
                        // see a single pending state. A reply with no status makes equals throw,
                        // which ends in onError.
                        if (info.status.equals("pre_complete")) info.status = "in_progress";
                        if (loader != null) loader.onLoad(info);
                    } catch (Exception e) {
                        // Any exception in decoding, in status handling or in the loader's own
                        // onLoad becomes code -1 with a null message.
                        if (loader != null) loader.onError(-1, null);
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null) loader.onError(code, message);
                }
            }, params);
        }

        /**
         * Callback for one created transaction, as used by transaction.
         */
        public interface loadOne extends ResponseObject.LoaderResult {
            void onLoad(Transaction result);
        }
        /**
         * Callback taking an array of transactions.
         */
        public interface load extends ResponseObject.LoaderResult {
            void onLoad(Transaction[] result);
        }

    }
    /**
     * Status snapshot returned by info. TransactionManager treats the statuses new, in_progress
     * and pre_complete as still pending.
     */
    public static class TransactionInfo extends DataLongObject {
        @SerializedName("amount")
        public float amount;
        @SerializedName("status_description")
        public String statusDescription;
        @SerializedName("status")
        public String status;

        public interface loadOne extends ResponseObject.LoaderResult {
            void onLoad(TransactionInfo result);
        }

    }

    /**
     * Транзакция от продавца (для СБОЛ)
     */
    public static class TransactionSbol extends DataLongObject {
        /**
         * The created transaction sits under the transaction key, with the invoice id as a string
         * beside it.
         */
        @SerializedName("transaction")
        public Transaction transaction;
        @SerializedName("invoice_id")
        public String invoice_id;
        public interface loadOne extends ResponseObject.LoaderResult {
            void onLoad(TransactionSbol result);
        }

    }

    /**
     * Receives the offer decoded by call, or an error code and Message.
     */
    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(PurchaseOffer result);
    }

    /** создать транзакцию */
    public void transaction( PurchaseOffer.PaySystems data, Transaction.loadOne loader){
        // Makes the same request with no extra parameters.
        transaction(data, loader, null);
    }

    /**
     * Создание транзакции
     */
    public void transaction(PurchaseOffer.PaySystems data,  Transaction.loadOne loader, HashMap<String, Object> params){

        // Sends data.data, the payment system's map of tariff and payment keys, to
        // users/self/purchases_offer/transaction.
        DataSource.post( new String[] {"users", "self", "purchases_offer", "transaction"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response){
                try {
                    Log.i(TAG, "transaction: " + response);
                    Gson gson = new Gson();
                    // Decodes the reply as a Transaction; its numeric id is parsed only later, by
                    // getTransactionId.
                    Transaction result = gson.fromJson(response, Transaction.class);
                    Log.i(TAG, response);
                    loader.onLoad(result);
                } catch (JsonSyntaxException | IllegalStateException | IllegalArgumentException e) {
                    e.printStackTrace();
                    if (loader != null) {
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }
            }
            @Override
            public void onError(int code, Message message) { loader.onError(code, message); }
        }, data.data);
    }

    /** создать транзакцию (для СБОЛ)*/
    public void transactionSbol( PurchaseOffer.PaySystems data, TransactionSbol.loadOne loader){

        // Uses the same endpoint and body as transaction, but decodes the reply as
        // TransactionSbol, which wraps the transaction.
        DataSource.post( new String[] {"users", "self", "purchases_offer", "transaction"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response){
                try {
                    Log.i(TAG, "transaction: " + response);
                    Gson gson = new Gson();
                    TransactionSbol result = gson.fromJson(response, TransactionSbol.class);
                    Log.i(TAG, response);
                    loader.onLoad(result);
                } catch (JsonSyntaxException | IllegalStateException | IllegalArgumentException e) {
                    e.printStackTrace();
                    if (loader != null) {
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }
            }
            @Override
            public void onError(int code, Message message) { loader.onError(code, message); }
        }, data.data);
    }

    /**
     * Получить результат покупки
     */
    public void pay(String id, UserPurchase.LoaderOne loader){

        // Request body: purchase_type_id always, and account_id only when a user with an account
        // is loaded.
        final HashMap<String, Object> params = new HashMap<>();
        params.put("purchase_type_id", id);
        if(Users.user != null && Users.user.getAccount() != null)
            params.put("account_id", Users.user.getAccount().id);

        // Posts to users/self/purchases and decodes the reply as UserPurchase.
        DataSource.post(new String[] {"users", "self", "purchases"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response){
                try {
                    Gson gson = new Gson();
                    Log.i(TAG, "r: "+ response);
                    UserPurchase result = gson.fromJson(response, UserPurchase.class);
                    Log.i(TAG, "purchases_offer: " + response);
                    loader.onLoad(result);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    e.printStackTrace();
                    if (loader != null) {
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }
            }
            @Override
            public void onError(int code, Message message) { loader.onError(code, message); }
        }, params);
    }

}
