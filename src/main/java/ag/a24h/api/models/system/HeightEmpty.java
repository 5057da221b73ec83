package ag.a24h.api.models.system;

import ag.common.data.DataObject;

/**
 * Blank spacer row of the given height at the end of a vertical list, so the last real row can
 * scroll up to the focus line.
 */
public class HeightEmpty extends DataObject {
    protected final long id;
    public final int height;

    public HeightEmpty(long id, int height) {
        this.id = id;
        this.height = height;
    }

    @Override
    public long getId() {
        return id;
    }
}
