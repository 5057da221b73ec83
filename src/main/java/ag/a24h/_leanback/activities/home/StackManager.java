package ag.a24h._leanback.activities.home;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.MainV3Fragment;
import ag.a24h._leanback.activities.fragments.RowFragment;
import ag.a24h._leanback.activities.fragments.RowSetFragment;
import ag.a24h._leanback.activities.fragments.SearchFragment;
import ag.a24h.api.RowSets;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.common.EventsActivity;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

/**
 * The pages of the home screen, kept as a stack of fragments in the activity's R.id.home
 * container. The bottom page is the row set chosen in the menu (changePage); row sets, rows and
 * content cards opened from it are pushed over it and popped by Back. Only the top page is
 * shown. The stack itself changes at once, so getCurrentFragment() already returns a page that is
 * still being added; the fragment transactions follow on the main thread.
 */
public class StackManager {
    private static final String TAG = StackManager.class.getSimpleName();

    private final EventsActivity activity;
    private final ArrayList<Fragment> stack = new ArrayList<>();

    public StackManager(EventsActivity activity) {
        this.activity = activity;
    }

    /**
     * The top page, or null with an empty stack.
     */
    public Fragment getCurrentFragment() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public int getCount() {
        return stack.size();
    }

    /**
     * Opens the page of a menu row set in place of the whole stack. The search row set opens the
     * search page and every other one the home rows page. The TV channel row sets are not pages:
     * they open the channel guide over the current page.
     */
    public void changePage(long id, RowSets rowSets) {
        Log.i(TAG, "changePage: " + id + " template: " + rowSets.template);
        String template = rowSets.template == null ? "" : rowSets.template;
        switch (template) {
            case "tvchannels":
            case "tvchannels20":
                activity.callMain("show_epg_main", 2, null);
                return;
            case "search": {
                SearchFragment fragment = new SearchFragment();
                fragment.setRowSets(rowSets);
                setMainFragment(fragment);
                break;
            }
            default: {
                MainV3Fragment fragment = new MainV3Fragment();
                fragment.setRowSets(rowSets);
                setMainFragment(fragment);
                break;
            }
        }
    }

    /**
     * Opens a row set (from a promotion or a deep link) over the current page.
     */
    public void addRowSet(RowSets rowSets) {
        RowSetFragment fragment = new RowSetFragment();
        addFragment(fragment);
        // The page loads its rows only once it has its view, so the row set is given after the
        // transaction has run.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            try {
                activity.getSupportFragmentManager().executePendingTransactions();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        fragment.setRowSets(rowSets);
    }

    /**
     * Opens one row as a grid page over the current page.
     */
    public void row(RowSetsDetail.Row row) {
        RowFragment fragment = new RowFragment();
        fragment.setRow(row);
        addFragment(fragment);
    }

    /**
     * Replaces the whole stack with this page; the back level is reset.
     */
    public void setMainFragment(Fragment fragment) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        ArrayList<Fragment> removed = new ArrayList<>(stack);
        stack.clear();
        stack.add(fragment);
        if (canCommit()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (Fragment old : removed)
                transaction.remove(old);
            transaction.add(R.id.home, fragment).commitAllowingStateLoss();
        }
        activity.callMain("show_back", 0, null);
    }

    /**
     * Puts a page over the current one. The current page is hidden and, as a stack item, made
     * inactive until it is the top page again.
     */
    public void addFragment(Fragment fragment) {
        Fragment previous = getCurrentFragment();
        // A page without its view yet has nothing to deactivate.
        if (previous instanceof StackItem && previous.getView() != null)
            ((StackItem) previous).setActive(false);
        stack.add(fragment);
        if (canCommit()) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            if (previous != null)
                transaction.hide(previous);
            transaction.add(R.id.home, fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Closes the top page and shows the one under it. Nothing happens with an empty stack.
     */
    public void removeTopFragment() {
        if (stack.isEmpty())
            return;
        Fragment top = stack.remove(stack.size() - 1);
        Fragment current = getCurrentFragment();
        if (canCommit()) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.remove(top);
            if (current != null)
                transaction.show(current);
            transaction.commitAllowingStateLoss();
        }
    }

    private boolean canCommit() {
        return !activity.isDestroyed();
    }
}
