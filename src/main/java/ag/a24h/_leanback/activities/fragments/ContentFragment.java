/*
 * Shows the detail card for one content item: a column of main menu buttons, a column of sub
 * buttons, a detail list of episodes, people or similar items, and an overlay of similar content.
 * The int field state drives navigation. At 1 the main buttons have focus, at 2 the sub buttons
 * do, and at 3 the detail list does. The D-pad handlers change state, and focusRow then moves the
 * focus frame by broadcasting actions. Selecting a main button rebuilds the sub buttons and the
 * detail list through selectButtons. Play, pay, favorite and age checks run through asynchronous
 * loaders whose callbacks report errors and retry. Static flags switch off hiding, moving right,
 * the similar overlay, payment and playback for every card.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.content.ButtonsList;
import ag.a24h._leanback.activities.fragments.content.ButtonsScrollList;
import ag.a24h._leanback.activities.fragments.content.ContentLoader;
import ag.a24h._leanback.activities.fragments.content.SimilarFragment;
import ag.a24h._leanback.activities.home.StackItem;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.DeeplinkExitDialog;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h._leanback.models.IconMenu;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h._leanback.playback.dialog.LearningScreenDialog;
import ag.a24h._leanback.playback.models.SaveState;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.People;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.system.FocusPosition;
import ag.a24h.api.models.system.HeightEmpty;
import ag.a24h.api.models.system.property.Favorite;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Card fragment whose restoreFocus and setActive override inherited methods, so the surrounding
 * screen can hand focus back after a dialog, playback or another card.
 */
public class ContentFragment extends Base24hFragment implements StackItem {
    protected final static String TAG = "ContentFragment";

    /**
     * Main button column; its adapter is fed from iconMenus, and its selection decides what the
     * sub buttons and the detail list hold.
     */
    protected ButtonsScrollList buttonsList;
    /**
     * Detail list on the right; depending on the main button it holds episodes behind a spacer
     * row, people, similar items, or nothing.
     */
    protected ButtonsList moreList;

    /**
     * Card content; most handlers dereference it, so it must be set (setContent) before the view
     * is created for load to run.
     */
    protected Content content;
    /**
     * Similar items; null means not fetched yet, and showSimilar then fetches them before it opens
     * the overlay.
     */
    protected Content[] similar;
    /**
     * Metadata of the card content, null until a metadata load finishes; the play and favorite
     * buttons are only built when it is present.
     */
    protected Content.Metadata contentMetadata;

    /**
     * Last selected or clicked main button view; restoreFocus asks it for focus and retries while
     * it refuses.
     */
    protected Presenter.ViewHolder currentItemViewHolder;
    /**
     * Last clicked detail list item; after a pay dialog opened from the detail list is cancelled,
     * and in restoreFocus at state 2 or 3, focus goes back to it.
     */
    protected Presenter.ViewHolder moreViewHolder;

    /**
     * Also picks the metrics name: "content" when true and "content_similar" when false. With
     * allowHideCard off, a true value keeps Back and hide_content_system from closing the card.
     */
    protected boolean showMore = false;
    /**
     * One-shot flag: focusButtons clears it once a button takes focus, then clicks that button 100
     * ms later.
     */
    protected boolean showSeason = false;

    /**
     * Empty arrays rather than null, so the loops and length checks in selectButtons and
     * focusSeason work before any data arrives.
     */
    protected Content[] seasons = new Content[]{};
    protected Content[] episodes = new Content[]{};
    /**
     * Focus level: 1 main buttons, 2 sub buttons, 3 detail list. metrics, focusRow and every D-pad
     * handler switch on it, and any other value makes them do nothing.
     */
    protected int state = 1;

    /**
     * Main button that was selected last; focusRow at state 3 reads its id to place the frame.
     */
    protected IconMenu currentMenu;
    protected IconMenu subCurrentMenu;
    /**
     * Backing list of the main buttons; onCreateView seeds it with one placeholder and show
     * rebuilds it.
     */
    protected final ArrayList<IconMenu> iconMenus = new ArrayList<>();

    /**
     * Handed back with "return_playback" when Back closes a card opened from playback.
     */
    protected SaveState saveState;

    public Content getContent(){
        return content;
    }
    public boolean getShowMore() {
        return showMore;
    }

    public void setShowMore(boolean showMore) {
        this.showMore = showMore;
    }

    public void setContent(Content content) {
        this.content = content;
    }
    public void setContentMetadata(Content.Metadata contentMetadata) {
        this.contentMetadata = contentMetadata;
    }

    public boolean getShowSeason() {
        return showSeason;
    }

    public void setShowSeason(boolean showSeason) {
        this.showSeason = showSeason;
    }

    /**
     * Builds the page name that Metrics compares against its current page before it reports a
     * return. Example: showMore false at state 3 gives "content_similar_episodes", and at state 2
     * with a seasons main button it gives "content_similar_" plus that button's metrics name.
     */
    public String metrics(){
        // While the similar overlay is visible the page is always "similar", whatever state holds.
        if (similarFragment != null && similarContainer.getVisibility()==View.VISIBLE) {
            return "similar";
        }

        String s = showMore ? "content" : "content" + "_" + "similar";

        // State 1 adds no suffix.
        switch (state){
            case 2:
                s += "_" + mainIconMenu.metrics();
                break;
            case 3:
                s += "_" + "episodes";
                break;
        }

        return s;
    }

    /**
     * Hides the focus frame and preview, starts loading the content and hides the main loader as
     * soon as the load call returns.
     */
    protected void load(){

        action("focus_show", 0);
        action("hide_preview_content", 0);
        mMainView.requestFocus();
        // Runs 10 ms later; if the grid is still null or iconMenus is empty, nothing is focused at
        // this point.
        new Handler().postDelayed(() -> {
            if (buttonsList.getVerticalGridView() != null){
                buttonsList.getVerticalGridView().requestFocus();
                if (iconMenus.size() > 0){
                    focusButtons(iconMenus.get(0));
                }
            }
        }, 10);
        // Kept in a field so hideSystem and onDetach can cancel the load.
        contentLoader = ContentLoader.getInstance();
        contentLoader.load(this);

        action("hide_main_loader", 0);
    }

    public void setSeasons(Content[] seasons) {
        this.seasons = seasons;
    }

    public void setEpisodes(Content[] episodes) {
        this.episodes = episodes;
    }

    public ButtonsScrollList getButtonsList() {
        return buttonsList;
    }

    public void setState(int state) {
        this.state = state;
    }

    protected FrameLayout detail;
    protected FrameLayout focus2;

    protected FrameLayout detailListFrame;
    protected FrameLayout similarContainer;
    protected FrameLayout menuBorder;
    protected FrameLayout menuContainer;
    protected ButtonsList subButtonsList;

    /**
     * Inflates the layout, finds the child list fragments and frames, and wires the main buttons
     * before setup wires the sub buttons and the detail list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_content, container, false);
        mMainView.requestFocus();

        init();

        menuBorder = mMainView.findViewById(R.id.menu_border);

        buttonsList = (ButtonsScrollList)getChildFragmentManager().findFragmentById(R.id.buttonList);
        moreList = (ButtonsList)getChildFragmentManager().findFragmentById(R.id.detailList);
        detail = mMainView.findViewById(R.id.detail);
        detailListFrame = mMainView.findViewById(R.id.detailListFrame);
        focus2 = mMainView.findViewById(R.id.focus2);
        similarContainer = mMainView.findViewById(R.id.similar);
        menuContainer = mMainView.findViewById(R.id.menu_container);

        if (buttonsList != null) {
            // One placeholder IconMenu fills the adapter until show replaces the list.
            iconMenus.clear();
            iconMenus.add(new IconMenu());

            DataObjectAdapter cardAdapter = (DataObjectAdapter) buttonsList.getAdapter();
            cardAdapter.setData(iconMenus.toArray(new IconMenu[0]));
            // Selection only counts while active. The delayed call reads the currentMenu field
            // when it fires, not when it was posted. After a quick scroll through three buttons,
            // all three posted calls pass the last button, and selectButtons returns early after
            // the first rebuild because mainIconMenu already matches.
            buttonsList.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (active && item instanceof IconMenu) {
                    focusRow();
                    currentMenu = (IconMenu) item;
                    currentItemViewHolder = itemViewHolder;
                    if (content != null) {
                        Log.i(TAG, "select IconMenu:" + currentMenu.name + " row: "+ content.getId());
                        new Handler().postDelayed(() -> selectButtons(currentMenu), 1000);
                    }
                }
            });

            // Clicks are not gated by active, unlike selections.
            buttonsList.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof IconMenu) {
                    IconMenu menu = (IconMenu)item;
                    Log.i(TAG, "click IconMenu:" + menu.name);
                    currentItemViewHolder = itemViewHolder;
                    clickMenu(menu);
                }
            });
        }


        // Runs after the main buttons are wired; setup also calls setupMoreList.
        setup();

        // Content set later does not start a load here; load is only called from this point.
        if (content != null){
            load();
        }

        return mMainView;
    }

    /**
     * Wires the sub button column, then the detail list. The sub grid gets bottom padding of 720
     * scaled units so its last rows can still scroll up.
     */
    protected void setup() {

        subButtonsList = (ButtonsList)getChildFragmentManager().findFragmentById(R.id.subButtonList);
        if (subButtonsList != null){
            VerticalGridView moreGridView = subButtonsList.getVerticalGridView();
            if (moreGridView != null) {
                moreGridView.setPadding(0, GlobalVar.scaleVal(0), 0, GlobalVar.scaleVal(720));
                moreGridView.setWindowAlignmentOffset(GlobalVar.scaleVal(0));
            }

        // In state 2, a new sub button selection moves the detail list to the matching season or
        // role. The focus_season event is only sent when the item view really has focus.
        subButtonsList.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (active && item instanceof IconMenu) {
                subCurrentMenu = (IconMenu) item;
                Log.i(TAG, "IconMenu:"+ subCurrentMenu.name);
                focusSubBorder();
                if (state == 2) {
                    selectSubButtons(subCurrentMenu);
                    if (itemViewHolder != null && itemViewHolder.view.isFocused()){
                        Metrics.event("focus_season", ((IconMenu)item).getId());
                    }
                }
            }
        });

            // Clicking a focused sub button in state 2 moves focus right into the detail list,
            // which sets state to 3 when the sub list is not empty.
            subButtonsList.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof IconMenu) {
                    IconMenu menu = (IconMenu)item;
                    Log.i(TAG, "IconMenu:"+menu.name);
                    if (state == 2) {
                        if (itemViewHolder != null && itemViewHolder.view.isFocused()){
                            Metrics.event("click_season", ((IconMenu)item).getId());
                            focusRight();
                        }
                    }
                }
            });

        }

        // Runs even when the sub list fragment is missing.
        setupMoreList();

    }

    /**
     * Applies spacing, padding, alignment and both listeners to the detail list. It is called
     * again from clickContent and selectButtons, so every call applies the same settings and
     * listeners again; it does nothing while the grid does not exist.
     */
    protected void setupMoreList(){
        if (moreList == null || moreList.getVerticalGridView() == null) {
            Log.i(TAG, "setupMoreList - skip");
            return;
        }
        Log.i(TAG, "setupMoreList");

        moreList.getVerticalGridView().setVerticalSpacing(GlobalVar.scaleVal(40));
        moreList.getVerticalGridView().setPadding(0, GlobalVar.scaleVal(0), 0, GlobalVar.scaleVal(700));
        moreList.getVerticalGridView().setWindowAlignmentOffset(GlobalVar.scaleVal(168));

        // Keeps the sub buttons in step with the detail list. An episode moves the sub selection
        // to its season, and a person moves it to their role.
        moreList.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof Content) {
                focusSeason(content);
            }

            if (item instanceof DataObjectAdapter.DataView) {
                DataObjectAdapter.DataView view = (DataObjectAdapter.DataView)item;
                if (view.object instanceof Content) {
                    Content c = (Content)view.object;

                    if (itemViewHolder != null && itemViewHolder.view.isFocused()){
                        Metrics.event("focus_episode", c.getId());
                    }

                    focusSeason(c);

                }
                if (view.object instanceof People) {
                    focusPeople((People)view.object);
                }
            }
        });

        // Keeps the clicked view so pay and restoreFocus can give it focus again.
        moreList.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            moreViewHolder = itemViewHolder;
            if (item instanceof DataObjectAdapter.DataView){
                DataObjectAdapter.DataView view = (DataObjectAdapter.DataView)item;
                if (view.object instanceof Content){
                    Content content = (Content)view.object;
                    // Episode clicks are only counted while the episodes page is current.
                    if ("content_episodes".equals(Metrics.getCurrentPage())){
                        Metrics.event("click_episode", content.getId());
                    }
                    clickContent(content);
                }
            }
        });
    }

    /**
     * Main button whose panel fills the sub buttons and the detail list. selectButtons and
     * showEpisodes set it, and it must be set before clickContent or selectSubButtons run because
     * both read its id.
     */
    protected IconMenu mainIconMenu;

    /**
     * Acts on a detail list click according to the current main button. With a similar button it
     * broadcasts show_more for the item. With a seasons button it loads the episode's metadata and
     * starts playback, and every other button type does nothing.
     */
    protected void clickContent(Content content){
        IconMenu.MenuType value = IconMenu.MenuType.getValue(mainIconMenu.getId());

        setupMoreList();

        switch(value){
            case same:
                action("show_more", content.getId(), content);
                break;
            case seasons:
                if (!PlaybackManagerFragment.noPlay){
                    // Keys stay blocked until the metadata callback runs; both onLoad and onError
                    // unblock them.
                    WinTools.blockKeyEvents(true);
                    content.metadata(new Content.Metadata.Loader() {
                        @Override
                        public void onLoad(Content.Metadata metadata) {
                            WinTools.blockKeyEvents(false);
                            // An unpaid episode opens the pay dialog without the menu, so a cancel
                            // returns focus to the clicked episode.
                            if (!metadata.isPurchased){
                                pay(content);
                                return;
                            }
                            if (metadata.streamUsing != null && metadata.streamUsing.content != null){
                                metadata.streamUsing.content.setParent(content.getParent());
                            }
                            // Resumes from the saved history position, or from 0 when there is
                            // none. The callback reports ok, error, access (pay) or age (PIN
                            // check).
                            metadata.startPlayBack(metadata.history == null ? 0 : metadata.history.seconds, (state) -> {
                                Log.i(TAG, "state:" + String.valueOf(state));
                                switch (state) {

                                    case error:
                                        if (getActivity() == null) break; // Выход, если еще не в сцене!

                                        Metrics.page("playback_content_error", content.getId());
                                        if (WinTools.CurrentActivity() != null) {

                                            // Prefers the channel list's last error text and falls
                                            // back to the generic playback error string.
                                            String msg = ChannelList.getLastErrorMessage() == null ? WinTools.getString(R.string.error_playback_url) : ChannelList.getLastErrorMessage();
                                            BaseDialog.alert(content.name, msg, WinTools.getString(R.string.bt_close), new BaseDialog.ConfirmAction() {
                                                @Override
                                                public void onAccept() {
                                                    Metrics.back(metrics());
                                                }

                                                @Override
                                                public void onCancel() {
                                                    Metrics.back(metrics());
                                                }
                                            }).show();
                                        }

                                        // The global error is raised even when no activity was
                                        // current to show the alert.
                                        GlobalVar.GlobalVars().error(new Message(new Message.Error(getString(R.string.not_found))), 4);
                                        break;

                                    case ok:
                                        // Deactivated before the broadcast so this card ignores
                                        // keys while playback runs.
                                        active = false;
                                        action("start_playback_content", content.getId(), content);
                                        Log.i(TAG, "StartPlayback");
                                        break;

                                    case access:
                                        pay(content);
                                        break;

                                    case age:
                                        ParentControl.parentControlCheck(true, "content_password_dialog",
                                                WinTools.getContext().getString(R.string.age_access),
                                                WinTools.getContext().getString(R.string.pincode_access_content_description),
                                                new ParentControlCallback() {
                                                    @Override
                                                    public void success() {
                                                        AgeTime.setAccessTime();
                                                        // After a correct PIN the access time is saved and
                                                        // the whole click runs again, which reloads metadata
                                                        // and retries playback.
                                                        clickContent(content);
                                                    }

                                                    @Override
                                                    public void cancel() {
                                                    }
                                                });

                                        break;
                                }



                            }, content, true);
                        }

                        @Override
                        public void onError(int error, Message errorMessage) {
                            WinTools.blockKeyEvents(false);
                            // Same reporting as the playback error case, but the text comes from
                            // the loader's message.
                            if (getActivity() == null) return; // Выход, если еще не в сцене!

                            Metrics.page("playback_content_error", content.getId());
                            if (WinTools.CurrentActivity() != null) {

                                String msg = errorMessage == null ? WinTools.getString(R.string.error_playback_url) : errorMessage.getMessage();
                                BaseDialog.alert(content.name, msg, WinTools.getString(R.string.bt_close),  new BaseDialog.ConfirmAction() {
                                    @Override
                                    public void onAccept() {
                                        Metrics.back(metrics());
                                    }

                                    @Override
                                    public void onCancel() {
                                        Metrics.back(metrics());
                                    }
                                }
                                ).show();
                            }
                            GlobalVar.GlobalVars().error(new Message(new Message.Error(getString(R.string.not_found))), 4);
                        }

                    });

                }
                break;

        }
    }

    /**
     * Moves the sub button selection to the button whose person has the same role. There is no
     * break, so the last match wins: with roles [director, actor, actor] and an actor, the
     * selection ends at position 2. Every sub button must wrap a People object or the cast fails.
     */
    protected void focusPeople(People object) {
        DataObjectAdapter subButtonsAdapter = (DataObjectAdapter)subButtonsList.getAdapter();
        IconMenu[] data = (IconMenu[]) subButtonsAdapter.getData();
        int pos = 0;
        for (IconMenu iconMenu: data) {
            if (((People)iconMenu.content).role.equals(object.role)){
                // Logs the card's season and id, not the matched person.
                Log.i(TAG, "season:" + content.season + " id:" +  content.getStringId() + " pos: "+pos);
                subButtonsList.setSelectedPosition(pos);
            }
            pos++;
        }
    }

    /**
     * Moves the sub button selection to the season of an episode. Each index in seasons is used as
     * the sub button position, which only lines up while every entry in seasons became a sub
     * button. A season of 0 or below does nothing.
     */
    protected void focusSeason(Content object) {
        if (object.season > 0) {
            Log.i(TAG, "season:" + object.season);
            int pos = 0;
            for (Content content: seasons) {
                if (content.season == object.season){
                    Log.i(TAG, "season:" + object.season + " id:" +  object.getStringId() + " pos: "+pos);
                    subButtonsList.setSelectedPosition(pos);
                    break;
                }
                pos++;
            }
        }
    }


    /**
     * Called when a sub button is selected in state 2, and reacts according to the main button.
     * For seasons it scrolls the episode list, for actors it scrolls to the role, for similar it
     * reloads the similar items, and for the other types it clears the detail list.
     */
    protected void selectSubButtons(IconMenu iconMenu){
        IconMenu.MenuType value = IconMenu.MenuType.getValue(mainIconMenu.getId());
        DataObjectAdapter dataObjectAdapter = (DataObjectAdapter)moreList.getAdapter();

        switch(value) {
            case seasons:
            case season:
                Content content = (Content)iconMenu.content;
                // Passes the season number, so the int overload runs and scrolls to the first
                // episode of that season.
                focusSeason(content.season);
                break;

            case actors:
                People p = (People)iconMenu.content;
                // State 2 lists People directly; state 3 is searched as IconMenu items that wrap
                // People.
                if (state == 2) {
                    focusPeoples(p);
                }
                if (state == 3) {
                    focusProfileType(p);
                }
                break;

            case same:
                dataObjectAdapter.setData(similar);
                break;

            case schedule:
            case library:
            case fav:
                dataObjectAdapter.setData(new DataObject[]{});
                break;

            default:
                dataObjectAdapter.setData(new DataObject[]{});
        }
    }

    /**
     * Selects the first detail row whose person has the same role. Every row must wrap a People
     * object or the cast fails.
     */
    protected void focusPeoples(People p) {
        Log.i(TAG, "role: " + p.role);
        DataObjectAdapter.DataView[] dataViews = (DataObjectAdapter.DataView[]) ((DataObjectAdapter)moreList.getAdapter()).getData();

        int position = 0;
        for (DataObjectAdapter.DataView dataView : dataViews) {
            People p2 = (People)dataView.object;
            if (p2.role.equals(p.role)) {
                moreList.getVerticalGridView().setSelectedPosition(position);
                Log.i(TAG, "position: " + position + " name: "+ p.role);
                break;
            }
            position++;
        }
    }

    /**
     * Like focusPeoples, but each row wraps an IconMenu whose content is the person.
     */
    protected void focusProfileType(People p){
        Log.i(TAG, "season_id: " + p.role);
        DataObjectAdapter.DataView[] dataViews = (DataObjectAdapter.DataView[]) ((DataObjectAdapter)moreList.getAdapter()).getData();

        int position = 0;
        for (DataObjectAdapter.DataView dataView : dataViews) {
            IconMenu iconObject = (IconMenu)dataView.object;
            People p2 = (People)iconObject.content;
            if (p2.role.equals(p.role)) {
                moreList.getVerticalGridView().setSelectedPosition(position);
                // Logs the card name, not the matched person.
                Log.i(TAG, "position: " + position + " name: "+ content.name);
                break;
            }
            position++;
        }
    }

    /**
     * Selects the first episode of the given season. Rows that are not Content, such as the
     * spacer, are skipped but still counted, so positions match the grid. Example: [spacer, s1e1,
     * s1e2, s2e1] with season 2 selects position 3. Nothing changes when no episode matches.
     */
    protected void focusSeason(int season_id){
        Log.i(TAG, "season_id: " + season_id);
        DataObjectAdapter.DataView[] dataViews = (DataObjectAdapter.DataView[]) ((DataObjectAdapter)moreList.getAdapter()).getData();

        int position = 0;
        for (DataObjectAdapter.DataView dataView : dataViews) {
            if (dataView.object instanceof Content){
                Content content = (Content)dataView.object;
                if (content.season == season_id) {
                    moreList.getVerticalGridView().setSelectedPosition(position);
                    Log.i(TAG, "position: " + position + " name: "+ content.name);
                    return;
                }
            }
            position++;
        }

    }

    /**
     * Starts the retry chain at attempt 0.
     */
    public void focusButtons(IconMenu iconMenu) {
        focusButtons(iconMenu, 0);
    }

    /**
     * Tries to focus the view of a main button, retrying every 10 ms for at most 10 attempts
     * (ticks 0 to 9), and stops early when the card turns inactive. The view is looked up by item
     * id, so the adapter's item ids must equal the IconMenu ids. Once the view holds focus its
     * panel is built, and a pending showSeason click fires 100 ms later.
     */
    protected void focusButtons(IconMenu iconMenu, int tick){
        try {
            if(tick >= 10 || !active) return;
            RecyclerView.ViewHolder viewHolder = buttonsList.getVerticalGridView().findViewHolderForItemId(iconMenu.getId());
            Log.i(TAG, "focus:"+ iconMenu.getId() + " key:" + key + " viewHolder: " + viewHolder);
            if (viewHolder != null){
            if(viewHolder.itemView.isFocused() || viewHolder.itemView.requestFocus()){
                Log.i(TAG, "focus: Ok");
                selectButtons(iconMenu);
                if (showSeason){
                    showSeason = false;
                    new Handler().postDelayed(()->{
                        clickMenu(iconMenu);
                    }, 100);
                }
            } else {
                Log.i(TAG, "focus: noFocus");
                new Handler().postDelayed(()->{
                    focusButtons(iconMenu, tick + 1);
                },10);
            }
            } else {
                new Handler().postDelayed(()->{
                    focusButtons(iconMenu, tick + 1);
                },10);

            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Skips the rebuild when the button's panel is already shown.
     */
    protected void selectButtons(IconMenu iconMenu){
        selectButtons(iconMenu, false);
    }

    /**
     * Rebuilds the sub buttons and the detail list for a main button; fc forces a rebuild even
     * when the button is already the main one. The detail list is first reset to a width of 468
     * scaled units, and only actors narrows it.
     */
    protected void selectButtons(IconMenu iconMenu, boolean fc){
        Log.i(TAG, "selectButtons: "+ iconMenu.getId());
        if(!fc){
            if(mainIconMenu != null && mainIconMenu.getId() == iconMenu.getId())
                return;
        }

        Log.i(TAG, "selectButtons: "+ iconMenu.getId() + " start");

        IconMenu.MenuType value = IconMenu.MenuType.getValue(iconMenu.getId());

        DataObjectAdapter dataObjectAdapter = (DataObjectAdapter)moreList.getAdapter();
        subMenuIconMenus.clear();

        moreList.getVerticalGridView().getLayoutParams().width = GlobalVar.scaleVal(468);

        // The focus_ event goes out only at state 1, only for a new button, and never for types
        // whose metrics name is "none".
        if ((mainIconMenu == null || iconMenu.getId() != mainIconMenu.getId()) && !"none".equals(value.metrics()) && state == 1) {
            Metrics.event("focus_" + value.metrics());
        }

        // Set before the switch so the listeners fired by the data changes below already see the
        // new main button.
        mainIconMenu = iconMenu;

        switch(value) {
            case seasons:
                Log.i(TAG, "episodes: "+ episodes.length);

                // A spacer row with id -1 and a height of 120 scaled units comes before the
                // episodes, so the first episode sits at index 1. seasons selects index 1 and
                // focusUP does not move above 1 for the same reason.
                if (episodes.length > 0) {
                    ArrayList<DataObject> dataObjects = new ArrayList<>();
                    int height = GlobalVar.scaleVal(120);
                    dataObjects.add(new HeightEmpty(-1, height));
                    dataObjects.addAll(Arrays.asList(episodes));
                    dataObjectAdapter.setDataIndex(dataObjects.toArray(new DataObject[0]));
                } else {
                    dataObjectAdapter.setDataIndex(episodes);
                }

                // One sub button for each entry typed "season", labelled with its number; entries
                // typed "episode" get none. When detached, the break only leaves the inner switch,
                // so the loop skips every entry.
                for (Content season : seasons) {
                    switch (season.content_type){
                        case "season":
                            if (getActivity() == null) break; // Выход, если еще не в сцене!
                            String itemName = getString(R.string.season_n, season.season);
                            subMenuIconMenus.add(new IconMenu(season.getId(), itemName, season));
                            break;
                        case "episode":
                            break;
                    }
                }

                break;

            // One fixed sub button. The detail list only changes when similar items exist;
            // otherwise it keeps its previous rows.
            case same:
                if (getContext() != null) {
                    subMenuIconMenus.add(new IconMenu(IconMenu.MenuType.same.index(), getContext().getString(R.string.icon_menu_title_some),  R.drawable.menu_some));
                    if (similar != null && similar.length > 0){
                        dataObjectAdapter.setDataIndex(similar);
                    }
                }
                break;

            case actors:

                // Sub buttons are the card's person types, and the detail list holds every person,
                // logged one by one.
                subMenuIconMenus.addAll(Arrays.asList(content.getPersonTypes()));

                People[] people = content.getPerson();
                for (People p : people){
                    Log.i(TAG, ">id:"+p.id +" name:"+p.person.name);
                }
                moreList.getVerticalGridView().getLayoutParams().width = GlobalVar.scaleVal(382);

                dataObjectAdapter.setDataIndex(people);

                break;

            // These types empty the detail list; types with no case here leave it as it was.
            case schedule:
            case library:
            case fav:
                dataObjectAdapter.setData(new DataObject[]{});
                break;

        }

        Log.i(TAG, "subMenuIconMenus: "+ subMenuIconMenus.size());

        DataObjectAdapter buttonsAdapter = (DataObjectAdapter) subButtonsList.getAdapter();
        // The sub button adapter is always replaced, even with an empty list.
        buttonsAdapter.setData(subMenuIconMenus.toArray(new IconMenu[0]));

        VerticalGridView moreGridView = subButtonsList.getVerticalGridView();
        if (moreGridView != null) {
            moreGridView.setWindowAlignmentOffset(-(GlobalVar.scaleVal(26)));
            moreGridView.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_BOTH_EDGE);
        }

        setupMoreList();
    }

    /**
     * Reused list behind the sub buttons, cleared on every selectButtons.
     */
    protected final ArrayList<IconMenu> subMenuIconMenus = new ArrayList<>();

    public void setSimilar(Content[] contents){
        similar = contents;
    }

    /**
     * Only runs when playback is allowed both here and in the playback manager; the card stops
     * handling keys before the trailer is requested.
     */
    protected void trailer(){
        if (playAllow && !PlaybackManagerFragment.noPlay) {
                active = false;
                action("play_trailer", content.getId(), content);
        }
    }

    /**
     * Toggles the favorite. When the metadata holds a favorite, that favorite id is deleted;
     * otherwise the content is added. Either way loadFavor then reads the state back and updates
     * the button. On the add path the main loader is hidden by loadFavor's callback, which hides
     * it only when the fragment is attached and metadata exists.
     */
    protected void fav(){

        if (contentMetadata != null && contentMetadata.favorite != null) {
            action("show_main_loader", 0);
            // Удаляем из избранного!
            Users.favoritesDelete(contentMetadata.favorite.id, new Content.LoaderOne() {
                @Override
                public void onLoad(Content co) {
                    loadFavor();
                    GlobalVar.GlobalVars().action("hide_main_loader", 0);
                }

                @Override
                public void onError(int error, Message errorMessage) {
                    // A failed delete still reloads the state, so the button shows what the server
                    // holds.
                    loadFavor();
                    GlobalVar.GlobalVars().error(errorMessage, 2);
                    GlobalVar.GlobalVars().action("hide_main_loader", 0);
                }
            });
        } else {
            if (content != null){
                action("show_main_loader", 0);
                // Добавляем в избранное!
                Users.favorites(content, new Content.LoaderOne() {

                    @Override
                    public void onLoad(Content co) {
                        loadFavor();
                    }

                    @Override
                    public void onError(int error, Message errorMessage) {
                        GlobalVar.GlobalVars().error(errorMessage, 2);
                        GlobalVar.GlobalVars().action("hide_main_loader", 0);
                    }
                });
            }
        }
    }

    /**
     * Updates the existing favorite button's label and icon in place, then refreshes the adapter.
     * contentMetadata must be non-null, which loadFavor checks before calling this.
     */
    protected void showFav(){
        DataObjectAdapter dataObjectAdapter = (DataObjectAdapter)buttonsList.getAdapter();
        if (dataObjectAdapter != null) {
            // Finds the button by its id; the cast result is checked for null before use.
            int position = dataObjectAdapter.getPosition(IconMenu.MenuType.fav.index());
            IconMenu iconMenu = (IconMenu)dataObjectAdapter.get(position);

            if (iconMenu != null) {
                if (getContext() != null){
                    iconMenu.setName(getContext().getString(
                            contentMetadata.favorite == null ? R.string.icon_menu_title_fav : R.string.icon_menu_title_fav_remove));
                }
                if (contentMetadata.favorite == null) {
                    iconMenu.setIcon(R.drawable.menu_fav);
                } else {
                    iconMenu.setIcon(R.drawable.menu_fav_remove);
                }
            }

            dataObjectAdapter.notifyChangedData();
        }
    }

    /**
     * Asks the server whether the content is a favorite and stores the answer in the metadata. A
     * null answer means it is not one, so the button offers "add".
     */
    protected void loadFavor() {
        if (content != null){

            content.isFavorite(new Favorite.LoaderOne() {
                @Override
                public void onLoad(Favorite object) {
                    if (getActivity() == null) return; // Выход, если еще не в сцене!
                    Log.i(TAG, "favorite: " + (object == null ? null : object.id));

                    if (contentMetadata != null) {
                        contentMetadata.favorite = object;
                        Log.i(TAG, "favorite:" + (contentMetadata.favorite == null));
                        showFav();
                        GlobalVar.GlobalVars().action(("hide_main_loader"), 0);
                    }
                }

                @Override
                public void onError(int error, Message message) {
                    GlobalVar.GlobalVars().error(message, 2);
                    GlobalVar.GlobalVars().action("hide_main_loader", 0);
                }
            });

        }
    }

    /**
     * Starts playback of metadata from the saved position, or from 0. It does nothing for null
     * metadata or when playAllow is false. The main loader is shown until the playback callback
     * arrives.
     */
    protected void playMetaData(Content.Metadata md, Content content){

        if (md == null) return;

        long position = md.history == null ? 0 : md.history.seconds;

        if (playAllow) {
            action("show_main_loader", 0);
            md.startPlayBack(position, (state) -> {
                action("hide_main_loader", 0);
                Log.i(TAG, "startPlayBack: " + String.valueOf(state));
                switch (state) {
                    case ok:
                        // On success the current category is cleared, the learning screen is
                        // started 10 ms later and the card stops handling keys.
                        Profiles.setCurrentCategory(null);
                        new Handler().postDelayed(LearningScreenDialog::start, 10);
                        active = false;
                        break;

                    case error:
                        if (getActivity() == null) break; // Выход, если еще не в сцене!

                        Metrics.page("playback_content_error", content.getId());
                        if (WinTools.CurrentActivity() != null) {

                            String msg = ChannelList.getLastErrorMessage() == null ? WinTools.getString(R.string.error_playback_url) : ChannelList.getLastErrorMessage();
                            BaseDialog.alert(content.name, msg, WinTools.getString(R.string.bt_close),  new BaseDialog.ConfirmAction() {
                                @Override
                                public void onAccept() {
                                    Metrics.back(metrics());
                                }

                                @Override
                                public void onCancel() {
                                    Metrics.back(metrics());
                                }
                            }
                            ).show();
                        }
                        GlobalVar.GlobalVars().error(new Message(new Message.Error(getString(R.string.not_found))), 4);
                        break;

                    case access:
                        // No-argument pay opens the dialog for the card content and, on cancel,
                        // returns focus to the main buttons.
                        pay();
                        break;

                    case age:
                        ParentControl.parentControlCheck(true, "content_password_dialog",
                                WinTools.getContext().getString(R.string.age_access),
                                WinTools.getContext().getString(R.string.pincode_access_content_description),
                                new ParentControlCallback() {
                                    @Override
                                    public void success() {
                                        AgeTime.setAccessTime();
                                        // After a correct PIN, playback is tried again with the
                                        // same metadata and content.
                                        playMetaData(md, content);
                                    }

                                    @Override
                                    public void cancel() {
                                    }
                                });

                        break;
                }

}, content, true);
}
}

    /**
     * Runs the action of a clicked main button; click_ events are only counted at state 1.
     */
    protected void clickMenu(IconMenu iconMenu){
        if (state == 1) {
            Metrics.event("click_" + iconMenu.metrics());
        }
        // cases are IconMenu.MenuType ordinals
        switch(IconMenu.MenuType.getValue(iconMenu.getId()).ordinal()){
            // Opens the trailer.
            case 5:
                trailer();
                break;
            // Both cases play the card's metadata unless the playback manager forbids playback.
            case 1:
            case 2:
                if (!PlaybackManagerFragment.noPlay) {
                    playMetaData(contentMetadata, content);
                }
                break;
            // Toggles the favorite.
            case 7:
                fav();
                break;

            // Opens the similar overlay.
            case 6:
                showSimilar();
                break;

            // Opens the pay dialog unless the playback manager forbids playback.
            case 8:
                if (!PlaybackManagerFragment.noPlay) {
                    pay();
                }
                break;

            // Any other button forces its panel to be rebuilt and moves focus right into it.
            default:
                selectButtons(iconMenu, true);
                Log.i(TAG, "focusRight");
                focusRight();
        }

    }

    /**
     * Selects the seasons button and moves right into the episodes 100 ms later. While that button
     * does not exist yet, it retries every 100 ms as long as metadata is missing or the content
     * has child contents. Once metadata exists and there are no children it stops silently.
     */
    protected void showEpisodes(){
        DataObjectAdapter dataObjectAdapter = (DataObjectAdapter)buttonsList.getAdapter();
        int selectButton = dataObjectAdapter.getPosition(IconMenu.MenuType.seasons.index());
        Log.i(TAG, "seasons position: "+ selectButton);
        if (selectButton >= 0) {
            mainIconMenu = (IconMenu) buttonsList.getAdapter().get(selectButton);
            buttonsList.getVerticalGridView().setSelectedPosition(selectButton);
            new Handler().postDelayed(this::focusRight, 100);
        } else {
            if (contentMetadata == null || (content.contents != null && content.contents.length > 0)){
                new Handler().postDelayed(this::showEpisodes, 100);
            }
        }
    }

    /**
     * Opens the similar overlay. On the first call it fetches the similar items, keeping the card
     * inactive during the fetch, and calls itself again when they arrive. After that it selects
     * the similar button, fades in the border and slides the container in. It does nothing when
     * similar items are disallowed or the card is inactive.
     */
    protected void showSimilar(){
        if (!allowSimilar || !active) return;
        if (content != null) {
            if (similar == null) {
                active = false;
                content.similar(new Content.Loader() {
                    @Override
                    public void onLoad(Content[] cl) {
                        similar = cl;
                        // Reactivated before the second call, which would otherwise return at its
                        // active check.
                        active = true;
                        showSimilar();
                    }

                    @Override
                    public void onError(int error, Message errorMessage) {
                        active = true;
                        GlobalVar.GlobalVars().error(errorMessage, 4);
                    }
                });
            } else {
                DataObjectAdapter dataObjectAdapter = (DataObjectAdapter)buttonsList.getAdapter();
                int position = dataObjectAdapter.getPosition(IconMenu.MenuType.same.index());
                Log.i(TAG, "position: "+ position);
                buttonsList.getVerticalGridView().setSelectedPosition(position);
                // The card goes inactive so dispatchKeyEvent passes keys to the similar fragment.
                active = false;
                menuBorder.setAlpha(0f);
                menuBorder.setVisibility(View.VISIBLE);
                menuBorder.animate().alpha(1f).setDuration(300).start();
                Metrics.page("similar", content.getId());
                // The child fragment is created once and reused on later openings, with the item
                // list it got at creation.
                if (similarFragment == null){
                    try {
                        similarFragment = new SimilarFragment();
                        similarFragment.setContents(similar);
                        getChildFragmentManager().beginTransaction()
                                .add(R.id.similar, similarFragment)
                                .commitAllowingStateLoss();
                    } catch (IllegalArgumentException e){
                        e.printStackTrace();
                    }

                }
                action("logo_state", 0);
                action("hide_preview_image", 0);
                // Shows the fragment's contents 400 ms later, after the 300 ms fade has finished.
                new Handler().postDelayed(()->{
                    if (similarFragment != null) {
                        similarFragment.show();
                    }
                },400);
                similarContainer.setAlpha(0f);
                similarContainer.setVisibility(View.VISIBLE);
                similarContainer.animate().alpha(1f).setDuration(300).translationY(0).start();
            }
        }
    }

    /**
     * Slides the overlay down by 720 scaled units over 300 ms, then hides it and returns focus to
     * the similar button. It does not set active; callers such as the hide_similar event do that.
     */
    protected void hideSimilar(){
        similarContainer.animate().alpha(0f).setDuration(300).translationY(GlobalVar.scaleVal(720)).start();

        new Handler().postDelayed(()->{
            similarContainer.setVisibility(View.GONE);
            // Evaluated once the container is GONE, so metrics() gives the card's page name again.
            if(!metrics().equals(Metrics.getCurrentPage())&& content != null) {
                Metrics.back(metrics(), content.getId());
            }

                    buttonsList.getVerticalGridView().requestFocus();

                    RecyclerView.ViewHolder viewHolder = buttonsList.getVerticalGridView().findViewHolderForItemId(IconMenu.MenuType.same.index());
                    menuBorder.setAlpha(0f);
                    if (viewHolder != null){
                        try {
                            viewHolder.itemView.requestFocus();
                        }catch (NullPointerException e){
                            e.printStackTrace();
                        }
                    }
            focusRow();
},300);
    }

    /**
     * Pay for the card itself; on cancel focus returns to the first main button.
     */
    protected void pay(){
        pay(content, true);
    }

    /**
     * Pay for one item, such as an episode; on cancel focus returns to the last clicked detail
     * item.
     */
    protected void pay(final Content content){
        pay(content, false);
    }

    /**
     * Opens the pay dialog while the detail list and main buttons are hidden, and restores both
     * when it closes. A cancel only returns focus. A purchase reloads the card metadata, rebuilds
     * the buttons and then plays with that refreshed card metadata and the paid content. Keys are
     * blocked for 50 ms as the dialog opens.
     */
    protected void pay(final Content paycontent, boolean showMenu){
        if (!ContentFragment.payAllow) return;
        WinTools.blockKeyEvents(true);
        new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 50);

        action("focus_show", 0);
        detailListFrame.setVisibility(View.GONE);
        mMainView.findViewById(R.id.buttonList).setVisibility(View.GONE);

        if (WinTools.getActivity() != null) {
            PayDialog dialog = new PayDialog(WinTools.getActivity());
            dialog.setContent(paycontent);
            dialog.setShowContent(true);
            dialog.setOnDismissListener(dialogInterface -> {
                if(!metrics().equals(Metrics.getCurrentPage())) {
                    Metrics.back(metrics(), paycontent.getId());
                }
                detailListFrame.setVisibility(View.VISIBLE);
                mMainView.findViewById(R.id.buttonList).setVisibility(View.VISIBLE);

                focusRow();
                restoreFocus();

                if (dialog.isCancel()){
                    mMainView.findViewById(R.id.buttonList).setVisibility(View.VISIBLE);
                    if (showMenu){
                        if (mMainView.findViewById(R.id.buttonList) != null) {
                            mMainView.findViewById(R.id.buttonList).requestFocus();
                        }
                        if (buttonsList != null) {
                            try {
                                RecyclerView.ViewHolder viewHolder = buttonsList.getVerticalGridView().findViewHolderForAdapterPosition(0);
                                if (viewHolder != null) {
                                    viewHolder.itemView.requestFocus();
                                }
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (moreViewHolder != null) {
                            moreViewHolder.view.requestFocus();
                        }
                    }
                } else {
                    updateMenuContent(() -> {
                        playMetaData(contentMetadata, paycontent);
                    });

                }
                // Both branches show the properties and the focus frame again.
                action("all_property_visible", 1);

                action("focus_show", 1);

            });
            dialog.show();
        }
    }


    /**
     * The play button comes from metadata that exists and is available; otherwise there is none
     * and show leaves it out.
     */
    protected IconMenu playIconMenu(){
        return (contentMetadata == null || !contentMetadata.isAvailable) ? null : contentMetadata.playButton();
    }

    /**
     * Rebuilds the main buttons.
     */
    public void show() {
        show(true);
    }

    /**
     * Rebuilds the main buttons in a fixed order: play, seasons, trailer, similar, favorite. All
     * but play need a current activity for their labels. Example: an available item with episodes,
     * no trailer, three similar items and a saved favorite gives [play, seasons, similar,
     * remove-favorite]. After 10 ms the first button is selected and the frame placed.
     */
    protected void show(boolean showSeparator) {
        IconMenu iconPlay = playIconMenu();
        iconMenus.clear();

        if (iconPlay != null) {
            iconMenus.add(iconPlay);
        }

        Activity act = WinTools.CurrentActivity();
        if (act != null) {
            if (content.hasEpisodes()) {
                iconMenus.add(new IconMenu(IconMenu.MenuType.seasons.index(), act.getString(R.string.icon_menu_seasons), R.drawable.menu_seasons));
            }

            if (content.haveTrailers()){
                iconMenus.add(new IconMenu(IconMenu.MenuType.trailer.index(), act.getString(R.string.icon_menu_title_trailer), R.drawable.menu_trailer_play));
            }

            if (similar != null && similar.length > 0) {
                iconMenus.add(new IconMenu(IconMenu.MenuType.same.index(), act.getString(R.string.icon_menu_title_some),  R.drawable.menu_some));
            }

            if (contentMetadata != null) {
                iconMenus.add(new IconMenu(IconMenu.MenuType.fav.index()
                        , act.getString(contentMetadata.favorite == null ? R.string.icon_menu_title_fav : R.string.icon_menu_title_fav_remove),
                        contentMetadata.favorite == null ? R.drawable.menu_fav : R.drawable.menu_fav_remove));
            }
        }


        DataObjectAdapter cardAdapter = (DataObjectAdapter) buttonsList.getAdapter();
        cardAdapter.setData(iconMenus.toArray(new IconMenu[0]));

        new Handler().postDelayed(()-> {
            buttonsList.getVerticalGridView().requestFocus();

            buttonsList.setSelectedPosition(0);
            focusRow();
        }, 10);
    }

    /**
     * Gives focus back to the card unless the similar overlay is visible, in which case it only
     * logs. Otherwise it reactivates the card, reports the return when the page differs, places
     * the frame and starts the retry chain.
     */
    @Override
    public void restoreFocus() {
        Log.i(TAG, "restoreFocus  key: " + key);
        if (similarContainer != null && similarContainer.getVisibility() == View.VISIBLE){
            Log.i(TAG, "restoreFocus  key: " + key);
        } else {
            active = true;

            if (!Metrics.getCurrentPage().equals(metrics())) {
                Metrics.back(metrics(), content.getId());
            }
            focusRow();
            restoreFocus(0);
        }
    }

    /**
     * Retries focus up to 101 times (ticks 0 to 100). At state 2 or 3 it focuses the detail list
     * and the last clicked item. At state 1 it selects the trailer button after a trailer and the
     * first button otherwise. A new attempt is posted only when the saved main button view refuses
     * focus.
     */
    protected void restoreFocus(final int tick){
                    try {
                        Log.i(TAG, "restoreFocus: "+ state + "  key: " + key);
                        if (tick > 100) return;

                            if (state > 1) {
                                if (moreList != null) {
                                    moreList.requireView().requestFocus();
                                    if (moreViewHolder != null){
                                        moreViewHolder.view.requestFocus();
                                    }
                                }

                            } else {
                                Log.i(TAG, "restoreFocus: "+ PlaybackObjectType.getPlaybackObjectType());
                                switch (PlaybackObjectType.getPlaybackObjectType()){

                                    case trailer:
                                        Log.i(TAG, "restoreFocus");
                                        if (buttonsList != null) {
                                            DataObjectAdapter dataObjectAdapter = (DataObjectAdapter)buttonsList.getAdapter();
                                            int selectButton = dataObjectAdapter.getPosition(IconMenu.MenuType.trailer.index());
                                            // Posted with no delay so it runs after the current
                                            // message, when the grid has handled pending changes.
                                            new Handler().postDelayed(() -> {
                                                try {
                                                    buttonsList.setSelectedPosition(selectButton);
                                                    if (currentItemViewHolder != null && !currentItemViewHolder.view.requestFocus()){
                                                            restoreFocus(tick + 1);
                                                        }
                                                } catch (NullPointerException e) {
                                                    e.printStackTrace();
                                                }
                                            }, 0);
                                        }
                                        break;



                                    default:
                                        Log.i(TAG, "restoreFocus");
                                        action("description_visible", 1);
                                        if (buttonsList != null) {
                                            new Handler().postDelayed(() -> {

                                                try {
                                                    if (buttonsList != null && buttonsList.getVerticalGridView() != null ) {
                                                        buttonsList.setSelectedPosition(0);
                                                        if (currentItemViewHolder != null && currentItemViewHolder.view != null &&  !currentItemViewHolder.view.requestFocus()){
                                                            restoreFocus(tick + 1);
                                                        }
                                                    }
                                                } catch (NullPointerException e) {
                                                    e.printStackTrace();
                                                }
                                            }, 0);
                                        }
                                }



                            }

                    } catch (IllegalStateException | NullPointerException e) {
                        e.printStackTrace();
                    }

    }

    /**
     * Moves the sub button focus frame. The offset grows by 53 per selected position, capped at
     * position 7. Example: position 3 gives 159 and a frame top of 420, and position 10 is capped
     * to 7, giving 371 and 632, all scaled. The frame moves only at state 2, but focus2 is always
     * shifted.
     */
    protected void focusSubBorder(){

        int pos = subButtonsList.getVerticalGridView().getSelectedPosition();

        int size = subButtonsList.getAdapter().size();

        int scrollPosition = pos < 7 ? pos  : 7;
        Log.i(TAG, "scroll: "+ scrollPosition + " pos: "+ pos + " size: "+ size);

        int scrollPos = scrollPosition*53;
        int selectPos = 261 + scrollPos;

        if (state == 2) {
            FocusPosition focusPosition = new FocusPosition(GlobalVar.scaleVal(78), GlobalVar.scaleVal(selectPos), GlobalVar.scaleVal(403), GlobalVar.scaleVal(49));
            action("focus_position_move", focusPosition.getId(), focusPosition);
        }

        focus2.setTranslationY(GlobalVar.scaleVal(scrollPos));

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Sent as soon as the fragment attaches, before its view exists.
        action("show_back", 1);
    }

    /**
     * Saved for the "return_playback" action on Back.
     */
    public void setSaveState(SaveState saveState) {
            this.saveState = saveState;
    }

    /**
     * Places the focus frame and the side elements for the current state; it does nothing while
     * inactive. At state 1 the frame follows the main button, 53 units per position from 432
     * (position 2 gives 538 scaled). At state 2 it follows the sub button, and at state 3 it sits
     * at a fixed spot over the detail list. The frame is shown again 100 ms later.
     */
    protected void focusRow(){
        if (!active) return;
        switch (state){
            case 1:
                if (focus2 != null) {
                    focus2.setVisibility(View.GONE);
                }
                if (buttonsList != null){
                    int scrollY = buttonsList.getVerticalGridView().getSelectedPosition()*53;
                    int selectPos = 432 + scrollY;
                    menuBorder.setTranslationY(GlobalVar.scaleVal(scrollY));
                    FocusPosition focusPosition = new FocusPosition(GlobalVar.scaleVal(78), GlobalVar.scaleVal(selectPos), GlobalVar.scaleVal(403), GlobalVar.scaleVal(49));
                    action("focus_position_move", focusPosition.getId(), focusPosition);
                }
                action("description_visible", 1);
                action("logo_state", 1);
                break;

            case 2:
                focus2.setVisibility(View.GONE);
                focusSubBorder();
                action("logo_state", 0);
                break;

            case 3:
                focus2.setVisibility(View.VISIBLE);
                FocusPosition focusPosition = new FocusPosition(GlobalVar.scaleVal(644), GlobalVar.scaleVal(25), GlobalVar.scaleVal(552), GlobalVar.scaleVal(146));
                // The constructor already places the frame at 644, so only the branch for other
                // menus changes it to 652.
                if (currentMenu.getId() == IconMenu.MenuType.seasons.index()){
                    focusPosition.left = GlobalVar.scaleVal(644);
                } else{
                    focusPosition.left = GlobalVar.scaleVal(652);
                }

                action("focus_position", focusPosition.getId(), focusPosition);
                action("description_visible_quick", 0);
                action("logo_state", 0);
                break;

        }

        new Handler().postDelayed(()->{
            action("focus_show", 1);
        }, 100);

    }

    /**
     * Handles D-pad up; true consumes the key, and false lets the default handling act. Nothing is
     * handled while the overlay is not GONE. At state 1 or 2 the selection moves up unless it is
     * already at the top.
     */
    protected boolean focusUP(){
        if (similarContainer != null && similarContainer.getVisibility() != View.GONE) return false;
        switch (state){
            case 1:
                if (buttonsList != null){
                    VerticalGridView g = buttonsList.getVerticalGridView();
                    if (g != null && g.getSelectedPosition() > 0){
                        g.setSelectedPosition(g.getSelectedPosition() - 1);
                        return true;
                    }
                }
                break;
            case 2:
                if (subButtonsList != null) {
                    Log.i(TAG, "CurrentSelectPosition: "+ subButtonsList.getVerticalGridView().getSelectedPosition());
                    if(subButtonsList.getVerticalGridView().getSelectedPosition() > 0){
                        subButtonsList.getVerticalGridView().setSelectedPosition(subButtonsList.getVerticalGridView().getSelectedPosition() - 1);
                        return true;
                    }

                }
                break;

            case 3:
                if (moreList != null){
                    Log.i(TAG, "CurrentSelectPosition: "+ moreList.getVerticalGridView().getSelectedPosition());
                    // Positions 0 and 1 consume the key without moving, so the spacer row at 0 is
                    // never selected.
                    if (moreList.getVerticalGridView().getSelectedPosition() <= 1){
                        return true;
                    }

                    long currentTimeMillis = System.currentTimeMillis();
                    long diff = currentTimeMillis - upTime;
                    Log.i(TAG, "diff:"+diff);

                    // Presses less than 10 ms after the last up or down move are swallowed.
                    if (diff < 10) return true;
                    upTime = currentTimeMillis;

                    int pos = moreList.getVerticalGridView().getSelectedPosition() - 1;
                    moreList.getVerticalGridView().setSelectedPositionSmooth(pos);
                    Log.i(TAG, "pos to:"+pos);
                    return true;

                }
                break;
        }
        return false;
    }

    /**
     * Time of the last up or down move in the detail list, shared by both handlers for the
     * throttle.
     */
    private long upTime = 0;

    /**
     * Handles D-pad down. At state 1 it only scrolls smoothly from position 1 and returns false,
     * so the default handling still moves the selection. State 2 is not handled.
     */
    protected boolean focusDown(){
        if (similarContainer != null && similarContainer.getVisibility() == View.VISIBLE) return false;
        switch (state){
            case 1:
                if (buttonsList != null){
                    VerticalGridView g = buttonsList.getVerticalGridView();
                    if (g != null){
                        if (g.getSelectedPosition() == 1){
                            g.smoothScrollToPosition(1);
                        }
                    }
                }
                break;

            case 3:
                if (moreList != null){
                    Log.i(TAG, "CurrentSelectPosition: "+ moreList.getVerticalGridView().getSelectedPosition() + " count: " + moreList.getAdapter().size());
                    long currentTimeMillis = System.currentTimeMillis();
                    long diff = currentTimeMillis - upTime;
                    Log.i(TAG, "diff:"+diff);
                    if (diff < 10) return true;
                    upTime = currentTimeMillis;

                    DataObjectAdapter dataObjectAdapter = (DataObjectAdapter)moreList.getAdapter();
                    // The last row stays put but the key is still consumed. Example: with 5 rows
                    // and position 4 selected, 5 is not below 5, so nothing moves.
                    int pos = moreList.getVerticalGridView().getSelectedPosition() + 1;
                    if (pos < dataObjectAdapter.size()) {
                        moreList.getVerticalGridView().setSelectedPositionSmooth(pos);
                        Log.i(TAG, "pos to:"+pos);
                    }
                    return true;
                }
                break;

        }

        return false;
    }

    /**
     * Jumps from the main buttons straight to the episode list at state 3, skipping state 2. It
     * fades the detail panel in and the menu out over 300 ms, then 400 ms later selects index 1,
     * the first episode after the spacer.
     */
    protected void seasons() {
        state = 3;
        Metrics.page(metrics(), content.getId());
        action("focus_show", 0);
        action("description_visible", 0);
        detail.setAlpha(0f);
        detail.animate().alpha(1f).translationX(0).setDuration(300).start();
        menuContainer.animate().alpha(0f).setDuration(300).start();

        new Handler().postDelayed(()->{
            try {
                VerticalGridView g = moreList.getVerticalGridView();
                if (g != null) {
                    g.setSelectedPosition(1);
                    g.requestFocus();
                }
                focusRow();
            } catch (NullPointerException e){
                e.printStackTrace();
            }
        }, 400);

    }

    /**
     * Handles D-pad right; it consumes the key when moving right is disallowed and passes it on
     * while the overlay is visible. At state 1 it opens the episodes (when the list is not empty)
     * or the similar overlay, depending on the main button, and always consumes the key. At state
     * 2 it enters the detail list when there are sub buttons. State 3 returns false.
     */
    protected boolean focusRight(){
        if (!allowMore) return true;
        if (similarContainer != null && similarContainer.getVisibility() == View.VISIBLE) return false;
        action("logo_state", 0);
        Log.i(TAG, "state: "+ state);
        switch (state){
            case 1:
                if (mainIconMenu != null) {
                    IconMenu.MenuType value = IconMenu.MenuType.getValue(mainIconMenu.getId());
                    Log.i(TAG, "menuType: "+value + "count: "+ moreList.getAdapter().size());
                    switch(value){
                        case seasons:
                            Metrics.event("click_seasons", content.getId());
                            if (moreList.getAdapter().size() > 0) {
                                seasons();
                            }
                            break;

                        case same:
                            showSimilar();
                            break;

                        default:
                            break;
                    }
                }
                return true;

            case 2:
                if (subButtonsList.getAdapter().size() > 0) {
                    state = 3;
                    // Runs after state becomes 3, so the page reported is the state 3 name.
                    Metrics.back(metrics(), content.getId());
                    moreList.getVerticalGridView().requestFocus();
                    focusRow();
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Handles D-pad left. At state 1 it returns false, and dispatchKeyEvent then sends coll_back
     * to close the card. At state 2 it returns to the main buttons and slides the detail panel out
     * by 160 scaled units, focusing the buttons when the animation ends. At state 3 it returns to
     * the sub buttons.
     */
    protected boolean focusLeft(){
        if (similarContainer != null && similarContainer.getVisibility() == View.VISIBLE) return false;
        switch (state){
            case 1:
                return false;

            case 2:
                state = 1;
                Metrics.back(metrics(), content.getId());
                action("logo_state", 1);
                focusRow();
                action("focus_show", 0);
                action("description_visible", 1);
                menuContainer.animate().alpha(1f).setDuration(300).start();
                detail.animate().alpha(0f).translationX(GlobalVar.scaleVal(160)).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        buttonsList.getVerticalGridView().requestFocus();
                        focusRow();
                    }
                });
                return true;

            case 3:
                subButtonsList.getVerticalGridView().requestFocus();
                state = 2;
                // The page is only reported again for the seasons panel.
                if ("seasons".equals(mainIconMenu.metrics())) {
                    Metrics.page(metrics(), content.getId());
                }
                focusRow();
                return true;

        }
        return true;
    }



    /**
     * Handles key presses only, while active and only when fromState is not none. After coll_back
     * sets fromState to none, every key goes to the superclass. While inactive with the overlay
     * visible, keys go to the similar fragment.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if(active) {
                Log.i(TAG, "keyCode: " + event.getKeyCode());
                if(fromState != FromState.none) {
                    Log.i(TAG, "keyCode: " + event.getKeyCode());
                    // Back closes the overlay first. At state 2 or 3 it is forced to state 2 and
                    // then moved left, so from the episode list one Back reaches the main buttons
                    // (3 to 2 to 1). At state 1 it sends coll_back after 200 ms, with keys blocked
                    // meanwhile, unless showMore is set while hiding is disallowed.
                    if (GlobalVar.isBack(event)) {
                        res = true;
                        if (similarContainer != null && similarContainer.getVisibility() == View.VISIBLE) {
                            new Handler().postDelayed(()->{
                                if (similarFragment != null){
                                    similarFragment.hide();
                                }
                            },10);
                            hideSimilar();
                            return true;
                        } else {
                            if (state > 1) {
                                state = 2;
                                focusLeft();
                            } else {
                                if (!(!allowHideCard && showMore) && active) {
                                    action("focus_show", 0);
                                    WinTools.blockKeyEvents(true);
                                    new Handler().postDelayed(() -> {
                                        action("coll_back", 0);
                                        WinTools.blockKeyEvents(false);
                                    }, 200);
                                }
                            }
                        }
                    }

                    // Back has no case here, so a handled Back keeps res true.
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            res = focusUP();
                            break;

                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            res = focusDown();
                            break;

                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            if (similarContainer != null && similarContainer.getVisibility() == View.VISIBLE) {
                                break;
                            }

                            // Left at state 1 is not handled by focusLeft, so the card sends
                            // coll_back; the key is consumed either way.
                            if (!focusLeft()){
                                action("coll_back", 0);
                            }

                            res = true;
                            break;

                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            res = focusRight();
                            break;
                    }
                }
            } else {
                if (similarContainer != null && similarContainer.getVisibility() == View.VISIBLE){
                    if (similarFragment != null){
                        res = similarFragment.dispatchKeyEvent(event);
                    }
                }
            }
        }

        // Unhandled keys fall through to the base fragment.
        return res || super.dispatchKeyEvent(event);
    }


    /**
     * Where the card was opened from; coll_back picks how to close by this value, and none turns
     * off key handling.
     */
    public enum FromState {
        none, home, playback, deeplink, more, epg
    }

    public void setFromState(FromState fromState) {
        this.fromState = fromState;
    }

    /**
     * home takes the default branch of coll_back.
     */
    protected FromState fromState = FromState.home;

    /**
     * Gates key handling, the main selection listener, focusRow, focusButtons, showSimilar and the
     * second half of onEvent.
     */
    protected boolean active = true;

    public boolean getActive(){
        return active;
    }


    /**
     * Starts at attempt 0.
     */
    @Override
    public void setActive(boolean active) {
        setActive(active, 0);
    }

    /**
     * While the overlay is visible it waits in 10 ms steps (at most 100) for the similar fragment
     * to exist, then gives that fragment focus, and in that case the field is not changed.
     * Otherwise it stores the flag. On activation it refreshes the metadata, focuses the detail
     * list, broadcasts the selected object after 10 ms and places the frame after 100 ms.
     */
    public void setActive(boolean active, int tick) {

        action("hide_preview_content", 0);
        if (similarContainer.getVisibility() == View.VISIBLE){
            if (similarFragment == null) {
                if(tick < 100) {
                    new Handler().postDelayed(() -> setActive(active, tick + 1),10);
                }
            }else {
                if (active) {
                    action("logo_state", 0);
                    Metrics.back(metrics(), content.getId());
                    similarFragment.restoreFocus();
                }
            }
        } else {

            if (active) {
                Metrics.back(metrics(), content.getId());
            }

            this.active = active;
            if (active) {
                updateContent();
                moreList.getVerticalGridView().requestFocus();
                new Handler().postDelayed(() -> {
                    action("select_object", content.getId(), content);
                    action("pre_select_object", content.getId(), content);
                    new Handler().postDelayed(() -> {
                        action("description_visible", 0);
                    }, 10);
                }, 10);
                new Handler().postDelayed(this::focusRow, 100);
            }

        }

    }

    /**
     * Reloads the metadata, rebuilds the buttons and then runs the callback. On error nothing
     * happens, so the callback never runs.
     */
    protected void updateMenuContent(Runnable runnable){
        if (content != null) {
            content.metadata(new Content.Metadata.Loader() {
                @Override
                public void onLoad(Content.Metadata data) {
                    contentMetadata = data;
                    show(false);
                    runnable.run();
                }

                @Override
                public void onError(int error, Message errorMessage) {

                }
            });
        }
    }

    /**
     * Restores focus first, then reloads the metadata and copies the fresh play button label into
     * the existing button. Only position 0 is redrawn, which matches show putting the play button
     * first.
     */
    public void updateContent(){
        if (content != null) {
            restoreFocus();
            content.metadata(new Content.Metadata.Loader() {
                @Override
                public void onLoad(Content.Metadata data) {
                    contentMetadata = data;
                    IconMenu iconMenu = playIconMenu();
                    if (iconMenu != null) {
                        if (buttonsList != null) {
                            DataObjectAdapter dataObjectAdapter = (DataObjectAdapter) buttonsList.getAdapter();

                            // The button is found by the play button's id, and its type is checked
                            // before the label is copied.
                            DataObject icd = (DataObject) dataObjectAdapter.get(dataObjectAdapter.getPosition(iconMenu.getId()));
                            if (icd instanceof IconMenu) {
                                IconMenu icm = (IconMenu) icd;
                                icm.name = iconMenu.name;
                                dataObjectAdapter.notifyItemRangeChanged(0, 1);
                            }
                        }
                    }
                }

                @Override
                public void onError(int error, Message errorMessage) {

                }
            });
        }
    }



    /**
     * Created on the first showSimilar and kept afterwards; being non-null does not mean the
     * overlay is visible.
     */
    SimilarFragment similarFragment;

    /**
     * Asks whether to leave a card opened from a deep link; cancelling the dialog gives focus back
     * to the card. Nothing happens when hiding is disallowed.
     */
    protected void hideDeeplink(){
        if (WinTools.getActivity() != null && ContentFragment.allowHideCard) {
            DeeplinkExitDialog dialog = new DeeplinkExitDialog(WinTools.getActivity());
            dialog.show();
            dialog.setOnCancelListener(dialogInterface -> restoreFocus());
        }
    }

    /**
     * Static switches shared by every card in the process: hiding the card, moving right, the
     * similar overlay, payment and playback.
     */
    public static boolean allowHideCard = true;
    public static boolean allowMore = true;
    public static boolean allowSimilar = true;
    public static boolean payAllow = true;
    public static boolean playAllow = true;

    /**
     * Held so hideSystem and onDetach can cancel the running load.
     */
    private ContentLoader contentLoader;

    /**
     * Events in the first switch run whatever active holds; the second switch only runs while the
     * card is active.
     */
    @Override
    protected void onEvent(String event, long time, Intent intent){
        super.onEvent(event, time, intent);
        switch (event){
            // Reactivates before hiding the overlay, because hideSimilar does not.
            case "hide_similar":
                if (content != null)
                action("pre_select_object", content.getId(), content);
                active = true;
                hideSimilar();
                break;

            case "show_similar":
                showSimilar();
                break;

            case "app_restart":
                if (content != null) {
                    if (!ScreenState.isFullScreen()) {

                        action("restore_select_object", content.getId(), content);
                        action("pre_select_object", content.getId(), content);
                    }
                }
                break;

            case "hide_playback":
                action("stop_play", 0);
                loadFavor();
                break;
            // Starts the retry loop that waits for the seasons button.
            case "show_episodes":
                showEpisodes();
                break;


        }
        if (!active) return;
        switch (event){
            case "hide_content_system":
                if (showMore) {
                    if (allowHideCard) {
                        hide();
                    } else {
                        restoreFocus();
                    }
                }
                break;

            case "full_screen":
                // Refreshes the metadata only when the event time is 0.
                if (time == 0){
                    updateContent();
                }
                break;

            // Closes the card according to where it came from. Every branch except deeplink then
            // sets fromState to none, which stops dispatchKeyEvent from handling further keys.
            // Nothing happens while the overlay is visible.
            case "coll_back":
                Log.i(TAG, "coll_back: "+fromState);
                if (similarContainer.getVisibility() == View.VISIBLE) {
                    break;
                }

                switch (fromState) {

                    case more:
                        active = false;
                        mMainView.animate().alpha(0f).setDuration(500).start();
                        hideSystem();
                        action("hide_more", 0);
                        break;

                    case playback:
                        active = false;
                        PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);
                        mMainView.animate().alpha(0f).setDuration(500).start();
                        action("hide_controls", 0);
                        action("return_playback", 0, saveState);
                        break;

                    case epg:
                        hideSystem();
                        action("return_epg", 0);
                        break;

                    case deeplink:
                        hideDeeplink();
                        // Returns before fromState is reset, so another Back shows the exit dialog
                        // again.
                        return;

                    case none:
                        mMainView.animate().alpha(0f).setDuration(500).start();
                        break;

                    default:
                        // Cards from home close unless showMore is set while hiding is disallowed;
                        // fromState is reset either way.
                        if (allowHideCard || !showMore) {
                            active = false;
                            hide();
                        }
                        break;
                }
                fromState = FromState.none;
        }
    }

    /**
     * Fades the card out, cancels a running load and hides the global error raised with code 2.
     */
    protected void hideSystem(){
        mMainView.animate().alpha(0f).setDuration(500).start();
        if (contentLoader != null) {
            contentLoader.cancel();
        }
        GlobalVar.GlobalVars().hideError(2);
        mMainView.animate().alpha(0f).setDuration(1000).start();
    }

    /**
     * Broadcasts hide_content after 500 ms, once the fade has had time to run.
     */
    protected void hide(){
        hideSystem();
        new Handler().postDelayed(()-> action("hide_content", 0), 500);
    }

    /**
     * Cancels the load so its results do not reach a detached fragment.
     */
    @Override
    public void onDetach() {
        if (contentLoader != null) {
            contentLoader.cancel();
        }
        super.onDetach();
    }
}
