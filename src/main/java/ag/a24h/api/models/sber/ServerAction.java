package ag.a24h.api.models.sber;

import ag.common.models.JObject;

import com.google.gson.annotations.SerializedName;

/**
 * A server action the app sends to its assistant smart app: the action id and its parameters.
 */
public class ServerAction extends JObject {
    @SerializedName("action_id")
    public String actionId;
    @SerializedName("parameters")
    public JObject parameters;

    public ServerAction(String actionId, JObject parameters) {
        this.actionId = actionId;
        this.parameters = parameters;
    }
}
