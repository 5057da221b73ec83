package ag.a24h._leanback.activities.home;

import android.view.View;

/**
 * A page of the home screen's stack (StackManager): the row-set pages, a row page, search, a
 * content card. The activity gives it focus back when it becomes the top page again.
 */
public interface StackItem {

    /**
     * Another page was opened over this one (false), or it is the top page again (true).
     */
    void setActive(boolean active);

    /**
     * Puts the focus back where the page last had it.
     */
    void restoreFocus();

    View getMainView();
}
