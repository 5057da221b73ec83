/*
 * Runs a two-step sign-in dialog: first a phone (or login) entry step, then a code entry step,
 * with a loader panel shown while requests run. Events from the hosting fragments drive the flow.
 * A first "phone_send" calls enterPhone, which updates the user's phone and requests a one-time
 * password through sendPassword; showCode then swaps the panels. A second "phone_send" calls
 * enterCode, which logs in and checks the device before ActiveUser either dismisses the dialog or,
 * for a new user, may show a gift dialog and load payment data. Whichever of phoneFragment and
 * codeFragment is active decides which step send, cancel and back keys apply to, and dismiss
 * removes the fragments that onCreate looked up.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.Managers.GiftManager;
import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.PhoneFragment;
import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.MainLoaderFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.EventDialog;
import ag.common.data.ResponseObject;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.FabricWrapper;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.lang.reflect.InvocationTargetException;

public class AuthDialog extends EventDialog  {
    private static final String TAG = AuthDialog.class.getSimpleName();

    /**
     * Class that getAuthDialog instantiates; it must declare a public constructor taking an
     * EventsHandler and produce an AuthDialog, or creation fails.
     */
    protected static Class<?> authDialogClass = AuthDialog.class;


    /**
     * Builds the dialog by reflection through the (EventsHandler) constructor of authDialogClass.
     * Each of the four caught reflection exceptions is printed and turns into a null result, so
     * callers must check for null; a class that is not an AuthDialog makes the cast throw instead.
     */
    public static AuthDialog getAuthDialog(EventsHandler activity) {
        try {
            AuthDialog dlg = (AuthDialog) authDialogClass.getConstructor( EventsHandler.class).
                    newInstance(activity);
            return dlg;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Static, so the replacement class applies to every later getAuthDialog call from any caller.
     */
    public static void setAuthDialogClass(Class<?> classDlg) {
        authDialogClass = classDlg;
    }

    protected FrameLayout frameLayoutCode, frameLayoutPhone;
    protected PhoneFragment codeFragment;
    protected FrameLayout frameLayoutSendOk;
    protected FrameLayout authLoaderFragmentContainer;
    protected MainLoaderFragment authLoaderFragment;
    protected PhoneFragment phoneFragment;
    /**
     * prefixPage is prepended to every Metrics page name, e.g. "settings" yields
     * "settings_login_phone"; phoneTitle becomes the phone step title.
     */
    private String phoneTitle = "", prefixPage = "";

    /**
     * showGift gates the gift dialog in ActiveUser; isNew is set in enterPhone from whether
     * updatePhone succeeded, and it decides the sign-up versus sign-in metrics and the gift path.
     */
    protected boolean showGift = true, isNew = false;
    /**
     * Last phone value taken from the phone step; it prefills the field and feeds the code step
     * description.
     */
    protected String phone = "";

    public void setPhoneTitle(String phoneTitle) {
        this.phoneTitle = phoneTitle;
    }

    public void setPrefixPage(String prefixPage) {
        this.prefixPage = prefixPage;
    }

    public AuthDialog(EventsHandler activity) {
        super(activity);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the containers and fragment ids looked up below.
        setContentView(R.layout.dialog_auth);
        // Set up the window layout
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setWindowAnimations(R.style.EpgDialogTheme2);
        }
        frameLayoutPhone = findViewById(R.id.phone_container);
        frameLayoutCode = findViewById(R.id.code_container);
        authLoaderFragmentContainer = findViewById(R.id.authLoaderFragmentContainer);
        frameLayoutSendOk = findViewById(R.id.send_ok);
        // The fragments are found in the host activity's fragment manager, reached through the
        // handler's activity, which is cast to EventsActivity.
        FragmentManager fm = ((EventsActivity) getActivity().getActivity()).getSupportFragmentManager();
        phoneFragment = (PhoneFragment) fm.findFragmentById(R.id.phone_view);
        codeFragment = (PhoneFragment) fm.findFragmentById(R.id.code_view);
        authLoaderFragment = (MainLoaderFragment) fm.findFragmentById(R.id.authLoaderFragment);
        // Later steps use phoneFragment and codeFragment without null checks, so only this setup
        // is skipped when the phone fragment is missing.
        if (phoneFragment != null)
            initPhone();
    }

    /**
     * Fills the phone step. When phone is null and a non-guest user is loaded, the stored user
     * phone is used, with its first character dropped if it is longer than 10 characters, e.g.
     * "71234567890" becomes "1234567890"; otherwise the field value is set as is.
     */
    protected void initPhone() {
        Metrics.pageIndex(prefixPage + "_login_phone");
        phoneFragment.setTitleView(phoneTitle, WinTools.getString(R.string.settings_auth_phone_description));
        phoneFragment.setAcceptTitle(WinTools.getString(R.string.settings_auth_next));
        phoneFragment.setActive(true);
        phoneFragment.setMask(WinTools.getContext().getString(R.string.phone_mask_show));
        // Minimum input length comes from an integer resource.
        phoneFragment.setMin(WinTools.getContext().getResources().getInteger(R.integer.app_auth_len_min));
        phoneFragment.setValue(phone);

        if (phone == null) {
            if (Users.user != null && !Users.user.is_guest) {
                String phone = Users.user.phone;
                if (phone == null)
                    phone = "";
                if (phone.length() > 10) {
                    phone = phone.substring(1);
                }
                phoneFragment.setValue(phone);
            }
        } else {
            phoneFragment.setValue(phone);

        }
    }

    /**
     * For phone auth the title embeds the entered number formatted with the display mask; for
     * other auth types it keeps the generic code title.
     */
    protected void initCode() {
        String title = WinTools.getString(R.string.settings_auth_code);
        if (Auth.getAuthType() == Auth.AuthType.phone) {
            String phone = GlobalVar.maskedText2(WinTools.getContext().getString(R.string.phone_mask_show), phoneFragment.getValue());
            title = WinTools.getContext().getResources().getString(R.string.settings_auth_code_sms, phone);
        }
        codeFragment.setTitleView(title,
                WinTools.getContext().getResources().getString(R.string.settings_auth_code_description, phone));
        codeFragment.setAcceptTitle(WinTools.getString(R.string.settings_auth_next));
        codeFragment.setActive(true);
        // Activation is repeated 50 ms later, after the current main-loop pass, in addition to the
        // immediate call above.
        new Handler().postDelayed(
                ()->{
                    codeFragment.setActive(true);
                }, 50);

        codeFragment.setMask(WinTools.getContext().getString(R.string.code_mask_show));
        codeFragment.setValue("");
    }

    /**
     * Static, so failures add up across all dialog instances; the post-increment means the first
     * failure reports 0.
     */
    static public int loginFailed=0;

    @Override
    protected void onEvent(String event, long param, Intent data ) {
        super.onEvent(event, param, data);
        switch (event) {
            case "on_activity_result":
                // exit_app closes the host activity; a device start or device add result re-runs
                // the device check, which continues into ActiveUser.
                switch (ActivityResult.getValue((int)param)) {
                    case exit_app:
                        if (activity != null)
                            activity.getActivity().finish();
                        break;
                    case start_app_device:
                    case device_add:
                        Device.deviceCheck(this::ActiveUser);
                }
                break;

            case "phone_send":
                // The active flag tells which step the accept button belongs to.
                if (phoneFragment.isActive()) {
                    Metrics.event("next");
                    enterPhone();
                } else if (codeFragment.isActive()) {
                    enterCode();
                    Metrics.event("next");
                }
                break;

            case "phone_cancel":
                // Cancel on the phone step closes the dialog; on the code step it returns to the
                // phone step instead.
                if (phoneFragment.isActive()) {
                    phoneFragment.setActive(false);
                    cancel();
                } else {
                    backPhone();
                }
                break;

            case "inputKey":
                Metrics.eventUnique("add_char");
                inputKey();
                break;
        }

    }

    /**
     * Empty hook for subclasses, called on each "inputKey" event after the metric is sent.
     */
    protected void inputKey() {

    }

    /**
     * Sends the full phone value as login and the code as password, hiding the code panel behind
     * the loader meanwhile. Success runs the device check, then ActiveUser; failure restores the
     * code panel and shows loginError 50 ms later.
     */
    protected void enterCode() {
        Log.i(TAG, prefixPage + "_enterCode");
        String code;
        codeFragment.setActive(false);
        code = phoneFragment.getFullValue();
        String password = codeFragment.getValue();
        frameLayoutCode.setVisibility(View.GONE);
        authLoaderFragmentContainer.setVisibility(View.VISIBLE);

        Auth.loginAll(code, password, new Auth.accessToken() {
                    @Override
                    public void onLoad(Auth.Token token) {
                        Log.i(TAG, "enterCode-ok");

                        Metrics.event("loginOk", 0L);
                        if (isNew) {
                            Metrics.event("sign_up_guest", 0L);
                        } else {
                            Metrics.event("sign_in_guest", 0L);
                        }
                        Device.deviceCheck(AuthDialog.this::ActiveUser);
                        FabricWrapper.auth(isNew, true, "phone");
                    }

                    @Override
                    public void onError(int error, Message msg) {
                        frameLayoutCode.setVisibility(View.VISIBLE);
                        authLoaderFragmentContainer.setVisibility(View.GONE);
                        String name = "";
                        // With no error message the dialog shows an empty error text.
                        if (msg != null && msg.error != null) {
                            name = msg.error.message;
                        }
                        Log.i(TAG, "Error Message:" + name);
                        Metrics.event("loginFailed", loginFailed++);
                        // Copied into a variable assigned once, because name is reassigned above
                        // and a lambda can only capture effectively final locals.
                        String name2 = name;
                        new Handler().postDelayed(
                                ()->{
                                    loginError(name2);

                                }, 50);
                        FabricWrapper.auth(isNew, false, "phone");
                    }
                });
    }

    /**
     * Shown only while a current activity exists; without one the code step stays inactive. Accept
     * returns to the phone step after 100 ms; cancel reactivates the code step and reports going
     * back to the code page.
     */
    protected void loginError(String error) {
        Metrics.pageIndex(prefixPage + "_login_error");
        codeFragment.setActive(false);
        if (WinTools.CurrentActivity() != null) {
            ConfirmDialog dlg;
            dlg = BaseDialog.confirmError(WinTools.getString(R.string.auth_error_title),
                    error,
                    WinTools.getString(R.string.auth_error_continue),
                    WinTools.getString(R.string.dialog_cancel),
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            Metrics.event("login_error_repeat");
                            new Handler().postDelayed(()->{backPhone();}, 100);
                        }

                        @Override
                        public void onCancel() {
                            codeFragment.setActive(true);
                            Metrics.event("login_error_cancel");
                            new Handler().postDelayed( ()->{Metrics.back(prefixPage + "_login_code");} , 10);

                        }
                    });
            dlg.show();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        boolean result = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "dispatchKeyEvent keyCode:"+event.getKeyCode());
            if (GlobalVar.isBack(event)){
                result = true;
                if (phoneFragment.isActive()){
                    cancel();
                } else {
                    backPhone();
                }
            }
        }
        if (!result) {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }
    public void setShowGift(boolean setShow) {
        showGift = setShow;
    }

    /**
     * A returning user just closes the dialog. For a new user the code panel is hidden and the
     * "main" gift manager is checked; a gift dialog appears only when showGift, isOK and the
     * task's show flag all hold, and newUser runs either after that dialog is dismissed or at
     * once.
     */
    protected void ActiveUser() {
        Log.i(TAG,"ActiveUser");
        if (isNew()) {
            frameLayoutCode.setVisibility(View.GONE);
            GiftManager.getInstance("main").check((isOK, subscription, taskGift)->{
                if (AuthDialog.this.showGift && isOK && taskGift.isShow()) {
                    GiftDialog dlg = new GiftDialog(getActivity());
                    dlg.setGiftTask(taskGift);
                    dlg.setSubscription(subscription);
                    dlg.setOnDismissListener((d) -> newUser());
                    dlg.show();
                } else
                    newUser();
            });
        } else {
            dismiss();
        }
    }

    /**
     * Loads payment data behind the loader; the dialog is dismissed on both success and error, so
     * a failed load still closes it. Progress messages are ignored.
     */
    protected void newUser(){
        authLoaderFragmentContainer.setVisibility(View.VISIBLE);
        GlobalDataLoader.getInstance().start(DataLoader.TaskType.payment,
                new DataLoader.Loader() {
                    @Override
                    public void onLoad() {
                        authLoaderFragmentContainer.setVisibility(View.GONE);
                        AuthDialog.this.dismiss();
                    }
                    @Override
                    public void onInfo(String msg) {
                    }

                    @Override
                    public void onError(int code, Message msg) {
                        authLoaderFragmentContainer.setVisibility(View.GONE);
                        AuthDialog.this.dismiss();
                    }
                });
    }

    public boolean isNew() {
        return isNew;
    }

    /**
     * Active flags switch at once, so keys go to the phone step while the 500 ms cross-fade runs;
     * the code panel is set to GONE only when the fade has ended.
     */
    protected void backPhone(){
        Metrics.back(prefixPage + "_login_phone");
        codeFragment.setActive(false);
        phoneFragment.setActive(true);
        frameLayoutPhone.setVisibility(View.VISIBLE);
        new Handler().postDelayed(
                ()->{
                    frameLayoutCode.setVisibility(View.GONE);
                    phoneFragment.setActive(true);
                }, 500);

        frameLayoutCode.animate()
                .setDuration(500)
                .alpha(0f)
                .start();
        frameLayoutPhone.animate()
                .setDuration(500)
                .alpha(1f)
                .start();
    }

    /**
     * The parameter shadows the field and is true only after a password was sent successfully,
     * which fades in the send_ok banner. The code panel fades in after 200 ms and the banner fades
     * out from 600 ms; the phone panel is only made transparent, not hidden.
     */
    protected void showCode(boolean isNew){
        Metrics.pageIndex(prefixPage + "_login_code");
        authLoaderFragmentContainer.setVisibility(View.GONE);
        frameLayoutPhone.setAlpha(0f);
        phoneFragment.setActive(false);

        if (isNew) {
            frameLayoutSendOk.animate()
                    .setDuration(500)
                    .alpha(1f)
                    .start();
        }

        codeFragment.setValue("");
        initCode();

        frameLayoutCode.setVisibility(View.VISIBLE);
        new Handler().postDelayed(
                ()->frameLayoutCode.animate()
                        .setDuration(500)
                        .alpha(1f)
                        .start(), 200);
        new Handler().postDelayed(() -> {
            frameLayoutSendOk.animate()
                    .setDuration(300)
                    .alpha(0f)
                    .start();
        }, 600);
    }

    /**
     * Stores the number under the "phone" preference, clears error slot 4 and requests a one-time
     * password. The three listed error codes show an alert whose buttons both return to the phone
     * step; any other error, 403 included, still opens the code step, just without the banner.
     */
    protected void sendPassword(String str) {
        GlobalVar.GlobalVars().setPrefStr("phone", str);
        GlobalVar.GlobalVars().hideError(4);
        Auth.otps(str,
                new ResponseObject.LoaderAll() {

                    @Override
                    public void onError(int error, Message msg) {

                        if (msg != null && msg.error_code!=null &&
                                (msg.error_code.equals("permission_denied")||
                                        msg.error_code.equals("invalid_format")||
                                        msg.error_code.equals("account_inactive")))
                        {
                            Metrics.pageIndex(prefixPage + "_phone_error");
                            BaseDialog.alertError("",
                                    msg.getMessage(),
                                    WinTools.getString(R.string.dialog_close),
                                    new BaseDialog.ConfirmAction() {
                                        @Override
                                        public void onAccept() {
                                            backPhone();
                                        }

                                        @Override
                                        public void onCancel() {
                                            backPhone();
                                        }
                                    }).show();
                        } else if (error == 403) {
                            showCode(false);
                        } else {
                            showCode(false);
                        }
                    }

                    @Override
                    public void onLoad(String str) {
                        showCode(true);
                        Log.i(TAG, "otps:" + str);
                        Metrics.eventGlobal("send_password");
                    }
                });

    }

    /**
     * Login auth skips sending a password and opens the code step after 100 ms. Phone auth saves
     * the number to the user: success marks the user as new, failure marks them as not new and
     * shows the error in slot 4, and both then send the password.
     */
    protected void enterPhone() {
        GlobalVar.GlobalVars().hideError(4);
        if (phoneFragment != null) {

            phoneFragment.setActive(false);

            if (Auth.getAuthType() == Auth.AuthType.login) {
                new Handler().postDelayed(
                        ()-> showCode(false), 100);
            } else {
                authLoaderFragmentContainer.setVisibility(View.VISIBLE);
                phone = phoneFragment.getFullValue();
                // Users.user is used here without a null check.
                Users.user.updatePhone(phone, new Users.UserLoad() {
                    @Override
                    public void onError(int code, Message err) {
                        AuthDialog.this.isNew = false;
                        sendPassword(phone);
                        GlobalVar.GlobalVars().error(err, 4);
                    }

                    @Override
                    public void onLoad(Users user) {
                        AuthDialog.this.isNew = true;
                        sendPassword(phone);// send password
                    }
                });
            }
        }
    }

    @Override
    public void show() {
        Metrics.pageIndex(prefixPage + "_auth_dialog");
        super.show();
        new Handler().postDelayed(()->{
            if (frameLayoutPhone == null) {
                frameLayoutPhone = findViewById(R.id.settings_container);
            }

            if (frameLayoutPhone != null) {
                frameLayoutPhone.setAlpha(0f);
                new Handler().postDelayed(
                        ()->{
                            frameLayoutPhone.animate()
                                    .alpha(1f)
                                    .setDuration(500)
                                    .start();
                        }, 100);
                Log.i(TAG, "Start");
            } else {
                Log.i(TAG, "Empty");
            }
        }, 100);
    }

    @Override
    public void dismiss(){
        Log.i(TAG, "dismiss");
        // Here getActivity() itself is cast to FragmentActivity, unlike the lookup in onCreate.
        FragmentActivity activity = (FragmentActivity) getActivity();
        FragmentManager fm = activity.getSupportFragmentManager();

        if (frameLayoutPhone != null) {
            frameLayoutPhone.animate()
                    .alpha(0f)
                    .setDuration(500)
                    .start();
        }
        if (frameLayoutCode != null) {
            frameLayoutCode.animate()
                    .alpha(0f)
                    .setDuration(500)
                    .start();
        }

        if (authLoaderFragment != null) {
            fm.beginTransaction().remove(authLoaderFragment).commitAllowingStateLoss();
        }

        new Handler().postDelayed(
                () -> {
                    if (!fm.isDestroyed()) {
                        if (phoneFragment == null) {
                            phoneFragment = (PhoneFragment) fm.findFragmentById(R.id.phone_view);
                        }
                        if (phoneFragment != null) {
                            fm.beginTransaction().remove(phoneFragment).commitAllowingStateLoss();
                        }
                        if (codeFragment != null) {
                            fm.beginTransaction().remove(codeFragment).commitAllowingStateLoss();
                        }
                    }
                    // Runs whether or not the fragment manager was destroyed, so the dialog always
                    // closes.
                    super.dismiss();
                }
                , 600);
    }
}
