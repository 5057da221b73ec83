package ag.a24h.api.models.sber;

import ag.common.models.JObject;

import com.google.gson.annotations.SerializedName;

/**
 * Parameters of a purchase the smart app carries out itself: what is bought and the order.
 */
public class BuyParameters extends JObject {
    @SerializedName("card_info")
    public CardInfo cardInfo;
    @SerializedName("order_info")
    public OrderInfo orderInfo;

    public BuyParameters(CardInfo cardInfo, OrderInfo orderInfo) {
        this.cardInfo = cardInfo;
        this.orderInfo = orderInfo;
    }
}
