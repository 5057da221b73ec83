/*
 * A genre read by Gson from JSON: a numeric id and a display name.
 */
package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

public class Genre extends DataObject {
    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;

    /**
     * Reports the JSON "id" value as the object's id.
     */
    @Override
    public long getId() {
        return id;
    }
}
