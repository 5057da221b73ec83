/*
 * Lists the start outcomes as plain enum constants, with no fields or methods.
 */
package ag.a24h.api.models.system.property;

public enum StartType {
    ok, already, access, age, age_schedule, ad, blackOur, future, error, guest
}
