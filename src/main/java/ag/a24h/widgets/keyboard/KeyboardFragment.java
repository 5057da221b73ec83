/*
 * Shows an on-screen keyboard as a RecyclerView grid and turns key presses, remote-control key
 * codes and speech recognition into named actions. The layout comes from XML attributes,
 * constructor arguments or intent extras. onCreateView picks a layout number, and setKeyboard
 * stores the matching KeyboardTypes entry statically on KeyView, sizes the grid and feeds the
 * adapter; the focus and navigation methods all read that shared KeyView state. Key choices arrive
 * in onEvent as "keyPress" with an adapter index, which either toggles shift or caps lock,
 * switches layout, starts voice input or forwards the key as "inputKey". Voice input checks the
 * microphone permission first, then uses either an in-process SpeechRecognizer or the system
 * recognition activity, and both report the first result as "voice_input_value".
 */
package ag.a24h.widgets.keyboard;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Locale;

public class KeyboardFragment extends Base24hFragment {
    protected static final String TAG = "KeyboardFragment";
    private KeyboardAdapter mKeyboardAdapter;
    private RecyclerView grid;
    /**
     * shift starts true and onCreateView replaces it with the "shift" intent extra, which defaults
     * to true; getShift ORs it with capsLock, so either flag makes the keys render shifted.
     */
    private boolean shift = true;
    /**
     * capsLock changes only through the caps-lock key in onEvent; the shift events never touch it.
     */
    private boolean capsLock = false;
    /**
     * active gates dispatchKeyEvent, onEvent, focusDown and the pending retries in restoreFocus;
     * after construction it changes only through setActive.
     */
    protected boolean active = true;
    /**
     * Used only as the prompt of the system recognition activity started by startInputVoice.
     */
    private String title = "";
    /**
     * keyboard is a layout name matched in onCreateView; key_start names the starting focus, and
     * only "KeyboardPHONE" has an effect; number_small selects the small numeric layout for
     * "KeyboardNUM" and is unboxed there.
     */
    protected String keyboard;
    protected String key_start;
    protected Boolean number_small;
    /**
     * Set while an in-process SpeechRecognizer session runs, so a second press of the voice key
     * does not start another session.
     */
    private boolean isInput=false;

    /**
     * These values are read only in onCreateView, so they must be set before the view is created;
     * the setters below have the same limit.
     */
    public KeyboardFragment(String keyboard, String key_start, boolean number_small) {
        this.keyboard = keyboard;
        this.key_start = key_start;
        this.number_small = number_small;
    }
    /**
     * Leaves all three settings null, so the layout then comes from XML attributes in onInflate or
     * from the "useNum" intent extra.
     */
    public KeyboardFragment(){}

    @Override
    public void onInflate(@NonNull Context context, @NonNull AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);

        // Attributes on the fragment tag override constructor values, but only when the keyboard
        // attribute is present; otherwise key_start and number_small keep their earlier values.
        TypedArray style = context.obtainStyledAttributes(attrs, R.styleable.Keyboard_Injector);
        if(style.hasValue(R.styleable.Keyboard_Injector_keyboard)) {
            this.keyboard = style.getString(R.styleable.Keyboard_Injector_keyboard);
            this.key_start = style.getString(R.styleable.Keyboard_Injector_key_start);
            this.number_small = style.getBoolean(R.styleable.Keyboard_Injector_number_small,false);
        }
        // Returns the TypedArray to the framework; it must come after the last read from it.
        style.recycle();
    }
    public void setKeyboard(String keyboard) {
        this.keyboard = keyboard;
    }
    public void setKeyStart(String key) {
        this.key_start = key;
    }

    public void setNumberSmall(Boolean number_small) {
        this.number_small = number_small;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_keyboard, container, false);
        init();

        // The layout number starts from the "useNum" extra, and a recognised keyboard name
        // replaces it. For example, "KeyboardNUM" with number_small true gives 11, while an
        // unknown name keeps the extra's value, and 0 falls through to the default English layout.
        int layout = 0;
        // Without an activity this whole block is skipped and grid stays null; setKeyboard,
        // restoreFocus and setActive use grid without a null check, so they rely on this branch
        // having run.
        if (getActivity() != null) {
            shift = getActivity().getIntent().getBooleanExtra("shift", true);
            grid = mMainView.findViewById(R.id.gridKeyboard);
            grid.setHasFixedSize(false);

            layout = getActivity().getIntent().getIntExtra("useNum", 0);
            if (  this.keyboard != null) {
                switch (this.keyboard) {
                    case "KeyboardDEF":
                        layout = getResources().getInteger(R.integer.keyboard_default);
                        break;
                    case "KeyboardAMOUT":
                        layout = 8;
                        break;
                    case "KeyboardRUS":
                        layout = 7;
                        break;
                    case "KeyboardCST":
                        layout = 12;
                        break;
                    case "KeyboardPROMO_CODE":
                        layout = 9;
                        break;
                    case "KeyboardNUM":
                        layout = this.number_small ? 11 : 10;
                        break;
                }
            }
            // The adapter must exist before setKeyboard runs, because setKeyboard hands it the key
            // list.
            grid.setAdapter((mKeyboardAdapter = new KeyboardAdapter(this)));
            setKeyboard(layout);
            if (this.key_start != null) {
                // The delay gives the grid time to lay out its items before focus is requested;
                // restoreFocus also keeps retrying if the holder is still missing.
                new Handler().postDelayed(() -> {
                    if ("KeyboardPHONE".equals(key_start)) {
                        restoreFocus(WinTools.getContext().getResources().getInteger(R.integer.keyboard_phone_start), 0);
                    }
                }, 100);
            }
        }
        return mMainView;
    }

    @Override
    public boolean focus() {
        // Puts focus back on the last remembered key position.
        restoreFocus(currentPosition, 0);
        return true;
    }

    /**
     * Each case stores a KeyboardTypes entry statically on KeyView, builds a grid manager with
     * that keyboard's column count and sets the grid width from the keyboard; most cases also pass
     * the key list to the adapter. Because the choice is static, focusUp, focusDown, focusLeft and
     * the statSelect lookup in onEvent all read whichever keyboard was chosen last. The numbers 5
     * and 6, and any other unknown number, fall to the default English keyboard.
     */
    protected void setKeyboard(int layout) {
        Log.i(TAG, "setKeyboard: "+layout);
        switch (layout) {
            case 1:
                KeyView.setKeyBoard(KeyboardTypes.Num);
                grid.setLayoutManager(new GridLayoutManager(getActivity(), KeyView.getKeyBoard().cols()));
                grid.getLayoutParams().width = KeyView.getKeyBoard().getWidth();
                mKeyboardAdapter.setData(KeyView.getKeyBoard().list);
                break;
            case 2:
                KeyView.setKeyBoard(KeyboardTypes.NumENG);
                grid.setLayoutManager(new GridLayoutManager(getActivity(), KeyView.getKeyBoard().cols()));
                grid.getLayoutParams().width = KeyView.getKeyBoard().getWidth();
                mKeyboardAdapter.setData(KeyView.getKeyBoard().list);
                break;
            case 3:
                KeyView.setKeyBoard(KeyboardTypes.EngFull);
                grid.setLayoutManager(new GridLayoutManager(getActivity(), KeyView.getKeyBoard().cols()));
                grid.getLayoutParams().width = GlobalVar.scaleVal(KeyView.getKeyBoard().getWidth());
                grid.getLayoutParams().width = KeyView.getKeyBoard().getWidth();
                mKeyboardAdapter.setData(KeyView.getKeyBoard().list);
                // For the full English layout, a focus position of 0 is moved to 1 before the
                // layout is used.
                if(currentPosition==0)currentPosition=1;
                break;
            case 4:
                KeyView.setKeyBoard(KeyboardTypes.RusFull);
                grid.setLayoutManager(new GridLayoutManager(getActivity(), KeyView.getKeyBoard().cols()));
                grid.getLayoutParams().width = KeyView.getKeyBoard().getWidth();
                break;
            case 7:
                KeyView.setKeyBoard(KeyboardTypes.RusFull);
                GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), KeyView.getKeyBoard().cols());
                grid.setLayoutManager(layoutManager);
                grid.getLayoutParams().width = KeyView.getKeyBoard().getWidth();
                mKeyboardAdapter.setData(KeyView.getKeyBoard().list);
                break;
            case 8:
                KeyView.setKeyBoard(KeyboardTypes.NumAmount);
                grid.setLayoutManager(new GridLayoutManager(getActivity(), KeyView.getKeyBoard().cols()));
                grid.getLayoutParams().width = KeyView.getKeyBoard().getWidth();
                mKeyboardAdapter.setData(KeyView.getKeyBoard().list);
                break;
                case 9:
                KeyView.setKeyBoard(KeyboardTypes.EngNumFull);
                grid.setLayoutManager(new GridLayoutManager(getActivity(), KeyView.getKeyBoard().cols()));
                grid.getLayoutParams().width = KeyView.getKeyBoard().getWidth();
                mKeyboardAdapter.setData(KeyView.getKeyBoard().list);
                break;
            case 10:
                KeyView.setKeyBoard(KeyboardTypes.Nums);
                grid.setLayoutManager(new GridLayoutManager(getActivity(), KeyView.getKeyBoard().cols()));
                grid.getLayoutParams().width = KeyView.getKeyBoard().getWidth();
                mKeyboardAdapter.setData(KeyView.getKeyBoard().list);
                break;
            case 11:
                KeyView.setKeyBoard(KeyboardTypes.NumsSmall);
                grid.setLayoutManager(new GridLayoutManager(getActivity(), KeyView.getKeyBoard().cols()));
                grid.getLayoutParams().width = KeyView.getKeyBoard().getWidth();
                mKeyboardAdapter.setData(KeyView.getKeyBoard().list);
                break;
            case 12:
                KeyView.setKeyBoard(KeyboardTypes.CustomFull);
                grid.setLayoutManager(new GridLayoutManager(getActivity(), KeyView.getKeyBoard().cols()));
                grid.getLayoutParams().width = KeyView.getKeyBoard().getWidth();
                mKeyboardAdapter.setData(KeyView.getKeyBoard().list);
                break;
            default:
                KeyView.setKeyBoard(KeyboardTypes.Eng);
                grid.setLayoutManager(new GridLayoutManager(getActivity(), KeyView.getKeyBoard().cols()));
                grid.getLayoutParams().width = KeyView.getKeyBoard().getWidth();
                break;
        }
    }

    public boolean getShift() {
        // Keys count as shifted when either shift or caps lock is on.
        return shift || capsLock;
    }

    public void setShift(boolean state) {
        // Redraws every key only when the state really changes, and works even before the adapter
        // exists.
        if(state!=shift){
            shift = state;
            if(mKeyboardAdapter!=null)mKeyboardAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Requests focus on the key at the given adapter position, retrying every 10 ms because the
     * view holder may not be bound yet. n counts the attempts and stops the chain at 100, about
     * one second. The retries also stop once active is false, or when the holder is already
     * focused or accepts focus. currentPosition is set at once, so navigation uses the target even
     * before focus arrives.
     */
    public void restoreFocus(int position, int n) {
        if (n < 100) {
            Log.i(TAG, "restoreFocus: "+position+" n: "+n);
            currentPosition = position;
            new Handler().postDelayed(() -> {
                if(active) {
                    KeyboardAdapter.KeyViewHolder viewHolder = (KeyboardAdapter.KeyViewHolder) grid.findViewHolderForAdapterPosition(position);
                    if (viewHolder != null) {
                        currentPosition = position;
                        if (viewHolder.itemView.isFocused()) return;
                        if (viewHolder.itemView.requestFocus()) return;
                    }
                    restoreFocus(position, n + 1);
                }
            }, 10);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handler = false;
        // Only key-down events are considered, and only while the keyboard is active.
        if (event.getAction() == KeyEvent.ACTION_DOWN&&active) {
            Log.i(TAG, "dispatchKeyEvent keyCode:"+event.getKeyCode());
            // A hardware key whose code matches a key on the layout is handled as a press of that
            // key. D-pad up and down then overwrite the result, and because focusUp and focusDown
            // always return false, those keys still reach the superclass for normal focus
            // movement.
            handler = pressNumber(event.getKeyCode());
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    handler = focusUp();
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    handler = focusDown();
                    break;
            }
        }
        return handler || super.dispatchKeyEvent(event);
    }

    /**
     * Works out the first index past the last row, and if moving down one row from currentPosition
     * would reach it, sends "keyboard_down" so focus can leave the grid. Example: 26 keys in 10
     * columns give 26/10 = 2, and 2.6 differs from 2, so last becomes 3 rows, which is index 30.
     * Position 21 plus 10 is 31, which is at least 30, so the event fires; position 19 plus 10 is
     * 29, so it does not.
     */
    protected boolean focusDown() {
        int last = KeyView.getKeyBoard().list.length / KeyView.getKeyBoard().cols();
        // The integer division inside Math.round already gives the floor, so this compares the
        // exact quotient with its floor and adds a row only when the key count is not a multiple
        // of the column count.
        if (KeyView.getKeyBoard().list.length * 1.0f / KeyView.getKeyBoard().cols() != Math.round(KeyView.getKeyBoard().list.length / KeyView.getKeyBoard().cols()))
            last++;
        last *= KeyView.getKeyBoard().cols();
        if (currentPosition + KeyView.getKeyBoard().cols() >= last&&active) action("keyboard_down",0);
        // Always false, so the d-pad event goes on to the default handling.
        return false;
    }

    protected boolean focusUp() {
        // Focus is on the top row when its index is below the column count; with 10 columns that
        // means positions 0 to 9.
        boolean first = currentPosition < KeyView.getKeyBoard().cols();
        Log.i(TAG, "focusUp: "+first);
        if (first) action("keyboard_up",0);
        return false;
    }

    //находит следующую кнопку влево для возврата фокуса, если кнопка не доступна
    public boolean focusLeft() {
        // Walks left within the current row, skips EMPTY and NONE keys and focuses the first real
        // key it finds; the key in column 0 is the last one checked. Example with 10 columns at
        // position 13: it checks 12, then 11, then 10, and stops. It returns false when focus is
        // already in column 0 or every key to the left is a placeholder; either way
        // currentPosition then ends at the start of the row.
        Log.i(TAG, "currentPosition: "+currentPosition);
        while (currentPosition % KeyView.getKeyBoard().cols() != 0) {
            currentPosition--;
            Log.i(TAG, "currentPosition: "+currentPosition);
            KeyView key = mKeyboardAdapter.get(currentPosition);
            if (key.type == KeyType.EMPTY || key.type == KeyType.NONE) continue;
            Log.i(TAG, "currentPosition: "+currentPosition + " request");
            restoreFocus(currentPosition, 0);
            return true;
        }
        return false;
    }

    /**
     * Maps a hardware key code to the index of the first layout key with that code, then sends
     * "keyPress" with the index and "keyPressCode" with the code. Returns false when no key
     * matches or the adapter is missing. Number holds a key code, not a digit.
     */
    private boolean pressNumber(int Number) {
        if(mKeyboardAdapter==null) return false;
        int i=0;
        for (KeyView k: mKeyboardAdapter.get()) {
            if(k.code==Number){
                action("keyPress", i);
                action("keyPressCode", k.code);

                return true;
            }
            i++;
        }
        return false;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        setActive(active, true);
    }

    public void setActive(boolean active, boolean change_vis) {
        // Does nothing when the state is unchanged, so visibility is touched only on a real
        // change. With change_vis the grid is shown or set to GONE; without it, only input
        // handling is switched.
        if(this.active==active) return;
        Log.i(TAG, "setActive:" + active + " changeVisible: "+change_vis);
        this.active = active;
        if (change_vis) this.grid.setVisibility( (active) ? View.VISIBLE : View.GONE);
    }


    /**
     * Swaps the voice key's icon between the on and off images. Only a holder currently bound to
     * that key's item id is changed, so a key with no bound holder is skipped.
     */
    protected void showMic(boolean show) {
        if(this.mKeyboardAdapter==null) return;
        KeyView key = null;
        // -100 is the voice input key
        for (KeyView k : mKeyboardAdapter.mDataSet) {
            if (k.code == -100) {
                key = k;
                break;
            }
        }
        if (key != null) {
            RecyclerView.ViewHolder holder = grid.findViewHolderForItemId(key.id);
            if (holder != null) {
                ((ImageView) holder.itemView.findViewById(R.id.img)).setImageResource(show ? ag.a24h.R.drawable.mic_on : ag.a24h.R.drawable.mic);
            }
        }
    }

    @Override
    public void onEvent(String event, long val, Intent intent) {
        // While the keyboard is inactive, or before the adapter exists, events are dropped,
        // including the superclass handling.
        if(!active || mKeyboardAdapter==null) return;
        super.onEvent(event, val, intent);
        switch (event) {
            case "keyboardFocus":
                restoreFocus(currentPosition, 0);
                break;
            case "start_say":
                showMic(true);
                break;
            case "stop_say":
                showMic(false);
                break;
            // "shift_up" turns shift on and "shift_down" turns it off, redrawing only on a change;
            // "shift" does the same, with val 1 meaning on and any other value meaning off.
            case "shift_up":
                if(!shift){
                    shift = true;
                    mKeyboardAdapter.notifyDataSetChanged();
                }
                break;
            case "shift_down":
                if(shift) {
                    shift = false;
                    mKeyboardAdapter.notifyDataSetChanged();
                }
                break;
            case "shift":
                boolean s = val == 1;
                if(s!=shift) {
                    shift = s;
                    mKeyboardAdapter.notifyDataSetChanged();
                }
                break;
            case "useNumEnable":
                restoreFocus(0, 0);
                break;
            case "keyPress": {
                // val is the adapter index of the chosen key. -100 is the voice key, and the other
                // negative codes below switch the layout.
                KeyView key = mKeyboardAdapter.get((int) val);
                if (key == null) break;

                switch (key.code) {
                    case -100:
                        inputVoice();
                        break;
                    case KeyEvent.KEYCODE_CAPS_LOCK:
                        // With shift on, caps lock clears both flags; otherwise it toggles
                        // capsLock. Starting from shift on, the first press turns everything off,
                        // the second turns caps lock on, and the third turns it off again.
                        if (shift) {
                            shift = false;
                            capsLock = false;
                        } else capsLock = !capsLock;
                        mKeyboardAdapter.notifyDataSetChanged();
                        break;
                    case KeyEvent.KEYCODE_SHIFT_LEFT:
                    case KeyEvent.KEYCODE_SHIFT_RIGHT:
                        // Shift flips, and focus is put back on the shift key after the whole grid
                        // is rebound.
                        shift = !shift;
                        mKeyboardAdapter.notifyDataSetChanged();
                        restoreFocus((int) val, 0);
                        break;
                    // Each layout key loads a layout through setKeyboard and then focuses the new
                    // keyboard's statSelect position: -21 gives 7, -22 gives 3, -32 gives 12, -31
                    // gives 2 and -30 gives 1.
                    case -21:
                        setKeyboard(7);
                        mKeyboardAdapter.notifyDataSetChanged();
                        restoreFocus(KeyView.getKeyBoard().statSelect, 0);
                        break;
                    case -22:
                        setKeyboard(3);
                        mKeyboardAdapter.notifyDataSetChanged();
                        restoreFocus(KeyView.getKeyBoard().statSelect, 0);
                        break;
                    case -32:
                        setKeyboard(12);
                        mKeyboardAdapter.notifyDataSetChanged();
                        restoreFocus(KeyView.getKeyBoard().statSelect, 0);
                        break;
                    case -31:
                        setKeyboard(2);
                        mKeyboardAdapter.notifyDataSetChanged();
                        restoreFocus(KeyView.getKeyBoard().statSelect, 0);
                        break;
                    case -30:
                        setKeyboard(1);
                        mKeyboardAdapter.notifyDataSetChanged();
                        restoreFocus(KeyView.getKeyBoard().statSelect, 0);
                        break;
                    default:
                        // The key is forwarded as "inputKey" on a later pass of the message loop,
                        // with the shift flag as 1 or 0. shift is read when the posted code runs,
                        // not when the key was pressed.
                        new Handler().postDelayed(() -> {
                            action("inputKey", shift ? 1 : 0, key);
                        }, 1);
                }
                break;
            }
            // Long presses are forwarded as "longInputKey" with the current shift flag, without
            // any layout or modifier handling.
            case "longKeyPress":{
                if(mKeyboardAdapter==null) break;
                KeyView key = mKeyboardAdapter.get((int) val);
                if (key == null) break;
                action("longInputKey", KeyboardFragment.this.shift ? 1 : 0, key);
                break;
            }
            // Both "keyPressMain" and "pressCode" turn the key code in val into the index of the
            // first matching layout key and send it again as "keyPress"; nothing is sent when no
            // key has that code.
            case "keyPressMain":
                if(mKeyboardAdapter==null) break;
                int i=0;
                for (KeyView key: mKeyboardAdapter.get()) {
                    if(key.code==val){
                        action("keyPress", i);
                        break;
                    }
                    i++;
                }
                break;
            case "pressCode":
                i=0;
                for (KeyView key: mKeyboardAdapter.get()) {
                    if(key.code==val){
                        action("keyPress", i);
                        break;
                    }
                    i++;
                }
                break;
            case "key_focus":
                // Keeps the focused key's id and converts it to an adapter position, so later
                // navigation and restoreFocus start from there.
                currentId=val;
                if(mKeyboardAdapter!=null) {
                    currentPosition = (int) mKeyboardAdapter.getPosition(val);
                    Log.i(TAG, "focus currentPosition: " + currentPosition);
                } else currentPosition = 0;
                break;
        }
    }


    /**
     * currentId is the adapter item id of the focused key and currentPosition is its index;
     * "key_focus" events update both, and restoreFocus, focusLeft and the layout switches also
     * move currentPosition.
     */
    protected long currentId;
    private int currentPosition;

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_SPEECH_INPUT && resultCode == Activity.RESULT_OK && null != data) {
            ArrayList<String> result = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (result != null && result.size() > 0) {
                action("voice_input_value", 0, new Name(0, result.get(0)));
            }
        }
    }

    /**
     * Asks for RECORD_AUDIO with request code 1, and the answer arrives in
     * onRequestPermissionsResult. Below API 23 nothing is requested, because permissions there are
     * granted at install time.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO},
                        RecordAudioRequestCode);
            }
        }
    }

    public static final Integer RecordAudioRequestCode = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Voice input starts only when the first result entry is granted; a refusal or an empty
        // result array does nothing.
        if (requestCode == RecordAudioRequestCode && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                inputVoiceStart();
        }
    }
    /**
     * Runs the in-process recognizer unless the vendor check matches; in that case it calls a
     * separate protected method that a subclass can override.
     */
    protected void inputVoiceStart() {
        Log.i(TAG, "inputVoiceStart");
        if(Vendor.isKvant()){
            inputVoiceYandex();
        }else{
            inputVoice11();
        }
    }

    protected void inputSber(){

    }

    /**
     * Runs speech recognition inside the app, using the free-form language model and the device's
     * default locale. It sends "start_say" when listening begins and "stop_say" when speech ends
     * or fails, the same event names onEvent maps to the microphone icon. The first recognised
     * string is sent as "voice_input_value", and the recognizer is destroyed after results or an
     * error.
     */
    protected void inputVoice11(){
        // isInput blocks overlapping sessions; end of speech, an error, results and partial
        // results each clear it again.
        if(isInput)return;
        isInput = true;
        Log.i(TAG, "inputVoice11");
        SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        // "input_events" counts each attempt to start recognition, and "input_events_result"
        // counts each results callback.
        Metrics.event("input_events");
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle bundle) {
                action("start_say", 0);
                Log.i(TAG, "onReadyForSpeech");
            }

            @Override
            public void onBeginningOfSpeech() {
                action("start_say", 0);
                Log.i(TAG, "onBeginningOfSpeech");
            }

            @Override
            public void onRmsChanged(float v) {
                Log.i(TAG, "onRmsChanged");
            }

            @Override
            public void onBufferReceived(byte[] bytes) {
                Log.i(TAG, "onBufferReceived");
            }

            @Override
            public void onEndOfSpeech() {
                isInput = false;
                Log.i(TAG, "onEndOfSpeech");
                action("stop_say", 0);
            }

            @Override
            public void onError(int i) {
                isInput = false;
                Log.i(TAG, "onError: "+i);
                action("stop_say", 0);
                recognizer.destroy();
            }

            @Override
            public void onResults(Bundle bundle) {
                isInput = false;
                Log.i(TAG, "onResults: "+bundle);


                ArrayList<String> results = bundle.getStringArrayList(
                        SpeechRecognizer.RESULTS_RECOGNITION);
                if (results != null && results.size() > 0) {
                    action("voice_input_value", 0, new Name(0, results.get(0)));
                }
                Metrics.event("input_events_result");
                recognizer.destroy();
            }

            @Override
            public void onPartialResults(Bundle bundle) {
                // Partial results also clear isInput, so a new session can be started while this
                // one may still deliver final results.
                isInput = false;
                Log.i(TAG, "onPartialResults: "+bundle);
            }

            @Override
            public void onEvent(int i, Bundle bundle) {
                Log.i(TAG, "onEvent: "+bundle);
            }
        });
        recognizer.startListening(intent);
    }

    /**
     * Starts the system recognition activity with a prompt taken from resources, and the result
     * comes back through onActivityResult under REQ_CODE_SPEECH_INPUT. If no activity handles the
     * intent, or a NullPointerException is thrown, an error metric is recorded and a "not
     * supported" message is shown through GlobalVar.
     */
    protected void inputVoiceLeanback(){
        Log.i(TAG, "inputVoiceLeanback");
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));
        try {
            startActivityForResult(intent, KeyboardFragment.REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException | NullPointerException a) {
            Metrics.event("input_voice_error", 0L);
            String message = WinTools.getContext().getResources().getString(R.string.speech_not_supported);
            GlobalVar.GlobalVars().error(new Message(message), 4L);
        }
    }
    protected void inputVoiceYandex(){

    }
    /**
     * Without a context the permission cannot be checked, so it goes straight to the system
     * recognition activity. Otherwise it requests RECORD_AUDIO when missing, or starts voice input
     * when already granted; runtime exceptions from either step are printed and swallowed.
     */
    protected void inputVoice() {
        if (getContext() == null) {
            startInputVoice();
        } else {
            try {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    checkPermission();
                } else {
                    inputVoiceStart();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Sends the same request as inputVoiceLeanback but with title as the prompt; when no
     * recognition activity exists, a toast is shown only if the fragment still has a context.
     */
    protected void startInputVoice() {

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, title);
        try {
            startActivityForResult(intent, KeyboardFragment.REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            if(getContext()!=null) {
                Toasty.error(getContext(),
                        getString(R.string.speech_not_supported),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Request code shared by both activity-based voice routes and checked in onActivityResult; it
     * differs from RecordAudioRequestCode, which belongs to the permission request.
     */
    public static final int REQ_CODE_SPEECH_INPUT = 112;



}
