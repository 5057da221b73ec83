package ag.a24h.api.models.system;

import ag.common.data.DataObject;

/**
 * Blank spacer card of the given width in a horizontal row (for example before the first real
 * item). Negative ids keep spacers apart from real items.
 */
public class WidthEmpty extends DataObject {
    protected final long id;
    public final int width;

    public WidthEmpty(long id, int width) {
        this.id = id;
        this.width = width;
    }

    @Override
    public long getId() {
        return id;
    }
}
