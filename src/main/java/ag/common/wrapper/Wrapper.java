package ag.common.wrapper;

/**
 * Base of the static facades over third-party services and device features (Sentry, Firebase,
 * Android TV channels, ...). A wrapper that needs a one-time set-up keeps its state in init.
 */
public abstract class Wrapper {

    /**
     * Whether the wrapper's service is set up; calls made before that are no-ops.
     */
    protected static boolean init = false;

    protected static void setInit(boolean value) {
        init = value;
    }
}
