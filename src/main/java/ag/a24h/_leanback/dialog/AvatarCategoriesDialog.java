/*
 * Shows avatar categories in a vertical grid and applies the chosen avatar to a profile. onCreate
 * slides the panel in and loads the categories into the AvatarFragment. A "select_avatar" event
 * stores the avatar, and change sends it to the profile when one is set before dismissing. Key
 * handling swallows input for one second after show or dismiss, moves the grid selection with up
 * and down, and closes the dialog on left near the start of a row. dismiss slides the panel out,
 * removes the fragment and calls the base dismiss 500 ms later through dismissFinal.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.AvatarCategorie;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.Avatar;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.AbstractDialog;
import ag.a24h.dialog.fragment.AvatarFragment;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.VerticalGridView;

public class AvatarCategoriesDialog extends AbstractDialog {
    private static final String TAG = AvatarCategoriesDialog.class.getSimpleName();

    protected AvatarFragment avatarFragment;
    /**
     * Set by show and dismiss; any key pressed within 1000 ms of it is swallowed.
     */
    private long startTime = 0;

    protected FrameLayout frameLayout;
    protected Avatar currentAvatar;
    protected Profiles profile;
    /**
     * metrics_key prefixes the page metric, which is sent only when showNew is true.
     */
    protected final String metrics_key;
    protected final boolean showNew;

    public AvatarCategoriesDialog(String metrics_key, EventsActivity activity, boolean showNew) {
        super(activity);
        this.metrics_key = metrics_key;
        this.showNew = showNew;

    }

    public Profiles getProfile() {
        return profile;
    }

    public void setProfile(Profiles profile) {
        this.profile = profile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (showNew) {
            Metrics.pageIndex(metrics_key + "_avatar_category");
        }
        setContentView(R.layout.dialog_activity_categories);
        FragmentActivity sActivity = (FragmentActivity) activity;

        avatarFragment = (AvatarFragment) sActivity.getSupportFragmentManager()
                .findFragmentById(R.id.avatars_fragment);
        frameLayout =  findViewById(R.id.main_avatar);
        frameLayout.setAlpha(0f);
        // Starts transparent and shifted right by the scaled 720, then slides to rest over 500 ms;
        // dismiss plays the reverse.
        frameLayout.setTranslationX(GlobalVar.scaleVal(720));
        frameLayout.animate()
                .alpha(1f)
                .translationX(0f)
                .setDuration(500)
                .start();
        Log.i(TAG, "create");
        avatarFragment.getVerticalGridView().setWindowAlignment(BaseGridView.WINDOW_ALIGN_BOTH_EDGE);
        setupDialog();

        Log.i(TAG, "start_load");
        AvatarCategorie.load(new AvatarCategorie.Loader(){

            @Override
            public void onError(int err, Message msg) {
                // The error goes to error slot 2 and the grid stays empty.
                GlobalVar.GlobalVars().error(msg, 2);
            }

            @Override
            public void onLoad(AvatarCategorie[] data) {
                if (data != null) {
                    Log.i(TAG, "data_load: " + data.length);
                    avatarFragment.setData(data);
                    Log.i(TAG, "data_show");
                    // An empty category list makes the dialog act on its own with an avatar whose
                    // id is 0, sent as a "select_avatar" action.
                    if (data.length==0){
                        Avatar avatar = new Avatar();
                        avatar.id = 0L;
                        action("select_avatar", avatar.getId(), avatar);
                    }
                }
            }
        });
    }

    @Override
    public void show(){
        // The key guard starts counting before the dialog is shown.
        startTime = System.currentTimeMillis();
        super.show();
    }

    @Override
    protected void onEvent(String key, long id, Intent e) {
        super.onEvent(key, id, e);
        if ("select_avatar".equals(key)) {
            // The avatar is read from the "obj" serializable extra and cast, so that extra must
            // hold an Avatar.
            currentAvatar = (Avatar) e.getSerializableExtra("obj");
            change();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        boolean result = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "keyCode:"+event.getKeyCode());
            // Consumes the key without acting, e.g. a press 400 ms after show is ignored.
            if ((System.currentTimeMillis() - startTime) < 1000L){
                return true;
            }

            VerticalGridView gridView = avatarFragment.getVerticalGridView();
            if (gridView != null) {
                int cPos = avatarFragment.getVerticalGridView().getSelectedPosition();
                if (avatarFragment.getAdapter() != null) {
                    Log.i(TAG, "position: "+ cPos + " size: " + avatarFragment.getAdapter().size());
                }
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        result = true;
                        // Up is always consumed but scrolls only when the selection is below the
                        // first row.
                        if (cPos > 0) {
                            Log.i(TAG, "position: "+ cPos + " up");
                            avatarFragment.getVerticalGridView().
                                    smoothScrollToPosition(cPos - 1);
                        }
                        break;

                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        result = true;
                        // Down scrolls only while the position is below size minus 2, e.g. with 5
                        // rows it scrolls from rows 0 to 2 and stops at 3; the key is consumed
                        // either way, and the adapter is assumed non-null here.
                        if (cPos < (avatarFragment.getAdapter().size() - 2)) {
                            Log.i(TAG, "position: "+ cPos + " down");
                            avatarFragment.getVerticalGridView().
                                    smoothScrollToPosition(cPos + 1);
                        }
                        break;

                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // With row data present, left cancels at position 0 or 1 and is still
                        // passed on to the base dialog; without row data it dismisses and consumes
                        // the key.
                        if (avatarFragment != null && avatarFragment.dataView != null) {
                            Log.i(TAG, "position: "+ avatarFragment.dataView.position);
                            if (avatarFragment.dataView.position <= 1) {
                                cancel();
                            }
                        } else {
                            dismiss();
                            result = true;
                        }
                        break;

                }
            }
        }
        if (!result) {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    @Override
    public void dismiss(){
        // Resetting the timer blocks keys during the closing animation.
        startTime = System.currentTimeMillis();
        if (frameLayout != null) {
            frameLayout.animate()
                    .translationX(GlobalVar.scaleVal(720))
                    .alpha(0f)
                    .setDuration(500)
                    .start();
            new Handler().postDelayed(
                    ()-> {
                        ((FragmentActivity)activity).getSupportFragmentManager()
                                .beginTransaction()
                                .remove(avatarFragment)
                                .commitAllowingStateLoss();
                    }, 500);
        }
        // Scheduled even when frameLayout is null, so the dialog still closes.
        new Handler().postDelayed(this::dismissFinal, 500);
    }

    protected void change() {
        // With no profile the dialog closes without sending anything; a failed change leaves it
        // open and the profile unchanged.
        if (profile != null) {
            profile.changeAvatarIcon(
                    currentAvatar.id,
                    new Profiles.LoadProfile() {
                        @Override
                        public void onError(int code, Message msg) {
                            // nothing
                        }

                        @Override
                        public void onLoad(Profiles profile) {
                            AvatarCategoriesDialog.this.profile = profile;
                            dismiss();
                        }
                    });
        } else {
            dismiss();
        }
    }

    public Avatar getCurrentAvatar() {
        return currentAvatar;
    }

    /**
     * Calls the base dismiss directly, skipping the animated override above.
     */
    protected void dismissFinal() {
        super.dismiss();
    }
}
