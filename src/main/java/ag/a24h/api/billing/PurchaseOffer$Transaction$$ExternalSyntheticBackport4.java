/*
 * Parses a whole string as an unsigned long in the given radix, from index 0 to its length.
 */
package ag.a24h.api.billing;

public final class PurchaseOffer$Transaction$$ExternalSyntheticBackport4 {
    public static long parseUnsignedLong(java.lang.String s, int radix) {
        return ag.a24h.api.billing.PurchaseOffer$Transaction$$ExternalSyntheticBackport2.parseUnsignedLong(s, 0, s.length(), radix);
    }
}
