package ag.a24h._leanback;

import android.view.KeyEvent;

/**
 * Timing of the home screen: how often a held D-pad key may move the rows or a grid, and how long a
 * selection must stay before its preview starts playing.
 */
public class TimingManager {
    /**
     * One smooth scroll step of the home rows, in ms. Repeats of a held key faster than this are
     * dropped.
     */
    private static final long SCROLL_TIME = 300;
    /**
     * One step of the vertical grids (row and category pages).
     */
    private static final long SCROLL_TIME_GRID = 200;
    /**
     * Delay before the selected item's preview starts playing.
     */
    private static final long TIMER_PLAYBACK = 1000;

    private static long lastScroll = 0;
    private static long lastScrollGrid = 0;

    public static long getScrollTime() {
        return SCROLL_TIME;
    }

    public static long getTimerPlayback() {
        return TIMER_PLAYBACK;
    }

    /**
     * True when the key may move the rows: always for a first press, and for repeats of a held key
     * only once the previous accepted move is at least getScrollTime() old.
     */
    public static boolean scrollAccept(KeyEvent event) {
        long now = System.currentTimeMillis();
        if (event.getRepeatCount() == 0 || now - lastScroll >= SCROLL_TIME) {
            lastScroll = now;
            return true;
        }
        return false;
    }

    /**
     * The same as scrollAccept for the vertical grids, with their own step time.
     */
    public static boolean scrollAcceptVertGrid(KeyEvent event) {
        long now = System.currentTimeMillis();
        if (event.getRepeatCount() == 0 || now - lastScrollGrid >= SCROLL_TIME_GRID) {
            lastScrollGrid = now;
            return true;
        }
        return false;
    }
}
