/*
 * Shows the general settings as a vertical grid on the second level of the settings screen, moves
 * a highlight frame along with the selected row, and opens a child value pane listing the options
 * for the selected item. Grid focus and selection go through the listeners set in setup, which
 * record the current item and post a "select_settings_item" action. Events arriving in onEvent
 * then open the pane (selectSettingsItem), store a chosen value (setValue), refocus a row
 * (returnTop, focusPosition) or close the pane (hideValues). The pane is created lazily by
 * initFragment and removed by hideValues or on focus loss, and a null settingsValueFragment means
 * no pane is shown. The item id picks which model's list and stored value are used; id 106 opens a
 * time zone dialog instead.
 */
package ag.a24h._leanback.activities.fragments.settings;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsSecondFragment;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsValueFragment;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.interfaces.SettingsMenu;
import ag.a24h.api.models.settings.DisplayFormat;
import ag.a24h.api.models.settings.PreviewType;
import ag.a24h.api.models.settings.TimeOut;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.VideoDebugInfo;
import ag.a24h.api.models.system.property.AutoPlayback;
import ag.a24h.api.models.system.property.PlayerType;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.TimeZoneDialog;
import ag.a24h.settings2.GeneralFragment;
import ag.a24h.settings2.LanguageFragment;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.settings2.models.SettingsTypeMenuId;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingsGeneralFragment extends SettingsSecondFragment {
    protected final static String TAG = SettingsGeneralFragment.class.getSimpleName();

    /**
     * generalContent is the container sized to the visible rows; generalFocus is the highlight
     * frame, moved by translationY and shown or hidden by alpha.
     */
    FrameLayout generalContent;
    FrameLayout generalFocus;
    protected VerticalGrid verticalGrid;
    protected ArrayList<SettingsMenu> settingsMenu;
    protected SettingsValueFragment settingsValueFragment;
    /**
     * True only when the menu has six or more items, so the grid is capped at five rows and
     * scrolls; the selection listener then maps adapter positions to visible slots.
     */
    private boolean scrolling = false;
    /**
     * Time of the last accepted selectSettingsItem call; calls arriving less than 100 ms after it
     * are ignored.
     */
    long blockTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "CreateView");
        mMainView = inflater.inflate(R.layout.fragment_settings_general, container, false);

        generalContent = mMainView.findViewById(R.id.general_container);
        generalFocus = mMainView.findViewById(R.id.general_focus);
        // The frame stays invisible until the first focused row is selected.
        generalFocus.setAlpha(0);

        // setup looks up the menuList fragment inside the view just inflated, so it must run after
        // inflation.
        init();
        setup();

        return mMainView;
    }

    @Override
    protected void focus(boolean isFocus) {
        super.focus(isFocus);
        // Losing focus removes the value pane; the getHost check keeps the child fragment manager
        // from being used while detached, and clearing the field makes initFragment build a new
        // pane next time.
        if (!isFocus && settingsValueFragment != null && getHost() != null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.remove(settingsValueFragment).commitNowAllowingStateLoss();
            settingsValueFragment = null;
        }
    }

    @Override
    protected boolean right() {
        // Item 106 opens the time zone dialog instead of a value pane.
        if (settingsTypeMenuCurrent!=null){
            // 106: time zone item
            if (settingsTypeMenuCurrent.getId() == 106L) {
                timeZone();
                return true;
            }
        }
        return super.right();
    }

    private void initMenu(){
        Log.i(TAG, "initMenu");
        // A new list is built on every call, so the "updating_locale" event can call this again to
        // replace the adapter data with freshly localised items.
        settingsMenu = new ArrayList<>();
        settingsMenu.addAll(Arrays.asList(GeneralFragment.getSettingsTypeMenu()));
        // The cast assumes every item returned by GeneralFragment is a SettingsTypeMenu;
        // descriptions are blanked for every item before the adapter gets the array.
        for (SettingsMenu item : settingsMenu) {
            ((SettingsTypeMenu) item).setDescription("");
        }
        ((DataObjectAdapter) verticalGrid.getAdapter()).setData(settingsMenu.toArray(new SettingsMenu[0]));
    }

    protected void setup() {
        verticalGrid = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.menuList);
        if (verticalGrid != null) {
            if (verticalGrid.getVerticalGridView() != null) {
                // Grid focus changes go through focus(), which also removes the value pane when
                // focus leaves.
                verticalGrid.getVerticalGridView().setOnFocusChangeListener((view, b) -> {
                    focus(b);
                });
            }

            verticalGrid.setOnItemViewSelectedListener((Presenter.ViewHolder currentViewHolder, Object item,
                                                        RowPresenter.ViewHolder rowViewHolder, Row row) -> {
                // Only a selection on a focused view moves the frame and changes the highlighted
                // row.
                if (currentViewHolder.view != null && currentViewHolder.view.isFocused()) {
                    int all = settingsMenu.size();
                    if (item != null) {
                        int index = ((DataObjectAdapter) verticalGrid.getAdapter()).getPosition(((DataObject) item).getId());
                        // Keep the focus frame inside the visible window of five rows
                        if (scrolling) {
                            if (all > 5) {
                                if (index < 2) {
                                    index = index;
                                } else if (index + 2 >= all) {
                                    index = index + (5 - all);
                                } else {
                                    index = 2;
                                }
                            }
                        }
                        // Each row is 106 scaled units tall, so slot 3 moves the frame down by the
                        // scaled value of 318.
                        generalFocus.animate().translationY(GlobalVar.scaleVal(106 * index))
                                .setDuration(200).start();
                    }
                    // The previously highlighted row is unselected before the new holder replaces
                    // it.
                    if (this.currentViewHolder != null) {
                        this.currentViewHolder.view.setSelected(false);
                    }
                    this.currentViewHolder = currentViewHolder;
                    if (this.currentViewHolder.view.isFocused()) {

                        focus(true);
                        if (generalFocus.getAlpha() == 0){
                            generalFocus.setAlpha(1);
                        }
                        this.currentViewHolder.view.setSelected(true);
                    }
                }
                // The current item is recorded even when the row is not focused, so right() and
                // the event handlers work on the latest selection.
                if (item instanceof SettingsTypeMenu) {
                    if (this.currentViewHolder == null)
                        this.currentViewHolder = currentViewHolder;

                    SettingsTypeMenu obj = (SettingsTypeMenu) item;
                    settingsTypeMenuCurrent = obj;
                    if (currentViewHolder.view != null && currentViewHolder.view.isFocused()) {
                        metricsFocusCurrent();
                        enterNext = true;
                        // The zero-delay post runs after the current selection dispatch; the id
                        // check drops the action if the selection has moved on in the meantime.
                        new Handler().postDelayed(() -> {
                            if (settingsTypeMenuCurrent.getId() == obj.getId()) {
                                Log.i(TAG, "select_settings_item: " + obj.getId());
                                action("select_settings_item", obj.getId(), obj);
                            }
                        }, 0);
                    }
                }
            });

            verticalGrid.setOnItemViewClickedListener((dItem, objItem, itemViewHolder, row) -> {
            });

            initMenu();
            Log.i(TAG, "show_main_loader:dialog");

            scrolling = false;
            // The grid shows at most five rows. Example: 4 items give a height of 4 * 106; 9 items
            // give 5 * 106 with scrolling on; exactly 5 items give 5 * 106 with scrolling off.
            int h = Math.min(settingsMenu.size(), 6);
            if (h == 6){
                h = 5;
                scrolling = true;
            }

            // The grid and its container get the same scaled height and both are centred
            // vertically against the start edge.
            ViewGroup.LayoutParams lp2 = verticalGrid.getVerticalGridView().getLayoutParams();
            lp2.height = GlobalVar.scaleVal(h * 106);
            FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) generalContent.getLayoutParams();
            lp1.height = GlobalVar.scaleVal(h * 106);
            lp1.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            generalContent.setLayoutParams(lp1);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams();
            lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            verticalGrid.getVerticalGridView().setLayoutParams(lp);
        }
    }

    protected void showBack(int index) {
        // The running animation is cancelled so the new shift starts from the current position.
        // Index 0 moves the view back to 0, indexes 1 and 2 shift it 74 scaled units, and any
        // other value leaves it where the cancel stopped it.
        if (mMainView == null) return;
        mMainView.animate().cancel();
        switch (index) {
            case 0:
                mMainView.animate().translationX(GlobalVar.scaleVal(0)).setDuration(100).start();
                break;
            case 1:
            case 2:
                mMainView.animate().translationX(GlobalVar.scaleVal(74)).setDuration(100).start();
                break;
        }
    }
    protected void timeZone() {
        // The metrics page is captured first so that closing the dialog reports the return to it.
        String back = Metrics.getCurrentPage();
        TimeZoneDialog dialog = new TimeZoneDialog((EventsActivity) getActivity());
        dialog.setKey("settings_time_zone_dialog");
        dialog.setOnDismissListener(dialog1 -> {
            isFocus = true;
            Metrics.back(back);
            if (currentViewHolder != null && currentViewHolder.view != null) {
                // After dismissal the row is refocused 100 ms later, and the holder is checked
                // again inside the post because it can change before the post runs.
                new Handler().postDelayed(() -> {
                    if (currentViewHolder != null)
                        currentViewHolder.view.requestFocus();
                }, 100);
            }
        });
        dialog.show();
    }


    @Override
    protected void metricsFocusCurrent() {
        // Focus metrics are reported only while the current metrics page is settings page 1.
        if (Settings2Activity.getPage(1).statName.equals(Metrics.getCurrentPage())) {
            super.metricsFocusCurrent();
        }
    }

    @Override
    protected void onEvent(String event, long value, Intent intent) {
        super.onEvent(event, value, intent);
        switch (event) {
            // The event value carries the settings item id, and the "obj" extra carries the chosen
            // Name.
            case "set_value":
                DataObject object = (DataObject) intent.getSerializableExtra("obj");
                if (object instanceof Name) {
                    setValue((int) value, (Name) object);
                }
                break;
            case "focus_item":
                DataObject o = (DataObject) intent.getSerializableExtra("obj");
                if (o != null) {
                    // Focus is kept when no item is current or when the object matches the current
                    // item; otherwise focus is dropped and the value pane removed.
                    focus(settingsTypeMenuCurrent == null || settingsTypeMenuCurrent.equals(o));
                }
                break;
            case "show_back":
                showBack((int) value);
                break;
            case "next_settings_value":
                // Moving into the values fades the frame and keeps the row selected as a marker of
                // the open setting; item 106 opens the dialog instead.
                if (currentViewHolder != null && currentViewHolder.view != null) {

                    if (settingsTypeMenuCurrent.getId() == 106L) {
                        timeZone();
                        break;
                    }
                    generalFocus.animate().alpha(0).setDuration(200).start();
                    currentViewHolder.view.setSelected(true);
                }
                break;
            case "focus_second":
                // Returning to the grid restores the frame, selects the first row, sets the
                // metrics page and reports focus 100 ms later.
                if (verticalGrid != null) {
                    generalFocus.animate().alpha(1).setDuration(200).start();
                    verticalGrid.getVerticalGridView().requestFocus();
                    verticalGrid.setSelectedPosition(0);

                    if (currentViewHolder != null && currentViewHolder.view != null) {
                        currentViewHolder.view.setSelected(false);
                    }
                    Metrics.pageIndex(Settings2Activity.getPage(1).statName);
                    focus(true);
                    new Handler().postDelayed(this::metricsFocusCurrent, 100);
                }
                break;
            case "select_second":
                focusPosition(0, 0);
                break;
            case "return_top":
                // The metrics page is restored before the row whose id equals the event value gets
                // focus.
                if (!Metrics.getCurrentPage().equals(Settings2Activity.getPage(1).statName)){
                    Metrics.back(Settings2Activity.getPage(1).statName);
                }
                generalFocus.animate().alpha(1).setDuration(200).start();
                returnTop(value);
                break;
            case "return_settings":
                // Leaving this list fades the frame and clears selection now and again 100 ms
                // later, after jumping back to the first row, then removes the value pane.
                generalFocus.animate().alpha(0).setDuration(200).start();
                Log.i(TAG, "return_settings: "+value);
                if (currentViewHolder != null) {
                    currentViewHolder.view.setSelected(false);
                }
                new Handler().postDelayed(() -> {
                            if (verticalGrid != null) {
                                verticalGrid.setSelectedPositionQuick(0);
                            }
                            if (currentViewHolder != null && currentViewHolder.view != null) {
                                currentViewHolder.view.setSelected(false);
                            }
                         },100);
                hideValues();
                break;
            case "select_first":
                isFocus = false;
                if (currentViewHolder != null && currentViewHolder.view != null) {
                     currentViewHolder.view.setSelected(false);
                }
                break;
            case "select_settings_second":
                // A value of 0 only clears the focus flag; any other value reopens the pane for
                // the current item after 200 ms.
                if (value == 0){
                    isFocus = false;
                    break;
                }

                if (verticalGrid != null && settingsTypeMenuCurrent != null) {
                    new Handler().postDelayed(() -> {
                                selectSettingsItem(settingsTypeMenuCurrent);
                    },200);
                }
                break;
            case "select_settings_item":
                // instanceof is false for a null extra, so a missing object is skipped.
                if (((DataObject) intent.getSerializableExtra("obj")) instanceof SettingsTypeMenu) {
                    SettingsTypeMenu obj = (SettingsTypeMenu) intent.getSerializableExtra("obj");
                    if (obj != null) {

                        // The 200 ms delay lets a quick scroll settle; the pane opens only if the
                        // item is still the current one.
                        new Handler().postDelayed(() -> {
                            if (settingsTypeMenuCurrent != null && obj.id == settingsTypeMenuCurrent.id) {
                                Log.i(TAG, "selectSettingsItem:" + obj.id);
                                selectSettingsItem(obj);
                            }
                        }, 200);
                    }
                }
                break;
            case "updating_locale":
                initMenu();
                break;
        }
    }

    public void setValue(int id, Name value) {
        Activity activity = getActivity();
        if (activity == null)
            return;
        int index = 0;
        // The row position is looked up by item id so that only that row is refreshed at the end
        // to show the new value.
        index = ((DataObjectAdapter) verticalGrid.getAdapter()).getPosition(id);
        switch (id) {
            case 101:
                AutoPlayback.set((int) value.getId());
                break;
            case 102:
                Stream.setStreamType(value.getId());
                break;
            case 103:
                DisplayFormat.setDisplayFormat(value.getId());
                break;
            case 104:
                TimeOut.setValue(value.getId());
                break;
            // For 105, 107 and 108 the stored flag is true only when the chosen value id is 0; ids
            // matched by no case store nothing, but their row is still refreshed.
            case 105:
                PlayerType.set(value.getId() == 0);
                // The player type change is also announced as an "update_player" action.
                action("update_player", 0);
                break;
            case 107:
                PreviewType.set(value.getId() == 0);
                 break;
            case 108:
                VideoDebugInfo.set(value.getId() == 0);
                break;
        }

        verticalGrid.getAdapter().notifyItemRangeChanged(index, 1);
    }

    protected void returnTop(long value) {
        if (verticalGrid == null)
            return;
        int index = ((DataObjectAdapter) verticalGrid.getAdapter()).getPosition(value);
        // -1 means no row has this id, and nothing is focused.
        if (index != -1) {
            focus(true);
            focusPosition(index, 0);
        }
    }

    public synchronized void selectSettingsItem(SettingsTypeMenu obj) {
        Activity activity = getActivity();
        if (activity == null)
            return;

        // Example: with calls at 1000 ms and 1050 ms the second is dropped; a call at 1100 ms is
        // accepted.
        if ((System.currentTimeMillis() - blockTime) < 100) {
            return;
        }
        blockTime = System.currentTimeMillis();

        // The pane must exist before setData; it is created or reused here.
        initFragment();
        switch (obj.id) {
            case 109:
                SettingsTypeMenuId[] temp = LanguageFragment.getSettingsMainMenu();
                settingsValueFragment.setData(obj.id, obj.key, temp, 0);
                break;
            case 102:
                if (Stream.StreamType.current() == null) {
                    // With no current stream type the method returns after the pane was already
                    // added, without setting its data.
                    return;
                }
                settingsValueFragment.setData(obj.id, obj.key, Stream.StreamType.getStreamList(), Stream.StreamType.currentType());
                break;
            case 103:
                settingsValueFragment.setData(obj.id, obj.key, DisplayFormat.getList(), DisplayFormat.displayType().getId());
                break;
            case 104:
                settingsValueFragment.setData(obj.id, obj.key, TimeOut.getTimeoutList(), TimeOut.current());
                break;
            case 107:
                settingsValueFragment.setData(obj.id, obj.key, PreviewType.getStateList(), PreviewType.currentObject().getId());
                break;
            case 108:
                settingsValueFragment.setData(obj.id, obj.key, VideoDebugInfo.getStateList(), VideoDebugInfo.currentObject().getId());
                break;
            case 101:
                settingsValueFragment.setData(obj.id, obj.key, AutoPlayback.getAutoPlaybackList(), AutoPlayback.currentObject().getId());
                break;
            case 105:
                settingsValueFragment.setData(obj.id, obj.key, PlayerType.getStateList(), PlayerType.currentObject().getId());
                break;
            default:
                // Items without a value list, such as 106, get an empty list with id 0.
                settingsValueFragment.setData(0, null, new Name[0], 0);
                break;
        }
    }



    protected void initFragment() {
        // This block and the synchronized selectSettingsItem lock the same object, so only one
        // pane is created.
        synchronized (this) {
            if (settingsValueFragment == null) {
                settingsValueFragment = new SettingsValueFragment();
                // Without an activity the pane object is still stored but never added to the
                // container.
                if (getActivity() != null) {
                    Log.i(TAG, "initFragment");
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    ft.add(R.id.general_value_content, settingsValueFragment).commitNowAllowingStateLoss();
                }
            }
        }
    }

    protected void hideValues() {

        if (settingsValueFragment != null) {
            try {
                FragmentTransaction ft = null;
                if (getActivity() != null) {
                    ft = getChildFragmentManager().beginTransaction();
                    ft.remove(settingsValueFragment).commitNowAllowingStateLoss();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } finally {
                settingsValueFragment = null;
            }
            Log.i(TAG, "hideValues");
        }
    }

    @Override
    public void focusPosition(final int select, int counter) {
        // Callers start at counter 0, so a position gets at most 101 attempts spaced 10 ms apart
        // before giving up.
        if (counter > 100)
            return;

        if (verticalGrid == null || verticalGrid.getVerticalGridView() == null)
            return;

        verticalGrid.setSelectedPosition(select);
        RecyclerView.ViewHolder vh = verticalGrid.getVerticalGridView().findViewHolderForAdapterPosition(select);
        // Success means the row took focus or already had it.
        if ((vh != null) && (vh.itemView.requestFocus() || vh.itemView.isFocused())) {
            return;
        }
        // View holder not laid out yet or focus refused: retry shortly
        new Handler().postDelayed(() -> {
            focusPosition(select, counter + 1);
        }, 10);
    }

}
