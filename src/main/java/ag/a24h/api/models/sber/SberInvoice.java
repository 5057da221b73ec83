package ag.a24h.api.models.sber;

import ag.common.models.JObject;

import com.google.gson.annotations.SerializedName;

/**
 * Parameters of a purchase by an invoice already created on the server.
 */
public class SberInvoice extends JObject {
    @SerializedName("invoice_id")
    public long invoiceId;

    public SberInvoice(long invoiceId) {
        this.invoiceId = invoiceId;
    }

    @Override
    public long getId() {
        return invoiceId;
    }
}
