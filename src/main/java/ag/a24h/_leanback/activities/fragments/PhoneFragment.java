/*
 * Runs a numeric or phone-number entry screen that gathers typed characters into a masked value
 * and enables the accept button once the length fits. The caller sets a mask whose slot characters
 * (chr) fix the maximum length, plus optional min, titles and active state. When the layout has a
 * keyboard container, a child keyboard fragment sends key events, onEvent appends them to value,
 * and showValue draws them into the mask and updates the buttons. Without a keyboard, an EditText
 * with an input-mask watcher takes the input and enabler counts its digits instead. Events and
 * redraws are skipped while the fragment is inactive.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.Base24hFragment;
import ag.a24h.widgets.keyboard.KeyView;
import ag.a24h.widgets.keyboard.KeyboardFragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser;
import ru.tinkoff.decoro.slots.PredefinedSlots;
import ru.tinkoff.decoro.slots.Slot;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

public class PhoneFragment extends Base24hFragment {
    protected static final String TAG = "PhoneFragment";
    /**
     * Upper bound on the raw value length, set by setMask to the number of slot characters in the
     * mask; while it is 0, appended keys are rejected in onEvent.
     */
    protected int max = 0;
    /**
     * Lower bound that showValue checks to enable the accept button; setMinMax copies max into it.
     */
    protected int min = 0;
    protected String mask = "";
    protected boolean active = false;
    protected KeyboardFragment keyboardFragment;
    /**
     * Raw typed characters without mask literals; showValue merges them into the mask for display.
     */
    protected String value = "";
    protected Button payButton;
    protected View exitButton;
    protected TextView valueView;
    protected TextView placeHolder;
    protected View btnClose;
    /**
     * Read in onInflate; hides the cancel button in onCreateView.
     */
    protected boolean noCancel;
    /**
     * Kept so a title set before the view exists is applied in onCreateView.
     */
    protected String titleView;


    /**
     * Does nothing before onCreateView has looked up the button.
     */
    public void setAcceptTitle(String val) {
        if (this.payButton != null)
            this.payButton.setText(val);
    }

    public void setCancelTitle(String val) {
        if (this.exitButton != null && this.exitButton instanceof Button) ((Button) this.exitButton).setText(val);
    }

    /**
     * The title is stored for later inflation, but the description is only applied if the view
     * already exists.
     */
    public void setTitleView(String title, String descript) {
        this.titleView = title;

        if (mMainView != null && mMainView.findViewById(R.id.title) != null)
            ((TextView) mMainView.findViewById(R.id.title)).setText(title);

        if (mMainView != null && descript != null && mMainView.findViewById(R.id.description) != null)
            ((TextView) mMainView.findViewById(R.id.description)).setText(descript);
    }

    public void setMin(int min) {
        this.min = min;
        Log.i(TAG, "setMin: " + min);
    }

    //Расчитать колтчество секретных ячеек ввода данных
    protected int lenString(String string) {
        // Counts occurrences of the first character of chr only; for mask "000 000" with chr "0"
        // this returns 6.
        int max = 0;
        for (int i = 0; i < string.length(); i++)
            if (chr.charAt(0) == string.charAt(i))
                max++;
        Log.i(TAG, "max: " + max);
        return max;
    }

    /**
     * max must be recomputed whenever mask changes because key acceptance and the button state
     * both compare against it; the redraw happens only when active.
     */
    public void setMask(String mask) {
        this.mask = mask;
        this.max = lenString(mask);
        showValue();
    }

    /**
     * Makes every slot mandatory; only meaningful after setMask has set max.
     */
    public void setMinMax() {
        this.min = max;
    }

    /**
     * Slot marker: mask positions starting with this string take typed characters, and
     * showTextValue pads with it.
     */
    protected String chr = "0";
    protected boolean showPhone;
    protected boolean numberSmall;
    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Phone_Injector);
        // The three flags are read only when show_phone is present in the layout; otherwise all
        // stay false.
        if( a.hasValue(R.styleable.Phone_Injector_show_phone)){
            showPhone = a.getBoolean(R.styleable.Phone_Injector_show_phone, false);
            numberSmall = a.getBoolean(R.styleable.Phone_Injector_number_small, false);
            noCancel = a.getBoolean(R.styleable.Phone_Injector_no_cancel, false);
        }
        a.recycle();
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_phone, container, false /*attachToRoot*/);
        init();

        // payButton is used without null checks here and in later methods, so the layout must
        // provide btnNext.
        payButton = (Button) mMainView.findViewById(R.id.btnNext);
        exitButton = mMainView.findViewById(R.id.btnExit);
        btnClose = mMainView.findViewById(R.id.btnClose);
        valueView = (TextView) mMainView.findViewById(R.id.value);
        placeHolder = (TextView) mMainView.findViewById(R.id.value2);

        if (titleView != null)
            ((TextView) mMainView.findViewById(R.id.title)).setText(titleView);

        if (exitButton != null) {
            exitButton.setVisibility((noCancel? View.GONE: View.VISIBLE));
            exitButton.setOnClickListener((view) -> action("phone_cancel", 0L));
        }
        if (btnClose != null) {
            btnClose.setOnClickListener((view) -> action("phone_cancel", 0L));
        }

        payButton.setOnClickListener((view) -> action("phone_send", 0L));

        FragmentManager childFM = getChildFragmentManager();

        // Login-type authentication overrides the layout flag, so the keyboard and the EditText
        // mask use their non-phone variants.
        if(Auth.getAuthType()== Auth.AuthType.login)
            showPhone = false;

        if (mMainView.findViewById(R.id.keyboardConteiner) != null) {
            keyboardFragment = new KeyboardFragment(
                    getString(R.string.key_num),
                    showPhone? getString(R.string.start_phone) : getString(R.string.key_num),
                    numberSmall);

            // The transaction runs asynchronously, so the keyboard's views may not exist when this
            // returns.
            childFM.beginTransaction()
                    .add(R.id.keyboardConteiner, keyboardFragment)
                    .commitAllowingStateLoss();

            if(keyboardFragment!=null)
                new Handler().postDelayed(()->{
                    keyboardFragment.setActive(active);
                    if (active) keyboardFragment.focus();
                }, 100);
        }
        return mMainView;
    }

    public void setActive(boolean active) {
        this.active = active;
        if (keyboardFragment != null) {
            //Отключить до обновляния активности, и после востановить,
            // тоесть деактивировать компоненты в зависимости от заполненности
            payButton.setEnabled(false);
            exitButton.setEnabled(false);
            keyboardFragment.setActive(active);

            // The else belongs to the nShowValue check: when active and nothing has been drawn yet
            // the keyboard gets focus; when active, focus moves there only if the drawn text does
            // not hold exactly max slot markers or max is 0; when inactive neither branch runs.
            if (active) if (nShowValue != null) {
                int count = lenString(nShowValue.toString());
                if (count != max || max == 0) {
                    keyboardFragment.focus();
                }
            } else
                keyboardFragment.focus();

            payButton.setFocusable(active);
            exitButton.setFocusable(active);

            // showValue below then re-evaluates the accept button against min and max.
            payButton.setEnabled(active);
            exitButton.setEnabled(active);
            if (active) showValue();
        } else if (active && valueView instanceof EditText) {

            // Without a keyboard, input goes straight into an EditText formatted by a mask: a
            // Russian phone template when showPhone (also filled into the field), otherwise two
            // groups of three digit slots.
            MaskImpl mask;
            if (showPhone) {
                mask = MaskImpl.createTerminated(PredefinedSlots.RUS_PHONE_NUMBER);
                new MaskFormatWatcher(mask).installOnAndFill((EditText) valueView);
            }else{
                final Slot[] slots = new UnderscoreDigitSlotsParser().parseSlots("___ ___");
                mask = MaskImpl.createTerminated(slots);
                new MaskFormatWatcher(mask).installOn((EditText) valueView);
            }
            valueView.requestFocus();

            ((EditText) valueView).addTextChangedListener(
                    new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Each edit re-counts digits to toggle the accept button.
                            enabler();
                        }
                    });
        }
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getAction()==KeyEvent.ACTION_DOWN)
            Log.i(TAG, "KeyEvent: "+event.getKeyCode()+ " active: "+active);
        // While inactive the event is reported as handled without reaching the base class.
        return !active || super.dispatchKeyEvent(event);
    }


    @Override
    protected void onEvent(String event, long superLong, Intent data) {

        // Checked before super, so an inactive instance also skips the base handling.
        if (!active) return;

        super.onEvent(event, superLong, data);

        switch (event) {
            case "keyboard_down":
                if (payButton.isEnabled())
                    payButton.requestFocus();
                else
                    exitButton.requestFocus();
                break;

            case "voice_input_value":{
                // Replaces the whole value with the recognised text; its length is not checked
                // here, but showValue disables the accept button if it exceeds max.
                Name name = (Name) data.getSerializableExtra("obj");
                if(name!=null) {
                    value = name.name;
                    showValue();
                }
            }
            break;

            case "inputKey": {
                KeyView key = (KeyView) data.getSerializableExtra("obj");
                if (key != null) {
                    if (key.code == KeyEvent.KEYCODE_DEL) {
                        if (value.length() > 0)
                            value = value.substring(0, value.length() - 1);
                    } else {
                        String val = value;
                        // A non-zero superLong upper-cases the key text. The result is kept only
                        // if it fits: with max 6 and six characters typed, the key is dropped, yet
                        // showValue still runs.
                        val += (superLong != 0 ? key.showValue().toUpperCase() : key.showValue());
                        if (val.length() <= max)
                            value = val;
                        Log.i(TAG, "value:" + value);
                    }
                    showValue();
                }
            }
            break;

            case "longKeyPress":
            case "longInputKey": {
                KeyView key = (KeyView) data.getSerializableExtra("obj");
                if (key != null) {
                    // A long press on delete clears the value and raises shift_up.
                    if (key.code == KeyEvent.KEYCODE_DEL) {
                        value = "";
                        showValue();
                        action("shift_up", 0L);
                    }
                }
            }
            break;
        }
    }

    public String getValue() {
        return value;
    }

    public String getFormatValue() {
        // Returns the masked text from the last showValue or enabler run; nShowValue stays null
        // until one of them has run.
        return nShowValue.toString();
    }

    public void setValue(String val) {
        value = val;
    }

    public String getFullValue() {
        StringBuilder sb = new StringBuilder();
        // Keeps only ASCII digits of the last drawn text, dropping mask literals: "123 45" gives
        // "12345".
        for (int i = 0; i < nShowValue.length(); i++) {
            char cc = nShowValue.charAt(i);
            if ('0' <= cc && cc <= '9')
                sb.append(cc);
        }
        return sb.toString();
    }

    public String showTextValue() {

        // When the app_code_align resource is positive the value is left-padded with chr up to
        // max: max 4, value "7", chr "0" gives "0007".
        boolean code = getResources().getInteger(R.integer.app_code_align) > 0;

        if(code) {
            StringBuilder sb = new StringBuilder();
            for(int i=0; i< max-value.length(); i++ ) sb.append(chr);
            return sb.append(value).toString();
        }else
            return value;
    }

    protected StringBuilder nShowValue;


    public void setChr(String val){
        this.chr = val;
    }

    public void showValue() {
        // Rendering is skipped while inactive or detached; showTextValue calls getResources, which
        // needs an attached fragment.
        if(!active) return;
        if(getActivity() == null) return;

        nShowValue = new StringBuilder();
        String val = showTextValue();

        StringBuilder sb = new StringBuilder();
        int indexVal = 0;
        // Slot positions take the next character of val and literals are copied. sb is the full
        // template for the placeholder, with unused slots showing the mask character ('*' shown as
        // '0'), while nShowValue drops literals once val runs out. Mask "000 000", value "12":
        // placeholder "120 000", visible text "12".
        for (int i = 0; i < mask.length(); i++) {
            char ch = mask.charAt(i);
            if (ch == '*') ch = '0';

            if(mask.startsWith(chr, i)) {

                if (val.length() > indexVal) {
                    sb.append(val.charAt(indexVal));
                    nShowValue.append(val.charAt(indexVal));
                    indexVal++;
                } else
                    sb.append(ch);
            } else {
                sb.append(ch);
                if (val.length() > indexVal)
                    nShowValue.append(ch);
            }
        }

        valueView.setText(nShowValue.toString());
        if(placeHolder!=null)
        placeHolder.setText(sb.toString());

        // state means every slot is filled and moves focus to accept; enabled allows any length
        // from min to max.
        boolean state = value.length() == max;
        boolean enabled = !(value.length() > max || value.length() < min);

        payButton.setEnabled(enabled);
        if (state) payButton.requestFocus();

        // The placeholder is measured without limits and its width copied to valueView, so the
        // typed text lines up over the template.
        if(placeHolder!=null) {
            placeHolder.measure(0, 0);       //must call measure!
            valueView.getLayoutParams().width = placeHolder.getMeasuredWidth(); //get width
        }
    }

    protected void enabler() {

        // Rebuilds nShowValue from the EditText and counts ASCII digits; the button is enabled
        // only when the count equals max, with no min check: max 6 and "123 456" enables it.
        nShowValue = new StringBuilder();
        String val = valueView.getText().toString();

        int current = 0;
        for (int i = 0; i < val.length(); i++) {
            nShowValue.append(val.charAt(i));
            if ('0' <= val.charAt(i) && val.charAt(i) <= '9') {
                char dat = nShowValue.charAt(i);
                current++;
                Log.i(TAG, "ch:" + val.charAt(i));
            }
        }

        boolean state = current == max;
        Log.i(TAG, "enabler:" + nShowValue + " state: " + state + " max: " + max + " len:" + current);
        payButton.setEnabled(state);
        if(state) payButton.requestFocus();
    }
}
