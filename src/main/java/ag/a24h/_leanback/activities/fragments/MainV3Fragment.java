/*
 * Builds a TV home screen from one row set and keeps focus, selection and analytics in step with
 * it. loadData asks rowSets to load, and showData turns each returned row into a BaseRow subclass
 * by its template and content type, adding it both to mAdapter and to baseRowList. The item
 * listeners from setup record the selected row, item view holder and DataView in shared fields.
 * The focus, key, metrics and header-hiding methods all read those fields. Focus restoration
 * retries through Handler posts every 10 ms until those fields are filled, giving up once the
 * counter passes 100. onEvent handles broadcast actions that reload data or remove rows.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h._leanback.TimingManager;
import ag.a24h._leanback.activities.BaseActivity;
import ag.a24h._leanback.activities.home.StackItem;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmMoreDialog;
import ag.a24h._leanback.dialog.SettingsDialog;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h._leanback.presenters.rows.BrandedButtonRow;
import ag.a24h._leanback.presenters.rows.ButtonRow;
import ag.a24h._leanback.presenters.rows.ChannelRow;
import ag.a24h._leanback.presenters.rows.CollectionVerticalRow;
import ag.a24h._leanback.presenters.rows.ContentHorizontalRow;
import ag.a24h._leanback.presenters.rows.ContentVerticalRow;
import ag.a24h._leanback.presenters.rows.HistoryRow;
import ag.a24h._leanback.presenters.rows.PromoBackgroundRow;
import ag.a24h._leanback.presenters.rows.PromoWideRow;
import ag.a24h._leanback.presenters.selector.CardPresenterSelector;
import ag.a24h._leanback.presenters.selector.RowPresenterSelector;
import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.RowSets;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.Users;
import ag.a24h.api.models.StreamBase;
import ag.a24h.api.models.system.FocusPosition;
import ag.a24h.api.models.system.property.StartType;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.UsersChannel;
import ag.common.data.ArrayObjectAdapter;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.R;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Leanback rows fragment that also acts as a StackItem; setActive is a no-op, so activation is
 * driven only by focus and events.
 */
public class MainV3Fragment extends RowSetBaseFragment implements StackItem {
    private static final String TAG = MainV3Fragment.class.getSimpleName();

    /**
     * Sets the inherited pref prefix to "home_" before any lifecycle callback runs.
     */
    public MainV3Fragment(){
        pref = "home_";
    }

    /**
     * Time of the last accepted left or right press. Any non-down key event resets it to 0, which
     * makes the next press pass the throttle.
     */
    protected long idleTime = 0;
    /**
     * Key code of the last accepted horizontal press; the throttle only applies when the same key
     * repeats.
     */
    protected int prevKey = 0;
    protected VerticalGridView verticalGridView;
    protected ArrayObjectAdapter mAdapter;
    /**
     * Row last reported by the selection listener. It is read by focus, key, metrics and click
     * handling and stays null until the first selection.
     */
    protected BaseRow baseRow;
    /**
     * Item view holder from the latest selection; focusRow and restoreFocus(int) keep retrying
     * while it is null.
     */
    protected Presenter.ViewHolder currentItemViewHolder;
    /**
     * Selected item, or null when a selection carried no item; set again by a click just before
     * the object is started.
     */
    protected DataObjectAdapter.DataView dataView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The order matters: init runs first, the adapter must exist before loadData clears it and
     * attaches it, and setup then installs the click and selection listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = super.onCreateView(inflater, container, savedInstanceState);
        init();
        if (mMainView != null) {
            mMainView.setPadding(0,0,0,0);
        }

        verticalGridView = getVerticalGridView();
        verticalGridView.suppressLayout(false);
        verticalGridView.setSaveChildrenLimitNumber(10);
        if (verticalGridView!=null){
            // Dropping the item animator makes row inserts and data updates redraw at once instead
            // of animating.
            if (verticalGridView.getItemAnimator()!=null) {
                verticalGridView.setItemAnimator(null);
            }
        }

        // The adapter lives as long as the fragment instance and is only cleared when the view is
        // recreated, so rows from an earlier view are not kept before loadData appends new ones.
        if (mAdapter==null) {
            Log.i(TAG, "mAdapter create");
            mAdapter = new ArrayObjectAdapter(RowPresenterSelector.getRowPresenter());
        } else {
            mAdapter.clear();
        }
        // Keeps up to four off-screen row views ready for reuse while scrolling between rows.
        verticalGridView.setItemViewCacheSize(4);
        Log.i(TAG, "rowSet: "+ (rowSets==null?"X":rowSets.getId()));
        loadData();
        setup();

        // Starts each new view at the first row; the spacing below is then set to a scaled 0 so
        // rows touch.
        verticalGridView.setSelectedPosition(0);
        Log.i(TAG, "getVerticalSpacing:"+ verticalGridView.getVerticalSpacing());

        verticalGridView.setVerticalSpacing(GlobalVar.scaleVal(0));
        verticalGridView.setSaveChildrenLimitNumber(10);

        return mMainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Disables the animator again after the superclass has finished its own view setup.
        getVerticalGridView().setItemAnimator(null);
    }

    /**
     * Does nothing while the settings dialog is open or playback is full screen. Otherwise it
     * refreshes data rows, focuses the current row with restore of the selected object, and for
     * rows other than promo backgrounds reports a focus frame centred vertically on the row's top.
     * Example: top 300 and height 200 give a y of 300 - 100 = 200.
     */
    @Override
    public void restoreFocus(){
        if (SettingsDialog.IsShow()) {
            return;
        }
        if (ScreenState.isFullScreen()) {
            return;
        }
        super.restoreFocus();
        Log.i(TAG, "restoreFocus");
        updateRows();
        focusRow(0,true);
        if (baseRow!=null && !(baseRow instanceof PromoBackgroundRow)) {
            FocusPosition focusPosition = new FocusPosition(baseRow.getLeft(),baseRow.getTop()-baseRow.getHeight()/2,baseRow.getWidth(),baseRow.getHeight());
            action("focus_position",focusPosition.getId(), focusPosition);
        }
    }

    /**
     * n counts retries, so this stops after n passes 100, about a second at 10 ms per retry.
     * Profile row sets with an empty adapter are reloaded. Focus is only pulled when this
     * fragment's row set is the current one.
     */
    public void restoreFocus(int n){
        Log.i(TAG, "restoreFocus: "+n);
        if (n>100) {
            return;
        }
        if (baseRow!=null) {
            FocusPosition focusPosition = new FocusPosition(baseRow.getLeft(),baseRow.getTop()-baseRow.getHeight()/2,baseRow.getWidth(),baseRow.getHeight());
            action("focus_position",focusPosition.getId(), focusPosition);
        }
        Log.i(TAG, "size: "+ mAdapter.size());
        // A profile screen can come back with nothing in it (for example after its last row was
        // removed), so the load is repeated here.
        if (rowSets!=null && "profile".equals(rowSets.template)
                && mAdapter.size() == 0 )
        {
            loadData();
        }

        if (RowSets.getCurrentRowSet() != null
                && rowSets != null
                && rowSets.getId() == RowSets.getCurrentRowSet().getId())
        {
            if (verticalGridView!=null) {
                verticalGridView.requestFocus();
                Log.i(TAG, "restoreFocus:"+currentItemViewHolder+" dataView: "+dataView);
                focusRow();
                // The selection listener has not filled these yet, so the whole method runs again
                // 10 ms later with n+1.
                if (currentItemViewHolder == null
                        || dataView == null)
                {
                    new Handler().postDelayed(() -> {
                        restoreFocus(n+1);
                    }, 10);
                    return;
                }
            }
            // Posting delays select_object until after the focus request above has been handled.
            if (dataView!=null) {
                Handler h = new Handler();
                h.postDelayed(()->{
                    action("select_object",dataView.object.getId(), dataView.object);
                }, 10);
            }
        }
        updateRows();
    }

    /**
     * Stops playback first, then refreshes rows in place. Rows of type "favorite" always reload,
     * rows with channel content reload only if needed, every HistoryRow reloads, and a ChannelRow
     * reloads only for "recommended_channels". The need-update flag is read only for the log and
     * is then cleared.
     */
    protected void updateRows(){
        Log.i(TAG, "updateRows: "+StreamBase.getNeedUpdate());
        StreamBase.getNeedUpdate();
        StreamBase.setNeedUpdate(false);
        if (mAdapter!=null) {
            action("stop_play",0);
            for (Object object:mAdapter.all()) {
                if (object instanceof BaseRow) {
                    BaseRow baseRow = (BaseRow) object;
                    Log.i(TAG, "updateRows: "+baseRow.getRow().row_type);
                    if (baseRow.getRow().row_type.equals("favorite")) {
                        Log.i(TAG, "updateRows: updateData");
                        baseRow.updateData();
                    }
                    if ("channel".equals(baseRow.getRow().contentType)) {
                        Log.i(TAG, "updateRows: updateData");
                        baseRow.updateDataIfNeed();
                    }
                }
                // This check is separate from the BaseRow branch above and HistoryRow is itself a
                // BaseRow, so a history row whose row_type is "favorite" reloads twice.
                if (object instanceof HistoryRow) {
                    ((HistoryRow) object).updateData();
                } else if (object instanceof ChannelRow) {
                    ChannelRow baseRow = (ChannelRow) object;
                    if (baseRow.getRow()!=null && "recommended_channels".equals(baseRow.getRow().row_type)) {
                        baseRow.updateData();
                    }
                }
            }
        }
    }

    /**
     * hideTop receives the position before the smooth scroll back to the first row. This path
     * sends the DataView itself with select_object, while restoreFocus(int) sends dataView.object.
     */
    @Override
    public boolean focus() {
        if (verticalGridView!=null) {
            int position = verticalGridView.getSelectedPosition();
            hideTop(position);
            Log.i(TAG, "Focus");
            verticalGridView.setSelectedPositionSmooth(0);
            verticalGridView.requestFocus();
            focusRow();

            if (dataView!=null) {
                action("select_object",dataView.getId(), dataView);
            }
        }
        return super.focus();
    }

    /**
     * A true result consumes the key. It is consumed with no action on promo background rows and
     * when nothing is selected. On the first item it opens the menu through the global showMenu
     * action and is consumed. On any other item it returns false, so the superclass moves left.
     */
    protected boolean focusLeft() {
        boolean next = true;
        if (dataView!=null) {
            Log.i(TAG, "focusLeft: "+dataView.position);
            if (baseRow!=null && baseRow instanceof PromoBackgroundRow) {
                return next;
            }
            int position = getPosition();
            BaseActivity.setSelectLeft(dataView.position == 0);
            if (position == 0) {
                GlobalVar.GlobalVars().action("showMenu", 0);
            } else {
                next = false;
            }
        }
        return next;
    }
    /**
     * The row's horizontal grid selection overrides dataView.position when the grid exists,
     * because it reflects the scroll state. As a side effect it records whether the first column
     * is selected.
     */
    protected int getPosition(){
        int position = 0;
        if (dataView!=null) {
            position = dataView.position;
        }
        if (baseRow!=null && baseRow.getHorizontalGridView()!=null) {
            position = baseRow.getHorizontalGridView().getSelectedPosition();
            Log.i(TAG, "HorizontalGridView position:"+position);
        }
        BaseActivity.setSelectLeft(position == 0);
        return position;
    }

    /**
     * The right key is passed on by default. It is consumed only when the item after the selected
     * one has a negative id. Example: with dataView.position 3, item 4 is checked, and an id of -1
     * blocks the move. The local dataView shadows the field.
     */
    protected boolean focusRight() {
        boolean next = !true;
        if (dataView!=null) {
            int position = getPosition();
            BaseActivity.setSelectLeft(position == 0);
            if (baseRow!=null) {
                long pos = dataView.position+1;
                DataObjectAdapter.DataView dataView = (DataObjectAdapter.DataView) baseRow.getAdapter().get((int) pos);
                if (dataView != null && dataView.id<0) {
                    next = true;
                }
            }
        }
        return next;
    }

    /**
     * Up and down are always consumed, and the grid is scrolled one row by hand only when
     * TimingManager accepts the repeat rate. Left and right repeats of the same key within the
     * scroll time are swallowed. Example: with a 200 ms scroll time, a second right press at 150
     * ms is skipped and one at 250 ms is handled. The superclass sees the event only when next
     * stays false.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean next = !true;
        if (event.getAction()==KeyEvent.ACTION_DOWN) {

            Log.i(TAG, "keyCode: "+event.getKeyCode());
            switch (event.getKeyCode()){
                case KeyEvent.KEYCODE_DPAD_UP:
                    next = true;
                    if (TimingManager.scrollAccept(event)) {
                        int position = verticalGridView.getSelectedPosition();

                        // On the first row the up key is still consumed, so focus never leaves the
                        // grid upward.
                        if (position > 0) {
                            verticalGridView.smoothScrollToPosition(position-1);
                        }
                    } else {
                        Log.i(TAG, "skip");
                    }

                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    Log.i(TAG, "setWindowAlignmentOffset> "+verticalGridView.getWindowAlignmentOffset());
                    next = true;
                    if (TimingManager.scrollAccept(event)) {
                        int position = verticalGridView.getSelectedPosition();

                        // On the last row the down key is consumed without scrolling; both
                        // branches below scroll the same way.
                        if (position < mAdapter.size()-1) {
                            if (baseRow instanceof PromoWideRow) {
                                verticalGridView.smoothScrollToPosition(position+1);
                            } else {
                                verticalGridView.smoothScrollToPosition(position+1);
                            }
                        } else {
                            Log.i(TAG, "skip");
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (prevKey == event.getKeyCode()
                            && System.currentTimeMillis() - idleTime < TimingManager.getScrollTime()
                    ) {
                        next = true;
                        Log.i(TAG, "Skip");
                        break;
                    }
                    idleTime = System.currentTimeMillis();
                    prevKey = event.getKeyCode();
                    next = focusRight();
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // In full screen, left only asks playback to take focus; next stays false, so
                    // the superclass also gets the event.
                    if (ScreenState.isFullScreen()) {
                        action("focus_playback",0);
                        break;
                    }
                    if (prevKey == event.getKeyCode()
                            && System.currentTimeMillis() - idleTime < TimingManager.getScrollTime()
                    ) {
                        next = true;
                        Log.i(TAG, "Skip");
                        break;
                    }
                    idleTime = System.currentTimeMillis();
                    prevKey = event.getKeyCode();
                    next = focusLeft();
                    Log.i(TAG, "Left: "+next);
                    break;
                default:
                    break;
            }
        } else {
            // Key-up clears the timestamp, so the throttle only limits held-key auto-repeat and
            // never blocks separate presses.
            idleTime = 0;
        }
        return next || super.dispatchKeyEvent(event);
    }

    /**
     * Position for which hideTop last ran; -1 forces the next call to recompute, and focusRow
     * resets it to -1.
     */
    protected int currentSelectRow = -1;
    /**
     * Rows two or more above the selection get alpha 0. The row directly above also gets alpha 0
     * but with the multi flag. The selected row and those below get alpha 1. Example: position 3
     * hides rows 0 and 1, hides row 2 with multi, and shows rows 3 onward. Headers follow the
     * alpha. The scaled bottom padding of 700 is applied even when the grid has no adapter.
     */
    private void hideTop(int position) {
        if (currentSelectRow == position) {
            return;
        }
        currentSelectRow = position;
        Log.i(TAG, "hideTop:"+position+" size: "+baseRowList.size()+ " verticalGridView:"+verticalGridView);
        if (verticalGridView!=null) {
            if (verticalGridView.getAdapter()!=null) {
                // baseRowList is indexed by grid position here, so it must keep the same order as
                // mAdapter.
                for (int i = 0; i < baseRowList.size(); i++) {
                    BaseRow row = baseRowList.get(i);
                    float alpha = 1f;
                    boolean multi = false;
                    if (i < position - 1) {
                        alpha = 0f;
                        multi = false;
                    } else if (i >= position) {
                        alpha = 1f;
                        multi = false;
                    } else {
                        alpha = 0f;
                        multi = true;
                    }
                    row.setAlpha(alpha, multi);
                    // Only laid-out rows have view holders; rows off screen keep their alpha
                    // change but their headers are left untouched.
                    RecyclerView.ViewHolder viewHolder = verticalGridView.findViewHolderForLayoutPosition(i);
                    if (viewHolder!=null) {
                        View view = viewHolder.itemView.findViewById(R.id.row_header);
                        if (view!=null) {
                            boolean visible = alpha!=0f;
                            view.setVisibility(visible?View.VISIBLE :View.GONE);
                        }
                    }
                }
            }
            verticalGridView.setPadding(0,0,0,GlobalVar.scaleVal(700));
        }
    }

    /**
     * Shows the header of the selected row and every row below it and hides headers above; rows
     * with no laid-out view or no header view are skipped.
     */
    protected void showHeader(){
        if (getVerticalGridView()!=null && getVerticalGridView().getAdapter()!=null) {
            Log.i(TAG, "showHeader: "+getVerticalGridView().getAdapter().getItemCount());
            for (int i = 0; i< getVerticalGridView().getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder viewHolder = getVerticalGridView().findViewHolderForLayoutPosition(i);
                if (viewHolder==null) {
                    continue;
                }
                View header =  viewHolder.itemView.findViewById(R.id.row_header);
                if (header==null) {
                    Log.i(TAG, "showHeader: "+i+" header: "+null);
                    continue;
                }
                boolean visible = i>=getVerticalGridView().getSelectedPosition();
                Log.i(TAG, "showHeader: "+i+" visible:"+visible);
                header.setVisibility(visible? View.VISIBLE :View.GONE);
            }
        }
    }

    @Override
    public void setActive(boolean active) {}

    /**
     * For a profile row set, a favourite channel whose startAccess(0) is StartType.access is not
     * started. Instead a dialog offers pay, delete and cancel. Pay sends start_object. Delete
     * removes the favourite, refreshes the row and reloads user channels. Other objects get the
     * current category set and WillPlay raised before start_object. rowSets must not be null here.
     */
    protected void startObject(DataObjectAdapter.DataView dataView){
        if ("profile".equals(rowSets.template)
                && dataView.object instanceof ChannelList)
        {
            final ChannelList channels = (ChannelList)dataView.object;
            StartType startType = channels.startAccess(0);
            if (channels.isFav() && StartType.access == startType){
                // The previous page name is captured before switching the metrics page, so the
                // delete and cancel paths can return to it; the pay path does not call
                // Metrics.back.
                String page = Metrics.getCurrentPage();
                Metrics.page("fav_channel_denied", channels .getId());
                ConfirmMoreDialog dialog = BaseDialog.confirm(
                        WinTools.getString(ag.a24h.R.string.payment_channel_access_title),
                        WinTools.getString(ag.a24h.R.string.payment_channel_access_description),
                        WinTools.getString(ag.a24h.R.string.payment_channel_access_pay),
                        WinTools.getString(ag.a24h.R.string.payment_channel_access_delete),
                        WinTools.getString(ag.a24h.R.string.bt_cancel),
                        new BaseDialog.ConfirmMoreAction() {
                            @Override
                            public void onAccept() {
                                Metrics.event("start_pay",channels.getId());
                                action("start_object",dataView.getId(),dataView );
                            }

                            @Override
                            public void onMore() {
                                // Without a favourite record nothing is deleted, but the metrics
                                // page is still restored.
                                if (channels.getFavorite()!=null) {
                                    Metrics.event("delete_fav",channels .getId());
                                    Users.favoritesDelete(channels.getFavorite().id, new UsersChannel.LoaderOne() {
                                        @Override
                                        public void onLoad(UsersChannel userChannel) {
                                            super.onLoad(userChannel);
                                            // baseRow is read when the callback runs, so it refers
                                            // to whichever row is selected then.
                                            if (baseRow!=null) {
                                                baseRow.updateData();
                                            }
                                            UsersChannel.load(true, new UsersChannel.Loader(){
                                                @Override
                                                public void onLoad(UsersChannel[] channels) {
                                                    super.onLoad(channels);
                                                }
                                                @Override
                                                public void onError(int error, Message errorResult) {
                                                    super.onError(error, errorResult);
                                                    // Errors from both the reload and the delete go to
                                                    // the global error handler with the same 2 argument.
                                                    GlobalVar.GlobalVars().error(errorResult, 2);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(int error, Message errorResult) {
                                            GlobalVar.GlobalVars().error(errorResult, 2);
                                        }
                                    });
                                }
                                // This runs as soon as the delete request is issued, not after it
                                // completes.
                                Metrics.back(page);
                            }

                            @Override
                            public void onCancel() {
                                Metrics.back(page);
                            }
                        });
                dialog.show();
                // The title is looked up and recoloured after show(), and the method returns
                // without starting playback.
                TextView title = dialog.findViewById(ag.a24h.R.id.title);
                title.setTextColor(dialog.getContext().getResources().getColor(ag.a24h.R.color.error));
                return;
            }
        }
        // Only channels opened from a profile row set play within the favourites category;
        // everything else clears the category.
        if ("profile".equals(rowSets.template)
                && dataView.object instanceof ChannelList) {
            Profiles.setCurrentCategory(CategoryList.getCategoryFavor());
        } else {
            Profiles.setCurrentCategory(null);
        }

        WillPlay.set(true);
        action("start_object",dataView.getId(),dataView );
    }

    /**
     * Installs the two listeners that fill baseRow, currentItemViewHolder and dataView, the fields
     * the rest of the fragment relies on.
     */
    protected void setup() {
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item != null) {
                // dataView is replaced with the clicked item before startObject, so the start and
                // the click metric both use it and not the previous selection.
                dataView = (DataObjectAdapter.DataView)item;
                startObject(dataView);

                if (itemViewHolder.view!=null) {
                    // When the row has no RowSetsDetail row, the metric uses type "channels" and
                    // the BaseRow's own id.
                    String type = baseRow.getRow() == null ? "channels" : baseRow.getRow().contentType;
                    long id = baseRow.getRow() == null ? baseRow.getId() : baseRow.getRow().getId();
                    metrics(
                        "click",
                        getVerticalGridView().getSelectedPosition(),
                        ((DataObjectAdapter.DataView)item).position,
                        type,
                        id,
                        dataView.object
                    );
                }
            } else {
                Log.i(TAG, ">>> skip");
            }
        });
        // Headers are refreshed 100 ms later, after the grid settles. For a BaseRow, the row is
        // made opaque and the grid's window alignment is taken from the row, offset by its top
        // plus a scaled 8. focusRow(0, false) repositions focus without resending
        // restore_select_object.
        setOnItemViewSelectedListener((Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) -> {
            Handler h = new Handler();
            h.postDelayed(()->{
                showHeader();
            }, 100);
            if (item!=null && getVerticalGridView()!=null) {
                int position = getVerticalGridView().getSelectedPosition();
                hideTop(position);
            }
            currentItemViewHolder = itemViewHolder;
            if (row instanceof BaseRow) {
                baseRow = (BaseRow) row;
                Log.i(TAG, "baseRow: "+String.valueOf(baseRow.getClass()));
                baseRow.setAlpha(1, false);
                verticalGridView.setWindowAlignment(baseRow.getWindowAlign());
                verticalGridView.setWindowAlignmentOffsetPercent(baseRow.getPercent());
                verticalGridView.setWindowAlignmentOffset(baseRow.getTop()+GlobalVar.scaleVal(8));
                focusRow(0, false);
                focusShow();
            }
            // Cleared first, so a selection without an item leaves dataView null rather than
            // pointing at the old item.
            dataView = null;
            if (item != null) {
                DataObjectAdapter.DataView dataView = (DataObjectAdapter.DataView) item;
                this.dataView = dataView;
                // Records the vertical row index on the DataView itself.
                this.dataView.row = getVerticalGridView().getSelectedPosition();

                Log.i(TAG, "updateHighlight dataView.position:"+dataView.position+ " row: "+this.dataView.row);
                grayCell(dataView);
                // select_left and the focus metric are only sent when the item view really holds
                // focus, so selection changes made in code stay silent. select_left carries 1 for
                // the first item and 0 otherwise.
                if (itemViewHolder.view.isFocused()) {
                    BaseActivity.setSelectLeft(((DataObjectAdapter.DataView) item).position == 0);
                    action("select_left",((DataObjectAdapter.DataView) item).position == 0?1:0);
                }
                // Items whose runtime class name is exactly "DataObject" push the selection up one
                // position instead of being reported.
                if ( dataView!=null && "DataObject".equals(dataView.object.getClass().getName())) {
                    setSelectedPosition( getSelectedPosition() - 1);
                } else {
                    if (dataView!=null) {
                        try {
                            if (itemViewHolder.view.isFocused()){
                                String type = baseRow.getRow() == null ? "channels" : baseRow.getRow().contentType;
                                long id = baseRow.getRow() == null?baseRow.getId():baseRow.getRow().getId();

                                metrics("focus",
                                        getVerticalGridView().getSelectedPosition(),
                                        dataView.position,
                                        type,
                                        id,
                                        dataView.object);
                            }
                            action("pre_select_object",dataView.object.getId(), dataView.object);

                        }catch (NullPointerException e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }
    /**
     * Relies on baseRow having been set by the selection listener before any DataView is passed
     * in.
     */
    protected void grayCell(DataObjectAdapter.DataView dataView){
        Log.i(TAG, "updateHighlight dataView.position:"+dataView.position+ " row: "+dataView.row+ " baseRow: "+baseRow.getId());
        baseRow.updateHighlight(dataView.position);
    }

    public void focusRow( ){
        focusRow(0, true);
    }

    /**
     * Promo background rows only send focus_show 0. Other rows first report their focus frame,
     * centred the same way as in restoreFocus, and then send focus_show 1.
     */
    public void focusShow(){
        if (baseRow instanceof PromoBackgroundRow) {
            action("focus_show",0);
        } else {
            FocusPosition focusPosition = new FocusPosition(baseRow.getLeft(),baseRow.getTop()-baseRow.getHeight()/2,baseRow.getWidth(),baseRow.getHeight());
            action("focus_position",focusPosition.getId(), focusPosition);
            action("focus_show",1);
        }
    }
    /**
     * Retries every 10 ms until both baseRow and currentItemViewHolder exist, stopping once n
     * passes 100. For promo background rows, after 100 ms the More button gets focus if its
     * hiriimage tag is true, otherwise Play does. Other rows get the grid focused after 50 ms,
     * with currentSelectRow reset so the next hideTop recomputes.
     */
    public void focusRow(int n, boolean restoreSelect) {
        Log.i(TAG, "focusRow: "+baseRow+" currentItemViewHolder: "+currentItemViewHolder+" n: "+n);
        if (n>100) return;
        if (baseRow!=null && currentItemViewHolder!=null) {
            if (baseRow instanceof PromoBackgroundRow) {
                if (currentItemViewHolder.view.findViewById(ag.a24h.R.id.btnMore)!=null) {
                    Log.i(TAG, "More: "+currentItemViewHolder.view.findViewById(ag.a24h.R.id.btnMore).getTag(ag.a24h.R.id.hiriimage));
                    new Handler().postDelayed(() -> {
                        if (currentItemViewHolder == null || currentItemViewHolder.view==null) {
                            return;
                        }
                        View view = currentItemViewHolder.view.findViewById(ag.a24h.R.id.btnMore);
                        if (view!=null
                                && view.getTag(ag.a24h.R.id.hiriimage)!=null
                                && (boolean)view.getTag(ag.a24h.R.id.hiriimage))
                        {
                            view.requestFocus();
                            Log.i(TAG, "focus ok");
                        } else {
                            View playButton = currentItemViewHolder.view.findViewById(ag.a24h.R.id.btnPlay);
                            // Focus is requested only when Play is not already focused, and the
                            // log line runs only when that request fails.
                            if (playButton!=null
                                    && !playButton.isFocused()
                                    && !playButton.requestFocus())
                            {
                                Log.i(TAG, "focus");
                            }
                        }
                    }, 100);
                }
                action("focus_show",0);
            } else {
                focusShow();
            }

            // Keeps the activity's first-column flag in step with the restored item.
            if (dataView!=null) {
                BaseActivity.setSelectLeft(dataView.position == 0);
            }
            if (verticalGridView!=null) {
                new Handler().postDelayed(() -> {
                    Log.i(TAG, "focus: verticalGridView");
                    if (baseRow instanceof PromoBackgroundRow) {
                        if (mMainView.findViewById(ag.a24h.R.id.btnMore)!=null) {
                            View view = mMainView.findViewById(ag.a24h.R.id.btnMore);
                            Log.i(TAG, ">>More: "+(view==null?"":view.getTag(ag.a24h.R.id.hiriimage)));
                        }else {
                            Log.i(TAG, "focus: verticalGridView - empty");
                        }
                        if (restoreSelect && dataView!=null) {
                            action("restore_select_object", dataView.object.getId(), dataView.object);
                        }
                    } else {
                        Log.i(TAG, "verticalGridView.requestFocus");
                        verticalGridView.requestFocus();
                        currentSelectRow = -1;
                        if (currentItemViewHolder!=null) {
                            Log.i(TAG, "currentItemViewHolder");
                        }
                        if (dataView!=null && restoreSelect) {
                            action("restore_select_object", dataView.object.getId(), dataView.object);
                        }
                    }
                }, 50);
                // Runs at once with the current position, before the delayed block above resets
                // currentSelectRow.
                hideTop(verticalGridView.getSelectedPosition());
            }
        } else {
            new Handler().postDelayed(() -> focusRow(n+1, restoreSelect), 10);
        }
    }

    private void  showEmpty() {
        action("show_empty_fav",0);
    }

    /**
     * Holds the BaseRow entries of mAdapter in the same order. showData appends to it, loadData
     * clears it, and remove_row takes entries out.
     */
    protected final ArrayList<BaseRow> baseRowList = new ArrayList<>();
    /**
     * Returns with nothing changed when detached or without a row set. Otherwise both lists are
     * cleared, a loader is shown and the adapter is attached at once, while rows arrive later
     * through the callback. A profile row set with no rows, or whose rows are all flagged isEmpty,
     * triggers the empty-favourites view. The loader is hidden on both success and error.
     */
    protected void loadData(){
        if (getActivity() ==null) return;
        if (rowSets==null) {
            return;
        }
        Log.i(TAG, "template: "+rowSets.template);
        Log.i(TAG, "MainView: "+String.valueOf(mMainView.getClass()));
        action("show_main_loader",0);
        baseRowList.clear();
        mAdapter.clear();

        rowSets.load(new RowSetsDetail.Loader(){
            @Override
            public void onLoad(RowSetsDetail rowSets) {
                showData(rowSets);
                if ("profile".equals(rowSets.template)) {
                    if (rowSets.rows == null || rowSets.rows.length == 0) {
                        showEmpty();
                    } else {
                        boolean empty = true;
                        for (RowSetsDetail.Row row : rowSets.rows) {
                            if (!row.isEmpty) {
                                empty = false;
                                break;
                            }
                        }
                        if (empty) {
                            showEmpty();
                        }
                    }
                }
                action("hide_main_loader",0);
            }
            @Override
            public void onError(int error, Message errorResult) {
                GlobalVar.GlobalVars().error(errorResult, 2);
                action("hide_main_loader",0);
            }
        });
        setAdapter(mAdapter);
    }

    /**
     * Builds one BaseRow per source row, but only when the template's expected content type
     * matches; otherwise the row is dropped. num counts only built rows, so indexes stay
     * contiguous. Example: promo-bg/promotion, button/content, channel/channel give a
     * PromoBackgroundRow with index 0 and a ChannelRow with index 1. load_complete is sent even
     * when no row is built.
     */
    private void showData(RowSetsDetail rowSetsDetail) {
        int num=0;
        final ArrayList<BaseRow> list = new ArrayList<>();
        if (rowSetsDetail != null && rowSetsDetail.rows!=null){
            for (RowSetsDetail.Row row : rowSetsDetail.rows) {
                DataObjectAdapter dataObjectAdapter = new DataObjectAdapter(CardPresenterSelector.getPresenter());
                String title = row.title;
                // Promo background, promo wide, branded button and vertical collection rows get a
                // header with a null title.
                if (row.template.equals("promo-bg")) {
                    title = null;
                }

                if (row.template.equals("promo-wide")) {
                    title = null;
                }
                if (row.template.equals("branded_button")) {
                    title = null;
                }
                if (row.template.equals("collection-v")) {
                    title = null;
                }
                HeaderItem header = new HeaderItem(row.getId(), title);
                BaseRow r = null;

                switch (row.template) {
                    case "button":
                        if (row.contentType.equals("promotion")) {
                            r =  new ButtonRow(header, dataObjectAdapter, row, num++);
                        }
                        break;
                    case "branded_button":
                        if (row.contentType.equals("promotion")) {
                            r =  new BrandedButtonRow(header, dataObjectAdapter, row, num++);
                        }
                        break;
                    case "history":
                    case "history-h":
                        if (row.contentType.equals("history")) {
                            r =  new HistoryRow(header, dataObjectAdapter, row, num++);
                        }
                        break;
                    case "channel":
                        if (row.contentType.equals("channel")) {
                            r =  new ChannelRow(header, dataObjectAdapter, row, num++);
                        }
                        break;
                    case "content-v":
                    case "favorite-v":
                          if (row.contentType.equals("content")) {
                              r =  new ContentVerticalRow(header, dataObjectAdapter, row, num++);
                          }
                          break;
                    case "content-h":
                    case "favorite-h":
                        if (row.contentType.equals("content")) {
                            r =  new ContentHorizontalRow(header, dataObjectAdapter, row, num++);
                        }
                        break;
                    case "promo-wide":
                        if (row.contentType.equals("promotion")) {
                            r =  new PromoWideRow(header, dataObjectAdapter, row, num++);
                        }
                        break;
                    case "promo-bg":
                        if (row.contentType.equals("promotion")) {
                            r =  new PromoBackgroundRow(header, dataObjectAdapter, row, num++);
                        }
                        break;
                    case "collection-v":
                        if (row.contentType.equals("promotion")) {
                            r =  new CollectionVerticalRow(header, dataObjectAdapter, row, num++);
                        }
                        break;
                    default:
                        break;
                }
                if (r!=null) {
                    list.add(r);
                    baseRowList.add(r);
                }
            }
        }

        // The rows are inserted at index 0, which matches baseRowList's order only because
        // loadData cleared the adapter first.
        mAdapter.addAll(0, Arrays.asList(list.toArray()));
        action("load_complete", 0);
    }

    /**
     * Only promo background rows with a selected item are measured. id 1, the select_left value
     * for the first item, logs "focus" and any other value logs "focusopen".
     */
    protected void checkMetrics(long id){
        if ( (baseRow instanceof PromoBackgroundRow)
                && dataView!=null
                && getVerticalGridView()!=null) {
            String type = baseRow.getRow() == null ? "channels" : baseRow.getRow().contentType;
            long id_row = baseRow.getRow() == null ? baseRow.getId() : baseRow.getRow().getId();
            if (id == 1) {
                metrics("focus",
                        getVerticalGridView().getSelectedPosition(),
                        dataView.position,
                        type,
                        id_row,
                        dataView.object);
            } else {
                metrics("focusopen",
                        getVerticalGridView().getSelectedPosition(),
                        dataView.position,
                        type,
                        id_row,
                        dataView.object);
            }
        }
    }

    /**
     * The superclass handles every event first; the cases below only add this fragment's
     * reactions.
     */
    @Override
    protected void onEvent(String action, long id, Intent data) {
        super.onEvent(action, id, data);
        switch (action) {
            case "select_left":
                checkMetrics(id);
                break;
            case "show_data":
                showData((DataObjectAdapter.DataView) data.getSerializableExtra("obj"));
                break;
            // Focus is hidden at once, and restoreFocus runs 50 ms later to bring it back.
            case "focus_show_page":
                new Handler().postDelayed(() -> {
                    restoreFocus();
                }, 50);
                action("focus_show",0);
                break;
            case "reload_data":
                loadData();
                break;
            case "restore_select_object":
                if (   baseRow!=null
                        && dataView!=null
                        && getVerticalGridView()!=null) {
                    String type = baseRow.getRow() == null ? "channels" : baseRow.getRow().contentType;
                    long id_row = baseRow.getRow() == null ? baseRow.getId() : baseRow.getRow().getId();
                    metrics("focus",
                            getVerticalGridView().getSelectedPosition(),
                            dataView.position,
                            type,
                            id_row,
                            dataView.object);
                }
                break;
            // baseRowList is only touched when the adapter really removed a row. Once no BaseRow
            // is left, the row set is reloaded and the preview is hidden.
            case "remove_row":
                boolean changed = mAdapter.removeId(id);
                if (changed) {
                    BaseRow target = null;
                    for (BaseRow row:baseRowList) {
                        if (row.getId() == id) {
                            target = row;
                            break;
                        }
                    }
                    if (target!=null) {
                        baseRowList.remove(target);
                    }
                    if (baseRowList.size() == 0) {
                        loadData();
                        action("hide_preview_content",0);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The view may not exist yet when attached; focusRow keeps retrying through its own counter
     * until the selection fields are filled or it gives up.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        focusRow();
    }

    @Override
    public void onDetach() {
        // Focus is hidden before detaching, so no focus frame from this fragment remains on
        // screen.
        action("focus_show",0);
        super.onDetach();
    }
}
