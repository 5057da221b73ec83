/*
 * Builds the general settings screen: a list of setting rows, an HTML description pane and an
 * optional UDP stream note. onCreateView takes the rows from getSettingsTypeMenu and hands them to
 * RestrictionsFragment.ListAdapter. List actions then come back through onEvent. "select_menu"
 * updates the description and the extra panes, and "click_menu" either forwards to "select_value"
 * on mobile builds or steps the setting to its next value in place. The numeric row ids (101–109)
 * set in getSettingsTypeMenu are what onEvent and showUDPDescription switch on, so the two must be
 * kept in step.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.interfaces.SettingsMenu;
import ag.a24h.api.models.settings.DisplayFormat;
import ag.a24h.api.models.settings.TimeOut;
import ag.a24h.api.models.system.property.AutoPlayback;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.TimeZoneDialog;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class GeneralFragment extends Base24hFragment {
    protected static final String TAG = "GeneralFragment";

    private ImageView tv4x3;

    private RecyclerView list;
    /**
     * Adapter class shared with RestrictionsFragment; onEvent uses it for the row count and to
     * redraw a row's value after a change.
     */
    private RestrictionsFragment.ListAdapter listAdapter;
    private TextView description;

    public GeneralFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_general, container, false);
        init();

        description = mMainView.findViewById(R.id.description);

        SettingsMenu[] settingsTypeMenu = getSettingsTypeMenu();
        // The UDP note exists only in layouts that contain udp_description. Its text is an HTML
        // resource rendered once here at 16dip, and showUDPDescription later toggles whether it is
        // visible.
        if (mMainView.findViewById(R.id.udp_description) != null) {
            Spanned text = Html.fromHtml(getResources().getString(R.string.settings_general_stream_description_udp));
            ((TextView) mMainView.findViewById(R.id.udp_description)).setText(text);
            ((TextView) mMainView.findViewById(R.id.udp_description)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }
        list = mMainView.findViewById(R.id.mainList);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mMainView.getContext());
        list.setLayoutManager(layoutManager);
        // The adapter is also kept in listAdapter so that event handling can call showValue
        // without casting list.getAdapter().
        list.setAdapter(listAdapter = new RestrictionsFragment.ListAdapter(settingsTypeMenu));

        tv4x3 = mMainView.findViewById(R.id.box);
        showBox();

        return mMainView;
    }

    /**
     * Static so other screens can reuse the row set. It resolves strings through the current
     * activity and returns an empty array when there is none. The bool resources decide which
     * optional rows appear. With use_multy_quality and every optional flag false, and one
     * interface language, the result is rows 101 and 103.
     */
    public static SettingsMenu[] getSettingsTypeMenu() {
        ArrayList<SettingsMenu> list = new ArrayList<>();

        Activity activity = WinTools.CurrentActivity();
        if (activity != null) {
            // The language row appears only when the network reports more than one interface
            // language, since with one there is nothing to choose.
            if (Users.network != null && Users.network.getAvailableLanguages() != null && Users.network.interfaceLanguages() > 1) {
                list.add(new SettingsMenu(109, "languages", activity.getString(R.string.settings_main_language), activity.getString(R.string.settings_main_language_description), SettingsTypeMenu.MenuType.SELECT));
            }

            list.add(new SettingsMenu(101, "auto_playback", activity.getString(R.string.settings_general_playback), activity.getString(R.string.settings_general_playback_description), SettingsTypeMenu.MenuType.SELECT));
            // Stream quality and player type rows are gated together by the same multi-quality
            // flag.
            if(activity.getResources().getBoolean(R.bool.use_multy_quality)) {
                list.add(new SettingsMenu(102, "stream", activity.getString(R.string.settings_general_stream), activity.getString(R.string.settings_general_stream_description), SettingsTypeMenu.MenuType.SELECT));
                list.add(new SettingsMenu(105, "player_type", activity.getString(R.string.settings_general_player_type), activity.getString(R.string.settings_general_player_type_description), SettingsTypeMenu.MenuType.CHECKBOX));
            }

            list.add(new SettingsMenu(103, "display_format", activity.getString(R.string.settings_general_display_format), activity.getString(R.string.settings_general_display_format_description), SettingsTypeMenu.MenuType.SELECT));
            if(activity.getResources().getBoolean(R.bool.playback_timeout))
                list.add(new SettingsMenu(104, "playback_timeout", activity.getString(R.string.settings_general_playback_timeout), activity.getString(R.string.settings_general_playback_timeout_description), SettingsTypeMenu.MenuType.SELECT));
            if(activity.getResources().getBoolean(R.bool.check_time_zone))
                list.add(new SettingsMenu(106, "time_zone", activity.getString(R.string.settings_general_time_zone), activity.getString(R.string.settings_general_time_zone_description), SettingsTypeMenu.MenuType.SELECT));
            if(activity.getResources().getBoolean(R.bool.show_preview))
                list.add(new SettingsMenu(107, "show_preview", activity.getString(R.string.settings_general_show_preview), activity.getString(R.string.settings_general_player_type_description), SettingsTypeMenu.MenuType.CHECKBOX));
            if(activity.getResources().getBoolean(R.bool.show_playback_info))
                list.add(new SettingsMenu(108, "show_playback_info", activity.getString(R.string.settings_general_playback_info), "", SettingsTypeMenu.MenuType.CHECKBOX));
        }
        return list.toArray(new SettingsMenu[0]);
    }
    /**
     * Shows the note only for the stream row (102) while the current stream type has id 3, and
     * hides it in every other case. It is called on both focus and click, so after a click cycles
     * the stream type the note follows the new value.
     */
    private void showUDPDescription(SettingsTypeMenu smm) {
        if(mMainView.findViewById(R.id.udp_description) != null) {
            if (smm.getId() == 102 && Stream.StreamType.current().getId() == 3)
                mMainView.findViewById(R.id.udp_description).setVisibility(View.VISIBLE);
            else
                mMainView.findViewById(R.id.udp_description).setVisibility(View.GONE);
        }
    }

    private void showBox() {
    }

    /**
     * Writes the chosen value to the "show_playback_info" preference.
     */
    private void selectShowInfo() {
        Log.i(TAG, "selectShowInfo");
        // The callback argument is the boolean chosen in the dialog. It is stored under the same
        // preference key as menu row 108.
        DialogTools.showPlaybackInfo(view -> {
            boolean value = view;
            Log.i(TAG, "show_playback_info: " + value);
            GlobalVar.GlobalVars().setPrefBoolean("show_playback_info", value);
        });
    }


    /**
     * Runs the base handling first, then dispatches on the action name. newId carries the value
     * sent to Metrics after a click and stays 0 when the row id has no cycling case (for example
     * 106 or 105).
     */
    @Override
    protected void onEvent( String action, long param, Intent data) {
        super.onEvent(action, param, data);
        int newId = 0;

        switch (action) {
            case "update_view":
                // findViewHolderForAdapterPosition returns null for rows not currently laid out,
                // so only on-screen rows get their values redrawn.
                for (int i = 0; i < listAdapter.getItemCount(); i++) {
                    RestrictionsFragment.ListAdapter.ItemHolder holder = (RestrictionsFragment.ListAdapter.ItemHolder) list.findViewHolderForAdapterPosition(i);

                    if (list != null && list.getAdapter() != null && holder != null)
                        ((RestrictionsFragment.ListAdapter) list.getAdapter()).showValue(holder);
                }
                break;
            case "select_menu": {
                DataObject dataObject = (DataObject) data.getSerializableExtra("obj");
                // display_type is hidden on every selection and shown again just for row 103, so
                // moving focus off the display format row hides it.
                mMainView.findViewById(R.id.display_type).setVisibility(View.GONE);
                if (dataObject instanceof SettingsTypeMenu) {
                    Metrics.event("focus_menu", dataObject.getId());

                    if (dataObject.getId() == 103)
                        mMainView.findViewById(R.id.display_type).setVisibility(View.VISIBLE);
                    SettingsTypeMenu smm = (SettingsTypeMenu) dataObject;

                    // Row descriptions may hold HTML markup, so they are parsed rather than set as
                    // plain text.
                    Spanned text = Html.fromHtml(smm.getDescription());
                    description.setText(text);

                    showUDPDescription(smm);
                }
            }
            break;
            case "click_menu": {
                RestrictionsFragment.ListAdapter.ItemHolder holder = (RestrictionsFragment.ListAdapter.ItemHolder) list.findViewHolderForAdapterPosition((int) param);
                SettingsTypeMenu smm = (SettingsTypeMenu) data.getSerializableExtra("obj");
                if (smm != null) {
                    // On mobile the click is re-sent as "select_value" with the row id and nothing
                    // is changed here. Elsewhere each click advances the setting in place.
                    if (getContext().getResources().getBoolean(R.bool.is_mobile)) {
                        action("select_value", smm.getId(), smm);
                    } else {
                        int id = (int) smm.getId();
                        // Each next_value call moves its setting to the following option and
                        // returns the new id, which is reported below. Row 106 opens the time zone
                        // dialog instead. Other ids fall through and report 0.
                        switch (id) {
                            case 101:
                                newId = AutoPlayback.next_value();
                                break;
                            case 103:
                                newId = DisplayFormat.next_value();
                                showBox();
                                break;
                            case 104:
                                newId = TimeOut.next_value();
                                break;
                            case 102:
                                newId = Stream.StreamType.next_value();
                                break;
                            case 106:
                                // The cast requires the hosting activity to be an EventsActivity.
                                TimeZoneDialog timeZone = new TimeZoneDialog((EventsActivity)getActivity());
                                timeZone.setOnDismissListener(dialogInterface -> {
                                });
                                timeZone.show();
                                break;
                        }

                        // The metric uses the row key as its name, so each setting is reported
                        // separately.
                        Metrics.event(smm.key, newId);
                    }
                    showUDPDescription(smm);
                }

                // The holder was looked up from the click position before the change. It is null
                // if that row has left the screen, in which case no redraw happens.
                if (holder != null)
                    listAdapter.showValue(holder);

            }
            break;
            case "check_menu": {
                SettingsTypeMenu smm = (SettingsTypeMenu) data.getSerializableExtra("obj");
                // Only the player type checkbox is reported, with param passed through as the
                // metric value.
                if (smm != null && smm.getId() == 105) {
                    Metrics.event(smm.key, param);
                }
            }
            break;
            case "long_click_menu": {
                // A long press on the stream row opens the playback-info dialog, but only when the
                // show_system_info flag is set.
                if (getResources().getBoolean(R.bool.show_system_info)) {
                    DataObject dataObject = (DataObject) data.getSerializableExtra("obj");
                    if (dataObject != null && dataObject.getId() == 102)
                        selectShowInfo();
                }
            }
            break;
        }
    }

}
