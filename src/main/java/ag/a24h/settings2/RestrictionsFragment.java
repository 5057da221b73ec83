/*
 * Shows the restrictions section of the settings screen as a vertical list of menu rows and reacts
 * to what the user does with them. getMenu builds the rows, leaving some out depending on guest
 * status, login type, vendor and boolean resources. ListAdapter binds each row, showing its
 * current value, a switch for checkbox rows and arrow icons for the others. The adapter does not
 * act on focus, clicks or toggles itself: it raises the named actions select_menu, click_menu,
 * check_menu and long_click_menu through GlobalVar, and onEvent handles those names by updating
 * the description pane, opening a settings page, asking for the parental code, requesting a code
 * reminder or saving device settings.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Language;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.interfaces.SettingsMenu;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.settings.DisplayFormat;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.settings.TimeOut;
import ag.a24h.api.models.system.property.AutoPlayback;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.TimeZone;

public class RestrictionsFragment  extends Base24hFragment {

    /**
     * Rows built once by getMenu in onCreateView; onEvent's update_view loop walks this array by
     * index, so it must stay in the same order as the adapter's data.
     */
    private SettingsTypeMenu[] settingsMenu;
    /**
     * Pane below the list whose text is replaced with the focused row's description each time a
     * select_menu action arrives.
     */
    private TextView description;
    private RecyclerView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in mMainView because every later findViewById in this fragment
        // searches from it.
        mMainView = inflater.inflate(R.layout.fragment_restrictions, container, false);

        // init() runs before the menu is built and before any view lookups below it.
        init();

        // The array returned by getMenu is stored as SettingsTypeMenu entries, which is the type
        // the adapter, the event handlers and the holders all work with.
        settingsMenu = getMenu();

        list = (RecyclerView) mMainView.findViewById(R.id.mainList);
        LinearLayoutManager lm = new LinearLayoutManager(mMainView.getContext());
        list.setLayoutManager(lm);

        ListAdapter adapter = new ListAdapter(settingsMenu);
        list.setAdapter(adapter);

        // Binding, and with it the first focus-driven select_menu that writes to this pane,
        // happens during layout after onCreateView returns, so assigning the field after
        // setAdapter still comes first.
        description = (TextView)mMainView.findViewById(R.id.description);
        return mMainView;
    }

    /**
     * Builds the rows in a fixed order by id: profile (501), parental controls (502, only for
     * non-guests), TV-only mode (503), auto start (504, only when the auto_run_menu resource is
     * true and Vendor.isSberValue is false) and code reminder (505). Row 505 needs phone login, a
     * non-guest user and both phone_restore resources set to true. All labels are read through
     * WinTools.CurrentActivity(), so an activity must be current when this runs.
     */
    public static SettingsMenu[] getMenu() {

        ArrayList<SettingsMenu> menuList = new ArrayList<SettingsMenu>();

        menuList.add(new SettingsMenu(501, "profile", WinTools.CurrentActivity().getString(R.string.settings_restrictions_profile), WinTools.CurrentActivity().getString(R.string.settings_restrictions_profile_description), SettingsTypeMenu.MenuType.MORE));
        if(!Users.isGuest())
            menuList.add(new SettingsMenu(502, "settings_restrictions_parent_controls",WinTools.CurrentActivity().getString(R.string.settings_restrictions_parent_controls), WinTools.CurrentActivity().getString(R.string.settings_restrictions_parentcontrols_description), SettingsTypeMenu.MenuType.SELECT));

        menuList.add(new SettingsMenu(503, "onlyTV", WinTools.CurrentActivity().getString(R.string.settings_restrictions_onlytv), WinTools.CurrentActivity().getString(R.string.settings_restrictions_onlytv_description), SettingsTypeMenu.MenuType.CHECKBOX));

        if(WinTools.getContext().getResources().getBoolean(R.bool.auto_run_menu) && !Vendor.isSberValue())
            menuList.add(new SettingsMenu(504, "auto_start", WinTools.CurrentActivity().getString(R.string.settings_restrictions_auto_start), WinTools.CurrentActivity().getString(R.string.settings_restrictions_auto_start_description), SettingsTypeMenu.MenuType.CHECKBOX));

        if(Auth.getAuthType() == Auth.AuthType.phone && ! Users.isGuest()
           && WinTools.getContext().getResources().getBoolean(R.bool.phone_restore_parent_control)
           && WinTools.getContext().getResources().getBoolean(R.bool.phone_restore_send_sms)
        )
            menuList.add(new SettingsMenu(505, "restore_password", WinTools.CurrentActivity().getString(R.string.settings_restrictions_restore_password), WinTools.CurrentActivity().getString(R.string.settings_restrictions_restore_password_description), SettingsTypeMenu.MenuType.ATTENTION));


        if(WinTools.getContext().getResources().getBoolean(R.bool.notification_player)){

        }
        // Passing a zero-length array lets toArray allocate an array of exactly the list's size.
        return menuList.toArray(new SettingsMenu[0]);
    }


    @Override
    protected void onEvent(String action, long index, Intent intent) {
        // The base class sees every event first, and then only the names below are handled here.
        super.onEvent(action, index, intent);

        SettingsTypeMenu menu;

        switch (action) {
            case "update_view":
                // findViewHolderForAdapterPosition returns null for rows that are not laid out, so
                // only on-screen rows get their value text refreshed; the others get fresh values
                // when they are bound again.
                for (int i = 0; i < settingsMenu.length; i++) {
                    ListAdapter.ItemHolder item = (ListAdapter.ItemHolder) list.findViewHolderForAdapterPosition(i);
                    if(list.getAdapter() != null && item != null )
                        ((ListAdapter)list.getAdapter()).showValue(item);
                }

                break;
            case "click_menu":
                menu = (SettingsTypeMenu) intent.getSerializableExtra("obj");
                if(menu != null) {

                    // Rows 502 and 505 are handled in the fragment, and each break leaves the
                    // switch so they never reach the generic page launch below.
                    if(menu.getId()==502) {
                        openRestriction();
                        break;
                    } else if(menu.getId()== 505) {
                        parentControl();
                        break;
                    }
                    if(getActivity() != null) {
                        // Any other clicked row opens the settings activity with its own id as the
                        // page, for example the profile row 501 opens page 501; request code 1
                        // sends the result back to the hosting activity.
                        Intent intent1 = new Intent(getActivity(), ActivityManager.settingsActivity);
                        intent1.putExtra("page", menu.id);
                        getActivity().startActivityForResult(intent1, 1);
                    }
                }
                break;
            case "check_menu":
                // The holder is looked up by the position the action carries; for check_menu that
                // position is the new switch state (1 or 0) from clickCheckBox, not a row index.
                ListAdapter.ItemHolder itemHolder = (ListAdapter.ItemHolder) list.findViewHolderForAdapterPosition((int) index);
                menu = (SettingsTypeMenu) intent.getSerializableExtra("obj");
                if(menu != null) {

                    // Only the TV-only row 503 has an extra effect. The preference is already
                    // flipped by the adapter, so the metric records the new value and the device
                    // settings are saved about 10 ms later from a posted callback.
                    if (menu.getId() == 503) {
                        Metrics.event(menu.key, index);
                        new Handler().postDelayed(() -> {
                            if (Device.device != null) {
                                Device.device.updateSettingsSave(null);
                            }
                        }, 10);
                    }
                }

            break;
            case "select_menu":
                DataObject data = (DataObject) intent.getSerializableExtra("obj");

                if(data instanceof SettingsTypeMenu) {

                    Metrics.event("focus_menu", data.getId());
                    // The same extra is read again, this time as the menu type, to get its
                    // description text.
                    SettingsTypeMenu obj = (SettingsTypeMenu) intent.getSerializableExtra("obj");

                    if(obj != null) {
                        String text = obj.getDescription();
                        // The reminder row's description is a format string. It is filled with the
                        // user's phone number, masked by the app's phone mask using '0', or by the
                        // provider's own mask using '*' when use_provider_mask is true and the
                        // provider gives a mask.
                        if (data.getId() == 505) {
                            String mask = GlobalVar.maskedText(getString(R.string.phone_mask_text), Users.user.phone,'0');
                            if (WinTools.getContext().getResources().getBoolean(R.bool.use_provider_mask) && Users.network.provider!=null)
                                if (Users.network.provider.phoneMask != null) {
                                    mask = GlobalVar.maskedText(Users.network.provider.phoneMask, Users.user.phone, '*');
                                }

                            text = String.format(text, mask);
                        }
                        // Descriptions may contain HTML markup, so they are turned into styled
                        // text before they are shown.
                        Spanned htmlAsSpanned = Html.fromHtml(text);
                        description.setText(htmlAsSpanned);
                    }

                    // The break is inside the instanceof check, but select_menu is the last case,
                    // so a payload of another type also ends the switch here.
                    break;
                }


        }
    }


    /**
     * Asks the server for the parental code reminder used by row 505, and sends a metric when the
     * request starts, when it succeeds and when it fails. On success the server's result text is
     * shown in an alert; on error an alert appears only when the message, its error and its error
     * text are all non-null, and otherwise nothing is shown.
     */
    private void parentControl() {
        Metrics.event("parent_control_send",0);
        Users.parentalCode(new Users.SMSResult.load() {
            @Override
            public void onLoad(Users.SMSResult object) {
                Metrics.event("parent_control_send_ok",0);
                DialogTools.alert("",object.result,null);
            }

            @Override
            public void onError(int error, Message message) {
                Metrics.event("parent_control_send_failed",0);
                if(message!=null)
                    if(message.error!=null)
                        if(message.error.message!=null)
                            DialogTools.alert("",message.error.message,null);
            }
        });
    }


    protected void openRestriction() {

        // The code prompt appears only when both the settingsAccess preference and the
        // parental-controls preference are true; in every other case the restrictions page opens
        // at once.
        if(GlobalVar.GlobalVars().getPrefBoolean("settingsAccess",false) && GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls",false)) {

            // The dialog is posted about 10 ms later instead of being opened inside the click
            // handling.
            new Handler().postDelayed(() ->
                NumbersDialog.run((EventsActivity) getActivity(), getString(R.string.password_enter_title_dialog), new NumbersDialog.Result() {
                    @Override
                    public boolean onSubmit(String value) {

                        // The typed digits must match the user's stored parental code exactly as a
                        // string. A mismatch reports an error through GlobalVar, shows an error
                        // toast if the fragment is still attached, and returns false to the
                        // dialog.
                        boolean ok = value.equals(Users.user.parental_code);
                        if(!ok){
                            GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), 4);
                            if(getActivity() != null) {
                                Toasty.error(getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                            }

                        }

                        return ok;
                    }

                    @Override
                    public void onHide() {
                        // Once the dialog hides, the restrictions page is opened through
                        // openRestrictionActivity.
                        openRestrictionActivity();
                    }

                }), 10);
        } else
            openRestrictionActivity();

    }

    /**
     * Opens the parental-controls page, id 502, in the settings activity. It does nothing when the
     * fragment is no longer attached to an activity.
     */
    protected void openRestrictionActivity() {

        if(getActivity() != null) {
            Intent intent1 = new Intent(getActivity(), ActivityManager.settingsActivity);
            intent1.putExtra("page", 502);
            getActivity().startActivityForResult(intent1, 1);
        }
    }


    /**
     * Binds SettingsTypeMenu rows to holder_settings_type views. Row behaviour is chosen by
     * MenuType: CHECKBOX shows a switch backed by a boolean preference, SELECT shows the more
     * icon, MORE shows the next icon, ATTENTION uses a warning text colour, and TITLE is an
     * unfocusable header.
     */
    public static class ListAdapter extends RecyclerView.Adapter<ListAdapter.ItemHolder> {

        SettingsTypeMenu[] mDataSet;

        public static class ItemHolder extends RecyclerView.ViewHolder {
            /**
             * The row currently bound to this holder; it is replaced on each bind and read by the
             * value, focus and click code.
             */
            public SettingsTypeMenu data;
            ItemHolder(View itemView) {
                super(itemView);
            }
        }

        public ListAdapter(SettingsTypeMenu[] dataSet) {
            mDataSet = dataSet;
            // Stable ids come from the menu ids in getItemId, so the list can keep track of rows
            // by id when set() replaces the data.
            setHasStableIds(true);
        }

        public void set(SettingsTypeMenu[] dataSet) {
            mDataSet = dataSet;
            notifyDataSetChanged();
        }

        /**
         * Returns null instead of throwing when there is no data or the position is past the end.
         */
        public SettingsTypeMenu get(int position) {
            if(mDataSet!=null && position< mDataSet.length)
                return mDataSet[position];
            else
                return null;
        }

        @Override
        public long getItemId(int position) {

            // Uses the row's own id, for example 503 for TV-only, and falls back to the default id
            // only when the position is out of range.
            if(mDataSet!=null && position< mDataSet.length)
                return mDataSet[position].getId();
            else
                return super.getItemId(position);
        }

        /**
         * Linear search by menu id; returns null when the data is null or empty or when no row has
         * that id.
         */
        public SettingsTypeMenu getItemBy(long id) {

            if(mDataSet != null && mDataSet.length > 0)
                for(SettingsTypeMenu item: mDataSet) {
                    if(item.getId()==id)
                        return item;
                }
            return null;

        }




        // Create new views (invoked by the layout manager)
        @Override
        public ListAdapter.ItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {


            // Create a new view, which defines the UI of the list item
            View view =  LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_settings_type, viewGroup, false);

            return new ListAdapter.ItemHolder(view);
        }


        /**
         * ATTENTION rows keep the attention colour set in onBindViewHolder, while other rows
         * switch between the focus and normal text colours. Gaining focus raises select_menu with
         * the row, which is how the fragment's description pane follows the focused row.
         */
        public void focus(boolean hasFocus, int position, View view, SettingsTypeMenu data) {

            TextView name = view.findViewById(R.id.name);
            if (!data.type.equals(SettingsTypeMenu.MenuType.ATTENTION))
                name.setTextColor(view.getContext().getResources().getColor(hasFocus ? R.color.settings_text_color_focus : R.color.settings_text_color));

            if (hasFocus)
                GlobalVar.GlobalVars().action("select_menu", position, data);
        }

        public void showCheckValue(ListAdapter.ItemHolder holder) {
            SwitchMaterial vp = holder.itemView.findViewById(R.id.checkbox);
            // The switch shows the stored preference under the row's key, and a key never saved
            // reads as off.
            vp.setChecked( GlobalVar.GlobalVars().getPrefBoolean(holder.data.key,false));

        }


        @Override
        public void onBindViewHolder(ListAdapter.ItemHolder holder, int position) {

            // Every view is set up again on each bind because holders are recycled between rows of
            // different types.
            holder.data = mDataSet[position];

            TextView name = holder.itemView.findViewById(R.id.name);
            name.setText(holder.data.getName());

            TextView value = holder.itemView.findViewById(R.id.value);
            SwitchMaterial checkbox = holder.itemView.findViewById(R.id.checkbox);

            // Only CHECKBOX rows show the switch; for every other type it is removed from the
            // layout.
            checkbox.setVisibility(holder.data.type == SettingsTypeMenu.MenuType.CHECKBOX ? View.VISIBLE : View.GONE);

            // The description view may not exist in this layout, so it is filled only when it is
            // found.
            if( holder.itemView.findViewById(R.id.description) != null) {
                TextView description = (TextView) holder.itemView.findViewById(R.id.description);
                description.setText(Html.fromHtml(holder.data.getDescription()));
            }

            ImageView more = holder.itemView.findViewById(R.id.more);
            ImageView next = holder.itemView.findViewById(R.id.next);

            if(holder.data.type == SettingsTypeMenu.MenuType.CHECKBOX) {
                showCheckValue(holder);
                value.setVisibility(View.GONE);
            } else {
                if (value != null) value.setVisibility(View.VISIBLE);
            }

            // The listener captures this bind's position and row, so focus reports the row this
            // holder shows now.
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> focus(hasFocus, position, v, holder.data));
            // A row that already has focus when it is bound raises select_menu at once, without
            // waiting for a focus change.
            focus(holder.itemView.isFocused(), position, holder.itemView, holder.data);


            if(holder.data.type == SettingsTypeMenu.MenuType.SELECT)
                more.setVisibility(View.VISIBLE);

            if(holder.data.type == SettingsTypeMenu.MenuType.TITLE) {
                if (value != null) value.setVisibility(View.GONE);

                // Title rows cannot be focused or clicked and have a transparent background, so
                // D-pad navigation passes over them.
                holder.itemView.setFocusable(false);
                holder.itemView.setFocusableInTouchMode(false);
                holder.itemView.setClickable(false);

                Drawable color = holder.itemView.getResources().getDrawable(R.color.transparent);
                holder.itemView.setBackground(color);
                more.setVisibility(View.GONE);
                next.setVisibility(View.GONE);

                ((LinearLayout.LayoutParams) name.getLayoutParams()).setMarginStart(0);

            } else {

                // With use_scale on, non-title rows get a scaled start margin and are made
                // focusable and clickable again, which undoes the title settings if a recycled
                // holder last showed a title.
                if (holder.itemView.getResources().getBoolean(R.bool.use_scale)) {
                    ((RelativeLayout.LayoutParams) name.getLayoutParams()).setMarginStart(GlobalVar.scaleVal(30));
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                }
                Drawable color = holder.itemView.getResources().getDrawable(R.drawable.settings_menu);
                // mutate() gives this row its own copy of the drawable's state, so changes to one
                // row's background do not affect other rows using the same resource.
                color.mutate();
                holder.itemView.setBackground(color);
            }
            if(holder.data.type == SettingsTypeMenu.MenuType.MORE)
                next.setVisibility(View.VISIBLE);

            // This replaces the colour focus() may have set a few lines above: attention rows get
            // a fixed colour, and other rows get a colour state list that follows the view state.
            if(holder.data.type == SettingsTypeMenu.MenuType.ATTENTION)
                name.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.settings_text_attention));
            else
                name.setTextColor(holder.itemView.getContext().getResources().getColorStateList(R.drawable.settings_text));


            // these items are dimmed while parental control is off
            if(holder.data.getId() == 513 || holder.data.getId() == 523 || holder.data.getId() == 530 || holder.data.getId() == 514) {

                // While the preference is off these rows are drawn at 35% opacity, yet a checkbox
                // row still gets its click handler and can still be toggled.
                if(!GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls")) {
                    holder.itemView.setAlpha((float) .35);
                    if(holder.data.type == SettingsTypeMenu.MenuType.CHECKBOX)
                        checkbox.setOnClickListener(v -> clickCheck(holder, checkbox));
                } else {
                    name.setTextColor(holder.itemView.getContext().getResources().getColorStateList(R.drawable.settings_text));
                    holder.itemView.setAlpha((float) 1);
                }

            } else {
                // The full alpha is set again because a recycled holder may still be dimmed from
                // one of the parental-control rows.
                holder.itemView.setAlpha((float) 1);
                if(holder.data.type == SettingsTypeMenu.MenuType.CHECKBOX) {
                    Log.i(TAG, "initCheck:clickCheck");
                    checkbox.setOnClickListener(v -> clickCheck(holder, checkbox));
                    // Clearing the checked listener leaves the click handler as the only path that
                    // changes the preference, so setChecked calls during binding cannot trigger a
                    // save.
                    checkbox.setOnCheckedChangeListener(null);
                }
            }

            // A click anywhere on a checkbox row toggles it the same way as clicking the switch;
            // every other row type raises click_menu for the fragment to handle.
            holder.itemView.setOnClickListener(v -> {
                if(holder.data.type == SettingsTypeMenu.MenuType.CHECKBOX)
                    clickCheck(holder, checkbox);
                else
                    GlobalVar.GlobalVars().action("click_menu", position, holder.data);
            });

            // Runs after all the visibility changes above, so an empty value can still hide the
            // value text.
            showValue(holder);

            holder.itemView.setOnLongClickListener(t -> {
                GlobalVar.GlobalVars().action("long_click_menu", position, holder.data);
                return true;
            });

        }

        protected void clickCheck(ListAdapter.ItemHolder holder, SwitchMaterial checkbox) {
            Log.i(TAG, "clickCheck: "+holder.data.key);
            clickCheckBox(holder, checkbox);
        }

        void clickCheckBox(ListAdapter.ItemHolder holder, SwitchMaterial checkbox) {
            // The new value is the stored preference flipped, not the switch's current state, so
            // the preference is what decides the result. For example, a stored false becomes true,
            // the switch is checked and check_menu is raised with index 1.
            boolean val = !GlobalVar.GlobalVars().getPrefBoolean(holder.data.key, false);
            GlobalVar.GlobalVars().setPrefBoolean(holder.data.key, val);

            checkbox.setChecked(val);

            GlobalVar.GlobalVars().action("check_menu", val?1:0, holder.data);
        }

        /**
         * Fills the value text from value(); rows with key m0 show their own stored value instead.
         * An empty or null result hides the view.
         */
        public void showValue(ListAdapter.ItemHolder holder) {
            TextView vp = holder.itemView.findViewById(R.id.value);
            String val = value(holder.data.key,  holder.data.getId());
            if(holder.data.key.equals("m0"))
                val = holder.data.value;
            if(vp!=null) {
                if(val == null || val.isEmpty())
                    vp.setVisibility(View.GONE);
                vp.setText(val);
            }


        }

        /**
         * Maps a row key to the short value text shown on the right of the row. Keys with no case
         * here return an empty string, so their value view is hidden.
         */
        public static String value(String key, long id) {
            String val = "";
            switch (key) {

                case "time_zone":
                    try {
                        if(Users.user != null) {

                                val = Users.user.timezone;
                                if (Users.user.timezone != null) {

                                    // An unknown zone id gives the GMT zone, whose short name
                                    // "GMT" becomes an empty string once the prefix is removed; an
                                    // id of "GMT+03:00" shows as "+03:00".
                                    TimeZone tz = TimeZone.getTimeZone(Users.user.timezone);
                                    val = tz.getDisplayName(false, TimeZone.SHORT).replace("GMT", "");
                                }


                        }
                    } catch (NullPointerException ex) {
                        // A missing piece of user data is printed and the value stays at what was
                        // set before the exception, either empty or the raw timezone id.
                        ex.printStackTrace();
                    }
                    break;
                case "settings_restrictions_parent_controls":
                    boolean isOn = ParentalSettings.isOn();
                    val = "";
                    Log.i(TAG, "settings_restrictions_parent_controls: "+isOn);
                    // The on or off label is looked up only while an activity is current;
                    // otherwise the value stays empty.
                    if(WinTools.CurrentActivity()!=null)
                        val = WinTools.getString(isOn?R.string.settings_restrictions_age_access_on:R.string.settings_restrictions_age_access_off);
                    break;
                case "ageTime":
                    val = AgeTime.current().name;
                    break;

                case "playback_timeout":
                    // The timeout's name has the format prefix removed, so only the duration part
                    // is shown.
                    val = new TimeOut(TimeOut.current()).name.replace(WinTools.getContext().getString(R.string.settings_video_timeout_format_prefix),"");
                    break;

                case "auto_playback":
                    val = AutoPlayback.currentObject().name;
                    break;

                case "display_format":
                    val = DisplayFormat.displayType().getHumanName();
                    break;
                case "language_interface":
                    val = GlobalVar.showValue(Users.Network.availableLanguages());
                    Log.i(TAG, "language_interface: "+val);
                    break;
                case "languages":
                    val = WinTools.getString(R.string.languages_description);
                    break;

                case "language_audio":
                    StringBuilder audioNames = new StringBuilder();
                    // The audio languages' descriptions are joined with ", ", and an empty list
                    // gives an empty string.
                    for (SettingsMenu audio : LanguageFragment.getAudioList()) {
                        if(audioNames.length() > 0) audioNames.append(", ");
                        audioNames.append(audio.getDescription());
                    }
                    val = audioNames.toString();
                    break;

                case  "language_audio_item":
                    // Audio item rows use ids from 810 upward, so id 812 shows the name of
                    // Language.getAudio(2).
                    val = Language.getAudio(id-810).getName();
                    break;

                case  "stream":
                    val = Stream.streamType().getName();
                    break;

                case "language_subscription_item":
                    // Subtitle item rows use ids from 820 upward, so id 823 shows the name of
                    // Language.getSubtitle(3).
                    val = Language.getSubtitle(id-820).getName();
                    break;

                case "language_subtitle":
                    StringBuilder subtitleNames = new StringBuilder();
                    for (Language subtitle : Users.network.getSubtitleLanguages()) {
                        if(subtitleNames.length() > 0) subtitleNames.append(", ");
                        subtitleNames.append(subtitle.getName());
                    }
                    val = subtitleNames.toString();
                    break;
                case "balance":
                    val = WinTools.CurrentActivity().getString(R.string.settings_payment_balans_value, Users.user.userBalance());
                    break;
                case "cards":
                    val = WinTools.CurrentActivity().getString(R.string.settings_payment_card_value, Users.cardCount());
                    break;

                case "profile":
                    // The profile text depends on the autologin and autosave preferences and on
                    // whether the device has a current profile.
                    boolean autoProfile = GlobalVar.GlobalVars().getPrefBoolean("autologin", false);
                    boolean autoSave = GlobalVar.GlobalVars().getPrefBoolean("autosave", false);
                    boolean selected;


                    Profiles profile = Device.device==null?null:Device.device.currentProfile();

                    // selected is (profile present or autosave) and autologin. For example, with
                    // autologin on, autosave off and a profile present the profile's name is
                    // shown; with autologin off the "no autologin" text is shown whatever the
                    // other two are.
                    selected = (profile != null) | autoSave;
                    selected = selected & autoProfile;

                    if (selected) {
                        // Autosave takes priority over the profile name, and in the else branch
                        // selected can only be true with a non-null profile.
                        if (autoSave) {
                            val = WinTools.getString(R.string.settings_restrictions_autosave_yes);
                        } else
                            val = profile.name;

                    } else
                        val = WinTools.getString(R.string.settings_restrictions_autologin_no);
                    break;

            }

            return val;
        }

        @Override
        public int getItemCount() {
            // The count comes straight from the array handed to the constructor or to set().
            return mDataSet.length;
        }

    }
}
