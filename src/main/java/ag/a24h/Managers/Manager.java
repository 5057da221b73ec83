package ag.a24h.Managers;

/**
 * Base of the managers: each runs one app-wide job (network, auth, updates, deep links, ...) from
 * static entry points or a single instance.
 */
public abstract class Manager {
}
