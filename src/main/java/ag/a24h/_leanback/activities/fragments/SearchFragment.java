/*
 * Runs a TV search screen in which an on-screen or voice keyboard builds a query, a grid of
 * popular titles appears while the query is empty, and a child results fragment takes over once
 * text exists. Key and voice events arrive through onEvent, change the shared value field and call
 * showValue, which switches the visible areas and debounces calls to SearchResult.search against
 * the idle timestamp set in dispatchKeyEvent. The isActiveKeyboard flag records whether the
 * keyboard or the grid/results area owns focus; dispatchKeyEvent, restoreFocus and the
 * keyboard_down and showMenu events read and flip it to move focus between the areas. setup must
 * run after the layout is inflated because it finds the grid fragment and fills it asynchronously.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.search.SearchResult;
import ag.a24h._leanback.activities.fragments.search.TopVerticalGrid;
import ag.a24h._leanback.activities.home.StackItem;
import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSets;
import ag.a24h.api.Search;
import ag.a24h.api.models.system.HeightEmpty;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.platform.Configuration;
import ag.a24h.common.Base24hFragment;
import ag.a24h.widgets.keyboard.KeyView;
import ag.a24h.widgets.keyboard.KeyboardFragment;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

public class SearchFragment extends Base24hFragment implements StackItem {

    protected static final String TAG = "SearchFragment";

    protected TopVerticalGrid verticalGrid;
    protected FrameLayout border;
    protected SearchResult searchResult;
    protected KeyboardFragment keyboard;
    protected TextView topTitle, placeholder, valueView;
    protected LinearLayout searchResultEmpty;

    /**
     * Current query text; an empty string means the popular-title grid is shown instead of
     * results.
     */
    protected String value = "";
    protected FrameLayout inputKeyBoard;
    /**
     * Whether the keyboard panel is currently visible, so selectObject and keyboardFocus animate
     * it only on a real change.
     */
    protected boolean keyBoardShow = true;
    protected RowSets rowSets;

    protected Search.SearchTopTitle[] searchTopTitles;
    protected Search.SearchTopTitle nameCurrent;
    /**
     * Grid position to select when focus moves down from the keyboard; 1 is the first title,
     * because position 0 holds the spacer added in setup.
     */
    int focusPosition = 1;
    /**
     * Time of the last key-down, written by dispatchKeyEvent and read by the debounce in
     * showValue.
     */
    protected long idle = 0;
    protected long lastClickUpa = 0;
    protected long lastClick = 0;

    /**
     * True while the keyboard owns focus, false while the title grid or the search results do.
     */
    protected boolean isActiveKeyboard = true;
    protected boolean shift = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Records the page only when the current page is not already search, so re-attaching does
        // not log it twice.
        if (!Metrics.getCurrentPage().equals("search"))
            Metrics.pageIndex("search");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_search, container, false);

        init();
        placeholder = mMainView.findViewById(R.id.placeholder);
        topTitle = mMainView.findViewById(R.id.topTitle);
        valueView = mMainView.findViewById(R.id.value);
        border = mMainView.findViewById(R.id.border);
        inputKeyBoard = mMainView.findViewById(R.id.inputKeyBoard);
        searchResultEmpty = mMainView.findViewById(R.id.searchResultEmpty);

        searchResult = new SearchResult();
        searchResult.setRowSets(rowSets);
        FragmentManager fragmentManager = getChildFragmentManager();

        Log.i(TAG, "fragmentTransaction:" + searchResult.getClass().getName());
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // commitAllowingStateLoss lets the results fragment be added even if the host state has
        // already been saved.
        fragmentTransaction.replace(R.id.searchResult, searchResult, searchResult.getClass().getName()).commitAllowingStateLoss();

        // The posted lambda cannot run before this method returns on the main thread, so keyboard,
        // assigned at the end, is already set when restoreFocus is called 50 ms later.
        new Handler().postDelayed(() -> keyboard.restoreFocus(WinTools.getContext().getResources().getInteger(R.integer.search_start_index), 0), 50);

        setup();

        // Called with start true so that any existing value is searched at once rather than after
        // the bouncing interval.
        showValue(true);
        keyboard = (KeyboardFragment) getChildFragmentManager().findFragmentById(R.id.keyboard_search);
        return mMainView;
    }

    public void setRowSets(RowSets rowSets) {
        this.rowSets = rowSets;
    }

    protected void setup() {

        verticalGrid = (TopVerticalGrid) getChildFragmentManager().findFragmentById(R.id.topSearchList);

        if (verticalGrid != null) {
            // Selecting a title only records it and reports focus; the query is not changed until
            // the title is clicked.
            verticalGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof Search.SearchTopTitle) {
                    nameCurrent = (Search.SearchTopTitle) item;
                    action("select_value_item", nameCurrent.getId(), nameCurrent);
                    if ("search".equals(Metrics.getCurrentPage()))
                        Metrics.event("focus_top", nameCurrent.getId());
                }
            });
            verticalGrid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof Search.SearchTopTitle) {
                    nameCurrent = (Search.SearchTopTitle) item;
                    focusPosition = verticalGrid.getVerticalGridView().getSelectedPosition();

                    // After a click the grid scrolls back to the first title and focusPosition is
                    // reset to 1, so the next keyboard_down lands on the top of the list.
                    verticalGrid.setSelectedPositionQuick(1);

                    focusPosition = 1;

                    action("search_title_value", nameCurrent.getId(), nameCurrent);
                    if ("search".equals(Metrics.getCurrentPage()))
                        Metrics.event("click_top", nameCurrent.getId());
                }

            });
        }

        // The loader stays visible until either onLoad or onError hides it.
        action("show_main_loader", 0);

        Search.searchTop(new Search.SearchTopTitle.Loader() {
            @Override
            public void onLoad(Search.SearchTopTitle[] object) {

                ArrayList<DataObject> el = new ArrayList<>();
                // A spacer item of scaled height 60 occupies position 0, which is why title
                // positions start at 1 throughout this class.
                el.add(new HeightEmpty(0, GlobalVar.scaleVal(60)));

                // Kept so keyboard_down can tell whether there is any title to move focus to.
                searchTopTitles = object;

                el.addAll(Arrays.asList(object));

                // The Popular heading is hidden when the server returns no titles.
                topTitle.setVisibility(object.length == 0 ? View.GONE : View.VISIBLE);

                Log.i(TAG, "searchTop: " + object.length);

                ((DataObjectAdapter) verticalGrid.getAdapter()).setData(el.toArray(new DataObject[0]));

                action("hide_main_loader", 0);

            }

            @Override
            public void onError(int code, Message message) {
                // On failure the grid is left as it was and only the heading is hidden.
                topTitle.setVisibility(View.GONE);

                action("hide_main_loader", 0);
            }
        });

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;

        // Only key-down events are handled here; key-up and others fall straight through to the
        // base class.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            lastClick = System.currentTimeMillis();
            // Every key-down resets the idle time, which holds back a pending debounced search.
            idle = System.currentTimeMillis();

            Log.i(TAG, "dispatchKeyEvent keyCode:" + event.getKeyCode() + " idle: " + idle + " isActiveKeyboard: " + isActiveKeyboard);

            if (getActivity() != null) {

                // The results fragment gets the event first when it has focus; a handled DPAD_DOWN
                // ends processing so the keyboard and grid never see it.
                if (searchResult.isFocused())
                    if (searchResult.dispatchKeyEvent(event)) {
                        res = true;
                        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN)
                            return true;
                    }

                // Back hides the keyboard and opens the menu instead of leaving the screen.
                if (GlobalVar.isBack(event)) {
                    if (keyboard != null)
                        keyboard.setActive(false, false);

                    action("showMenu", 0);

                    res = true;
                }

                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_UP:

                        // Up is handled here only when the keyboard is not focused; inside the
                        // keyboard it is left to the keyboard's own views.
                        if (!isActiveKeyboard) {
                            if (value.length() == 0) {
                                if (verticalGrid != null) {
                                    int index = verticalGrid.getVerticalGridView().getSelectedPosition();

                                    Log.i(TAG, "up: " + index);

                                    // Index 0 or 1 means focus is on the spacer or the first
                                    // title, so Up leaves the grid and returns to the keyboard;
                                    // deeper positions scroll the grid.
                                    if (index <= 1) {
                                        Log.i(TAG, "up: start");
                                        RecyclerView.ViewHolder row = verticalGrid.getVerticalGridView().findViewHolderForAdapterPosition(index);
                                        // Focus returns to the keyboard only when the row at that
                                        // position actually has focus.
                                        if (row != null && row.itemView.isFocused()) {
                                            new Handler().postDelayed(() -> {
                                                action("select_object", 0);
                                                action("stop_play", 0);
                                            }, 100);

                                            border.setVisibility(View.GONE);
                                            focusPosition = 1;
                                            isActiveKeyboard = true;
                                            keyboard.setActive(true);
                                            action("keyboardFocus", 0);
                                            action("focus_show", 0);
                                            res = true;
                                        }
                                    } else
                                        res = verticalGrid.dispatchKeyEvent(event);
                                }
                            } else if (searchResult != null) {
                                BaseRow row = searchResult.getBaseRow();
                                // Only from the first result row does Up hand focus back to the
                                // keyboard.
                                if (row != null && row.getIndex() == 0) {
                                    action("keyboardFocus", 0);
                                    action("focus_show", 0);
                                }
                            }
                        }
                        Log.i(TAG, "Left: " + res);
                        break;

                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        // Down is forwarded to the title grid only while the grid, not the
                        // results, is in use.
                        if (!isActiveKeyboard && value.length() == 0)
                            if (verticalGrid != null)
                                res = verticalGrid.dispatchKeyEvent(event);

                        break;

                    case KeyEvent.KEYCODE_DPAD_LEFT:

                        Log.i(TAG, "Left: " + event);

                        // When the results do not have focus, Left first moves within the
                        // keyboard; if the keyboard is already at its left edge it is deactivated
                        // and the menu opens, and the key is consumed in either case.
                        if (searchResult == null || !searchResult.isFocused()) {
                            res = keyboard != null && keyboard.focusLeft();

                            if (!res) {
                                if (keyboard != null)
                                    keyboard.setActive(false, false);

                                action("showMenu", 0);
                            }

                            res = true;
                        }
                        break;
                }

            }


        }

        boolean res1 = res;

        // Unhandled events fall back to the base fragment's dispatch.
        if (!res1) {
            res1 = super.dispatchKeyEvent(event);

        }

        return res1;
    }

    protected void showValue(boolean start) {
        Log.i(TAG, "showValue:" + value + " time:" + Configuration.getBouncingInterval());
        // With an empty value the placeholder and title grid are shown and the results are hidden;
        // any text reverses this.
        placeholder.setVisibility(value.length() == 0 ? View.VISIBLE : View.GONE);
        placeholder.setText(R.string.search_placeholder);
        mMainView.findViewById(R.id.topSearch).setVisibility(value.length() == 0 ? View.VISIBLE : View.GONE);
        mMainView.findViewById(R.id.searchResult).setVisibility(value.length() == 0 ? View.GONE : View.VISIBLE);


        if (value.length() > 0) {
            // The value is captured so the delayed callback logs the text that scheduled it.
            String value2 = value;

            long time = start ? 0 : Configuration.getBouncingInterval();
            long prepareTime = start ? 0 : Configuration.getBouncingInterval() + System.currentTimeMillis();
            Log.i(TAG, "startTime: " + time);
            Log.i(TAG, "prepareTime: " + (prepareTime - idle) + " value:" + value2);

            // For typed input the delay is the bouncing interval plus 100 ms, counted from the
            // last key-down; with an interval of 500 ms and a key pressed just now, the callback
            // runs after about 600 ms. When start is true prepareTime is 0, so the delay is at
            // most 100 ms, and once idle is set it is negative, which Handler treats as no delay.
            long time2 = (prepareTime - idle + 100);
            Log.i(TAG, "startTime2: " + time2);

            // Debounce: search only once input has been idle for the bouncing interval
            new Handler().postDelayed(() -> {

                long current = System.currentTimeMillis();
                long dif = current - idle;
                Log.i(TAG, "runTime: " + (prepareTime - idle) + " value:" + value2 + " idle: " + idle + " current: " + current + " dif: " + dif);

                // If another key arrived after scheduling, idle moved forward and dif is below the
                // interval, so the search is postponed by rescheduling; with start true the check
                // is skipped and the search runs at once.
                if (!start && dif < Configuration.getBouncingInterval()) {
                    Log.i(TAG, "SkipSearchSearch:" + (current - idle));
                    // Rescheduling stops once the results already show the current text.
                    if (!value.equals(searchResult.searchText))
                        showValue(false);
                } else {
                    Log.i(TAG, "Start search: " + value);
                    // The search is skipped when the results already match the value, so repeated
                    // callbacks for the same text do not query again.
                    if (!value.equals(searchResult.searchText))
                        searchResult.search(value);
                }

            }, time2);

        } else {
            // Clearing the query empties the results and hides the nothing-found message.
            searchResult.clear();
            searchResultEmpty.setVisibility(View.GONE);
            action("focus_show", 0);
        }
        valueView.setVisibility(View.VISIBLE);
        valueView.setText(value);
    }


    @Override
    public void setActive(boolean active) {
    }

    @Override
    public void restoreFocus() {

        if (!Metrics.getCurrentPage().equals("search"))
            Metrics.back("search");

        // Focus returns to whichever area last held it: the keyboard, or the results if they
        // contain rows; otherwise the keyboard is reactivated.
        if (isActiveKeyboard) {
            if (keyboard != null)
                keyboard.setActive(true);
            action("stop_play", 0);
            new Handler().postDelayed(this::keyboardFocus, 100);
        } else if (searchResult.getAdapter() != null && searchResult.getAdapter().size() > 0) {
            if (keyboard != null)
                keyboard.setActive(false, false);
            searchResult.focus();
        } else {
            if (keyboard != null) {
                keyboard.setActive(true);
                isActiveKeyboard = true;
            }
            action("stop_play", 0);
            new Handler().postDelayed(this::keyboardFocus, 100);
        }
    }

    /**
     * Hides the keyboard panel by fading it out and moving it up by a scaled 200 when an object is
     * selected.
     */
    protected void selectObject() {
        if (keyBoardShow) {
            keyBoardShow = false;
            inputKeyBoard.animate().setDuration(200).alpha(0f).translationY(GlobalVar.scaleVal(-200)).start();
        }
    }

    /**
     * Brings the keyboard back, and only when it was hidden; the keyboard itself is focused 1000
     * ms later, after the 200 ms slide-in animation.
     */
    protected void keyboardFocus() {
        if (border != null)
            border.setVisibility(View.GONE);

        if (!keyBoardShow) {
            isActiveKeyboard = true;
            Log.i(TAG, "keyboard_ " + isActiveKeyboard);
            keyboard.setActive(true);
            new Handler().postDelayed(() -> {
                keyboard.focus();
                action("hide_preview_content", 0);
                action("select_object", 0);
                action("stop_play", 0);
            }, 1000);

            keyBoardShow = true;
            inputKeyBoard.animate().cancel();
            inputKeyBoard.animate().setDuration(200).alpha(1f).translationY(GlobalVar.scaleVal(0)).start();
        }
    }


    @Override
    protected void onEvent(final String alias, long id, Intent data) {
        super.onEvent(alias, id, data);

        KeyView obj;

        switch (alias) {

            // A long press on delete clears the whole query at once and searches immediately.
            case "longInputKey":
            case "longKeyPress":

                obj = (KeyView) data.getSerializableExtra("obj");
                if (obj != null) {
                    Log.i(TAG, "longKeyPress:" + obj.code);

                    if (obj.code == KeyEvent.KEYCODE_DEL) {
                        value = "";
                        showValue(true);
                        changeShift();
                    }

                }

                break;

            // Both voice states show a prompt in the placeholder and hide the typed value until
            // voice input produces text.
            case "start_say":
                placeholder.setVisibility(View.VISIBLE);
                placeholder.setText(R.string.search_say);
                valueView.setVisibility(View.GONE);
                break;

            case "start_say_begin":
                placeholder.setVisibility(View.VISIBLE);
                placeholder.setText(R.string.search_say_bigin);
                valueView.setVisibility(View.GONE);
                break;

            case "voice_input_value":
                Name voiceInput = (Name) data.getSerializableExtra("obj");
                if (voiceInput != null) {
                    // Recognised speech replaces the whole query rather than appending to it.
                    value = voiceInput.name;
                    showValue(true);
                    changeShift();
                }

                break;

            case "inputKey":
                // Key presses are ignored while the keyboard is not the active area.
                if (keyboard.getActive()) {
                    KeyView button = (KeyView) data.getSerializableExtra("obj");
                    if (button != null) {
                        if (button.code == KeyEvent.KEYCODE_DEL) {
                            // Delete on an empty value does nothing; otherwise it removes the last
                            // character.
                            if (value.length() > 0) {
                                value = value.substring(0, value.length() - 1);
                                changeShift();
                            }
                        } else {

                            Metrics.eventUnique("add_char");
                            // The character is upper-cased while shift is on, which changeShift
                            // sets only for an empty value, so only the first letter is
                            // capitalised by default.
                            String val = value + (keyboard.getShift() ? button.showValue().toUpperCase() : button.showValue());
                            // The query is capped at 27 characters: a 27-character value plus one
                            // key gives 28, which is rejected and leaves the value unchanged.
                            if (val.length() < 28) {
                                value = val;
                                changeShift();
                            }
                        }

                        Activity activity = getActivity();
                        if (activity != null)
                            activity.runOnUiThread(() -> showValue(false));
                    }
                }
                break;

            case "focus_show_page":
                restoreFocus();
                break;

            case "keyboard_down":

                Log.i(TAG, "keyboard_down: " + value.length() + " isActiveKeyboard: " + isActiveKeyboard);
                // Down from the keyboard goes to the results when there is a query, or to the
                // title grid at focusPosition when the query is empty.
                if (value.length() > 0) {
                    if (keyboard.getActive()) {
                        isActiveKeyboard = false;
                        keyboard.setActive(false, false);
                        searchResult.focus();
                    }
                } else if (isActiveKeyboard) {

                    if (verticalGrid != null && verticalGrid.getVerticalGridView() != null) {
                        Log.i(TAG, "keyboard_down: " + value.length() + " focusPosition: " + focusPosition);

                        // With no titles loaded there is nothing to focus below, so focus is sent
                        // back to the keyboard.
                        if (searchTopTitles != null && searchTopTitles.length > 0) {
                            isActiveKeyboard = false;
                            keyboard.setActive(false, false);
                            border.setVisibility(View.VISIBLE);
                            verticalGrid.getVerticalGridView().requestFocus();
                            Log.i(TAG, "focusPosition: " + focusPosition);
                            verticalGrid.getVerticalGridView().setSelectedPosition(focusPosition);
                            verticalGrid.setSelectedPositionQuick(focusPosition);
                        } else {
                            action("keyboardFocus", 0);
                        }
                    }
                }

                break;

            case "keyboardFocus":
                keyboardFocus();
                break;


            case "showMenu":

                // Remembers whether the keyboard was focused, so restoreFocus can return there
                // after the menu closes.
                isActiveKeyboard = keyboard.getActive();
                keyboard.setActive(false, false);

                break;


            case "select_object":
                // Only a non-zero id hides the keyboard; id 0 is used by this class when it raises
                // select_object itself.
                if (id != 0) {
                    Log.i(TAG, "select_object:" + id + " object: " + data.getSerializableExtra("obj"));
                    selectObject();
                }
                break;

            //************************ Search_value ****************************
            case "search_title_value":
                Search.SearchTopTitle item = (Search.SearchTopTitle) data.getSerializableExtra("obj");
                if (item != null) {
                    keyboard.setActive(true);
                    isActiveKeyboard = true;
                    // The title's text is used as the query, falling back to its title when text
                    // is null; the search starts at once because start is true.
                    value = item.text;
                    if (value == null)
                        value = item.title;

                    action("keyboardFocus", 0);
                    showValue(true);
                    changeShift();
                }
                break;
            case "result_empty":
                searchResultEmpty.setVisibility(View.VISIBLE);
                break;
            case "result_exist":
                searchResultEmpty.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Shift is turned on only for an empty query, so the next typed character starts a capitalised
     * word and later ones are lower case.
     */
    protected void changeShift() {

        if (value.length() > 0)
            keyboard.setShift(false);
        else
            keyboard.setShift(true);

    }
}
