package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * A value with an id and a display text: list items of the settings, dialog buttons and player
 * messages. Subclasses decide how the text is built and which item is the selected one.
 */
public class Name extends DataObject {

    @SerializedName("id")
    protected long id;
    @SerializedName("name")
    public String name;

    public Name(long id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * A plain name is never the selected value; lists of settings values override this.
     */
    public boolean isSelect() {
        return false;
    }

    /**
     * One item per string, with the position in the array as its id: {"Retry", "Exit"} gives ids
     * 0 and 1.
     */
    public static Name[] fromStrings(String[] strings) {
        Name[] result = new Name[strings.length];
        for (int i = 0; i < strings.length; i++)
            result[i] = new Name(i, strings[i]);
        return result;
    }
}
