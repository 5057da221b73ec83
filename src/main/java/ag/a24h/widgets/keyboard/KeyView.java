package ag.a24h.widgets.keyboard;

import ag.common.models.JObject;
import ag.common.tools.WinTools;

/**
 * One key of the on-screen keyboard: the text it types, the key code it stands for (a KeyEvent
 * code, or a negative code for the keyboard's own commands: -100 voice, -21/-22/-30/-31/-32 layout
 * switches), how it is drawn (type, drawable, left margin). It travels through the event bus as
 * the "obj" extra, so it is a (Serializable) JObject.
 * The layout in use (KeyboardTypes.*) is kept here for the whole process.
 */
public class KeyView extends JObject {

    /**
     * Source of the ids: every key gets its own, so the adapter's stable ids never repeat even
     * though codes do (spacers all have code 0).
     */
    private static long lastId;

    private static KeyboardTypes.KeyboardChars keyBoard;

    public final long id;
    public final int code;
    public final KeyType type;
    /**
     * Image resource for image keys, 0 otherwise.
     */
    public final int drawable;
    /**
     * Unscaled left margin.
     */
    public final int margin;
    private final String value;
    /**
     * String resource of a key whose label depends on the locale (the language keys), 0 otherwise.
     */
    private final int valueRes;

    private KeyView(String value, int valueRes, int code, int drawable, KeyType type, int margin) {
        this.id = nextId();
        this.value = value;
        this.valueRes = valueRes;
        this.code = code;
        this.drawable = drawable;
        this.type = type;
        this.margin = margin;
    }

    public KeyView(String value, int code, KeyType type) {
        this(value, 0, code, 0, type, 0);
    }

    public KeyView(String value, int code, KeyType type, int margin) {
        this(value, 0, code, 0, type, margin);
    }

    /**
     * An image key drawn the default way (KeyType.IMAGE).
     */
    public KeyView(String value, int code, int drawable) {
        this(value, 0, code, drawable, KeyType.IMAGE, 0);
    }

    public KeyView(String value, int code, int drawable, KeyType type) {
        this(value, 0, code, drawable, type, 0);
    }

    public KeyView(String value, int code, int drawable, KeyType type, int margin) {
        this(value, 0, code, drawable, type, margin);
    }

    public KeyView(int valueRes, int code, KeyType type) {
        this(null, valueRes, code, 0, type, 0);
    }

    public KeyView(int valueRes, int code, KeyType type, int margin) {
        this(null, valueRes, code, 0, type, margin);
    }

    private static synchronized long nextId() {
        return ++lastId;
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * The text the key shows and types; a resource label is read in the current locale.
     */
    public String showValue() {
        if (valueRes != 0 && WinTools.getContext() != null)
            return WinTools.getContext().getString(valueRes);
        return value == null ? "" : value;
    }

    public static void setKeyBoard(KeyboardTypes.KeyboardChars board) {
        keyBoard = board;
    }

    /**
     * The layout in use; the plain English one until a layout is chosen.
     */
    public static KeyboardTypes.KeyboardChars getKeyBoard() {
        if (keyBoard == null)
            keyBoard = KeyboardTypes.Eng;
        return keyBoard;
    }
}
