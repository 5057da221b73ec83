/*
 * Signs the device in and binds it to a server-side device record, keeping the record id in the
 * preference "device_id_24h". authInternal is the hub: with a stored id it asks Auth.device for a
 * token, loads the user and reports through AuthResult; with no id, authEmpty tries automatic
 * auth, and deviceCheck then finds or registers this device (deviceAdd), stores its id and
 * re-enters auth. Guest accounts come from skipRegister, which derives credentials from hardware
 * identifiers and hands them to login, which also ends in deviceCheck. Error codes 0 and 504 count
 * as transient and are retried with Handler delays, so these calls need a thread with a Looper.
 * The remaining static helpers encrypt or decrypt the device id and the HTTPTransport token with
 * the key from keyGenerator.
 */
package ag.a24h.Managers;

import ag.a24h.R;
import ag.a24h._leanback.dialog.AuthDialog;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.LoadingDialog;
import ag.a24h._leanback.dialog.SettingsDialog;
import ag.a24h._leanback.system.InitAppActivity;
import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.DeviceList;
import ag.a24h.api.platform.Configuration;
import ag.common.data.HTTPTransport;
import ag.common.tools.GlobalVar;
import ag.common.tools.Utils;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.ActivityManager;
import ag.system.CryptoUtils;
import ag.system.MemoryChecker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.UUID;

public class AuthManager extends Manager{
    private final static String TAG = AuthManager.class.getSimpleName();

    /**
     * Callback for the whole sign-in chain: true once the user is loaded after a token, false on a
     * handled failure.
     */
    public interface AuthResult {
        void result(final boolean result);
    }
    /**
     * Cleared by startAuth and by the first successful token load. It decides whether a success is
     * counted as "AutoAuth" (first) or "AuthOK" (later).
     */
    protected static boolean firstAuth = true;

    /**
     * Only sent as the value of metric events here; nothing in this class changes it.
     */
    static int init_count = 0;

    /**
     * Signs in with credentials; on a token it goes on to deviceCheck. 403 and 400 turn guest
     * access off unless the test_guest flag is set, then fire "start_auth". Other hard errors just
     * report false.
     */
    public static void login(final String login, final String password, final AuthManager.AuthResult authResult){
        Auth.login(login, password, new Auth.accessToken() {
            @Override
            public void onError(int error, Message message) {
                if (error != 0 && error != 504){
                    Log.i(TAG, "login:" + login);

                    if (error == 403 || error == 400) {
                        if (!WinTools.getContext().getResources().getBoolean(R.bool.test_guest)) {
                            Users.setGlobalAllowGuest(false);
                        }
                        GlobalVar.GlobalVars().action("start_auth", 0);

                    }
                    if (authResult != null) authResult.result( false);
                } else {
                    // Codes 0 and 504 retry the same login after 100 ms with no attempt limit, and
                    // authResult is not called until a later attempt settles.
                    new Handler().postDelayed(() -> login(login, password, authResult),100);
                }
                // Runs for every error, including the transient ones that are being retried.
                GlobalVar.GlobalVars().error(message, 4);
            }

            @Override
            public void onLoad(Auth.Token token) {
                deviceCheck( authResult);
            }
        } );
    }

    /**
     * Shortcut with mustSkip false and no login prefix, so it only proceeds when guests are
     * allowed.
     */
    public static void skipRegister(boolean auto_skip, final AuthManager.AuthResult result) {
        skipRegister(auto_skip, false, "", result);
    }

    /**
     * Creates a guest account whose credentials depend only on the device, so repeated calls on
     * one device produce the same login and password.
     */
    public static void skipRegister(final boolean auto_skip, final boolean mustSkip, final String authStart, final AuthManager.AuthResult authResult) {
        Log.i(TAG, "skipRegister isAllowGuest:" + Users.isAllowGuest());
        if (Users.isAllowGuest() || mustSkip) {
            final String user_data = Vendor.getModel() + Vendor.getSerials();
            Log.i(TAG, "user_data: " + user_data);
            // nameUUIDFromBytes is deterministic (name-based UUID), so the login is authStart
            // followed by a 36-character UUID string; with an empty authStart it is just the UUID.
            final String login = authStart + UUID.nameUUIDFromBytes(user_data.getBytes( Charset.defaultCharset() )).toString();

            Log.i(TAG, "UUID: " + login);
            // The password is the MD5 of brand plus serials, cut to its first 30 characters.
            final String password = Utils.md5(Vendor.getBrand() + Vendor.getSerials()).substring(0, 30);
            Users.create(login, password, new Users.UserLoad() {
                @Override
                public void onLoad(Users users) {
                    Metrics.eventGlobal(auto_skip ? "auto_skip_register" : "skip_register");
                    login(login, password, authResult);
                }

                @Override
                public void onError(int error, Message message) {
                    // A failed create still tries to log in with the same credentials. Both the
                    // error event and the plain skip event are recorded.
                    Metrics.eventGlobal(auto_skip ? "auto_skip_register_error" : "skip_register_error");
                    Metrics.eventGlobal(auto_skip ? "auto_skip_register" : "skip_register");
                    login(login, password, result -> {
                                String auth = WinTools.getContext().getString(R.string.auth_key);
                                // Whatever login reports, a non-empty auth_key resource that
                                // differs from the current prefix restarts the flow once with that
                                // prefix. The repeat passes auth_key as authStart, so the equality
                                // check stops a second repeat.
                                if (!auth.isEmpty() && !auth.equals(authStart)) {
                                    skipRegister(auto_skip, mustSkip, auth, authResult);
                                } else if (authResult != null) authResult.result(result);
                            }
                    );
                }
            });
        } else {
            // Guests not allowed and skipping not forced: control goes to the "start_auth" action,
            // and authResult is never called on this path.
            GlobalVar.GlobalVars().action("start_auth", 0);
        }
    }

    /**
     * Falls back to the manual entry screen ("startEnter") and reports false at once.
     */
    public static void startAuth(AuthResult result) {
        firstAuth = false;
        Metrics.event("NoAuth", init_count);

        GlobalVar.GlobalVars().action("startEnter", 0, null);

        if (result != null) result.result(false);
    }

    /**
     * Registers Device.getUniqueID on the server and stores the returned id. The following auth
     * call therefore takes the stored-id branch of authInternal.
     */
    public static void deviceAdd( final AuthResult authResult) {
        Device.add(Device.getUniqueID(), new Device.loadDevice() {
            @Override
            public void onError(int error, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
                if (authResult != null) authResult.result( false);
            }

            @Override
            public void onLoad(Device device) {
                Metrics.eventGlobal("add_device");
                Log.i(TAG, "device_id_24h:" + device.id);
                GlobalVar.GlobalVars().setPrefStr("device_id_24h", device.id);
                auth( authResult);
            }
        });
    }

    public static void auth() {
        auth(null);
    }

    /**
     * Shows the sign-in dialog over the current activity; if getAuthDialog returns null, nothing
     * is shown and neither runnable runs. The metrics page is captured first so Metrics.back can
     * restore it when the dialog closes.
     */
    public static void guestAuth(String prefix, Runnable process, Runnable close) {
        String page = Metrics.getCurrentPage();
        AuthDialog auth = AuthDialog.getAuthDialog(WinTools.getActivity());
        if (auth != null) {
            auth.setPhoneTitle(WinTools.getString(R.string.guest_auth_phone));
            auth.setPrefixPage(prefix);
            auth.setOnDismissListener((DialogInterface dialog) -> {
                Log.i(TAG, "isCancel: " + auth.isCancel());
                if (auth.isCancel()) {
                    close.run();
                    Metrics.back(page);
                } else {
                    // Both outcomes of the parental-control check do the same thing: restore the
                    // page and call enter.
                    ParentControl.checkState(prefix, () -> {
                                Metrics.back(page);
                                enter(auth.isNew(), process);
                            },
                            () -> {
                                Metrics.back(page);
                                enter(auth.isNew(), process);
                            });
                }
            });
            auth.show();
        }
    }

    /**
     * A new account runs process directly. An existing one reloads the user behind the main loader
     * and restarts into the profile screen with Profiles.current cleared. The loader is hidden on
     * both success and error.
     */
    public static void enter(boolean aNew, Runnable process) {
        SettingsDialog.setIsShow(false);
        if (aNew){
            process.run();
        } else {

            GlobalVar.GlobalVars().action("show_main_loader", 0);
            Metrics.initState();
            Users.self(new Users.UserLoad() {
                @Override
                public void onLoad(Users users) {
                    Profiles.current = null;
                    Activity activity = WinTools.CurrentActivity();
                    if (activity != null) {
                        // The current activity is finished right after the start, so Back does not
                        // return to it.
                        activity.startActivity(new Intent(activity, ActivityManager.profileActivity));
                        activity.finish();

                    }
                    GlobalVar.GlobalVars().action("hide_main_loader", 0);
                }

                @Override
                public void onError(int error, Message message) {
                    GlobalVar.GlobalVars().error(message, 2);
                    GlobalVar.GlobalVars().action("hide_main_loader", 0);
                }
            });
        }
    }


    /**
     * Every caller keeps only the first 32 characters of this string before using it as the
     * CryptoUtils key, so characters beyond 32 have no effect.
     */
    protected static String keyGenerator() {
        String key =  "REPLACE_WITH_32_CHARACTER_SECRET";
        return key;
    }

    /**
     * Inverse of setAuthKey: returns the stored device id encrypted, or an empty string when no id
     * is stored.
     */
    public static String getAuthKey() {
        String deviceId = GlobalVar.GlobalVars().getPrefStr("device_id_24h", "");
        if (!deviceId.isEmpty()) {
            String uniq = keyGenerator();
            if (uniq.length() > 32) uniq = uniq.substring(0,32);

            final String auth = CryptoUtils.encrypt(deviceId, uniq);
            return auth;

        } else {
            Log.i(TAG, "device_id_24h is Empty");
        }
        return "";
    }

    /**
     * An empty secret returns an empty string without calling decrypt.
     */
    public static String getDecryptSecret(String secret) {
        if (secret.isEmpty()) return "";
        String uniq = keyGenerator();
        if (uniq.length() > 32) uniq = uniq.substring(0,32);

        String secret_decrypt = CryptoUtils.decrypt(secret, uniq);
        return secret_decrypt;
    }

    /**
     * Encrypts "<deviceId>&<token>". With no stored id the text starts with "&", and a null token
     * is appended as the text "null" by string concatenation.
     */
    public static String getAuthSecret() {
        String auth_token = HTTPTransport.getToken();

        String uniq = keyGenerator();
        if (uniq.length() > 32) uniq = uniq.substring(0,32);

        final String code = GlobalVar.GlobalVars().getPrefStr("device_id_24h", "") + "&" + auth_token;
        final String auth = CryptoUtils.encrypt(code, uniq);

        return auth;
    }

    /**
     * Inverse of getAuthToken: decrypts the value and installs it as the transport token for later
     * requests.
     */
    public static void setAuthToken(String authToken) {
        String uniq = keyGenerator();
        if (uniq.length() > 32) uniq = uniq.substring(0, 32);

        final String access_token = CryptoUtils.decrypt(authToken, uniq);
        HTTPTransport.setToken(access_token);
    }


    /**
     * Returns an empty string when there is no token, so callers never get an encryption of null
     * or empty.
     */
    public static String getAuthToken() {
        String uniq = keyGenerator();
        if (uniq.length() > 32) uniq = uniq.substring(0,32);

        final String auth_token = HTTPTransport.getToken();
        if (auth_token != null && !auth_token.isEmpty()) {
            final String access_token = CryptoUtils.encrypt(auth_token, uniq);

            return access_token;
        } else {
            return "";
        }
    }

    /**
     * Non-forcing form: has an effect only while no device id is stored.
     */
    public static void setAuthKey(String key) {
        setAuthKey(key, false);
    }

    public static void setAuthKey(String key, boolean force) {
        String deviceId = GlobalVar.GlobalVars().getPrefStr("device_id_24h", "");
        // Every space becomes '+' before decrypting, so a key whose plus signs arrived as spaces
        // still decrypts.
        key = key.replaceAll(" ", "+");
        // An id that is already stored is kept unless force is set.
        if (deviceId.isEmpty() || force) {
            String uniq = keyGenerator();
            if (uniq.length() > 32) uniq = uniq.substring(0,32);

            String id_d =  CryptoUtils.decrypt(key, uniq);
            Log.i(TAG, "deviceId: " + id_d);
            GlobalVar.GlobalVars().setPrefStr("device_id_24h", id_d);
        }
    }


    public static void auth( final AuthResult authResult) {
        authInternal( authResult);
    }

    /**
     * Tries deep-link auth from the activity's intent first. On success with no callback it fires
     * "check_update" with 0 when the timezone can be chosen and 1 otherwise. On failure it falls
     * back to the normal flow.
     */
    public static void authDepth(InitAppActivity activity, final AuthResult authResult) {
        DeepLinkManger.auth(activity.getIntent(), result -> {
            if (result) {
                if (authResult == null) {
                    GlobalVar.GlobalVars().action("check_update", Configuration.canChooseTimezone() ? 0 : 1);
                } else {
                    authResult.result(true);
                }
            } else {
                authInternal(authResult);
            }
        });
    }


    /**
     * Runs when no device id is stored. Auto mode (the auto_auth_only resource plus network
     * support) shows a loading dialog whose actions do nothing.
     */
    public static void authEmpty(final AuthResult authResult) {
        boolean auto = WinTools.getContext().getResources().getBoolean(R.bool.auto_auth_only) && Users.Network.isAutoAuth();
        LoadingDialog dialog = auto ? BaseDialog.loading(WinTools.getString(R.string.auth_auto_load),
                WinTools.getString(R.string.auth_auto_load_description),
                new BaseDialog.ConfirmMoreAction() {
                    @Override
                    public void onAccept() {}

                    @Override
                    public void onCancel() {}

                    @Override
                    public void onMore() {}
                })
                : null;
        if (dialog != null) dialog.show();

        Auth.autoAuth(new Auth.accessToken() {
            @Override
            public void onError(int error, Message message) {
                // Only auto mode with an error other than -100 gets the error dialog. Accept
                // restarts auth after 10 ms; cancel exits after 100 ms.
                if (error != -100 && auto) {
                    if (dialog != null) dialog.dismiss();
                        BaseDialog.confirmErrorVertical(
                                WinTools.getString(R.string.auth_error_title),
                                WinTools.getContext().getString(R.string.auth_error_unknown,
                                        Users.Network.support().replace((" "),"\u00A0")),

                                WinTools.getString(R.string.auth_error_continue),
                                WinTools.getString(R.string.exit_application),
                                new BaseDialog.ConfirmAction() {
                                    @Override public void onAccept() {new Handler().postDelayed(()->{
                                        auth( authResult);
                                    }, 10);}
                                    @Override public void onCancel() {new Handler().postDelayed(WinTools::exitApp, 100); }
                                }).show();
                } else {
                    // Code -100, or any error outside auto mode, goes to the manual entry screen.
                    startAuth(authResult);
                }
            }

            @Override
            public void onLoad(Auth.Token token) {
                // A missing token or access token counts as a failure; otherwise the device is
                // matched or registered.
                if (token == null || token.access_token == null) {
                    startAuth(authResult);
                } else {
                    deviceCheck( authResult);
                }
            }
        } );
    }

    /**
     * The device id acts as the credential. 401 clears it and opens entry. 403 also turns guest
     * access off. Other hard errors show "ShowEnter" and keep the id.
     */
    public static void authInternal( final AuthResult authResult) {
        MemoryChecker.memory("auth");
        String deviceId = GlobalVar.GlobalVars().getPrefStr("device_id_24h", "");
        Log.i(TAG, "device_id: " + deviceId);
        if (deviceId.isEmpty()) {
            authEmpty(authResult);
        } else {

            Log.i(TAG, "device_id_24h:" + deviceId);
            Auth.device(deviceId, new Auth.accessToken() {
                @Override
                public void onError(int error, Message message) {
                    // Recorded even for transient errors that are retried.
                    Metrics.event("AuthFail", init_count);

                    Log.i(TAG, "onError: " + error);
                    if (error != 0 && error != 504) {
                        GlobalVar.GlobalVars().action("hide_splash", 0);
                        switch (error) {
                            case 401:
                                GlobalVar.GlobalVars().setPrefStr("device_id_24h", "");
                                GlobalVar.GlobalVars().action("startEnter", 0, null);
                                break;
                            case 403:
                                Users.setGlobalAllowGuest(false);
                                GlobalVar.GlobalVars().setPrefStr("device_id_24h", "");

                                GlobalVar.GlobalVars().action("startEnter", 0, null);
                                break;
                            default:
                                GlobalVar.GlobalVars().action("ShowEnter", 0);
                                if (authResult != null) authResult.result(false);
                                // Returns early so the shared false report after the switch is not
                                // sent a second time.
                                return;
                        }
                        if (authResult != null) authResult.result( false);
                    } else {
                        // Codes 0 and 504 restart the whole auth after 1 s, with no retry limit.
                        new Handler().postDelayed(()  -> auth( authResult), 1000);
                    }
                }

                @Override
                public void onLoad(Auth.Token token) {
                    if (firstAuth) {
                        Metrics.event("AutoAuth", init_count);

                    } else {
                        Metrics.event("AuthOK", init_count);
                    }
                    // Cleared here so that later successes are counted as "AuthOK".
                    firstAuth = false;
                    Device.device = token.device;
                    Log.i(TAG, "onLoad: ok");
                    // reload takes no callback, so the code goes straight on to Users.self.
                    if (Device.device.parentalSettings == null)
                        Device.device.reload();

                    Users.self(new Users.UserLoad() {
                        @Override
                        public void onLoad(Users users) {
                            Log.i(TAG, "authResult: " + authResult);

                            if (authResult != null) authResult.result(true);
                        }

                        @Override
                        public void onError(int error, Message message) {
                            GlobalVar.GlobalVars().action("hide_splash", 0);

                            Log.i(TAG, "code:" + error
                                    + " error:" + message);

                            // Only 504 from the user load restarts auth after 1 s; any other code
                            // reports false.
                            if (error == 504) {
                                final Handler handler = new Handler();
                                handler.postDelayed(() -> {
                                    auth( authResult);
                                }, 1000);
                            } else if (authResult != null) {
                                authResult.result( false);
                            }
                        }
                    });

                }
            });
        }
    }

    /**
     * Looks for a server device whose serial equals Device.getUniqueID. If found, its id is stored
     * and auth re-runs; otherwise the device is registered.
     */
    public static void deviceCheck(AuthResult authResult) {
        final String device_serials  = Device.getUniqueID();
            Device.list(new DeviceList.loadDevices() {
                @Override
                public void onError(int error, Message message) {
                    GlobalVar.GlobalVars().error(message, 2);
                    if (authResult != null) authResult.result( false);
                }

                @Override
                public void onLoad(final DeviceList[] arr) {
                    if (arr != null) {
                        for (final DeviceList dev : arr) {
                            Log.i(TAG, "device:" + dev.serial + " device_serials:" + device_serials);
                            // Entries with a null serial are skipped. The first match wins, and
                            // the return keeps deviceAdd from also running.
                            if (dev.serial != null && dev.serial.equals(device_serials)) {
                                GlobalVar.GlobalVars().setPrefStr("device_id_24h", dev.id);
                                auth(authResult);
                                Log.i(TAG, "device:" + dev.serial + " device_serials:" + device_serials + " exist");

                                return;
                            }
                        }
                    }
                    // Reached when the list is null, empty or has no match.
                    deviceAdd(authResult);

                }
            });

    }

}
