/*
 * Shows a full-screen dialog for entering a four-character PIN and builds the parental-control
 * flows on top of it. Key, long-press and voice events reach onEvent, which edits the value field.
 * showValue then redraws four character cells and four mask cells, and enables Next only at length
 * four. Pressing Next hands the value to a PasswordDialogListener. The static helpers supply
 * listeners that either check it against Users.user.parental_code or chain an enter-then-repeat
 * sequence, opening each next dialog after a short Handler delay once the previous one is
 * dismissed. The steps record page changes through Metrics.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.a24h.widgets.keyboard.KeyView;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import es.dmoral.toasty.Toasty;

public class PasswordDialog extends EventDialog {
    private static final String TAG = "PasswordDialog";
    /**
     * Heading text, read only in onCreate, so setTitle must be called before the first show() to
     * take effect.
     */
    protected String Title;
    /**
     * True only after cancel() on the current showing; show() resets it, and isCancel reports it.
     */
    protected boolean cancel = false;
    /**
     * Copied from setCancelable and read in onCreate to show or hide the exit button, so it must
     * be set before the first show().
     */
    protected boolean mCancelable = true;
    /**
     * Layout set as content in onCreate; it must contain every view id looked up there, in
     * showValue and in success.
     */
    protected int res_layout = R.layout.dialog_v3_password;
    /**
     * valueView1..4 display the entered characters; valueView2_1..2_4 display the mask row, a
     * space over a filled position and a bullet over an empty one.
     */
    protected TextView valueView1, valueView2, valueView3, valueView4, valueView2_4, valueView2_3, valueView2_2, valueView2_1;
    /**
     * Entered code; key input never grows it past four characters, while setValue and voice input
     * assign it as given.
     */
    protected String value = "";
    /**
     * When false, showValue draws '*' in place of each entered character.
     */
    protected boolean showValue = true;
    /**
     * Progress overlay made visible by showLoader; it is looked up in onCreate, so showLoader
     * needs the dialog already shown.
     */
    protected FrameLayout loader;

    /**
     * Receives Next presses and cancellation; it may be set after show() because the Next click
     * handler reads it at click time.
     */
    protected PasswordDialogListener passwordDialogListener;

    // Установка слушателя ввода пароля
    public void setPasswordDialogListener(PasswordDialogListener listener) {
        this.passwordDialogListener = listener;
    }

    public PasswordDialog(EventsActivity activity) {
        super(activity);
    }

    @Override
    public boolean isCancel() {
        return cancel;
    }

    public void setTitle(String title) {
        this.Title = title;
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        mCancelable = flag;
    }

    /**
     * Android runs this on the first show(), so Title, mCancelable and any value from setValue
     * must be in place before then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(res_layout);

        Window wind = this.getWindow();
        if (wind != null) {
            // The dialog fills the screen.
            wind.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            wind.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }
        loader = findViewById(R.id.loader_frame);

        // With cancelling allowed, the exit button goes through cancel(), which notifies the
        // listener; otherwise the button is removed.
        if (mCancelable==true)
            findViewById(R.id.btnExit).setOnClickListener(view -> PasswordDialog.this.cancel());
        else
            findViewById(R.id.btnExit).setVisibility(View.GONE);

        // The listener's boolean result is ignored here; closing or resetting the dialog is left
        // to the listener.
        findViewById(R.id.btnNext).setOnClickListener(view -> {
            if (passwordDialogListener != null)
                passwordDialogListener.onEnter(value);
        });

        ((TextView) findViewById(R.id.title)).setText(Title);
        valueView1 = findViewById(R.id.value_1);
        valueView2 = findViewById(R.id.value_2);
        valueView3 = findViewById(R.id.value_3);
        valueView4 = findViewById(R.id.value_4);

        valueView2_1 = findViewById(R.id.value2_1);
        valueView2_2 = findViewById(R.id.value2_2);
        valueView2_3 = findViewById(R.id.value2_3);
        valueView2_4 = findViewById(R.id.value2_4);

        // Draws whatever value was stored before the views existed, for example a code prefilled
        // by setValue.
        showValue();
        Log.i(TAG, "onCreate");
    }

    public void showLoader(String titleProgress){
        ((TextView) findViewById(R.id.process)).setText(titleProgress);
        loader.setVisibility(View.VISIBLE);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        // Before onCreate, showValue returns early and the stored value is drawn when the dialog
        // is created.
        this.value = value;
        action("useNumEnable", 0L);
        showValue();
    }

    @Override
    public void dismiss() {
        Log.i(TAG, "dismiss");
        // Removes the on-screen keyboard fragment hosted in the activity when the dialog closes;
        // commitAllowingStateLoss avoids an exception if the activity state was already saved.
        if (getActivity() != null) {
            FragmentManager fm = ((EventsActivity) getActivity()).getSupportFragmentManager();
            Fragment f = fm.findFragmentById(R.id.password_keyboard);
            if (f != null) {
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.remove(f);
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
        super.dismiss();
    }


    @Override
    protected void onEvent(String event, long value, Intent object) {
        super.onEvent(event, value, object);
        switch (event) {
            // Replaces the whole entry with the recognised text, without the four-character limit
            // applied to key input.
            case "voice_input_value": {
                Name item = (Name) object.getSerializableExtra("obj");
                if (item != null) {
                    this.value = item.name;
                    showValue();
                }
            }
            break;
            // keyView.code identifies the key; the long value parameter, not the value field,
            // selects upper case for typed characters.
            case "inputKey": {
                KeyView keyView = (KeyView) object.getSerializableExtra("obj");
                if (keyView.code == KeyEvent.KEYCODE_DEL) {
                    if (this.value.length() > 0) {
                        // Drops the last character; on reaching empty it posts shift_up, the
                        // opposite of the shift_down sent after adding a character.
                        this.value = this.value.substring(0, this.value.length() - 1);
                        if (this.value.length() == 0)
                            action("shift_up", 0L);
                    }
                } else {
                    Metrics.eventUnique("add_char");
                    // Example: value "12", a key showing "a" and event value 1 give "12A"; event
                    // value 0 gives "12a". A fifth character is built but discarded by the length
                    // check.
                    String val = this.value + ((value != 0 ? keyView.showValue().toUpperCase() : keyView.showValue()));
                    if (val.length() <= 4) {
                        this.value = val;
                        action("shift_down", 0L);
                    }
                }
                showValue();
                // At four characters focus moves to Next, which showValue has just enabled.
                if (this.value.length() == 4) {
                    findViewById(R.id.btnNext).requestFocus();
                }
            }
            break;
            // The long argument holds the key code here; long presses of other keys leave the
            // entry unchanged and only redraw.
            case "longKeyPress":
                // A long press on delete clears the whole entry.
                if (value == KeyEvent.KEYCODE_DEL)
                    this.value = "";
                showValue();
                break;
        }
    }

    @Override
    public void cancel() {
        // Set before the listener runs, so isCancel() is already true inside the callback;
        // Android's cancel() then dismisses, passing through the dismiss override.
        cancel = true;
        if (passwordDialogListener != null)
            passwordDialogListener.cancel();
        super.cancel();
    }

    @Override
    public void show() {
        // A dialog shown again starts uncancelled.
        cancel = false;
        super.show();
    }

    // Описание слушателя - ввод пароля и отмена
    public interface PasswordDialogListener {
        /**
         * Called with the current value on Next; helpers in this file return whether the code was
         * accepted, but the dialog itself ignores the result.
         */
        boolean onEnter(String value);

        /**
         * Called from cancel(), before the dialog is dismissed.
         */
        void cancel();
    }


    protected void showValue() {
        // Returns early until onCreate has looked up the views, which lets setValue run before
        // show().
        if (getActivity() == null)
            return;
        if (valueView1 == null)
            return;

        StringBuilder sb = new StringBuilder();
        StringBuilder mask = new StringBuilder();
        int p = 0;
        // Every character of the template "0000" is a digit slot, so each of the four positions
        // takes the next entered character or, once value runs out, a bullet. Example: value "12"
        // gives sb "12" and mask "  ••".
        for (int i = 0; i < "0000".length(); i++) {
            if ("0000".startsWith("0", i)) {
                if (value.length() > p) {
                    // p advances only on digit slots, so it indexes value while i walks the
                    // template.
                    sb.append(showValue ? value.charAt(p) : "*");
                    mask.append(" ");
                    p += 1;
                } else
                    mask.append('\u2022');
            } else {
                mask.append("0000".charAt(i));
                if (value.length() > p)
                    sb.append("0000".charAt(i));
            }
        }

        for (int x = 0; x < mask.length(); x++){
            String chr = mask.substring(x, x + 1);
            if (x == 0)
                valueView2_1.setText(chr);
            if (x == 1)
                valueView2_2.setText(chr);
            if (x == 2)
                valueView2_3.setText(chr);
            if (x == 3)
                valueView2_4.setText(chr);
        }

        // Positions past the entered length are cleared, so deleting a character empties its cell.
        for (int x = 0; x < 4; x++){
            String chr;
            if (x < sb.length()){
                chr = sb.substring(x, x + 1);
            }else
                chr = "";
            if (x == 0)
                valueView1.setText(chr);
            if (x == 1)
                valueView2.setText(chr);
            if (x == 2)
                valueView3.setText(chr);
            if (x == 3)
                valueView4.setText(chr);
        }
        // Next is clickable only with exactly four characters; a longer value set by voice input
        // leaves it disabled.
        findViewById(R.id.btnNext).setEnabled(value.length() == 4);
    }

    // Диалог ввода числового пароля с проверкой введенных цифр
    public static void changeValue(final Runnable runnable) {
        // Runs runnable only after the entered code equals Users.user.parental_code. A wrong code
        // shows an error message and a toast and clears the entry, keeping the dialog open for
        // another try.
        EventsHandler activity = WinTools.getActivity();
        if (activity == null)
            return;
        Metrics.pageIndex("password_dialog");
        final PasswordDialog passwordDialog = new PasswordDialog((EventsActivity) activity);
        passwordDialog.setTitle(WinTools.getContext().getString(R.string.password_enter_title_dialog));
        passwordDialog.setPasswordDialogListener(new PasswordDialogListener() {
            @Override
            public boolean onEnter(String value) {
                // A missing user counts as a wrong code.
                boolean change = Users.user != null && value.equals(Users.user.parental_code);
                if (!change) {
                    GlobalVar.GlobalVars().error(new Message(WinTools.getContext().getString(R.string.settings_password_error)), 4L);
                    Toasty.error(WinTools.getContext(), WinTools.getContext().getString(R.string.settings_password_error),Toast.LENGTH_SHORT ).show();
                    passwordDialog.setValue("");
                } else {
                    passwordDialog.dismiss();
                    // runnable runs on this thread's looper 100 ms after the dialog is dismissed.
                    new Handler().postDelayed(runnable, 100);
                }
                return change;
            }

            @Override
            public void cancel() {
                // Cancelling only records the return to the previous page; runnable is not run.
                Metrics.backLast();
            }
        });
        passwordDialog.show();
    }

    // Результат проверки пароля
    public interface ParentControl {
        /**
         * Called after the code has been accepted or, in the setup flow, saved.
         */
        void success();

        /**
         * Called on a wrong code, while the error dialog may still be open.
         */
        void failed();

        void cancel();
    }

    /**
     * Starts the setup flow with an empty entry; the activity guard is repeated in the
     * three-argument overload.
     */
    public static void parentControlInit(String prefix, final ParentControl parentControl) {
        if (WinTools.getActivity() == null)
            return;
        parentControlInit(prefix, parentControl, "");
    }


    // 1) Диалог задания пин-кода для родительского контроля
    public static void parentControlInit(final String prefix, final ParentControl parentControl, String lastValue) {
        if (WinTools.getActivity() == null)
            return;
        String p = Metrics.getCurrentPage();
        // Example: prefix "settings" gives page "settings_new_password_dialog", and an empty
        // prefix gives "new_password_dialog". The page is indexed only if it is not already
        // current, so reopening this step for a retry does not record it again.
        String page = (prefix.isEmpty() ? "" : prefix + "_") + "new_password_dialog";
        if (!page.equals(p))
            Metrics.pageIndex(page);
        final PasswordDialog passwordDialog = new PasswordDialog((EventsActivity) WinTools.getActivity());
        passwordDialog.setTitle(WinTools.getContext().getString(R.string.password_set_title_dialog));
        // lastValue prefills the entry, so a retry shows the code typed before.
        passwordDialog.setValue(lastValue);
        // Set before show() so onCreate hides the exit button and this first step cannot be
        // cancelled.
        passwordDialog.setCancelable(false);
        passwordDialog.show();
        passwordDialog.setPasswordDialogListener(new PasswordDialogListener() {
            @Override
            public boolean onEnter(String value) {
                // The first entry is not saved here; it goes to the repeat step, which saves it
                // only if the same code is typed again.
                passwordDialog.dismiss();
                parentControlRecheck(prefix, value, new ParentControl() {
                    @Override
                    public void success() {
                        parentControl.success();
                    }

                    @Override
                    public void failed() {
                        // Reopens this step with the entered code prefilled.
                        parentControlInit(prefix, parentControl, value);
                    }

                    @Override
                    public void cancel() {
                        // Cancelling the repeat step returns to this step after 50 ms, again
                        // prefilled with the first entry.
                        new Handler().postDelayed(() ->
                                parentControlInit(prefix, parentControl, value), 50);

                    }
                });
                // Returns false although the flow continues; no check is made at this step.
                return false;
            }

            // Left empty because this dialog is created non-cancelable.
            @Override
            public void cancel() {
            }
        });
    }

    /**
     * Replaces the input area with the success view and fades it out over 1000 ms; callers close
     * the dialog after a delay that covers the fade.
     */
    public void success() {
        findViewById(R.id.inputPhone).setVisibility(View.GONE);
        findViewById(R.id.success).setVisibility(View.VISIBLE);
        findViewById(R.id.success).animate().alpha(0f).setDuration(1000).start();

    }

    // 2) Диалог повторного ввода пароля для дополнительной проверки - путем отправки запроса смены
    public static void parentControlRecheck(String prefix, final String source_value, ParentControl p) {
        // Opens the repeat step 10 ms later, after the calling dialog has been dismissed.
        new Handler().postDelayed(() ->
                parentControlRecheckLocal(prefix, source_value, p), 10);
    }

    /**
     * Shows the repeat-entry dialog for a code typed in the first step. A match saves it through
     * Users.user.parentalCode. A mismatch or a save error offers to restart the first step with
     * source_value prefilled, and cancelling reports parentControl.cancel().
     */
    public static void parentControlRecheckLocal(final String prefix, final String source_value, final ParentControl parentControl) {
        if (WinTools.getActivity() == null)
            return;
        // Captured before this step's page is indexed, so each exit path can return Metrics to
        // where the flow was.
        String currentPage = Metrics.getCurrentPage();
        final String page = (prefix.isEmpty() ? "" : prefix + "_") + "recheck_password_dialog";
        Metrics.pageIndex(page);
        final PasswordDialog passwordDialog = new PasswordDialog((EventsActivity) WinTools.getActivity());
        passwordDialog.setTitle(WinTools.getContext().getString(R.string.password_rechek_title_dialog));
        passwordDialog.show();
        passwordDialog.setPasswordDialogListener(new PasswordDialogListener() {
            @Override
            public boolean onEnter(String value) {
                if (source_value.equals(value)) {
                    Users.user.parentalCode(value, new Users.UserLoad() {
                        @Override
                        public void onLoad(Users data) {
                            Metrics.pageIndex((prefix.isEmpty() ? "" : prefix + "_") + "change_password_dialog_success");
                            passwordDialog.success();
                            // 1100 ms is just past the 1000 ms fade started by success(), so the
                            // animation finishes before the dialog closes and the caller is told.
                            new Handler().postDelayed(() -> {
                                passwordDialog.dismiss();
                                parentControl.success();
                            }, 1100);
                        }

                        @Override
                        public void onError(int code, Message error) {
                            Metrics.pageIndex((prefix.isEmpty() ? "" : prefix + "_") + "password_change_error");
                            if (WinTools.CurrentActivity() != null) {
                                // Without a current activity the error is only recorded as a page
                                // and the dialog stays open.
                                ConfirmDialog dlg = BaseDialog.alert(WinTools.getString(R.string.message_error),
                                        (error==null ? WinTools.getString(R.string.password_save_errror_message) : error.getMessage()),
                                        WinTools.getString(R.string.error_password_repeat_action),
                                        new BaseDialog.ConfirmAction() {
                                            @Override
                                            public void onAccept() {
                                                passwordDialog.dismiss();
                                                new Handler().postDelayed(() -> parentControlInit(prefix, parentControl, source_value), 10);
                                            }

                                            @Override
                                            public void onCancel() {
                                                // Declining only restores the page; the repeat
                                                // dialog stays open for another try.
                                                Metrics.back(currentPage);
                                            }
                                        });
                                dlg.setCancelable(false);
                                dlg.setShowErrorTitle(true);
                                dlg.show();
                            }
                        }
                    });
                } else {
                    Metrics.pageIndex((prefix.isEmpty() ? "" : prefix + "_") + "recheck_password_dialog_error");
                    ConfirmDialog dlg = BaseDialog.alert(WinTools.getString(R.string.empty),
                            WinTools.getString(R.string.error_password_repeat_message),
                            WinTools.getString(R.string.error_password_repeat_action),
                            new BaseDialog.ConfirmAction() {
                                @Override
                                public void onAccept() {
                                    // Retry closes the repeat dialog and restarts from the first
                                    // step with the first code prefilled.
                                    passwordDialog.dismiss();
                                    Metrics.back(currentPage);
                                    new Handler().postDelayed(() -> parentControlInit(prefix, parentControl, source_value), 10);
                                }

                                @Override
                                public void onCancel() {
                                    Metrics.back(currentPage);
                                }
                            });
                    dlg.setCancelable(false);
                    dlg.setShowErrorTitle(true);
                    dlg.show();
                }
                // The outcome reaches the caller through parentControl, not through this return
                // value.
                return false;
            }

            @Override
            public void cancel() {
                // cancel() calls this before dismissing, so the page is restored first and then
                // the caller is told.
                Metrics.back(currentPage);
                if (parentControl != null)
                    parentControl.cancel();
            }
        });
    }

    // Диалог проверки пароля родительского контроля
    public static void parentControl(final ParentControl parentControl) {
        // Asks for the existing parental code and reports success, failure or cancellation to
        // parentControl.
        if (WinTools.getActivity() == null)
            return;
        String p = Metrics.getCurrentPage();
        Metrics.pageIndex("password_dialog");
        final PasswordDialog passwordDialog = new PasswordDialog((EventsActivity) WinTools.getActivity());
        passwordDialog.setTitle(WinTools.getContext().getString(R.string.password_set_title_dialog));

        passwordDialog.show();
        // Runs on every close, including cancel and a correct code, returning Metrics to the page
        // captured before the dialog opened.
        passwordDialog.setOnDismissListener(dialog -> {
            Metrics.back(p, 0L);
        });
        passwordDialog.setPasswordDialogListener(new PasswordDialogListener() {
            @Override
            public boolean onEnter(String value) {
                // Compared against the stored parental code of Users.user.
                boolean val = value.equals(Users.user.parental_code);
                if (val == false) {
                    Metrics.event("password_error", 0L);
                    Metrics.pageIndex("password_dialog_error");
                    // The error dialog offers retry, which clears the entry, or cancel, which
                    // cancels the password dialog and so reaches parentControl.cancel through the
                    // listener below.
                    BaseDialog.confirmError(WinTools.getContext().getString(R.string.password_enter_title_dialog),
                            WinTools.getContext().getString(R.string.settings_password_error),
                            WinTools.getString(R.string.auth_error_continue),
                            WinTools.getString(R.string.dialog_cancel),
                            new BaseDialog.ConfirmAction() {
                                @Override
                                public void onAccept() {
                                    Metrics.event("password_dialog_error_accept", 0L);
                                    Metrics.back("password_dialog", 0L);
                                    passwordDialog.setValue("");
                                }

                                @Override
                                public void onCancel() {
                                    Metrics.event("password_dialog_error_cancel", 0L);
                                    Metrics.back("password_dialog", 0L);
                                    passwordDialog.cancel();
                                }
                            }).show();
                    // failed() is reported at once, before the user answers the error dialog, so a
                    // caller may later also receive cancel() for the same prompt.
                    if (parentControl != null)
                        parentControl.failed();
                } else {
                    Metrics.event("password_ok", 0L);
                    passwordDialog.dismiss();
                    if (parentControl != null)
                        parentControl.success();
                }
                return val;
            }

            @Override
            public void cancel() {
                if (parentControl != null)
                    parentControl.cancel();
            }
        });
    }


    // Смена четырех значного пин кода
    /*
    Отображение окна для смены пин кода пользователя
     */

    public static void changePinCode(final ParentControlCallback parentControl) {
        // Starts the change flow with an empty entry and a forward page transition.
        changePinCode(parentControl, "", false);
    }

    /**
     * back is true when returning from the confirm step, so Metrics moves back to the page instead
     * of recording it again; value prefills the entry.
     */
    public static void changePinCode(final ParentControlCallback parentControl, String value, boolean back) {
        if (WinTools.getActivity() == null) {
            return;
        }

        // Page restored if the user cancels this step.
        String page_back = Metrics.getCurrentPage();
        if (back)
            Metrics.back("settings_new_password_dialog");
        else
            Metrics.pageIndex("settings_new_password_dialog");
        final PasswordDialog passwordDialog = new PasswordDialog((EventsActivity) WinTools.getActivity());
        passwordDialog.setValue(value);
        passwordDialog.setTitle(WinTools.getContext().getString(R.string.password_change_title_dialog));
        passwordDialog.show();
        passwordDialog.setPasswordDialogListener(new PasswordDialogListener() {
            @Override
            public boolean onEnter(String value) {
                passwordDialog.dismiss();
                // The confirm dialog opens 20 ms after this one is dismissed and receives the
                // entered code to compare against.
                new Handler().postDelayed(() -> changeCheckPinCode(parentControl, value), 20);
                return true;
            }

            @Override
            public void cancel() {
                Metrics.back(page_back);
                if (parentControl != null)
                    parentControl.cancel();
            }
        });
    }

    /**
     * Second step of the change flow: asks for the new code again, and only a matching entry is
     * saved through Users.user.parentalCode.
     */
    public static void changeCheckPinCode(final ParentControlCallback parentControl, final String setValue) {
        if (WinTools.getActivity() == null)
            return;

        // Page restored if saving fails.
        final String p = Metrics.getCurrentPage();
        Metrics.pageIndex("settings_confirm_password_dialog");
        final PasswordDialog passwordDialog = new PasswordDialog((EventsActivity) WinTools.getActivity());
        passwordDialog.setTitle(WinTools.getContext().getString(R.string.password_change_chack));
        passwordDialog.show();
        passwordDialog.setPasswordDialogListener(new PasswordDialogListener() {
            @Override
            public boolean onEnter(String value) {
                boolean val = value.equals(setValue);

                if (val == false) {
                    Metrics.event("password_error", 0L);
                    Metrics.pageIndex("password_dialog_error");

                    // Retry clears the entry; cancel cancels this dialog, which through the
                    // listener below reopens the first step.
                    final ConfirmDialog dialog = BaseDialog.confirmVertical(WinTools.getContext().getString(R.string.empty),
                            WinTools.getContext().getString(R.string.password_change_errror_message),
                            WinTools.getString(R.string.auth_error_continue),
                            WinTools.getString(R.string.dialog_cancel),
                            new BaseDialog.ConfirmAction() {
                                @Override
                                public void onAccept() {
                                    Metrics.event("password_dialog_error_accept", 0L);
                                    Metrics.back("password_dialog", 0L);
                                    passwordDialog.setValue("");
                                }

                                @Override
                                public void onCancel() {
                                    Metrics.event("password_dialog_error_cancel", 0L);
                                    Metrics.back("password_dialog", 0L);
                                    passwordDialog.cancel();
                                }
                            });
                    dialog.setShowErrorTitle(true);
                    dialog.show();

                } else {
                    Metrics.event("password_change");
                    // With no loaded user nothing is saved and the dialog stays open.
                    if (Users.user != null) {
                        Users.user.parentalCode(value, new Users.UserLoad() {
                            @Override
                            public void onLoad(Users user) {
                                // The loaded user replaces Users.user, so later checks in this
                                // file compare against the new code.
                                Users.user = user;
                                Metrics.event("password_change_ok");
                                Metrics.pageIndex("confirm_password_success");
                                passwordDialog.success();
                                // 1000 ms matches the success fade before the dialog closes and
                                // the caller is told.
                                new Handler().postDelayed(() -> {
                                    passwordDialog.dismiss();
                                    parentControl.success();
                                }, 1000);
                            }

                            @Override
                            public void onError(int code, Message error) {
                                Metrics.event("password_change_error");
                                GlobalVar.GlobalVars().error(error,  2L);
                                // After a save error the flow ends with cancel() instead of
                                // returning to the first step.
                                passwordDialog.dismiss();
                                Metrics.back(p);
                                parentControl.cancel();
                            }
                        });
                    }
                }
                return val;
            }

            @Override
            public void cancel() {
                passwordDialog.success();
                // Cancelling the confirm step goes back to the first step with the first code
                // prefilled and back set, so Metrics returns to that page rather than indexing it
                // anew.
                new Handler().postDelayed(() -> changePinCode(parentControl, setValue, true), 10);
            }
        });
    }

}
