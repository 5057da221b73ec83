/*
 * Shows a full-screen menu dialog that lists row sets in a vertical grid, with profile, settings
 * and exit items beside it, and animates a scrim and the menu in on show and out on dismiss.
 * onCreate wires the views and focus, key and click listeners; show() restarts the animations and
 * posts focusCurrent, which loads the row sets, sizes the grid and retries focusing the current
 * row set through focusPosition. Clicks and key presses report events to Metrics and pass actions
 * such as change_page, showSettings or open_profile to action() before the dialog closes. The
 * static flags isShow, first and allowChangeProfile are shared by all instances, while isActive
 * makes every action after the first press a no-op until the next show.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.common.CommonV3Activity;
import ag.a24h._leanback.dialog.presenter.RowSetsIconPresenter;
import ag.a24h.api.Profiles;
import ag.a24h.api.RowSets;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.CalligraphyManger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class BaseMainDialog extends EventDialog {
    private static final String TAG = BaseMainDialog.class.getSimpleName();

    /**
     * Container of the row-set grid; show() fades it in and shifts it right by a scaled 20,
     * dismiss() fades it and shifts it left.
     */
    private View rowSetsList;

    private View scrim; // затемнения
    private FrameLayout iconMenu;

    private VerticalGrid verticalGrid;
    protected TextView settings ;
    protected TextView exit ;
    protected TextView profile ;
    /**
     * Set on every show that is not ignored; cancel() compares against it for its 2000 ms window.
     */
    protected long startShowTime = 0;
    /**
     * Set only by a show() made after the first dismiss, and cleared by super_dismiss(); it blocks
     * re-entry into show() and gates the grid listeners.
     */
    public static boolean isShow = false;

    /**
     * Key-down events arriving within 100 ms of this time are swallowed by dispatchKeyEvent.
     */
    private long showTime = 0;
    /**
     * Metrics page that was current when the menu opened; super_cancel() returns Metrics to it. It
     * stays "" if only the first show has run.
     */
    private String currentPage = "";
    /**
     * True from a non-first show until a click, exit, settings or cancel starts, so a second press
     * during the close delays does nothing.
     */
    private boolean isActive = false;
    public static boolean allowChangeProfile = true;

    /**
     * Static and true until the first dismiss() finishes; while it is true, show() does not
     * activate the menu and cancel() returns at once.
     */
    public static boolean first = true;

    public BaseMainDialog(EventsHandler eventsHandler)
    {
        super(eventsHandler, R.style.main_menu_dialog);

    }

    /**
     * setContentView must come before the findViewById calls. The profile focus listener reads the
     * settings and exit fields, which are assigned further down; this works because the lambda
     * runs only on a later focus change.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_base_main);

        Window wnd = getWindow();
        if (wnd != null)
        {
            wnd.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }

        scrim = findViewById(R.id.scrim);
        iconMenu = findViewById(R.id.icon_menu);
        rowSetsList = findViewById(R.id.rowSetsList);

        initProfile();
        setup();

        MenuFragment menuFragment;

        // The menu fragment lives in the host activity's fragment manager, not in the dialog, so
        // it is looked up there and told it is shown inside a dialog.
        menuFragment = (MenuFragment) ((FragmentActivity)activity).getSupportFragmentManager().findFragmentById(R.id.MenuFragmentDialog);
        if(menuFragment != null) {
            menuFragment.setIsDialog(true);
        }
        profile = findViewById(R.id.profile);
        profile.setOnClickListener( view -> profile());
        RelativeLayout profileContainer = findViewById(R.id.profile_container);
        profile.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus && "main_menu".equals(Metrics.getCurrentPage()))
                Metrics.event("focus_menu_profile");

            profile.setTypeface(hasFocus ? CalligraphyManger.getFaceFocus() : CalligraphyManger.getFace());
            profile.setTextColor( settings.getContext().getResources().getColor(hasFocus? R.color.background_base: R.color.dialog_title_color));
            profileContainer.setBackgroundColor( exit.getContext().getResources().getColor(hasFocus? R.color.background_white: R.color.transparent));
        });

        settings = findViewById(R.id.settings);
        settings.setOnClickListener( view -> settings());
        settings.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus && "main_menu".equals(Metrics.getCurrentPage()))
                Metrics.event("focus_menu_settings");

            Log.i(TAG,"settings focus: " + hasFocus);
            settings.setBackgroundColor( exit.getContext().getResources().getColor(hasFocus? R.color.background_white: R.color.transparent));
            settings.setTypeface(hasFocus ? CalligraphyManger.getFaceFocus() : CalligraphyManger.getFace());
            settings.setTextColor( settings.getContext().getResources().getColor(hasFocus? R.color.background_base: R.color.dialog_title_color));
        });

        exit = findViewById(R.id.exit);
        exit.setOnFocusChangeListener((v, hasFocus) ->{
            if(hasFocus && "main_menu".equals(Metrics.getCurrentPage()))
                Metrics.event("focus_menu_exit");

            exit.setBackgroundColor( exit.getContext().getResources().getColor(hasFocus? R.color.background_white: R.color.transparent));
            exit.setTextColor( exit.getContext().getResources().getColor(hasFocus? R.color.background_base: R.color.dialog_title_color));
            exit.setTypeface(hasFocus ? CalligraphyManger.getFaceFocus() : CalligraphyManger.getFace());
        });

        // UP on exit is consumed here and moves focus to settings; every other key returns false
        // and reaches the normal handling.
        exit.setOnKeyListener( (view, keyCode, event) -> {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                Log.i(TAG,"exit: up2");
                settings.requestFocus();
                return true;
            }
            return false;
            });
        exit.setOnClickListener( view -> exit());
    }

    public void show()
    {
        // A second show() while isShow is true returns before any timing, metrics or animation
        // state changes.
        if(isShow) return;
        startShowTime = System.currentTimeMillis();
        // On the very first show, isActive and isShow stay false and the Metrics page is left
        // alone, so grid clicks, exit, settings and cancel are ignored until a later show.
        if(!first) {
            isActive = true;
            isShow = true;
            currentPage = Metrics.getCurrentPage();
            Metrics.pageIndex("main_menu");
        }
        showTime = System.currentTimeMillis();

        super.show();
        initProfile();
        action("focus_show", 0);

        // The scrim is reset to full alpha at x 0 and then slides right by a scaled 636 over 300
        // ms.
        if(scrim!= null) {
            scrim.setAlpha( 1.0f);
            scrim.setTranslationX( 0);
            scrim.animate().translationX(GlobalVar.scaleVal(636) ).setDuration( 300).start();
        }
        if(iconMenu != null) {
            iconMenu.setAlpha( 0.0f);
            iconMenu.animate().alpha(1.0f).setDuration( 300).start();;
        }
        findViewById(R.id.profile_container).animate().alpha(1.0f).setDuration( 300).start();;
        findViewById(R.id.menu_item).animate().alpha(1.0f).setDuration( 300).start();;
        rowSetsList.animate().alpha(1.0f).translationX(GlobalVar.scaleVal(20)).setDuration(300).start();

        // new Handler() binds to the calling thread's looper; focusCurrent runs 200 ms later.
        new Handler().postDelayed(this::focusCurrent, 200);
    }

    /**
     * The profile text is hidden here and made visible again 100 ms after focusCurrent. The icon
     * is requested with w and h set to the scaled value of 40, and only when a current profile
     * exists. A NoClassDefFoundError from Picasso is printed rather than thrown.
     */
    private void initProfile(){
        TextView profile = findViewById(R.id.profile);
        if(profile != null) {
            profile.setVisibility(View.GONE);
            profile.setText(Profiles.current == null ? "" : Profiles.current.name);
        }
        CircleImageView profile_image = findViewById(R.id.profile_image);
        if(Profiles.current != null) {
            String icon = Profiles.current.icon + "?w=" + GlobalVar.scaleVal(40)
                    + "&h=" + GlobalVar.scaleVal(40);
            Log.i(TAG, "profiles icon: " + icon);
            try{
                Picasso.get().load(icon).into(profile_image);
            } catch (NoClassDefFoundError error){
                error.printStackTrace();
            }
        }
    }
    private
    void setup()
    {
        // The grid fragment is also found through the host activity's fragment manager; if it is
        // absent, no listeners are set.
        verticalGrid = (VerticalGrid) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.rowSetsList);
        if (verticalGrid != null)
        {
            verticalGrid.setOnItemViewSelectedListener((itemViewHolder, o, viewHolder, row) -> {
                if(o == null) return;
                RowSets rowSets = (RowSets) o;
                if(isShow && isActive ) {
                    if("main_menu".equals(Metrics.getCurrentPage()))
                        Metrics.event("focus_menu", rowSets.getId());
                }
            });
            verticalGrid.setOnItemViewClickedListener((itemViewHolder, o, viewHolder, row) -> {
                // A click runs only while both isActive and isShow are true, and isActive is
                // cleared first so that further clicks are ignored until the next show.
                if (isActive) {
                    RowSets rowSets = (RowSets) o;
                    if(o == null) return;
                    if(isShow) {
                        isActive = false;
                    } else {
                        return;
                    }
                    if("main_menu".equals(Metrics.getCurrentPage())){
                        Metrics.event("click_menu", rowSets.getId());
                        // Clicking the row set that is already current pops Metrics back one page;
                        // any other row set sends it back to home.
                        if(rowSets.getId() == RowSets.getCurrentRowSetID())
                            Metrics .backPage();
                        else
                            Metrics.back("home");
                    }

                    // For row sets rejected by useSwitch the current row set is left unchanged,
                    // but change_page is still sent and the menu still closes.
                    if(useSwitch(rowSets))
                        RowSets.setCurrentRowSet(rowSets);
                    action("change_page", rowSets.getId(), rowSets);
                    ( (DataObjectAdapter) verticalGrid.getAdapter()).notifyChangedData();
                    dismiss();
                }
            });

            Log.i(TAG, "show_main_loader:dialog: " + isActive);
        }
    }

    /**
     * Returns false for the templates tvchannels20 and tvchannels, and true otherwise, including
     * for a null template, since equals(null) is false.
     */
    protected boolean useSwitch(RowSets rowSets){
        if("tvchannels20".equals(rowSets.template)) return false;
        if("tvchannels".equals(rowSets.template)) return false;
        return true;
    }

    /**
     * Sizes the grid in design units scaled by GlobalVar. Each item is 36 high with a gap of 24.
     * With 5 row sets the total is 60*5-24=276, which is under 480, so the gap stays 24. With 10
     * it is 576, so the gap becomes round((480-360)/9)=13 and the height 49*10-13=477. A single
     * row set gives 36, so the division by length-1 is never reached.
     */
    protected void focusCurrent() {
        Log.i(TAG, "current_page: " + current_page);
        ((DataObjectAdapter) verticalGrid.getAdapter()).setData(RowSets.getRowSets());

        FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams());
        float height = 36;
        float space =24;
        float sum = (height + space) * (RowSets.getRowSets().length ) - space;
        int maxHeight = 480;
        if(sum > maxHeight) // shrink the spacing so the whole list fits into maxHeight
            space = Math.round((maxHeight - RowSets.getRowSets().length * height)/((float) RowSets.getRowSets().length - 1));

        params.gravity = Gravity.CENTER_VERTICAL;
        verticalGrid.getVerticalGridView().setLayoutParams(params);
        verticalGrid.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal((height + space)
                *(RowSets.getRowSets().length) - space);
        verticalGrid.getVerticalGridView().setVerticalSpacing(GlobalVar.scaleVal(space));

         verticalGrid.getVerticalGridView().requestFocus();

        // The adapter position of the current row set id is selected and then focused through the
        // retry loop.
        int selectedPosition = ((DataObjectAdapter) verticalGrid.getAdapter()).getPosition(RowSets.getCurrentRowSetID());

        verticalGrid.setSelectedPosition(selectedPosition);
        focusPosition(selectedPosition, 0);

        new Handler().postDelayed(() -> findViewById(R.id.profile).setVisibility(View.VISIBLE), 100 );
    }

    /**
     * Retries every 10 ms until the item view exists and holds focus. Counts 0 to 100 run, which
     * is at most 101 attempts, about a second. The loop stops early once the dialog is no longer
     * showing.
     */
    public void focusPosition(int selectedPosition, int count){
        if(count > 100) return;
        if(!isShowing()) return ;
        RecyclerView.ViewHolder vh = verticalGrid.getVerticalGridView().findViewHolderForAdapterPosition(selectedPosition);
        // retry until the item view exists and takes focus
        if(vh == null || (!vh.itemView.requestFocus() && !vh.itemView.isFocused())) {
            new Handler().postDelayed(() -> focusPosition(selectedPosition, count + 1), 10);
        }
    }

    /**
     * Row id stored by setCurrentPage or by a change_page event; in this class it is read only by
     * the log in focusCurrent.
     */
    private int current_page = 0;

    public void setCurrentPage(int rowId) {
        current_page = rowId;
    }

    /**
     * Reloads the settings and exit labels from resources so they follow a locale change; the
     * profile name is not touched.
     */
    public void updatingLocale() {
        Log.i(TAG,"updatingLocale");
        settings.setText(R.string.settings_title);
        exit.setText(R.string.exit_label);
    }

    /**
     * update_profile copies the name and icon only when the sent profile has the same id as
     * Profiles.current, then redraws the profile views.
     */
    protected void onEvent(String action, long id, Intent intent){
        super.onEvent(action, id, intent);
        switch (action){
            case "updating_locale": {
                updatingLocale();
                break;
            }
            case "change_page": {
                Log.i(TAG, "current_page: " + id);
                current_page = (int) id;
                break;
            }
            case "update_profile":{
                Profiles profiles = (Profiles) intent.getSerializableExtra("obj");
                if(profiles != null && Profiles.current != null && profiles.id.equals(Profiles.current.id)) {
                    Profiles.current.name = profiles.name;
                    Profiles.current.icon = profiles.icon;
                    initProfile();
                }
                break;
            }
        }
    }

    /**
     * Handles only key-down events; releases and other actions go straight to the dialog.
     */
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);

        if((System.currentTimeMillis() - showTime) < 100){
            return true;
        }

        boolean res = false;
        switch (event.getKeyCode())
        {
            case KeyEvent.KEYCODE_DPAD_UP:{
                if (exit.isFocused()) {
                    Log.i(TAG, "exit: up");
                    settings.requestFocus();
                    res = true;
                    break;
                }
                // At the top of the grid, UP from settings wraps to the last grid item; UP from
                // anywhere else clears the icon selection and focuses profile. When the grid is
                // not at position 0, the key is left to normal handling.
                if (verticalGrid.getVerticalGridView().getSelectedPosition() == 0) {
                    Log.i(TAG, "settings: up");
                    if (settings.isFocused()) {
                        if (verticalGrid != null) {
                            if (verticalGrid.getAdapter() != null) {
                                verticalGrid.setSelectedPosition( verticalGrid.getAdapter().size() - 1);
                                focusPosition(verticalGrid.getAdapter().size() - 1, 0);
                            }
                        }
                    } else {
                        RowSetsIconPresenter.setSelectID("");
                        profile.requestFocus();
                    }
                } else {
                    break;
                }
                res = true;
                break;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN:{
                // DOWN moves to settings only from the last grid item and only when neither
                // settings nor exit already has focus.
                if ((verticalGrid.getVerticalGridView().getSelectedPosition() == RowSets.getRowSets().length - 1) && !settings.isFocused() && !exit.isFocused()) {
                    RowSetsIconPresenter.setSelectID("");
                    settings.requestFocus();
                } else
                    break;
                res = true;
                break;
            }
            // LEFT is always consumed, so focus never leaves the menu that way.
            case KeyEvent.KEYCODE_DPAD_LEFT: res = true; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                // RIGHT closes the menu through super_cancel(), which skips the exit confirmation
                // in cancel() and restores the previous Metrics page.
                action("cancelMenu", 0);
                super_cancel();
                res = true;;
                break;
            }
        }

        return res || super.dispatchKeyEvent(event);
    }

    /**
     * Closes at once without the hide animation, and sends open_profile 1000 ms later.
     */
    public void profile(){
        if(!allowChangeProfile) return;

        if("main_menu".equals(Metrics.getCurrentPage())) {
            Metrics.event("click_menu_profile");
            Metrics.back("home");
        }
        super_dismiss();
        new Handler().postDelayed(()->{  action("open_profile", 0); }, 1000);
    }

    public void exit()
    {
        // Needs both an active menu and WinTools.allowExit. The dialog closes after 100 ms while
        // the main window fades out over 500 ms, and the app exits after 500 ms.
        if (!isActive ||!WinTools.allowExit) return;
        isActive = false;
        if("main_menu".equals(Metrics.getCurrentPage()))
            Metrics.event("click_exit_app");
        new Handler().postDelayed(this::super_dismiss, 100);

        Activity act = WinTools.CurrentActivity();
        if(act != null) {
            View view = act.findViewById(R.id.main_view_window);
            if(view != null)
                view
                        .animate()
                        .alpha(0.0f)
                        .setDuration(500).start();
        }
        if (WinTools.allowExit)
            new Handler().postDelayed(WinTools::exitApp, 500);
    }

    public void settings()
    {
        // The click is reported to Metrics before the isActive check, so it is logged even when
        // the press is then ignored.
        if("main_menu".equals(Metrics.getCurrentPage())) {
            Metrics.event("click_menu_settings");
            Metrics.back("home");
        }
        if (!isActive || ! CommonV3Activity.allowSettings) return;
        settings.setTypeface(CalligraphyManger.getFace());
        if (verticalGrid != null) {
            // After 100 ms the current row set's icon is marked selected again and the grid
            // redrawn.
            new Handler().postDelayed(() -> {
                if (RowSets.getCurrentRowSet() != null)
                    RowSetsIconPresenter.setSelectID(RowSets.getCurrentRowSet().getStringId());
                ((DataObjectAdapter) verticalGrid.getAdapter()).notifyChangedData();
            }, 100);
        }
        // Key events are blocked before the close. The dialog closes after 100 ms, and
        // showSettings is sent 500 ms after that.
        WinTools.blockKeyEvents(true);
        isActive = false;
        new Handler().postDelayed(() -> {
            super_dismiss();
            new Handler().postDelayed(()-> {action("showSettings", 0);}, 500);
        }, 100);
    }

    @Override
    public void cancel() {
        // Returns at once while the menu is inactive or before the first dismiss has finished.
        if(!isActive || first) return;
        isActive = false;
        // a back press shortly after opening asks for exit confirmation
        if(((System.currentTimeMillis() - startShowTime) < 2000)){
            WinTools.exitConfirm("menu", new BaseDialog.ConfirmMoreAction() {

                @Override
                public void onMore() {
                    // Calls EventDialog.cancel directly, because calling cancel() here would run
                    // this override again.
                    BaseMainDialog.super.cancel();
                }

                @Override
                public void onAccept() {
                    // Both choices reactivate the menu and return Metrics to main_menu, so the
                    // menu stays usable.
                    isActive = true;
                    Metrics.back("main_menu");
                }

                @Override
                public void onCancel() {
                    isActive = true;
                    Metrics.back("main_menu");
                }
            });
        } else {
            if("main_menu".equals(Metrics.getCurrentPage()))
                Metrics.event("delay_cancel");
            super.cancel();
        }
    }

    @Override
    public void dismiss() {

        // The hide animations run only when iconMenu was found; scrim is then used without its own
        // null check.
        action("will_hide_menu", 0);
        if(iconMenu != null) {
            iconMenu.animate().alpha(0.0f).setDuration( 300).start();;
            scrim.animate().translationX(-GlobalVar.scaleVal(1136) ).setDuration( 200).start();
            findViewById(R.id.profile_container).animate().alpha(0.0f).setDuration( 300).start();;
            findViewById(R.id.menu_item).animate().alpha(0.0f).setDuration( 300).start();;
            if(rowSetsList != null)
                rowSetsList.animate().alpha(0.0f).translationX(-GlobalVar.scaleVal(20)).setDuration(300).start();
        }

        // After 300 ms, when the animations end, the dialog really closes. first is cleared, so
        // the next show() activates the menu, and main_menu_show follows 10 ms later.
        new Handler().postDelayed(()-> {
            super_dismiss();

            first = false;

            new Handler().postDelayed(()-> { action("main_menu_show", 0);}, 10);
            RowSetsIconPresenter.setSelectID("");
        }, 300);

    }

    /**
     * Closes immediately, with no hide animation and no will_hide_menu or main_menu_show actions,
     * and clears isShow so show() works again.
     */
    public void super_dismiss() {
        isShow = false;
        super.dismiss();
    }

    /**
     * Restores the Metrics page saved by show() before cancelling the base dialog.
     */
    public void super_cancel() {
        Metrics.back(currentPage);
        super.cancel();
    }
}
