package ag.a24h.api;

import ag.common.models.JObject;

import com.google.gson.annotations.SerializedName;

/**
 * An error answer of the API, parsed by Gson from the body of a failed request, e.g.
 * {"error": {"message": "..."}, "error_code": "Subscription_needed", "status_code": 403}. The app
 * also builds one itself to carry a local error text to the error view (GlobalVar.error/info).
 */
public class Message extends JObject {

    public static class Error extends JObject {
        @SerializedName("message")
        public String message;

        public Error() {
        }

        public Error(String message) {
            this.message = message;
        }
    }

    @SerializedName("error")
    public Error error;

    @SerializedName("error_code")
    public String error_code;

    @SerializedName("status_code")
    public int status_code;

    /**
     * The sum due, sent with a refused payment.
     */
    @SerializedName("amount")
    public Float amount;

    public Message() {
    }

    public Message(Error error) {
        this.error = error;
    }

    public Message(String message) {
        this.error = new Error(message);
    }

    /**
     * The error text, "" when there is none.
     */
    public String getMessage() {
        if (error == null || error.message == null)
            return "";
        return error.message;
    }
}
