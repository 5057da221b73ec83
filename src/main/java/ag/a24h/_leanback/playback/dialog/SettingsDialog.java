/*
 * A player settings dialog with two side-by-side value lists, each with a focus frame that slides
 * to the selected row and fades in when its side is active. onCreate inflates the layout, binds
 * the views and looks up both grid fragments in the host activity's fragment manager, then calls
 * setup() to wire the listeners and init() as a hook. Left and right keys switch the active side,
 * Enter acts on whichever frame is fully opaque, and select1/select2 report click metrics. show()
 * fades the main layout in and, after 400 ms, activates the first non-empty list; dismiss()
 * removes the grid fragments and fades out before closing.
 */
package ag.a24h._leanback.playback.dialog;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.widget.FrameBaseLayout;
import ag.counters.Metrics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class SettingsDialog extends EventDialog {
    private static final String TAG = "SettingsDialog";

    protected LinearLayout content1;
    protected LinearLayout content2;
    protected FrameLayout settingsFocus1;
    protected FrameLayout settingsFocus2;
    protected TextView title1;
    protected TextView title2;
    protected ImageView ico1;
    protected ImageView ico2;
    protected VerticalGrid valueList1;
    protected VerticalGrid valueList2;

    protected FrameLayout settings1;
    protected FrameLayout settings2;

    protected FrameBaseLayout main;

    /**
     * Last item selected in each list; Enter passes these to select1/select2, and the focus and
     * click metrics report their ids.
     */
    protected DataObject dataObject1;
    protected DataObject dataObject2;

    public SettingsDialog(EventsHandler handler){
        super(handler, R.style.main_menu_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "create: " + getClass().getCanonicalName());

        setContentView(R.layout.dialog_play_settings);

        main = findViewById(R.id.main1);
        settings1 = findViewById(R.id.settings1);
        settings2 = findViewById(R.id.settings2);
        settingsFocus1 = findViewById(R.id.settings_focus1);
        settingsFocus2 = findViewById(R.id.settings_focus2);
        title1 = findViewById(R.id.title1);
        title2 = findViewById(R.id.title2);
        ico1 = findViewById(R.id.icon_add);
        ico2 = findViewById(R.id.icon_remove);

        content1 = findViewById(R.id.content1);
        content2 = findViewById(R.id.content2);

        // The grids are fragments of the host activity, not of the dialog, so the activity must be
        // a FragmentActivity; either result may be null when the layout has no such fragment, and
        // setup checks for that.
        valueList1 = (VerticalGrid)((FragmentActivity)activity).getSupportFragmentManager().findFragmentById(R.id.valueList1);
        valueList2 = (VerticalGrid)((FragmentActivity)activity).getSupportFragmentManager().findFragmentById(R.id.valueList2);

        // setup runs before init, so updateHeight sizes the lists from whatever the adapters hold
        // at this moment.
        setup();

        init();

        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.PlayDialogAnimation);
        }
    }

    @Override
    protected void init() {

    }

    /**
     * Cross-fades the two frames over 400 ms. Enter later tests for an alpha of exactly 1.0, so
     * neither side counts as active until its fade has finished.
     */
    protected void focus1(){
        settingsFocus1.animate().setDuration(400).alpha(1.0f).start();
        settingsFocus2.animate().setDuration(400).alpha(0.0f).start();

        // Focus metrics are sent only while the current metrics page is "player_settings".
        if( dataObject1 != null && "player_settings".equals( Metrics.getCurrentPage() ) )
            Metrics.event("focus_scale", dataObject1.getId());

    }

    protected void focus2(){

        if( dataObject2 != null && "player_settings".equals( Metrics.getCurrentPage() ) )
            Metrics.event("focus_quality", dataObject2.getId());

        settingsFocus1.animate().setDuration(400).alpha(0.0f).start();
        settingsFocus2.animate().setDuration(400).alpha(1.0f).start();
    }

    protected void setup(){
        if(valueList1 != null) {
            valueList1.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                    if (item != null) {
                        dataObject1 = (DataObject) item;

                        Log.i(TAG, "select1: " + dataObject1.getId());

                        int position = ((DataObjectAdapter)valueList1.getAdapter()).getPosition(dataObject1.getId());
                        // Row of the focus frame within the visible window
                        int show_pos = 2;
                        if (position>1 && position<(valueList1.getAdapter().size()-1)){
                            show_pos = 1;
                        }else if (position<=2){
                            show_pos = position;
                        }

                        Log.i(TAG, "pos: " + position + " show_pos: " + show_pos + " id: " + dataObject1.getId() + " size: " + valueList1.getAdapter().size());

                        settingsFocus1.animate().translationY(GlobalVar.scaleVal(show_pos*60)).setDuration(200).start();
                    }
                    // The frame fades in only when the selected row's view actually holds focus,
                    // so a selection that arrives without focus does not switch sides.
                    if (itemViewHolder != null && itemViewHolder.view.isFocused()) {
                        focus1();
                    }
            });

            valueList1.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof Name) {
                    select1( (Name) item);
                }
            });

            // Heights are adjusted only when the first grid exists; without it, the second panel's
            // start and end margins are cleared instead.
            updateHeight();
        }else{
            ((FrameLayout.LayoutParams)settings2.getLayoutParams()).setMarginStart(0);
            ((FrameLayout.LayoutParams)settings2.getLayoutParams()).setMarginEnd(0);
        }

        if( valueList2 != null) {
            valueList2.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item != null) {
                    dataObject2 =  (DataObject) item;

                    Log.i(TAG, "select2: " + dataObject2.getId());

                    int position = ((DataObjectAdapter)valueList2.getAdapter()).getPosition(dataObject2.getId());
                    // Same row mapping as the first list; for example, position 2 in a list of 3
                    // fails the first test (2 < 2) and shows at row 2.
                    int show_pos = 2;
                    if (position>1 && position< (valueList2.getAdapter().size()-1)){
                        show_pos = 1;
                    }else if (position<=2){
                        show_pos = position;
                    }

                    Log.i(TAG, "pos: " + position + " show_pos: " + show_pos + " id: " + dataObject2.getId() + " size: " + valueList2.getAdapter().size());

                    settingsFocus2.animate().translationY(GlobalVar.scaleVal(show_pos*60)).setDuration(200).start();
                }
                if (itemViewHolder != null && itemViewHolder.view.isFocused()) {
                    focus2();
                }
            });

            valueList2.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof Name) {
                    select2( (Name) item);
                }
            });
        }
    }

    /**
     * Each list's visible height is clamped to 2 to 3 rows of 60 scaled units. One item gives 2
     * rows (120) and five items give 3 rows (180), which matches the highest frame row of 2 used
     * by the selection listeners.
     */
    protected void updateHeight(){
        int scrollSize = Math.max(valueList1.getAdapter().size(), 2);
        scrollSize =  Math.min(scrollSize, 3);
        Log.i(TAG, "scrollSize: " + scrollSize);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) valueList1.getVerticalGridView().getLayoutParams();
        layoutParams.height = GlobalVar.scaleVal(60 * scrollSize);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        valueList1.getVerticalGridView().setLayoutParams(layoutParams);

        scrollSize = Math.max(valueList2.getAdapter().size(), 2);
        scrollSize = Math.min(scrollSize, 3);
        Log.i(TAG, "scrollSize2: " + scrollSize);
        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) valueList2.getVerticalGridView().getLayoutParams();
        layoutParams2.height = GlobalVar.scaleVal(60 * scrollSize);
        layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
        valueList2.getVerticalGridView().setLayoutParams(layoutParams2);
    }

    /**
     * Returns false when the grid is missing or empty, so select() can fall back to the other
     * list.
     */
    private boolean setSelect1(){
        if(valueList1 != null && valueList1.getAdapter().size() > 0){
            focus1();
            return true;
        }
        return false;
    }

    private boolean setSelect2(){
        if(valueList2 != null && valueList2.getAdapter().size() > 0){
            focus2();
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        if( event.getAction() == KeyEvent.ACTION_DOWN ){

            Log.i(TAG, "KeyEvent: " + event.getKeyCode());

            // The opaque frame decides which list receives Enter; the current item is cast to
            // Name, so it must be a Name for this to succeed.
            if (GlobalVar.isEnter( event )){
                if(settingsFocus1.getAlpha() == 1.0f) {
                    select1( (Name) dataObject1);
                    res = true;
                }
                if(settingsFocus2.getAlpha() == 1.0f) {
                    select2( (Name) dataObject2);
                    res = true;
                }
            }

            if (GlobalVar.isBack( event )) {
                cancel();
                res = true;
            }

            // Left and right override any earlier result with whether that side could be
            // activated.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:{
                    res = setSelect1();
                } break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:{
                    res = setSelect2();
                } break;
            }
        }
        // Only keys handled above reach the dialog's normal dispatch; all other keys return false
        // without it.
        if (res)
            return super.dispatchKeyEvent(event);

        return false;
    }

    /**
     * The base behaviour only records a click metric on the "player_settings" page and does not
     * use the passed item.
     */
    protected void select1(Name d){
        if( dataObject1!= null && "player_settings".equals( Metrics.getCurrentPage() ) )
            Metrics.event("click_scale", dataObject1.getId());
    }
    protected void select2(Name d){
        if( dataObject2 != null && "player_settings".equals( Metrics.getCurrentPage() ) )
            Metrics.event("click_quality", dataObject2.getId());

    }

    @Override
    public  void dismiss(){

        // Removing the grid fragments from the activity's manager keeps them from outliving the
        // dialog. A NullPointerException from the activity lookup is logged, so the fade-out still
        // runs.
        try {
            EventsActivity a = (EventsActivity) getActivity().getActivity();
            if (a != null) {
                a.getSupportFragmentManager().beginTransaction()
                        .remove(valueList1)
                        .remove(valueList2)
                        .commitAllowingStateLoss();
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }

        if(main != null) {
            // The real dismiss happens only when the 500 ms fade-out ends.
            main.animate().setDuration(500).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    SettingsDialog.super.dismiss();
                }
            }).start();
        }
    }

    @Override
    public void show(){
        super.show();

        if(main != null) {
            main.setAlpha(0.0f);

            main.animate().setDuration(500).alpha(1.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }}).start();
        }

        // Both frames start hidden, so no side is active until select runs.
        if( settingsFocus2 != null)
            settingsFocus2.setAlpha(0.0f);
        if( settingsFocus1 != null)
            settingsFocus1.setAlpha(0.0f);

        Handler handler = new Handler();
        // The 400 ms delay lets the show fade-in progress before a list is activated.
        handler.postDelayed(this::select, 400);
    }

    /**
     * Prefers the left list and falls back to the right only when the left is missing or empty.
     */
    protected void select(){
        if (!setSelect1()) {
            setSelect2();
        }
    }
}
