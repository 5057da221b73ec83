/*
 * Opens the settings and packets dialogs and routes purchase actions received through call into
 * billing flows. Before Billing.subscribe is reached, a purchase can pass a refusal on one vendor
 * when child mode is on, a parental PIN check, an agreement dialog and a sign-in for guests;
 * cancelled steps send pay_restore_focus. resultRunnable holds the last billing call so that a
 * RESULT_OK from the launched activity reruns it. The static flags onlySettings and onlyPackets
 * make a closed dialog reopen instead of returning to the main screen.
 */
package ag.a24h._leanback.common;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.dialog.AuthDialog;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.PacketsDialog;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.dialog.SettingsDialog;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Message;
import ag.a24h.api.RowSets;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.property.OnlyTV;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.AgreementDialog;
import ag.a24h.dialog.PacketDialog;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.Constants;
import ag.common.data.DataObject;
import ag.common.models.JObject;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.wrapper.SberWrapper;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.HashMap;

public class CommonV3Activity extends EventsActivity {
    protected static final String TAG = CommonV3Activity.class.getSimpleName();
    /**
     * Static, so shared by every instance; when true, dismissing the settings dialog reopens it
     * after 100 ms instead of hiding settings and calling restart.
     */
    public static boolean onlySettings = false;
    /**
     * Same reopening rule as onlySettings, applied to the packets dialog.
     */
    public static boolean onlyPackets = false;
    /**
     * When false, startSettings opens no dialog and only posts hide_settings and show_back.
     */
    public static boolean allowSettings = true;

    /**
     * Non-null while a settings dialog is open, so a second startSettings call does not stack
     * another dialog; cleared in the dismiss listener.
     */
    protected SettingsDialog settingsDialog;
    private PacketsDialog packetsDialog;

    /**
     * Passed to Billing.subscribe; every result reports a back navigation to metrics, and
     * RESULT_OK reruns resultRunnable, repeating the billing call stored by payPacket or
     * payCanQuickPackets.
     */
    public final ActivityResultLauncher<Intent> someActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                Metrics.back(Settings2Activity.getPage(3).statName);
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (this.resultRunnable != null) {
                        this.resultRunnable.run();
                        return;
                    }

                }
            });


    /**
     * Null until a billing call is stored; while null, a RESULT_OK result does nothing beyond the
     * metrics call.
     */
    protected Runnable resultRunnable;


    /**
     * Picks the screen to return to after a dialog closes: live playback when only-TV mode is
     * active or the player is full screen, otherwise the main start when the current row set id is
     * 0, or a restore of the previous data for any other id.
     */
    protected void restart() {
        // Only-TV mode forces the playback object type to live before the actions below restart
        // playback.
        if (OnlyTV.isActive()) {
            // show only TV
            PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);
        }

        if (OnlyTV.isActive() || ScreenState.isFullScreen()) {
            action("start_play_live", 0);
            action("restart_playback", 0);
        } else {
            if (RowSets.getCurrentRowSetID() == 0)
                action("start_main", 0);
            else
                action("restore_data", 0);
        }
    }


    /**
     * Called when the locale changed while settings were open; it reloads language data, hides the
     * main loader as soon as loading ends and posts reload_data 500 ms later.
     */
    protected void newLocale() {
        Log.i(TAG, "newLocale");
        Users.renew();

        GlobalDataLoader.getInstance().start(DataLoader.TaskType.language,

                new DataLoader.Loader() {
                    @Override
                    public void onLoad() {
                         // cb new locale
                        new Handler().postDelayed(() -> action("reload_data", 0), 500);
                        action("hide_main_loader", 0, null);
                    }

                    @Override
                    public void onInfo(String message) {
                        GlobalVar.GlobalVars().info(new Message(new Message.Error(message)), 2);
                    }

                    @Override
                    public void onError(int stringResId, Message data) {
                        GlobalVar.GlobalVars().error(data, 2);
                    }
                }

        );


    }

    /**
     * Pauses playback after 100 ms, then opens the settings dialog on the page given by action; if
     * settings are disallowed or a dialog is already open, it only hides settings and shows back
     * after the same delay.
     */
    @Override
    protected void startSettings(final long action) {
        new Handler().postDelayed (() -> {
            action("pause_play", 0);
        }, 100);

        // Captured before the dialog opens so the dismiss listener can compare it with the locale
        // after settings close and call newLocale on a change.
        final String locale = getCurrentLocale();
        if (allowSettings && settingsDialog == null) {
            initActively(false);
            settingsDialog = new SettingsDialog(this);

            settingsDialog.setStartId(action);
            settingsDialog.show();
            settingsDialog.setOnDismissListener(dialogInterface -> {
                    Metrics.back("home");
                    if (onlySettings) {
                        // Key events stay blocked from dismissal until 200 ms later, covering the
                        // reopen posted at 100 ms.
                        WinTools.blockKeyEvents(true);
                        new Handler().postDelayed(() -> startSettings(0), 100);
                        new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 200);
                    } else {
                        action("hide_settings", 0);
                        action("show_back", 0);
                        restart();
                    }

                    Log.i(TAG, "locale: " + locale + " current: " + getCurrentLocale());
                    if (!locale.equals(getCurrentLocale())) {
                        newLocale();
                    }
                    // This runs synchronously, before the reopen posted 100 ms later, so the
                    // posted startSettings finds the field null and creates a new dialog.
                    settingsDialog = null;
                }
            );
        } else {
            new Handler().postDelayed (() -> {
            action("hide_settings", 0);
            action("show_back", 0);}, 100);
        }

    }

    /**
     * Works like startSettings for the packets dialog, logging the packets page to metrics, with
     * no flag that can disallow it.
     */
    @Override
    protected void startPackets(final long action) {
        new Handler().postDelayed (() -> {
            action("pause_play", 0);
        }, 100);

        if (packetsDialog == null) {
            Metrics.pageIndex("packets");
            packetsDialog = new PacketsDialog(this);
            packetsDialog.show();
            packetsDialog.setOnDismissListener(dialogInterface -> {
                // Cleared before the reopen is posted, so the startPackets call 100 ms later
                // creates a fresh dialog.
                packetsDialog = null;
                Metrics.back("home");
                if (onlyPackets) {
                    WinTools.blockKeyEvents(true);
                    new Handler().postDelayed(() -> startPackets(0), 100);
                    new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 200);
                } else {
                    action("hide_settings", 0);
                    action("show_back", 0);
                    restart();
                }
            });
        } else {
            new Handler().postDelayed (() -> {
            action("hide_settings", 0);
            action("show_back", 0);}, 100);
        }
    }

    /**
     * The base class handles every action first; the purchase actions then cast data to the type
     * each one carries, so a mismatched object throws ClassCastException, except open_packet,
     * which checks its type.
     */
    @Override
    public void call(final String action, long id, final JObject data) {
        super.call(action, id, data);
        switch (action) {
            case "pay_packet":
                payPacket((Packet) data);
                break;
            case "pay_quick_packets":
                payQuickPackets((QuickPackets) data);
                break;
            case "pay_can_subscribe":
                subscribe((Purchase) data, false);
                break;
            case "open_packet":
                if (data instanceof Packet)
                    openPacket((Packet) data);
                break;
        }
    }

    /**
     * Checks run in order: on one vendor with child mode enabled the purchase is refused with an
     * alert. Otherwise, unless forceSubscribe is set, parental pay protection asks for the PIN
     * after 100 ms, and a correct PIN records the access time and calls this method again with
     * forceSubscribe true to skip the check. Finally the purchase goes through the agreement step;
     * a null purchase does nothing.
     */
    protected void subscribe(final Purchase purchase, boolean forceSubscribe) {
        if (Vendor.isSberValue() && SberWrapper.isChildModeEnabled) {
            BaseDialog.alert(WinTools.getString(R.string.pay_sber_title),
                    WinTools.getString(R.string.pay_sber_denied),
                    WinTools.getString(R.string.dialog_ok),
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            call("pay_restore_focus", 0, null);
                        }
                        @Override
                        public void onCancel() {
                            call("pay_restore_focus", 0, null);
                        }
                    }).show();
        } else if (!forceSubscribe && ParentalSettings.payAccess()) {
            new Handler().postDelayed(() -> ParentControl.parentControlCheck(
                    false, "pay_password_dialog",
                    WinTools.getString(R.string.pincode_access_pay_description),
                    new ParentControlCallback() {
                        @Override
                        public void success() {
                            AgeTime.setAccessTime();
                            subscribe(purchase, true);
                        }

                        @Override
                        public void cancel() {
                            call("pay_restore_focus", 0, null);
                        }

                    }), 100);
        } else {
            if (purchase != null) {
                // покажем соглашение если оно указано для покупки
                if (purchase.agreement == null || purchase.agreement.isEmpty())
                    payCanSubscribe(purchase);
                else {
                    final AgreementDialog agreementDialog = new AgreementDialog((EventsActivity) getActivity());
                    agreementDialog.setAccepted(true);
                    String prefix = SettingsDialog.IsShow() ? "subscription" : "pay";
                    agreementDialog.setUrl(purchase.agreement, prefix);
                    agreementDialog.setTitle(getString(R.string.settings_support_agreement));
                    // Only an accepted agreement continues to payCanSubscribe; a cancel just
                    // restores focus.
                    agreementDialog.setOnDismissListener(dialog -> {
                        if (agreementDialog.isCancel()) {
                            call("pay_restore_focus", 0, null);
                        } else
                            payCanSubscribe(purchase);
                    });
                    agreementDialog.show();
                    agreementDialog.setCancelable(true);
                }
            }
        }
    }

    /**
     * Applies the same PIN gate as subscribe, where next true means the PIN was already accepted.
     * A confirm dialog then shows the title, the total price and the period, and accepting stores
     * and runs the subscription call.
     */
    protected void payCanQuickPackets(final QuickPackets quickPackets, boolean next) {
        if (!next && ParentalSettings.payAccess()) {
            new Handler().postDelayed(() -> ParentControl.parentControlCheck(
                    false, "pay_password_dialog",
                    WinTools.getString(R.string.pincode_access_pay_description),
                        new ParentControlCallback() {
                            @Override
                            public void success() {
                                AgeTime.setAccessTime();
                                CommonV3Activity.this.payCanQuickPackets(quickPackets, true);
                            }

                            @Override
                            public void cancel() {
                                call("pay_restore_focus", 0, null);
                            }
                    }), 100);
        } else {
            // Maps view ids to colours; only the dialog title is recoloured green.
            HashMap<Integer, Integer> colors = new HashMap<>();
            colors.put(R.id.title, getResources().getColor(R.color.dialog_title_green));
            Metrics.pageIndex("pay_confirm");
            BaseDialog.confirm(
                    getString(R.string.subscribe_title),
                    getString(R.string.packet_message,
                            quickPackets.getTitle(),
                            Constants.amount(quickPackets.totalPrice),
                            quickPackets.getPeriod().timeString()),
                        getString(R.string.packet_message_ok),
                        getString(R.string.dialog_cancel),
                new BaseDialog.ConfirmAction() {
                    @Override
                    public void onAccept() {
                        // Stored before running so a RESULT_OK from the launcher repeats this
                        // subscription.
                        resultRunnable = () -> Billing.getInstance().subscribe(quickPackets, someActivityResultLauncher);
                        resultRunnable.run();
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling steps metrics back from the pay_confirm page before focus is
                        // restored.
                        Metrics.backLast();
                        call("pay_restore_focus", 0, null);
                    }
                }
            ).setColorMaps(colors).show();
        }
    }

    /**
     * Shows the sign-in dialog for guests. A cancel reports a back to the page shown before and
     * restores focus, and a new account runs start directly. An existing account reloads the user
     * and relaunches the start activity, finishing this one, so start is not run.
     */
    protected void auth(final Runnable start) {
        final String prevName = Metrics.getCurrentPage();

        final AuthDialog authDialog = AuthDialog.getAuthDialog(WinTools.getActivity());
        authDialog.setPhoneTitle(WinTools.getString(R.string.settings_pay_auth_phone));
        authDialog.setPrefixPage("pay");
        authDialog.setShowGift(false);
        authDialog.setOnDismissListener(dialogInterface -> {
            if (authDialog.isCancel()) {
                Metrics.back(prevName);
                call("pay_restore_focus", 0, null);
           } else if (authDialog.isNew()) {
                start.run();
           } else {
                // Captured before the asynchronous user load; if it is null when the load returns,
                // no activity is started.
                final Activity activity = getActivity();
                ag.a24h.api.Users.self(new ag.a24h.api.Users.UserLoad() {
                    @Override
                    public void onLoad(final ag.a24h.api.Users item) {
                        if (activity != null) {
                            Intent intent = new Intent(getBaseContext(), ActivityManager.startActivity);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void onError(int stringResId, Message data) {
                        GlobalVar.GlobalVars().error(data, 2);
                    }
                });
            }
        });
        authDialog.show();

    }

    /**
     * Guests sign in first, and a new account subscribes without the PIN or confirm steps;
     * signed-in users go through payCanQuickPackets with the PIN check enabled.
     */
    protected void payQuickPackets (final QuickPackets quickPackets) {
        if (Users.isGuest()) {
            auth(() -> Billing.getInstance().subscribe(quickPackets, someActivityResultLauncher));
        } else {
            payCanQuickPackets(quickPackets, false);
        }
    }

    protected void payPacket (final Packet packet) {
        if (Users.isGuest()) {
            auth(() -> Billing.getInstance().subscribe(packet, someActivityResultLauncher));
            // Hides the main loader right after the sign-in dialog is shown, since no purchase
            // screen opens yet.
            action("hide_main_loader", 0);
        } else {
            // Stored before running so a RESULT_OK from the launcher repeats this subscription.
            resultRunnable = () -> Billing.getInstance().subscribe(packet, someActivityResultLauncher);
            resultRunnable.run();
        }
    }

    /**
     * Continues after sign-in from payCanSubscribe. A new account subscribes through
     * ParentControl.checkState, with both callbacks subscribing, so the purchase goes ahead either
     * way. An existing account reloads the user and relaunches the start activity with a deep link
     * to the channel or content being paid for. If the user cannot be loaded, the profile activity
     * opens instead.
     */
    protected void authStart(final String prefix, boolean isNew, final Purchase purchase) {
        if (isNew) {
                ParentControl.checkState(
                        prefix,
                        () -> Billing.getInstance().subscribe(purchase),
                        () -> Billing.getInstance().subscribe(purchase)
                );
        } else {
            ag.a24h.api.Users.self(new ag.a24h.api.Users.UserLoad() {
                @Override
                public void onLoad(final ag.a24h.api.Users item) {
                    final Intent intent = new Intent(getBaseContext(), ActivityManager.startActivity);
                    if (PayDialog.getPayObject() != null) {
                        final DataObject dialogPay = PayDialog.getPayObject();
                        Uri link = null;
                        // For a ChannelList with id 5 the link is the deeplink scheme, then ://,
                        // the package name and /channels/5; content uses /content/ instead, and
                        // other pay object types add no link.
                        if (dialogPay instanceof ChannelList)
                            link = Uri.parse(WinTools.getString(R.string.deeplink_scheme) + "://" + WinTools.getContext().getPackageName() + "/channels/" + dialogPay.getId());

                        if (dialogPay instanceof Content)
                            link = Uri.parse(WinTools.getString(R.string.deeplink_scheme) + "://" + WinTools.getContext().getPackageName() + "/content/" + dialogPay.getId());

                        if (link != null)
                            intent.setData(link);
                    }
                    // Both outcomes relaunch with the same intent and finish this activity.
                    ParentControl.checkState(
                            prefix,
                            () -> {
                                startActivity(intent);
                                finish();
                            },
                            () -> {
                                startActivity(intent);
                                finish();
                            }
                    );
                }

                @Override
                public void onError(int stringResId, Message data) {
                    Intent intent = new Intent(getBaseContext(), ActivityManager.profileActivity);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }

    /**
     * Guests must sign in before subscribing, and the sign-in result is handed to authStart with
     * the pay prefix; signed-in users subscribe at once.
     */
    protected void payCanSubscribe(final Purchase purchase) {
        if (Users.isGuest()) {
            final String prevName = Metrics.getCurrentPage();

            final AuthDialog authDialog = AuthDialog.getAuthDialog(WinTools.getActivity());

            authDialog.setPhoneTitle(WinTools.getString(R.string.settings_pay_auth_phone));
            authDialog.setPrefixPage("pay");

            authDialog.setShowGift(false); // нет подарочного сертификата

            authDialog.setOnDismissListener(dialogInterface -> {
                if (authDialog.isCancel()) {
                    Metrics.back(prevName);
                    call("pay_restore_focus", 0, null);
                } else {
                    authStart("pay", authDialog.isNew(), purchase);
                }
            });
            authDialog.show();
        } else {
            Billing.getInstance().subscribe(purchase);
        }
    }

    /**
     * Only shows the packet dialog for the given packet; no payment starts here.
     */
    protected void openPacket(Packet packet) {
        final PacketDialog dialog = new PacketDialog(this);
        dialog.setPacket(packet);
        dialog.show();
    }
}
