package ag.a24h.api.billing;

import ag.a24h.api.models.system.ImageScale;
import ag.a24h.api.models.system.Period;
import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

/**
 * Something the user can pay for: a packet, a purchase packet or a quick-sale bundle. Name,
 * texts, price, billing period, the agreement to accept, the Google Play product id and the card
 * design.
 */
public class PayProduct extends DataObject {

    /**
     * Pictures of the product card.
     */
    public static class Design extends DataObject {
        @SerializedName("background_tv")
        public String backgroundTV;
        @SerializedName("small_background_tv")
        public String smallBackgroundTV;
        @SerializedName("logo")
        public ImageScale logo;
        @SerializedName("mini_logo")
        public ImageScale miniLogo;
        @SerializedName("corner_badge")
        public ImageScale cornerBadge;
        @SerializedName("special_features")
        public ImageScale specialFeatures;
    }

    /**
     * Whether the packet list of the settings is expanded; one for all lists.
     */
    public static boolean isOpen = false;

    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    @SerializedName("description")
    public String description;
    @SerializedName("short")
    public String shortDescription;
    @SerializedName("price")
    public float price;
    @SerializedName("base")
    public Boolean base;
    @SerializedName("period")
    public String period;
    @SerializedName("period_human")
    public Period periodHuman;
    @SerializedName("agreement")
    public String agreement;
    @SerializedName("store_id")
    public String storeId;
    @SerializedName("design")
    public Design design;

    /**
     * Set from the content's availability data: the packet opens only some episodes.
     */
    public boolean notAllEpisodesAvailable;

    /**
     * Position in the list on screen.
     */
    public int index;

    @Override
    public long getId() {
        return id;
    }

    /**
     * Receives the products offered for a channel, content or library: purchase packets or
     * packets, or quick-sale bundles.
     */
    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(PayProduct[] products);

        void onLoad(QuickPackets[] products);
    }
}
