/*
 * Loads a row set into a Leanback vertical grid and reports focus, clicks and navigation to the
 * host through action calls. setRowSets stores the set and calls loadData, which fetches the
 * RowSetsDetail asynchronously. showData then turns each detail row into a typed BaseRow and
 * inserts it into mAdapter. The selection listener installed by setup keeps baseRow, dataView and
 * currentItemViewHolder current, and focusRow, grayCell, focusLeft, focusRight and restoreFocus
 * all read that shared state. dispatchKeyEvent drives D-pad movement itself, throttled by
 * TimingManager.scrollAccept, and fades out the rows above the selected one through hideTop.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h._leanback.TimingManager;
import ag.a24h._leanback.activities.BaseActivity;
import ag.a24h._leanback.activities.home.StackItem;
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
import ag.a24h.api.models.system.FocusPosition;
import ag.common.data.ArrayObjectAdapter;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;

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
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

public class RowSetFragment extends RowSetBaseFragment implements StackItem {

    private final static String TAG = "RowSetFragment";
    private VerticalGridView verticalGridView;

    /**
     * Row adapter shown by the grid; created once with the row presenter selector and only
     * cleared, not replaced, when the view is recreated.
     */
    protected ArrayObjectAdapter mAdapter;
    /**
     * Row most recently reported by the selection listener; click metrics, grayCell, focusRow,
     * focusLeft and focusRight all read it.
     */
    protected BaseRow baseRow;
    /**
     * Last id received with a "select_left" event; focusLeft checks it only when the current row
     * is a PromoBackgroundRow, and hides only when it is 0.
     */
    protected long selectLeft = 1;
    /**
     * Grid position last handled by hideTop; starting at -1 guarantees the first real position is
     * processed.
     */
    protected int currentSelectRow = -1;
    /**
     * Card item currently selected; the selection listener resets it to null on every selection
     * and sets it again only when an item is present.
     */
    protected DataObjectAdapter.DataView dataView;

    /**
     * Every BaseRow built by showData, kept in insertion order; "remove_row" events prune it.
     */
    protected final ArrayList<BaseRow> baseRowList = new ArrayList<>();

    /**
     * Item view holder from the latest selection; restoreFocus uses it to put focus back on the
     * same card.
     */
    protected Presenter.ViewHolder currentItemViewHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = super.onCreateView(inflater, container, savedInstanceState);
        init();
        if(mMainView != null)
            mMainView.setPadding(0,0,0,0);

        verticalGridView = getVerticalGridView();

        // On a recreated view the existing adapter is emptied so rows from the previous load are
        // not shown twice.
        if( mAdapter == null) {
            Log.i(TAG,"mAdapter create");
            mAdapter = new ArrayObjectAdapter(RowPresenterSelector.getRowPresenter());
        }else{
            mAdapter.clear();
        }
        Log.i(TAG,"rowSet: " + (rowSets == null ? "X" : rowSets.getId()));

        // Listeners must be installed before rows arrive so the first selection already updates
        // baseRow and dataView.
        setup();

        verticalGridView.requestFocus();
        verticalGridView.setSelectedPosition(0);

        int spacing = verticalGridView.getVerticalSpacing();
        Log.i(TAG,"getVerticalSpacing:" + spacing);
        // The later call overrides this one, so the effective spacing is the scaled value of -5;
        // the negative spacing draws rows slightly overlapping.
        verticalGridView.setVerticalSpacing(GlobalVar.scaleVal(-15));
        verticalGridView.setVerticalSpacing(GlobalVar.scaleVal(-5));

        return mMainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Item and layout animations are switched off so scrolling and the alpha changes made by
        // hideTop appear at once; saved child view state is limited to 10 children.
        getVerticalGridView().setAnimation(null);
        getVerticalGridView().setItemAnimator(null);
        getVerticalGridView().suppressLayout(false);

        Log.i(TAG,"SaveChildrenLimitNumber: " + verticalGridView.getSaveChildrenLimitNumber());
        verticalGridView.setAnimateChildLayout(false);
        verticalGridView.setInitialPrefetchItemCount(1);
        Log.i(TAG,"isChildLayoutAnimated: " + verticalGridView.isChildLayoutAnimated());
        verticalGridView.setSaveChildrenLimitNumber(10);
    }

    @Override
    public void restoreFocus() {
        super.restoreFocus();
        if( verticalGridView != null) {
            verticalGridView.requestFocus();
            Log.i(TAG, "restoreFocus:" + currentItemViewHolder);
            if (currentItemViewHolder != null) {
                Log.i(TAG, "restoreFocus:" + currentItemViewHolder.view.requestFocus());
                focusRow();

                if( ! Vendor.isKvant()){
                    action("pre_select_object", dataView.object.getId(), dataView.object);
                    action("select_object", dataView.object.getId(), dataView.object);
                }
            }
        }
    }

    protected void setup() {
        // A click clears the current profile category, starts the object, and sends click metrics
        // with the grid row index and the card position within that row.
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item !=null ) {
                dataView = (DataObjectAdapter.DataView) item;

                Profiles.setCurrentCategory(null);
                action("start_object", dataView.getId(), dataView);

                if( itemViewHolder.view != null){

                    // Rows without a detail row report resource "channels" and their own id; other
                    // rows report their content type and the detail row id.
                    String resource = baseRow.getRow() == null ?  "channels" : baseRow.getRow().contentType;
                    long category_id = baseRow.getRow() == null ? baseRow.getId() : baseRow.getRow().getId();

                    metrics("click", getVerticalGridView().getSelectedPosition(), dataView.position, resource, category_id, dataView.object );
                }
            }
        });

        // Selection handler: fades rows above the new one, aligns the grid window to the row's
        // geometry, moves the focus frame, highlights the card and sends focus metrics.
        setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if( item != null) {
                hideTop(getVerticalGridView().getSelectedPosition());
            }

            currentItemViewHolder = itemViewHolder;
            if( row instanceof BaseRow) {

                baseRow = (BaseRow) row;

                verticalGridView.setWindowAlignment(baseRow.getWindowAlign());
                verticalGridView.setWindowAlignmentOffsetPercent(baseRow.getPercent());
                // The row's top plus a scaled 8 pixels becomes the alignment offset, so rows with
                // different tops settle at their own vertical positions.
                verticalGridView.setWindowAlignmentOffset(baseRow.getTop() + GlobalVar.scaleVal(8));


                focusRow();
            }
            dataView = null;
            if( item != null) {
                dataView = (DataObjectAdapter.DataView) item;
                dataView.row = getVerticalGridView().getSelectedPosition();

                Log.i(TAG,"updateHighlight dataView.position:" + dataView.position + " row: " + dataView.row );

                grayCell(dataView);

                // Tells the activity whether the selection is in the first column; focusLeft and
                // focusRight repeat this on each horizontal key.
                BaseActivity.setSelectLeft(dataView.position == 0);

                if(dataView != null){

                    if( itemViewHolder.view != null) {

                        // Focus metrics are sent only when the card view really holds focus, so
                        // selection changes made while another view has focus are not counted.
                        if (itemViewHolder.view.isFocused()) {

                            String resource = baseRow.getRow() == null ? "channels" : baseRow.getRow().contentType;
                            long category_id = baseRow.getRow() == null ? baseRow.getId() : baseRow.getRow().getId();

                            metrics("focus", getVerticalGridView().getSelectedPosition(), dataView.position, resource, category_id, dataView.object);
                        }
                    }

                    action("pre_select_object", dataView.object.getId(), dataView.object);
                }
            }
        });
    }

    /**
     * Asks the current row to highlight the card at the selected position; baseRow must already be
     * set by the selection listener.
     */
    protected void grayCell(DataObjectAdapter.DataView dataView){
        Log.i(TAG,"updateHighlight dataView.position:" + dataView.position + " row: " + dataView.row + " baseRow: " + baseRow.getId());
        baseRow.updateHighlight(dataView.position);
    }

    /**
     * Sends the focus frame geometry of the current row to the host and shows the frame. The y
     * value is the row top minus half its height, for example top 400 and height 200 give 300.
     */
    public void focusRow(){
        if( baseRow != null) {
            FocusPosition fp = new FocusPosition(
                    baseRow.getLeft(),
                    baseRow.getTop() - baseRow.getHeight() / 2,
                    baseRow.getWidth(),
                    baseRow.getHeight()
            );
            action("focus_position", fp.getId(), fp);
            action("focus_show", 1);
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean dispatch = false;
        if(event.getAction() == KeyEvent.ACTION_DOWN) {

            Log.i(TAG, "keyCode: " + event.getKeyCode() );

            // Back is consumed and turned into a "coll_back_second" action instead of being passed
            // on.
            if(GlobalVar.isBack(event)){
                dispatch = true;
                action("coll_back_second", 0);
            }

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP: {
                    // Vertical presses are consumed even when the throttle rejects them, so the
                    // grid's own navigation never moves rows; accepted presses scroll exactly one
                    // row, stopping at the first and last rows.
                    if (TimingManager.scrollAccept(event)) {
                        int position = getVerticalGridView().getSelectedPosition();
                        if (position > 0) {
                            getVerticalGridView().smoothScrollToPosition(position - 1);
                        }
                    } else {
                        Log.i(TAG, "skip");

                    }
                    dispatch = true;
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_DOWN: {

                    if (TimingManager.scrollAccept(event)) {
                        int position = getVerticalGridView().getSelectedPosition();
                        Log.i(TAG, "position: " + position);


                        if (position < mAdapter.size() - 1){
                            getVerticalGridView().smoothScrollToPosition(position + 1);
                        }else{
                            Log.i(TAG, "skip");
                        }

                        Log.i(TAG, "focusUP: " + false);
                    } else {
                        Log.i(TAG, "skip");
                    }

                    // Runs after every down press, accepted or not, using whatever position the
                    // grid reports at that moment.
                    hideTop(getVerticalGridView().getSelectedPosition());
                    dispatch = true;
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // A throttled left press is swallowed; otherwise focusLeft decides whether the
                    // grid may move.
                    if ( ! TimingManager.scrollAccept(event)) {
                        Log.i(TAG, "Skip");
                        dispatch = true;
                    }else{
                        dispatch = this.focusLeft();
                    }

                    Log.i(TAG, "Left: " + dispatch);

                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if( ! TimingManager.scrollAccept(event)){
                        Log.i(TAG,"Skip");
                        dispatch = true;
                    }else{
                        dispatch = focusRight();
                    }

                    break;

                default:
                    break;
            }
        }

        if(dispatch)
            return true;

        return super.dispatchKeyEvent(event);
    }

    /**
     * Hides the rows above the given grid position. For top 3, rows 0 and 1 are hidden at once,
     * row 2 starts a 300 ms fade, rows 3 and later stay opaque, and the headers of rows 0 to 2 are
     * removed. Rows without a bound view holder are skipped, and repeating the same position does
     * nothing.
     */
    private void hideTop(int top) {

        if( currentSelectRow == top)
            return;

        currentSelectRow = top;

        Log.i(TAG,"hideTop:" + top);

        if( getVerticalGridView().getAdapter() != null) {
            for (int i = 0; i < getVerticalGridView().getAdapter().getItemCount(); i++) {

                RecyclerView.ViewHolder view = getVerticalGridView().findViewHolderForLayoutPosition(i);
                if (view != null) {
                    float alpha = 1;
                    if (i < top - 1) {
                        view.itemView.setAlpha(0);
                        alpha = 0;
                    } else if (i >= top) {
                        view.itemView.setAlpha(1);
                        alpha = 1;
                    }else{
                        view.itemView.animate().setDuration(300).alpha(0).start();
                        alpha = 0;
                    }
                    Log.i(TAG,"i:" + i + " alpha:" + view.itemView.getAlpha());
                    // Whatever the branch above did, the final alpha is 0 for every row before top
                    // and 1 from top on.
                    view.itemView.setAlpha(i < top ? 0:1 );
                    view.itemView.findViewById(R.id.row_header).setVisibility(alpha == 0 ? View.GONE : View.VISIBLE);
                }
            }
        }
        // Applied on every new position, not only on the first one, and gives the grid a large
        // scaled bottom padding.
        verticalGridView.setPadding(0, 0, 0, GlobalVar.scaleVal(700));
    }

    @Override
    public void setRowSets(RowSets rowSets) {
        super.setRowSets(rowSets);
        metrics();
        loadData();
    }

    protected void loadData(){
        if( getActivity() == null)
            return;

        if( rowSets == null)
            return;

        Log.i(TAG,"template: " + rowSets.template);
        Log.i(TAG,"MainView: " + mMainView.getClass());
        // The loader is hidden on both success and error, so a failed request does not leave it
        // showing.
        action("show_main_loader", 0);

        rowSets.load(new RowSetsDetail.Loader() {
            @Override
            public void onLoad(RowSetsDetail detail) {
                action("show_logo", detail.getId(), detail);
                showData(detail);
                action("hide_main_loader", 0);
            }

            @Override
            public void onError(int errorCode, Message result) {
                GlobalVar.GlobalVars().error(result, 2);
                action("hide_main_loader", 0);
            }
        });

        // The adapter is attached right away, before the asynchronous load finishes; rows appear
        // when showData fills it.
        setAdapter(mAdapter);
    }

    /**
     * Hides the focus frame and asks the host to close the secondary panel; back presses and
     * leftward exits both end here.
     */
    protected void hide(){
        action("focus_show", 0);
        action("hide_second", 0);
    }

    /**
     * Returns true to consume the key. On a PromoBackgroundRow the press is always consumed and
     * hides only when selectLeft is 0. On other rows, column 0 hides and consumes, and any other
     * column returns false so the grid moves left. With no selected card the key is just consumed.
     */
    protected boolean focusLeft() {
        if (dataView != null) {
            Log.i(TAG, "focusLeft: " + dataView.position);

            if( baseRow != null && baseRow instanceof PromoBackgroundRow ) {
                Log.i(TAG, "selectLeft: " + selectLeft);
                if( selectLeft == 0) {
                    hide();
                }
            }else{
                BaseActivity.setSelectLeft(this.dataView.position == 0);
                if(dataView.position != 0){
                    return false;
                }
                hide();
            }
        }
        return true;
    }

    /**
     * Consumes the right press only when the next card in the row exists and has a negative id;
     * otherwise it returns false and the grid moves right normally.
     */
    protected boolean focusRight() {
        boolean dispatch = false;
        if (dataView != null) {

            BaseActivity.setSelectLeft(dataView.position == 0);

            if( baseRow != null) {
                DataObjectAdapter.DataView dataViewNext = (DataObjectAdapter.DataView) baseRow.getAdapter().get(dataView.position + 1);
                if( dataViewNext != null) {
                    if( dataViewNext.id < 0){
                        dispatch = true;
                    }
                }
            }
        }
        return dispatch;
    }

    /**
     * Builds rows from the detail in order. A template is accepted only with its matching content
     * type, and index counts only accepted rows. For example, the rows channel/channel,
     * button/content and history/history give a ChannelRow with index 0, a skipped row, and a
     * HistoryRow with index 1. Unknown templates are skipped the same way.
     */
    private void showData(RowSetsDetail rowSetsDetail) {
        ArrayList<BaseRow> listBase = new ArrayList<>();
        DataObjectAdapter listAdapter;
        HeaderItem headerItem;
        BaseRow row = null;

        int index = 0;
        for( RowSetsDetail.Row rowRow: rowSetsDetail.rows)
        {
            // A row without its own library id inherits the one from the row set.
            if( rowRow.library_id == 0){
                rowRow.library_id = rowSetsDetail.library_id;
            }

            row = null;
            listAdapter = new DataObjectAdapter(CardPresenterSelector.getPresenter());

            String title = rowRow.title;

            // These four templates get a header with a null title, so no title text is shown for
            // them.
            if( rowRow.template.equals("promo-bg")) {
                title = null;
            }else if( rowRow.template.equals("promo-wide")) {
                title = null;
            }else if( rowRow.template.equals("branded_button")) {
                title = null;
            }else if( rowRow.template.equals("collection-v")) {
                title = null;
            }

            headerItem = new HeaderItem(rowRow.getId(), title);
            switch (rowRow.template){
                case "button": {
                    if( rowRow.contentType.equals("promotion")) {

                        row = new ButtonRow(headerItem, listAdapter, rowRow, index);

                        index += 1;
                        listBase.add(row);
                    }
                    break;
                }
                case "channel": {
                    if (rowRow.contentType.equals("channel")) {

                        row = new ChannelRow(headerItem, listAdapter, rowRow, index);

                        index += 1;
                        listBase.add(row);
                    }
                    break;
                }
                case "history":{
                    if( rowRow.contentType.equals("history")) {

                        row = new HistoryRow(headerItem, listAdapter, rowRow, index);

                        index += 1;
                        listBase.add(row);
                    }
                    break;
                }
                case "collection-v": {
                    if( rowRow.contentType.equals("promotion")) {

                        row = new CollectionVerticalRow(headerItem, listAdapter, rowRow, index);
                        index += 1;
                        listBase.add(row);
                    }
                    break;
                }
                case "branded_button":{
                    if( rowRow.contentType.equals("promotion")){

                        row = new BrandedButtonRow(headerItem, listAdapter, rowRow, index);

                        index += 1;
                        listBase.add(row);
                    }
                    break;
                }
                case "content-v":
                case "favorite-v": {
                    if (rowRow.contentType.equals("content")) {

                        row = new ContentVerticalRow(headerItem, listAdapter, rowRow, index);

                        index += 1;
                        listBase.add(row);
                    }
                    break;
                }
                case "promo-bg":{
                    if (rowRow.contentType.equals("promotion")) {

                        row = new PromoBackgroundRow(headerItem, listAdapter, rowRow, index);

                        index += 1;
                        listBase.add(row);
                    }
                    break;
                }
                case "promo-wide":{
                    if (rowRow.contentType.equals("promotion")) {

                        row = new PromoWideRow(headerItem, listAdapter, rowRow, index);

                        index += 1;
                        listBase.add(row);
                    }
                    break;
                }
                case "content-h":
                case "favorite-h":{
                    if (rowRow.contentType.equals("content")) {

                        row = new ContentHorizontalRow(headerItem, listAdapter, rowRow, index);

                        index += 1;
                        listBase.add(row);
                    }
                    break;
                }
            }

            if(row != null)
                baseRowList.add(row);
        }

        // New rows are inserted at the front of the adapter; showData does not remove rows that
        // are already there.
        mAdapter.addAll(0, Arrays.asList(listBase.toArray()));

        // Once rows are in place the focus frame stays hidden until a selection calls focusRow.
        action("focus_show", 0L);
    }

    @Override
    protected void onEvent(String action, long id, Intent intent) {
        super.onEvent(action, id, intent);

        switch (action) {
            case "select_left": {
                selectLeft = id;
                break;
            }
            case "coll_back_second":{
                hide();
                break;
            }
            case "hide_content":{
                // The focus frame is redrawn 100 ms after content is hidden, on the thread's
                // looper, instead of immediately.
                new Handler().postDelayed(
                        this::focusRow,
                    100);
                break;
            }
            case "remove_row":{
                // The row is removed from the tracking list only when the adapter actually removed
                // a row with that id; only the first matching entry is dropped.
                if( mAdapter.removeId(id)){
                    BaseRow baseRow = null;
                    for( BaseRow row: baseRowList){
                        if( row.getId() == id) {
                            baseRow = row;
                            break;
                        }
                    }
                    if( baseRow != null)
                        baseRowList.remove(baseRow);
                }
                break;
            }
        }
    }

    /**
     * Activation changes are ignored by this fragment.
     */
    @Override
    public void setActive(boolean value) {

    }

    @Override
    public void onAttach(Context context) {
        // On attach the host shows its back control and hides the focus frame until a row is
        // selected.
        super.onAttach(context);
        action("show_back", 1);

        action("focus_show", 0);

    }

    @Override
    public void onDetach() {
        // The focus frame is hidden before detaching so it does not stay on screen after the
        // fragment leaves.
        action("focus_show", 0);
        super.onDetach();
    }
}
