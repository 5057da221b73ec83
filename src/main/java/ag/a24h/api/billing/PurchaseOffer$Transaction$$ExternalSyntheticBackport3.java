/*
 * Parses a decimal string as an unsigned long by delegating with radix 10.
 */
package ag.a24h.api.billing;

public final class PurchaseOffer$Transaction$$ExternalSyntheticBackport3 {
    public static long parseUnsignedLong(java.lang.String transactionId) {
        return ag.a24h.api.billing.PurchaseOffer$Transaction$$ExternalSyntheticBackport4.parseUnsignedLong(transactionId, 10);
    }
}
