package ag.a24h._leanback.models;

/**
 * A menu button of the EPG info panel. It is an IconMenu of its own class so the panel's list can
 * draw it apart from the content card buttons.
 */
public class IconMenuFocus extends IconMenu {

    public IconMenuFocus(long id, String name, int icon) {
        super(id, name, icon);
    }
}
