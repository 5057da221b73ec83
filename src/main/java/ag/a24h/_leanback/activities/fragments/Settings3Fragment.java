/*
 * Settings screen with a menu of setting categories in a VerticalGrid on the left and a pane on
 * the right that hosts a child fragment for the chosen category. Selecting a menu row fires a
 * "select_item" action, and onEvent handles it by calling select_item after 200 ms, which maps the
 * menu id to a fragment and passes it to showFragment. Two flags track which side is active:
 * isFocus guards Back and blockTop handling, and focus gates moving right into the pane. right and
 * startRight hand focus to the pane with "focus_second", and events such as "return_settings" or
 * "restore_exit" bring it back to the menu. Key input is swallowed for one second after startup,
 * and Up/Down presses are limited to one per 200 ms.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.settings.PaymentSystemFragment;
import ag.a24h._leanback.activities.fragments.settings.ProfileFragment;
import ag.a24h._leanback.activities.fragments.settings.PromoCodeFragment;
import ag.a24h._leanback.activities.fragments.settings.SettingsEnterFragment;
import ag.a24h._leanback.activities.fragments.settings.SettingsExitFragment;
import ag.a24h._leanback.activities.fragments.settings.SettingsGeneralFragment;
import ag.a24h._leanback.activities.fragments.settings.SettingsRestrictionsFragment;
import ag.a24h._leanback.activities.fragments.settings.SettingsSupportFragment;
import ag.a24h._leanback.activities.fragments.settings.SubscriptionsFragment;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h.api.Users;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.common.Base24hFragment;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.settings2.SettingsMainFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

public class Settings3Fragment extends Base24hFragment {
    protected static final String TAG = Settings3Fragment.class.getSimpleName();
    /**
     * Menu index that restoreFocus focuses. It defaults to 0 and is set through setStartPosition
     * or setStartId.
     */
    protected int startPosition = 0;
    /**
     * Focus counts per page, keyed by statName. The first focus of a page stores 0 and each later
     * focus adds one, and that value is what metricsFocusCurrent reports.
     */
    protected final HashMap<String, Integer> counters = new HashMap<>();

    /**
     * Static, so it is shared by every instance. While it is set and the menu side is active,
     * Back, Up, Down and Left are consumed without moving focus or exiting.
     */
    public static boolean blockTop = false;


    /**
     * Rebuilt from generateMenu in setup, updateMenu, restoreMenu and setStartId, so it always
     * reflects the menu as last generated.
     */
    private SettingsTypeMenu[] settingsTypeMenus;
    protected VerticalGrid verticalGrid;
    /**
     * Child fragment now in settings_content. showFragment compares its class with the new
     * fragment's class to avoid replacing a page with the same page.
     */
    protected Base24hFragment currentFragment;
    /**
     * Lets the first selection fire select_item even if the row has no focus yet, so the pane
     * shows something on open.
     */
    private boolean first = true;

    protected LinearLayout content;
    /**
     * Row currently marked selected. It is unselected when another row takes its place, and it is
     * refocused when a parent-control check is cancelled.
     */
    protected Presenter.ViewHolder currentViewHolder;
    /**
     * Highlight frame that slides under the selected row. It is hidden while the content pane
     * holds focus.
     */
    protected FrameLayout settingsFocus;
    protected FrameLayout menuOver;
    protected SettingsTypeMenu settingsTypeMenuCurrent;
    /**
     * Id of the item last opened by select_item. "return_settings" refocuses that row by item id.
     */
    protected long currentItem = 0;
    protected boolean isFocus = false;
    protected boolean focus = true;
    protected FrameLayout settingsContent;
    /**
     * Defaults to false, and in that case startRight(true) skips the parent-control check and
     * moves focus straight away.
     */
    protected boolean useCheck = false;

    /**
     * Time of the last accepted Up/Down press, used for the 200 ms throttle in dispatchKeyEvent.
     */
    private long clickTime = 0;

    /**
     * dispatchKeyEvent swallows every key within 1000 ms of this time. The value is reset again
     * 300 ms after setup, which extends the quiet period.
     */
    private long startTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings3, container, false);
        startTime = System.currentTimeMillis();
        // The loader shown here is hidden at the end of setup.
        action("show_main_loader", 0);

        settingsContent = mMainView.findViewById(R.id.settings_content);
        content = mMainView.findViewById(R.id.content);
        settingsFocus = mMainView.findViewById(R.id.settings_focus);
        menuOver = mMainView.findViewById(R.id.menu_over);

        init();
        setup();

        // Translation 0 is the resting position that showBack(0) also animates back to.
        content.setTranslationX(GlobalVar.scaleVal(0));
        // Runs after 100 ms, when the selection listener may already have set
        // settingsTypeMenuCurrent. If it is still null, nothing is counted.
        new Handler().postDelayed(this::metricsFocusCurrent, 100);
        return mMainView;
    }

    public void setStartPosition(int position) {
        this.startPosition = position;
        Log.i(TAG, "StartPosition:" + position);
    }

    /**
     * Regenerates the menu and stores the index of the item whose id matches. For example, ids [1,
     * 2, 7] with id 7 give position 2. If no id matches, startPosition keeps its old value.
     */
    public void setStartId(long id) {
        settingsTypeMenus = SettingsMainFragment.generateMenu();
        Log.i(TAG, "setStartId: " + id + " count: " + settingsTypeMenus.length);
        int index = 0;
        for (SettingsTypeMenu item : settingsTypeMenus) {
            Log.i(TAG, "setStartId: " + item.getName() + " index: " + item.getId());
            if (item.getId() == id) {
                Log.i(TAG, "setStartId: " + id + " position: " + index);
                setStartPosition(index);
                break;
            }
            index++;
        }
    }

    public void restoreFocus() {
        Log.i(TAG, "focusPosition:" + startPosition);
        focusPosition(startPosition, 0);
    }

    /**
     * Counts and reports a focus on the current page. The first call for a page records 0 and the
     * second records 1. The event is sent only while Metrics' current page is "settings", but the
     * count grows either way.
     */
    private void metricsFocusCurrent() {
        if (settingsTypeMenuCurrent != null) {
            String name = Settings2Activity.getPage(settingsTypeMenuCurrent.id).statName;
            Integer cnt = counters.get(name);
            if (cnt == null) {
                cnt = 0;
            } else {
                cnt++;
            }
            counters.put(name, cnt);
            if ("settings".equals(Metrics.getCurrentPage())) {
                Metrics.event("focus_" + name, cnt);
            }
        }
    }

    /**
     * Used on locale change. It only replaces the adapter data and does not recompute grid heights
     * the way restoreMenu does.
     */
    protected void updateMenu() {
        settingsTypeMenus = SettingsMainFragment.generateMenu();
        Log.i(TAG, "show_main_loader:dialog > " + settingsTypeMenus.length);
        ((DataObjectAdapter) verticalGrid.getAdapter()).setData(settingsTypeMenus);
    }

    private void setup() {
        settingsTypeMenus = SettingsMainFragment.generateMenu();
        // The grid is a child fragment. If it is missing, all wiring is skipped, but the loader is
        // still hidden below.
        verticalGrid = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.menuList);
        if (verticalGrid != null) {
            verticalGrid.setOnItemViewSelectedListener((holder, item, rowHolder, row) -> {
                if (item instanceof SettingsTypeMenu) {
                    settingsTypeMenuCurrent = (SettingsTypeMenu) item;
                    if (holder != null) {
                        DataObjectAdapter adapter = (DataObjectAdapter) verticalGrid.getAdapter();
                        int p = adapter.getPosition(settingsTypeMenuCurrent.getId());
                        // The highlight moves to row position times 80 scaled units, so position 3
                        // goes to 240.
                        settingsFocus.animate().translationY(GlobalVar.scaleVal(p * 80)).setDuration(200).start();

                        if (currentViewHolder != null) {
                            currentViewHolder.view.setSelected(false);
                        }
                        holder.view.setSelected(true);
                        currentViewHolder = holder;
                        // A programmatic selection on an unfocused row does not switch the pane.
                        // Only the first selection or a focused row fires select_item.
                        if (first || holder.view.isFocused()) {
                            first = false;
                            action("select_item", settingsTypeMenuCurrent.getId(), settingsTypeMenuCurrent);
                        }
                    }
                }
            });
            verticalGrid.setOnItemViewClickedListener((holder, o, rowHolder, row) -> {
            });

            Log.i(TAG, "show_main_loader:dialog > " + settingsTypeMenus.length);
            ((DataObjectAdapter) verticalGrid.getAdapter()).setData(settingsTypeMenus);

            // Keys are blocked for 300 ms. Resetting startTime afterwards starts a further
            // one-second window in which dispatchKeyEvent ignores keys.
            WinTools.blockKeyEvents(true);
            new Handler().postDelayed(() -> {
                WinTools.blockKeyEvents(false);
                startTime = System.currentTimeMillis();
            }, 300);

            // Always focuses row 0 here; startPosition is only applied through restoreFocus.
            focusPosition(0, 0);
            // Menu height is item count times 80 scaled, so 8 items give 640. The overlay gets the
            // same height, and the list is then centred vertically.
            verticalGrid.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal(settingsTypeMenus.length * 80);
            menuOver.getLayoutParams().height = GlobalVar.scaleVal(settingsTypeMenus.length * 80);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams();
            params.gravity = Gravity.CENTER_VERTICAL;
            verticalGrid.getVerticalGridView().setLayoutParams(params);
        }

        action("hide_main_loader", 0);
    }

    /**
     * Retries every 10 ms until a view holder exists at that position and either takes focus or
     * already has it. n caps this at 101 attempts, about one second. The selected position is set
     * again on every attempt.
     */
    public void focusPosition(int position, int n) {
        if (n > 100) return;
        Log.i(TAG, "focusPosition: " + position + " n: " + n);
        RecyclerView.ViewHolder v = verticalGrid.getVerticalGridView().findViewHolderForAdapterPosition(position);
        verticalGrid.getVerticalGridView().setSelectedPosition(position);
        if (v == null || (!v.itemView.requestFocus() && !v.itemView.isFocused())) {
            new Handler().postDelayed(() -> focusPosition(position, n + 1), 10);
        }
    }

    /**
     * Same retry scheme as focusPosition, but looks up the row by its adapter item id instead of
     * its position.
     */
    public void focusId(long id, int n) {
        if (n > 100) return;
        RecyclerView.ViewHolder v = verticalGrid.getVerticalGridView().findViewHolderForItemId(id);
        if (v == null || (!v.itemView.requestFocus() && !v.itemView.isFocused())) {
            new Handler().postDelayed(() -> focusId(id, n + 1), 10);
        }
    }

    /**
     * Routes through a "show_back" action, which onEvent passes on to showBack.
     */
    protected void selectSecond(long from) {
        action("show_back", from);
    }

    /**
     * Slides the content strip to one of four fixed offsets: 0 maps to 0, 1 to -640, 2 to -1280
     * and 3 to -1900 scaled units. Any other value leaves it in place. Cancelling first stops a
     * running slide from competing with the new one.
     */
    protected void showBack(int from) {
        if (content != null) {
            content.animate().cancel();
            switch (from) {
                case 1:
                    content.animate().translationX(GlobalVar.scaleVal(-640)).setDuration(200).start();
                    break;
                case 2:
                    content.animate().translationX(GlobalVar.scaleVal(-1280)).setDuration(200).start();
                    break;
                case 0:
                    content.animate().translationX(GlobalVar.scaleVal(0)).setDuration(200).start();
                    break;
                case 3:
                    content.animate().translationX(GlobalVar.scaleVal(-1900)).setDuration(200).start();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds the menu, resizes it the same way setup does, and focuses the last row.
     */
    protected void restoreMenu() {
        settingsTypeMenus = SettingsMainFragment.generateMenu();
        ((DataObjectAdapter) verticalGrid.getAdapter()).setData(settingsTypeMenus);

        verticalGrid.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal(settingsTypeMenus.length * 80);
        menuOver.getLayoutParams().height = GlobalVar.scaleVal(settingsTypeMenus.length * 80);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams();
        params.gravity = Gravity.CENTER_VERTICAL;
        verticalGrid.getVerticalGridView().setLayoutParams(params);
        focusPosition(settingsTypeMenus.length - 1, 0);
    }

    @Override
    protected void onEvent(String event, long from, Intent mIntent) {
        super.onEvent(event, from, mIntent);
        switch (event) {
            case "select_settings_second":
                // The menu side counts as active only when the event comes with from == 0.
                isFocus = from == 0;
                selectSecond(from);
                break;
            case "select_item":
                // If the content side was active, a new menu selection first pulls the menu back
                // into view and marks it active.
                if (!isFocus) {
                    action("select_settings_second", 0);
                    action("show_back", 0);
                    isFocus = true;
                }
                // The 200 ms delay acts as a debounce. If the user scrolls from id 2 to id 3
                // within 200 ms, the call for 2 finds the current id is 3 and does nothing.
                new Handler().postDelayed(() -> select_item(from), 200);
                break;
            case "return_settings":
                settingsFocus.setVisibility(View.VISIBLE);
                focus = true;
                isFocus = true;
                focusId(currentItem, 0);
                selectSecond(0);
                if (!"settings".equals(Metrics.getCurrentPage())) {
                    Metrics.back("settings");
                }
                break;
            case "main_menu_show":
                // Only from == 0 restores focus and selection to the remembered row.
                if (from == 0 && verticalGrid != null && verticalGrid.getVerticalGridView() != null) {
                    verticalGrid.getVerticalGridView().requestFocus();
                    if (currentViewHolder != null) {
                        currentViewHolder.view.requestFocus();
                        currentViewHolder.view.setSelected(true);
                    }
                }
                break;
            case "show_back":
                showBack((int) from);
                break;
            case "restore_exit":
                Log.i(TAG, "restore_exit!");
                focus = true;
                settingsFocus.setVisibility(View.VISIBLE);
                restoreMenu();
                showFragment(new SettingsExitFragment());
                // After the menu is rebuilt and the exit page is shown, focus moves into that page
                // 100 ms later.
                new Handler().postDelayed(this::right, 100);
                break;
            case "updating_locale":
                updateMenu();
                break;
        }
    }

    public void setFocus(boolean b) {
        this.isFocus = b;
    }

    /**
     * Returns false when the menu is not the active side or nothing is selected, so the key falls
     * through to the default handling. Id 5 always takes the checked path. Id 8 takes it only when
     * profileAccess is true and otherwise falls through to the unchecked path, like every other
     * id.
     */
    protected boolean right() {
        if (!focus || settingsTypeMenuCurrent == null) {
            return false;
        }
        switch ((int) settingsTypeMenuCurrent.getId()) {
            case 5:
                return startRight(true);
            case 8:
                if (ParentalSettings.profileAccess()) {
                    return startRight(true);
                }
                // falls through to the unchecked transition
            default:
                return startRight(false);
        }
    }

    protected boolean startRight(boolean use) {
        if (use && useCheck) {
            // Success re-enters with use false to complete the move. Cancel returns focus to the
            // current row. Either way, true is returned at once, before the user answers.
            ParentControl.parentControlCheckSettings(new ParentControlCallback() {
                @Override
                public void success() {
                    startRight(false);
                }

                @Override
                public void cancel() {
                    if (currentViewHolder != null) {
                        currentViewHolder.view.requestFocus();
                    }
                }
            });
            return true;
        }
        // Hands over to the pane: both flags are cleared, the highlight is hidden and
        // "focus_second" is announced.
        setFocus(false);
        focus = false;
        settingsFocus.setVisibility(View.GONE);
        Log.i(TAG, "Right");
        action("focus_second", 0);
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Every key is consumed and ignored for one second after startTime.
        if (System.currentTimeMillis() - startTime < 1000) {
            return true;
        }
        boolean ret = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "keyCode:" + event.getKeyCode() + " focus: " + focus);

            // Back consumes the key whenever the menu side is active, but exits only if blockTop
            // is clear.
            if (GlobalVar.isBack(event) && isFocus) {
                if (!blockTop) exitSettings();
                ret = true;
            }


            if (GlobalVar.isEnter(event)) {
                ret = right();
            }

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // && binds tighter than ||, so a press is swallowed either when (isFocus &&
                    // blockTop) or when it comes within 200 ms of the last accepted one. Presses
                    // at 1000 and 1150 ms: the second is swallowed and clickTime stays at 1000, so
                    // a press at 1250 ms passes.
                    if (isFocus && blockTop || System.currentTimeMillis() - clickTime < 200) {
                        ret = true;
                    } else clickTime = System.currentTimeMillis();
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (isFocus && blockTop || System.currentTimeMillis() - clickTime < 200) {
                        ret = true;
                        break;
                    }
                    clickTime = System.currentTimeMillis();

                    // Up on the first row is consumed so focus cannot leave the grid upward.
                    if (isFocus && verticalGrid != null && verticalGrid.getVerticalGridView().getSelectedPosition() == 0) {
                        ret = true;
                    }
                    break;


                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    ret = right();
                    break;


                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (isFocus && blockTop) {
                        ret = true;
                        break;
                    }
                    // Left exits settings only while the menu is the active side. Otherwise the
                    // key goes to super, which presumably lets the pane handle it.
                    if (focus) {
                        exitSettings();
                        ret = true;
                    }
                    break;
            }
        }
        if (ret || super.dispatchKeyEvent(event)) {
            return true;
        }
        return false;
    }

    protected void exitSettings() {
        action("exit_settings", 0);
    }

    /**
     * Acts only when the delayed id still matches the current selection, or when nothing is
     * selected. Keys are blocked for 100 ms while the page switches.
     */
    protected void select_item(long from) {
        if (settingsTypeMenuCurrent == null || settingsTypeMenuCurrent.getId() == from) {
            WinTools.blockKeyEvents(true);
            new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 100);

            metricsFocusCurrent();
            currentItem = from;

            switch ((int) from) {
                case 1:
                    showFragment(new SettingsGeneralFragment());
                    break;
                case 2:
                    showFragment(new SubscriptionsFragment());
                    break;
                case 3:
                    showFragment(new PaymentSystemFragment());
                    break;
                case 4:
                    showFragment(new PromoCodeFragment());
                    break;
                case 5:
                    showFragment(new SettingsRestrictionsFragment());
                    break;
                case 6:
                    showFragment(new SettingsSupportFragment());
                    break;
                case 7:
                    // Id 7 shows the enter page for a guest and the exit page otherwise.
                    if (Users.isGuest()) {
                        showFragment(new SettingsEnterFragment());
                    } else {
                        showFragment(new SettingsExitFragment());
                    }
                    break;
                case 8:
                    showFragment(new ProfileFragment());
                    break;
                default:
                    // A null fragment makes showFragment return at once, so the current page
                    // stays.
                    showFragment(null);
                    break;
            }
        }
    }

    /**
     * Reselecting the same class sends "restore_second" instead of replacing the page. It also
     * returns early if the fragment is detached from its activity.
     */
    protected synchronized void showFragment(Base24hFragment fragment) {
        if (getActivity() == null || fragment == null) return;
        if (currentFragment != null && currentFragment.getClass().equals(fragment.getClass())) {
            action("restore_second", 0);
            return;
        }
        WinTools.restore();

        WinTools.blockKeyEvents(true);
        new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 100);

        // The new page fades in over 500 ms from alpha 0 and slides from -20 scaled units to 0.
        settingsContent.setAlpha(0f);
        settingsContent.setTranslationX(GlobalVar.scaleVal(-20));
        settingsContent.animate().setDuration(500).alpha(1f).translationX(0).start();

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // The first page is added with its class name as tag, and later pages replace it.
        // commitNowAllowingStateLoss applies the change synchronously, even after state has been
        // saved.
        if (currentFragment != null) {
            fragmentTransaction.replace(R.id.settings_content, fragment).commitNowAllowingStateLoss();
        } else {
            fragmentTransaction.add(R.id.settings_content, fragment, fragment.getClass().getName()).commitNowAllowingStateLoss();
        }
        currentFragment = fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Announces "focus_show" 10 ms after attaching.
        new Handler().postDelayed(() -> action("focus_show", 0), 10);
    }

}
