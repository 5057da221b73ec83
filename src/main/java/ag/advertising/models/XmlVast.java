package ag.advertising.models;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * A VAST document as GsonXml reads it with the root kept: vast is its VAST element, null when the
 * root is something else.
 */
public class XmlVast extends DataObject {
    @SerializedName("VAST")
    public XmlData vast;
}
