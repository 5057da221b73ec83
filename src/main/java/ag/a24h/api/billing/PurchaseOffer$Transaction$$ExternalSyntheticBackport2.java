/*
 * Parses the characters from beginIndex up to endIndex as an unsigned 64-bit value in the given
 * radix. Values above Long.MAX_VALUE come back as negative longs with the same bits. An empty
 * range, a radix outside Character.MIN_RADIX to MAX_RADIX, or any character that is not a digit in
 * that radix (including '-') throws NumberFormatException.
 */
package ag.a24h.api.billing;

public final class PurchaseOffer$Transaction$$ExternalSyntheticBackport2 {
    public static long parseUnsignedLong(java.lang.CharSequence s, int beginIndex, int endIndex, int radix) {
        int len = endIndex - beginIndex;
        if (len == 0) {
            throw new java.lang.NumberFormatException("empty string");
        }
        if (radix < java.lang.Character.MIN_RADIX || radix > java.lang.Character.MAX_RADIX) {
            throw new java.lang.NumberFormatException("illegal radix: " + radix);
        }
        // This is the largest value that can still be multiplied by radix: unsigned
        // (2^64-1)/radix, which is 1844674407370955161 for radix 10.
        long maxValueDividedByRadix = java.lang.Long.divideUnsigned(-1, radix);
        // A lone "+" is not skipped, so it is then rejected as a non-digit.
        if (s.charAt(beginIndex) == '+' && len > 1) {
            beginIndex++;
        }
        long result = 0;
        for (; beginIndex < endIndex; beginIndex++) {
            int digit = java.lang.Character.digit(s.charAt(beginIndex), radix);
            if (digit == -1) {
                throw new java.lang.NumberFormatException(s.toString());
            }
            // For radix 10, at 1844674407370955161 the last digit may be at most 5, so
            // 18446744073709551615 parses and ...616 throws.
            if (result < 0
                || result > maxValueDividedByRadix
                // You can't add digit without overflow.
                || (result == maxValueDividedByRadix && digit > (int) java.lang.Long.remainderUnsigned(-1, radix))) {
                throw new java.lang.NumberFormatException("Too large for unsigned long: " + s.toString());
            }
            result = (result * radix) + digit;
        }
        return result;
    }
}
