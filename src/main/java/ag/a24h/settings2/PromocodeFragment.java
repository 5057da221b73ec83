/*
 * Collects a promo code, either typed into an editable field or built one key at a time from
 * on-screen keyboard events, and submits it for checking. The code lives in `value`: keyboard
 * events append to it or trim it and redraw the field, while an editable field overwrites it at
 * submit time. Submitting first checks the code, then either opens a confirmation page or
 * activates the code at once. A passed check, an activation or a reported error opens a settings
 * page (401, 411 or 412) and finishes the hosting activity.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.PromoKeys;
import ag.a24h.common.Base24hFragment;
import ag.a24h.widgets.keyboard.KeyView;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

public class PromocodeFragment extends Base24hFragment {
    protected TextView valueShow;
    protected Button btnExit;
    protected Button btnNext;
    /**
     * Starts empty, so the length checks and appends below work without null handling.
     */
    protected String value = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        mMainView = inflater.inflate(R.layout.fragment_promocode, container, false);
        init();

        valueShow = mMainView.findViewById(R.id.value);
        // Only a non-editable value view gets the separately animated cursor view; an EditText
        // shows its own caret.
        if ( !(valueShow instanceof EditText) ) {
            Animation myAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.tween);
            View cursor = mMainView.findViewById(R.id.cursor);
            cursor.startAnimation(myAnim);
        }
        btnExit = mMainView.findViewById(R.id.btnExit);
        if (btnExit != null) {
            btnExit.setOnClickListener(view -> {
                // Exit finishes the whole hosting activity, not just this fragment.
                if (getActivity() != null) getActivity().finish();
            });
        }
        btnNext = mMainView.findViewById(R.id.btnNext);
        if (btnNext != null) {
            btnNext.setOnClickListener(view -> promoCodeCheck());
        }
        if (valueShow instanceof EditText) {
            // The caps filter and focus request apply only on API 27 and up; below that the field
            // accepts mixed case, which the upper-casing at submit time still normalises for the
            // request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                valueShow.setFilters(new InputFilter[]{new InputFilter.AllCaps(Locale.ENGLISH)});
                valueShow.requestFocus();
            }
        }
        return mMainView;
    }

    /**
     * With an editable field the typed text replaces `value`; otherwise the key-built value is
     * used. An empty code returns before any request is sent.
     */
    protected void promoCodeCheck() {
        if (valueShow instanceof EditText) {
            value = valueShow.getText().toString();
        }
        if (value.length() == 0) return;

        // The request gets the upper-cased code, but the intents below carry `value` exactly as
        // held.
        PromoKeys.check(value.toUpperCase(), new PromoKeys.PromoKeysCheckResult.Result() {


            @Override
            public void onLoad(PromoKeys.PromoKeysCheckResult key) {
                // A failed check (check false) is ignored, and the user stays on this screen.
                if (key.check) {
                    // Codes needing confirmation go to page 401 with the check result instead of
                    // being activated here.
                    if (key.is_need_confirm) {
                        if (getActivity() != null) {
                            Intent intent = new Intent(getActivity(), Settings2Activity.class);
                            intent.putExtra("page", 401);
                            intent.putExtra("value", value);
                            intent.putExtra("obj", key);
                            getActivity().startActivityForResult(intent, 1);
                            // Finishing right after the launch replaces this screen with the next
                            // page rather than stacking it.
                            getActivity().finish();
                        }
                    } else {
                        PromoKeys.active(value.toUpperCase(), new PromoKeys.PromoKeysResult.Result() {
                            @Override
                            public void onLoad(PromoKeys.PromoKeysResult result) {
                                if (getActivity() != null) {
                                    Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
                                    // Page 411 gets the activated key's id as well as the whole
                                    // result.
                                    intent.putExtra("key_id", result.promo_key.id);
                                    intent.putExtra("page", 411);
                                    intent.putExtra("obj", result);
                                    intent.putExtra("value", value);
                                    getActivity().startActivityForResult(intent, 1);
                                    getActivity().finish();
                                }
                            }

                            @Override
                            public void onError(int errID, Message message) {
                                // An error with no message returns silently, leaving this screen
                                // unchanged.
                                if (message == null) return;
                                if (getActivity() != null) {
                                    Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
                                    intent.putExtra("page", 412);
                                    intent.putExtra("message", message);
                                    getActivity().startActivityForResult(intent, 1);
                                    getActivity().finish();
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(int errID, Message message) {
                // Check errors follow the same page 412 path as activation errors.
                if (message == null) return;
                FragmentActivity act = getActivity();
                if (act != null) {
                    Intent intent = new Intent(act, ActivityManager.settingsActivity);
                    intent.putExtra("page", 412);
                    intent.putExtra("message", message);
                    getActivity().startActivityForResult(intent, 1);
                    getActivity().finish();
                }
            }
        });
    }


    @Override
    public void onEvent(String event, long id, Intent intent) {
        if ("inputKey".equals(event)) {
            // The pressed key arrives serialized in the "obj" extra.
            KeyView key = (KeyView) intent.getSerializableExtra("obj");
            if (key != null) {
                // Deleting from an empty value does nothing.
                if (key.code == KeyEvent.KEYCODE_DEL) {
                    if (value.length() > 0) { // delete
                        value = value.substring(0, value.length() - 1);
                    }
                } else {
                    String str = value + key.showValue();
                    // A key whose text would bring the code to 16 or more characters is dropped
                    // whole, so the code is capped at 15; with 15 held, any further key is
                    // ignored.
                    if (str.length() < 16) {
                        value = str;
                    }
                }

                showValue();
                // The metric is recorded for deletions and rejected keys too.
                Metrics.event("add_char");
            }
        }
    }

    private void showValue() {
        // Only the display is upper-cased; `value` keeps the case it was built with.
        valueShow.setText(value.toUpperCase());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Each key-down is forwarded as a "pressCode" action, and the event still reaches the
        // superclass so default handling continues.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int id = event.getKeyCode();
            Log.i(TAG, "keyCode:" + id);
            action("pressCode", event.getKeyCode());
        }
        return super.dispatchKeyEvent(event);
    }

}
