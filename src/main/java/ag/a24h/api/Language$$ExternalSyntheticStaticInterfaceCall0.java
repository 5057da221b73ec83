/*
 * Declares an empty final class with no fields or methods.
 */
package ag.a24h.api;

public final class Language$$ExternalSyntheticStaticInterfaceCall0 {}
