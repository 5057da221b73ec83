package ag.common.tools;

/**
 * How live streams are delivered, kept in the preference "stream_list" under the constant's name:
 * HLS over HTTP (the default), UDP multicast, or the compressed (low bit-rate) variant.
 */
public enum VideoMods {
    HLS,
    UDP,
    COMPRESS;

    /**
     * The mode stored under name; HLS when nothing or an unknown name is stored.
     */
    public static VideoMods fromString(String name) {
        if (name != null) {
            for (VideoMods mode : values()) {
                if (mode.name().equalsIgnoreCase(name.trim()))
                    return mode;
            }
        }
        return HLS;
    }
}
