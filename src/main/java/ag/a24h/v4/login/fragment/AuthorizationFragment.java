/*
 * Collects an account or phone number from an on-screen digit keypad and the remote's number keys,
 * keeping the typed digits in mValue, which starts from the saved "phone24h" preference. The
 * keypad click handler, its long-press handler and dispatchKeyEvent issue addChar, delChar or
 * delCharAll through action, and onEvent applies those same command names to mValue. After each
 * change it refreshes the Next button with enableState and the display with showText. Resource
 * settings decide the required length, whether the value is right-aligned behind leading zeros,
 * and the display mask, and the Next button checks the length before issuing EnterCode.
 */
package ag.a24h.v4.login.fragment;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.a24h.v4.holders.NumberHolders;
import ag.common.models.Simple;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.Grid;
import ag.common.widget.ListHorizontal;
import ag.counters.Metrics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AuthorizationFragment extends Base24hFragment {
    /**
     * Static, so it is shared by every instance for the life of the process: the first fragment
     * created records a page view, and each later one records a back navigation instead.
     */
    private static boolean login_phone;
    private RecyclerView mNumsButton;
    private TextView mTextView;
    private TextView mTextView2;
    private ApiViewAdapter mCars;
    /**
     * Holds typed digits only, never mask characters; onEvent keeps its length at or below
     * app_auth_len.
     */
    private String mValue = "";
    /**
     * Both are set from resources in onCreateView; until then getPhone returns mValue unchanged
     * because bAlign is false.
     */
    private boolean bAlign = false;
    private int nLen = 0;

    /**
     * Left-pads mValue with zeros to nLen digits only when alignment is on and app_auth_with_zero
     * is true, otherwise returns it as typed. For example nLen 8 and mValue "1234" give
     * "00001234"; a value already nLen long or longer gets no zeros, since the loop count is then
     * zero or negative.
     */
    public String getPhone() {
        if (!bAlign) return mValue;

        boolean bNull = WinTools.getContext().getResources().getBoolean(R.bool.app_auth_with_zero);
        if (!bNull) return mValue;

        StringBuilder lValue = new StringBuilder();
        for (int i = 0; i < nLen - mValue.length(); i++) {
            lValue.append("0");
        }
        lValue.append(mValue);

        return lValue.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_authorization, container, false);
        init();
        bAlign = getResources().getInteger(R.integer.app_auth_align) == 1;
        nLen = getResources().getInteger(R.integer.app_auth_len);

        mTextView = mMainView.findViewById(R.id.value);
        mTextView2 = mMainView.findViewById(R.id.value2);

        // Restores the last saved value; the showText and enableState calls at the end of this
        // method bring the display and Next button in line with it.
        mValue = GlobalVar.GlobalVars().getPrefStr("phone24h");
        if (login_phone) Metrics.back("authorization");
        else {
            Metrics.pageIndex("authorization");
            login_phone = true;
        }

        mMainView.findViewById(R.id.textPhone)
                .getLayoutParams().width = GlobalVar.scaleVal(getResources().getInteger(R.integer.app_auth_width));

        mNumsButton = mMainView.findViewById(R.id.numsButton);
        // The keypad view's class picks its layout: a horizontal strip for ListHorizontal, a
        // three-column grid for Grid.
        if (mNumsButton instanceof ListHorizontal) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
            mNumsButton.setLayoutManager(layoutManager);
        }

        if (mNumsButton instanceof Grid) {
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
            mNumsButton.setLayoutManager(layoutManager);
        }

        // Builds eleven keys whose id is the digit they type: "1" to "9" get i + 1, "0" gets 0
        // rather than 10, and "<" gets -1 rather than 11. The click handler relies on this,
        // sending any id of 0 or more as the digit to add and -1 as a delete.
        Simple[] simples = new Simple[11];
        String[] nums = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "<"};

        for (int i = 0; i < simples.length; i++) {
            // The anonymous subclass makes getId return the id field set just below.
            simples[i] = new Simple() {
                public long getId() {
                    return id;
                }
            };
            simples[i].name = nums[i];
            simples[i].id = i + 1;
            if (nums[i].equals("0"))
                simples[i].id = 0;
            if (nums[i].equals("<"))
                simples[i].id = -1;
        }

        mCars = new ApiViewAdapter<>(simples, (view, car, focusType) -> {
            // When the item view is not selected and updateFocus reports true, the event ends
            // here, so nothing is typed or deleted by it.
            if (!view.isSelected()) {
                if (mCars.updateFocus())
                    return;
            }

            // Only clicks change the value; other focus types have no effect.
            if (focusType == FocusType.click) {
                if (car.getId() >= 0) action("addChar", car.getId());
                else
                    action("delChar", car.getId());
            }
        }, NumberHolders.class, (int) simples[0].getId(), false);

        mNumsButton.setAdapter(mCars);
        // A long press on the "<" key (id -1) clears the whole value; returning false for other
        // keys leaves their long press unhandled.
        mCars.setOnLongClickListener(vh -> {
            if (vh.getItemId() == -1) {
                action("delCharAll", 0L);
                return true;
            }
            return false;
        });



        mMainView.findViewById(R.id.btnExit).setOnClickListener(view -> {
            Metrics.event("exit", 0);
            if (getActivity()!=null) getActivity().finish();
        });


        mMainView.findViewById(R.id.nextButton).setOnClickListener(view -> {
            // Non-digits are stripped from the padded value before the exact-length check.
            String s = getPhone().replaceAll("[^0-9]+", "");
            // Without alignment the digit count must equal app_auth_len exactly; with alignment
            // the typed mValue, not the padded value, must reach at least app_auth_len_min.
            if (getResources().getInteger(R.integer.app_auth_align) != 1) {
                if (s.length() != getResources().getInteger(R.integer.app_auth_len)) {
                    WinTools.alert2(getResources().getString(R.string.title_error),
                            getResources().getString(R.string.error_invalid_account),
                            (dialog, which) -> {
                            });
                    return;
                }
            } else {
                if (mValue.length() < getResources().getInteger(R.integer.app_auth_len_min)) {
                    WinTools.alert2(getResources().getString(R.string.title_error),
                            getResources().getString(R.string.error_invalid_account),
                            (dialog, which) -> {
                            });
                    return;
                }
            }


            // Reached only when the length check passes; a failed check shows an error alert whose
            // button does nothing further.
            action("EnterCode", 0);
        });

        showText();
        enableState(true);

        return mMainView;
    }

    private void exit() {
        WinTools.exitConfirm("login");
    }


    @Override
    public boolean focus() {
        // Focus goes to the keypad while the value is not exactly six characters, and to the Next
        // button, returning its requestFocus result, when it is; six is the fixed count tested
        // here.
        if (mMainView != null) {
            mMainView.requestFocus();
            if (mValue.length() != 6) {
                if (mNumsButton != null) mNumsButton.requestFocus();
            } else {
                if (mMainView.findViewById(R.id.nextButton) != null)
                    return mMainView.findViewById(R.id.nextButton).requestFocus();
            }
            // Runs only on the keypad path; with bForce true it can still move focus to Next if
            // the value has app_auth_len characters.
            enableState(true);
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();

        // Only key-down events act, so each press counts once; Back, Delete and the digit keys
        // return true to consume the event, other keys return false.
        if (action == KeyEvent.ACTION_DOWN) {
            // Back does not leave directly but opens the exit confirmation for "login".
            if (GlobalVar.isBack(event)) {
                exit();
                return true;
            }

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DEL:
                    action("delChar", 0);
                    return true;

                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                    // The digit key codes run in order from KEYCODE_0 up to KEYCODE_9, so
                    // subtracting KEYCODE_0 gives the digit itself.
                    action("addChar", event.getKeyCode() - KeyEvent.KEYCODE_0);
                    return true;
            }
        }

        return false;
    }

    /**
     * Позиция отображения значения
     */
    private void showText() {
        // Each "0" in the mask is a digit slot and any other character is a literal. lVal2 shows
        // the whole mask with filled slots replaced by digits, while lVal stops adding literals
        // after the first empty slot, so it ends with the typed part. With mask "000-000" and
        // mValue "12" unaligned, lVal is "12" and lVal2 "120-000".
        String mask = WinTools.getString(R.string.app_auth_mask);
        StringBuilder lVal = new StringBuilder();
        StringBuilder lVal2 = new StringBuilder();
        int show = 1;
        int nPos = 0, nPos2 = 0;

        // With alignment the first (app_auth_len minus typed length) slots are filled with zeros,
        // literals copied between them, so typed digits land in the rightmost slots. Mask
        // "000-000", length 6, mValue "12": three zeros, the dash and one more zero fill positions
        // 0 to 4, nPos stops at 5, and the loop below writes "1" and "2" there, giving "000-012"
        // in both views.
        if (getResources().getInteger(R.integer.app_auth_align) == 1) {
            // Shadows the field nLen; it is zero or less once the value is full, which skips the
            // prefill.
            int nLen = getResources().getInteger(R.integer.app_auth_len) - mValue.length();
            int i = 0;
            if (nLen > 0) {
                while (nPos < mask.length()) {
                    if (mask.substring(nPos, nPos + 1).equals("0")) {
                        lVal2.append("0");
                        lVal.append("0");
                        i++;
                        if (i == nLen) {
                            // Steps past the slot just filled so the next loop starts at the first
                            // slot left for typed digits.
                            nPos++;
                            break;
                        }
                    } else {
                        lVal2.append(mask.substring(nPos, nPos + 1));
                        lVal.append(mask.substring(nPos, nPos + 1));
                    }
                    nPos++;
                }
            }
        }

        // Typed digits beyond the mask's remaining slots are not shown.
        for (int i = nPos; i < mask.length(); i++) {
            if (mask.substring(i, i + 1).equals("0")) {
                if (mValue.length() > nPos2) {
                    lVal2.append(mValue.substring(nPos2, nPos2 + 1));
                    lVal.append(mValue.substring(nPos2, nPos2 + 1));
                    nPos2++;
                } else {
                    lVal2.append(mask.substring(i, i + 1));
                    // After the first empty slot every later slot is empty too, since nPos2 no
                    // longer advances, so show stays 0 to the end.
                    show = 0;
                }
            } else {
                lVal2.append(mask.substring(i, i + 1));
                if (show == 1) {
                    lVal.append(mask.substring(i, i + 1));
                }
            }
        }

        if (mTextView != null) {
            mTextView.setText(lVal.toString());
        }

        if (mTextView2 != null) {
            mTextView2.setText(lVal2.toString());
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        enableState(true);
    }

    private void enableState(boolean bForce) {
        // Returns early before the view exists or while detached.
        if (mMainView == null) return;
        if (getActivity() == null) return;

        // At exactly app_auth_len characters Next is enabled and, if it was disabled or bForce is
        // set, focused, so the digit that completes the value moves focus there once; any other
        // length disables it.
        if (mValue.length() == getResources().getInteger(R.integer.app_auth_len)) {
            if (!mMainView.findViewById(R.id.nextButton).isEnabled() || bForce) {
                mMainView.findViewById(R.id.nextButton).setEnabled(true);
                mMainView.findViewById(R.id.nextButton).requestFocus();
            }
        } else
            mMainView.findViewById(R.id.nextButton).setEnabled(false);

        // With alignment Next is enabled at any length, leaving the length check to its click
        // handler.
        if (getResources().getInteger(R.integer.app_auth_align) == 1) {
            mMainView.findViewById(R.id.nextButton).setEnabled(true);
        }

    }

    @Override
    protected void onEvent(String cmd, long param, Intent data) {
        // Nothing changes while detached, not even the display.
        if (getActivity() == null) return;
        switch (cmd) {
            case "addChar":
                Metrics.eventUnique("add_char");
                // Digits past app_auth_len are dropped, though the add_char metric is still
                // recorded.
                if (mValue.length() < getResources().getInteger(R.integer.app_auth_len))
                    mValue += String.valueOf(param);

                enableState(false);
                break;

            case "delChar":
                // Deleting from an empty value does nothing.
                if (mValue.length() > 0) mValue = mValue.substring(0, mValue.length() - 1);
                enableState(false);
                break;

            case "delCharAll":
                mValue = "";
                enableState(false);
                break;
        }

        // Runs after every command that reaches this point, including names not listed above.
        showText();
    }
}
