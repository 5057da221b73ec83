/*
 * Declares an empty final class with no fields or methods.
 */
package ag.a24h.api.billing;

public final class PurchaseOffer$Transaction$$ExternalSyntheticBackport0 {
}
