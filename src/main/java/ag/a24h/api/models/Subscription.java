package ag.a24h.api.models;

import ag.a24h.api.billing.Packet;
import ag.a24h.api.models.system.Image;
import ag.common.data.DataLongObject;
import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

/**
 * A packet the user is subscribed to (users/self/subscriptions): the packet, its kind ("trial",
 * "promo", ...), whether it renews or is paused, the end date and the server's message about the
 * last change.
 */
public class Subscription extends DataLongObject {
    @SerializedName("packet")
    public Packet packet;
    @SerializedName("type")
    public String type;
    @SerializedName("renew")
    public boolean renew;
    @SerializedName("is_paused")
    public boolean isPaused;
    @SerializedName("end_at")
    public String endAt;
    @SerializedName("message")
    public String message;

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Subscription[] subscriptions);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Subscription subscription);
    }

    /**
     * An online cinema included in a packet.
     */
    public static class Video extends DataObject {
        @SerializedName("id")
        public long id;
        @SerializedName("title")
        public String title;
        @SerializedName("images")
        public Image[] images;

        @Override
        public long getId() {
            return id;
        }

        /**
         * The picture of type "packet", else the first picture, else "".
         */
        public String getPacketImage() {
            if (images == null || images.length == 0) return "";
            for (Image image : images)
                if ("packet".equals(image.type)) return image.src;
            return images[0].src;
        }
    }
}
