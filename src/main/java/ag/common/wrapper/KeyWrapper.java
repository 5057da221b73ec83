package ag.common.wrapper;

import ag.common.system.SysKey;

/**
 * Keys of the old search screen: its on-screen keyboard sets and the system keys the old player
 * leaves to the system.
 */
public class KeyWrapper extends Wrapper {

    private static final String RUS = "АБВ";
    private static final String ENG = "ABC";
    private static final String NUM = "123";

    /**
     * Every set ends with "_" (typed as a space) and "<" (backspace), as the search screen reads
     * them.
     */
    private static final String[] RUS_CHARS = {
            "а", "б", "в", "г", "д", "е", "ё", "ж", "з", "и", "й", "к", "л", "м", "н", "о", "п",
            "р", "с", "т", "у", "ф", "х", "ц", "ч", "ш", "щ", "ъ", "ы", "ь", "э", "ю", "я", "_", "<"
    };
    private static final String[] ENG_CHARS = {
            "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q",
            "r", "s", "t", "u", "v", "w", "x", "y", "z", "_", "<"
    };
    private static final String[] NUM_CHARS = {
            "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "-", "+", ".", ",", "!", "?", "_", "<"
    };

    /**
     * Names of the keyboard sets, in the order they are offered.
     */
    public static String[] getKeyboardCharsets() {
        return new String[]{RUS, ENG, NUM};
    }

    /**
     * The keys of a set by its name; an unknown name gives the first set.
     */
    public static String[] getKeyboardChar(String name) {
        if (ENG.equals(name))
            return ENG_CHARS.clone();
        if (NUM.equals(name))
            return NUM_CHARS.clone();
        return RUS_CHARS.clone();
    }

    public static boolean isSysKey(int keyCode) {
        return SysKey.isSysKey(keyCode);
    }
}
