package ag.common.data;

import com.google.gson.annotations.SerializedName;

/**
 * A model whose id is a 64-bit number that may not fit a signed long (it arrives as a JSON number
 * or string and is kept as its decimal string). getId() gives the same 64 bits as a long.
 */
public class DataLongObject extends DataObject {

    @SerializedName("id")
    protected String idString;

    @Override
    public long getId() {
        try {
            return getLong(idString);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public String getStringId() {
        return idString;
    }

    /**
     * The same as getStringId, under the name the other models use for their string ids.
     */
    public String getStrId() {
        return idString;
    }

    /**
     * Keeps the id as given; throws NumberFormatException on text that getLong refuses.
     */
    public void setId(String id) {
        getLong(id);
        this.idString = id;
    }

    /**
     * Parses a decimal id: null or "" gives 0, a leading '-' a signed value, anything else an
     * unsigned 64-bit value ("18446744073709551615" gives -1). Throws NumberFormatException on
     * text that is not a number.
     */
    public static long getLong(String value) {
        if (value == null || value.isEmpty())
            return 0;
        if (value.startsWith("-"))
            return Long.parseLong(value);
        return Long.parseUnsignedLong(value);
    }

    /**
     * An unsigned decimal id; throws NumberFormatException on anything else.
     */
    public static long parseUnsignedLong(String value) {
        return Long.parseUnsignedLong(value);
    }

    /**
     * The inverse of getLong for non-negative text: -1 gives "18446744073709551615".
     */
    public static String toUnsignedString(long value) {
        return Long.toUnsignedString(value);
    }
}
