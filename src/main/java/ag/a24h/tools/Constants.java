package ag.a24h.tools;

import ag.common.wrapper.PropertyWrapper;

/**
 * Shared text helpers of the payment screens.
 */
public class Constants {

    /**
     * A non-breaking space: put in place of the spaces of a price or packet name so a message never
     * breaks the line inside it.
     */
    public static final String space = "\u00A0";

    /**
     * A sum of money in the currency format of the provider/network (see PropertyWrapper.amount).
     */
    public static String amount(float value) {
        return PropertyWrapper.amount(value);
    }
}
