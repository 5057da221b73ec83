/*
 * Shows support details and actions: provider contact info, a block of account and device data,
 * and buttons for documents, self-update and a speed test. onCreateView shows a loader and asks
 * for live network info asynchronously. Both the success and error callbacks call showSupport,
 * which fills the two text views and hides the loader. Button visibility follows boolean resources
 * and whether Users.network carries the matching URLs. getSettingsTypeMenu is a static builder of
 * the same actions as SettingsSelectMenu entries, each with a numeric id and a SELECT or CLICK
 * type. Much of this code reads, and in one place writes, shared static state in Users.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.SelfUpdateActivity;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.App;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.interfaces.SettingsSelectMenu;
import ag.a24h.common.Base24hFragment;
import ag.a24h.dialog.DialogTools;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.speedTest.SpeedTestDialog;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaredrummler.android.device.DeviceName;

import java.util.ArrayList;
import java.util.List;

public class SettingsSupportFragment extends Base24hFragment {

    public SettingsSupportFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_settings_support, container, false);
        // The loader is optional in the layout. When present, it stays visible until showSupport
        // finishes.
        if (mMainView.findViewById(R.id.loader) != null) {
            mMainView.findViewById(R.id.loader).setVisibility(View.VISIBLE);
        }

        // получаем реальную информацию о сети
        Users.networkReal(new Users.NetworkLoad() {
            @Override
            public void onLoad(Users.Network network) {
                // берём адрес из полученной информации о сети
                if (Users.network != null && network != null) {
                    // Only the remote address is copied from the fresh result into the shared
                    // Users.network; its other fields stay as they were.
                    Users.network.remote = network.remote;
                }
                try {
                    // The callback can arrive after the fragment is detached, when getResources
                    // and getString throw IllegalStateException. Catching it drops the update
                    // instead of crashing.
                    showSupport();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int error, Message msg) {
                // On error, the support text is still built from whatever network data is already
                // cached.
                try {
                    showSupport();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
        init();

        mMainView.findViewById(R.id.agreement_button).setOnClickListener((v) -> {
            Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
            // Each document button opens the settings activity with its own page id: 601 here, 602
            // for regulation and 603 for privacy. The activity receives the result under request
            // code 1.
            intent.putExtra("page", 601);
            if (getActivity() != null)
                getActivity().startActivityForResult(intent, 1);
        });

        // A missing or empty URL hides its button. When Users.network is null, all three buttons
        // stay visible.
        if (Users.network != null) {
            if (Users.network.agreement == null || Users.network.agreement.isEmpty())
                mMainView.findViewById(R.id.agreement_button).setVisibility(View.GONE);

            if (Users.network.terms == null || Users.network.terms.isEmpty())
                mMainView.findViewById(R.id.regulation_button).setVisibility(View.GONE);

            if (Users.network.privacy == null || Users.network.privacy.isEmpty())
                mMainView.findViewById(R.id.privacy).setVisibility(View.GONE);
        }

        mMainView.findViewById(R.id.regulation_button).setOnClickListener((v) -> {
            Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
            intent.putExtra("page", 602);
            if (getActivity() != null)
                getActivity().startActivityForResult(intent, 1);
        });
        mMainView.findViewById(R.id.privacy).setOnClickListener((v) -> {
            Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
            intent.putExtra("page", 603);
            if (getActivity() != null)
                getActivity().startActivityForResult(intent, 1);
        });
        mMainView.findViewById(R.id.update_button).setOnClickListener((v) -> {
            selfUpdate();
        });
        mMainView.findViewById(R.id.update_button).setVisibility(getResources().getBoolean(R.bool.self_update) ? View.VISIBLE : View.GONE);

        // The click listener is attached only when a speed test URL exists; otherwise the button
        // is hidden.
        if (Users.network != null && Users.network.speedTestUrl != null && !Users.network.speedTestUrl.isEmpty())
            mMainView.findViewById(R.id.speed_test_button).setOnClickListener((v) -> {
                speedTest();
            });
        else
            mMainView.findViewById(R.id.speed_test_button).setVisibility(View.GONE);

        mMainView.findViewById(R.id.agreement_button).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mMainView.findViewById(R.id.regulation_button).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mMainView.findViewById(R.id.privacy).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mMainView.findViewById(R.id.update_button).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mMainView.findViewById(R.id.speed_test_button).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

        return mMainView;
    }

    /**
     * Entries come out in the fixed order 607, 601, 603, 604, 605, 606, with optional ones left
     * out. Ids 601 and 603 match the page ids the document buttons above pass.
     */
    public static SettingsSelectMenu[] getSettingsTypeMenu() {
        // генерация пунктов меню
        List<SettingsSelectMenu> items = new ArrayList<>();
        if (WinTools.getContext().getResources().getBoolean(R.bool.settings_show_info))
            items.add(new SettingsSelectMenu(607, "info_button",
                    WinTools.getContext().getString(R.string.settings_support_info), "", SettingsTypeMenu.MenuType.SELECT));

        items.add(new SettingsSelectMenu(601, "agreement_button",
                WinTools.getContext().getString(R.string.settings_support_agreement), "", SettingsTypeMenu.MenuType.SELECT));

        items.add(new SettingsSelectMenu(603, "privacy",
                WinTools.getContext().getString(R.string.settings_support_policy), "", SettingsTypeMenu.MenuType.SELECT));

        if (WinTools.getContext().getResources().getBoolean(R.bool.self_update))
            items.add(new SettingsSelectMenu(604, "update",
                    WinTools.getContext().getString(R.string.settings_support_update), "", SettingsTypeMenu.MenuType.CLICK));

        // Uses the same condition as the speed test button, so the menu and the layout agree.
        if (Users.network != null && Users.network.speedTestUrl != null && !Users.network.speedTestUrl.isEmpty())
            items.add(new SettingsSelectMenu(605, "speed_test",
                    WinTools.getContext().getString(R.string.settings_speed_test), "", SettingsTypeMenu.MenuType.CLICK));

        if (WinTools.getContext().getResources().getBoolean(R.bool.system_settings))
            items.add(new SettingsSelectMenu(606, "system_settings",
                    WinTools.getContext().getString(R.string.settings_system_settings), "",
                    SettingsTypeMenu.MenuType.CLICK));

        return items.toArray(new SettingsSelectMenu[0]);
    }

    /**
     * Отображение информации о провайдере и настройках
     */
    private void showSupport() {
        // The provider comes from the logged-in user first, with Users.network as the fallback.
        Users.Provider provider = Users.user == null ? null : Users.user.provider;
        if (provider == null) {
            if (Users.network == null) {
                // With no user provider and no network, the host activity is closed. finish() only
                // schedules the close, so execution continues into the block below.
                if (getActivity() != null)
                    getActivity().finish();
            } else {
                provider = Users.network.provider;
            }
        }
        String info = "";
        try {
            // Without a provider, the template is filled with an empty name and the network
            // defaults. The "or" word appears only when both email and phone are non-empty; for
            // example, email "" with phone "123" gives an empty separator.
            if (provider == null) {
                final String email = Users.network.defaultSettings.support.email;
                final String phone = Users.network.defaultSettings.support.phone;
                info = getResources().getString(R.string.settings_provider_info, "",
                        email, (email.equals("") || phone.equals("")) ?
                                "" : getString(R.string.settings_provider_info_or), phone);
            } else {
                // Each contact field falls back to the network default on its own when it is null.
                String email = provider.landing.support.email;
                if (email == null)
                    email = Users.network.defaultSettings.support.email;

                String phone = provider.landing.support.phone;
                if (phone == null)
                    phone = Users.network.defaultSettings.support.phone;

                info = getResources().getString(R.string.settings_provider_info,
                        provider.name, email, (email.equals("") || phone.equals("")) ?
                        "" : getString(R.string.settings_provider_info_or),
                        provider.landing.support.phone == null ?
                                Users.network.defaultSettings.support.phone : provider.landing.support.phone);
            }

            Spanned _sp_info = Html.fromHtml(info);
            ((TextView) mMainView.findViewById(R.id.support_provide_info)).setText(_sp_info);

            // Arguments in template order: the account title from userName, device name, stream
            // type name, proxy yes/no, remote address, app version and tariff text.
            info = getResources().getString(R.string.settings_info,
                    userName(),
                    DeviceName.getDeviceName(),
                    Stream.streamType().name,
                    getString((provider != null && provider.proxy != null && !provider.proxy.isEmpty()) ? R.string.proxy_yes : R.string.proxy_no),
                    Users.network != null ? Users.network.remote : "",
                    String.format("%.3f", (float) getResources().getInteger(R.integer.ver) / 1000).replace(",", "."),
                    DataMain.instance().getBase() == null ?
                            getString(R.string.settings_tarif_no) :
                            DataMain.instance().getBase().packet.name + "</b><br/>\n" +
                                    getString(R.string.settings_packages_on_to,
                                            TimeFunc.dayHumanFormat().format(TimeFunc.parse(DataMain.instance().getBase().endAt)))
            );
            Log.i(TAG, info);

            _sp_info = Html.fromHtml(info);
            ((TextView) mMainView.findViewById(R.id.support_info)).setText(_sp_info);
        } catch (NullPointerException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Sits outside the try, so the loader is hidden even when filling the text failed.
        if (mMainView.findViewById(R.id.loader) != null) {
            mMainView.findViewById(R.id.loader).setVisibility(View.GONE);
        }
    }

    private void speedTest() {
        // The dialog is built on WinTools.getActivity rather than on this fragment's getActivity.
        final SpeedTestDialog dialog = new SpeedTestDialog(WinTools.getActivity());
        dialog.show();
        // Dismissing the dialog, by any route, raises a "metrics_back" action with 0.
        dialog.setOnDismissListener((dialog1) -> {
            action("metrics_back", 0L);
        });
    }

    private void selfUpdateStart() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), SelfUpdateActivity.class);
            // Uses the fragment's own startActivityForResult, so the result comes back to this
            // fragment, unlike the document buttons, which go through the activity.
            startActivityForResult(intent, 1);
        }
    }

    private void selfUpdate() {
        // The update check is asynchronous. Its callbacks act only if the fragment is still
        // attached: they start the update screen on success or show an alert on error.
        App.checkUpdate(new App.AppLoader() {
            @Override
            public void onLoad(App data1) {
                if (getActivity() == null)
                    return;
                selfUpdateStart();
            }

            @Override
            public void onError(int error, Message msg) {
                if (getActivity() != null) {
                    DialogTools.alert(getString(R.string.updateApp), getString(R.string.error_update), null);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Builds an HTML line of the form label: <b>value</b> for the account or contract. It reads
     * Users.user and Users.network without null checks and is only called inside showSupport's try
     * block.
     */
    private String userName() {
        String mask = getString(R.string.phone_mask_text);
        // Writes the username into the shared Users.user.phone when phone is null, so later
        // readers of that field see it too.
        if (Users.user.phone == null)
            Users.user.phone = Users.user.username;

        // By default, the phone is formatted through phone_mask_text with '0' as the placeholder;
        // guests are shown as "#" followed by their id.
        String phone = "" + GlobalVar.maskedText(mask, Users.user.phone, '0');
        if (Users.user.is_guest)
            phone = ("#" + Users.user.id);
        else if (WinTools.getContext().getResources().getBoolean(R.bool.use_provider_mask)
                && Users.network.provider != null) {
            if (Users.network.provider.phoneMask != null) {
                // Every digit of the provider mask becomes a '*' placeholder, so "12-34" becomes
                // "**-**", and the phone is formatted through that pattern.
                String pattern = Users.network.provider.phoneMask.replaceAll("\\d", "*");
                phone = GlobalVar.maskedText(pattern, Users.user.phone, '*');
            }
        }

        String title = "";
        // With login auth, the line shows a contract derived from the username. Otherwise it shows
        // the masked phone, or the user id when the phone is empty.
        if (Auth.getAuthType() == Auth.AuthType.login) {
            String pref = WinTools.getContext().getString(R.string.app_pref);
            Log.i(TAG, "pref:" + pref);
            Log.i(TAG, "username:" + Users.user.username);
            if (Users.network.provider != null) {
                // The "{prv}" placeholder in app_pref is filled with the provider id, or removed
                // when there is no provider, and the resulting prefix is stripped from the
                // username.
                pref = pref.replace("{prv}", "" + Users.network.provider.id);
                Log.i(TAG, "pref :" + Users.network.provider.id);

            } else {
                Log.i(TAG, "pref :null");
                pref = pref.replace("{prv}", "");
            }

            String login = Users.user.username.replace(pref, "");
            String mask1 = "" + GlobalVar.maskedText(getString(R.string.app_auth_mask), login, '0');
            if (Users.user.is_guest)
                mask1 = "#" + Users.user.id;
            if (WinTools.getContext().getResources().getBoolean(R.bool.use_provider_mask)
                    && Users.network.provider != null) {
                if (Users.network.provider.phoneMask != null) {
                    String pattern = Users.network.provider.phoneMask.replaceAll("\\d", "*");
                    mask1 = GlobalVar.maskedText(pattern, Users.user.phone, '*');
                }
            }
            // удаляем префикс
            mask1 = mask1.replace(WinTools.getContext().getString(R.string.app_pref).replace("{prv}", ""), "");
            title = WinTools.getString(R.string.settings_contract) + ": <b>" + mask1 + "</b>";
        } else {
            title = WinTools.getString(R.string.settings_account) + ": <b>" +
                    (phone == null || phone.isEmpty() ? Users.user.id : phone) + "</b>";
        }

        return title;
    }

}
