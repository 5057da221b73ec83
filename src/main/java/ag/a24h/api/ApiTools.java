package ag.a24h.api;

/**
 * Helpers for building API paths.
 */
public class ApiTools {

    /**
     * Puts the location segment (HTTPTransport.setLocation) in front of the path, e.g. "ru" and
     * {"channels", "5"} give {"ru", "channels", "5"}. Without a location the path is unchanged.
     */
    public static String[] getLocation(String location, String[] path) {
        if (location == null || location.isEmpty() || path == null)
            return path;
        String[] result = new String[path.length + 1];
        result[0] = location;
        System.arraycopy(path, 0, result, 1, path.length);
        return result;
    }
}
