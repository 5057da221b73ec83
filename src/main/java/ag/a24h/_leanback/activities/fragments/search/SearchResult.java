/*
 * Shows search results as rows in a vertical grid and reports focus and click activity. search()
 * starts a load once the text is long enough. loadData cancels any pending request and asks the
 * row set for matching rows. showData turns each channel, content-h or content-v row into a row
 * object and adds a single-card placeholder row at the end. The selection listeners keep
 * currentViewHolder, dataView and baseRow pointing at the current card, and key handling,
 * focus-frame broadcasts, highlighting and row fading all read that shared state. Other screens
 * are told what happened through action() events such as keyboardFocus, showMenu and start_object.
 */
package ag.a24h._leanback.activities.fragments.search;

import ag.a24h._leanback.TimingManager;
import ag.a24h._leanback.activities.BaseActivity;
import ag.a24h._leanback.activities.fragments.RowSetBaseFragment;
import ag.a24h._leanback.dialog.BaseMainDialog;
import ag.a24h._leanback.presenters.rows.ChannelSearchRow;
import ag.a24h._leanback.presenters.rows.ContentSearchHorizontalRow;
import ag.a24h._leanback.presenters.rows.ContentSearchVerticalRow;
import ag.a24h._leanback.presenters.selector.CardPresenterSelector;
import ag.a24h._leanback.presenters.selector.RowPresenterSelector;
import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.RowSets;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.Search;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.system.FocusPosition;
import ag.a24h.api.platform.Configuration;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.ArrayObjectAdapter;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.data.DataSource;
import ag.common.tools.GlobalVar;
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

import androidx.leanback.R;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class SearchResult extends RowSetBaseFragment {
    private static final String TAG = "SearchResult";

    /**
     * Last grid position handed to hideTop. The -1 start value makes the first call always run.
     */
    protected  int currentSelectRow = -1;
    /**
     * View holder, card and row of the latest selection. They are null until something is selected
     * and are read by focus(), the left/right handlers, grayCell and metrics.
     */
    protected  Presenter.ViewHolder currentViewHolder;
    protected  BaseRow baseRow;
    protected  DataObjectAdapter.DataView dataView;
    public String searchText;

    /**
     * Result rows in the same order as the grid, without the placeholder, so a list index in
     * hideTop matches a grid position.
     */
    protected  final ArrayList<BaseRow> baseRowList = new ArrayList<>();
    /**
     * Pending search request. It is cancelled when a new search starts or the fragment detaches.
     */
    private DataSource.dataClient dataClient;

    /**
     * Created once and cleared, not replaced, when the view is created again.
     */
    private ArrayObjectAdapter mAdapter;
    protected RowSets rowSets;
    private VerticalGridView verticalGridView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setRowSets(RowSets rowSets){
        this.rowSets = rowSets;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mMainView = super.onCreateView(inflater, container, savedInstanceState);
        init();
        if(mMainView != null)
            mMainView.setPadding(0,0,0,0);
        verticalGridView = getVerticalGridView();

        if (mAdapter == null) {
            Log.i(TAG, "mAdapter create");
            mAdapter = new ArrayObjectAdapter(RowPresenterSelector.getRowPresenter());
        }else
            mAdapter.clear();

        Log.i(TAG, "rowSet: " + (rowSets == null ? "X" : rowSets.getId()));
        // The click and selection listeners are attached again each time the view is created.
        setup() ;
        return mMainView;
    }


    @Override
    public boolean focus() {
        // More than one entry means at least one result row plus the placeholder. In that case
        // focus goes to the last selected card, or to the first row if nothing was selected.
        // Otherwise there are no results, and focus is handed to the keyboard after 50 ms.
        if(mAdapter != null && mAdapter.size() > 1){
            if(verticalGridView != null) {
                if(currentViewHolder != null) {
                    focusRow();
                    currentViewHolder.view.requestFocus();
                }else {
                    verticalGridView.requestFocus();
                    verticalGridView.setSelectedPosition(0);
                    focusRow();
                }
                // After focusing, the current selection is announced again so that listeners
                // showing the focused object follow it.
                action("focus_show", 1L);
                if(dataView != null) {
                    action("select_object", dataView.object.getId(), dataView.object);
                }
            }
        }else{
            new Handler().postDelayed(() -> action("keyboardFocus", 0L), 50);
        }

        return super.focus();
    }

    @Override
    public View getMainView() {
        return mMainView;
    }

    /**
     * Empties the grid adapter and baseRowList together so they stay in step; the placeholder row
     * is removed too.
     */
    public void clear() {
        if(mAdapter != null)
            mAdapter.clear();
        baseRowList.clear();
    }

    public void search(String text){
        searchText = text;
        Log.i(TAG, "search:" +  text);
        // Shorter text is stored but not searched, so the previous results stay on screen.
        if(text.length() >= Configuration.getMinSearchChars())
            loadData(text);
    }

    public boolean isFocused() {
        // True only when the last selected card itself holds focus, not just some view in the
        // grid.
        return currentViewHolder != null && currentViewHolder.view != null && currentViewHolder.view.isFocused();
    }

    /**
     * Reports the chosen result to the search service: a channel by its numeric id, content by its
     * string id. Any other type is sent with an empty type and its numeric id.
     */
    protected void found(DataObject obj){
        String type = "";
        String id_obj = String.valueOf(obj.getId());
        if(obj instanceof ChannelList) {
            type = "channel";
        }else if( obj instanceof Content) {
            id_obj = ((Content) obj).getStringId();
            type = "content";
        }
        Search.found(searchText , type ,id_obj, null);
    }

    protected void click(DataObjectAdapter.DataView dv){

        // A channel clears the current category before it starts and passes the channel itself;
        // content passes the whole DataView with the view's id.
        if(dv.object instanceof ChannelList) {
            Profiles.setCurrentCategory(null);
            final ChannelList channel = (ChannelList)dv.object;
            action( "start_object", channel.getId(), channel);
        } else if(dv.object instanceof Content){
            action( "start_object", dv.getId(), dv);
        }
    }

    protected void setup() {
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item != null) {
                // dataView is replaced only for DataView items; for any other item, the metrics
                // below use the previous selection.
                if (item instanceof DataObjectAdapter.DataView) {
                    dataView = (DataObjectAdapter.DataView) item;
                    found( dataView.object);
                    click(dataView);
                }
                if(itemViewHolder.view != null && dataView != null && baseRow != null) {
                    // Rows without a row definition are counted under channels in metrics.
                    String cat = baseRow.getRow() == null ? "channels" : baseRow.getRow().contentType;
                    metrics("click", getVerticalGridView().getSelectedPosition(), dataView.position, cat, baseRow.getId(), dataView.object);
                }
            }
        });

        // Runs on every selection change. It fades the rows above, records the view holder, card
        // and row, broadcasts the focus frame, schedules the highlight and aligns the grid to the
        // geometry of the selected row.
        setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            hideTop( getVerticalGridView().getSelectedPosition());
            currentViewHolder = itemViewHolder;

            // For rows that are not BaseRow, or when there is no item, only the fading and the
            // view holder are updated.
            if( (row instanceof BaseRow) && item != null){
                dataView = (DataObjectAdapter.DataView) item;
                baseRow = (BaseRow) row;

                // Focus and metrics events are sent only when the selected card really holds
                // focus, not when the selection changes in the background.
                if(itemViewHolder != null && itemViewHolder.view != null && itemViewHolder.view.isFocused()) {
                    action("focus_show", 1L);
                    if(itemViewHolder.view.isFocused() && dataView != null) {
                        String cat = baseRow.getRow() == null ? "channels" : baseRow.getRow().contentType;
                        // The metrics category id is the row definition's id when there is one,
                        // and the row's own id otherwise.
                        long id = baseRow.getRow() == null ? baseRow.getId() : baseRow.getRow().getId();
                        metrics("focus", getVerticalGridView().getSelectedPosition(), dataView.position, cat, id, dataView.object);
                    }
                }

                Log.i(TAG, "setWindowAlignmentOffset: " + verticalGridView.getWindowAlignmentOffset());
                Log.i(TAG, "getWindowAlignmentOffsetPercent: " + verticalGridView.getWindowAlignmentOffsetPercent());
                Log.i(TAG, "getWindowAlignment: " + verticalGridView.getWindowAlignment());

                focusRow();
                // Records the grid row on the card; grayCell logs it.
                dataView.row = getVerticalGridView().getSelectedPosition();

                // Tells the activity whether the first card of a row is selected; left-key
                // handling reads this as well.
                BaseActivity.setSelectLeft(dataView.position == 0);
                // The lambda reads the dataView field when it runs, so if another card is selected
                // within these 100 ms, that newer card is the one highlighted.
                new Handler().postDelayed(() -> grayCell(dataView), 100);

                // The trailing placeholder row must not be selectable
                if("DataObject".equals(dataView.object.getClass().getSimpleName())) {
                    setSelectedPosition(getSelectedPosition() - 1);
                    return;
                }

                Log.i(TAG, "select_object:" +  dataView.object.getId());
                if(itemViewHolder != null && itemViewHolder.view != null && itemViewHolder.view.isFocused()) {
                    action( "pre_select_object", dataView.object.getId(), dataView.object);
                }

                if(baseRow != null) {
                    // Alignment comes from the selected row: its window-align mode, its percent,
                    // and an offset of its top plus 8 scaled units.
                    verticalGridView.setWindowAlignment( baseRow.getWindowAlign() );
                    verticalGridView.setWindowAlignmentOffsetPercent(baseRow.getPercent());
                    verticalGridView.setWindowAlignmentOffset( baseRow.getTop() +   GlobalVar.scaleVal(8));
                }
            }
        });
    }

    protected void grayCell(DataObjectAdapter.DataView view) {
        // Does nothing until a row has been selected. Otherwise it highlights the card at the
        // view's position within the current row.
        if(view == null || baseRow == null)
            return;
        Log.i(TAG, "updateHighlight dataView.position:" + view.position + " row: " + view.row + " baseRow: " + baseRow.getId());
        baseRow.updateHighlight(view.position);
    }


    @Override
    protected String metricsPage(){
        return "search";
    }

    @Override
    protected void metrics(String event, int firstPosition, int position, String view, long catId, DataObject item){
        // Sent only while no main dialog is open and the metrics page is search. Example: event
        // focus, view channels, grid row 2, card 5, category 17 produces event focus_channels with
        // the label 2x5_17.
        if(!BaseMainDialog.isShow && Metrics.getCurrentPage().equals(metricsPage()))
            Metrics.event(event + "_" + view, item.getId(), firstPosition + "x" + position + "_" + catId);
    }


    protected void focusRow() {
        // Does nothing until a row has been selected.
        if(baseRow == null){
            return;
        }
        // Passes the row's left edge, its top minus half its height (top 400 and height 200 give
        // 300), its width and its height.
        final FocusPosition focusPosition = new FocusPosition(
                baseRow.getLeft(), baseRow.getTop() - baseRow.getHeight() / 2, baseRow.getWidth(), baseRow.getHeight());
        action("focus_position", focusPosition.getId(), focusPosition);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean flag = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "keyCode:" + event.getKeyCode());
            // Back opens the menu and is consumed.
            if(GlobalVar.isBack(event)) {
                flag = true;
                action("showMenu", 0L);
            }
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    hideTop( verticalGridView.getSelectedPosition());
                    // When TimingManager does not accept the press, the press is swallowed so the
                    // grid does not move.
                    if (TimingManager.scrollAccept(event)) {
                        Log.i(TAG, "focusUP: " + flag);
                        // Pressing up on the first row leaves the results for the keyboard.
                        if(verticalGridView.getSelectedPosition() == 0) {
                            flag = true;
                            action("keyboardFocus", 0L);
                        }
                    }else{
                        Log.i(TAG, "skip");
                        flag = true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (TimingManager.scrollAccept(event)) {
                        Log.i(TAG, "focusUP: " + flag);
                        // The last entry is the placeholder, so down is blocked once the last
                        // result row is selected. With 3 results the size is 4, and positions 2
                        // and above stop.
                        if (verticalGridView.getSelectedPosition() >= (mAdapter.size() - 2))
                            flag = true;
                    }else{
                        Log.i(TAG, "skip");
                        flag = true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    flag = focusLeft();
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    flag = focusRight();
                    break;
            }
        }
        return flag || super.dispatchKeyEvent(event);
    }


    /**
     * Returns true to consume the key. Left moves inside the row unless the first card is
     * selected, in which case it opens the menu. With no selection the key is consumed and nothing
     * happens.
     */
    protected  boolean focusLeft(){
        boolean stop = true;
        if (dataView != null) {
            Log.i(TAG, "Left:" + dataView.position);
            BaseActivity.setSelectLeft(dataView.position == 0);
            if (dataView.position != 0) {
                stop = false;
            } else {
                stop = true;
                action("showMenu", 0L);
            }
        }
        return stop;
    }

    /**
     * Consumes right only when the next card in the selected row has an id of zero or less. When
     * the adapter returns no next card, or when there is no row or selection, the key goes on to
     * the grid.
     */
    protected  boolean focusRight(){
        boolean stop = false;
        if (dataView != null) {
            BaseActivity.setSelectLeft(dataView.position == 0);
            if (baseRow != null) {
                DataObjectAdapter.DataView view = (DataObjectAdapter.DataView) baseRow.getAdapter().get(dataView.position + 1);
                if (view != null) {
                    Log.i(TAG, "nextDataView:" + view.id);
                    if (view.id <= 0)
                        stop = true;
                    else
                        stop = false;
                }
            }
        }
        return stop;
    }

    public BaseRow getBaseRow() {
        return baseRow;
    }

    @Override
    protected void onEvent(String eventName, long eventId, Intent intent) {
        super.onEvent(eventName, eventId, intent);
        // A keyboardFocus event is answered with focus_show 0, the same signal that is sent when a
        // search has no results.
        if ("keyboardFocus".equals(eventName)) {
            action("focus_show", 0L);
        }
    }

    /**
     * Fades rows relative to the selected grid row. Rows more than one above it get alpha 0, the
     * row directly above gets alpha 0 with the flag set to true, and the selected row and those
     * below stay at 1. Example: selecting row 3 hides rows 0 and 1, hides row 2 with the flag
     * true, and shows row 3 onward. Repeated calls for the same row return at once.
     */
    private void hideTop(int selectedPosition){
        if(currentSelectRow == selectedPosition)
            return;
        currentSelectRow = selectedPosition;

        Log.i(TAG, "hideTop:" +  selectedPosition);

        if(verticalGridView != null) {
            if(verticalGridView.getAdapter() != null) {
                for (int i = 0; i < baseRowList.size(); i++) {
                    final BaseRow row = baseRowList.get(i);
                    float alpha = 1.f;
                    if (i < (selectedPosition - 1)) {
                        alpha = 0;
                        row.setAlpha(alpha, false);
                    }
                    else if (i >= selectedPosition) {
                        row.setAlpha(alpha, false);
                    } else {
                        alpha = 0;
                        row.setAlpha(alpha, true);
                    }

                    // Only rows that currently have a laid-out view holder get their header hidden
                    // or shown along with the fade.
                    RecyclerView.ViewHolder viewHolder = verticalGridView.findViewHolderForLayoutPosition(i);
                    if (viewHolder != null) {
                        final View rowHeader = viewHolder.itemView.findViewById(R.id.row_header);
                        rowHeader.setVisibility( alpha == 0 ? View.GONE : View.VISIBLE);
                    }
                }
            }
            verticalGridView.setPadding(0,0,0, GlobalVar.scaleVal(700));
        }
    }

    @Override
    public void onDetach() {
        // Cancels the pending search and clears the error shown under id 2, the same id onError
        // uses.
        if(dataClient != null)
            dataClient.cancel();
        GlobalVar.GlobalVars().hideError(2L);

        super.onDetach();
    }

    private void loadData( String url) {
        // Without a row set nothing is loaded and the loader is not shown.
        if( rowSets == null){
            Log.i(TAG, "empty search");
            return;
        }
        action("show_main_loader", 0L);
        if(dataClient != null)
            dataClient.cancel();
        // The grid is cleared before the request and attached right away, so it stays empty while
        // the results load.
        mAdapter.clear();

        dataClient = rowSets.loadSearch(url, new RowSetsDetail.Loader() {
            @Override
            public void onLoad(RowSetsDetail detail) {

                // Missing or empty rows send result_empty. showData still runs, so the grid gets
                // its placeholder row.
                if(detail.rows == null || detail.rows.length == 0) {
                    action("focus_show", 0L);
                    action("result_empty", 0L);
                }else{
                    action("result_exist", 0L);
                }

                showData(detail);
                GlobalVar.GlobalVars().action("hide_main_loader", 0L);
            }

            @Override
            public void onError(int code, Message resp) {
                // On failure the grid stays empty, the loader is hidden, and the error is shown
                // under id 2.
                action("focus_show", 0L);
                action("result_empty", 0L);
                GlobalVar.GlobalVars().action("hide_main_loader", 0L);
                GlobalVar.GlobalVars().error(resp, 2L);
            }
        });
        setAdapter(mAdapter);
    }

    private void showData( RowSetsDetail data){
        // Rebuilds the adapter and baseRowList together. Rows with any other template are left out
        // of both, so list index and grid position stay aligned for hideTop. number counts only
        // the rows that are kept.
        clear();
        int number = 0;
        if (data.rows != null)
        for (RowSetsDetail.Row rowsList : data.rows) {
            DataObjectAdapter listRowAdapter = new DataObjectAdapter(CardPresenterSelector.getPresenter());
            BaseRow baseRow = null;
            String s = rowsList.title;
            if(rowsList.template.equals("promo-bg"))
                s = null;
            if(rowsList.template.equals("promo-wide"))
                s = null;
            if(rowsList.template.equals("branded_button"))
                s = null;

            // The header id is the row definition's id; the title is left out for the promo and
            // branded-button templates.
            HeaderItem header = new HeaderItem(rowsList.getId(), s);
            switch (rowsList.template) {
                case "channel" :  baseRow = new ChannelSearchRow(searchText, header, listRowAdapter, rowsList,number++);
                    mAdapter.add(baseRow); break;
                case "content-h" : baseRow = new ContentSearchHorizontalRow(searchText, header, listRowAdapter, rowsList,number++);
                    mAdapter.add(baseRow); break;
                case "content-v" : baseRow = new ContentSearchVerticalRow(searchText, header, listRowAdapter, rowsList,number++);
                    mAdapter.add(baseRow); break;
            }
            if(baseRow != null)
                baseRowList.add(baseRow);
        }

        // Trailing placeholder row
        final HeaderItem header = new HeaderItem(0, null);
        final DataObjectAdapter listRowAdapter = new DataObjectAdapter(CardPresenterSelector.getPresenter());
        mAdapter.add(new ListRow(header, listRowAdapter));
        listRowAdapter.setDataIndex(new DataObject[]{ new DataObject()}, baseRow);
        Log.i(TAG, "size:" + mAdapter.size());

        setAdapter(mAdapter);

        Log.i(TAG, "size:" + getAdapter().size());
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
}
