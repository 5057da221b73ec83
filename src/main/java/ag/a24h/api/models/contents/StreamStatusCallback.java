package ag.a24h.api.models.contents;

import ag.a24h.api.models.system.Start;
import ag.a24h.api.models.system.property.StartType;

/**
 * A playback start callback whose handler is named status: the start result is passed on to it.
 */
public abstract class StreamStatusCallback implements Start {

    public abstract void status(StartType type);

    @Override
    public void result(StartType type) {
        status(type);
    }
}
