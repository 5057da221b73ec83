/*
 * Shows the parental-restriction settings page as a vertical menu grid, with a value panel added
 * on demand beside it for the chosen item's options. Events arriving in onEvent drive the flow.
 * Selecting a row fills the panel with that item's options keyed by menu id, and a "set_value"
 * event writes the chosen option back to the matching setting and refreshes that row. Restriction
 * and adult-profile changes are gated behind a parental PIN check, or behind creating a PIN first.
 * The selected row holder, the current menu item and the lazily created value panel are state
 * shared across these handlers and delayed callbacks.
 */
package ag.a24h._leanback.activities.fragments.settings;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsSecondFragment;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsValueFragment;
import ag.a24h._leanback.dialog.PasswordDialog;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.interfaces.SettingsMenu;
import ag.a24h.api.models.settings.DisplayFormat;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.settings.TimeOut;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.property.AutoPlayback;
import ag.a24h.api.models.system.property.AutoStart;
import ag.a24h.api.models.system.property.OnlyTV;
import ag.a24h.api.models.system.property.ProfileSelect;
import ag.a24h.api.models.system.property.RestrictionMenu;
import ag.a24h.common.EventsActivity;
import ag.a24h.settings2.RestrictionsFragment;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.leanback.widget.Presenter;

import es.dmoral.toasty.Toasty;

public class SettingsRestrictionsFragment extends SettingsSecondFragment
{

    /**
     * Highlight frame that slides behind the selected row; it starts invisible and is faded in
     * when the grid takes focus ("return_top", "focus_second").
     */
    protected FrameLayout restrictionFocus;
    protected FrameLayout restrictionContent;
    /**
     * Options panel for the current item; initFragment creates it lazily and hideValues removes it
     * and sets it back to null.
     */
    protected SettingsValueFragment settingsValueFragment;
    /**
     * Count of wrong old-PIN entries in changePassword; it is post-incremented, so the first error
     * is reported to metrics as 0.
     */
    protected int password_error = 0;
    /**
     * Menu entries taken from RestrictionsFragment.getMenu(); setup() edits some of them in place,
     * so it needs at least two entries.
     */
    protected SettingsMenu[] settingsMenu;
    /**
     * Row that was selected before the latest selection change, kept so its selected look can be
     * cleared.
     */
    protected Presenter.ViewHolder currentViewHolderOld;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // The highlight frame is hidden until the menu grid is actually focused.
        mMainView = inflater.inflate(R.layout.fragment_settings_restrictions, container, false);
        restrictionFocus = mMainView.findViewById(R.id.restriction_focus);
        restrictionFocus.setAlpha(0);
        restrictionContent = mMainView.findViewById(R.id.restriction_content);

        // setup() finds the menuList grid through the child fragment manager, so it has to run
        // after the layout is inflated.
        init();
        setup();
        return mMainView;
    }

    @Override
    protected void metricsFocusCurrent(){
        // Page 5's stat name identifies this page; focus metrics are sent only while the metrics'
        // current page is this one, so selection changes made while another page is tracked are
        // not logged.
        String statNameNew = Settings2Activity.getPage(5).statName;
        if(statNameNew.equals(Metrics.getCurrentPage())) {
            super.metricsFocusCurrent();
        }
    }

    protected void setup(){
        settingsMenu = RestrictionsFragment.getMenu();
        // The first two entries always open a selectable list. A fifth entry, when present, has
        // its description blanked.
        settingsMenu[0].type = SettingsTypeMenu.MenuType.SELECT;
        settingsMenu[1].type = SettingsTypeMenu.MenuType.SELECT;
        if(settingsMenu.length  > 4)
            settingsMenu[4].setDescription("");

        verticalGrid = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.menuList);
        if(verticalGrid != null){
            // Runs on every selection change, including programmatic ones. Focus, the selected
            // look and the "select_settings_item" broadcast happen only when the new row really
            // holds focus.
            verticalGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {

                if(itemViewHolder.view != null && itemViewHolder.view.isFocused()){
                    focus(true);
                }

                if(item != null){
                    DataObjectAdapter adapter = (DataObjectAdapter) verticalGrid.getAdapter();
                    int pos = adapter.getPosition(((DataObject) item).getId());
                    // The highlight moves 106 scaled units per row; for example, the item at
                    // position 2 moves it to scaleVal(212) over 200 ms.
                    restrictionFocus.animate().
                            translationY(GlobalVar.scaleVal(pos * 106)).
                            setDuration(200).start();
                }

                // The previous row loses its selected look first, so only the newly focused row
                // appears selected.
                currentViewHolderOld = currentViewHolder;
                if(currentViewHolderOld != null){
                    currentViewHolderOld.view.setSelected(false);
                }
                currentViewHolder = itemViewHolder;
                if(currentViewHolder.view != null && currentViewHolder.view.isFocused()) {
                    if (currentViewHolderOld != null)
                        currentViewHolderOld.view.setSelected(false);
                    currentViewHolder.view.setSelected(true);
                }

                if(item instanceof SettingsTypeMenu){
                    SettingsTypeMenu settingsTypeMenuCurrent = (SettingsTypeMenu) item;
                    this.settingsTypeMenuCurrent = settingsTypeMenuCurrent;
                    if(itemViewHolder.view != null && itemViewHolder.view.isFocused()) {
                        // This broadcast comes back through onEvent, which fills the value panel
                        // after 200 ms if this item is still current.
                        action("select_settings_item", settingsTypeMenuCurrent.getId(), settingsTypeMenuCurrent);
                        metricsFocusCurrent();
                    }
                }
            });

            // Clicks do nothing here; picking values is driven by selection and the events handled
            // in onEvent.
            verticalGrid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            });

            Log.i(TAG, "show_main_loader:dialog");
            ((DataObjectAdapter) verticalGrid.getAdapter()).setData(settingsMenu);

            // Grid height is rows × 108 + 4 scaled units, so six entries give scaleVal(652). The
            // same height is used for the content frame so both stay vertically centered and
            // aligned.
            verticalGrid.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal(settingsMenu.length * 108 + 4);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams();
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            verticalGrid.getVerticalGridView().setLayoutParams(layoutParams);

            FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) restrictionContent.getLayoutParams();
            layoutParams2.height = GlobalVar.scaleVal(settingsMenu.length * 108 + 4);
            layoutParams2.gravity = Gravity.CENTER_VERTICAL;
            restrictionContent.setLayoutParams(layoutParams2);
        }
    }

    /**
     * Values 1 and 2 shift the grid 70 scaled units right and 0 moves it back. Any other value
     * only stops the running animation.
     */
    protected void showBack(int value){
        if(verticalGrid == null || verticalGrid.getVerticalGridView() == null) return;
        verticalGrid.getVerticalGridView().animate().cancel();
        switch (value) {
            case 1:
            case 2:
                verticalGrid.getVerticalGridView().animate().translationX(GlobalVar.scaleVal(70)).setDuration(100).start();
                break;
            case 0:
                verticalGrid.getVerticalGridView().animate().translationX(GlobalVar.scaleVal(0)).setDuration(100).start();
                break;
        }
    }

    @Override
    protected void onEvent(String action, long value, Intent data) {
        super.onEvent(action, value, data);
        switch (action){
            case "show_back":
                showBack((int) value);
                break;

            case "return_settings":
                // Leaving the page: hide the highlight, deselect the row and jump back to row 0
                // without animation. The 10 ms delayed pass repeats the deselect after that jump
                // has been handled, then forgets the holder.
                restrictionFocus.animate().alpha(0f).setDuration(200).start();
                if(currentViewHolder != null) {
                    currentViewHolder.view.setSelected(false);
                }
                if(verticalGrid != null){
                    verticalGrid.setSelectedPositionQuick(0);
                }
                new Handler().postDelayed(() -> {
                    if(currentViewHolder != null) {
                        currentViewHolder.view.setSelected(false);
                    }
                    currentViewHolder = null;
                }, 10);
                // Also drops the options panel so it does not stay visible.
                hideValues();
                break;

            case "return_top":
                // The event value is the id of the item to refocus. Metrics go back to this page
                // only if another page is current; rows are rebound so changed values show; then
                // "show_back" 1 shifts the grid right.
                restrictionFocus.animate().alpha(1f).setDuration(200).start();
                String statName = Settings2Activity.getPage(5).statName;
                if(!Metrics.getCurrentPage().equals(statName)) {
                    Metrics.back(statName);
                }
                ((DataObjectAdapter) verticalGrid.getAdapter()).notifyChangedData();
                returnTop(value);

                action("show_back", 1L);
                isFocus = true;
                break;

            // Entering the grid from outside always starts at row 0, with the previous row's
            // selected look cleared.
            case "focus_second":
                if(verticalGrid != null){
                    restrictionFocus.animate().alpha(1f).setDuration(200).start();
                    verticalGrid.getVerticalGridView().requestFocus();
                    verticalGrid.setSelectedPosition(0);
                    if(currentViewHolder != null && currentViewHolder.view != null){
                        currentViewHolder.view.setSelected(false);
                    }
                    Metrics.pageIndex(Settings2Activity.getPage(5).statName);
                    focus(true);
                    metricsFocusCurrent();
                }
                break;

            case "focus_item":
                DataObject settingsTypeMenuNew = (DataObject) data.getSerializableExtra("obj");
                if(settingsTypeMenuNew != null){
                    // Focus is shown only when the event's object equals the current item; any
                    // other item turns it off.
                    focus(settingsTypeMenuCurrent != null && settingsTypeMenuCurrent.equals(settingsTypeMenuNew));
                }
                break;

            case "select_first":
                // Focus moved to the first-level menu, so this grid gives up focus and its
                // selected look.
                isFocus = false;
                if(currentViewHolder != null && currentViewHolder.view != null){
                    currentViewHolder.view.setSelected(false);
                }
                break;

            case "select_second":
                // Re-broadcasts the current item; value 1 also moves focus to row 0.
                action("select_settings_item", settingsTypeMenuCurrent.getId(), settingsTypeMenuCurrent);
                if(value == 1) {
                    focusPosition(0, 0);
                }
                break;

            case "select_settings_second":
                DataObject dataObject4 = (DataObject) data.getSerializableExtra("obj");
                // Value 0 only drops the focus flag. Otherwise, if nothing has been selected yet,
                // the first adapter entry becomes current before its options are shown.
                if(value == 0) {
                    isFocus = false;
                    break;
                }
                if(settingsTypeMenuCurrent != null) {
                    action("select_settings_item", settingsTypeMenuCurrent.getId(), settingsTypeMenuCurrent);
                }
                if(verticalGrid != null){
                    if(settingsTypeMenuCurrent == null){
                        this.settingsTypeMenuCurrent = (SettingsTypeMenu) verticalGrid.getAdapter().get(0);
                        verticalGrid.setSelectedPosition(0);
                    }
                    selectSettingsItem(settingsTypeMenuCurrent, dataObject4);
                }
                break;

            case "select_settings_item":
                DataObject dataObject = (DataObject) data.getSerializableExtra("obj");
                // The same extra is read both as a DataObject and as a SettingsTypeMenu.
                SettingsTypeMenu settingsTypeMenu = (SettingsTypeMenu) data.getSerializableExtra("obj");
                if(settingsTypeMenu != null){
                    // The 200 ms delay plus id check drops stale requests during fast scrolling:
                    // if selection moves from 101 to 103 within 200 ms, the request for 101 sees
                    // current id 103 and is skipped.
                    new Handler().postDelayed(() -> {
                        if (this.settingsTypeMenuCurrent != null && settingsTypeMenu.id == this.settingsTypeMenuCurrent.id)
                            selectSettingsItem(settingsTypeMenu, dataObject);
                    }, 200);
                }
                break;

            case "set_value":
                // For "set_value" the event value carries the menu item id, not the option id.
                DataObject chosenValue = (DataObject) data.getSerializableExtra("obj");
                setValue((int) value, chosenValue);
                break;

            case "next_settings_value":
                // Focus has moved into the options panel: the highlight fades out while the row
                // stays selected to show which item is being edited.
                restrictionFocus.animate().alpha(0f).setDuration(200).start();
                if(currentViewHolder != null && currentViewHolder.view != null){
                    currentViewHolder.view.setSelected(true);
                }
                break;
        }
    }

    protected void initFragment(){
        Log.i(TAG, "settingsValueFragment: " + settingsValueFragment);
        // Creates the panel at most once. It is added to valueContent only while attached to an
        // activity, and state loss is allowed so the commit does not throw after the state is
        // saved.
        if(settingsValueFragment == null) {
            settingsValueFragment = new SettingsValueFragment();
            if(getActivity() != null)
                getChildFragmentManager().beginTransaction().add(R.id.valueContent, settingsValueFragment).commitAllowingStateLoss();
        }
    }

    public void selectSettingsItem(SettingsTypeMenu settingsTypeMenu, DataObject item){
        if(getActivity() == null) return;
        initFragment();
        // Each known id fills the panel with its option list and the id of the current option. For
        // 102 nothing is set when no stream type is current, so the panel keeps whatever it held.
        switch (settingsTypeMenu.id){
            case 101:
                settingsValueFragment.setData(settingsTypeMenu.id, settingsTypeMenu.key, AutoPlayback.getAutoPlaybackList(), AutoPlayback.currentObject().getId());
                break;

            case 103:
                settingsValueFragment.setData(settingsTypeMenu.id, settingsTypeMenu.key, DisplayFormat.getList(), DisplayFormat.displayType().getId());
                break;

            case 504:
                settingsValueFragment.setData(settingsTypeMenu.id, settingsTypeMenu.key, AutoStart.getStateList(), AutoStart.currentObject().getId());
                break;

            case 503:
                settingsValueFragment.setData(settingsTypeMenu.id, settingsTypeMenu.key, OnlyTV.getStateList(), OnlyTV.currentObject().getId());
                break;

            case 102:
                if(Stream.StreamType.current() != null){
                    settingsValueFragment.setData(settingsTypeMenu.id, settingsTypeMenu.key, Stream.StreamType.getStreamList(), Stream.StreamType.currentType());
                }
                break;

            case 104:
                settingsValueFragment.setData(settingsTypeMenu.id, settingsTypeMenu.key, TimeOut.getTimeoutList(), TimeOut.current());
                break;

            default:
                // Unlisted ids get an empty option list. The selected id comes from the item,
                // unless it is null or itself a menu entry, in which case it is 0.
                settingsValueFragment.setData(settingsTypeMenu.id, settingsTypeMenu.key, new Name[0], item != null && !(item instanceof SettingsMenu) ? item.getId() : 0L);

        }
    }

    public void setValue(int id, DataObject dataObject){
        if(getActivity() == null) return;
        initFragment();
        DataObjectAdapter dataObjectAdapter = (DataObjectAdapter) verticalGrid.getAdapter();
        // Position is looked up before the switch because both the restriction PIN flow and the
        // final row refresh need it.
        int pos = dataObjectAdapter.getPosition(id);
        switch (id) {
            case 503:
                // For 503 and 504, option id 0 switches the setting on and any other id switches
                // it off.
                OnlyTV.set(dataObject.getId() == 0);
                break;

            case 504:
                AutoStart.set(dataObject.getId() == 0);
                break;

            case 102:
                Stream.setStreamType(dataObject.getId());
                break;

            case 103:
                DisplayFormat.setDisplayFormat(dataObject.getId());
                break;

            case 501:
                // For 501 and 502, options of any other type are ignored, but the row is still
                // refreshed below.
                if(dataObject instanceof Profiles){
                    profile((Profiles) dataObject);
                }
                break;

            case 502:
                if(dataObject instanceof RestrictionMenu){
                    restriction((RestrictionMenu) dataObject, pos);
                }
                break;

            case 104:
                TimeOut.setValue(dataObject.getId());
                break;

            case 101:
                AutoPlayback.set((int) dataObject.getId());
                break;
        }
        // Rebinds only the changed row so it shows the new value.
        verticalGrid.getAdapter().notifyItemRangeChanged(pos, 1);
    }

    protected void profile(Profiles po){
        // A PIN is asked only when profile access is restricted, access is not yet granted, the
        // profile is adult and the user is not a guest. On success access is granted, the profile
        // is selected, metrics return to the page that was current, and "set_value_state" reports
        // the new value. Cancel leaves the selection unchanged.
        if(ParentalSettings.profileAccess() && !ParentalSettings.access() && po.isAdult() && !Users.isGuest()){
            String currentPage = Metrics.getCurrentPage();
            ParentControl.parentControlCheck(false, "settings_profile_password_dialog", WinTools.getContext().getString(R.string.pincode_parent_access), WinTools.getContext().getString(R.string.pincode_access_profile_description), new ParentControlCallback() {
                @Override
                public void success() {
                    ParentalSettings.setAccess(true);
                    ProfileSelect.set(po);
                    Metrics.back(currentPage);
                    action("set_value_state", po.getId(), po);
                }

                @Override
                public void cancel() {
                }
            });
        }
        else {
            ProfileSelect.set(po);
        }
    }

    protected void restriction(RestrictionMenu rm, int pos){
        // Once access has been granted, restrictions change without asking again. Otherwise
        // Users.set() decides between verifying the existing PIN and setting a new one.
        if(ParentalSettings.access())
            setRestriction(rm, pos);
        else {
            String currentPage = Metrics.getCurrentPage();
            if(Users.set()) {
                ParentControl.parentControlCheckSettings(new ParentControlCallback() {
                    @Override
                    public void success() {
                        ParentalSettings.setAccess(true);
                        // After the PIN is accepted, the change, the metrics page restore and the
                        // refocus of the row are run 10 ms later.
                        new Handler().postDelayed(() -> {
                            setRestriction(rm, pos);
                            Metrics.back(currentPage);
                            if(currentViewHolder != null) {
                                currentViewHolder.view.requestFocus();
                            }
                        }, 10);
                    }

                    @Override
                    public void cancel() {

                    }
                });
            }
            else{
                // No parental code yet: set one first, then retry
                PasswordDialog.changePinCode(new ParentControlCallback() {
                    @Override
                    public void success() {
                        // The retry goes back through restriction(), so the new PIN still has to
                        // pass the access check.
                        new Handler().postDelayed(() -> restriction(rm, pos), 50);
                    }

                    @Override
                    public void cancel() {

                    }
                });
            }
        }
    }

    protected void setRestriction(RestrictionMenu rm, int pos){
        // Id 513 opens the PIN change. The other listed ids flip their parental setting and hand
        // the setter run, which broadcasts "set_value_state" for this item. Ids that are not
        // listed do nothing.
        int menuId =  (int) rm.getId();
        Log.i(TAG, "setRestriction: " + menuId);
        Runnable run = () -> {
            action("set_value_state", rm.getId(), rm);
        };
        switch (menuId){
            case 513:
                changePassword();
                break;

            case 523:
                ParentalSettings.profileAccess(!ParentalSettings.profileAccess(), run);
                break;

            case 525:
                ParentalSettings.payAccess(!ParentalSettings.payAccess(), run);
                break;

            case 522:
                ParentalSettings.ageAgeAccess(!ParentalSettings.ageAgeAccess(), run);
                break;

            case 524:
                ParentalSettings.ageAccessCinema(!ParentalSettings.ageAccessCinema(), run);
                break;

            case 526:
                ParentalSettings.programAccess(!ParentalSettings.programAccess(), run);
                break;
        }
    }

    /**
     * Runs run 100 ms later, only after the parental code is entered correctly when one exists, or
     * at once (after the same delay) when none is set.
     */
    protected void changeValue(Runnable run) {

        if(Users.HasParentCode()) {
            Log.i(TAG, "Users.user.parental_code is set");
            PasswordDialog passwordDialog = new PasswordDialog((EventsActivity) getActivity());
            passwordDialog.setTitle(getString(R.string.password_enter_title_dialog));
            passwordDialog.setPasswordDialogListener(new PasswordDialog.PasswordDialogListener() {
                @Override
                public boolean onEnter(String pass) {
                    // A missing user counts as a wrong code. A wrong code reports an error, shows
                    // a toast and clears the input; the result is returned to the dialog.
                    boolean ok = Users.user != null && pass.equals(Users.user.parental_code);
                    if (!ok) {
                        GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), 4);
                        if(getActivity() != null)
                            Toasty.error(getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                        passwordDialog.setValue("");
                    } else {
                        passwordDialog.dismiss();
                        new Handler().postDelayed(run, 100);
                    }
                    return ok;
                }

                @Override
                public void cancel() {

                }
            });
            passwordDialog.show();
        }
        else
            new Handler().postDelayed(run, 100);
    }

    /**
     * First step of the PIN change: the old code must match before newPassword opens 100 ms later.
     * Cancelling goes back to the previous metrics page.
     */
    protected void changePassword() {
        Log.i(TAG, "change_password:");
        Metrics.pageIndex("password_dialog");
        PasswordDialog passwordDialog = new PasswordDialog((EventsActivity) getActivity());
        passwordDialog.setTitle(getString(R.string.old_password_enter_title_dialog));
        passwordDialog.setPasswordDialogListener(new PasswordDialog.PasswordDialogListener() {
            @Override
            public boolean onEnter(String pass) {
                boolean ok = pass.equals(Users.user.parental_code);
                if (!ok) {
                    GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), 4);
                    if(getActivity() != null){
                        // Sends the attempt count so far, then increments it for the next failure.
                        Metrics.event("password_error", password_error++);
                        Toasty.error(getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                    }
                    passwordDialog.setValue("");
                } else
                {
                    Metrics.event("password_ok", 0L);
                    passwordDialog.dismiss();
                    new Handler().postDelayed(() -> newPassword(), 100);
                }

                return ok;
            }

            @Override
            public void cancel() {
                Metrics.backLast();
            }
        });
        passwordDialog.show();
    }

    /**
     * Second step: whatever is entered is sent as the new parental code. The returned flag is true
     * only when the new code equals the old one.
     */
    protected void newPassword() {
        Metrics.pageIndex("password_dialog_new");
        PasswordDialog passwordDialog = new PasswordDialog((EventsActivity) getActivity());
        passwordDialog.setTitle(getString(R.string.new_password_enter_title_dialog));
        passwordDialog.setPasswordDialogListener(new PasswordDialog.PasswordDialogListener() {
            @Override
            public boolean onEnter(String pass) {
                boolean ok = pass.equals(Users.user.parental_code);
                Metrics.event("password_change");
                // The dialog is dismissed only when the save succeeds. On success and on error
                // alike, metrics return to the parent-controls page.
                Users.user.parentalCode(pass, new Users.UserLoad() {
                    @Override
                    public void onLoad(Users user) {
                        Metrics.event("password_change_ok");
                        if(getActivity() != null){
                            Toasty.info(getActivity(), getString(R.string.settings_password_changed), Toast.LENGTH_SHORT).show();
                        }
                        passwordDialog.dismiss();
                        Metrics.back("settings_restrictions_parent_controls");
                    }

                    @Override
                    public void onError(int code, Message message) {
                        Metrics.event("password_change_error");
                        GlobalVar.GlobalVars().error(message, 2);
                        Metrics.back("settings_restrictions_parent_controls");
                    }
                });
                return ok;
            }

            @Override
            public void cancel() {

                Metrics.back("settings_restrictions_parent_controls");
            }
        });
        passwordDialog.show();
    }

    /**
     * The value is a menu item id. If it is not in the adapter, the position is -1 and focus is
     * left as is.
     */
    protected void returnTop(long value){
        if(verticalGrid == null)
            return;
        DataObjectAdapter adapter = (DataObjectAdapter) verticalGrid.getAdapter();
        int i = adapter.getPosition(value);
        if(i != -1){
            focusPosition(i, 0);
        }
    }

    @Override
    public void detach() {
        // The options panel is detached along with this fragment.
        super.detach();
        if(settingsValueFragment != null) settingsValueFragment.detach();
    }

    protected void hideValues(){
        Log.i(TAG, "hideValues: " + settingsValueFragment);
        // The panel is always detached, but it is removed and set to null only while an activity
        // is attached. Without one, the field keeps the detached panel and initFragment will not
        // create a new one.
        if(settingsValueFragment != null) {
            settingsValueFragment.detach();
            if(getActivity() != null){
                // Removal is committed immediately, so a following initFragment cannot add a
                // second panel before this one is gone.
                getChildFragmentManager().beginTransaction().remove(settingsValueFragment).commitNowAllowingStateLoss();
                settingsValueFragment = null;
            }
        }
    }
}
