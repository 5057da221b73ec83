/*
 * Keeps the current access token in one static field and passes it on to the HTTP transport and
 * metrics whenever it changes. Most entry points post to the server and, on success, parse the
 * JSON reply with Gson into a Token. They store it through setToken and then report to an
 * accessToken callback. Those entry points are automatic auth from build and hardware data, phone
 * plus one-time code, login plus password, and auth by device id. The device-id reply may also
 * come in a second shape (Token2), whose fields are copied into a Token. The other device overload
 * skips the server auth call and builds the Token locally from an access token it already has.
 * loginAll uses the static authType to choose between password login and the code path.
 */
package ag.a24h.api;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.models.DeviceList;
import ag.advertising.unique.AdFoxUnique;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class Auth extends DataObject {
    protected static final String TAG = Auth.class.getSimpleName();
    /**
     * Shared current token read by isAuth, updateSettings and both getters; null means signed out.
     */
    private static Token token;

    public static AuthType getAuthType() {
        return authType;
    }

    public static void setAuthType(AuthType authType) {
        Auth.authType = authType;
    }

    /**
     * Default is phone, so loginAll sends the second argument as a one-time code until
     * setAuthType(login) is called.
     */
    static private AuthType authType = AuthType.phone;

    /**
     * Error codes seen by the callback: -100 when auto auth is off, -1 when the reply is not valid
     * JSON for Token, 0 when a RuntimeException is thrown while building or posting. The callback
     * may be null.
     */
    public static void autoAuth(final accessToken callback) {
        if ( Users.Network.isAutoAuth() ) {
            try {
                AutoAuth autoAuth = new AutoAuth();

                autoAuth.manufacturer = Build.MANUFACTURER;
                autoAuth.model = Build.MODEL;
                // BASE_OS only exists from API 23, so os stays null on older devices.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    autoAuth.os = Build.VERSION.BASE_OS;
                autoAuth.firmware = Build.PRODUCT;
                autoAuth.serial = Device.getAndroidDeviceID();
                autoAuth.mac = Device.getMac();

                // Posts the device description to the provider's autoAuth target, with a timeout
                // read from resources.
                DataSource.post(Users.network.provider.autoAuth, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String responseBody) {
                        try {
                            Token token = new Gson().fromJson(responseBody, Token.class);
                            // The token is stored before the callback runs, so the callback and
                            // any request it starts already carry the new token.
                            setToken(token);
                            if (callback != null) callback.onLoad(token);
                        } catch (JsonSyntaxException e) {
                            if (callback != null)
                                callback.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }

                    @Override
                    public void onError(int code, Message message) {
                        if (callback != null) callback.onError(code, message);
                    }
                }, autoAuth, false,
                        WinTools.getContext().getResources().getInteger(R.integer.auto_auth_timeout));
            } catch (RuntimeException e) {
                e.printStackTrace();
                // Any RuntimeException thrown synchronously here, including one from reading the
                // provider or resources, is turned into error code 0.
                if (callback != null)
                    callback.onError(0, new Message(new Message.Error(e.getMessage())));
            }
        }else{
            // Reported synchronously, with an empty error text.
            if (callback != null)
                callback.onError(-100, new Message(new Message.Error("")));
        }
    }

    /**
     * Needs no auth request: it loads the device with the given access token and builds the Token
     * locally. It then saves deviceId under device_id_24h. The callback is called without a null
     * check, so it must be non-null.
     */
    public static void device(String deviceId, final String access_token, final accessToken callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", access_token);
        Device.load(deviceId, params, new Device.loadDevice() {
            @Override
            public void onLoad(Device result) {
                // The static Device.device and the token's device point to the same loaded object.
                Device.device = result;
                Token tok = new Token();
                tok.access_token = access_token;
                tok.device = Device.device;
                // Uses setCurrentToken rather than setToken, so the "token" preference is not
                // written on this path.
                Auth.setCurrentToken(tok);

                HTTPTransport.setToken(access_token);
                GlobalVar.GlobalVars().setPrefStr("device_id_24h", deviceId);

                callback.onLoad(tok);
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "device - error");
                callback.onError(code, message);
            }
        });
    }

    public static Token getToken() {
        return token;
    }

    /**
     * A token with a null access_token is still stored in the field, but the transport is cleared
     * and "clear_token" is logged. isAuth then returns false.
     */
    public static void setCurrentToken(Token token) {
        Auth.token = token;
        if (token == null || token.access_token == null) {
            HTTPTransport.setToken(null);
            Metrics.eventGlobal("clear_token");
        } else {
            HTTPTransport.setToken(token.access_token);
            Metrics.eventGlobal("token", token.access_token);
        }
    }

    public static Token getCurrentToken() {
        return token;
    }

    /**
     * True only for a non-null token with a non-empty access_token; an access_token of "" gives
     * false.
     */
    public static boolean isAuth() {
        if ( token == null )
            return false;
        if (token.access_token == null )
            return false;
        return !token.access_token.isEmpty();
    }

    /**
     * Posts the phone to the otps path and passes the raw reply to the caller's loader; token
     * state is not touched.
     */
    public static void otps(String phone, ResponseObject.LoaderAll callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phone);
        DataSource.post(new String[]{"otps"}, callback, params);
    }

    /**
     * Posts phone and code to auth/otp. loaderAll is called without a null check on success and on
     * server error, so it must be non-null.
     */
    public static void token(String phone, String token, final accessToken loaderAll) {
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("token", token);

        DataSource.post(new String[]{"auth", "otp"},
                new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String responseBody) {
                        try {
                            Token token = new Gson().fromJson(responseBody, Token.class);
                            setToken(token);
                            loaderAll.onLoad(token);
                        } catch (JsonSyntaxException e) {
                            if (loaderAll != null)
                                loaderAll.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }

                    @Override
                    public void onError(int code, Message message) {
                        loaderAll.onError(code, message);
                    }
                }, params);
    }

    /**
     * Drops the first phone_start_value characters of the phone. For example, with a value of 2,
     * "+79991234567" becomes "9991234567". A phone shorter than that value makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public static void loginAll(String phone, String pass, final accessToken loaderAll){
        String login = phone.substring(WinTools.getContext().getResources().getInteger(R.integer.phone_start_value));

        if (getAuthType() == AuthType.login) {
            login(login, pass, loaderAll);
        } else {
            token(login, pass, loaderAll);
        }
    }

    /**
     * The login sent is the app_pref template with "{prv}" replaced by the provider id, or removed
     * when there is no provider, and the given login appended. For example, template "p{prv}_",
     * provider 5 and login "123" give "p5_123".
     */
    public static void login(String login, String password, final accessToken loaderAll) {
        HashMap<String, String> params = new HashMap<>();
        String _login = WinTools.getContext().getString(R.string.app_pref);
        if ( Users.network.provider != null )
            _login = _login.replace("{prv}", String.valueOf(Users.network.provider.id));
        else
            _login = _login.replace("{prv}", "");
        _login += login;

        params.put("login", _login);
        params.put("password", password);

        DataSource.post(new String[]{"auth", "login"},
                new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String responseBody) {
                        try {
                            Token token = new Gson().fromJson(responseBody, Token.class);
                            setToken(token);
                            loaderAll.onLoad(token);
                        } catch (JsonSyntaxException | IllegalStateException e) {
                            if (loaderAll != null)
                                loaderAll.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }

                    @Override
                    public void onError(int code, Message message) {
                        loaderAll.onError(code, message);
                    }
                }, params);
    }

    /**
     * Authenticates by device id through auth/device. On success the order is: store the token,
     * call the callback, notify the application of the device, update the device, then run the ad
     * setup if the ad_prepare flag is set.
     */
    public static void device(String deviceId, final accessToken callback) {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("device_id", deviceId);

            DataSource.post(new String[]{"auth", "device"},
                    new ResponseObject.LoaderAll() {
                        @Override
                        public void onLoad(String responseBody) {
                            Log.i(TAG, "device: response received");
                            Gson gson = new Gson();
                            Token token1;
                            try {
                                token1 = gson.fromJson(responseBody, Token.class);
                            }catch (JsonSyntaxException | IllegalArgumentException e1){
                                // fall back to the alternative response format
                                token1 = null;
                                try {
                                    // Token2 has a DeviceList device and a boxed expires, so each
                                    // field is copied into a fresh Token and Device.
                                    Token2 token2 = gson.fromJson(responseBody, Token2.class);
                                    token1 = new Token();
                                    token1.access_token = token2.access_token;
                                    // When expires is absent, the long field keeps its default of
                                    // 0.
                                    if (token2.expires != null)
                                        token1.expires = token2.expires;
                                    if (token2.device != null) {
                                    token1.device = new Device();
                                    token1.device.id = token2.device.id;
                                    token1.device.deviceType = token2.device.deviceType;
                                    token1.device.name = token2.device.name;
                                    token1.device.model = token2.device.model;
                                    token1.device.createdAt = token2.device.createdAt;
                                    token1.device.loginAt = token2.device.loginAt;
                                    token1.device.version = token2.device.version;
                                    token1.device.deviceType = token2.device.deviceType;
                                    token1.device.vendor = token2.device.vendor;
                                    token1.device.serial = token2.device.serial;
                                    token1.device.profile = token2.device.profile;
                                    token1.device.update(true, null);
                                    }

                                } catch (JsonSyntaxException e2) {
                                    // When the second parse also fails and there is a callback,
                                    // the error is reported and the current token is left
                                    // unchanged. With no callback, token1 is still null and
                                    // setToken below signs out.
                                    if (callback != null) {
                                        callback.onError(-1, new Message(new Message.Error(e2.getMessage())));
                                        return;
                                    }
                                }
                            }

                            // Reached with token1 set or null. A null token clears the transport
                            // and stores "" as the saved token.
                            setToken(token1);
                            if (callback != null) callback.onLoad(token1);
                            // The application hook runs only when an application instance exists,
                            // and only after the callback has seen the token.
                            if (token1 != null && token1.device != null) {
                                if( a24hApplication.getSelf() != null )
                                    a24hApplication.getSelf().newDevice(token1.device);
                                token1.device.update(false, null);
                            }
                            if( WinTools.getContext().getResources().getBoolean(R.bool.ad_prepare) )
                                AdFoxUnique.adInit();
                        }

                        @Override
                        public void onError(int code, Message message) {
                            // A failed device auth always signs out before the callback, which is
                            // called without a null check here.
                            setToken(null);
                            callback.onError(code, message);
                        }
                    }, params);
        }catch (IllegalStateException e){
            e.printStackTrace();
            if (callback != null)
                callback.onError(-1, new Message(new Message.Error(e.getMessage())));
        }
    }

    /**
     * Does what setCurrentToken does and also persists the access token under the "token"
     * preference, or "" for a null token.
     */
    public static void setToken(Token access_token) {
        Auth.setCurrentToken(access_token);
        HTTPTransport.setToken(access_token == null ? null : access_token.access_token);
        GlobalVar.GlobalVars().setPrefStr("token", access_token == null ? "" : access_token.access_token);
    }

    public static void updateSettings() {
        // Does nothing when there is no token or the token has no device.
        if (token == null || token.device == null)
            return;
        token.device.updateSettingsSave(null);
    }

    /**
     * Success gets a parsed Token; failures use the onError inherited from the parent interface.
     */
    public interface accessToken extends ResponseObject.LoaderResult {
        void onLoad(Token token);
    }

    public enum AuthType {
        phone,
        login,
    }

    /**
     * Fields map one-to-one to the JSON keys of the auth replies.
     */
    public static class Token extends DataObject {
        @SerializedName("device")
        public Device device;
        @SerializedName("access_token")
        public String access_token;
        @SerializedName("was_anon")
        public boolean was_anon;
        @SerializedName("expires")
        public long expires;

        @Override
        public String toString() {
            return "access_token="+access_token;
        }
    }

    /**
     * Alternative reply shape used only by device(deviceId, callback). Boxing expires lets the
     * copy code tell an absent value from 0.
     */
    static class Token2 extends DataObject {
        @SerializedName("device")
        DeviceList device;
        @SerializedName("access_token")
        String access_token;
        @SerializedName("expires")
        Integer expires;
    }

    /**
     * Request body for autoAuth, serialized under the annotated keys. getId returns a constant 0
     * because the object is never stored.
     */
    static class AutoAuth extends JObject {
        @SerializedName("manufacturer")
        String manufacturer;
        @SerializedName("model")
        String model;
        @SerializedName("firmware")
        String firmware;
        @SerializedName("os")
        String os;
        @SerializedName("serial")
        String serial;
        @SerializedName("mac")
        String mac;

        @Override
        public long getId() {
            return 0;
        }
    }

}
