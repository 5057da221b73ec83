package ag.a24h._leanback.models;

import ag.common.data.DataObject;

/**
 * One button of the content card and EPG info menus: an icon and a title. The main buttons take
 * their id from MenuType.index(), so the id tells which action a click runs. Sub-buttons (seasons,
 * person roles) carry the object they stand for in content.
 */
public class IconMenu extends DataObject {

    /**
     * The kinds of main buttons. The content card's click handler switches on the ordinal, so the
     * order of the constants matters: schedule 1, library 2, trailer 5, same 6, fav 7, pay 8.
     */
    public enum MenuType {
        none("none"),
        schedule("play"),
        library("play_library"),
        seasons("seasons"),
        actors("actors"),
        trailer("trailer"),
        same("similar"),
        fav("favorite"),
        pay("pay"),
        info("info"),
        season("season");

        private final String metrics;

        MenuType(String metrics) {
            this.metrics = metrics;
        }

        /**
         * The id a button of this kind gets.
         */
        public int index() {
            return ordinal();
        }

        /**
         * Name used in metrics events, "none" for a button that reports nothing.
         */
        public String metrics() {
            return metrics;
        }

        /**
         * The kind of a button id; an id that is no kind gives none.
         */
        public static MenuType getValue(long id) {
            for (MenuType type : values())
                if (type.index() == id)
                    return type;
            return none;
        }
    }

    protected long id;
    public String name;
    public int icon;
    public DataObject content;

    /**
     * An empty button, shown until the real ones are built.
     */
    public IconMenu() {
        this(MenuType.none.index(), "", 0);
    }

    public IconMenu(long id, String name, int icon) {
        this.id = id;
        this.name = name;
        this.icon = icon;
    }

    public IconMenu(long id, String name, DataObject content) {
        this.id = id;
        this.name = name;
        this.content = content;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String metrics() {
        return MenuType.getValue(id).metrics();
    }
}
