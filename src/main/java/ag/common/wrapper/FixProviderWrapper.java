package ag.common.wrapper;

import ag.common.tools.GlobalVar;

/**
 * A provider and remote address that override the ones the server finds for this device
 * (users/self/network). They come from the preferences "fix_provider" and "fix_remote"; both are
 * empty unless set there, and empty means "no override".
 */
public class FixProviderWrapper extends Wrapper {

    public static String getFixProvider() {
        return value("fix_provider");
    }

    public static String getFixRemote() {
        return value("fix_remote");
    }

    private static String value(String key) {
        try {
            String value = GlobalVar.GlobalVars().getPrefStr(key, "");
            return value == null ? "" : value.trim();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return "";
        }
    }
}
