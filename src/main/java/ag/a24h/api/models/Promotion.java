package ag.a24h.api.models;

import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.Image;
import ag.a24h.api.models.system.ImageScale;
import ag.common.data.DataLongObject;

import com.google.gson.annotations.SerializedName;

/**
 * A promotion card of a home-screen row (the promotions of rows/{id}): texts, pictures for the
 * different card designs and the destination a click opens. row and library_id are filled in
 * after loading from the row the promotion came with.
 */
public class Promotion extends DataLongObject {
    @SerializedName("title")
    public String name;
    @SerializedName("short")
    public String shortDescription;
    @SerializedName("description")
    public String description;
    @SerializedName("images")
    public Image[] images;
    @SerializedName("background")
    public ImageScale background;
    @SerializedName("graphic_title")
    public ImageScale graphicTitle;
    @SerializedName("focused_btn_icon")
    public ImageScale focusedBtnIcon;
    @SerializedName("unfocused_btn_icon")
    public ImageScale unfocusedBtnIcon;
    @SerializedName("destination")
    public Destination destination;

    public long library_id;
    public RowSetsDetail.Row row;

    public Promotion(long id) {
        setId(toUnsignedString(id));
    }

    /**
     * The first picture of the type, else the first picture, else "".
     */
    public String getImage(String type) {
        if (images == null || images.length == 0) return "";
        for (Image image : images)
            if (type != null && type.equals(image.type)) return image.src;
        return images[0].src;
    }
}
