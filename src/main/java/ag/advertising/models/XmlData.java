package ag.advertising.models;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * The VAST element: its ads, and the Error URLs a VAST without ads may carry.
 */
public class XmlData extends DataObject {
    @SerializedName("@version")
    public String version;

    @SerializedName("Ad")
    public XMLVastModels.Ad[] ads;

    @SerializedName("Error")
    public XMLVastModels.Tracker[] error;

    public XMLVastModels.Ad[] getAds() {
        return ads == null ? new XMLVastModels.Ad[0] : ads;
    }

    public XMLVastModels.Tracker[] getError() {
        return error == null ? new XMLVastModels.Tracker[0] : error;
    }
}
