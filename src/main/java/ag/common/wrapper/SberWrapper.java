/*
 * Connects the app to a device assistant platform through one shared static Messaging client and
 * one listener. It also sets up the assistant, microphone-state and environment repositories, and
 * sends server-action payloads built from an invoice or from card and order data. Incoming
 * messages are parsed as JSON commands and routed to GlobalVar actions and to the single
 * registered Callback, which is how purchase results reach the caller. Entry points call init() or
 * initMessage first, and each initMessage(Callback) replaces the stored callback. isSber works out
 * the device type from vendor and model strings and caches the answer.
 */
package ag.common.wrapper;

import ag.a24h.a24hApplication;
import ag.a24h.api.models.sber.BuyParameters;
import ag.a24h.api.models.sber.CardInfo;
import ag.a24h.api.models.sber.OrderInfo;
import ag.a24h.api.models.sber.SberCommand;
import ag.a24h.api.models.sber.SberInvoice;
import ag.a24h.api.models.sber.SberMessage;
import ag.a24h.api.models.sber.ServerAction;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import ru.evlatix.common.binderhelper.BinderHelperFactory2Impl;
import ru.evlatix.common.coroutines.CoroutineDispatchers;
import ru.evlatix.messaging.MessageId;
import ru.evlatix.messaging.MessageName;
import ru.evlatix.messaging.Messaging;
import ru.evlatix.messaging.MessagingFactory;
import ru.evlatix.messaging.Payload;
import ru.evlatix.messaging.ServerActionMode;
import ru.evlatix.messaging.StateLevel;
import ru.evlatix.services.appstate.AppStateManagerFactory;
import ru.evlatix.services.appstate.exceptions.AppStateManagerAlreadyExistsException;
import ru.evlatix.services.assistant.PublicAssistantFactory;
import ru.evlatix.services.assistant.PublicAssistantLib;
import ru.evlatix.services.mic.camera.state.MicCameraStateRepository;
import ru.evlatix.services.mic.camera.state.MicCameraStateRepositoryFactory;
import ru.evlatix.services.published.environment.info.EnvironmentInfoRepository;
import ru.evlatix.services.published.environment.info.EnvironmentInfoRepositoryFactory;

public class SberWrapper {
    private static final String TAG = SberWrapper.class.getSimpleName();
    public static final String PAYLIB_ITEM_CODE = "ag.tv.a24h";
    public static final String PAYLIB_ORGANISATION = "OOO Example";
    public static final String PAYLIB_SERVICE_ID = "72";
    /**
     * Cached detection result. Null means it has not been computed yet, so isSber() reads the
     * vendor strings only on its first call.
     */
    private static Boolean isSber = null;
    /**
     * Updated by the user-settings collector in initChildMode and mirrored to the "sber_child"
     * global action as 1 or 0.
     */
    public static boolean isChildModeEnabled = false;

    private static final int PERMISSION_REQUEST_CODE = 1001;

    /**
     * Shared client. It stays null until init() or initMessage builds it, and stays null if the
     * messaging classes fail to load, in which case the send methods skip sending.
     */
    public static Messaging messaging = null;


    /**
     * Only one callback is held at a time. The listener reads it when buy_success or buy_fail
     * arrives.
     */
    protected static Callback callback = null;

    /**
     * Created by initListener and kept for reuse. It is added to a client only inside the branch
     * where it is first created.
     */
    public static Messaging.Listener listener = null;

    static PublicAssistantLib assistantLib = null;

    /**
     * Creates the app-state holder and calls the messaging factory before building the client. If
     * the holder already exists or the classes are missing, the error is logged and setup still
     * goes on to initMessage. Once messaging is non-null, later calls do nothing.
     */
    static void init() {
        if (SberWrapper.messaging == null) {
            try {
                final CoroutineDispatchers.Default dispatchers = CoroutineDispatchers.Default.INSTANCE;
                AppStateManagerFactory.createHolder(WinTools.getContext(), dispatchers);
                MessagingFactory.create(a24hApplication.getApplication().getApplicationContext());
            } catch (AppStateManagerAlreadyExistsException | NoClassDefFoundError e) {
                e.printStackTrace();
            }
            SberWrapper.messaging = initMessage();
        }
    }

    /**
     * Builds the client and attaches the listener the first time the listener is made. It then
     * creates the assistant library, child-mode tracking and mic-state tracking. A
     * RuntimeException from those steps is logged and the client is still returned, while
     * NoClassDefFoundError yields null.
     */
    private static  Messaging initMessage() {
        try {
            Log.i(TAG, "initMessage");
            Messaging  messaging = MessagingFactory.create(a24hApplication.getSelf());
            if (SberWrapper.listener == null) {
                SberWrapper.listener = initListener();
                if (messaging != null)
                    messaging.addListener(listener);

            }
            // Kept in its own try so a failure in the assistant or mic services does not stop the
            // messaging client from being returned.
            try {
                initUserInfo();
                initMic();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            return messaging;
        } catch (NoClassDefFoundError ex) {
            ex.printStackTrace();
            return  null;
        }
    }

    /**
     * Filled by initMic, which runs from initMessage and also on demand from micState.
     */
    protected static MicCameraStateRepository micCameraStateRepository = null;
    /**
     * Pushes the microphone on/off flag to the repository, creating the repository first if no
     * client setup has done so.
     */
    public static void micState(boolean val) {
        if (micCameraStateRepository == null) {
            initMic();
        }
        Log.i(TAG, "micState: " + val);
        micCameraStateRepository.setMicEnabled(val);
    }

    /**
     * Creates the mic-state repository and starts collecting its state flow. The collector only
     * logs each state and returns null, and the continuation runs in an empty context and ignores
     * completion, so nothing else observes the flow's result.
     */
    private static void initMic() {
        final MicCameraStateRepositoryFactory factory = new MicCameraStateRepositoryFactory(
                a24hApplication.getSelf(),
                CoroutineDispatchers.Default.INSTANCE
        );
        micCameraStateRepository = factory.create();
        Log.i(TAG, "micCameraStateRepository getVersion:" + micCameraStateRepository.getVersion());
        micCameraStateRepository.getMicState().collect(
                (state, continuation) -> {
                    Log.i(TAG, "state: " + state.toString());
                    return null;
                },
                new Continuation<Unit>() {
                    @Override
                    public CoroutineContext getContext() {
                        return EmptyCoroutineContext.INSTANCE;
                    }

                    @Override
                    public void resumeWith(Object o) {
                    }
                }
        );
    }

    /**
     * Creates the environment repository and collects user settings. Each emission updates
     * isChildModeEnabled and fires the "sber_child" global action, so child mode on becomes
     * action("sber_child", 1L) and off becomes 0L.
     */
    public static void initChildMode() {
        final EnvironmentInfoRepositoryFactory factory = new EnvironmentInfoRepositoryFactory(
                a24hApplication.getSelf(),
                CoroutineDispatchers.Default.INSTANCE,
                new BinderHelperFactory2Impl()
        );
        // Each call builds a new repository and a new collector, so calling this again adds a
        // second subscription.
        final EnvironmentInfoRepository environmentInfoRepository = factory.create();
        Log.i(TAG, "EnvironmentInfoRepository getVersion:" + environmentInfoRepository.getVersion());
        environmentInfoRepository.getUserSettingsInfo().collect(
                (userSettingsInfo, continuation) -> {
                    isChildModeEnabled = userSettingsInfo.isChildModeEnabled();
                    Log.i(TAG, "isChildModeEnabled: " + isChildModeEnabled);
                    GlobalVar.GlobalVars().action("sber_child", isChildModeEnabled ? 1L : 0L);
                    return null;
                },
                new Continuation<Unit>() {
                    @Override
                    public CoroutineContext getContext() {
                        return EmptyCoroutineContext.INSTANCE;
                    }

                    @Override
                    public void resumeWith(Object o) {
                    }
                }
        );
    }

    /**
     * Creates the assistant library, stores it in the static field, logs its version and then
     * starts child-mode tracking. It runs each time initMessage builds a client.
     */
    private static void initUserInfo() {
        final CoroutineDispatchers dispatchers = CoroutineDispatchers.Default.INSTANCE;
        final PublicAssistantFactory factory = new PublicAssistantFactory(
                a24hApplication.getSelf(),
                dispatchers,
                new BinderHelperFactory2Impl()
        );
        SberWrapper.assistantLib = factory.create();
        Log.i(TAG, "getVersion:" + SberWrapper.assistantLib.getVersion());
        initChildMode();
    }

    /**
     * Builds the client only when none exists, but always stores the callback. Passing null
     * therefore removes the purchase callback.
     */
    public static void initMessage(Callback call) {
        if (messaging == null) {
            messaging = initMessage();
        }
        SberWrapper.callback = call;
    }

    /**
     * Returns the existing listener or builds the one that turns platform messages into app
     * actions.
     */
    private static Messaging.Listener initListener() {
        if (listener == null) {
            Log.i(TAG, "initListener");
            listener = new Messaging.Listener() {
                @Override
                public void onNavigationCommand(final Payload payload) {
                    Log.i(TAG, "onNavigationCommand:>>");
                    final String dataJson = payload.getData();
                    Log.i(TAG, "onNavigationCommand: payload: " + dataJson);
                }

                @Override
                public void onMessage(final MessageId messageId, final Payload payload) {
                    Log.i(TAG, "onMessage:>>");
                    Log.i(TAG, "MessageId: " + messageId.getValue()+ " payload: " + payload.getData());
                    SberCommand command = null;
                    Gson gson = new Gson();
                    try {
                        command = gson.fromJson(payload.getData(), SberCommand.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                    if (command == null)
                        return;
                    Log.i(TAG, "MessageId: " + messageId.getValue()+ " >command: " + command.command);
                    if (command.command != null) {
                        switch (command.command) {
                            case "settings":
                                GlobalVar.GlobalVars().action("showSettings", 0L);
                                break;
                            case "search":
                                Log.i(TAG, "search: " +  command.data);
                                break;
                            // The same payload is parsed again as CallbackData to read command and
                            // invoice_id. If that parse fails, onFail receives null. "sber_stop"
                            // fires with the command whether or not a callback is set.
                            case "buy_fail":
                                CallbackData data = null;
                                try {
                                    data = new Gson().fromJson(payload.getData(), CallbackData.class);
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                }
                                if (callback != null)
                                    callback.onFail(data);

                                GlobalVar.GlobalVars().action("sber_stop", 0L, command);
                                break;
                            // CallbackData is parsed only when a callback is registered, but
                            // "sber_pay" fires with the command in every case.
                            case "buy_success":
                                if (callback != null) {
                                    data = null;
                                    try {
                                        data = new Gson().fromJson(payload.getData(), CallbackData.class);
                                    } catch (JsonSyntaxException e) {
                                        e.printStackTrace();
                                    }
                                    if (callback != null)
                                        callback.onSuccess(data);
                                }
                                GlobalVar.GlobalVars().action("sber_pay", 0L, command);
                                break;
                        }
                    } else {
                        SberMessage sberMessage = gson.fromJson(payload.getData(), SberMessage.class);
                        Log.i(TAG, " message:" + sberMessage.message + " type:" + sberMessage.type);
                    }

                }

                @Override
                public void onError(final MessageId messageId, final Throwable throwable) {
                    Log.i(TAG, "MessageId:" + messageId.getValue() + "throwable: " + throwable.getMessage());
                }
            };
        }
        return listener;
    }


    /**
     * Makes sure the client exists, then sends the payload as a server action to all state levels
     * in foreground mode. If messaging is still null, nothing is sent. Linkage errors from the
     * platform library are logged rather than thrown.
     */
    public static void sendAction(Payload data) {
        try {
            init();
            Log.i(TAG, "data: " + new Gson().toJson(data));
            if (messaging != null) {
                try {
                    messaging.sendAction(MessageName.SERVER_ACTION, data, StateLevel.ALL, ServerActionMode.FOREGROUND);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        } catch (NoSuchMethodError | NoSuchFieldError e) {
            e.printStackTrace();
        }
    }


    /**
     * Works like sendAction but sends in BACKGROUND mode.
     */
    public static void sendActionBack(Payload data) {
        try {
            init();
            Log.i(TAG, "data: " + new Gson().toJson(data));
            if (messaging != null) {
                try {
                    messaging.sendAction(MessageName.SERVER_ACTION, data, StateLevel.ALL, ServerActionMode.BACKGROUND);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        } catch (NoSuchMethodError | NoSuchFieldError e) {
            e.printStackTrace();
        }
    }



    /**
     * Wraps the invoice id in a ServerAction with action id "ACTION_FROM_NATIVE_APP" and turns it
     * into JSON with Gson as the Payload text. For example, invoice 42 yields a payload that
     * carries a SberInvoice built from 42.
     */
    public static Payload formBuyServerActionPayloadInvoice(int invoiceID) {
        Gson gson = new Gson();
        ServerAction action = new ServerAction("ACTION_FROM_NATIVE_APP", new SberInvoice(invoiceID) );
        return new Payload(gson.toJson(action));
    }


    /**
     * Same wrapping as the invoice variant, with the card and order combined into BuyParameters.
     */
    public static Payload formBuyServerActionPayload(CardInfo cardItem, OrderInfo orderInfo) {
        Gson gson = new Gson();
        ServerAction action = new ServerAction("ACTION_FROM_NATIVE_APP", new BuyParameters(cardItem, orderInfo));
        return new Payload(gson.toJson(action));
    }

    /**
     * Gson fills this from an incoming buy payload through the "command" and "invoice_id" keys.
     * getId exposes the invoice id.
     */
    public static class CallbackData extends JObject {
        @SerializedName("command")
        protected String command;
        @SerializedName("invoice_id")
        protected long invoiceID;

        @Override
        public long getId() {
            return invoiceID;
        }
    }

    /**
     * JSON body with an action_id and a parameters map. The long constructor keeps the default
     * action id and stores invoice_id, while the String constructor replaces the action id and
     * leaves parameters empty. For example, new SberData(7) turns into JSON whose action_id is
     * "ACTION_FROM_NATIVE_APP" and whose parameters hold invoice_id 7.
     */
    public static class SberData extends JObject {
        @SerializedName("action_id")
        protected String actionID =  "ACTION_FROM_NATIVE_APP";

        @SerializedName("parameters")
        public HashMap<String, Object> parameters = new HashMap<>();

        public SberData(String action) {
            actionID =  action;
        }

        public SberData(long id) {
            parameters.put("invoice_id",id);
        }

        /**
         * Uses toString, so the payload text is the Gson JSON of this object.
         */
        public Payload payload() {
            return new Payload(this.toString());
        }

        @Override
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }

        @Override
        public long getId() {
            return 0;
        }

        /**
         * Holds one invoice id under the "invoice_id" key, and getId returns it.
         */
        public static class Parameters extends JObject {
            @SerializedName("invoice_id")
            protected long invoiceID;

            @Override
            public long getId() {
                return invoiceID;
            }

            public Parameters(long invoiceID) {
                this.invoiceID = invoiceID;
            }
        }
    }

    /**
     * Receives buy results from the listener. data can be null when the payload does not parse as
     * CallbackData.
     */
    public interface Callback{
        void onSuccess(CallbackData data);
        void onFail(CallbackData data);
    }

    /**
     * On the first call, starts from false and becomes true if the manufacturer string contains
     * any of the listed markers or the model contains the model marker. The checks are
     * case-sensitive substring matches, and the result is cached for later calls.
     */
    public static boolean isSber() {
        if (isSber == null) {
            isSber = false;
            String manufactory = Vendor.getManufactory();
            Log.i(TAG, "getManufactory: " + manufactory);

            if (manufactory.contains("TIME")) {
                isSber = true;
            }
            if (manufactory.contains("TV_HUAWEI")) {
                isSber = true;
            }
           if (manufactory.contains("SATELLITE")) {
                isSber = true;
            }
            if (manufactory.contains("SBERBOX")) {
                isSber = true;
            }
            if (manufactory.contains("SberDevice")) {
                isSber = true;
            }

            String model = Vendor.getModel();
            if (model.contains("SaluteTV")) {
                isSber = true;
            }
            Log.i(TAG, "getManufactory: " + manufactory);
            Log.i(TAG, "isSber: " + isSber);
        }
        return isSber;
    }

    /**
     * Runtime permission requests exist only from API 23 on, so older devices skip the request.
     * The result comes back to the activity's permission callback under request code 1001.
     */
    public static void requestPermissions(Activity activity) {
        Log.i(TAG, "requestPermissions");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA, "ru.evlatix.permission.COMPUTER_VISION_SENSITIVE" }, PERMISSION_REQUEST_CODE);
        }
    }

    public static void cancelAssistant() {
    }
}
