package ag.a24h.api.models.sber;

import ag.common.models.JObject;

/**
 * The order part of a purchase request to the smart app. No screen fills it yet, so it carries no
 * fields of its own.
 */
public class OrderInfo extends JObject {
}
