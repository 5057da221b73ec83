/*
 * Drives the right-hand property panel of a settings screen. setData(value, item) uses the numeric
 * menu value to choose what the VerticalGrid lists (age times, restriction entries, languages,
 * audio or subtitle menus) or to show an SMS send panel, and it sizes the focus marker and the
 * list to match. Selecting a row slides the propertyFocus marker and sends action messages;
 * clicking stores the item in nameCurrent and asks for the change. onEvent handles the returned
 * messages by applying the change and refreshing the adapter. isFocus, set by focus() and
 * return_property and cleared by right() and back(), decides whether keys and most events are
 * handled here.
 */
package ag.a24h._leanback.activities.fragments.settings.extend;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.dialog.PasswordDialog;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h.api.Device;
import ag.a24h.api.Language;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.interfaces.SettingsMenu;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.property.RestrictionMenu;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.AlertImageDialog;
import ag.a24h.settings2.LanguageFragment;
import ag.a24h.settings2.ParentControlFragment;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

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

import androidx.leanback.widget.Presenter;

/**
 * Panel fragment whose mutable fields (currentValue, nameCurrent, currentViewHolder, clientHeight,
 * isFocus, isActive) are shared by the listeners, key handling and onEvent.
 */
public class SettingsPropertyFragment extends Base24hFragment {
    protected static final String TAG = "SettingsPropertyFragment";
    protected VerticalGrid verticalGrid;
    protected FrameLayout propertyFocus;
    protected FrameLayout propertyInfo, background;
    protected FrameLayout propertyContent;
    protected TextView description;
    /**
     * When false, the selection listener stores the view holder but does not move the marker or
     * send property_item; update_property_items clears it for 100 ms.
     */
    protected boolean isActive = true;
    /**
     * Gates dispatchKeyEvent and, apart from return_property and update_property_items, every
     * message in onEvent.
     */
    protected boolean isFocus = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings_property, container, false);
        propertyContent = mMainView.findViewById(R.id.property_content);
        propertyInfo = mMainView.findViewById(R.id.property_info);
        description = mMainView.findViewById(R.id.description);
        sendSMS = mMainView.findViewById(R.id.sendSMS);
        background = mMainView.findViewById(R.id.background);

        sendSmsButton = mMainView.findViewById(R.id.send_button);
        // The click goes through send(), which picks between the password flow and the SMS code
        // request based on currentValue.
        sendSmsButton.setOnClickListener(view -> {
            this.send();
        });
        // Down, up and right are consumed so focus cannot leave the button. Left sends
        // prev_settings_value with the current menu value. Key-up events and other keys fall
        // through.
        sendSmsButton.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN ||
                        event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ||
                        event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    return true;
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                    action("prev_settings_value", currentValue);
                    return true;
                }
            }
            return false;
        });
        sendSmsButton.setOnFocusChangeListener((view, hasFocus) -> {
            // Metrics are recorded only while this panel's page is the current metrics page; the
            // same check guards the other page-scoped events below.
            if (hasFocus && page.equals(Metrics.getCurrentPage())) Metrics.event("focus_parent_control_send", 0);
        });
        propertyFocus = mMainView.findViewById(R.id.property_focus);
        // The marker stays invisible until focus() or return_property fades it in.
        propertyFocus.setAlpha(0);
        // init() runs before setup(), which needs the inflated layout to find the propertyList
        // child fragment.
        this.init();
        this.setup();
        return mMainView;
    }

    protected SettingsItemFragment settingsItemFragment;
    protected Presenter.ViewHolder currentViewHolder;
    /**
     * Row height in unscaled units, set by setData or initList and reused by the selection
     * animation to place the marker.
     */
    protected int clientHeight;
    /**
     * Item most recently clicked; onEvent and changeTime read it after the click listener sets it.
     */
    protected DataObject nameCurrent;
    protected FrameLayout sendSMS;
    protected Button sendSmsButton;

    /**
     * For menu value 513 the whole view is hidden while ParentalSettings.setPassword runs. Its
     * callback shows the view again and requests button focus after 10 ms, so focus lands on a
     * view that is visible again. Any other value requests a code via sendPassword.
     */
    protected void send() {
        if (currentValue == 513L) {
            mMainView.setVisibility(View.GONE);
            ParentalSettings.setPassword(() -> {
                mMainView.setVisibility(View.VISIBLE);
                new android.os.Handler().postDelayed(() -> {
                    sendSmsButton.requestFocus();
                }, 10);
            });
        } else sendPassword();
    }

    /**
     * Requests the parental code through Users.parentalCode. On success, the result text is shown
     * as a message with state false. On error, a dialog with state true appears only if the error
     * carries message text; otherwise only the failure metric is recorded.
     */
    protected void sendPassword() {
        Log.i(TAG, "sendPassword");
        if (page.equals(Metrics.getCurrentPage()))  Metrics.event("parent_control_send", 0);
        AlertImageDialog alertImageDialog = new AlertImageDialog((EventsActivity) getActivity());
        Users.parentalCode(new Users.SMSResult.load() {
            @Override
            public void onLoad(Users.SMSResult out) {
                Metrics.event("parent_control_send_ok", 0);
                alertImageDialog.setMessage(new Message(new Message.Error(out.result)));
                alertImageDialog.setState(false);
                alertImageDialog.show();
            }

            @Override
            public void onError(int code, Message error) {
                Metrics.event("parent_control_send_failed", 0);
                if (error != null && error.error != null && error.error.message != null) {
                    alertImageDialog.setMessage(error);
                    alertImageDialog.setState(true);
                    alertImageDialog.show();
                }
            }
        });
    }

    /**
     * Wires the grid listeners once. If the propertyList fragment is absent, nothing is wired and
     * setData later returns early as well.
     */
    protected void setup() {
        verticalGrid = (VerticalGrid) this.getChildFragmentManager().findFragmentById(R.id.propertyList);
        if (verticalGrid == null) return;
        verticalGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            Log.i(TAG, "Active: " + isActive + " page: " + page + " CurrentPage: " + Metrics.getCurrentPage());
            // The holder is stored even for a null item or while inactive, so later focus restores
            // target the latest row.
            currentViewHolder = itemViewHolder;
            if (item == null) {
                propertyFocus.setTranslationY(0);
                return;
            }
            if (!isActive) return;

            currentViewHolder = itemViewHolder;

            if (item instanceof DataObject) {
                DataObject dataObject = (DataObject) item;
                // Marker offset: shift = scale(50) − (scale(clientHeight) − rowHeight), and
                // translationY = scale(clientHeight × position) + shift. If scaleVal returns its
                // argument unchanged, a clientHeight of 60, a row height of 60 and position 2 give
                // shift 50 and translationY 170.
                int position = ((DataObjectAdapter)(verticalGrid.getAdapter())).getPosition(dataObject.getId());
                int shift = (GlobalVar.scaleVal(clientHeight) - currentViewHolder.view.getLayoutParams().height);
                shift = GlobalVar.scaleVal(50) - shift;
                Log.i(TAG, "diff: " + (GlobalVar.scaleVal(clientHeight) - currentViewHolder.view.getLayoutParams().height) / 2);
                propertyFocus.animate()
                        .translationY((GlobalVar.scaleVal(clientHeight * position)) + shift)
                        .setDuration(200).start();

                // Age-time rows only record a metric. Other rows also send property_item, which
                // opens a sub-list in onEvent when the item is a SettingsMenu.
                if(item instanceof AgeTime) Metrics.event("focus_age_time", ((AgeTime)item).getMin());
                else {
                    Metrics.event("focus_item", dataObject.getId());
                    action("property_item", dataObject.getId(), dataObject);
                }
            }
        });
        // Age-time clicks go to changeTime. RestrictionMenu and Language clicks send
        // set_item_property with the item id, which onEvent switches on. Other item types are
        // ignored.
        verticalGrid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if(item instanceof AgeTime) {
                Metrics.getCurrentPage();
                AgeTime time = (AgeTime)item;
                nameCurrent = time;
                if (page.equals(Metrics.getCurrentPage())) Metrics.event("click_age_time", nameCurrent.getId());
                changeTime(time);
            }
            else {
                if (item instanceof RestrictionMenu) {
                    nameCurrent = (RestrictionMenu) item;
                    action("set_item_property", ((RestrictionMenu) nameCurrent).getId(), nameCurrent);
                }
                if (item instanceof Language) {
                    nameCurrent = (Language) item;
                    action("set_item_property", ((Language) nameCurrent).getId(), nameCurrent);
                }
            }
        });
    }

    /**
     * Three paths. Without a set user PIN (Users.set() false), the PIN dialog opens and a
     * successful entry retries this method after 50 ms. With parental access already granted, the
     * age time is applied at once. Otherwise the parental check runs first, and on success access
     * is granted before the change is applied.
     */
    protected void changeTime(AgeTime ageTime) {
        if (Users.set()) {
            // Captured before the dialog changes the metrics page, so success can restore it with
            // Metrics.back.
            String currentPage = Metrics.getCurrentPage();
            if (ParentalSettings.access())
            {
                // nameCurrent holds the same AgeTime that the click listener passed in as ageTime.
                // The adapter is refreshed in the completion callback.
                AgeTime.setAgeTime((AgeTime) nameCurrent, () -> {
                    ((DataObjectAdapter)(verticalGrid.getAdapter())).notifyChangedData();
                });
                action("set_age_value", ageTime.getId(), nameCurrent);
            } else {
                ParentControl.parentControlCheckSettings(new ParentControlCallback() {
                    @Override
                    public void success() {
                        ParentalSettings.setAccess(true);
                        // The 10 ms delay lets the dialog close before the change is applied and
                        // focus returns to the last selected row.
                        new android.os.Handler().postDelayed(() -> {
                            AgeTime.setAgeTime((AgeTime) SettingsPropertyFragment.this.nameCurrent, () -> {
                                ((DataObjectAdapter)(verticalGrid.getAdapter())).notifyChangedData();
                            });
                            action("set_age_value", ageTime.getId(), nameCurrent);
                            Metrics.back(currentPage);
                            if (currentViewHolder != null) {
                                currentViewHolder.view.requestFocus();
                            }
                        }, 10);
                    }
                    @Override
                    public void cancel() {
                        // Cancelling only returns focus to the row; nothing is changed.
                        if (currentViewHolder != null) {
                            currentViewHolder.view.requestFocus();
                        }
                    }
                });
            }
        } else {
            PasswordDialog.changePinCode(new ParentControlCallback() {
                @Override
                public void success() {
                    new android.os.Handler().postDelayed(() -> changeTime(ageTime), 50);
                }
                @Override
                public void cancel() {
                }
            });
        }
    }

    /**
     * Replaces any existing sub-list with a new SettingsItemFragment. The old one is removed
     * through hideValues, the container is cleared and made visible, and the new fragment is
     * committed synchronously so setData can be called on it right away. It is attached only while
     * the fragment has an activity.
     */
    protected void initFragment() {
        Log.i(TAG, "initFragment");
        hideValues();
        ((FrameLayout) mMainView.findViewById(R.id.items)).removeAllViews();
        mMainView.findViewById(R.id.items).setVisibility(View.VISIBLE);
        settingsItemFragment = new SettingsItemFragment();
        if (this.getActivity() != null) {
            Log.i(TAG, "remove settingsPropertyFragment ");
            this.getChildFragmentManager().beginTransaction().add(R.id.items, settingsItemFragment).commitNowAllowingStateLoss();
        }
    }

    /**
     * Opens the sub-list for a menu entry, choosing by currentValue. With 802, menu id 812 loads
     * getListAudio(2). Any other value uses the subtitle branch, so menu id 823 loads
     * getListSubtitle(3). The page key is "page_" plus menu.key.
     */
    protected void propertyItem(SettingsMenu menu) {
        this.initFragment();
        // Audio menu ids start at 810, subtitle menu ids at 820
        Language.AudioLanguage audio[] = currentValue == 802L ?
                Language.getListAudio(menu.getId() - 810L) :
                Language.getListSubtitle(menu.getId() - 820L);
        settingsItemFragment.setData(menu, audio, "page_" + menu.key);
    }

    /**
     * Removes the sub-list fragment only while attached to an activity. The field is cleared only
     * in that case, so a later call retries the removal.
     */
    protected void hideValues() {
        Log.i(TAG, "hideFragment");
        if (settingsItemFragment != null) {
            Log.i(TAG, "hideFragment > settingsPropertyFragment");
            if(this.getActivity() != null) {
                this.getChildFragmentManager().beginTransaction().remove(settingsItemFragment).commitNowAllowingStateLoss();
                settingsItemFragment = null;
            }
        }
    }

    @Override
    protected void onEvent(String msg, long id, Intent intent) {
        super.onEvent(msg, id, intent);
        // While unfocused, only return_property and update_property_items are handled, so messages
        // meant for another panel do not change this one.
        if (!isFocus && !"return_property".equals(msg) && !"update_property_items".equals(msg)) return;

        // Passed as the completion callback to the parental toggles; it refreshes the grid and
        // repeats update_value for the current menu.
        Runnable runnable = () -> {
            ((DataObjectAdapter)(verticalGrid.getAdapter())).notifyChangedData();
            action("update_value", currentValue);

        };
        switch (msg) {
            case "update_property_items":
                // Refreshing the adapter can fire selection callbacks. Clearing isActive keeps
                // them from moving the marker or resending property_item until it is restored 100
                // ms later.
                isActive = false;
                if (currentValue == 802L) {
                    ((DataObjectAdapter)(verticalGrid.getAdapter())).notifyChangedData();
                }
                if (currentValue == 803L) {
                    ((DataObjectAdapter)(verticalGrid.getAdapter())).notifyChangedData();
                }
                new Handler().postDelayed(() -> {
                    isActive = true;
                }, 100);
                break;
            case "set_item_property":
                Log.i(TAG, "currentValue: " + currentValue);
                // On menu 801, a clicked Language is applied directly and updating_locale is sent.
                // Otherwise the message id, which is the clicked item's id, selects the action.
                if (currentValue == 801L && nameCurrent instanceof Language) {
                    Language.setLanguage((Language) nameCurrent);
                    action("update_value", currentValue);
                    action("updating_locale", 0);
                    break;
                } else {
                    switch ((int) id) {
                        case 801:
                            // A language whose item id is 801, chosen while a different menu is
                            // shown, sends updating_locale2 instead.
                            if (nameCurrent instanceof Language) {
                                Language.setLanguage((Language) nameCurrent);
                                action("update_value", currentValue);
                                action("updating_locale2", 0);
                            }
                            break;
                        case 522:
                            // Cases 522, 523 and 524 each read their parental flag and write its
                            // negation, with the runnable as completion.
                            Log.i(TAG, "ageAccess: " + ParentalSettings.ageAgeAccess());
                            ParentalSettings.ageAgeAccess(!ParentalSettings.ageAgeAccess(), runnable);
                            if (page.equals(Metrics.getCurrentPage()))
                                Metrics.event("age_access", !GlobalVar.GlobalVars().getPrefBoolean("ageAccess") ? 1 : 0);
                            // After the 522 and 523 toggles, device settings are saved when a
                            // device object exists.
                            if (Device.device != null)
                                Device.device.updateSettingsSave(null);
                            break;
                        case 523:
                            ParentalSettings.profileAccess(!ParentalSettings.profileAccess(), runnable);
                            if (page.equals(Metrics.getCurrentPage()))
                                Metrics.event("profile_access", !ParentalSettings.profileAccess() ? 1 : 0);
                            if (Device.device != null)
                                Device.device.updateSettingsSave(null);
                            break;
                        case 524:
                            ParentalSettings.ageAccessCinema(!ParentalSettings.ageAccessCinema(), runnable);
                            if (page.equals(Metrics.getCurrentPage()))
                                Metrics.event("cinema_access", !ParentalSettings.ageAccessCinema() ? 1 : 0);
                            break;
                    }
                }
                ((DataObjectAdapter)(verticalGrid.getAdapter())).notifyChangedData();
                break;
            case "property_item":
                // The item comes from the intent's "obj" extra. Only SettingsMenu items open a
                // sub-list.
                DataObject obj = (DataObject) intent.getSerializableExtra("obj");
                if (obj instanceof SettingsMenu) {
                    propertyItem((SettingsMenu) obj);
                }
                break;
            case "return_property":
                // Returns control from the next column. The row highlight set by right() is
                // cleared, handling is re-enabled, focus goes back to the last row and the marker
                // fades in. Nothing happens if no row was ever selected.
                if (this.currentViewHolder != null) {
                    this.currentViewHolder.view.setSelected(false);
                    isFocus = true;
                    this.currentViewHolder.view.requestFocus();

                    propertyFocus.animate().alpha(1).setDuration(200).start();
                }
                break;
            case "set_age_value":
                // Applies the age time by id, then requests a refresh through update_value.
                AgeTime.setAgeTime(id);
                action("update_value", currentValue);
                break;
            case "update_value":
                ((DataObjectAdapter)(verticalGrid.getAdapter())).notifyChangedData();
                break;
        }
    }

    /**
     * Enters the panel. The metrics page is updated when it differs. The SMS panel takes priority
     * when visible, and an empty or missing grid defers to the base focus.
     */
    public boolean focus(String nameFocus) {
        Log.i(TAG, "focus: " + nameFocus);
        if (!nameFocus.equals(Metrics.getCurrentPage())) {
            page = nameFocus;
            Metrics.pageIndex(nameFocus);
        }
        if(sendSMS.getVisibility() == View.VISIBLE) {
            sendSmsButton.requestFocus();
            return true;
        }
        if (verticalGrid == null || verticalGrid.getAdapter() == null || verticalGrid.getAdapter().size() <= 0) return super.focus();
        if (currentValue == 802L || currentValue  == 803L) {
            // Menus 802 and 803 show the background that stays visible while their sub-list is
            // open.
            background.setVisibility(View.VISIBLE);
        }
        verticalGrid.getVerticalGridView().requestFocus();
        verticalGrid.getVerticalGridView().setSelectedPosition(0);
        isFocus = true;
        propertyFocus.animate().alpha(1).setDuration(200).start();
        DataObject object = (DataObject) verticalGrid.getAdapter().get(0);
        // After 100 ms, property_item is sent for the first row, so its sub-list opens without a
        // separate selection event.
        new Handler().postDelayed(() -> {
            action("property_item", object.getId(), object);
        }, 100);
        return true;
    }

    /**
     * Acts only for menus 802 and 803. The row is marked selected so it stays highlighted while
     * focus moves away. isFocus is cleared so this panel stops handling keys and events,
     * next_items is sent and the marker fades out.
     */
    protected boolean right() {
        if (!(currentValue == 802L || currentValue  == 803L)) return false;
        isFocus = false;
        if (currentViewHolder != null) {
            currentViewHolder.view.setSelected(true);
        }
        background.setVisibility(View.VISIBLE);
        action("next_items", currentValue);
        propertyFocus.animate().alpha(0).setDuration(200).start();
        return true;
    }

    /**
     * Handles key-down only while focused. Enter and right both call right(), and left and back
     * both call back(). Back is checked separately after the switch. Keys left unhandled reach the
     * base class.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN && isFocus) {
            Log.i(TAG, "KeyCode: " + event.getKeyCode());
            if (GlobalVar.isEnter(event)) result = right();
            else
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        result = back();
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        Log.i(TAG, "currentValue: " + currentValue);
                        result = right();
                        break;
                }
            if(GlobalVar.isBack(event)) result = back();
        }
        if (result) return true;
        return super.dispatchKeyEvent(event);
    }

    /**
     * Leaves the panel. The sub-list is removed, the background hidden and prev_settings_value and
     * show_back are sent. Selection resets to the first row after 200 ms, matching the marker
     * fade.
     */
    protected boolean back() {
        isFocus = false;
        hideValues();
        background.setVisibility(View.GONE);
        action("prev_settings_value", currentValue);
        action("show_back", 2);
        this.propertyFocus.animate().alpha(0).setDuration(200).start();
        new android.os.Handler().postDelayed(() -> {
            verticalGrid.setSelectedPosition(0);
        }, 200);
        return true;
    }

    /**
     * Menu value last passed to setData. send(), propertyItem, onEvent, focus() and right() all
     * branch on it.
     */
    protected long currentValue = 0L;
    /**
     * Loads the panel for a menu value. The grid fades in from alpha 0 over 10 ms and the SMS
     * panel is hidden by default. The description box is shown only when item is a
     * RestrictionMenu.
     */
    public void setData(long value, DataObject item ) {
        if (verticalGrid == null) return;
        currentValue = value;
        Log.i(TAG, "setData:" + value);
        verticalGrid.getVerticalGridView().setAlpha(0);
        verticalGrid.getVerticalGridView().animate().setDuration(10).alpha(1).start();

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) propertyContent.getLayoutParams();
        FrameLayout.LayoutParams layoutList = (FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams();

        sendSMS.setVisibility(View.GONE);

        if (item instanceof RestrictionMenu) {
            RestrictionMenu restrictionMenu = (RestrictionMenu) item;
            description.setText(restrictionMenu.getDescription());
            propertyInfo.setVisibility(View.VISIBLE);
        } else
            propertyInfo.setVisibility(View.GONE);

        switch ((int)value) {
            case 505:
                ((DataObjectAdapter)(verticalGrid.getAdapter())).setData(new DataObject[0]);
                TextView message = (TextView) mMainView.findViewById(R.id.exit_question);
                String account = Users.user == null ? "" : Users.user.phone;
                String text = GlobalVar.maskedText(getString(R.string.phone_mask_text), account, '0');
                message.setText(getString(R.string.send_SMS, text));
                sendSMS.setVisibility(View.VISIBLE);
                break;
            // Empty grid with different prompt and button text. With this value, send() runs the
            // password flow instead of the code request.
            case 513:
                ((DataObjectAdapter)(verticalGrid.getAdapter())).setData(new DataObject[0]);
                TextView exitQuestion = (TextView) mMainView.findViewById(R.id.exit_question);
                exitQuestion.setText(getString(R.string.send_SMS_password));

                sendSmsButton.setText(R.string.bt_pinkode);
                sendSMS.setVisibility(View.VISIBLE);
                break;
            // Rows are 80 high with a marker 484 wide. The restriction list is loaded only when
            // the preference is true, and the list height follows the adapter's current size
            // either way; for example, 3 rows give scale(240).
            case 514: {
                sendSMS.setVisibility(View.GONE);
                clientHeight = 80;
                FrameLayout.LayoutParams layoutMarker = (FrameLayout.LayoutParams) propertyFocus.getLayoutParams();
                layoutMarker.width = GlobalVar.scaleVal(484);
                layoutMarker.height = GlobalVar.scaleVal(clientHeight);
                propertyFocus.setLayoutParams(layoutMarker);
                verticalGrid.setSelectedPosition(0);
                if (GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls", false)) {
                    RestrictionMenu settingsLock[] = ParentControlFragment.advancedMenu();
                    ((DataObjectAdapter)(verticalGrid.getAdapter())).setData(settingsLock);
                }
                layoutList.height = GlobalVar.scaleVal(clientHeight * verticalGrid.getAdapter().size());
            }
                break;
            // Age-time list with rows 60 high and a marker 320 wide. The list height is rows × 60,
            // scaled.
            case 530:
                propertyInfo.setVisibility(View.GONE);
                sendSMS.setVisibility(View.GONE);
                verticalGrid.getVerticalGridView().setAlpha(1);
                clientHeight = 60;
                FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) propertyFocus.getLayoutParams();
                layoutParams1.width = GlobalVar.scaleVal(320);
                layoutParams1 = (FrameLayout.LayoutParams) propertyFocus.getLayoutParams();
                layoutParams1.width = GlobalVar.scaleVal(320);
                layoutParams1.height = GlobalVar.scaleVal(clientHeight);
                propertyFocus.setLayoutParams(layoutParams1);
                DataObject agesTime[] = AgeTime.getList();
                ((DataObjectAdapter)(verticalGrid.getAdapter())).setData(agesTime);
                layoutList.height = GlobalVar.scaleVal(verticalGrid.getAdapter().size() * clientHeight);
                break;
            // Languages use initList(60, 320); menus 802 and 803 below use taller rows of 106 and
            // a 540-wide marker.
            case 801: {
                ag.a24h.api.Language languages[] = Language.getList();
                Log.i(TAG, "languages:" + languages.length);
                ((DataObjectAdapter)(verticalGrid.getAdapter())).setData(languages);
                initList(60, 320);
            }
            break;
            case 802: {
                SettingsMenu languages[] = LanguageFragment.getAudioList();
                Log.i(TAG, "languages: " + languages.length);
                ((DataObjectAdapter)(verticalGrid.getAdapter())).setData(languages);
                initList(106, 540);
                }
                break;
            case 803: {
                SettingsMenu languages[] = LanguageFragment.getSubtitle();
                Log.i(TAG, "languages:" + languages.length);
                ((DataObjectAdapter)(verticalGrid.getAdapter())).setData(languages);
                initList(106, 540);
                }
                break;
            // Unknown values empty the grid. clientHeight keeps its previous value.
            default:
                ((DataObjectAdapter)(verticalGrid.getAdapter())).setData(new DataObject[0]);
                break;
        }
        // The content box is the list height plus scale(100) and is centered vertically. For
        // example, 4 languages at 60 give scale(240) + scale(100).
        propertyFocus.getLayoutParams().height = GlobalVar.scaleVal(clientHeight);
        layoutList.gravity = Gravity.CENTER;
        verticalGrid.getVerticalGridView().setLayoutParams(layoutList);
        layoutParams.height = layoutList.height + GlobalVar.scaleVal(100);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        propertyContent.setLayoutParams(layoutParams);
    }

    /**
     * Stores the row height used by the selection animation, sizes the marker and sets the list
     * height to rows × height. It must run after the adapter data is set, because it reads the
     * adapter size.
     */
    protected void initList(int clientHeight, int widthFocus) {
        this.clientHeight = clientHeight;
        FrameLayout.LayoutParams layoutMarker = (FrameLayout.LayoutParams) propertyFocus.getLayoutParams();
        layoutMarker.width = GlobalVar.scaleVal(widthFocus);
        layoutMarker.height = GlobalVar.scaleVal(this.clientHeight);
        propertyFocus.setLayoutParams(layoutMarker);

        FrameLayout.LayoutParams layoutList = (FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams();
        verticalGrid.getVerticalGridView().setAlpha(1);
        layoutList.height = GlobalVar.scaleVal(this.clientHeight * verticalGrid.getAdapter().size());
    }

    /**
     * Metrics page name for this panel. It stays "none" until focus() receives a differing name,
     * and page-scoped events are recorded only while it matches the current metrics page.
     */
    private String page = "none";
}
