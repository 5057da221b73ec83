/*
 * Builds the support section of a settings screen: a vertical grid of SettingsTypeMenu rows, a
 * highlight frame that slides to the selected row, and a child SettingsValueFragment that lists
 * the choices for value-type rows. Selecting a focused row calls action with
 * "select_settings_item", and onEvent handles that name by filling the value panel after a 200 ms
 * delay, but only if the same row is still current. Clicks, Enter, and right-arrow on rows 601–603
 * go to selectSettingItem, which opens agreement dialogs, an update check, a speed test or system
 * settings. Listeners, events and lifecycle callbacks share settingsTypeMenuCurrent, the highlight
 * frame and the isUpdate flag.
 */
package ag.a24h._leanback.activities.fragments.settings;

import ag.a24h.Managers.UpdateManager;
import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsSecondFragment;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsValueFragment;
import ag.a24h.api.Users;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.interfaces.SettingsSelectMenu;
import ag.a24h.api.models.settings.DisplayFormat;
import ag.a24h.api.models.settings.PreviewType;
import ag.a24h.api.models.settings.TimeOut;
import ag.a24h.api.models.system.Info;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.VideoDebugInfo;
import ag.a24h.api.models.system.property.AutoPlayback;
import ag.a24h.api.models.system.property.PlayerType;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.AgreementDialog;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.speedTest.SpeedTestDialog;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;

public class SettingsSupportFragment extends SettingsSecondFragment {
    /**
     * Rows shown in the grid; their count also sets the grid height in initMenu.
     */
    protected SettingsSelectMenu.SettingsDoubleMenu[]  settingsMenu;

    /**
     * support_focus is the highlight frame moved under the selected row; support_container is
     * re-centred vertically once the grid is filled.
     */
    FrameLayout support_container, support_focus;
    /**
     * Created and attached on first use by initFragment, then reused for every row.
     */
    protected SettingsValueFragment settingsValueFragment;
    /**
     * When the system settings screen returns, the metrics page is set back to page 6's stat name
     * unless it is already current.
     */
    private final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (!Settings2Activity.getPage(6).statName.equals(Metrics.getCurrentPage())) {
                    Metrics.back(Settings2Activity.getPage(6).statName);
                }
            });


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_settings_support2, container, false);


        support_container = mMainView.findViewById(R.id.support_container);
        support_focus = mMainView.findViewById(R.id.support_focus);

        // The frame starts hidden; "focus_second" and "return_top" fade it in, and
        // "return_settings" fades it out.
        support_focus.setAlpha(0);

        init();

        // Runs after the view lookups, because it positions support_focus and support_container.
        initMenu();

        return mMainView;

    }

    protected void initMenu() {
        // Menu entries come from the settings2 support fragment's list and are converted to
        // double-menu rows.
        settingsMenu = SettingsSelectMenu.convert(ag.a24h.settings2.SettingsSupportFragment.getSettingsTypeMenu());
        // The grid is a child fragment in the layout; if it is absent, no listeners or data are
        // set.
        verticalGrid = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.menuList);
        if (verticalGrid != null) {
            verticalGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item != null) {
                    // The row index is found by item id, and the frame moves by index × 104 before
                    // scaling; row 3 moves 312 units.
                    int Index = ((DataObjectAdapter) verticalGrid.getAdapter()).getPosition(((DataObject) item).getId());

                    support_focus.animate().translationY(GlobalVar.scaleVal(Index* 104)).setDuration(200).start();
                }

                // Only SettingsTypeMenu items update the current row; a null item keeps the
                // previous one.
                if (item instanceof SettingsTypeMenu)
                    settingsTypeMenuCurrent = (SettingsTypeMenu) item;

                // Clears the old row's selected state so only one row is marked.
                if (currentViewHolder != null)
                    currentViewHolder.view.setSelected(false);

                currentViewHolder = itemViewHolder;

                // Actions and metrics fire only while the row holds focus, so selection changes
                // made without focus stay silent.
                if (currentViewHolder.view.isFocused()) {
                    if (Settings2Activity.getPage(6).statName.equals(Metrics.getCurrentPage()))
                        metricsFocusCurrent();
                    action("select_settings_item",settingsTypeMenuCurrent.getId(), settingsTypeMenuCurrent);
                    focus(true);
                    currentViewHolder.view.setSelected(true);
                }
            });

            verticalGrid.setOnItemViewClickedListener((viewHolder, item, rowViewHolder, row) -> {
                if (item instanceof SettingsTypeMenu) {
                    SettingsTypeMenu putSel = (SettingsTypeMenu) item;
                    action("click_settings_item", putSel.getId(), putSel);
                }
            });

            Log.i(TAG,"show_main_loader:dialog");

            ((DataObjectAdapter) verticalGrid.getAdapter()).setData(settingsMenu);
            // Height is rows × 108 + 4 before scaling; 5 rows give 544.
            verticalGrid.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal(settingsMenu.length * 108 + 4);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams();
            layoutParams.gravity =  Gravity.CENTER_VERTICAL | Gravity.START;
            verticalGrid.getVerticalGridView().setLayoutParams(layoutParams);

            FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) support_container.getLayoutParams();
            layoutParams1.gravity =  Gravity.CENTER_VERTICAL ;
            support_container.setLayoutParams(layoutParams1);

        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        Boolean bEventHandled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG,"dispatchKeyEvent keyCode: "+event.getKeyCode());
            // Enter runs the current row's command; rows outside 601–606 do nothing in
            // selectSettingItem.
            if (GlobalVar.isEnter(event)) {
                this.selectSettingItem(settingsTypeMenuCurrent.id, settingsTypeMenuCurrent);
                bEventHandled = true;
            }

            // Right-arrow is always consumed so focus cannot move right from the grid; only the
            // three agreement rows open something.
            if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT){

                if(601 == settingsTypeMenuCurrent.id ||
                         602 == settingsTypeMenuCurrent.id ||
                         603 == settingsTypeMenuCurrent.id  ){

                    this.selectSettingItem(settingsTypeMenuCurrent.id, settingsTypeMenuCurrent);

                }

                bEventHandled = true;
            }


        }



        // The event is consumed if it was handled here or by the parent class.
        if (bEventHandled || super.dispatchKeyEvent(event)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 0 slides the view back to its origin, and 1 or 2 shift it 74 units before scaling. Other
     * values only cancel the running animation.
     */
    protected void showBack(int val) {
        if (mMainView != null) {
            mMainView.animate().cancel();
            switch (val) {
                case 0:
                    mMainView.animate().translationX(GlobalVar.scaleVal(0)).setDuration(100).start();
                    break;
                case 1:
                case 2:
                    mMainView.animate().translationX(GlobalVar.scaleVal(74)).setDuration(100).start();
                    break;
            }
        }
    }

    @Override
    protected void onEvent(String action, long idLong, Intent intent) {
        super.onEvent(action,idLong,intent);
        switch (action) {
            case "select_settings_item":
                SettingsTypeMenu item = (SettingsTypeMenu) intent.getSerializableExtra("obj");
                if(item != null){
                    // The 200 ms wait with the id check means fast scrolling loads only the row
                    // the user stops on.
                    new Handler().postDelayed(()->{
                        if(settingsTypeMenuCurrent != null && item.id == settingsTypeMenuCurrent.id){
                            Log.i(TAG,"selectSettingsItem:" + item.id);
                            selectSettingsItem(item);
                        }
                    }, 200);
                }

                break;

            case "focus_second":
                // Focuses the grid at row 0, shows the frame, fills the value panel for the
                // current row and records the page visit.
                if(verticalGrid != null) {
                    support_focus.animate().alpha(1).setDuration(200).start();
                    verticalGrid.getVerticalGridView().requestFocus();
                    verticalGrid.setSelectedPosition(0);
                    focus(true);
                    selectSettingsItem(settingsTypeMenuCurrent);
                    Metrics.pageIndex(Settings2Activity.getPage(6).statName);
                    metricsFocusCurrent();

                }
                break;
            case "return_settings":
                support_focus.animate().alpha(0).setDuration(200).start();
                break;
            case "return_top":
                support_focus.animate().alpha(1).setDuration(200).start();
                break;

            case "focus_item":
                DataObject focusedItem =(DataObject) intent.getSerializableExtra("obj");
                if(focusedItem != null) {
                    final boolean focus;

                        // Focus is kept when there is no current row yet, or when the focused item
                        // is the current row.
                        focus = settingsTypeMenuCurrent == null || settingsTypeMenuCurrent.equals(focusedItem);

                    focus(focus);
                }

                break;

            case "click_settings_item":

                // idLong carries the row code and is narrowed to int.
                selectSettingItem((int) idLong, (SettingsTypeMenu) intent.getSerializableExtra("obj"));

                break;

            case "show_back":

                showBack((int) idLong);
                break;

            case "select_second"://положение курсоа в настройках
                // Only id 1 moves focus back to the first row.
                if (idLong == 1) {
                        focusPosition(0, 0);
                        metricsFocusCurrent();
                }
                break;
        }
    }

    /**
     * Ensures the value panel exists, then fills it with the row's option list and the id of the
     * active option. Unknown ids get an empty list, an empty key and id 0, which clears the panel.
     */
    public void selectSettingsItem(SettingsTypeMenu item) {
        if (getActivity() == null)
            return;
        initFragment();
        switch (item.id) {
            case 101:

                settingsValueFragment.setData(item.id, item.key, AutoPlayback.getAutoPlaybackList(), AutoPlayback.currentObject().getId());
                break;
            case 102:

                // With no current stream type, the panel keeps its previous content.
                if (Stream.StreamType.current() != null)
                    settingsValueFragment.setData(item.id, item.key, Stream.StreamType.getStreamList(), Stream.StreamType.currentType());

                break;

            case 103:

                settingsValueFragment.setData(item.id, item.key, DisplayFormat.getList(), DisplayFormat.displayType().getId());
                break;
            case 104:
                settingsValueFragment.setData(item.id, item.key, TimeOut.getTimeoutList(), TimeOut.current());
                break;
            case 105:
                settingsValueFragment.setData(item.id, item.key, PlayerType.getStateList(), PlayerType.currentObject().getId());
                break;

            case 107:

                settingsValueFragment.setData(item.id, item.key, PreviewType.getStateList(), PreviewType.currentObject().getId());
                break;
            case 108:
                settingsValueFragment.setData(item.id, item.key, VideoDebugInfo.getStateList(), VideoDebugInfo.currentObject().getId());
                break;
            case 607:
                settingsValueFragment.setData(item.id, item.key, Info.getList(), Info.current().getId());
                break;


            default:
                settingsValueFragment.setData(0, "", new Name[0], 0);
                break;
        }
    }

    /**
     * Lazy, synchronized creation. commitNowAllowingStateLoss attaches the fragment at once, so
     * the following setData reaches an added fragment, and it works even after state has been
     * saved.
     */
    protected void initFragment() {
        synchronized (this) {
            if (settingsValueFragment == null) {
                settingsValueFragment = new SettingsValueFragment();
                if(getActivity() != null) {
                    Log.i(TAG, "initFragment");
                    getChildFragmentManager()
                            .beginTransaction().add(R.id.generalValueContent, settingsValueFragment).commitNowAllowingStateLoss();
                }
            }
        }
    }

    /**
     * Set when an update check starts and cleared by UpdateManager callbacks; while set, onResume
     * restarts the update flow.
     */
    private boolean isUpdate = false;


    /**
     * Rows 601–603 open a dialog only when the network provides a non-empty URL, otherwise nothing
     * happens. 604 starts the update check, 605 the speed test and 606 the system settings; other
     * codes are ignored.
     */
    protected void selectSettingItem(int code, SettingsTypeMenu item) {
        switch (code) {

            case 601: //Лицензионное соглашение

                if (Users.network != null && Users.network.agreement != null && !Users.network.agreement.isEmpty()) {
                    agreement(Users.network.agreement, item.getName());
                }
                break;
            case 602: //Пользовательское соглашение
                if (Users.network != null && Users.network.terms != null && !Users.network.terms.isEmpty()) {
                    agreement(Users.network.terms, item.getName());
                }
                break;
            case 603: //Эаявление о конфиденциальности
                if (Users.network != null && Users.network.privacy != null && !Users.network.privacy.isEmpty()) {
                    agreement(Users.network.privacy, item.getName());
                }
                break;
            case 604: //обновление по воздуху
                selfUpdateStart();
                break;
            case 605:
                speedTest();
                break;
            case 606:
                systemSettings();
                break;


        }
    }

    protected void systemSettings() {
        Metrics.pageIndex("system_settings");
        Context context = getContext();
        if (context != null) {
            Intent intentLaunch = new Intent(Settings.ACTION_SETTINGS);

            // Launched through resultLauncher so the metrics page is restored when the user comes
            // back.
            resultLauncher.launch(intentLaunch, ActivityOptionsCompat.makeCustomAnimation(context, -1, -2));
        }
    }
    protected void agreement(String url, String title) {
        Log.i(TAG, "agreement: " + url);
        AgreementDialog ag = new AgreementDialog((EventsActivity)getActivity());
        // On dismissal the metrics page returns to page 6 unless it is already current.
        ag.setOnDismissListener(dialog -> {
            if (!Settings2Activity.getPage(6).statName.equals(Metrics.getCurrentPage()))
                                Metrics.back(Settings2Activity.getPage(6).statName);

                        });
        ag.setUrl(url, "settings");
        ag.setTitle(title);
        ag.show();
        ag.setCancelable(true);
    }
    private void speedTest() {
        SpeedTestDialog loader = new SpeedTestDialog((EventsActivity)getActivity());
        loader.show();
        // The listener is set after show() and sends metrics back by one page on dismissal.
        loader.setOnDismissListener(dialog -> {
            Metrics.backPage(0);
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "onResume");

        // Coming back to the fragment while an update is pending hands control to
        // UpdateManager.restart, whose callback clears the flag.
        if( isUpdate ) {
            UpdateManager.restart((EventsActivity) WinTools.getActivity(), () -> isUpdate = false);
        }

    }

    private void selfUpdateStart() {
        // The flag is raised before the check, so a resume during the check already sees it.
        isUpdate = true;
        UpdateManager.check("settings_update", (EventsActivity)WinTools.getActivity(), false, () -> isUpdate = false);
    }

    @Override
    public void focusPosition(int item,int deep) {
                // Gives up after deep reaches 101, so there are at most 101 attempts about 10 ms
                // apart, roughly one second.
                if(deep > 100)
                    return;

                if(verticalGrid != null && verticalGrid.getVerticalGridView() != null){
                    RecyclerView.ViewHolder holder = verticalGrid.getVerticalGridView().findViewHolderForAdapterPosition(item);
                    // Retries while the row's view holder is not yet laid out, or while it neither
                    // takes nor holds focus.
                    if(holder == null || (!holder.itemView.requestFocus() && !holder.itemView.isFocused())){
                        new Handler().postDelayed(()->focusPosition(item, deep+1), 10);
                    }
                }
    }
}
