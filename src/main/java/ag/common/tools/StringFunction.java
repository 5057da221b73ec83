package ag.common.tools;

/**
 * String helpers.
 */
public class StringFunction {

    /**
     * Compares like String.compareTo, but takes null: null is below every string, two nulls are
     * equal.
     */
    public static int stringCompare(String a, String b) {
        if (a == null)
            return b == null ? 0 : -1;
        if (b == null)
            return 1;
        return a.compareTo(b);
    }
}
