/*
 * Keeps this device's record in sync with the server at users/self/devices/{id}, using Gson for
 * the JSON and DataSource for patch, post and get calls. The static field device holds the current
 * record, and most server callbacks here replace it. Startup goes deviceCheck → useDevice →
 * AuthManager; when no stored device matches the serial, or authorisation fails, it goes deviceAdd
 * → add. Settings move both ways: updateSettings copies local preferences and stream state into
 * the settings object before a save, and restoreSettings copies server values back into local
 * state. update decides whether the descriptive fields must be re-sent, then saves settings and
 * reloads the record.
 */
package ag.a24h.api;

import ag.a24h.DeviceActivity;
import ag.a24h.Managers.AuthManager;
import ag.a24h.R;
import ag.a24h.api.models.DeviceList;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.settings.DisplayFormat;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.platform.Configuration;
import ag.a24h.system.BillingWrapper;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.InstallReferrer;
import ag.common.tools.StringFunction;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;
import ag.common.wrapper.SberWrapper;
import ag.counters.Metrics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.jaredrummler.android.device.DeviceName;

import java.io.IOException;
import java.io.Serializable;
import java.net.NetworkInterface;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.evlatix.common.binderhelper.BinderHelperFactory2Impl;
import ru.evlatix.common.coroutines.CoroutineDispatchers;
import ru.evlatix.services.published.deviceinfo.PublicDeviceInfoFactory;
import ru.evlatix.services.published.deviceinfo.PublicDeviceInfoManager;
import ru.evlatix.services.published.deviceinfo.entities.PublicDeviceInfo;

/**
 * Adds the settings, interfaces and notification sections to the DeviceList fields; the load, add,
 * setProfile, setAction and updateSettingsSave callbacks store their parsed result in the static
 * device.
 */
public class Device extends DeviceList {
    private static final String TAG = "Device";
    /**
     * Current record shared across the app; add sets it to null on a 400 error, so readers must
     * handle null.
     */
    public static Device device = null;

    /**
     * Interfaces as stored on the server; update forces a send of the device fields when this is
     * null or empty.
     */
    @SerializedName("interfaces")
    public Interface[] interfaces;

    /**
     * Callback with the device record (the callers take a Device, not DeviceList's loadDevice).
     */
    public interface loadDevice extends ResponseObject.LoaderResult {
        /**
         * Gets the shared record after parsing; if parsing failed it can be the earlier record or
         * null.
         */
        void onLoad(Device device);
    }

    /**
     * Can be null after parsing; getSettings and updateSettings create it when needed.
     */
    @SerializedName("settings")
    private Settings settings;

    @SerializedName("notification")
    private Notification notification;

    /**
     * Sent under "settings" by updateSettingsSave; tvOnly, streamType and streamAspect mirror the
     * onlyTV preference, Stream and DisplayFormat.
     */
    public static class Settings extends DataObject {
        static class StreamType extends DataObject {
            @SerializedName("value")
            String value;

            /**
             * Default list sent next to value; Gson replaces it when the JSON has its own accept
             * array.
             */
            @SerializedName("accept")
            public String[] accept = {"hls", "local_low", "local"};
        }

        static class StreamAspect extends DataObject {
            @SerializedName("value")
            String value;

            @SerializedName("accept")
            public String[] accept = {"original", "zoom", "wide", "letterbox"};
        }

        @SerializedName("tvOnly")
        public Boolean tvOnly;

        @SerializedName("streamType")
        StreamType streamType;

        @SerializedName("streamAspect")
        StreamAspect streamAspect;

        /**
         * Filled once from getUniqueID by updateSettings and never overwritten there.
         */
        @SerializedName("unique_id")
        public String uniqueID;

        @SerializedName("parentalControl")
        public Boolean parentalControl;

        @SerializedName("sleepTimer")
        public Integer sleepTimer;

        /**
         * Zero means unset; updateSettings fills it once from the R.integer.ver resource.
         */
        @SerializedName("startVersion")
        public int startVersion;

        /**
         * Written by referrerUrl; update calls InstallReferrer.checkInstallReferrer while this is
         * null.
         */
        @SerializedName("referrer_url")
        public String referrer_url;
    }

    static class DeviceInterface extends DataObject {
        @SerializedName("interfaces")
        Interface[] interfaces;
    }

    /**
     * One network interface: id is its position in enumeration order as text, and mac is
     * colon-separated uppercase hex.
     */
    public static class Interface extends DataObject {
        @SerializedName("id")
        String id;

        @SerializedName("mac")
        String mac;

        public String getMac() {
            return mac;
        }

        @SerializedName("name")
        String name;
    }

    /**
     * Push-token payload; getNotification always sets notificationType to "android_stb".
     */
    static class Notification extends DataObject {
        @SerializedName("token")
        String token;

        @SerializedName("notification_type")
        String notificationType;
    }

    static class DeviceNotification extends DataObject {
        @SerializedName("notification")
        public Notification notification;
    }


    /**
     * Builds the label from the current record's name and the OS release: name "Hall" on release
     * "11" gives "Hall (Android 11)", and with no current record it gives " (Android 11)".
     */
    public static String getName() {
        StringBuilder sb = new StringBuilder();
        if (Device.device != null) {
            sb.append(Device.device.name);
        }
        sb.append(" (Android ").append(Build.VERSION.RELEASE).append(")");
        String name = sb.toString();
        Log.i(TAG, "name: " + name);
        return name;
    }

    /**
     * Creates an empty Settings when none exists, so callers never get null; it does not fill in
     * local values, which updateSettings does.
     */
    public Settings getSettings() {
        if (settings == null) {
            settings = new Settings();
        }
        return settings;
    }

    /**
     * Reads the static Device.device, not this instance; it copies profile.id into profile_id when
     * present, then returns Profiles.getProfile for that id, or null when there is no id.
     */
    public Profiles currentProfile() {
        if ((Device.device.profile != null) && (Device.device.profile.id != null)) Device.device.profile_id = Device.device.profile.id;
        return Device.device.profile_id == null ? null: Profiles.getProfile(Device.device.profile_id);
    }

    @SuppressLint("MissingPermission")
    public static String getAndroidDeviceID() {
        String device_serials = null;
        try {
            String androidSerial = Vendor.getAndroidSerial();
            if (TextUtils.isEmpty(androidSerial) || ("9774d56d682e549c".equals(androidSerial))) {
                TelephonyManager telephonyManager = (TelephonyManager) WinTools.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                String deviceId = telephonyManager.getDeviceId();
                if (deviceId != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        device_serials = java.util.UUID.nameUUIDFromBytes(deviceId.getBytes(StandardCharsets.UTF_8)).toString();
                    else
                        device_serials = java.util.UUID.nameUUIDFromBytes(deviceId.getBytes()).toString();
                }
            } else {
                device_serials = androidSerial;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (device_serials != null) return device_serials;
        return java.util.UUID.randomUUID().toString();
    }

    public static String getAdvertisingID() {
        // Returns the all-zero UUID for the vendor case, when ad tracking is limited, or when the
        // lookup throws one of the caught types.
        if (Vendor.isSberValue()) return "00000000-0000-0000-0000-000000000000";
        AdvertisingIdClient.Info adInfo = null;
        try {
            // The Play services call blocks, so update runs this method on its own thread.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(WinTools.getContext().getApplicationContext());
            if (adInfo.isLimitAdTrackingEnabled()) return "00000000-0000-0000-0000-000000000000";
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | SecurityException | IllegalAccessError | IllegalStateException | NoSuchMethodError | NoSuchFieldError | IllegalCharsetNameException | StackOverflowError | NoClassDefFoundError | AbstractMethodError | ExceptionInInitializerError e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IncompatibleClassChangeError e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (adInfo == null) return "00000000-0000-0000-0000-000000000000";
        return adInfo.getId();
    }

    /**
     * Keeps each interface's MAC whenever stringCompare ranks the current pick below it, so the
     * winner of those comparisons is returned; with no interfaces it returns the empty string.
     */
    public static String getMac() {
        String mac = "";
        Interface[] interfaces = getInterfaces();
        if (interfaces != null) {
            for (Interface face : interfaces) {
                String s = face.getMac();
                if (StringFunction.stringCompare(mac, s) < 0)
                    mac = s;
            }
        }
        return mac;
    }

    /**
     * Joins the parts with underscores: brand b, model m, serials s and v, and MAC
     * 0A:1B:2C:3D:4E:5F give "b_m_s_v_0A:1B:2C:3D:4E:5F". deviceCheck and update use this as the
     * server serial, so changing the format stops existing records from matching and leads to a
     * new add.
     */
    public static String getUniqueID() {
        String serial = Vendor.getBrand() + "_" + Vendor.getModel();
        serial += "_" + Vendor.getAndroidSerial();
        serial += "_" + Vendor.getVendorSerial();
        serial += "_" + getMac();

        return serial;
    }

    /**
     * Refreshes settings from local state first so the save sends current values, and saves only
     * when the URL changed.
     */
    public void referrerUrl(String referrer_url) {
        updateSettings();
        if(!referrer_url.equals(settings.referrer_url)){
            settings.referrer_url = referrer_url;
            updateSettingsSave(null);
        }
    }


    /**
     * Pushes local state into settings: parental access, the onlyTV preference, stream type key
     * and aspect key are overwritten on each call. uniqueID and startVersion are set only while
     * still unset.
     */
    private void updateSettings() {
        if (settings == null)
            settings = new Settings();
        settings.parentalControl = ParentalSettings.ageAgeAccess();
        settings.tvOnly = GlobalVar.GlobalVars().getPrefBoolean("onlyTV", false);

        if (settings.streamType == null) settings.streamType = new Settings.StreamType();
        settings.streamType.value = Stream.streamType().key;

        if (settings.streamAspect == null) settings.streamAspect = new Settings.StreamAspect();
        settings.streamAspect.value = DisplayFormat.displayType().key;

        if(settings.uniqueID==null) settings.uniqueID = getUniqueID();
        if(settings.startVersion == 0) settings.startVersion = WinTools.getContext().getResources().getInteger(R.integer.ver);
    }

    /**
     * One-time stream migration. It runs only when the saved stream type is "local", the
     * isDownGradeStream preference is false and Configuration does not stop the migration. It then
     * sets the preference so it never runs again.
     */
    protected void fixStream() {
        if (settings == null || settings.streamType == null) return;
        if (GlobalVar.GlobalVars().getPrefBoolean("isDownGradeStream", false)) return;
        if (!"local".equals(settings.streamType.value)) return;
        if (Configuration.getStopHLSMigration()) return;

        Stream.setStreamType(1L);

        Metrics.event("downgrade_stream", Stream.StreamType.currentType());
        GlobalVar.GlobalVars().setPrefBoolean("isDownGradeStream", true);
    }

    /**
     * Applies server settings to local state, skipping null parts so missing fields keep their
     * local values; it runs at the start of update and after parses in add and updateSettingsSave.
     */
    private void restoreSettings() {
        if (settings == null) return;
        if (settings.tvOnly != null)
            GlobalVar.GlobalVars().setPrefBoolean("onlyTV", settings.tvOnly);

        if (settings.streamType != null && settings.streamType.value != null) {
            Stream.parseStreamType(settings.streamType.value);
        }

        if (settings.streamAspect != null && settings.streamAspect.value != null) {
            DisplayFormat.parseDisplayType(settings.streamAspect.value);
        }
    }

    @SuppressLint("HardwareIds")
    private static Interface[] getInterfaces() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            Interface[] interfaces = new Interface[all.size()];
            int i = 0;
            for (NetworkInterface nif : all) {
                byte[] hardwareAddress = nif.getHardwareAddress();
                // Used when the interface reports no hardware address.
                String res1 = "00:00:00:00:00:00";
                if(hardwareAddress!=null) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : hardwareAddress) {
                        // With a byte, "%02X" prints negative values as unsigned: bytes 0x0A and
                        // 0xFF give "0A:FF:", and the trailing colon is removed below to give
                        // "0A:FF".
                        sb.append(String.format("%02X:", b));
                    }
                    // Guards an empty address array, which leaves an empty string.
                    if (sb.length() > 0)
                        sb.deleteCharAt(sb.length() - 1);
                    res1 = sb.toString();
                }
                Interface anInterface = new Interface();
                anInterface.id = String.valueOf(i);
                anInterface.mac = res1;
                anInterface.name = nif.getDisplayName();
                interfaces[i++] = anInterface;
            }
            return interfaces ;
        } catch (NoSuchFieldError | NoClassDefFoundError | NoSuchMethodError | OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Interface[0];
    }

    /**
     * Returns null when no push_token preference is stored; otherwise it wraps the token in the
     * "notification" object sent by updateNotification.
     */
    private DeviceNotification getNotification(){
        String push_token = GlobalVar.GlobalVars().getPrefStr("push_token", null);
        if(push_token == null) return null;
        Log.i(TAG,"/device notification");
        Notification notification = new Notification();
        notification.notificationType = "android_stb";
        notification.token = push_token;
        DeviceNotification deviceNotification = new DeviceNotification();
        deviceNotification.notification = notification;
        Log.i(TAG,"notification:" + notification.notificationType);
        return deviceNotification;
    }

    /**
     * Sets profile_id on this instance before the request and patches only profile_id. If parsing
     * fails, the callback still gets the previous shared record.
     */
    public void setProfile(String id, loadDevice loadDevice) {
        Device.this.profile_id = id;

        HashMap<String, String> body = new HashMap<>();
        body.put("profile_id", id);

        String[] pathLoadDevice = {"users", "self", "devices", Device.this.id};
        DataSource.patch(pathLoadDevice, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                Gson gson = new Gson();

                try {
                    device = gson.fromJson(response, Device.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }

                loadDevice.onLoad(device);
            }

            @Override
            public void onError(int code, Message mess) {
                loadDevice.onError(code, mess);
            }
        }, body);
    }

    /**
     * Serialised as the patch body {"action": value}.
     */
    public static class Action implements  Serializable{
        public Action(String action) {
            this.action = action;
        }

        @SerializedName("action")
        public String action;
    }

    /**
     * Patches the action; server errors are ignored, and any parse result replaces the shared
     * record.
     */
    public void setAction(String action) {
      Action action1 = new Action(action);
        String[] pathLoadDevice = {"users", "self", "devices", Device.this.id};
        try {

            DataSource.patch(pathLoadDevice, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String response) {
                    Gson gson = new Gson();
                    try {
                        device = gson.fromJson(response, Device.class);
                    } catch (JsonSyntaxException e) {
                        // Fall back to the base device fields
                        try {
                            // Only the DeviceList fields listed below are copied, so settings,
                            // interfaces and notification of the new record stay null.
                            DeviceList deviceList = gson.fromJson(response, DeviceList.class);

                            Device.device = new Device();
                            Device.device.id = deviceList.id;
                            Device.device.name = deviceList.name;
                            Device.device.model = deviceList.model;
                            Device.device.createdAt = deviceList.createdAt;
                            Device.device.loginAt = deviceList.loginAt;
                            Device.device.version = deviceList.version;
                            Device.device.deviceType = deviceList.deviceType;
                            Device.device.vendor = deviceList.vendor;
                            Device.device.serial = deviceList.serial;
                            Device.device.profile = deviceList.profile;
                            Device.device.parentalSettings = deviceList.parentalSettings;

                        }catch (JsonSyntaxException | java.lang.IllegalStateException ex){
                            ex.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(int code, Message mess) {
                  }
            }, action1);
        }catch (Exception | OutOfMemoryError e){
            e.printStackTrace();
        }
    }

    /**
     * Sends only the notification section in its own patch; both outcomes are only logged.
     */
    private void updateNotification(DeviceNotification deviceNotification){
        try {
            String[] pathLoadDevice = {"users", "self", "devices", Device.this.id};
            DataSource.patch(pathLoadDevice, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String response) {
                    // toJson of a String logs the response as a quoted JSON string.
                    Log.i(TAG,new Gson().toJson(response));
                }

                @Override
                public void onError(int code, Message mess) {
                    if(Device.device!= null)
                        Log.i(TAG,new Gson().toJson(Device.device.notification));
                }
            }, deviceNotification);
        }catch (Exception | OutOfMemoryError e){
            e.printStackTrace();
        }
    }


    /**
     * updateSettings runs first so the body holds current local values; interfaces are read fresh
     * on each call.
     */
    public void updateSettingsSave(loadDevice loaderOne) {
        HashMap<String, Object> currentDevice = new HashMap<>();

        updateSettings();
        currentDevice.put("settings", settings);
        Interface[] interfaces = getInterfaces();
        if (interfaces != null) currentDevice.put("interfaces", interfaces);

        DeviceNotification stringStringHashMap = getNotification();
        if(stringStringHashMap!=null) {
            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // looper thread; the token goes out about 5 seconds later in a separate patch.
            Handler handlerFB = new Handler();
            handlerFB.postDelayed(() -> updateNotification(stringStringHashMap), 5000);
        }

        String[] pathLoadDevice = {"users", "self", "devices", Device.this.id};
        DataSource.patch(pathLoadDevice, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    device = new Gson().fromJson(response, Device.class);
                    if (device != null) {
                        // Runs on this instance, whose settings are the values just sent, not on
                        // the parsed response.
                        restoreSettings();
                    }
                    if(loaderOne!=null)  loaderOne.onLoad(device);
                } catch (java.lang.IllegalStateException | JsonSyntaxException e) {
                    final RuntimeException finalE = e;
                    // Parse failures reach the caller as code -1 with the exception message.
                    if(loaderOne!=null)  loaderOne.onError(-1, new Message(new Message.Error(finalE.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message mess) {
                if(loaderOne!=null)  loaderOne.onError(code, mess);
            }
        }, currentDevice);
    }

    /**
     * Replaces the shared record with the fresh one; errors are ignored.
     */
    public void reload() {
        reload(new loadDevice() {
            @Override
            public void onLoad(Device device) {
                Device.device = device;
            }

            @Override
            public void onError(int code, Message mess) {
            }
        });

    }

    public void reload(loadDevice loadDevice) {
        // Uses the shared record's id, not this instance's, so Device.device must be set.
        Device.load(Device.device.id, loadDevice);
    }

    public static void load(String id, loadDevice loadDevice) {
        Device.load(id, null, loadDevice);
    }

    /**
     * Fetches the record, with parameters passed as query data; load(id, callback) passes null.
     */
    public static void load(String id, Map<String, String> parameters, loadDevice loaderOne) {
        String[] pathDevice = {"users", "self", "devices", id};

        DataSource.call(pathDevice, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                Gson gson = new Gson();

                try {
                    device = gson.fromJson(response, Device.class);
                } catch (JsonSyntaxException e) {
                    // Fall back to the base device fields
                    try {
                        // This fallback copies no parentalSettings, unlike the one in setAction.
                        DeviceList deviceList = gson.fromJson(response, DeviceList.class);

                        Device.device = new Device();
                        Device.device.id = deviceList.id;
                        Device.device.name = deviceList.name;
                        Device.device.model = deviceList.model;
                        Device.device.createdAt = deviceList.createdAt;
                        Device.device.loginAt = deviceList.loginAt;
                        Device.device.version = deviceList.version;
                        Device.device.deviceType = deviceList.deviceType;
                        Device.device.vendor = deviceList.vendor;
                        Device.device.serial = deviceList.serial;
                        Device.device.profile = deviceList.profile;

                    }catch (JsonSyntaxException| java.lang.IllegalStateException ex){
                        ex.printStackTrace();
                    }
                }
                // Called even when both parses fail, and then receives the previous shared record.
                if (loaderOne != null)  loaderOne.onLoad(device);
            }

            @Override
            public void onError(int code, Message mess) {
                if (loaderOne != null) loaderOne.onError(code, mess);
            }
        }, parameters);
    }

    /**
     * Tags the request as "sberdevice". When the sber_save_id resource is true, it also schedules
     * the ID save action about 60 seconds later and child-mode setup about 100 ms later, each on a
     * new thread, and registers a listener that saves the platform device id. Missing vendor
     * classes are caught and logged. It always returns true.
     */
    protected boolean sberDevice(HashMap<String, String> device_add) {
        device_add.put("store_source", "sberdevice");
        try {
            if (WinTools.getContext().getResources().getBoolean(R.bool.sber_save_id)) {
                String SberSave = Advertisement.url();
                Log.i(TAG, "SberSave: " + SberSave);
                String action = "ACTION_FROM_NATIVE_SAVE_ID";
                SberWrapper.SberData sberData = new SberWrapper.SberData(action);
                sberData.parameters.put("url", SberSave);
                sberData.parameters.put("token", HTTPTransport.getToken());
                sberData.parameters.put("api", DataSource.getTransport().getApi());

                Handler handlerFB = new Handler();
                handlerFB.postDelayed(() -> new Thread(() -> SberWrapper.sendAction(sberData.payload())).start(), 60 * 1000);
                handlerFB.postDelayed(() -> new Thread(SberWrapper::initChildMode).start(), 100);

                CoroutineDispatchers.Default coroutineDispatchers = CoroutineDispatchers.Default.INSTANCE;
                PublicDeviceInfoManager manager = PublicDeviceInfoFactory.create(
                        WinTools.getContext(), coroutineDispatchers, new BinderHelperFactory2Impl());

                Log.i(TAG, "onPublicDeviceInfo: Start");
                manager.registerDeviceInfoListener((PublicDeviceInfo publicDeviceInfo) -> {
                    Log.i(TAG, "onPublicDeviceInfo2 " + publicDeviceInfo.getDeviceId());
                    Advertisement.saveId(publicDeviceInfo.getDeviceId(), "sber");
                });
            } else
                Log.i(TAG, "SberSave skip ");
        } catch (NoClassDefFoundError | NoSuchFieldError | NoSuchMethodError e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Decides whether to re-send the device fields. A new push token, a different or missing
     * application type, no interfaces, a connected Google Play billing client with no store
     * source, or the SberWrapper branch forces a send. Without a force, a matching version and a
     * non-null applicationType, it calls back with this and sends nothing.
     */
    public void update(boolean forceUpdate, loadDevice loadDevice) {

        String versionName = WinTools.getContext().getResources().getString(R.string.versionName);

        // Applies server settings to local state before updateSettings reads that state back
        // further down.
        restoreSettings();

        try {
            Log.i(TAG, "getUniqueID:" + getUniqueID());
            // Runs on its own thread because getAdvertisingID blocks.
            new Thread(() -> Advertisement.saveId(getAdvertisingID())).start();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        String push_token = GlobalVar.GlobalVars().getPrefStr("push_token", null);
        boolean push_token_all = GlobalVar.GlobalVars().getPrefBoolean("push_token_set", false);
        // A stored token with push_token_set true forces one send; the flag is cleared so the next
        // update does not force again.
        if (push_token != null && push_token_all) {
            GlobalVar.GlobalVars().setPrefBoolean("push_token_set", false);
            forceUpdate = true;
        }
        String deviceNameLocal;
        Log.i(TAG, "brand:" + Build.MANUFACTURER + " MODEL:" + Build.MODEL);

        if (!(applicationType != null && applicationType.equals(WinTools.getString(R.string.application_type))))
            forceUpdate = true;

        if (interfaces == null || interfaces.length == 0)
            forceUpdate = true;

        // Missing settings are saved at once, in a separate request from the patch below.
        if (settings == null || settings.streamType == null)
            updateSettingsSave(null);

        final HashMap<String, String> device_add = new HashMap<>();

        if (storeSource == null && WinTools.getContext().getResources().getBoolean(R.bool.use_google_play)) {
            try {
                Log.i(TAG, "BillingWrapper: " + BillingWrapper.instance().isConnected());
                if (BillingWrapper.instance().isConnected()) {
                    device_add.put("store_source", "google_play");
                    forceUpdate = true;
                }
            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
            }
        }

        Log.i(TAG, ">IsSber: " + SberWrapper.isSber());

        if (SberWrapper.isSber()) {
            // sberDevice always returns true, so this branch always forces the send.
            forceUpdate = sberDevice(device_add);
        }

        // Skip path: no request is made and the callback gets this instance unchanged.
        if (versionName.equals(version) && !forceUpdate && applicationType != null) {
            if (loadDevice != null) loadDevice.onLoad(this);
            return;
        }

        Log.i(TAG, "deviceNameLocal:" + "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // Settings.Global.DEVICE_NAME exists from API 25; older releases read the
            // "bluetooth_name" secure setting, and DeviceName is the fallback when either is
            // empty.
            deviceNameLocal = android.provider.Settings.Global.getString(WinTools.getContext().getApplicationContext().getContentResolver(), android.provider.Settings.Global.DEVICE_NAME);
            Log.i(TAG, "device_name>deviceNameLocal:" + deviceNameLocal);
        } else
            deviceNameLocal = android.provider.Settings.Secure.getString(WinTools.getContext().getApplicationContext().getContentResolver(), "bluetooth_name");

        if (deviceNameLocal == null || deviceNameLocal.isEmpty())
            deviceNameLocal = DeviceName.getDeviceName();

        Log.i(TAG, "deviceNameLocal:" + deviceNameLocal);
        device_add.put("name", deviceNameLocal);
        device_add.put("device_type", getDeviceType());
        Log.i(TAG, "application_type:" + WinTools.getString(R.string.application_type));
        device_add.put("application_type", WinTools.getString(R.string.application_type));
        // Stores the current unique id as the serial so deviceCheck can match this record next
        // time.
        serial = getUniqueID();
        device_add.put("serial", serial);
        device_add.put("vendor", Vendor.getBrand());
        device_add.put("model", Vendor.getModel());

        // profile_id can be null; HashMap accepts null values.
        device_add.put("profile_id", profile_id);
        device_add.put("version", WinTools.getContext().getResources().getString(R.string.versionName));
        device_add.put("os_name", PropertyWrapper.isTV() ? "AndroidTV" : "Android");
        device_add.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        Log.i(TAG, "brand:" + Build.BOARD + " MODEL:" + Build.MODEL);

        updateSettings();
        // Must follow updateSettings, because fixStream reads the stream type just copied from
        // Stream.
        fixStream();

        if (settings.referrer_url == null) {
            InstallReferrer.checkInstallReferrer();
        }

        String[] pathUpdate = {"users", "self", "devices", Device.this.id};
        DataSource.patch(pathUpdate, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String response) {
                // After the patch, saves settings and reloads; the callback gets the reloaded
                // record, not the patch response.
                Device.this.updateSettingsSave(null);
                Device.load(Device.this.id, loadDevice);
            }

            @Override
            public void onError(int code, Message mess) {
                if (loadDevice != null) loadDevice.onError(code, mess);
            }
        }, device_add);
    }

    /**
     * Mobile and tablet give "tablet", mobile only gives "phone", otherwise "tv" when
     * PropertyWrapper.isTV and "stb" if not.
     */
    protected static String getDeviceType() {
        if (WinTools.getContext().getResources().getBoolean(R.bool.is_mobile)) {
            if (WinTools.getContext().getResources().getBoolean(R.bool.is_tablet))
                return "tablet";
            else
                return "phone";
        } else {
            return PropertyWrapper.isTV() ? "tv" : "stb";
        }
    }

    /**
     * Creates a new server record with the given serial and the local name, type, vendor, model,
     * application type and version.
     */
    public static void add(String serial, loadDevice loadDevice) {
        final HashMap<String, String> device_add = new HashMap<>();

        String deviceNameLocal;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            deviceNameLocal = android.provider.Settings.Global.getString(WinTools.getContext().getApplicationContext().getContentResolver(), android.provider.Settings.Global.DEVICE_NAME);
            Log.i(TAG, "device_name>deviceNameLocal:" + deviceNameLocal);
        } else
            deviceNameLocal = android.provider.Settings.Secure.getString(WinTools.getContext().getApplicationContext().getContentResolver(), "bluetooth_name");

        if (deviceNameLocal == null || deviceNameLocal.isEmpty())
            deviceNameLocal = DeviceName.getDeviceName();

        device_add.put("name", deviceNameLocal);
        device_add.put("device_type", getDeviceType());
        device_add.put("serial", serial);
        device_add.put("vendor", Vendor.getBrand());
        device_add.put("model", Vendor.getModel());
        device_add.put("application_type", WinTools.getString(R.string.application_type));
        device_add.put("version", WinTools.getContext().getResources().getString(R.string.versionName));

        DataSource.post(new String[]{"users", "self", "devices"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                Gson gson = new Gson();

                Log.i(TAG, "device:" + response);
                // An empty-string settings value would not parse into Settings, so '"settings":""'
                // becomes '"settings":null' (concatenating null gives "null").
                response = response.replace("\"settings\":\"\"", "\"settings\":" + null);

                // A new device starts with save_show_epg off and parental controls set from the
                // parent_control_by_default resource.
                GlobalVar.GlobalVars().setPrefBoolean("save_show_epg", false);

                GlobalVar.GlobalVars().setPrefBoolean("settings_restrictions_parent_controls", WinTools.getContext().getResources().getBoolean(R.bool.parent_control_by_default));

                try {
                    device = gson.fromJson(response, Device.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                if (device != null) {
                    device.restoreSettings();
                }
                if (loadDevice != null) loadDevice.onLoad(device);
            }

            @Override
            public void onError(int code, Message mess) {
                // On 400 it clears the shared record and opens DeviceActivity from the current
                // activity; the callback gets the error either way, so loadDevice must not be
                // null.
                if (code == 400) {
                    Activity activity = WinTools.CurrentActivity();
                    if (activity != null) {
                        device = null;
                        Intent intentUserActivity = new Intent(activity, DeviceActivity.class);
                        activity.startActivityForResult(intentUserActivity, 0);
                    }
                }
                loadDevice.onError(code, mess);
            }
        }, device_add);
    }

    /**
     * Adds the device, stores its id as device_id_24h and continues through useDevice; if
     * authorisation fails there, control returns here with another add.
     */
    private static void deviceAdd(String serial, Runnable runnable) {
        Log.i(TAG, "deviceAdd");
        add(serial, new loadDevice() {
            @Override
            public void onLoad(Device dev) {
                Metrics.eventGlobal("add_device");

                Log.i(TAG, "device_id_24h:" + dev.id);
                GlobalVar.GlobalVars().setPrefStr("device_id_24h", dev.id);
                Device.useDevice(dev, runnable);
            }

            @Override
            public void onError(int code, Message mess) {
                GlobalVar.GlobalVars().error(mess, 2L);
            }
        });
    }

    /**
     * Stores the id, then authorises; it runs the runnable on success and otherwise adds a new
     * device with the current unique id.
     */
    public static void useDevice(DeviceList dev, Runnable runnable) {
        Log.i(TAG, "useDevice");
        GlobalVar.GlobalVars().setPrefStr("device_id_24h", dev.id);
        AuthManager.auth(auth -> {
            if (auth) runnable.run();
            else deviceAdd(Device.getUniqueID(), runnable);
        });
    }

    /**
     * Runs the runnable after the token call whether it succeeds or fails; on failure it shows the
     * error first.
     */
    public static void useDeviceOld(DeviceList dev, Runnable runnable) {
        Auth.device(dev.id, new Auth.accessToken() {
            @Override
            public void onLoad(Auth.Token token) {
                runnable.run();
            }

            @Override
            public void onError(int code, Message mess) {
                GlobalVar.GlobalVars().error(mess, 2L);
                runnable.run();
            }
        });
    }

    /**
     * The first listed record whose serial equals getUniqueID is used; no match, a null list or a
     * listing error all lead to deviceAdd.
     */
    public static void deviceCheck(Runnable runnable) {
        final String device_serials = Device.getUniqueID();
        list(new loadDevices() {
            @Override
            public void onLoad(DeviceList[] list) {
                if (list != null) {
                    for (DeviceList dev : list) {
                        Log.i(TAG, "device:" + dev.serial + " device_serials:" + device_serials);
                        if (dev.serial != null && dev.serial.equals(device_serials)) {
                            GlobalVar.GlobalVars().setPrefStr("device_id_24h", dev.id);
                            useDevice(dev, runnable);
                            Log.i(TAG, "device:" + dev.serial + " device_serials:" + device_serials + " exist");
                            return;
                        }
                    }
                }
                Log.i(TAG, "deviceAdd");
                deviceAdd(device_serials, runnable);
            }

            @Override
            public void onError(int code, Message mess) {
                Log.i(TAG, "deviceAdd");
                deviceAdd(device_serials, runnable);
            }
        });
    }
}
