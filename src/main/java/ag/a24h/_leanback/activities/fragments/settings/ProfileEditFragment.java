/*
 * Shows a settings panel for one profile as a vertical list of actions (avatar, rename, adult,
 * delete) and runs the chosen action through dialogs or profile calls. setData fills the list from
 * a profile. Selection and clicks are passed to action() under the event names "select_value_item"
 * and "click_action_item", and onEvent handles events with those same names. The isFocus flag and
 * the startTime timestamp are shared across key handling, click listeners and dialog callbacks.
 * Together they decide whether a press acts on the list or is ignored. Metrics page tracking is
 * kept in step with pageKey whenever a dialog closes.
 */
package ag.a24h._leanback.activities.fragments.settings;

import ag.a24h.R;
import ag.a24h._leanback.dialog.AvatarCategoriesDialog;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.system.ProfileAction;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.ChangeNameDialog;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.leanback.widget.Presenter;

import java.util.HashMap;

public class ProfileEditFragment extends Base24hFragment {
    final static protected String TAG = "ProfileEditFragment";
    protected VerticalGrid verticalGrid;
    protected Profiles profile;
    protected FrameLayout profileEditFocus;
    protected Presenter.ViewHolder currentViewHolder;
    protected ProfileAction nameCurrent;
    /**
     * Index handed back with every "return_top" action so the receiver can tell which profile the
     * panel belongs to.
     */
    protected long position = 0;
    /**
     * Page name used for Metrics page tracking and given to the dialogs; the "delete" confirm page
     * is this key plus "_delete".
     */
    private String pageKey = "profile_edit";

    protected FrameLayout profileEditContainer;
    /**
     * True while the action list owns input; clicks and "click_action_item" events are ignored
     * when false, and any key-down while false fires "return_top".
     */
    protected boolean isFocus;
    protected ChangeNameDialog changeNameDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_profile_edit, container, false);
        profileEditFocus = (FrameLayout) mMainView.findViewById(R.id.profile_edit_focus);
        // The highlight starts hidden and is only faded in by "next_settings_value".
        profileEditFocus.setAlpha(0f);
        profileEditContainer = (FrameLayout) mMainView.findViewById(R.id.profile_edit_content);
        // setup must run after inflation because it looks up the grid fragment inside mMainView's
        // child fragment manager.
        init();
        setup();
        return mMainView;
    }
    protected void setup() {
        // When the grid fragment is not found, no listeners or sizes are set and later grid calls
        // in setData are skipped.
        verticalGrid = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.valueList);
        if (verticalGrid != null) {
            verticalGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof ProfileAction) {
                    // The row index comes from the adapter by item id rather than from the view
                    // holder, so the highlight follows the data order.
                    int lposition = ((DataObjectAdapter) verticalGrid.getAdapter()).getPosition(((DataObject) item).getId());
                    // Each row is 104 units tall before scaling, so selecting row 2 moves the
                    // highlight to scaleVal(208).
                    profileEditFocus.animate()
                            .translationY( GlobalVar.scaleVal(lposition * 104))
                            .setDuration(200)
                            .start();

                    currentViewHolder = itemViewHolder;
                    nameCurrent = (ProfileAction) item;

                    // Selection events that come from a programmatic move without focus are
                    // tracked locally but not reported.
                    if( itemViewHolder.view.isFocused())
                        action("select_value_item", nameCurrent.getId(), nameCurrent);
                }
            });




            verticalGrid.setOnItemViewClickedListener((clickedViewHolder, item, rowViewHolder, row) -> {
                // Ignores clicks within 300 ms of startTime, so the key press that closed a dialog
                // or entered the panel does not also trigger an item.
                if(System.currentTimeMillis() - startTime < 300)
                    return;

                if (item instanceof ProfileAction) {
                    if(isFocus) {
                        nameCurrent = (ProfileAction) item;
                        action("click_action_item", nameCurrent.getId(), nameCurrent);
                    }
                }
            });

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.width  = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            verticalGrid.getVerticalGridView().setLayoutParams(layoutParams);
            // The grid is sized to four rows of 106 units (scaleVal(424)), and the container below
            // gets the same height so both line up.
            verticalGrid.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal(106 * 4);

            layoutParams = (FrameLayout.LayoutParams) profileEditContainer.getLayoutParams();
            layoutParams.height = GlobalVar.scaleVal(106 * 4);
            layoutParams.width  = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            profileEditContainer.setLayoutParams(layoutParams);


        }
    }
    public void setPageKey(String key){
        pageKey=key;
    }


    /**
     * Dispatches on the action key; keys other than the four handled cases do nothing.
     */
    protected void profileActionColl(ProfileAction action){

        switch(action.key ) {
            case "avatar":{
                Metrics.event("click_avatar", 0);

                AvatarCategoriesDialog avatarCategoriesDialog = new AvatarCategoriesDialog(pageKey, (EventsActivity) getActivity(), true);
                avatarCategoriesDialog.setProfile(profile);
                avatarCategoriesDialog.show();
                // The dismiss listener resets startTime, restores the Metrics page if the dialog
                // changed it, and refocuses the last selected row.
                avatarCategoriesDialog.setOnDismissListener(dialogInterface -> {
                    startTime = System.currentTimeMillis();
                    if(!pageKey.equals(Metrics.getCurrentPage()))
                        Metrics.back(pageKey);
                    if(!avatarCategoriesDialog.isCancel()) {
                        Metrics.event("avatar_changed", 0);
                        // When the edited profile is the active one, Profiles.current is swapped
                        // for the dialog's profile object so the active profile shows the new
                        // avatar.
                        if(Profiles.current != null && profile.id.equals(Profiles.current.id))
                            Profiles.current = avatarCategoriesDialog.getProfile();

                        if(profile!=null)
                        {
                            action("update_profile", profile.getId(), profile);
                            Log.i(TAG, "profiles icon: "+profile.icon);
                        }
                    }
                    if(currentViewHolder != null && currentViewHolder.view != null) {
                            // Focus is restored after 100 ms, giving the dismissed dialog time to
                            // release focus first.
                            new Handler().postDelayed(() -> {
                                boolean res = currentViewHolder.view.requestFocus();

                                Log.i(TAG, "Avatar restore:" + res);
                            }, 100);

                    }
                });
                break;
            }
            case "rename":{
                // Guards against opening a second rename dialog while one is showing; the field is
                // cleared again at the end of the dismiss listener.
                if(changeNameDialog == null) {
                    Metrics.event("click_rename", 0);
                    changeNameDialog = new ChangeNameDialog(pageKey, (EventsActivity) getActivity(), true);
                    changeNameDialog.setProfile(profile);
                    changeNameDialog.show();
                    changeNameDialog.setOnDismissListener(dialogInterface -> {
                        startTime = System.currentTimeMillis();
                        // The list takes input again whether the rename was saved or cancelled.
                        isFocus = true;
                        if (!changeNameDialog.isCancel() && profile != null) {
                            Metrics.event("name_changed", 0);
                            // The new name is written into the local profile object before
                            // "update_profile" is sent with it.
                            profile.name = changeNameDialog.getValue();
                            action("update_profile", profile.getId(), profile);
                            if (Profiles.current != null && profile.id.equals(Profiles.current.id))
                                Profiles.current = profile;
                        }

                        if(!pageKey.equals(Metrics.getCurrentPage()))
                            Metrics.back(pageKey);

                        if(currentViewHolder != null && currentViewHolder.view != null) {
                            new Handler().postDelayed(() -> {
                                boolean res = currentViewHolder.view.requestFocus();
                                Log.i(TAG, "Avatar restore:" + res);
                            }, 100);
                        }
                        changeNameDialog = null;
                    });
                }
                break;
            }
            case "adult":{
                if(profile!=null) {
                    Metrics.event("click_adult", 0);
                    // Toggles the role: a profile whose role is "adult" is sent false, any other
                    // role is sent true.
                    profile.changeAdult(!profile.profile.role.equals("adult"), new Profiles.LoadProfile() {
                        @Override
                        public void onLoad( Profiles loadProfile) {
                            Metrics.event("adult_changed", 0);
                            if (verticalGrid != null){
                                // The loaded profile replaces the field so the rebuilt action list
                                // reflects its new role, and row 0 is selected again.
                                profile = loadProfile;
                                action("change_profile",  profile.getId(), profile);
                                ((DataObjectAdapter) verticalGrid.getAdapter()).setData(ProfileAction.getProfileAction(profile));
                                verticalGrid.setSelectedPosition(0);
                            }
                        }

                        @Override
                        public void onError(int errorCode, Message msg) {
                            // Reports the server message through the global error display; the
                            // list is left unchanged on failure.
                            GlobalVar.GlobalVars().error(msg,  2);

                        }
                    });
                }
                break;
            }
            case "delete":{
                Metrics.event("delete", 0);
                final HashMap<Integer, Drawable> drawableMaps = new HashMap<>();
                HashMap<Integer, Integer> colorMaps = new HashMap<>();
                // The OK button is tinted with the alert colour, and both buttons use the settings
                // action background.
                colorMaps.put(R.id.button_ok,getResources().getColor(R.color.button_action_alert));
                drawableMaps.put(R.id.button_ok, getResources().getDrawable(R.drawable.settings_menu_action));
                drawableMaps.put(R.id.button_cancel, getResources().getDrawable(R.drawable.settings_menu_action));
                // Input is taken from the list while the confirmation is open; onCancel gives it
                // back, onAccept does not.
                isFocus = false;
                if(profile!=null){
                    Metrics.pageIndex(pageKey + "_delete");
                    BaseDialog.confirm(
                            R.string.v3_accept_title,
                            R.string.v3_profile_delete_message,
                            R.string.v3_button_delete,
                            R.string.v3_button_cancel,
                            new BaseDialog.ConfirmAction() {
                                @Override
                                public void onAccept() {
                                    startTime = System.currentTimeMillis();
                                    Metrics.event("profile_edit_delete_ok", 0);
                                    // Profile is checked again because it may have been replaced
                                    // while the dialog was open.
                                    if (profile != null)
                                        action("delete_profile", profile.getId(), profile);
                                }
                                @Override
                                public void onCancel() {
                                    isFocus = true;
                                    startTime = System.currentTimeMillis();
                                    if (!pageKey.equals(Metrics.getCurrentPage()))
                                        Metrics.back(pageKey);
                                }
                            })
                            .setDrawableMaps(drawableMaps)
                            .setActionSelect(true)
                            .setColorMaps(colorMaps)
                            .show();

                }
                break;
            }
        }

    }

    public void setData(final long position, Profiles profile) {
        // Passing the same profile (same string id) again is a no-op, so the list keeps its
        // current selection.
        if(this.profile!= null && profile !=null && this.profile.getStrId().equals(profile.getStrId()))
            return;
        this.profile = profile;
        this.position = position;

        // Before setup has found the grid, only the fields are stored and nothing is drawn.
        if(verticalGrid != null){
            // A null profile shows the addProfile view and empties the action list.
            if(profile == null){
                mMainView.findViewById(R.id.addProfile).setVisibility(View.VISIBLE);
                ((DataObjectAdapter) verticalGrid.getAdapter()).setData(null);
            }
            else {
                mMainView.findViewById(R.id.addProfile).setVisibility(View.GONE);
                if (verticalGrid != null) {
                    ((DataObjectAdapter) verticalGrid.getAdapter()).setData(ProfileAction.getProfileAction(profile));
                    verticalGrid.setSelectedPosition(0);
                }
            }

        }

    }

    /**
     * Time of the last focus change or dialog close; presses within 300 ms (500 ms for
     * "click_action_item" events) of it are ignored.
     */
    protected long startTime = 0;

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        boolean isConsumed = false;
        if (keyEvent.getAction()==KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "keyCode:" + keyEvent.getKeyCode() +" isFocus: "+ isFocus);

            // Any key-down while the list does not own input sends "return_top" first, even if the
            // key is then ignored by the debounce check.
            if(!isFocus){
                action("return_top", position, profile);
            }

            // Key-downs inside the debounce window are consumed outright, so super never sees
            // them.
            if(System.currentTimeMillis() - startTime < 300)
                return true;
            switch(keyEvent.getKeyCode())
            {

                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    startTime = System.currentTimeMillis();
                    action("return_top", position, profile);
                    isFocus = false;
                    isConsumed = true;
                    // Selection returns to row 0 after 200 ms, once the highlight fade-out started
                    // by "return_top" is under way.
                    new Handler().postDelayed(() -> {
                        if(verticalGrid!= null)
                            verticalGrid.setSelectedPosition(0);
                    }, 200);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Right acts like a click on the selected row, except on "delete", so that a
                    // destructive action needs an explicit click; the key is not consumed and
                    // still reaches super.
                    if (!"delete".equals(nameCurrent.key))
                        action("click_action_item", nameCurrent.getId(), nameCurrent);
                    break;

            }
        }

        return (isConsumed || super.dispatchKeyEvent(keyEvent)) ;

    }
    @Override
    protected void onEvent(final String event, final long id, final Intent intent) {
        super.onEvent(event, id, intent);
        switch (event)
        {
            case"next_settings_value":{
                // Resetting startTime here stops the key that moved focus into the panel from also
                // clicking the first row.
                startTime = System.currentTimeMillis();
                profileEditFocus.animate()
                        .alpha(1f)
                        .setDuration(200)
                        .start();
                    // The page is only recorded when Metrics is not already on it, avoiding
                    // duplicate page hits.
                    if(!pageKey.equals(Metrics.getCurrentPage()))
                        Metrics.pageIndex(pageKey);

                verticalGrid.getVerticalGridView().requestFocus();
                verticalGrid.getVerticalGridView().setSelectedPosition(0);
                isFocus=true;
                break;
            }
            case"return_top":{
                profileEditFocus.animate()
                        .alpha(0f)
                        .setDuration(200)
                        .start();
                break;
            }
            case "click_action_item":{
                // Uses a longer 500 ms window than the click listener and also requires that the
                // list owns input.
                if(System.currentTimeMillis()-startTime<500 || !isFocus)
                    return;
                ProfileAction obj= (ProfileAction) intent.getSerializableExtra("obj");
                if(obj!= null)
                    profileActionColl(obj);
                
                break;
            }
            case "select_value_item":{
                DataObject obj= (DataObject) intent.getSerializableExtra("obj");
                if(obj instanceof ProfileAction){
                    // This local nameCurrent shadows the field, so focus tracking here never
                    // changes the row the right key acts on.
                    ProfileAction nameCurrent = (ProfileAction) intent.getSerializableExtra("obj");

                    if (nameCurrent != null) {

                        // Focus metrics like "focus_avatar" are only sent while this panel's page
                        // is the current Metrics page.
                        if(pageKey.equals(Metrics.getCurrentPage()))
                            Metrics.event("focus_"+nameCurrent.key, 0);
                    }
                }

                break;
            }
        }
    }
}
