package ag.a24h.api.models.system;

import ag.a24h.api.models.system.property.StartType;

/**
 * Receives the outcome of a playback start request.
 */
public interface Start {
    void result(StartType type);
}
