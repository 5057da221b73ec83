package ag.a24h.api.widget;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * The "parental_dialogue" object of users/self: a dialog the server asks the app to show about
 * parental control. Users.haveParentDialog checks its type.
 */
public class ParentalDialogue extends DataObject {

    @SerializedName("type")
    public String type;
}
