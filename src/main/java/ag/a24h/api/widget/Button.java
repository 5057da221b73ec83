package ag.a24h.api.widget;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * One action button of a server dialog (ConfirmListDialog): the text it shows, the action name it
 * reports (metrics "focus_"/"click_" + action, ConfirmListAction.onAccept) and whether it is the
 * primary one, which gets the first focus. ConfirmListDialog renumbers the ids by position.
 */
public class Button extends DataObject {

    @SerializedName("id")
    public long id;

    @SerializedName("title")
    public String title;

    @SerializedName("action")
    public String action;

    @SerializedName("is_primary")
    public boolean isPrimary;

    @Override
    public long getId() {
        return id;
    }
}
