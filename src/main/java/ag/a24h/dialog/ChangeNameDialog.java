/*
 * Edits a profile name, or collects a new one, from an on-screen keyboard fragment and voice
 * input, both delivered as events to onEvent. Each edit redraws through showValue and calls
 * changeShift, which turns the keyboard's shift on only for an empty value so the first letter
 * comes out upper case. Next either saves through profile.changeName and dismisses on success, or,
 * with no profile, just dismisses so the caller reads getValue. show and dismiss maintain a static
 * flag, readable through IsShowNaw, and a start time used by the early-input guards.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsActivity;
import ag.a24h.widgets.keyboard.KeyView;
import ag.a24h.widgets.keyboard.KeyboardFragment;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class ChangeNameDialog extends EventDialog {
    private static final String TAG = ChangeNameDialog.class.getSimpleName();
    public static long change_name;

    public static boolean IsShowNaw() {
        return isShowNaw;
    }

    protected boolean showNew;
    /**
     * Static, so it follows the latest show or dismiss of any instance: show sets it and dismiss
     * clears it.
     */
    protected static boolean isShowNaw;
    protected String metrics_key;
    protected TextView valueView, placeholder;
    protected Button btnNext;

    protected boolean cancel = false;
    /**
     * Set on show and again on dismiss. Next clicks within 200 ms and key-downs within 500 ms of
     * it are ignored.
     */
    private long startTime = 0;
    protected KeyboardFragment keyboardFragment;
    protected String value = "";
    /**
     * Lets the add_char metric fire once per dialog object; it is never reset.
     */
    protected boolean addChar = false;
    protected Profiles profile;

    /**
     * Time of the last accepted inputKey event, used to drop keys that arrive under 50 ms apart.
     */
    protected long lastPress = 0;

    /**
     * metrics_key prefixes the page name, which onCreate registers only when showNew is true.
     */
    public ChangeNameDialog(final String metrics_key, final EventsActivity activity, final boolean showNew) {
        super(activity);
        this.metrics_key = metrics_key;
        this.showNew = showNew;
    }

    /**
     * Must be set before the first show, because onCreate picks the button label and the starting
     * value from it.
     */
    public void setProfile(final Profiles profile) {
        this.profile = profile;
    }

    public boolean isCancel() {
        return cancel;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (showNew) Metrics.pageIndex(metrics_key + "_name");

        setContentView(R.layout.dialog_change_name);
        setOnCancelListener(dialog -> cancel = true);
        final Window window = this.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }
        btnNext = findViewById(R.id.btnNext);
        placeholder = findViewById(R.id.placeholder);
        valueView = findViewById(R.id.value);
        btnNext.setText(activity.getActivity().getString(this.profile == null ? R.string.button_continue : R.string.button_save));
        if (profile != null) value = profile.name;

        findViewById(R.id.btnExit).setOnClickListener(v -> cancel());

        // Up on either button, on key down and on key up alike, makes btnExit unfocusable. It
        // becomes focusable again only on a keyboard_down event.
        btnNext.setOnKeyListener((v, k, e) -> {
            if (e.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) findViewById(R.id.btnExit).setFocusable(false);
            return false;
        });
        findViewById(R.id.btnExit).setOnKeyListener((v, k, e) -> {
            if (e.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) findViewById(R.id.btnExit).setFocusable(false);
            return false;
        });
        btnNext.setOnClickListener(v -> {
            if ((System.currentTimeMillis() - startTime) < 200) return;
            // With a profile, the rename is sent first and the dialog closes only in onLoad. On
            // error it stays open and the message goes to the global error display.
            if (profile != null) {
                profile.changeName(value, new Profiles.LoadProfile() {
                    @Override
                    public void onLoad(final Profiles e) {
                        ChangeNameDialog.this.dismiss();
                    }

                    @Override
                    public void onError(final int code, final Message mess) {
                        GlobalVar.GlobalVars().error(mess, 2L);
                    }
                });
                return;
            }
            dismiss();
        });
        // keyboardFragment stays null if the keyboard container does not hold a KeyboardFragment.
        // changeShift and inputKey handling need it to be set.
        final Fragment fragment = ((EventsActivity) getActivity()).getSupportFragmentManager().findFragmentById(R.id.keyboard);
        if (fragment instanceof KeyboardFragment) {
            keyboardFragment = (KeyboardFragment) fragment;
            keyboardFragment.setTitle(WinTools.getString(R.string.profile_name));
        }

        Log.i(TAG, "ChangeNameDialog: " + value);
        showValue();
        changeShift();
    }

    // Key presses right after the dialog is shown are swallowed
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        boolean pressKey = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "keyCode:" + event.getKeyCode());
            if ((System.currentTimeMillis() - startTime) < 500) return true;
        }
        return pressKey || super.dispatchKeyEvent(event);
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    protected void onEvent(final String event, final long sourceId, final Intent intent) {
        super.onEvent(event, sourceId, intent);
        switch (event) {
            case "inputKey":
                // A key arriving within 50 ms of the previous accepted one is dropped before it is
                // even read.
                if ((System.currentTimeMillis() - lastPress) < 50)
                    break;
                lastPress = System.currentTimeMillis();
                final KeyView code = (KeyView) intent.getSerializableExtra("obj");
                if (null != code) {
                    if (code.code == KeyEvent.KEYCODE_DEL) {
                        if (this.value.length() > 0) {
                            this.value = this.value.substring(0, this.value.length() - 1);
                            changeShift();
                        }
                    } else {
                        // Case follows the keyboard's shift state. With shift as changeShift
                        // leaves it, typing a then b into an empty value gives "Ab".
                        final String tmp = this.value + (keyboardFragment.getShift() ? code.showValue().toUpperCase() : code.showValue());
                        // The name is capped at 63 characters; a key that would exceed this is
                        // dropped silently.
                        if (tmp.length() < 64) {
                            if (!addChar) {
                                addChar = true;
                                Metrics.eventUnique("add_char");
                            }
                            this.value = tmp;
                            changeShift();
                        }
                    }
                    showValue();
                }
                break;
            // A long press on delete clears the whole value and turns shift back on.
            case "longInputKey":
                final KeyView codeLong = (KeyView) intent.getSerializableExtra("obj");
                if (null != codeLong) {
                    if (codeLong.code == KeyEvent.KEYCODE_DEL) {
                        this.value = "";
                        showValue();
                        changeShift();
                    }
                }
                break;
            // While voice input runs, the placeholder shows a prompt in place of the value.
            // stop_say, or a recognised name, brings the value back through showValue.
            case "start_say":
                placeholder.setVisibility(View.VISIBLE);
                placeholder.setText(R.string.search_say);
                valueView.setVisibility(View.GONE);
                break;
            case "start_say_begin":
                placeholder.setVisibility(View.VISIBLE);
                placeholder.setText(R.string.search_say_bigin);
                valueView.setVisibility(View.GONE);
                break;
            case "stop_say":
                showValue();
                break;
            // A recognised name replaces the whole value rather than being appended to it.
            case "voice_input_value": final Name name = (Name) intent.getSerializableExtra("obj");
                if (null != name) {
                    this.value = name.name;
                    showValue();
                    changeShift();
                }
                break;
            // Gives back the exit button's focusability that the up-key listeners removed, and
            // moves focus to next.
            case "keyboard_down":
                findViewById(R.id.btnExit).setFocusable(true);
                findViewById(R.id.btnNext).requestFocus();
                break;
        }
    }

    protected void changeShift() {
        // Shift is on exactly when the value is empty. This is re-evaluated after deletes, clears
        // and voice input as well as after typing.
        keyboardFragment.setShift(value.length() <= 0);
    }

    @Override
    public void cancel() {
        cancel = true;
        super.cancel();
    }

    @Override
    public void show() {
        // The start time for the early-input guards and the static flag are set before the base
        // show, which runs onCreate on first display.
        startTime = System.currentTimeMillis();
        ChangeNameDialog.isShowNaw = true;
        cancel = false;
        super.show();
    }

    protected void showValue() {
        // Always hides the placeholder and shows the value view, even for an empty value. The null
        // checks matter before onCreate has found the views.
        if (null != placeholder) placeholder.setVisibility(View.GONE);
        if (null != valueView) {
            valueView.setVisibility(View.VISIBLE);
            valueView.setText(value);
        }
    }

    @Override
    public void dismiss() {
        // Clears the shared flag and removes the keyboard fragment from the activity before the
        // base dismiss closes the dialog.
        ChangeNameDialog.isShowNaw = false;
        startTime = System.currentTimeMillis();
        if (getActivity() != null) {
            final FragmentManager manager = ((EventsActivity) getActivity()).getSupportFragmentManager();
            final Fragment fragment = manager.findFragmentById(R.id.keyboard);
            if (fragment != null) {
                final FragmentTransaction fragmentTransaction = manager.beginTransaction();
                fragmentTransaction.remove(fragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
        super.dismiss();
    }

}
