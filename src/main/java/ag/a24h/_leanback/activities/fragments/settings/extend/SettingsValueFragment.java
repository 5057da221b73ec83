/*
 * Shows the list of values for one chosen settings menu item in a leanback VerticalGrid, and
 * passes the selected row to a child SettingsPropertyFragment. setData picks the list from the
 * menu item id kept in currentValue: languages, profiles, parental-control restrictions, an SMS
 * prompt or a plain value list. setDataValue then fills the grid, sizes it and places the
 * valueFocus highlight frame. The parent screen and the property panel talk to this fragment
 * through action() events handled in onEvent, such as next_settings_value to hand focus to the
 * list and select_item_value to show a row in the panel. The grid listeners keep nameCurrent,
 * dataObject and currentViewHolder on the selected row, and the event and key handlers read them;
 * the focus flag decides whether this list handles the D-pad.
 */
package ag.a24h._leanback.activities.fragments.settings.extend;

import ag.a24h.R;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.interfaces.SettingsMenu;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.property.ProfileSelect;
import ag.a24h.api.models.system.property.RestrictionMenu;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.AlertImageDialog;
import ag.a24h.settings2.LanguageFragment;
import ag.a24h.settings2.ParentControlFragment;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Uses Base24hFragment for mMainView, init(), action() and the detach, onEvent and
 * dispatchKeyEvent hooks it overrides.
 */
public class SettingsValueFragment extends Base24hFragment {
    protected static final String TAG = "SettingsValueFragment";

    /**
     * True while this list owns the D-pad. dispatchKeyEvent and back() act only when it is set,
     * and focusRight clears it when the property panel takes focus.
     */
    protected boolean focus = false;
    /**
     * Metrics page name for the current list; focusItem and the click metrics report only while it
     * equals Metrics.getCurrentPage().
     */
    protected String key = "";
    /**
     * Last DataObject row reported by the selection listener; next_settings_value uses it to
     * report focus and to feed the property panel.
     */
    DataObject dataObject;

    // -------- Menu --------
    protected VerticalGrid verticalGrid;
    /**
     * Holder of the last selected row; its selected state is cleared when another row is selected
     * or the user goes back.
     */
    protected Presenter.ViewHolder currentViewHolder;
    protected FrameLayout background;
    /**
     * Highlight frame drawn over the selected row: translationY moves it between rows, and alpha 0
     * hides it.
     */
    protected FrameLayout valueFocus;
    /**
     * Panel with the send-SMS prompt, shown in place of the list only for menu item 505.
     */
    private FrameLayout sendSMS;
    protected Button sendSmsButton;
    protected FrameLayout valueContent;
    protected FrameLayout propertyContent;
    // ------- Fragment ------
    protected SettingsPropertyFragment settingsPropertyFragment;
    /**
     * Grid position of the preselected item from setDataValue; focusGrid restores it.
     */
    protected int select_position = 0;
    /**
     * Set by setDataValue when a row limit applies; it makes the selection listener keep the frame
     * inside a five-row window.
     */
    protected boolean scrollSize = false;

    /**
     * Key passed to setData or taken from a clicked menu; used in the metric names "click_",
     * "value_" and "send_sms".
     */
    protected String currentKey;
    /**
     * Id of the top-menu item whose values are shown, 0 before the first setData. It picks the
     * list builder in setData and the focus path in next_settings_value.
     */
    protected long currentValue = 0;
    /**
     * Row that Enter or right acts on in focusRight, and that is sent to the property panel.
     */
    protected DataObject nameCurrent;

    /**
     * Data from the last setData; case 109 of next_settings_value falls back to its first entry.
     */
    protected DataObject[] currentList;
    /**
     * Grid container view, made visible again whenever setDataValue has rows to show.
     */
    protected View valueList;

    /**
     * Makes sure the property panel exists before rows are sent to it; languages() and
     * restrictions() call it before they fill the grid.
     */
    protected void initFragment(){
        Log.i(TAG, "initFragment");
        if(getActivity() instanceof EventsActivity) {
            ((EventsActivity) getActivity()).initActively(false);
        }

        // The panel is built only when none exists, and the container is cleared first so no old
        // views stay under it. commitNowAllowingStateLoss adds it at once, so setData calls made
        // right after reach a fragment already in the container.
        if(settingsPropertyFragment == null){
            FrameLayout frameLayout = mMainView.findViewById(R.id.property_container);
            frameLayout.removeAllViews();
            settingsPropertyFragment = new SettingsPropertyFragment();
            if (getActivity() != null) {
                Log.i(TAG, "remove settingsPropertyFragment ");
                getChildFragmentManager().beginTransaction()
                    .add(R.id.property_container, settingsPropertyFragment)
                    .commitNowAllowingStateLoss();
            }
        }
    }

    /**
     * Removes the property panel whenever this fragment is detached.
     */
    @Override
    public void detach() {
        super.detach();
        hideValues();
    }

    /**
     * The field is set to null only after the removal commit and only while an activity is
     * present, so the next initFragment builds a new panel.
     */
    protected void hideValues(){
        Log.i(TAG, "hideFragment");
        if(settingsPropertyFragment != null){
            Log.i(TAG, "hideFragment > settingsPropertyFragment");
            if (getActivity() != null) {
                getChildFragmentManager().beginTransaction()
                    .remove(settingsPropertyFragment)
                    .commitNowAllowingStateLoss();
                settingsPropertyFragment = null;
            }
        }
    }

    /**
     * Inflates the layout and wires the grid and the SMS button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings_value, container, false);
        valueList = mMainView.findViewById(R.id.valueList);
        background = mMainView.findViewById(R.id.background);
        valueFocus = mMainView.findViewById(R.id.value_focus);
        // The highlight frame starts hidden; it fades in once the grid takes focus.
        valueFocus.setAlpha(0);
        valueContent = mMainView.findViewById(R.id.value_content);

        // setup() looks up the VerticalGrid child fragment by R.id.valueList, so it runs after the
        // layout is inflated.
        init();
        setup();

        sendSMS = mMainView.findViewById(R.id.sendSMS);
        sendSmsButton = mMainView.findViewById(R.id.send_button);

        sendSmsButton.setOnClickListener(v -> onClick());

        // Returning true for down, up and right consumes those keys, so focus stays on the send
        // button. Left and other keys pass through to the normal handling.
        sendSmsButton.setOnKeyListener((v, keyCode, event) ->
               event.getAction() == KeyEvent.ACTION_DOWN && (
                        event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN ||
                                event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP  ||
                                event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
                ));

        return mMainView;
    }

    /**
     * Asks Users.parentalCode to send the parental code by SMS, then reports the result in an
     * AlertImageDialog and a metric event.
     */
    protected void sendPassword(){
        Log.i(TAG, "sendPassword");
        Metrics.event("parent_control_send", 0L);
        AlertImageDialog alert = new AlertImageDialog((EventsActivity) getActivity());
        Users.parentalCode(new Users.SMSResult.load() {
            @Override
            public void onLoad(Users.SMSResult value) {
                Metrics.event("parent_control_send_ok", 0L);
                // On success the server's result text is wrapped as a Message.Error so the dialog
                // can show it, with state false.
                alert.setMessage(new Message(new Message.Error(value.result)));
                alert.setState(false);
                alert.show();
            }

            @Override
            public void onError(int count, Message message) {
                Metrics.event("parent_control_send_failed", 0L);
                // A failure is shown only when the message carries error text; otherwise only the
                // failure metric is recorded.
                if (message != null && message.error != null && message.error.message != null) {
                    alert.setMessage(message);
                    alert.setState(true);
                    alert.show();
                }
            }
        });
    }

    @Override
    protected void onEvent(String action, long value, Intent extras){
        super.onEvent(action, value, extras);
        switch (action){
            // Rebinds every row so its text is redrawn after the locale changes.
            case "updating_locale": {
                DataObjectAdapter adapter = (DataObjectAdapter) verticalGrid.getAdapter();
                adapter.notifyItemRangeChanged(0, verticalGrid.getAdapter().size());
                break;
            }
            case "set_value_state":
            case "set_value": {
                // This local shadows the field, so the row to refocus comes only from the "obj"
                // extra and the field is left unchanged.
                DataObject nameCurrent = (DataObject) extras.getSerializableExtra("obj");
                // The adapter is refreshed after 10 ms and the row is focused after 20 ms, so the
                // focus request runs on the rebound rows.
                new Handler().postDelayed(() -> {
                    DataObjectAdapter adapter1 = (DataObjectAdapter) verticalGrid.getAdapter();
                    adapter1.notifyChangedData();
                }, 10);

                if(nameCurrent != null){
                    new Handler().postDelayed(() -> {
                        RecyclerView.ViewHolder holder = verticalGrid.getVerticalGridView().findViewHolderForItemId(nameCurrent.getId());
                        if (holder != null) {
                            holder.itemView.requestFocus();
                        }
                    }, 20);
                }
                break;
            }
            // Returns focus to the last selected row and lets this list handle keys again.
            case "showFirstView":
                if( currentViewHolder != null ) {
                    currentViewHolder.view.requestFocus();
                    focus = true;
                }
                break;
            // value is the id of the row to return to. findViewHolderForItemId gives null when
            // that row is not laid out, and then focus is not moved.
            case "prev_settings_value": {
                Metrics.back(key);
                valueFocus.animate().alpha(1.0f).setDuration(200).start();
                RecyclerView.ViewHolder holder = verticalGrid.getVerticalGridView().findViewHolderForItemId((int) value);
                Log.i(TAG, "prev_settings_value:" + value);
                if(holder != null) {
                    focus = true;
                    Log.i(TAG, "prev_settings_value:" + value);
                    holder.itemView.requestFocus();
                }
                break;
            }
            // Hands focus to the list, sends the current row to the property panel and sets up the
            // metric page for the list type.
            case "next_settings_value":
                focus = true;
                if( currentViewHolder != null ) {
                    currentViewHolder.view.setSelected(true);
                }
                if(nameCurrent != null) {
                    initFragment();
                    action("select_item_value", nameCurrent.getId(), nameCurrent);
                }
                Log.i(TAG, "next_settings_value:" + currentValue + " nameCurrent:" + (nameCurrent == null ? "null" : nameCurrent.getId()));

                if( nameCurrent != null && nameCurrent instanceof SettingsTypeMenuId ) {
                    SettingsTypeMenu.selectId = nameCurrent.getId();
                }
                // default stands before case 109, and 109 has no break, so 109 runs its own step
                // and then the 502 steps, while default and the other cases stop at their break.
                switch ((int)currentValue){
                    // For the SMS prompt, focus moves to the sendSMS panel instead of the grid.
                    case 505:
                        key = "send_sms"+currentKey;
                        Metrics.pageIndex(key);
                        sendSMS.requestFocus();
                        break;
                    // For profiles only the focused profile id is reported, without focusItem's
                    // page check.
                    case 501:
                        key = "profiles_default";
                        Metrics.pageIndex(key);
                        focusGrid();
                        if(  dataObject != null){
                            Metrics.event("focus_item", dataObject.getId());
                        }
                        break;
                    default:
                        key = "value_"+currentKey;
                        Metrics.pageIndex(key);
                        focusGrid();
                        if(  dataObject != null){
                            focusItem(dataObject);
                        }
                        break;
                    // If no row is selected yet, the first entry of currentList is used: it
                    // becomes SettingsTypeMenu.selectId and is sent to a newly ensured property
                    // panel.
                    case 109:
                        if( nameCurrent != null) {
                            action("select_item_value", nameCurrent.getId(), nameCurrent);
                        }
                        else {
                            if( currentList != null &&  currentList.length > 0) {
                                nameCurrent = currentList[0];
                                SettingsTypeMenu.selectId = nameCurrent.getId();
                                initFragment();
                                action("select_item_value", nameCurrent.getId(), nameCurrent);
                                Log.i(TAG, "next_settings_value:" + currentValue + " nameCurrent:" + (nameCurrent == null ? "null" : nameCurrent.getId()));
                            }
                        }
                        // falls through to the parent controls handling
                    case 502:
                        // Parental-control path: shows the frame, fades the background out, asks
                        // for a back control with value 2 and passes the selected row to the
                        // panel.
                        valueFocus.animate().alpha(1.0f).setDuration(200).start();
                        key = "settings_restrictions_parent_controls";
                        Metrics.pageIndex(key);
                        background.animate().alpha(0f).setDuration(500).start();
                        action("show_back", 2L);
                        focusGrid();
                        if(  dataObject != null){
                            focusItem(dataObject);
                            if( settingsPropertyFragment != null)
                                settingsPropertyFragment.setData(dataObject.getId(), dataObject);
                        }
                        break;
                }
                break;
            // value is a row id. The row is rebound unless it is 801, and after 50 ms the holder
            // found before the rebind is marked selected again.
            case "update_value":
            {
                DataObjectAdapter adapterValue = ((DataObjectAdapter) verticalGrid.getAdapter());
                if (adapterValue != null) {
                    RecyclerView.ViewHolder hold = verticalGrid.getVerticalGridView().findViewHolderForItemId((int) value);
                    int position = adapterValue.getPosition(value);
                    if (value != 801L)
                        adapterValue.notifyItemRangeChanged(position, 1);
                    new Handler().postDelayed(() -> {
                        if(hold != null)
                           hold.itemView.setSelected(true);
                    }, 50);
                }
            }
                break;
            // Passes a selected row to the property panel; value is its id and "obj" holds the
            // row.
            case "select_item_value":
                if(settingsPropertyFragment != null){
                    DataObject dataObject = (DataObject) extras.getSerializableExtra("obj");
                    settingsPropertyFragment.setData(value, dataObject);
                }
                else {
                    Log.i(TAG, "settingsPropertyFragment: null");
                }
                break;
        }
    }

    /**
     * Reports focus on a row only while this list's page is the current metrics page. Menu rows
     * report "focus_" plus their key, other rows "focus_item" with their id.
     */
    protected void focusItem(DataObject dataObject){
        if( key.equals(Metrics.getCurrentPage())) {
            if (dataObject instanceof SettingsTypeMenu) {
                Metrics.event("focus_" + ((SettingsTypeMenu) dataObject).key);
            } else {
                Metrics.event("focus_item", dataObject.getId());
            }
        }
    }

    /**
     * Focuses the grid only when it has rows. Selection is set to row 0 at once and moved to
     * select_position 10 ms later.
     */
    protected void focusGrid(){
        if(verticalGrid != null){
            DataObjectAdapter adapter = (DataObjectAdapter) verticalGrid.getAdapter();
            if(adapter.size() > 0) {
                verticalGrid.getVerticalGridView().requestFocus();
                verticalGrid.getVerticalGridView().setSelectedPosition(0);
                Log.i(TAG, "focusGrid > setSelectedPosition: " + select_position);
                new Handler().postDelayed(() ->  verticalGrid.getVerticalGridView().setSelectedPosition(select_position), 10);
                // For restriction lists the frame is not faded in here.
                if(adapter.get(0) instanceof RestrictionMenu) return;
                Log.i(TAG, "focusGrid > setSelectedPosition: y:"+ valueFocus.getTranslationY());
                valueFocus.animate().alpha(1.0f).setDuration(200).start();
            }
        }
    }

    /**
     * Row height in unscaled units, set by setDataValue; the frame moves to currentHeight *
     * position.
     */
    protected int currentHeight = 0;
    /**
     * Finds the grid child fragment and attaches the selection and click listeners; it does
     * nothing if the grid is absent.
     */
    protected void setup(){
        FragmentManager fragmentManager = getChildFragmentManager();
        verticalGrid = (VerticalGrid) fragmentManager.findFragmentById(R.id.valueList);
        if(verticalGrid != null) {
            verticalGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row1) -> {

                if( currentViewHolder != null ) {
                    // counter is the number of rows, used for the five-row window below.
                    int counter = verticalGrid.getAdapter().size();
                    if( item != null) {
                        int position = 0;
                        position = ((DataObjectAdapter) verticalGrid.getAdapter()).getPosition(((DataObject) item).getId());
                        Log.i(TAG, "setOnItemViewSelectedListener: " + position);
                        // Keep the focus frame inside the visible window of five rows
                        if (scrollSize && counter > 5) {
                            // Maps the list position to a row in a five-row window. With 8 rows:
                            // positions 0 and 1 stay 0 and 1, positions 2 to 5 map to 2, position
                            // 6 gives 6+5-8=3 and position 7 gives 4.
                            position = position + 2 >= counter ? position + 5 - counter : (position < 2 ? position : 2);
                        }

                        // Example: a row height of 104 and window row 2 move the frame to
                        // scaleVal(208).
                        valueFocus.animate().translationY(GlobalVar.scaleVal(currentHeight * position)).setDuration(200).start();
                        // The old holder is deselected here, before currentViewHolder is replaced
                        // below, so only one row shows as selected.
                        currentViewHolder.view.setSelected(false);
                    }
                }
                if (itemViewHolder != null){
                    currentViewHolder = itemViewHolder;
                    if(item instanceof DataObject) {
                        dataObject = (DataObject) item;
                    }
                    // Selection state, selectId and the focus metric are set only when the row
                    // really has focus, not when it is merely selected while the grid is
                    // unfocused.
                    if(itemViewHolder.view.isFocused()) {
                        currentViewHolder.view.setSelected(true);
                        if( dataObject instanceof  SettingsTypeMenuId )
                            SettingsTypeMenu.selectId = dataObject.getId();
                        if(item instanceof DataObject)
                            focusItem(dataObject);
                    }
                    // Hovering a restriction row makes it nameCurrent and previews it in the
                    // property panel; the frame fades in only if it is hidden and the row has
                    // focus.
                    if( item instanceof  RestrictionMenu ) {
                        nameCurrent = (RestrictionMenu) item;
                        if (itemViewHolder.view.isFocused() && valueFocus.getAlpha() == 0){
                            valueFocus.animate().alpha(1.0f).setDuration(200).start();
                         }
                        action("select_item_value", nameCurrent.getId(), nameCurrent);
                    }

                    // Menu rows are handled the same way: they become nameCurrent and are sent to
                    // the panel.
                    if( item instanceof  SettingsTypeMenuId || item instanceof  SettingsMenu) {
                        if (item instanceof SettingsTypeMenuId)
                            nameCurrent = (SettingsTypeMenuId) item;
                        else
                            nameCurrent = (SettingsTypeMenu) item;
                        if (itemViewHolder.view.isFocused() && valueFocus.getAlpha() == 0){
                            valueFocus.animate().alpha(1.0f).setDuration(200).start();
                        }
                        action("select_item_value", nameCurrent.getId(), nameCurrent);
                    }
                }
            });

            // A click sends set_value with currentValue and the clicked object. Menu clicks also
            // take the menu's key as currentKey before the click metric is sent.
            verticalGrid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {

                if (item instanceof  Name) {
                    Name name = (Name) item;
                    nameCurrent = name;
                    action("set_value", currentValue, name);
                    if( currentKey != null && key.equals(Metrics.getCurrentPage()))
                        Metrics.event("click_"+currentKey, nameCurrent.getId());
                }

                // The else-if makes a restriction row take only this branch, so one click sends
                // one set_value even though the row is also a menu.
                if (item instanceof RestrictionMenu) {
                    RestrictionMenu menu = (RestrictionMenu) item;
                    nameCurrent = menu;
                    action("set_value", currentValue, menu);
                    currentKey = menu.key;
                    if( currentKey != null && key.equals(Metrics.getCurrentPage()))
                        Metrics.event("click_"+currentKey, nameCurrent.getId());
                }
                else if ( item instanceof SettingsTypeMenu) {
                    SettingsTypeMenu menu = (SettingsTypeMenu) item;
                    nameCurrent = menu;
                    action("set_value", currentValue, menu);
                    currentKey = menu.key;
                    if( currentKey != null && key.equals(Metrics.getCurrentPage()))
                        Metrics.event("click_"+currentKey, nameCurrent.getId());
                }

                // Profile rows send set_value without a click metric.
                if( item instanceof Profiles ) {
                    Profiles profiles = (Profiles) item;
                    action("set_value", currentValue, profiles);
                }
            });

            // Initial size: wrap content and centred vertically; setDataValue later sets a fixed
            // height and full centring.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams();
            layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            verticalGrid.getVerticalGridView().setLayoutParams(layoutParams);
        }
    }

    /**
     * Loads the list for menu item EventMenuItem and preselects currentId. It does nothing until
     * setup has found the grid.
     */
    public void setData(long EventMenuItem, String key, DataObject[] data, long currentId){
        if(verticalGrid == null) {
            return;
        }

        // nameCurrent and currentList are reset before the branch below, so the same item clicked
        // again also keeps the new data.
        nameCurrent = null;
        currentList = data;
        // The list is rebuilt only when the menu item changes, except that 502 is always rebuilt;
        // otherwise only the selection moves back to the first row.
        if( currentValue != EventMenuItem || currentValue == 502L) {
            currentKey = key;
            Log.i(TAG, "setData:" + EventMenuItem + " currentKey: "+ currentKey );
            if(data.length > 0) {
                Log.i(TAG, "setData: " + EventMenuItem + " class: " + data[0].getClass());
                nameCurrent = data[0];
            }
            currentValue = EventMenuItem;
            // The grid fades in from transparent over 300 ms each time a new list is loaded.
            verticalGrid.getVerticalGridView().setAlpha(0);
            verticalGrid.getVerticalGridView().animate().setDuration(300).alpha(1).start();
            // The SMS panel is hidden by default, and only case 505 shows it.
            sendSMS.setVisibility(View.GONE);
            switch ((int)currentValue) {
                case 109:
                   languages();
                    break;
                case 501:
                    profiles();
                    break;
                case 502:
                    // Restrictions are built 100 ms later on the main handler.
                    new Handler().postDelayed(() -> {restrictions(currentId);}, 100);
                    break;
                case 607:
                    // Item 607 uses 76-unit rows with no row limit and no height cap, so the list
                    // is as tall as all its rows.
                    setDataValue(data, 76, currentId, false, 0);
                    break;
                case 505:
                    // The SMS item hides the list and fills the prompt with the user's phone
                    // passed through the phone mask; an empty string is used when no user is
                    // signed in.
                    mMainView.findViewById(R.id.valueList).setVisibility(View.GONE);
                    sendSMS.setVisibility(View.VISIBLE);
                    TextView smsText = mMainView.findViewById(R.id.exit_question);
                    String mask = GlobalVar.maskedText(getString(R.string.phone_mask_text), Users.user == null ? "" : Users.user.phone, '0');
                    smsText.setText(getString(R.string.send_SMS, mask));
                    break;
                default:
                    // Other items use 60-unit rows, limited to five rows.
                    setDataValue(data, 60, currentId);
                    break;
            }
        }
        else {
            verticalGrid.setSelectedPositionQuick(0);
        }
    }

    /**
     * Fills the grid with the language menu, preselects its first entry and uses 106-unit rows.
     */
    protected void languages() {
        initFragment();
        SettingsTypeMenuId[] adapter_list = LanguageFragment.getSettingsMainMenu();
        setDataValue(adapter_list, 106, adapter_list[0].getId());
    }

    /**
     * Builds the parental-control list and makes sure the property panel exists first.
     */
    protected void restrictions(long currentId) {
        initFragment();
        SettingsTypeMenu[] adapter_list = ParentControlFragment.parentControlMenu();
        // A currentId of 0 means no preselection was asked for, so the first menu entry is used.
        currentId = (currentId == 0) ? adapter_list[0].id : currentId;

        GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls", false);
        // Guest users are not offered entry 505, the SMS code option.
        boolean isGuest = Users.user != null && Users.user.is_guest;

        ArrayList<DataObject> arrayList = new ArrayList<>();

        // Entries 530 and 513 are added as they are; every other entry is wrapped in a
        // RestrictionMenu.
        for(SettingsTypeMenu temp : adapter_list){
            if ( isGuest && (temp.getId() == 505L) )
                continue;
            if ( temp.getId() == 530L || temp.getId() == 513L ) {
                arrayList.add(temp);
            }
            else
                arrayList.add(new RestrictionMenu(temp, true));
        }

        setDataValue(arrayList.toArray(new SettingsTypeMenu[0]), 104, currentId);
    }

    /**
     * Default form: height capped and at most five rows.
     */
    protected void setDataValue(DataObject[] data, int heightItem, long currentId){
        setDataValue(data, heightItem, currentId, true, 5);
    }

    /**
     * Sizes the frame for the row type, loads the adapter, moves the frame and selection to
     * currentId and sizes the grid. With empty or null data only the adapter is updated.
     */
    protected void setDataValue(DataObject[] data, int heightItem, long currentId, boolean maxHeightCurrent, int maxCounter){
        Log.i(TAG, "setDataValue:" + currentId + " heightItem: " + heightItem);
        // Clears the row Enter or right act on; the selection listener sets it again for menu
        // rows.
        nameCurrent = null;
        if(data != null && data.length > 0) {
            // The frame size depends on the list. Later checks override earlier ones: restriction
            // rows 71x435 or else 57x414, then profiles 96x524, then item 502 104x532, then menu
            // rows 104x520.
            if(data[0] instanceof RestrictionMenu){
                valueFocus.getLayoutParams().height = GlobalVar.scaleVal(71);
                valueFocus.getLayoutParams().width = GlobalVar.scaleVal(435);
            } else {
                valueFocus.getLayoutParams().height = GlobalVar.scaleVal(57);
                valueFocus.getLayoutParams().width = GlobalVar.scaleVal(414);
            }
            if(data[0] instanceof ProfileSelect){
                valueFocus.getLayoutParams().height = GlobalVar.scaleVal(96);
                valueFocus.getLayoutParams().width = GlobalVar.scaleVal(524);
            }
            if(currentValue == 502L){
                valueFocus.getLayoutParams().height = GlobalVar.scaleVal(104);
                valueFocus.getLayoutParams().width = GlobalVar.scaleVal(532);
            }
            if(data[0] instanceof SettingsMenu || data[0] instanceof  SettingsTypeMenuId){
                valueFocus.getLayoutParams().height = GlobalVar.scaleVal(104);
                valueFocus.getLayoutParams().width = GlobalVar.scaleVal(520);
            }
            currentHeight = heightItem;
            ((DataObjectAdapter) verticalGrid.getAdapter()).setData(data);
            // This local shadows the field and is copied into it so focusGrid can restore the same
            // position.
            int select_position = ((DataObjectAdapter) verticalGrid.getAdapter()).getPosition(currentId);
            this.select_position = select_position;

            // The frame is placed without animation at the preselected row, for example row 3 at
            // 104 units is scaleVal(312).
            valueFocus.setTranslationY(GlobalVar.scaleVal(currentHeight*select_position));
            verticalGrid.setSelectedPosition(select_position);
            verticalGrid.getVerticalGridView().scrollToPosition(select_position);

            // With a row limit, height counts at most maxCounter rows: 8 rows of 60 units with
            // limit 5 give 300.
            int size = data.length;
            // Only a list with a row limit keeps the focus frame inside the five-row window.
            scrollSize = maxCounter > 0;
            if( maxCounter > 0 ){
                size = data.length > maxCounter ? maxCounter : data.length;
            }
            int targetHeight = size * heightItem;
            // Limit the list height to a whole number of rows within 600
            if ( maxHeightCurrent && targetHeight >= 600) {
                // The height is rounded to the nearest whole row count: five 140-unit rows give
                // 700, and 600/140 rounds to 4, so the height becomes 560.
                targetHeight = Math.round(600.0f / heightItem) * heightItem;
            }

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams();
            layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            // The grid and its content frame get the same scaled height so the frame and the rows
            // line up.
            layoutParams.height = GlobalVar.scaleVal(targetHeight);
            layoutParams.gravity = Gravity.CENTER;
            verticalGrid.getVerticalGridView().setLayoutParams(layoutParams);

            FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) valueContent.getLayoutParams();
            layoutParams1.height = GlobalVar.scaleVal(targetHeight);
            layoutParams1.gravity = Gravity.CENTER_VERTICAL;
            valueContent.setLayoutParams(layoutParams1);

            if(valueList != null) {
                valueList.setVisibility(View.VISIBLE);
            }
        } else {
            ((DataObjectAdapter) verticalGrid.getAdapter()).setData(data);
        }
    }

    /**
     * Loads the profiles for the auto-login setting and marks the current one.
     */
    protected  void profiles() {
        boolean autoLogin = GlobalVar.GlobalVars().getPrefBoolean("autologin", false);
        boolean autoSave = GlobalVar.GlobalVars().getPrefBoolean("autosave", false);
        // With both autologin and autosave on, the preselected entry is "-2"; otherwise it is
        // "-1".
        String profile_id_str = (autoLogin && autoSave) ? "-2" : "-1";

        Profiles.list(new Profiles.LoadProfiles() {
            @Override
            public void onLoad(Profiles[] profiles) {
                // The reply arrives asynchronously; without an activity there are no resources for
                // profilesSelect, so the reply is dropped.
                if (getActivity() == null) return;
                profiles = profilesSelect(profiles);
                ArrayList<DataObject> adapter_list = new ArrayList<>();
                long current = 0;
                // Every profile is wrapped in a ProfileSelect, and current takes the id of the
                // entry whose id equals profile_id_str.
                for ( Profiles item : profiles ) {
                    adapter_list.add(new ProfileSelect(item));
                    if( item.id.equals(profile_id_str))
                        current = item.getId();
                }

                ProfileSelect.setProfileSelectsList(adapter_list.toArray(new ProfileSelect[0]));
                // With autologin on and autosave off, the device's current profile is preselected
                // if there is one; otherwise the entry found above is used.
                ProfileSelect.setCurrent( (autoLogin && !autoSave && Device.device != null && Device.device.currentProfile() != null ) ? Device.device.currentProfile().getId() : current);
                Log.i(TAG, "ProfileSelect.setCurrent:" + ProfileSelect.currentObject());
                // The grid is filled only if the user is still on item 501, since the reply may
                // arrive after another item was chosen.
                if (currentValue == 501L)
                    setDataValue(ProfileSelect.getProfilesList(), 104, ProfileSelect.currentObject(), false, 5);
            }

            @Override
            public void onError(int count, Message message) {

            }
        });
    }

    /**
     * Returns the loaded profiles followed by two added entries: "-1" labelled with the
     * autologin_no text, then "-2" with the autologin_last text.
     */
    protected Profiles[] profilesSelect(Profiles[] profiles) {
        ArrayList<Profiles> list_profiles = new ArrayList<>(Arrays.asList(profiles));
        Profiles def_profiles = new Profiles();
        def_profiles.id = "-1";
        def_profiles.name = getResources().getString(R.string.settings_restrictions_autologin_no);
        def_profiles.profile = new Profiles.Profile();
        def_profiles.profile.id = -1;
        def_profiles.profile.name = getResources().getString(R.string.settings_restrictions_autologin_no);
        list_profiles.add(def_profiles);

        def_profiles = new Profiles();
        def_profiles.id = "-2";
        def_profiles.name = getResources().getString(R.string.settings_restrictions_autologin_last);
        def_profiles.profile = new Profiles.Profile();
        def_profiles.profile.id = -2;
        def_profiles.profile.name = getResources().getString(R.string.settings_restrictions_autologin_last);
        list_profiles.add(def_profiles);

        return  list_profiles.toArray(new Profiles[0]);
    }

    /**
     * Moves focus from the list into the property panel. It returns true when the panel or a back
     * control takes over.
     */
    protected boolean focusRight() {
        boolean ret = false;

        // Only rows 514, 530, 513, 801, 802, 803 and 505 open the panel; for any other row nothing
        // happens and false is returned.
        if(nameCurrent != null && (nameCurrent.getId() == 514L || nameCurrent.getId() == 530L  || nameCurrent.getId() == 513L ||
                                   nameCurrent.getId() == 801L || nameCurrent.getId() == 802L || nameCurrent.getId() == 803L
            || nameCurrent.getId() == 505L) ) {

            valueFocus.animate().alpha(0f).setDuration(200).start();
            // Rows 802 and 803 ask for a back control with value 3 and count as handled.
            if ( nameCurrent.getId() == 802L || nameCurrent.getId() == 803L) {
                action("show_back", 3L);
                ret = true;
            }
            // For menu rows the panel focuses the control for the row's key and reports whether it
            // took focus.
            if( nameCurrent instanceof SettingsMenu ){
                if(nameCurrent.getId() == 108L ) {
                    ret = true;
                }
                else {
                    String language = ((SettingsMenu) nameCurrent).key;
                    if( settingsPropertyFragment != null )
                        ret = settingsPropertyFragment.focus(language);
                }
            } else if( nameCurrent instanceof SettingsTypeMenu ){
                String language = ((SettingsTypeMenu) nameCurrent).key;
                if( settingsPropertyFragment != null )
                     ret = settingsPropertyFragment.focus(language);
            }
            // The list keeps the D-pad only if nothing else took focus.
            focus = !ret;
        }

        return ret;
    }

    /**
     * Leaves the list for the top menu: deselects the row, removes the panel, sends return_top
     * with currentValue and brings the background back.
     */
    protected boolean back(){
        if(focus) {
            if(currentViewHolder != null)
                currentViewHolder.view.setSelected(false);
            // hideValues is posted, so the panel is removed after the current call has finished.
            new Handler().postDelayed(this::hideValues, 0);
            action("return_top", currentValue);
            valueFocus.animate().alpha(0f).setDuration(0).start();
            background.animate().alpha(1f).setDuration(500).start();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    /**
     * Handles key-down events only while the list owns focus; anything not handled goes to the
     * base class.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = false;
        if(event.getAction() == KeyEvent.ACTION_DOWN && focus){
            // For item 101, focus that rests on btnPlay is pulled back to the grid and the frame
            // is shown again.
            if(currentValue == 101L){
                Activity activity = getActivity();
                Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode()+" controls: " + (activity == null ? "" : activity.getCurrentFocus() ));
                if(activity != null) {
                    View v = activity.getCurrentFocus();

                    if(v != null){
                        int id = v.getId();
                        if(R.id.btnPlay == id) {
                            if( verticalGrid != null && verticalGrid.getVerticalGridView() != null) {
                                verticalGrid.getVerticalGridView().requestFocus();
                                valueFocus.animate().alpha(1.0f).setDuration(200).start();
                                focus = true;
                            }
                        }
                    }
                }
            }
            // Enter on the focused row tries to move into the property panel.
            if(GlobalVar.isEnter(event)){
                if(currentViewHolder != null && currentViewHolder.view.isFocused())
                    ret = focusRight();
            }
            // Left and back do the same as back(), and also reset SettingsTypeMenuId.selectId.
            switch (event.getKeyCode()){
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_BACK:
                    if(focus) {
                        SettingsTypeMenuId.selectId = 0;
                        if (currentViewHolder != null)
                            currentViewHolder.view.setSelected(false);
                        new Handler().postDelayed(this::hideValues, 0);
                        action("return_top", currentValue);
                        valueFocus.animate().alpha(0f).setDuration(0).start();
                        background.animate().alpha(1f).setDuration(500).start();
                        ret = true;
                    }
                    break;
                // Right is always consumed, so focus never leaves the list by the grid's own
                // navigation; it moves into the panel only when a panel exists.
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if(settingsPropertyFragment != null)
                        focusRight();
                    ret = true;
                    break;
            }

            Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode() + " res: " + ret);
        }
        // A key is passed to the base class only when it was not handled here.
        return ret ? ret : super.dispatchKeyEvent(event);
    }

    /**
     * Click handler of the send button; it sends the parental code by SMS.
     */
    private void onClick() {sendPassword();}
}
