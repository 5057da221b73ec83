package ag.a24h.common;

/**
 * Player states sent with the "playState" action; getText() is the action value.
 */
public enum PlayState {
    BUFFERING(1),
    PLAYING(2),
    PAUSED(3);

    private final long value;

    PlayState(long value) {
        this.value = value;
    }

    public long getText() {
        return value;
    }
}
