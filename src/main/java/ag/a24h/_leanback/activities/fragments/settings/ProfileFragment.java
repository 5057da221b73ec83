/*
 * Shows the account's profiles as a vertical list with an extra "add profile" entry at the end,
 * and hosts a child edit fragment next to it for the focused entry. loadProfile fetches the list
 * through Profiles.list, getMenu appends the add entry, and the result is bound to the grid
 * adapter. The grid's listeners move the profileFocus highlight and raise select_settings_item,
 * which comes back as focus_item events that profiles() forwards to the edit fragment. isFocus,
 * startTime, current_position, settingsTypeMenuCurrent and currentViewHolder are shared across
 * these paths. Creating and deleting go through ProfileManager and Profiles.delete, and both end
 * by reloading the list.
 */
package ag.a24h._leanback.activities.fragments.settings;

import ag.a24h.Managers.ProfileManager;
import ag.a24h.R;
import ag.a24h._leanback.activities.ProfileActivity;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsSecondFragment;
import ag.a24h._leanback.dialog.BaseMainDialog;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.interfaces.SettingsSelectSmallMenu;
import ag.a24h.common.EventsActivity;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * verticalGrid, currentViewHolder, mMainView and isFocus used below are inherited from
 * SettingsSecondFragment, as are action() and focus().
 */
public class ProfileFragment extends SettingsSecondFragment {
    protected static final String TAG = ProfileFragment.class.getSimpleName();

    protected Profiles profiles;
    protected ProfileEditFragment profileEditFragment;
    /**
     * Time of the last open or return to this list; clicks and key-downs within 100 ms of it are
     * ignored.
     */
    protected long startTime=0;
    /**
     * Metrics page key, and also the prefix for the ProfileManager key (+"_create") and the edit
     * fragment's key (+"_edit").
     */
    private String pageKey = "settings_profiles";
    /**
     * Highlight frame that slides vertically to the selected row and fades in or out as focus
     * enters or leaves the list.
     */
    protected FrameLayout profileFocus;
    protected FrameLayout profileContainer;
    /**
     * The one view currently marked selected by select(); it is cleared before another view is
     * marked.
     */
    protected View focusView;
    /**
     * Entry last selected or clicked; set to the first entry after each load.
     */
    protected DataObject settingsTypeMenuCurrent;
    /**
     * Adapter position that restoreFocus targets; stays -1 until the first load completes.
     */
    protected int current_position = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The two frames are looked up before setup() and loadProfile(), because the load callback
        // resizes profileContainer; loadProfile(null) only starts an asynchronous fetch.
        mMainView = inflater.inflate(R.layout.fragment_settings_profile, container, false);
        profileFocus = mMainView.findViewById(R.id.profile_focus);
        profileContainer = mMainView.findViewById(R.id.profile_container);
        init();
        setup();
        loadProfile(null);
        return mMainView;
    }

    /**
     * Pushes the value pane right by a scaled 566 when the layout contains it.
     */
    public void initDialog(){
        FrameLayout fl = mMainView.findViewById(R.id.valueContent);
        if (fl != null) {
            FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) fl.getLayoutParams();
            mlp.setMarginStart(GlobalVar.scaleVal(566));
        }
    }

    /**
     * Mode 0 slides the grid back to 0, modes 1 and 2 animate it to a scaled 66, mode 3 jumps
     * there without animation, and any other value only stops the running animation.
     */
    public void showBack(int show){
        if(verticalGrid!=null) {
            // Cancelling first stops an earlier slide from fighting the new one.
            verticalGrid.getVerticalGridView().animate().cancel();
            switch (show) {
                default:
                    break;
                case 0: {
                    verticalGrid.getVerticalGridView().animate().translationX(GlobalVar.scaleVal(0)).setDuration(100).start();
                    break;
                }
                case 1:
                case 2: {
                    verticalGrid.getVerticalGridView().animate().translationX(GlobalVar.scaleVal(66)).setDuration(100).start();
                    break;
                }
                case 3: {
                    verticalGrid.getVerticalGridView().setTranslationX(GlobalVar.scaleVal(66));
                    break;
                }
            }
        }
    }
    /**
     * Last list bound to the adapter, including the add entry.
     */
    protected DataObject[] settingsMenu;
    /**
     * Casting the Profiles array to DataObject[] works because Java arrays are covariant, so the
     * list holds the fetched profiles followed by the add entry.
     */
    protected DataObject[] getMenu(Profiles[] menu){
        List<DataObject> list = new ArrayList<>( Arrays.asList((DataObject[])menu));
        Context context = getContext();
        if(context!=null) {
            // Placeholder for "add profile": right() recognizes it by id "0" and focus_item by
            // profile id -3. It is left out when the fragment has no context.
            Profiles pp = new Profiles();
            pp.id = "0";
            pp.profile = new Profiles.Profile();
            pp.profile.id = -3;
            pp.name = context.getString(R.string.profile_add);
            list.add(pp);
        }
        // With fewer than 5 entries the grid gets a fixed height of 132 per entry plus 132; for
        // example 3 profiles plus the add entry gives 132+4*132 = 660 scaled. loadProfile sets its
        // own height right after this returns.
        if(list.size()<5){
            FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams)verticalGrid.getVerticalGridView().getLayoutParams();
            mlp.height = GlobalVar.scaleVal(132+list.size() *132);
            mlp.gravity = Gravity.START|Gravity.CENTER_VERTICAL;
            verticalGrid.getVerticalGridView().setLayoutParams(mlp);
        }
        else {
            FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams)verticalGrid.getVerticalGridView().getLayoutParams();
            mlp.height = FrameLayout.LayoutParams.MATCH_PARENT;
            verticalGrid.getVerticalGridView().setLayoutParams(mlp);
        }
        return list.toArray(new DataObject[0]);
    }

    /**
     * Clears the previously selected view, then marks the new one with the current isFocus; a null
     * view only clears.
     */
    protected void select(boolean isFocus, View view){
        if(focusView!=null) {
            focusView.setSelected(false);
            focusView = null;
        }
        if(view!=null) {
            focusView = view;
            focusView.setSelected(isFocus);
        }
        Log.i(TAG, "select: "+ isFocus);
    }

    protected void setup() {
        // The grid is a child fragment from the layout; when it is missing, no listeners are
        // attached and init_menu_ok is not sent.
        verticalGrid = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.menuList);
        if (verticalGrid != null) {
            verticalGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row)->{
                if(focusView!=null){
                    focusView.setSelected(false);
                }
                if(rowViewHolder!=null){
                    Log.i(TAG,"getTranslationY:"+rowViewHolder.view.getTranslationY()+" scroll: "+ verticalGrid.getVerticalGridView().getScrollY());
                }
                if (itemViewHolder != null) {
                    // sz becomes the visible slot of the selected row, which moves the highlight.
                    // In lists longer than 5, the first two rows keep their own index, middle rows
                    // sit at slot 2, and the last rows use pos+5-size. For size 8, pos 7 gives 4,
                    // pos 6 gives 3 and pos 4 gives 2. In shorter lists the slot equals the
                    // position.
                    int pos = ((DataObjectAdapter) verticalGrid.getAdapter()).getPosition(((DataObject) item).getId());
                    int sz = verticalGrid.getAdapter().size();
                    if(sz>5) {
                        if (pos<2) {
                            sz = pos;
                        }
                        else {
                            sz = 2;
                        }
                        if (pos + 2 >= verticalGrid.getAdapter().size()){
                            sz = pos + 5 - verticalGrid.getAdapter().size();
                        }
                    }
                    else {
                        sz=pos;
                    }
                    // Each slot is 128 scaled units, matching the sz*128-32 height that
                    // loadProfile gives the grid.
                    profileFocus.animate().translationY(GlobalVar.scaleVal(sz*128)).setDuration(200).start();
                    // When the list owns focus but the new row does not yet, focus is pulled onto
                    // that row.
                    if(itemViewHolder.view.isFocused()==false && isFocus)
                        itemViewHolder.view.requestFocus();
                    Log.i(TAG, "itemViewHolder > getTop:" + itemViewHolder.view.getTop()+
                            " height: "+itemViewHolder.view.getHeight()+
                            " size: " + verticalGrid.getAdapter().size() +
                            " space: " + verticalGrid.getVerticalGridView().getVerticalSpacing()+
                            " pos: " + pos+
                            " scroll: "+ sz+
                            " focus: " + itemViewHolder.view.isFocused());
                }
                currentViewHolder = itemViewHolder;
                // The entry is stored and broadcast only once its row really holds focus, so
                // selections made while focus is elsewhere are not reported.
                if (itemViewHolder != null && itemViewHolder.view.isFocused()) {
                    settingsTypeMenuCurrent = (DataObject) item;
                    action("select_settings_item", settingsTypeMenuCurrent.getId(), settingsTypeMenuCurrent);
                }
            });

            // A Profiles click is remembered but ignored within 100 ms of startTime, and advances
            // to the value side only while the list has focus. A SettingsSelectSmallMenu item
            // opens profile creation instead.
            verticalGrid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row)->{
                if(item instanceof Profiles) {
                    settingsTypeMenuCurrent = (DataObject) item;
                    if(System.currentTimeMillis()-startTime<100)
                        return;
                    if (isFocus)
                        action("next_settings_value", settingsTypeMenuCurrent.getId(), settingsTypeMenuCurrent);
                }
                if(item instanceof SettingsSelectSmallMenu) {
                    settingsTypeMenuCurrent = (DataObject) item;
                    createProfile();
                }
            });
            // The 32 spacing is part of the 128-per-row step used by the highlight and by the
            // height formula.
            verticalGrid.getVerticalGridView().setVerticalSpacing(GlobalVar.scaleVal(32));
            // Sent only after both listeners are attached.
            action("init_menu_ok", 0);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = false;
        boolean intercept=false;
        if(event.getAction() == KeyEvent.ACTION_DOWN ){
            Log.i(TAG, "keyCode:"+event.getKeyCode());
            // swallow keys arriving right after the screen was (re)opened
            if(System.currentTimeMillis()-startTime<100)
                intercept=true;
        }
        if(!intercept) {
            ret = super.dispatchKeyEvent(event);
        }
        // Key-ups are always passed on. A key-down swallowed by the guard still reports true, so
        // it goes no further.
        return ret || intercept;
    }

    @Override
    protected boolean right() {
        // On the add entry (id "0"), creation starts 10 ms later. On any other profile the list
        // gives up focus and the value side is asked to take over. Both cases consume the key;
        // otherwise the key is left unhandled.
        if (isFocus && settingsTypeMenuCurrent instanceof Profiles) {
            Profiles pp = (Profiles) settingsTypeMenuCurrent;
            if("0".equals(pp.getStrId())) {
                new Handler().postDelayed(this::createProfile,10);
            }
            else {
                isFocus = false;
                action("next_settings_value", 0);
            }
            return true;
        }
        return false;
    }

    /**
     * Call this before the edit fragment is created, since initFragment copies the key only once.
     */
    public void setPageKey(String key){
        pageKey = key;
    }

    /**
     * The whole view and its value pane are hidden while ProfileManager runs creation.
     * getActivity() must be an EventsActivity or the cast throws.
     */
    protected void createProfile(){
        if(focusView!=null){
            focusView.setSelected(false);
        }
        if(currentViewHolder!=null){
            select(false, currentViewHolder.view);
        }
        mMainView.setVisibility(View.GONE);
        mMainView.findViewById(R.id.valueContent).setVisibility(View.GONE);
        ProfileManager.instance(pageKey+"_create", (EventsActivity)getActivity())
                .createProfile((newProfile)-> {

                    // On return the key guard is reset so the key that closed creation is not
                    // handled here, focus comes back to the list, and metrics return to this page.
                    startTime = System.currentTimeMillis();
                    mMainView.setVisibility(View.VISIBLE);

                    if (!pageKey.equals(Metrics.getCurrentPage())) {
                        Metrics.back(pageKey);
                    }
                    isFocus = true;
                    if(newProfile!=null)
                        profiles = newProfile;
                    // After 100 ms a new profile reloads the list positioned on it (a further 10
                    // ms later); a cancelled creation (null) only refocuses the previous row. The
                    // value pane is shown again in both cases.
                    new Handler().postDelayed(()->{
                        if(newProfile!=null) {
                            new Handler().postDelayed(()->{
                                loadProfile(newProfile);
                            }, 10);
                        }
                        else {
                            if(currentViewHolder!=null){
                                currentViewHolder.view.requestFocus();
                            }
                        }
                        mMainView.findViewById(R.id.valueContent).setVisibility(View.VISIBLE);
                    }, 100);
                });
    }

    /**
     * Selects current_position and requests focus on its row, retrying every 10 ms while the row
     * is not laid out or refuses focus. It stops once cnt exceeds 100, which is about one second.
     * The position argument only feeds the log.
     */
    protected void restoreFocus(int position, int cnt) {
        if(cnt>100)
            return;
        Log.i(TAG, "restoreFocus:"+current_position+" position:"+cnt);
        Log.i(TAG, "SettingsActivity:focus: + "+position);
        verticalGrid.getVerticalGridView().setSelectedPosition(current_position);
        RecyclerView.ViewHolder viewHolder = verticalGrid.getVerticalGridView().findViewHolderForAdapterPosition(current_position);
        if (viewHolder != null) {
            Log.i(TAG, "SettingsActivity:requestFocus: + "+position);
            if( viewHolder.itemView.requestFocus()==false){
                new Handler().postDelayed(()-> restoreFocus(position, cnt+1), 10);
            }
            else Log.i(TAG, "focus: + "+viewHolder.itemView);
        }
        else{
            new Handler().postDelayed(()-> restoreFocus(position, cnt+1), 10);
        }
    }

    protected void loadProfile(Profiles newProfile) {
        Log.i(TAG, "loadProfile: "+ isFocus);
        // While the list has focus, the value pane stays hidden until the new data is bound.
        if(isFocus)
            mMainView.findViewById(R.id.valueContent).setVisibility(View.GONE);
        Profiles.list(new Profiles.LoadProfiles() {
                          @Override
                          public void onLoad(Profiles[] arr) {
                              settingsMenu = getMenu(arr);
                              // The first entry becomes current, and the position defaults to 0
                              // unless newProfile is given, in which case its adapter position is
                              // used.
                              if(settingsMenu.length>0){
                                  settingsTypeMenuCurrent = settingsMenu[0];
                              }
                              Log.i(TAG, "show_main_loader:dialog");
                              current_position=0;
                              ((DataObjectAdapter)verticalGrid.getAdapter()).setData(settingsMenu);
                              if(newProfile!=null){
                                  current_position = ((DataObjectAdapter)verticalGrid.getAdapter()).getPosition(newProfile.getId());
                                  Log.i(TAG, "scroll to: "+newProfile.getId()+" position: "+current_position);
                              }
                              // Grid and container share one height: at most 5 rows of 128 less
                              // the last spacing. For example, 3 entries give 3*128-32 = 352, and
                              // 7 entries are capped at 5*128-32 = 608.
                              int sz = Math.min(settingsMenu.length, 5);
                              FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams)verticalGrid.getVerticalGridView().getLayoutParams();
                              mlp.height = GlobalVar.scaleVal(sz*128-32);
                              mlp.gravity = Gravity.START|Gravity.CENTER_VERTICAL;
                              verticalGrid.getVerticalGridView().setLayoutParams(mlp);
                              FrameLayout.LayoutParams mlp1 = (FrameLayout.LayoutParams)profileContainer.getLayoutParams();
                              mlp1.height = GlobalVar.scaleVal(sz*128-32);
                              mlp1.gravity = Gravity.START|Gravity.CENTER_VERTICAL;
                              profileContainer.setLayoutParams(mlp1);
                              verticalGrid.getVerticalGridView().setSelectedPositionSmooth(current_position);
                              Log.i(TAG, "loadProfile: "+isFocus+" profiles: "+ String.valueOf(newProfile));
                              // Only a focused list pushes the chosen entry to the edit fragment
                              // and pulls focus back; the 10 ms delay lets the new rows lay out
                              // first.
                              if(isFocus) {
                                  profiles(current_position, newProfile);
                                  new Handler().postDelayed(()->{
                                      restoreFocus(current_position, 0);

                                  }, 10);
                              }
                              // The 50 ms delay shows the pane again after the edit fragment has
                              // its data.
                              new Handler().postDelayed(()-> mMainView.findViewById(R.id.valueContent).setVisibility(View.VISIBLE), 50);
                          }
                          // On a load failure the previous list stays bound, the error is shown
                          // and the value pane reappears.
                          @Override
                          public void onError(int error, Message message) {
                              GlobalVar.GlobalVars().error(message, 2);
                              mMainView.findViewById(R.id.valueContent).setVisibility(View.VISIBLE);
                          }
                      });
    }

    /**
     * Counts the page, restarts the key guard, gives the list focus and fades the highlight in at
     * zero margin.
     */
    public void open(){
        Metrics.pageIndex(pageKey);
        startTime = System.currentTimeMillis();
        mMainView.setVisibility(View.VISIBLE);
        isFocus = true;
        profileFocus.animate().alpha(1).setDuration(200).start();
        FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams)profileFocus.getLayoutParams();
        mlp.setMarginStart(GlobalVar.scaleVal(0));
    }

    @Override
    protected void onEvent(final String Name, final long position, Intent data) {
        // The superclass handles the event first; the cases below add this list's behavior.
        super.onEvent(Name, position, data);

        switch (Name) {
            case  "show_back":
                // The event position carries the showBack mode.
                int show = (int)position;
                showBack(show);
                break;
            case "update_profile":
                loadProfile( null);
                break;
            case "select_first":{
                isFocus = false;
                break;
            }
            case "focus_item":{
                Log.i(TAG, "focus_item: " + isFocus);

                // The event's "obj" extra is the entry that gained focus. Its position becomes
                // current_position, and the edit fragment gets null for the add entry (an empty
                // form) or the profile itself. Metrics fire only when the list has focus and the
                // current page is settings_profiles.
                DataObject item = (DataObject) data.getSerializableExtra("obj");
                if(item!=null && verticalGrid!=null) {
                    current_position = ((DataObjectAdapter) verticalGrid.getAdapter()).getPosition(item.getId());

                    if (item instanceof Profiles) {
                        Profiles pp = (Profiles) item;
                        if( pp.profile.id == -3) { //add profile
                            if(isFocus && "settings_profiles".equals(Metrics.getCurrentPage()))
                                Metrics.event("focus_new");
                            profiles(current_position, null);
                        }
                        else {
                            if(isFocus && "settings_profiles".equals(Metrics.getCurrentPage()))
                                Metrics.event("focus_profile");
                            profiles(current_position, pp);
                        }
                    }
                    // The list's focus state is turned on only when this item is the one last
                    // selected or clicked.
                    if(settingsTypeMenuCurrent!=null) {
                        focus(settingsTypeMenuCurrent.equals(item));
                    }
                }
                break;
            }
            case "next_settings_value":{
                // Focus is moving to the value side, so the list highlight fades out.
                profileFocus.animate().alpha(0).setDuration(200).start();
                break;
            }
            case "restore_second": {
                // Returns from the edit side. The edit fragment is removed synchronously and its
                // reference dropped, so initFragment builds a fresh one next time. The grid then
                // goes back to the top, with the first row selected 100 ms later.
                isFocus = true;
                startTime = System.currentTimeMillis();
                if (!pageKey.equals(Metrics.getCurrentPage())) {
                    Metrics.back(pageKey);
                }
                Log.i(TAG, "restore_second");
                if(profileEditFragment!=null){
                    FragmentActivity fa = getActivity();
                    if(fa!=null) {
                        if (fa instanceof EventsActivity) {
                            ((EventsActivity)fa).initActively(false);
                        }
                        getChildFragmentManager().beginTransaction().remove(profileEditFragment).commitNowAllowingStateLoss();
                        profileEditFragment = null;
                        if (verticalGrid != null && verticalGrid.getVerticalGridView()!=null) {
                            verticalGrid.getVerticalGridView().scrollToPosition(0);
                            new Handler().postDelayed(() -> {
                                verticalGrid.getVerticalGridView().setSelectedPosition(0);

                            }, 100);
                        }
                    }
                }
                break;
            }
            case  "delete_profile": {
                // Focus and metrics are reclaimed first; the Profiles in the "obj" extra is then
                // deleted.
                isFocus = true;
                startTime = System.currentTimeMillis();
                if (!pageKey.equals(Metrics.getCurrentPage())) {
                    Metrics.back(pageKey);
                }

                Profiles item = (Profiles) data.getSerializableExtra("obj");
                if (item != null) {
                    deleteProfile(item);
                }
                break;
            }
            case "focus_second":{
                // Resets the key guard, shows the highlight and moves focus to the first row of
                // the grid.
                startTime = System.currentTimeMillis();
                if(verticalGrid!=null){
                    profileFocus.animate().alpha(1).setDuration(200).start();
                    verticalGrid.getVerticalGridView().requestFocus();
                    verticalGrid.setSelectedPosition(0);
                    focus(true);
                    Metrics.pageIndex("settings_profiles");
                }
                break;
            }
            case "return_top": {
                if(focusView!=null){
                    focusView.setSelected(false);
                }
                // Only a list without focus is re-entered at the row given by the event position,
                // with the previous row refocused 10 ms later. isFocus ends up true either way.
                if( verticalGrid!=null && isFocus==false){
                    profileFocus.animate().alpha(1).setDuration(200).start();
                    isFocus = true;
                    startTime = System.currentTimeMillis();
                    if (!pageKey.equals(Metrics.getCurrentPage())) {
                        Metrics.back(pageKey);
                    }
                    verticalGrid.getVerticalGridView().requestFocus();
                    verticalGrid.setSelectedPosition((int)position);
                    new Handler().postDelayed(() -> {
                        if(currentViewHolder!=null) {
                            currentViewHolder.view.requestFocus();
                        }
                    }, 10);
                }
                isFocus = true;
                break;
            }
            case "return_settings": {
                // Hides the highlight, and 100 ms later jumps to the first row and clears its
                // selected state.
                profileFocus.animate().alpha(0).setDuration(200).start();
                Log.i(TAG, "return_settings: "+position);
                new Handler().postDelayed(() -> {
                    if (verticalGrid != null) {
                        verticalGrid.setSelectedPositionQuick(0);
                    }
                    if(currentViewHolder!=null && currentViewHolder.view!=null) {
                        select(false, currentViewHolder.view);
                    }
                }, 100);
                break;
            }
            case  "change_profile":{
                // Copies the nested profile onto every bound entry whose id matches; the entries
                // are changed in place and the list is not reloaded.
                Profiles item = (Profiles) data.getSerializableExtra("obj");
                if(item!=null) {
                    for (DataObject obj : ((DataObjectAdapter) verticalGrid.getAdapter()).getData()) {
                        if (obj instanceof Profiles) {
                            Profiles pp = (Profiles) obj;
                            if(pp.id.equals(item.id)) {
                                pp.profile = item.profile;
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    protected void deleteProfile(final Profiles item) {
        Log.i(TAG, "deleteProfile: "+item.getId());
        // The selection is cleared and return_top is sent before the delete request goes out.
        if(currentViewHolder!=null){
            select(false, currentViewHolder.view);
        }
        focus(false);
        action("return_top", 0);

        item.delete(new Profiles.LoadProfile() {
            @Override
            public void onLoad(Profiles profile) {
                // Deleting the active profile, when BaseMainDialog.allowChangeProfile allows it,
                // clears Profiles.current and replaces this activity with ProfileActivity.
                // Otherwise the list reloads with focus.
                if(Profiles.current!=null && item.id.equals(Profiles.current.id)
                        && BaseMainDialog.allowChangeProfile){
                    Profiles.current = null;
                    if(getContext()!=null){
                        Intent it = new Intent(getContext(), ProfileActivity.class);
                        getContext().startActivity(it);
                        if(getActivity()!=null) {
                            getActivity().finish();
                        }
                    }
                }
                else {
                    isFocus = true;
                    profiles = null;
                    loadProfile(null);
                }
                // Runs after both branches and targets whatever current_position holds at that
                // point.
                restoreFocus(0, 0);
            }
            @Override
            public void onError(int error, Message message) {
                // On failure the list is not reloaded; only the error is shown.
                GlobalVar.GlobalVars().error(message, 2);
            }
        });
    }

    /**
     * A null profile means the add entry and makes the edit fragment show an empty form.
     */
    protected void profiles(int position, Profiles profile){
        initFragment();
        profileEditFragment.setData(position, profile);
    }

    /**
     * Creates the edit fragment once and adds it synchronously into valueContent, so setData in
     * profiles() can run immediately. It is added only while an activity is attached, and an
     * IllegalArgumentException from the transaction is printed and not rethrown.
     */
    protected void initFragment() {
        if(profileEditFragment==null){
            profileEditFragment = new ProfileEditFragment();
            FragmentActivity fa = getActivity();
            if(fa!=null) {
                try {
                    profileEditFragment.setPageKey(pageKey + "_edit");
                    getChildFragmentManager().beginTransaction().add(R.id.valueContent, profileEditFragment).commitNowAllowingStateLoss();
                }
                catch (IllegalArgumentException e){
                    e.printStackTrace();
                }
            }
        }
    }

}
