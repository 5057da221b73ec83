package ag.a24h.api.models.system;

import ag.common.data.DataObject;

/**
 * Screen rectangle of the focused row or card, in pixels, sent with "focus_position" so the
 * activity can move its focus frame there.
 */
public class FocusPosition extends DataObject {
    public int left;
    public int top;
    public int width;
    public int height;

    public FocusPosition(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
}
