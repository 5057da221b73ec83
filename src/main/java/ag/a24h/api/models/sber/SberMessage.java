package ag.a24h.api.models.sber;

import ag.common.models.JObject;

import com.google.gson.annotations.SerializedName;

/**
 * A plain message from the voice assistant (a payload without a command).
 */
public class SberMessage extends JObject {
    @SerializedName("message")
    public String message;
    @SerializedName("type")
    public String type;
}
