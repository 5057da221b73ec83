/*
 * Runs a two-step login inside one screen: a phone-entry PhoneFragment and a code-entry
 * PhoneFragment, both child fragments, switched by toggling their active flag, container
 * visibility and alpha animations. Events from the surrounding screen (phone_send, phone_cancel,
 * inputKey, cancel_finish) are routed to whichever fragment is active. enterPhone either goes
 * straight to the code step for login auth, or requests a one-time password through sendPassword,
 * which can create the user and try again. enterCode calls Auth.loginAll; on success it checks the
 * device, then the gift manager, and finally fires check_update. The fields phone and isNew carry
 * state from one step to the next.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h.Managers.GiftManager;
import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.GiftDialog;
import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.platform.Configuration;
import ag.a24h.common.Base24hFragment;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.FabricWrapper;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;

public class AuthFragment extends Base24hFragment {
    protected static final String TAG = AuthFragment.class.getSimpleName();
    public static boolean blockLogin = false;
    protected FrameLayout frameLayoutSendOk;
    protected FrameLayout authLoaderFragmentContainer;
    protected RelativeLayout frameLayoutCode;
    protected RelativeLayout frameLayoutPhone;
    protected PhoneFragment phoneFragment;
    protected PhoneFragment codeFragment;

    public PhoneFragment getPhoneFragment() {
        return phoneFragment;
    }
    public PhoneFragment getCodeFragment() {
        return codeFragment;
    }

    /**
     * Becomes true once Users.create succeeds during sendPassword; it picks the sign_up or sign_in
     * metric and the flag passed to FabricWrapper.auth.
     */
    protected boolean isNew = false;
    /**
     * Time of the last password request, in milliseconds since the epoch.
     */
    protected long nSendTime = 0;
    /**
     * The phone text as typed, without the full formatting. sendPassword and cancel store it, and
     * backPhone writes it back into the phone fragment.
     */
    protected String phone = "";

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_auth, container, false);
        frameLayoutPhone = mMainView.findViewById(R.id.phone_container);
        frameLayoutCode = mMainView.findViewById(R.id.code_container);
        authLoaderFragmentContainer = mMainView.findViewById(R.id.authLoaderFragmentContainer);
        frameLayoutSendOk = mMainView.findViewById(R.id.send_ok);

        FragmentManager fm = getChildFragmentManager();
        // Both fragments come from the inflated layout. Only the phone fragment is null-checked
        // here, and initPhone is skipped if it is missing.
        phoneFragment = (PhoneFragment) fm.findFragmentById(R.id.phone_view);
        codeFragment = (PhoneFragment) fm.findFragmentById(R.id.code_view);
 
        if(phoneFragment != null) {
            // When guest use is allowed, the cancel button reads "skip"; otherwise it reads
            // "exit".
            if(Users.isAllowGuest())
                phoneFragment.setCancelTitle(getString(R.string.bt_skip));
            else
                phoneFragment.setCancelTitle(getString(R.string.bt_exit));
            initPhone();
        }
        
        show();
        return mMainView;
    }

    protected void initPhone(){
        // Avoids logging a second page view when the login_phone page is already current.
        if(!Metrics.getCurrentPage().equals("login_phone"))
            Metrics.pageIndex("login_phone");
        phoneFragment.setTitleView(WinTools.getString(R.string.settings_auth_phone), WinTools.getString(R.string.settings_auth_phone_description));
        phoneFragment.setAcceptTitle(WinTools.getString(R.string.settings_auth_next));
        // With the provider-mask flag on, the provider's mask with '*' placeholders is applied
        // only when the provider defines one. With the flag off, the app mask and the minimum
        // length from resources are used.
        if(getResources().getBoolean(R.bool.use_provider_mask)) {
            if(Users.network.provider != null && Users.network.provider.phoneMask != null) {
                phoneFragment.setChr("*");
                phoneFragment.setMask(Users.network.provider.phoneMask);
            }
        } else{
            phoneFragment.setMask(WinTools.getContext().getString(R.string.phone_mask_show));
            phoneFragment.setMin(WinTools.getContext().getResources().getInteger(R.integer.app_auth_len_min));
        }
        phoneFragment.setValue(phone);
        if(!phoneFragment.isActive())
            phoneFragment.setActive(true);
        phoneFragment.showValue();
    }

    protected void initCode(){
        // This local shadows the phone field; it holds the full value for the title text only.
        String phone = phoneFragment.getFullValue();
        String title;
        // For phone auth, the title shows the number through the text mask, or re-masked with the
        // provider mask and '*' when the flag is on. Any other auth type shows the raw full value.
        if(Auth.getAuthType() == Auth.AuthType.phone) {
            String mask = WinTools.getContext().getString(R.string.phone_mask_text);
            Log.i(TAG, "phone: " + phone + " mask: " + mask);
            String masked = GlobalVar.maskedText2(mask, phone);
            if(getResources().getBoolean(R.bool.use_provider_mask)) {
                phone = phoneFragment.showTextValue();
                masked = GlobalVar.maskedText2(Users.network.provider.phoneMask, phone, '*');
            }
            title = WinTools.getContext().getResources().getString(R.string.settings_auth_code_sms, masked);
        }
        else
            title = WinTools.getContext().getResources().getString(R.string.settings_auth_code_data, phone);
        codeFragment.setTitleView(title, getResources().getString(R.string.settings_auth_code_description, phone));
        codeFragment.setAcceptTitle(WinTools.getString(R.string.settings_auth_next));
        codeFragment.setActive(true);
        // A second activation is posted 50 ms later, so it runs after work already queued on the
        // main looper.
        new Handler().postDelayed(()-> codeFragment.setActive(true), 50);
        codeFragment.setMask(WinTools.getContext().getString(R.string.code_mask_show));
        codeFragment.setValue("");
        codeFragment.setMin(WinTools.getContext().getResources().getInteger(R.integer.app_code_len_min));
    }

    @Override
    protected void onEvent(String event, long value, Intent data) {
        super.onEvent(event, value, data);
        switch (event) {
            case "phone_send":
                // The active fragment decides the step; if neither is active, the event is
                // ignored.
                if (phoneFragment.isActive()) {
                    Metrics.event("next");
                    enterPhone();
                } else if (codeFragment.isActive()) {
                    enterCode();
                    // "next" is counted only on the login_code page, which showCode opens.
                    if("login_code".equals(Metrics.getCurrentPage()))
                        Metrics.event("next");
                }
                break;
            case "phone_cancel":
                cancel();
                break;
            case "inputKey":
                // Key presses are counted once per page through eventUnique, but only while the
                // matching page is current.
                if (phoneFragment.isActive()) {
                    if("login_phone".equals(Metrics.getCurrentPage()))
                        Metrics.eventUnique("add_char");
                }
                else if ("login_code".equals(Metrics.getCurrentPage())) {
                    Metrics.eventUnique("add_char");
                }
                inputKey();
                break;
            case "cancel_finish":
                // Going back to the phone step is deferred by 50 ms.
                new Handler().postDelayed(this::backPhone, 50);
                break;
        }
    }

    protected void cancel(){
        // On the phone step, cancelling keeps the typed value and asks to exit. On the code step,
        // it returns to the phone step.
        if (phoneFragment.isActive()) {
            phone = phoneFragment.getValue();
            phoneFragment.setActive(false);
            new Handler().postDelayed(()->WinTools.exitConfirm("login"), 50);
        }
        else if (codeFragment.isActive()) {
            codeFragment.setActive(false);
            backPhone();
        }

    }

    /**
     * Does nothing here; the "inputKey" event reaches this method after metrics are recorded.
     */
    protected void inputKey(){

    }

    protected void enterCode(){
        Log.i(TAG, "enterCode");
        // The full phone value is the login and the code is the key. The code panel stays hidden
        // and the loader stays shown until a callback restores them.
        String _phone = phoneFragment.getFullValue();
        String key = codeFragment.getValue();
        frameLayoutCode.setVisibility(View.GONE);
        action("show_main_loader", 0);
        authLoaderFragmentContainer.setVisibility(View.VISIBLE);
        Auth.loginAll(_phone, key, new Auth.accessToken() {
            @Override
            public void onLoad(Auth.Token token) {
                codeFragment.setActive(false);
                Log.i(TAG, "enterCode-ok");
                Metrics.event("loginOk", 0);
                if(isNew)
                    Metrics.event("sign_up", 0);
                else
                    Metrics.event("sign_in", 0);
                // After the device check, ActiveUser runs the gift check and then check_update.
                Device.deviceCheck(AuthFragment.this::ActiveUser);
                FabricWrapper.auth(isNew, true, "phone");
            }

            @Override
            public void onError(int code, Message error) {
                frameLayoutCode.setVisibility(View.VISIBLE);
                authLoaderFragmentContainer.setVisibility(View.GONE);
                // A null error falls back to the generic auth error title as the message.
                String errorText = error == null ?
                        getString(R.string.auth_error_title) : error.getMessage();
                Log.i(TAG, "Error Message: " + errorText);
                // loginFailed is static, so it counts failures across instances; the metric gets
                // the value before the increment, so the first failure reports 0.
                Metrics.event("loginFailed", loginFailed++);
                FabricWrapper.auth(isNew, false, "phone");
                String finalErrorText = errorText;
                new Handler().postDelayed(()->loginError(finalErrorText), 50);
            }
        });
    }

    public static int loginFailed;

    /**
     * The error dialog offers two paths. Accept routes phone_cancel and goes back to the phone
     * step after 100 ms. Cancel stays on the code step, rebuilds its titles and refocuses it.
     */
    protected void loginError(String message){
        Metrics.pageIndex("login_error");
        BaseDialog.confirmError(WinTools.getString(R.string.auth_error_title),
                message,
                WinTools.getString(R.string.auth_error_continue),
                WinTools.getString(R.string.dialog_cancel),
                new BaseDialog.ConfirmAction() {
                    @Override
                    public void onAccept() {
                        action("phone_cancel", 0);
                        Metrics.event("login_error_repeat");
                        new Handler().postDelayed(()-> backPhone(), 100);
                    }

                    @Override
                    public void onCancel() {
                        codeFragment.setActive(true);
                        initCode();
                        codeFragment.focus();
                        Metrics.event("login_error_cancel");
                        // The 10 ms delay lets the back navigation to login_code be recorded after
                        // the dialog's own metrics.
                        new Handler().postDelayed(()-> Metrics.back("login_code"), 10);
                    }
                }).show();
    }

    /**
     * Hides the code panel, then runs the shared gift check with run() as its continuation.
     */
    protected void ActiveUser() {
        frameLayoutCode.setVisibility(View.GONE);
        ActiveUser(this::run);
    }

    /**
     * Shared entry point. When the check succeeds and the task should be shown, the continuation
     * waits until the gift dialog is dismissed; otherwise it runs at once.
     */
    public static void ActiveUser(Runnable runnable) {
        GiftManager.getInstance("main").check((res, subscription, task) -> {
            if (res && task.isShow()) {
                GiftDialog dialog = new GiftDialog(WinTools.getActivity());
                dialog.setGiftTask(task);
                dialog.setSubscription(subscription);
                dialog.setOnDismissListener(dialogInterface -> runnable.run());
                dialog.show();
                return;
            }
            runnable.run();
        });

    }

    protected void run(){
        // Sends 0 when the timezone can be chosen and 1 when it cannot.
        GlobalVar.GlobalVars().action("check_update", Configuration.canChooseTimezone() ? 0 : 1);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean rv = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "dispatchKeyEvent: " + event.getKeyCode());
            // Back is handled only on key-down, where it becomes phone_cancel; the matching key-up
            // goes on to the base class.
            if(GlobalVar.isBack(event)) {
                action("phone_cancel", 0);
                rv = true;
            }
        }

        return rv || super.dispatchKeyEvent(event);
    }

    /**
     * Shows the phone panel at once and fades it in while the code panel fades out over 500 ms.
     * The code panel is set GONE only when that delay ends, so the fade can finish first.
     */
    protected void backPhone(){
        if(!"login_phone".equals(Metrics.getCurrentPage()))
            Metrics.back("login_phone");
        codeFragment.setActive(false);
        phoneFragment.setActive(true);
        frameLayoutPhone.setVisibility(View.VISIBLE);
        phoneFragment.setValue(phone);
        new Handler().postDelayed(
                ()->{
                    frameLayoutCode.setVisibility(View.GONE);
                    phoneFragment.setActive(true);
                }, 500);
        frameLayoutCode.animate().setDuration(500).alpha(0.0f).start();
        frameLayoutPhone.animate().setDuration(500).alpha(1.0f).start();
    }

    protected void showCode(boolean anim){
        // Guards against a callback that arrives after the fragment has detached.
        if(getActivity() == null)
            return;
        Metrics.pageIndex("login_code");
        action("show_main_loader", 1);
        // Hides the local loader that enterPhone showed before the OTP request.
        authLoaderFragmentContainer.setVisibility(View.GONE);
        frameLayoutPhone.setAlpha(0.0f);
        mMainView.requestFocus();

        String phone = phoneFragment.getFormatValue();
        codeFragment.setTitleView(WinTools.getString(R.string.settings_auth_code),
                getResources().getString(R.string.settings_auth_code_description, phone));
        phoneFragment.setActive(false);
        if(anim)
            frameLayoutSendOk.animate().setDuration(500).alpha(1.0f).start();

        // Clears any previously typed code before initCode sets the mask and minimum length.
        codeFragment.setValue("");
        initCode();

        frameLayoutCode.setVisibility(View.VISIBLE);
        // Timeline: the code panel fades in from 200 ms, and the send-ok indicator, faded in only
        // when anim is true, fades out from 600 ms.
        new Handler().postDelayed(()->{
            frameLayoutCode.animate().setDuration(500).alpha(1.0f).start();
        }, 200);
        new Handler().postDelayed(()->{
            frameLayoutSendOk.animate().setDuration(300).alpha(0.0f).start();
        }, 600);
    }

    /**
     * _phone is the full value sent to the server. value is the displayed text, kept in the phone
     * field and in the "phone" preference. Without allow_otps, no request is made and the code
     * step opens after 100 ms.
     */
    protected void sendPassword(final String _phone, final String value) {
        phone = value;
        nSendTime = System.currentTimeMillis();
        Log.i(TAG, "value: phone: " + value);

        GlobalVar.GlobalVars().setPrefStr("phone", value);
        GlobalVar.GlobalVars().hideError(4L);
        if(getResources().getBoolean(R.bool.allow_otps))
            Auth.otps(_phone, new ResponseObject.LoaderAll() {
                        @Override
                        public void onLoad(String result) {
                            Metrics.eventGlobal("send_password");
                            new Handler().postDelayed(() -> showCode(true), 100);
                            Log.i(TAG, "OTPS: " + result);
                        }

                        @Override
                        public void onError(int code, Message error) {
                            authLoaderFragmentContainer.setVisibility(View.GONE);
                            if (error != null) {
                                Log.i(TAG, "OTPS error: " + error.getMessage());
                                Log.i(TAG, "OTPS error_code: " + error.error_code);
                            }
                            // These three error codes end the flow with an alert that leads back
                            // to the phone step; no user is created.
                            if (error != null && error.error_code != null &&
                                    (error.error_code.equals("permission_denied") || error.error_code.equals("invalid_format") || error.error_code.equals("account_inactive"))
                            ) {
                                Metrics.pageIndex("phone_error");
                                BaseDialog.alertError("", error.getMessage(), WinTools.getString(R.string.dialog_close), new BaseDialog.ConfirmAction() {
                                    @Override
                                    public void onAccept() {
                                        backPhone();
                                    }

                                    @Override
                                    public void onCancel() {
                                        backPhone();
                                    }
                                }).show();
                                return;
                            }

                            // For any other failure, the user is created if creation is allowed
                            // and the request is repeated. For example, otps fails, create
                            // succeeds, isNew becomes true, sendPassword runs again after 100 ms
                            // and, on success, showCode(true) runs.
                            if (WinTools.getContext().getResources().getBoolean(R.bool.allow_create)) {
                                Users.create(_phone, new Users.UserLoad() {
                                    @Override
                                    public void onLoad(Users user) {
                                        isNew = true;
                                        Metrics.eventGlobal("create_user");
                                        new Handler().postDelayed(() -> sendPassword(_phone, value), 100);
                                    }

                                    @Override
                                    public void onError(int code, Message error) {
                                        if (error != null && "permission_denied".equals(error.error_code)) {
                                            BaseDialog.alertError("", error.getMessage(), WinTools.getString(R.string.dialog_close), new BaseDialog.ConfirmAction() {
                                                @Override
                                                public void onAccept() {
                                                    backPhone();
                                                }

                                                @Override
                                                public void onCancel() {
                                                    backPhone();
                                                }
                                            }).show();
                                        } else {
                                            // Any other creation error still moves to the code
                                            // step without the send-ok animation, and posts the
                                            // error under id 4, which hideError(4L) clears on the
                                            // next attempt.
                                            new Handler().postDelayed(() -> showCode(false), 100);

                                            GlobalVar.GlobalVars().error(error, 4L);
                                        }
                                    }
                                });
                            } else {
                                BaseDialog.alertError("", WinTools.getString(R.string.create_user_not_allow), WinTools.getString(R.string.dialog_close), new BaseDialog.ConfirmAction() {
                                    @Override
                                    public void onAccept() {
                                        backPhone();
                                    }

                                    @Override
                                    public void onCancel() {
                                        backPhone();
                                    }
                                }).show();
                            }
                        }
                    }

            );
        else
            new Handler().postDelayed(() -> showCode(true), 100);
    }

    protected void enterPhone(){
        Log.i(TAG, "AuthType: " + Auth.getAuthType());
        GlobalVar.GlobalVars().hideError(4L);
        if(phoneFragment == null)
            return;
        phoneFragment.setActive(false);
        // Login-type auth skips the one-time password and goes straight to the code step.
        if(Auth.getAuthType() == Auth.AuthType.login) {
            new Handler().postDelayed(()-> showCode(false), 100);
        }
        else {
            authLoaderFragmentContainer.setVisibility(View.VISIBLE);
            // The field gets the full value here, but sendPassword then overwrites it with the
            // displayed value.
            phone = phoneFragment.getFullValue();
            sendPassword(phone, phoneFragment.getValue());
        }
    }

    protected void show(){
        // After 100 ms, falls back to settings_container if there is no phone container, hides it
        // and fades it in over 500 ms after another 100 ms.
        new Handler().postDelayed(() -> {
            if(frameLayoutPhone == null)
                frameLayoutPhone = mMainView.findViewById(R.id.settings_container);
            if(frameLayoutPhone != null) {
                frameLayoutPhone.setAlpha(0.0f);
                new Handler().postDelayed(() -> frameLayoutPhone.animate().alpha(1.0f).setDuration(500).start(), 100);
                Log.i(TAG, "Start");
            } else
                Log.i(TAG, "Empty");
        }, 100);
    }
}
