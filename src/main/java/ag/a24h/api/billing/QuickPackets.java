package ag.a24h.api.billing;

import ag.a24h.api.models.system.Period;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

/**
 * A quick-sale bundle ({channels|contents|libraries}/{id}/quick_sales_packets): packets that are
 * bought together for a total price. The loaders replace the id with the position in the list.
 */
public class QuickPackets extends PayProduct {
    @SerializedName("packets")
    public Packet[] packets = new Packet[0];
    @SerializedName("total_price")
    public float totalPrice;

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(QuickPackets[] packets);
    }

    /**
     * The packet names, joined with commas.
     */
    public String getTitle() {
        StringBuilder sb = new StringBuilder();
        for (Packet packet : packets) {
            if (packet.name == null || packet.name.isEmpty()) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(packet.name);
        }
        return sb.toString();
    }

    /**
     * The packet descriptions, one per line.
     */
    public String getDescription() {
        StringBuilder sb = new StringBuilder();
        for (Packet packet : packets) {
            if (packet.description == null || packet.description.isEmpty()) continue;
            if (sb.length() > 0) sb.append("\n");
            sb.append(packet.description);
        }
        return sb.toString();
    }

    /**
     * The packet ids, each after an underscore ("_12_40"), for statistics event names.
     */
    public String getIds() {
        StringBuilder sb = new StringBuilder();
        for (Packet packet : packets)
            sb.append('_').append(packet.getId());
        return sb.toString();
    }

    /**
     * The billing period of the first packet that has one; empty when none has.
     */
    public Period getPeriod() {
        for (Packet packet : packets) {
            if (packet.periodHuman != null) return packet.periodHuman;
            if (packet.period != null) return new Period(packet.period);
        }
        return new Period(0, 0, 0);
    }
}
