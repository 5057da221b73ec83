/*
 * Reads the isTablet boolean resource once a context exists and caches it, reporting false until
 * then.
 */
package ag.common.tools;

import ag.a24h.R;

public class DeviceType {

    private static Boolean isTable = null;

    public static boolean isTable() {
        if (isTable == null && WinTools.getContext() != null) {
            isTable = WinTools.getContext().getResources().getBoolean(R.bool.isTablet);
        }
        return Boolean.TRUE.equals(isTable);
    }
}
