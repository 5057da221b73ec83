/*
 * Runs the leanback home screen: a static StackManager holds the pushed content fragments inside
 * the home frame, while a focus highlight frame, a logo, a menu/back header and a lazily built
 * main menu dialog sit around it. Key-down events first go to focused Common views and grid-backed
 * fragments up the view tree; only unhandled Back and Left keys are turned into menu,
 * collection-back or playback-focus actions. Most screen changes arrive as named events in call(),
 * which push or pop fragments, hide home during full-screen playback and move the focus frame.
 * Playback requests pass through play, startObject, startPromotion and startHistory, which ask for
 * a parental PIN on age-restricted items and open a PayDialog when access is missing.
 */
package ag.a24h._leanback.activities;

import ag.a24h.Login2Activity;
import ag.a24h.Managers.AuthManager;
import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.ContentFragment;
import ag.a24h._leanback.activities.fragments.MainV3Fragment;
import ag.a24h._leanback.activities.fragments.RowFragment;
import ag.a24h._leanback.activities.fragments.SearchFragment;
import ag.a24h._leanback.activities.fragments.my.MyEmptyFragment;
import ag.a24h._leanback.activities.home.StackItem;
import ag.a24h._leanback.activities.home.StackManager;
import ag.a24h._leanback.common.CommonV3Activity;
import ag.a24h._leanback.dialog.BaseMainDialog;
import ag.a24h._leanback.dialog.OfferDialog;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.dialog.ProfilesDialog;
import ag.a24h._leanback.dialog.SettingsDialog;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h._leanback.playback.TimeoutControl;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.system.ScreenServer;
import ag.a24h.api.FailOver;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.RowSets;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.Users;
import ag.a24h.api.billing.PurchaseOffer;
import ag.a24h.api.models.History;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Promotion;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.FocusPosition;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.Common;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.tools.DataMain;
import ag.common.data.DataLongObject;
import ag.common.data.DataObject;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.tools.models.ImaqliqSDK;
import ag.common.wrapper.MiBoxWrapper;
import ag.common.wrapper.NotificationWrapper;
import ag.common.wrapper.SberWrapper;
import ag.counters.Metrics;
import ag.system.ActivityManager;
import ag.system.MemoryChecker;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.VerticalGridView;

import com.squareup.picasso.Picasso;

import java.util.List;

public class BaseActivity extends CommonV3Activity {

    private final static String TAG = BaseActivity.class.getSimpleName();

    /**
     * Container for the stacked fragments; hidden while playback or EPG is on screen and made
     * visible again by restore and return events in call().
     */
    protected FrameLayout home;
    /**
     * Highlight frame moved by the focus_* events; widths and heights get scaleVal(8) added and
     * margins get scaleVal(4) or scaleVal(10) subtracted so the frame surrounds the reported
     * target.
     */
    protected FrameLayout focus;
    /**
     * Static: while true, an unhandled DPAD_LEFT at the root opens the main menu; changed through
     * setSelectLeft and the "select_left" event.
     */
    protected static boolean selectLeft = true;

    /**
     * Built once by createMenu and reused by showMenu; null until the first createMenu call.
     */
    protected BaseMainDialog mainMenuDialog;
    protected View MenuFragment, Back;

    /**
     * Static gates: startContent controls whether Content, History and content promotions open
     * fragments; startObject controls the "play" event and last_channel starts.
     */
    public static boolean startContent = true;
    public static boolean startObject = true;

    /**
     * Checked in onCreate; when false the menu dialog is not built up front and is first created
     * by showMenu.
     */
    protected boolean createMenu = true;

    /**
     * Times in milliseconds of the last two key-downs that no child view consumed; "passLeft"
     * compares them to drop a menu request that follows the previous key too closely.
     */
    private long nLastClick = 0, nPrevClick = 0;

    protected ImageView logo;

    /**
     * Nonzero while the back header replaces the menu; set from the "show_back" event ID and reset
     * to 0 by showBack(false). While nonzero, Back sends "coll_back" instead of opening the menu.
     */
    protected long back = 0;

    /**
     * Static and replaced in every onCreate, so getStackManager and all instances share whichever
     * manager was created last.
     */
    protected static StackManager stackManager;

    public static StackManager getStackManager() {
        return stackManager;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        MemoryChecker.freeMemory();
    }

    @Override
    public boolean getMessageAllowShow() {
        // Message display is also refused while playback is full screen, whatever the superclass
        // allows.
        boolean flag = super.getMessageAllowShow();
        if (ScreenState.isFullScreen())
            flag = false;
        Log.i(TAG, "getMessageAllowShow:" + flag);
        return flag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The stack manager is created before createMenu runs because createMenu posts a task that
        // reads it. firstStart is set so the first onResume does not treat an empty channel list
        // as a failure.
        super.onCreate(savedInstanceState);
        Metrics.pageIndex("home");
        // Marked true here and cleared by createMenu after the dialog's first show.
        BaseMainDialog.first = true;
        firstStart = true;
        messageNotAllow = false;

        setContentView(R.layout.activity_base);

        home = findViewById(R.id.home);
        stackManager =  new StackManager(this);

        focus = findViewById(R.id.focus);
        Login2Activity.bFirstStart = false;

        MenuFragment = findViewById(R.id.MenuFragment);
        Back = findViewById(R.id.back);
        logo = findViewById(R.id.logo);

        if (createMenu)
            createMenu();
    }

    @Override
    public boolean getMessageNotAllow() {
        return super.getMessageNotAllow();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        NotificationWrapper.clearNotificationTime();
    }

    public static void setSelectLeft(boolean value) {
        selectLeft = value;
        Log.i(TAG, "setSelectLeft: " + value);
    }

    /**
     * Outside full screen, the top stack fragment takes the key when it is a Base24hFragment; an
     * inactive ContentFragment gets its focus restored first. Otherwise the support fragment
     * manager is searched for the Common fragment whose main view is the given view. Returns false
     * when nothing matched.
     */
    protected boolean dispatchFragment(KeyEvent event, View item) {
        boolean flag = false;
        Log.i(TAG, ">dispatchFragment keyCode: "+event.getKeyCode()+"item: " + item.getClass());
        if (!ScreenState.isFullScreen()) {
            Fragment fragment = stackManager.getCurrentFragment();
            if (fragment != null && fragment instanceof Base24hFragment) {
                if (fragment instanceof ContentFragment) {
                    Log.i(TAG, "dispatchFragment fix ContentFragment");
                    if (!((ContentFragment) fragment).getActive())
                        ((ContentFragment) fragment).restoreFocus();
                }
                return ((Base24hFragment) fragment).dispatchKeyEvent(event);
            }
        }

        List<Fragment> list = getSupportFragmentManager().getFragments();
        for (Fragment temp : list) {
            if (!(temp instanceof Common))
                continue;
            Common src = (Common) temp;
            if (item == src.getMainView()) {
                Log.i(TAG, "dispatchFragment:" + temp.getClass());
                return src.dispatchKeyEvent(event);
            }
        }
        return flag;
    }

    /**
     * Walks from the focused view up through its parents, offering the key to each Common view and
     * routing VerticalGridView hits through dispatchFragment; the first true result ends the walk.
     * Returns false when nothing has focus.
     */
    protected boolean dispatchChildren(KeyEvent event) {
        boolean res = false;
        View item = getCurrentFocus() != null ? getCurrentFocus() : null;

        if (item == null)
            return false;

        do {
            if (item instanceof Common) {
                View temp=item;
                boolean visible = true;

                // a hidden ancestor blocks the key event for this view
                do {
                    // Climbs to the top of the hierarchy, stopping at the first parent that is not
                    // a View; a GONE ancestor anywhere on the way marks the Common view as not
                    // visible. The view's own visibility is not checked.
                    View parent = (View) temp.getParent();
                    if(parent != null) {
                        if (parent.getVisibility() == View.GONE) {
                            visible = false;
                            break;
                        }
                        temp = parent;
                        if (!(temp.getParent() instanceof View))
                            break;
                    } else
                        break;
                } while (true);

                if (visible) {
                    res = item.dispatchKeyEvent(event);
                    if (res)
                        return res;
                }
            } else if (item instanceof VerticalGridView) {
                res = dispatchFragment(event, item);
                if (res)
                    return res;
            }
            if (!(item.getParent() instanceof View))
                return res;
            item = (View) item.getParent();
        } while (item != null);
        return res;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN is handled here; up events and anything left unhandled go to the
        // superclass.
        boolean res = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Every key-down resets the playback timeout, even when input is blocked.
            TimeoutControl.clearTimeout();

            // While blocked, for example during a rowset or row load in startPromotion, key-downs
            // are swallowed.
            if (getIsBlocked())
                return true;

            res = dispatchChildren(event);

            Log.i(TAG,   "keyCode:" + event.getKeyCode() + " dispatchChildren:" + res+ " focus: "+ getCurrentFocus());

            if (!res) {
                // Click times are recorded only for keys that no child consumed, which is what the
                // "passLeft" gap measures.
                nPrevClick = nLastClick;
                nLastClick = System.currentTimeMillis();
                // Unhandled Back: in full screen focus returns to playback; with no back header
                // the menu opens; with a back header a collection-back event is sent.
                if (GlobalVar.isBack(event)) {
                    if (ScreenState.isFullScreen())
                        action("focus_playback", 0);
                    else
                    if (back == 0)
                        action("showMenu", 0);
                    else
                        action("coll_back", 0);
                    res = true;
                }

                // Left opens the menu only at the root level: selectLeft set, no back header and
                // not full screen.
                if(selectLeft && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                    Log.i(TAG, "selectLeft:" + selectLeft);
                    if (back == 0 && !ScreenState.isFullScreen()) {
                        action("showMenu", 0);
                        res = true;
                    }
                }
            }
        }
        if (res)
            return res;
        res = super.dispatchKeyEvent(event);

        return res;
    }

    /**
     * true swaps the menu header for the back header; false resets the back state to 0 and brings
     * the menu header to the front.
     */
    protected void showBack(boolean back) {
        Log.i(TAG, "showBack: " + back);
        if (back) {
            MenuFragment.setVisibility(View.GONE);
            Back.setVisibility(View.VISIBLE);
        } else {
            this.back = 0;
            Back.setVisibility(View.GONE);
            MenuFragment.setVisibility(View.VISIBLE);
            MenuFragment.bringToFront();
        }
    }

    /**
     * Set when a Content metadata load starts and cleared 500 ms after it returns, or at once on
     * error; while set, further Content play requests are dropped.
     */
    private boolean blockPay = false;


    protected void play(DataObject dataObject) {
        // access=true, so the age check runs.
        play(dataObject, true);
    }

    /**
     * Запуск выбранного объекта на воспроизведения
     */
    protected void play(DataObject dataObject, boolean access) {
        // A Content that fails ageAccess() while access is requested is not loaded: guests
        // authenticate and retry, other users enter the PIN. Success stamps the access time and
        // replays with access=false so the age check is skipped; cancel restores home.
        if (dataObject instanceof Content) {
            if (blockPay)
                return;
            Content content = (Content) dataObject;
            Log.i(TAG, "age: " + content.age);
            if (!content.ageAccess() && access) {
                if (Users.isGuest()) {
                    AuthManager.guestAuth("guest", () -> play(dataObject, access), () -> call("restore_home", 0, null));
                } else {
                    ParentControl.parentControlCheck(true, "content_password_dialog", WinTools.getContext().getString(R.string.age_access), WinTools.getContext().getString(R.string.pincode_access_content_description), new ParentControlCallback() {

                        @Override
                        public void success() {
                            AgeTime.setAccessTime();
                            play(dataObject, false);
                        }

                        @Override
                        public void cancel() {
                            call("restore_home", 0, null);
                        }
                    });
                }
                return;
            }
            blockPay = true;
            // Resume position is content.resume, or the history position when resume is 0; for
            // example resume 0 with history.seconds 125 starts at 125. Purchased content starts
            // playback; anything else opens a PayDialog whose dismissal restores focus.
            Content.Metadata.load(content.getStringId(), content.library_id, new Content.Metadata.Loader() {
                @Override
                public void onLoad(Content.Metadata meta) {
                    long seconds = content.resume;
                    if (seconds == 0 && null != meta.history)
                        seconds = meta.history.seconds;
                    if (meta.isPurchased) {
                        meta.startPlayBack(seconds, (value) -> {
                            switch (value) {
                                // The player can still report an age restriction; the same PIN
                                // flow then replays without the age check.
                                case age:
                                    ParentControl.parentControlCheck(true, "content_password_dialog", WinTools.getContext().getString(R.string.age_access), WinTools.getContext().getString(R.string.pincode_access_content_description), new ParentControlCallback() {

                                        @Override
                                        public void success() {
                                            AgeTime.setAccessTime();
                                            play(dataObject, false);
                                        }

                                        @Override
                                        public void cancel() {
                                            call("restore_home", 0, null);
                                        }
                                    });
                                    break;
                                case ok:
                                    action("start_playback_content", content.getId(), content);
                                    break;
                                case error:
                                    GlobalVar.GlobalVars().error(new Message(new Message.Error(WinTools.getString(R.string.not_found_content))), 4);
                                    call("restore_home", 0, null);
                                    break;
                            }
                        }, content, true);
                    } else {
                        PayDialog dialog = new PayDialog(BaseActivity.this);
                        dialog.setContent( content);
                        dialog.setShowContent(true);
                        dialog.show();
                        dialog.setOnDismissListener((result) -> {
                            action("restore_focus", 0);
                        });
                    }
                    new Handler().postDelayed(() -> blockPay = false, 500);
                }

                @Override
                public void onError(int code, Message text) {
                    GlobalVar.GlobalVars().error(text, 4);
                    blockPay = false;
                }
            });
        }

        // For promotions, "content" loads the content by id and re-enters play with the age check
        // on; "channel" does nothing here; any other type runs its destination action.
        if (dataObject instanceof Promotion) {
            Promotion promotion = (Promotion) dataObject;
            Log.i(TAG, "start: " + promotion.destination.type);
            switch (promotion.destination.type) {
                case "content":
                    Content.one(promotion.destination.getStringId(), new Content.LoaderOne() {
                        @Override
                        public void onLoad(Content data) {
                            play(data);
                        }

                        @Override
                        public void onError(int code, Message text) {
                            GlobalVar.GlobalVars().error(text, 4);
                        }
                    });
                    break;
                case "channel":
                    break;
                default:
                    promotion.destination.run(null);
                    break;
            }
        }
    }

    /**
     * Отображение логотипа компании к подборкам
     */
    protected void showLogo(DataObject item) {
        // Only a rowset with a nonzero library_id and a known Library changes the logo; when
        // getLibrary returns null the view is left as it was.
        if (item instanceof RowSets && ((RowSets) item).library_id != 0) {
            Library library = Library.getLibrary(((RowSets) item).library_id);
            String _logo = ((RowSets) item).logo != null ? ((RowSets) item).logo.getValue(): "";
            if (library != null) {
                // The library logo overrides the rowset's own logo. The view size comes from the
                // library logo's TV size in points when the library has a logo.
                if (library.logo != null)
                    _logo = library.logo.getValue();
                // An empty URL hides the view; a non-empty one loads at high priority and is made
                // fully opaque and frontmost.
                if (!_logo.isEmpty()) {
                    Log.i(TAG, "showLogo: " + _logo);
                    if (library.logo != null) {
                        ViewGroup.LayoutParams layoutParams = logo.getLayoutParams();
                        layoutParams.width = GlobalVar.scaleVal(library.logo.tvWidthPT);
                        layoutParams.height = GlobalVar.scaleVal(library.logo.tvHeightPT);
                        logo.setLayoutParams(layoutParams);
                    }
                    Picasso.get().load(_logo).noFade().priority(Picasso.Priority.HIGH).into(logo);
                    logo.bringToFront();
                    logo.setAlpha(1);
                    logo.setVisibility(View.VISIBLE);
                } else
                    logo.setVisibility(View.GONE);
            }
        } else {
            // The drawable is cleared but visibility and alpha stay, and logoVisible skips its
            // animation while no drawable is set.
            Log.i(TAG, "showLogo: clear");
            logo.setImageDrawable(null);
        }
    }

    @Override
    protected void newLocale() {
        super.newLocale();
        // The menu dialog is relabelled only if it was already built.
        if (mainMenuDialog != null)
            mainMenuDialog.updatingLocale();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent; handleIntent only logs search
        // queries.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Log.i(TAG, "search: " + query);
        }
    }

    @Override
    public boolean onSearchRequested() {
        Log.i(TAG, "onSearchRequested");
        return super.onSearchRequested();
    }

    protected void changeProfile() {
        // Clears the current profile and full-screen state, then replaces this activity with the
        // profile screen.
        Profiles.current = null;
        ScreenState.setFullScreen(false);
        startActivity(new Intent(this, ActivityManager.profileActivity));
        finish();
    }

    protected boolean childMode() {
        // Applies only on Sber devices with child mode enabled while an adult profile is active;
        // returns true after switching profile so callers stop their own work.
        if(Vendor.isSberValue() && SberWrapper.isChildModeEnabled && Profiles.isAdultProfile()){
            changeProfile();
            return true;
        }
        return false;
    }

    @Override
    public void call(String vent, long ID, JObject item) {
        // The superclass handles every event first; names not listed below get no extra handling
        // here.
        super.call(vent, ID, item);
        switch (vent) {
            case "hide_second": {
                // Clears the logo and pops one fragment; the back header stays while more than one
                // remains. Example: three fragments become two, so show_back gets 1 and focus is
                // restored; an empty stack reloads data.
                showLogo(null);
                stackManager.removeTopFragment();
                action("show_back", stackManager.getCount() > 1 ? 1 : 0);
                if (stackManager.getCount() > 0)
                    restoreFocus();
                else
                    action("reload_data", 0);
            }
            break;
            case "hide_settings": {
                // In full screen home stays hidden, so focus is only restored outside playback.
                if (!ScreenState.isFullScreen()) {
                    home.setVisibility(View.VISIBLE);
                    restoreFocus();
                }
            }
            break;
            case "restore_home": {
                // Forces full screen off before showing home, unlike hide_settings.
                ScreenState.setFullScreen(false);
                home.setVisibility(View.VISIBLE);
                restoreFocus();
            }
            break;
            case "hide_more": {
                // Pops the "more" fragment and reactivates the StackItem below it.
                stackManager.removeTopFragment();
                if (stackManager.getCurrentFragment() instanceof StackItem)
                    ((StackItem) stackManager.getCurrentFragment()).setActive(true);
            }
            break;
            case "open_deeplink":
                // Opens the object, then marks the top ContentFragment as opened from a deeplink
                // and restores its focus 100 ms later.
                if (item instanceof DataObject) {
                    startObject((DataObject) item, true);
                    Fragment fragment = stackManager.getCurrentFragment();
                    if (fragment instanceof ContentFragment) {
                        ((ContentFragment) fragment).setFromState(ContentFragment.FromState.deeplink);
                        new Handler().postDelayed(() -> ((ContentFragment) fragment).restoreFocus(), 100);
                    }
                }
                break;
            case "show_more":
                DataObject dataObject = (DataObject) item;
                // Only Content items open the more view.
                if (dataObject instanceof Content)
                    showMore((Content) dataObject);
                break;
            case "open":
                if (item instanceof DataObject)
                    startObject((DataObject) item, true);
                break;
            case "open_episode":
                if (item instanceof Content)
                    startContent((Content) item, true, true);
                break;
            case "play":
                // Gated by the static startObject flag; the current category is cleared before
                // playback starts.
                if (startObject && item instanceof DataObject) {
                    Profiles.setCurrentCategory(null);
                    play((DataObject) item);
                }
                break;
            case "showMenu":
                showMenu();
                break;
            case "cancelMenu":
                new Handler().postDelayed(this::cancelMenu,100);
                break;
            case "full_screen":
                // A nonzero ID enters full screen by hiding home.
                if (ID != 0) {
                    home.setVisibility(View.GONE);
                    break;
                }
                // leaving full screen restores the home screen
            case "restore_focus":
            case "cancel_profile":
            case "hide_playback": {
                Log.i(TAG, "hide_playback");
                // Key events are unblocked first. With a fragment on the stack, full screen ends,
                // home shows and focus is restored 10 ms later; with an empty stack, data reloads
                // and stop_play is sent 50 ms later.
                WinTools.blockKeyEvents(false);
                if(exitMain()){
                    ScreenState.setFullScreen(false);
                    home.setVisibility(View.VISIBLE);
                    home.requestFocus();
                    new Handler().postDelayed(this::restoreFocus,10);
                } else {
                    new Handler().postDelayed(() -> action("stop_play",0),50);
                    action("reload_data",0);
                    home.setVisibility(View.VISIBLE);
                }
            }
            break;
            case "logo_state":
                // ID becomes the logo alpha, so 0 fades the logo out and 1 fades it in.
                logoVisible(ID);
                break;
            case "start_show_epg":
            case "start_playback_content":
            case "start_play_live":
            case "show_epg_main":
            case "show_epg_category":
            case "start_play_trailer":
                // Starting playback, a trailer or an EPG view hides home.
                home.setVisibility(View.GONE);
                break;
            case "start_object_epg":
                // Home fades in while sliding from scaleVal(720) to 0 over 300 ms after a 200 ms
                // delay; the top ContentFragment is marked as opened from the EPG.
                action("show_back",1);
                home.setAlpha(0f);
                home.setVisibility(View.VISIBLE);
                home.setTranslationX(GlobalVar.scaleVal(720));
                new Handler().postDelayed(() -> home.animate().alpha(1).translationX(0).setDuration(300).start(), 200);
                Fragment _fragment = stackManager.getCurrentFragment();
                if (_fragment instanceof ContentFragment)
                    ((ContentFragment) _fragment).setFromState(ContentFragment.FromState.epg);
                break;
            case "start_object_play":
                home.setAlpha(0f);
                home.setVisibility(View.VISIBLE);
                home.setTranslationX(GlobalVar.scaleVal(720));
                new Handler().postDelayed(() -> home.animate().alpha(1).translationX(0).setDuration(300).start(), 200);
                // Same slide-in; after 500 ms the top ContentFragment receives the playback
                // manager's save state and is marked as opened from playback.
                new Handler().postDelayed(() -> {
                    Fragment fragment = stackManager.getCurrentFragment();
                    if (fragment instanceof ContentFragment) {
                        ((ContentFragment) fragment).setSaveState(PlaybackManagerFragment.getSelf().getSaveState());
                        ((ContentFragment) fragment).setFromState(ContentFragment.FromState.playback);
                    }
                }, 500);
                break;
            case "focus_show":
                // Acts only when the frame's visibility differs from the target: ID 1 fades in
                // over 500 ms, anything else fades out in 10 ms. focusIsShow lets a later show
                // cancel a pending hide, since each delayed task hides only while it is false.
                if (focus.getVisibility() != (ID == 1?View.VISIBLE: View.GONE)) {
                    focus.animate().cancel();
                    if (ID == 1) {
                        focusIsShow = true;
                        focus.setAlpha(0);
                        focus.setVisibility(View.VISIBLE);
                        focus.animate().alpha(1).setDuration(500).start();
                        focus.setVisibility(View.VISIBLE);
                        new Handler().postDelayed(() -> {
                            if (!focusIsShow)
                                focus.setVisibility(View.GONE);
                        }, 410);
                    } else {
                        focusIsShow = false;
                        focus.animate().alpha(0).setDuration(10).start();
                        new Handler().postDelayed(() -> {
                            if (!focusIsShow)
                                focus.setVisibility(View.GONE);
                        }, 10);
                    }
                }
                break;
            case "show_rowset":
                // Rowset and row views are built by the stack manager from the loaded item.
                stackManager.addRowSet((RowSets) item);
                break;
            case "show_row":
                stackManager.row((RowSetsDetail.Row) item);
                break;
            case "change_page":
                // select_object is sent with 0 each time; paging happens only for a positive ID
                // with a RowSets item.
                action("select_object", 0);
                if (ID > 0 && item instanceof RowSets)
                    stackManager.changePage(ID, (RowSets) item);
                break;
            case "show_empty_fav":
                stackManager.setMainFragment(new MyEmptyFragment());
                break;
            case "offer_cancel":
                if (!ScreenState.isFullScreen()) {
                    StackItem fragment = (StackItem) getCurrentFragment();
                    if (fragment != null && !(fragment instanceof ContentFragment))
                        fragment.restoreFocus();
                }
                break;
            case "transaction_info": {
                PurchaseOffer.TransactionInfo info = (PurchaseOffer.TransactionInfo) item;
                // Only a transaction with status "complete" becomes a payment_success event
                // carrying its id.
                if (info != null && "complete".equals(info.status))
                    action("payment_success", info.getId(), info);
            }
            break;
            case "show_back":
                // The stored ID drives the Back-key choice in dispatchKeyEvent.
                back = ID;
                showBack(ID != 0);
                Log.i(TAG, "show_back: " + ID);
                break;
            case "show_logo":
                showLogo((DataObject) item);
                break;
            case "open_profile":
                openProfile();
                break;
            case "sber_child":
                // Skipped once the activity is finishing.
                if(!isFinish())
                    childMode();
                break;
            case "passLeft":
                // Example: last unhandled key at 10000 ms and previous at 9850 gives a 150 ms gap,
                // so the menu is blocked and nPrevClick drops to 0; a later passLeft with the same
                // last click sees a 10000 gap and opens the menu.
                if (nLastClick - nPrevClick > 200) {
                    Log.i(TAG, "ShowMenu:" + (nLastClick - nPrevClick));
                    new Handler().postDelayed(() -> action("showMenu", 0), 10);
                } else {
                    Log.i(TAG, "ShowMenu: block" + (nLastClick - nPrevClick));
                    nPrevClick = 0;
                }
                break;
            case "select_left":
                selectLeft = ID != 0;
                Log.i(TAG, "selectLeft:" + selectLeft);
                break;
            case "focus_position_move": {
                FocusPosition focusPosition = (FocusPosition) item;
                // First placement (top margin 0) jumps to the target Y after 10 ms; later moves
                // animate over 100 ms after a 100 ms delay. Both fix topMargin at -scaleVal(10) so
                // translationY carries the vertical position.
                if (((FrameLayout.LayoutParams) focus.getLayoutParams()).topMargin == 0) {
                    ((FrameLayout.LayoutParams) focus.getLayoutParams()).topMargin = -GlobalVar.scaleVal(10);
                    new Handler().postDelayed(() -> focus.setTranslationY(focusPosition.top), 10);
                } else {
                    ((FrameLayout.LayoutParams) focus.getLayoutParams()).topMargin = -GlobalVar.scaleVal(10);
                    new Handler().postDelayed(() -> focus.animate().setDuration(100).translationY(focusPosition.top).start(), 100);
                }
                focus.bringToFront();
                // Size is padded by scaleVal(8) and the left margin pulled back by scaleVal(4).
                // Example at scale 1: width 200 at left 100 becomes width 208 at left margin 96.
                focus.getLayoutParams().width = focusPosition.width + GlobalVar.scaleVal(8);
                focus.getLayoutParams().height = focusPosition.height + GlobalVar.scaleVal(8);
                ((FrameLayout.LayoutParams) focus.getLayoutParams()).leftMargin = focusPosition.left - GlobalVar.scaleVal(4);
                focus.setTranslationX(0);

                focus.bringToFront();
            }
            break;
            case "focus_top_move": {
                // ID is the target Y; a positive top margin jumps after 10 ms, otherwise it
                // animates over 100 ms after 100 ms.
                if (((FrameLayout.LayoutParams) focus.getLayoutParams()).topMargin > 0) {
                    ((FrameLayout.LayoutParams) focus.getLayoutParams()).topMargin = -GlobalVar.scaleVal(10);
                    new Handler().postDelayed(() -> focus.setTranslationY(ID), 10);
                } else {
                    ((FrameLayout.LayoutParams) focus.getLayoutParams()).topMargin = -GlobalVar.scaleVal(10);
                    new Handler().postDelayed(() -> focus.animate().setDuration(100).translationY(ID).start(), 100);
                }
                focus.bringToFront();
            }
            break;
            case "focus_top":
                ((FrameLayout.LayoutParams) focus.getLayoutParams()).topMargin = (int) (ID) - GlobalVar.scaleVal(10);
                focus.setTranslationY(0);
                focus.bringToFront();
                break;
            case "focus_height":
                // These events adjust one dimension each with the same padding as the full
                // placements.
                focus.getLayoutParams().height = (int) (ID) + GlobalVar.scaleVal(8);
                focus.bringToFront();
                break;
            case "focus_left":
                ((FrameLayout.LayoutParams) focus.getLayoutParams()).leftMargin = (int) (ID) - GlobalVar.scaleVal(4);
                break;
            case "focus_width":
                focus.getLayoutParams().width = (int) (ID) + GlobalVar.scaleVal(8);
                focus.bringToFront();
                break;
            case "focus_position":
                FocusPosition focusPosition = (FocusPosition) item;
                Log.i(TAG, "focus_position: " + focusPosition.left);
                // All four values go into margins and both translations are reset, so nothing
                // animates, unlike focus_position_move.
                focus.getLayoutParams().width = focusPosition.width + GlobalVar.scaleVal(8);
                focus.getLayoutParams().height = focusPosition.height + GlobalVar.scaleVal(8);
                ((FrameLayout.LayoutParams) focus.getLayoutParams()).topMargin = focusPosition.top - GlobalVar.scaleVal(10);
                ((FrameLayout.LayoutParams) focus.getLayoutParams()).leftMargin = focusPosition.left - GlobalVar.scaleVal(4);
                focus.setTranslationY(0);
                focus.setTranslationX(0);
                focus.bringToFront();
                break;
            case "focus_position_grid":
                // Runs 50 ms later. The left margin is set to 0 and the horizontal position is
                // animated through translationX over 300 ms. A frame with no translation starts
                // from scaleVal(88), and a left of 0 is replaced by scaleVal(88) on the item
                // itself; at scale 1 it slides to 84.
                new Handler().postDelayed(() -> {
                    FocusPosition positionItem = (FocusPosition) item;

                    focus.getLayoutParams().width = positionItem.width + GlobalVar.scaleVal(8);
                    focus.getLayoutParams().height = positionItem.height + GlobalVar.scaleVal(8);
                    ((FrameLayout.LayoutParams) focus.getLayoutParams()).topMargin = positionItem.top - GlobalVar.scaleVal(10);
                    ((FrameLayout.LayoutParams) focus.getLayoutParams()).leftMargin = 0;
                    focus.setTranslationY(0);
                    Log.i(TAG, "focusPosition.left: " + positionItem.left);
                    if (focus.getTranslationX() == 0)
                        focus.setTranslationX(GlobalVar.scaleVal(88));
                    if (positionItem.left == 0) {
                        positionItem.left = GlobalVar.scaleVal(88);
                        focus.setTranslationX(GlobalVar.scaleVal(88));
                    }
                    Log.i(TAG, "focusPosition.left: " + positionItem.left);
                    focus.animate().translationX(positionItem.left - GlobalVar.scaleVal(4)).setDuration(300).start();
                    focus.bringToFront();
                }, 50);
                break;
            case "brand_back":
                // With more than two fragments the top one is popped; otherwise the menu opens.
                if (stackManager.getCount() > 2)
                    action("hide_second", 0);
                else
                    action("showMenu", 0);
                break;
            case "hide_content":
                // showBack uses the count before popping. Example: two fragments give
                // showBack(true), the pop leaves one, then show_back 0 resets the header. An empty
                // stack reloads data and skips show_back.
                showBack(stackManager.getCount() > 1);
                stackManager.removeTopFragment();
                if (getCurrentFragment() == null) {
                    action("reload_data", 0);
                    break;
                }
                if (getCurrentFragment() instanceof StackItem) {
                    Log.i(TAG, ">> restore focus");
                    StackItem fragment = (StackItem) getCurrentFragment();
                    fragment.getMainView().setVisibility(View.VISIBLE);
                    fragment.restoreFocus();
                }
                action("show_back", stackManager.getCount() > 1 ? 1 : 0);
                break;
            case "return_playback":
            case "return_epg":
            case "return_content":
                // Home slides right by scaleVal(720) over 500 ms; afterwards the top fragment is
                // popped and home hidden, and its offset returns to 0 another 100 ms later so the
                // next slide-in starts from the normal position.
                home.animate().translationX(GlobalVar.scaleVal(720)).setDuration(500).start();
                new Handler().postDelayed(() -> {
                    new Handler().postDelayed(() -> home.setTranslationX(0), 100);
                    stackManager.removeTopFragment();
                    showBack(stackManager.getCount() > 1);
                    home.setVisibility(View.GONE);
                }, 500);
                break;
        }
    }

    protected void openProfile() {
        // Playback is paused before the dialog opens. On cancel, cancel_profile runs 100 ms later
        // and, through the hide_playback branch of call(), brings home back.
        action("pause_play", 0L);
        ProfilesDialog profilesDialog = new ProfilesDialog(BaseActivity.this);
        profilesDialog.show();
        profilesDialog.setOnDismissListener((item) -> {
            if(profilesDialog.isCancel()) {
                Metrics.back("home");
                new Handler().postDelayed(() -> action("cancel_profile", 0), 100);
            } else {
                new Handler().postDelayed(() -> Metrics.back("home"), 50);
            }
        });
    }

    protected void logoVisible(float value) {
        // Does nothing while no drawable is set, as after showLogo clears it.
        if (logo.getDrawable() != null)
            logo.animate().setDuration(300).alpha(value).start();
    }

    protected void restoreFocus() {
        // Clears the error shown with code 3 first. In full screen focus goes to playback.
        // Otherwise the current fragment is captured now and restored after 100 ms; a
        // ContentFragment also refreshes its content. A fragment pushed during that delay is not
        // the one restored.
        GlobalVar.GlobalVars().hideError(3);
        Log.i(TAG, "restoreFocus: " + ScreenState.isFullScreen());
        if (ScreenState.isFullScreen())
            action("focus_playback", 0);
        else {
            Fragment fragment = stackManager.getCurrentFragment();
            new Handler().postDelayed(() -> {
                if (fragment instanceof StackItem) {
                    Log.i(TAG, "restoreFocus: " + fragment.getClass());
                    ((StackItem) fragment).restoreFocus();
                    if (fragment instanceof ContentFragment)
                        ((ContentFragment) fragment).updateContent();
                }
            }, 100);
        }
    }

    protected void createMenu() {
        // Builds the dialog once: it is shown and immediately dismissed through super_dismiss,
        // then the current fragment regains focus after 100 ms and a ContentFragment again after
        // 500 ms.
        if (mainMenuDialog == null) {
            mainMenuDialog = new BaseMainDialog(this);
            mainMenuDialog.show();
            mainMenuDialog.super_dismiss();
            BaseMainDialog.first = false;
            new Handler().postDelayed(this::cancelMenu,100);
            new Handler().postDelayed(() -> {
                if (stackManager.getCurrentFragment() instanceof ContentFragment) {
                    ((ContentFragment) stackManager.getCurrentFragment()).restoreFocus();
                }
            }, 500);
        }
    }

    private void showMenu() {
        // No-op on a destroyed activity; errors from creating or showing the dialog are caught and
        // printed.
        if (isDestroyed())
            return;

        createMenu();

        try {
            // createMenu does nothing once the dialog exists, so the repeated call only matters if
            // it is still null.
            createMenu();
            if (mainMenuDialog != null && !mainMenuDialog.isShowing())
                mainMenuDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelMenu() {
        // MainV3Fragment and SearchFragment restore their own focus; any other fragment goes
        // through restore_focus; an empty stack does nothing.
        if (getCurrentFragment() != null) {
            if (getCurrentFragment() instanceof MainV3Fragment)
                ((MainV3Fragment) getCurrentFragment()).restoreFocus();
            else
            if (getCurrentFragment() instanceof SearchFragment)
                ((SearchFragment) getCurrentFragment()).restoreFocus();
            else
                action("restore_focus", 0);
        }
    }

    protected void showMore(Content item) {
        // Shows the loader and the selection events before pushing a ContentFragment marked as
        // opened from "more".
        action("show_main_loader", 0);
        action("restore_select_object", item.getId(), item);
        action("pre_select_object", item.getId(), item);
        ContentFragment fragment = new ContentFragment();
        Log.i(TAG, "start: " + item.getStringId());
        fragment.setContent(item);
        fragment.setFromState(ContentFragment.FromState.more);
        stackManager.addFragment(fragment);
    }

    protected void startContent(Content dataObject, boolean show, boolean season) {
        action("show_main_loader", 0);
        // Hides the focus frame, then pushes a ContentFragment with the season and more flags.
        action("focus_show", 0);
        ContentFragment fragment = new ContentFragment();
        fragment.setShowSeason(season);
        Log.i(TAG, "start: " + dataObject.getStringId());
        fragment.setContent(dataObject);
        fragment.setShowMore(show);
        stackManager.addFragment(fragment);
    }

    protected void startHistory(History history) {
        Content content = history.content;
        Log.i(TAG, "startHistory: " + (content == null ? 0 : content.age));
        // A PIN is asked only for content rated 18 or higher when the cinema age check is on;
        // cancel leaves everything as is. Example: age 16 starts directly.
        if(content != null && content.age >= 18 && ParentalSettings.checkAgeAccessCinema()) {
            ParentControl.parentControlCheck(true, "history_password_dialog", WinTools.getContext().getString(R.string.age_access), WinTools.getContext().getString(R.string.pincode_access_content_description),
                    new ParentControlCallback() {
                        @Override
                        public void success() {
                            AgeTime.setAccessTime();
                            startHistoryInternal(history);
                        }

                        @Override
                        public void cancel() {
                        }
                    });
        } else {
            startHistoryInternal(history);
        }
    }
    /**
     * Запуск воспроизведения
     */
    protected void startHistoryInternal(History history) {
        Log.i(TAG,"startHistory");
        Content historyContent = history.content;
        // Re-selecting the history item that already plays full screen only hides home.
        if (History.getContent() == history && ScreenState.isFullScreen()) {
            home.setVisibility(View.GONE);
            Log.i(TAG, "skip History");
        } else if (history.schedule != null) {
            // An unknown channel id ends the request silently.
            ChannelList channelList = ChannelList.get(history.schedule.channel_id);
            if (channelList != null) {
                Log.i(TAG,"startHistory channel");
                // Seek is the saved position plus the schedule timestamp. Example: timestamp 1000
                // and seconds 300 seek to 1300.
                long seek = history.seconds + history.schedule.timestamp;
                channelList.startPlayBack(seek, true, historyContent, null, (result) -> {
                    Log.i(TAG,"startHistory channel: " + result);
                    switch (result) {
                        case ok:
                            // On success the history item and channel become current and the
                            // schedule at the seek point is loaded; a failed load clears the
                            // current schedule and content.
                            History.setContent(history);
                            ChannelList.setCurrent(channelList);

                            channelList.currentSchedule(0, seek, new ScheduleContent.LoaderOne() {
                                @Override
                                public void onLoad(ScheduleContent data) {
                                    ScheduleContent.setScheduleContentCurrent(data);
                                }

                                @Override
                                public void onError(int code, Message text) {
                                    ScheduleContent.setScheduleContentCurrent(null);
                                    Content.setCurrent(null);
                                }
                            });
                            home.setVisibility(View.GONE);
                            break;
                        case error:
                            action("stop_play",0);
                            action("hide_playback",1);
                            break;
                        case access:
                            EventsHandler activity = WinTools.getActivity();
                            if (activity != null) {
                                PayDialog dialog = new PayDialog(activity);
                                dialog.setChannelList(channelList,seek);
                                dialog.setShowContent(true);
                                dialog.show();
                                // A cancelled PayDialog leaves playback; otherwise startHistory
                                // runs again, PIN check included.
                                dialog.setOnDismissListener((res) -> {
                                    if (dialog.isCancel())
                                        action("hide_playback",1);
                                    else
                                        startHistory(history);
                                    action("all_property_visible",1);
                                    action("focus_show",1);
                                });
                            }
                            break;
                    }
                });
            }
        } else if (history.contentEpisode != null) {
            // For an episode the series is reloaded and its episodes fetched before starting; each
            // error path still starts with the data already held.
            history.contentEpisode.setParent(history.content);
            Content.one(history.content.getStringId(), new Content.LoaderOne() {
                @Override
                public void onLoad(Content data) {
                    history.content = data;
                    history.contentEpisode.setParent(history.content);
                    data.loadEpisodes(new Content.LoaderEpisodesContents() {
                        @Override
                        public void onLoad(Content[] contents) {
                            history.contentEpisode.setParent(data);
                            startContentHistory(history);
                        }

                        @Override
                        public void onError(int code, Message text) {
                            startContentHistory(history);
                        }
                    });
                }

                @Override
                public void onError(int code, Message text) {
                    startContentHistory(history);
                }
            });
        } else
            startContentHistory(history);
    }

    protected void startContentHistory(History history) {
        Content item = history.content;

        // An episode replaces its series as the item played, with the series set as its parent.
        if (history.contentEpisode != null) {
            item = history.contentEpisode;
            item.setParent(history.content);
        }
        Content final_content = item;
        // Content that is already current restarts playback directly without a library access
        // check.
        if (Content.getCurrent() != null && final_content.getId() == Content.getCurrent().getId()) {
            action("start_playback_content", final_content.getId(), final_content);
        } else {
            // Without a library nothing starts. age and error only show an info message; access
            // opens a PayDialog.
            if (history.library != null)
                history.library.startPlayBack(false, final_content, false, history.seconds, (result) -> {
                    switch (result) {
                        case age:
                            GlobalVar.GlobalVars().info(new Message(new Message.Error(WinTools.getString(R.string.age_access))), 3);
                            break;
                        case ok:
                            History.setContent(history);
                            // Current content is set 100 ms after the start event is sent.
                            new Handler().postDelayed(() -> Content.setCurrent(final_content), 100);
                            action("start_playback_content", final_content.getId(), final_content);
                            break;
                        case error:
                            GlobalVar.GlobalVars().info(new Message(new Message.Error(WinTools.getString(R.string.api_error))), 3);
                            break;
                        case access:
                            if (WinTools.CurrentActivity() != null) {
                                PayDialog dialog = new PayDialog(WinTools.getActivity());
                                dialog.setContent(final_content);
                                dialog.setLibrary(history.library);
                                dialog.setShowContent(true);
                                dialog.show();
                                dialog.setOnDismissListener((res) -> {
                                    if (dialog.isCancel())
                                        action("hide_playback",1);
                                    else
                                        startHistory(history);
                                    action("all_property_visible",1);
                                    action("focus_show",1);
                                });
                            }
                            break;
                    }
                });
        }
    }

    /**
     * Запуск рекомендаций или выбранного объекта
     */
    protected void startPromotion(Promotion promotion) {
        // last_channel reads the profile's stored channel id and falls back to the destination id
        // when it is 0; Profiles.current must be set. The start event is posted after 100 ms.
        if (promotion.destination.type != null && promotion.destination.type.equals("last_channel")) {
            if (startObject) {
                long id = GlobalVar.GlobalVars().getPrefInt("last_channel_" + Profiles.current.id);
                ChannelList channelList = ChannelList.get(id == 0 ? promotion.destination.getId() : id);
                if(channelList != null)
                    new Handler().postDelayed(() -> action("start_object",channelList.getId(),channelList),100);
            }
        } else if (promotion.destination.type != null)
            switch (promotion.destination.type) {
                case "rowset":
                    // Key input is blocked while the rowset loads and unblocked on both outcomes;
                    // the slug is used instead of the id when present.
                    setIsBlocked(true);
                    action("show_main_loader", 0);
                    String idRowset = promotion.destination.getStringId();
                    RowSets.load(promotion.destination.slug != null ? promotion.destination.slug : idRowset, new RowSetsDetail.Loader() {
                        @Override
                        public void onLoad(RowSetsDetail _frame_content) {
                            setIsBlocked(false);
                            action("show_rowset", _frame_content.getId(), _frame_content);
                            action("hide_main_loader", 0);
                        }

                        @Override
                        public void onError(int errorCode, Message text) {
                            setIsBlocked(false);
                            GlobalVar.GlobalVars().error(text, 4);
                            action("hide_main_loader", 0);
                        }
                    });
                    break;
                case "row":
                    String idRow = promotion.destination.getStringId();
                    setIsBlocked(true);
                    action("show_main_loader", 0);
                    // Same blocking as rowset; the promotion's library_id is copied onto the
                    // loaded row. Errors only hide the loader.
                    RowSetsDetail.Row.load(promotion.destination.slug != null ? promotion.destination.slug : idRow, promotion.library_id, new RowSetsDetail.Row.Loader() {
                        @Override
                        public void onLoad(RowSetsDetail.Row _frame_content) {
                            setIsBlocked(false);
                            _frame_content.library_id = promotion.library_id;
                            action("show_row", _frame_content.getId(), _frame_content);
                            action("hide_main_loader", 0);
                        }

                        @Override
                        public void onError(int errorCode, Message text) {
                            setIsBlocked(false);
                            action("hide_main_loader", 0);
                        }
                    });
                    break;
                case "content":
                    // Gated by startContent; the loaded content takes the promotion's library_id
                    // before opening.
                    if (startContent) {
                        Content.one(promotion.destination.getStringId(), new Content.LoaderOne() {
                            @Override
                            public void onLoad(Content data) {
                                action("select_object", data.getId(), data);
                                data.library_id = promotion.library_id;
                                startObject(data, true);
                            }

                            @Override
                            public void onError(int code, Message text) {
                                GlobalVar.GlobalVars().error(text, 4);
                            }
                        });
                    }
                    break;
                default:
                    promotion.destination.run(null);
                    break;
            }
    }

    @Override
    protected void startObject(DataObject dataObject, boolean more) {

        boolean isPromotion = dataObject instanceof Promotion;

        if(isPromotion){
            Promotion promotion = (Promotion) dataObject;
            // last_channel promotions are handled here from Profiles.getChannel() and return, so
            // startPromotion's own last_channel branch is not reached from this method.
            if(promotion.destination.type != null && promotion.destination.type.equals("last_channel")) {
                if (startObject) {
                    if(Profiles.getChannel() != null)
                        action("start_object", Profiles.getChannel().id, Profiles.getChannel());
                }
                return;
            }
        }

        // A category becomes a channels row: the RowFragment is pushed first, then given a row
        // built from the category's id, name and channels.
        if (dataObject instanceof CategoryList) {
            if (getCurrentFragment() != null)
                Log.i(TAG, "contentFragment: " + getCurrentFragment().getClass());

            RowFragment fg = new RowFragment();
            stackManager.addFragment(fg);

            RowSetsDetail.Row.RowChannels rows = new RowSetsDetail.Row.RowChannels();
            CategoryList item = (CategoryList) dataObject;
            rows.setId(DataLongObject.toUnsignedString(item.id));
            rows.channels = item.getChannels();
            rows.title = item.name;
            rows.row_type = "channels";
            fg.setRow(rows);
            rows.template = "channels";

            action("hide_main_loader",0);
        }

        if (isPromotion) {
            Promotion promotion = (Promotion) dataObject;
            Log.i(TAG, "start: " + promotion.destination.type);
            startPromotion(promotion);
        }
        // Content and History open only while startContent is set; a ChannelList is only logged
        // here.
        if (startContent) {
            if (dataObject instanceof Content)
                startContent((Content) dataObject, more, false);
            if (dataObject instanceof ChannelList)
                Log.i(TAG, "contentFragment: " + (getCurrentFragment() == null ? "none" : getCurrentFragment().getClass()));
            if (dataObject instanceof History) {
                Log.i(TAG, "contentFragment: " + (getCurrentFragment() == null ? "none" : getCurrentFragment().getClass()));
                startHistory((History) dataObject);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reactivates the activity after any result; only payment_success is forwarded, with the
        // "obj" extra when data is present.
        initActively(true);
        ActivityResult value = ActivityResult.getValue(resultCode);

        switch (value) {
            case payment_success:
                if (data != null)
                    action("payment_success", 0, (JObject) data.getSerializableExtra("obj"));
                else
                    action("payment_success", 0);
                break;
        }
    }

    public boolean exitMain() {
        // true while the stack holds a current fragment; call() uses it to choose between
        // restoring focus and reloading data.
        return stackManager.getCurrentFragment() != null;
    }

    public Fragment getCurrentFragment() {
        Fragment fragment = stackManager.getCurrentFragment();
        Log.i(TAG, "CurrentFragment:" + (fragment == null ? "" : fragment.getClass()));
        return fragment;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // MiBox state is restored and the screen server turned off; onResume sets both up again.
        MiBoxWrapper.restoreMiBox();
        ScreenServer.off();
    }

    /**
     * Перезагрузка информации по Каналу
     * @param run номер попытки, не более 5
     */
    protected void reloadChannel(int run) {
        // Retries every 1 s after an error until run reaches 5, giving at most five attempts
        // (0–4); no current channel ends it without a retry. Success sends update_channel_epg.
        if(run < 5) {
            ChannelList channelList = ChannelList.getCurrent();
            if (channelList != null)
                channelList.currentSchedule(0, new ScheduleContent.LoaderOne() {
                    @Override
                    public void onLoad(ScheduleContent data) {
                        action("update_channel_epg", channelList.getId(), channelList);
                    }

                    @Override
                    public void onError(int code, Message text) {
                        new Handler().postDelayed(() -> reloadChannel(run + 1), 1000);
                    }
                });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart: Imaqliq");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG,  "receiveLauncherMessage");
        if (Vendor.isImaqliq())
            ImaqliqSDK.receiveLauncherMessage(this);

        // On Sber a switch to child mode ends the resume here.
        if (Vendor.isSberValue() && childMode()) {
            return;
        }

        reloadChannel(0);
        Log.i(TAG, "onResume:" + DataMain.isNullChannel()+ " Screen: " + ScreenState.isFullScreen());
        // After the first resume, missing channel data ends the activity with a restart_app
        // result; the first resume only clears firstStart and sets up MiBox and the screen server.
        if (!firstStart && DataMain.isNullChannel()) {
            setResult(ActivityResult.restart_app.index());
            Metrics.event("crash_close");
            finish();
        } else {
            Log.i(TAG, "onResume: " + firstStart);
            firstStart = false;
            MiBoxWrapper.initMiBox();
            ScreenServer.update();
        }
    }

    /**
     * Shared by the delayed tasks of "focus_show": a hide takes effect only while this is false.
     */
    protected boolean focusIsShow = false;
    boolean firstStart = true;

    /**
     * The first resumeActivity call only clears this flag and does not call the superclass.
     */
    private boolean firstResume = true;
    /**
     * Keeps a second PIN dialog from opening while one is pending.
     */
    private boolean parentControlShow = false;

    @Override
    protected void resumeActivity() {
        Log.i(TAG, "resumeActivity: " + firstResume);
        if(firstResume) {
            firstResume = false;
        }else
            if((ParentalSettings.profileAccess() && Profiles.isAdultProfile())){
                if(!parentControlShow) {
                    parentControlShow = true;

                    PlayerSelector.isPlay();
                    action("player_pause",0);

                    ParentControl.parentControlCheck(false,
                            ScreenState.isFullScreen()? "restart_playback_password_dialog":
                                            "restart_password_dialog",
                            getString(ScreenState.isFullScreen()? R.string.pincode_restart_description :R.string.pincode_restart_app_description),
                            new ParentControlCallback() {
                                @Override
                                public void success() {
                                    parentControlShow = false;
                                    AgeTime.setAccessTime();
                                    BaseActivity.super.resumeActivity();
                                    if (!OfferDialog.isShowing && !SettingsDialog.IsShow() && !ScreenState.isFullScreen())
                                        restoreFocus();
                                }

                                @Override
                                public void cancel() {
                                    parentControlShow = false;
                                    changeProfile();
                                }
                            });
                }
            } else {
                // Without a PIN requirement the activity resumes at once; focus is restored only
                // if, in addition, no failover is active.
                super.resumeActivity();
                if (!OfferDialog.isShowing && !SettingsDialog.IsShow() && !ScreenState.isFullScreen() && !FailOver.isFailOver)
                    restoreFocus();
            }
    }
}
