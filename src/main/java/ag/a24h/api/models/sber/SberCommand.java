package ag.a24h.api.models.sber;

import ag.common.models.JObject;

import com.google.gson.annotations.SerializedName;

/**
 * A command the voice assistant sends to the app ("settings", "search", "buy_success",
 * "buy_fail") with its argument.
 */
public class SberCommand extends JObject {
    @SerializedName("command")
    public String command;
    @SerializedName("data")
    public Object data;
}
