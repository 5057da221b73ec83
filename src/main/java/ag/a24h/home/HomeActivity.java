package ag.a24h.home;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.dialog.menu.MenuScrollFragment;
import ag.common.data.DataObjectAdapter;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Home screen of the older UI: the rows of HomeAtvFragment (recommended channels, programs and
 * videos, promos) with the side menu (MenuScrollFragment) at the left. The menu opens with left on
 * the first card of a row ("select_left") or with back, and closes with right or back
 * ("hideMenu"). Cards open: a channel plays live, a program its page, a video its page (the
 * history row goes on playing), a promo its destination. Menu entries of filters ("menu",
 * "menuVideo") open the filter's screen.
 */
public class HomeActivity extends EventsActivity {

    private static final int MENU_WIDTH = 360;

    private HomeAtvFragment homeFragment;
    private View homeView;
    private View menuView;
    private boolean leftmost = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Metrics.pageIndex("home");

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundResource(R.color.background_base);

        FrameLayout home = new FrameLayout(this);
        home.setId(View.generateViewId());
        root.addView(home, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout menu = new FrameLayout(this);
        menu.setId(View.generateViewId());
        menu.setBackgroundResource(R.color.MenuDialogThemeColor);
        menu.setVisibility(View.GONE);
        root.addView(menu, new FrameLayout.LayoutParams(GlobalVar.scaleVal(MENU_WIDTH), ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);
        homeView = home;
        menuView = menu;

        homeFragment = new HomeAtvFragment();
        homeFragment.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> open(item));
        getSupportFragmentManager().beginTransaction()
                .add(home.getId(), homeFragment)
                .add(menu.getId(), new MenuScrollFragment())
                .commit();
    }

    private boolean isMenuShown() {
        return menuView.getVisibility() == View.VISIBLE;
    }

    private void showMenu() {
        if (isMenuShown())
            return;
        menuView.setVisibility(View.VISIBLE);
        menuView.requestFocus();
    }

    private void hideMenu() {
        if (!isMenuShown())
            return;
        menuView.setVisibility(View.GONE);
        homeView.requestFocus();
    }

    /**
     * Opens the card's object; the item is the DataView of a home row.
     */
    private void open(Object item) {
        if (item instanceof DataObjectAdapter.DataView)
            item = ((DataObjectAdapter.DataView) item).object;
        if (item instanceof Channel) {
            Metrics.event("home_channel", ((Channel) item).getId());
            playChannel((Channel) item, 0);
        } else if (item instanceof Program) {
            showProgram(((Program) item).getId());
        } else if (item instanceof Video) {
            Video video = (Video) item;
            // The history row goes on playing where the user stopped.
            if (video.isHistory)
                playVideo(video.id, 0, 0);
            else
                openVideo(video);
        } else if (item instanceof Filter.promoWides) {
            Filter.promoWides promo = (Filter.promoWides) item;
            if (promo.destination != null)
                promo.destination.run(homeFragment);
        }
    }

    /**
     * The page of a video: one with several episodes lists them, the others show the video. Adult
     * videos ask for the parental code first while the age access time is closed.
     */
    private void openVideo(Video video) {
        if (video.age >= 18 && AgeTime.notAccess()) {
            NumbersDialog.run(this, getString(R.string.parent_control), new NumbersDialog.Result() {
                @Override
                public boolean onSubmit(String code) {
                    boolean equal = Users.user != null && code.equals(Users.user.parental_code);
                    if (equal)
                        AgeTime.setAccessTime();
                    else
                        GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), 4L);
                    return equal;
                }

                @Override
                public void onHide() {
                    if (!AgeTime.notAccess())
                        openVideo(video);
                }
            });
            return;
        }
        boolean multi = video.episodes != null && video.episodes.length > 1;
        Intent intent = new Intent(this, multi ? ActivityManager.multiActivity : ActivityManager.singleActivity);
        intent.putExtra("video", video);
        intent.putExtra("episode_id", 0L);
        startActivityForResult(intent, 1000);
    }

    @Override
    public void call(String action, long value, JObject obj) {
        super.call(action, value, obj);
        switch (action) {
            case "select_left":
                leftmost = value == 1;
                break;
            case "hideMenu":
                hideMenu();
                break;
            case "menu":
                // -1 (live) and -5 (search) are opened by the menu itself.
                if (value > 0)
                    showFilter(value);
                break;
            case "menuVideo":
                showFilter(value);
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && !isMenuShown()) {
            if (GlobalVar.isBack(event)) {
                showMenu();
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && leftmost && homeView.hasFocus()) {
                showMenu();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Metrics.back("home");
        super.onActivityResult(requestCode, resultCode, data);
    }
}
