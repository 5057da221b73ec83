package ag.common.system;

import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;

/**
 * The User-Agent the app's own HTTP clients send: the app's one (PropertyWrapper.getUserAgent),
 * or the system's default before the application context exists.
 */
public class UserAgent {

    public static String getUserAgent() {
        if (WinTools.getContext() != null) {
            try {
                return PropertyWrapper.getUserAgent();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        String agent = System.getProperty("http.agent");
        return agent == null ? "" : agent;
    }
}
