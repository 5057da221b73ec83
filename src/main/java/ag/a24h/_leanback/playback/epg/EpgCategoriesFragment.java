/*
 * A fragment that shows the EPG category list in a child vertical grid, with a separate focus
 * frame moved to match the selected row. Selections and clicks become "select_category" and
 * "epg_select_category" actions only while EpgPlayDialog.isShow is set. Events arriving through
 * onEvent reload, show, focus or preselect categories. Focusing a category by index requests its
 * channels through a 100 ms debounce that fires only if that category is still current. When the
 * circle_scroll_epg resource flag is set, up and down wrap between the first and last rows; right
 * opens the current category and left is consumed.
 */
package ag.a24h._leanback.playback.epg;

import ag.a24h.R;
import ag.a24h._leanback.playback.dialog.EpgPlayDialog;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class EpgCategoriesFragment extends Base24hFragment {
    protected static final String TAG = "EpgCategoriesFragment";

    /**
     * Index of the last selected category in CategoryList.getAllCategoryList(), or -1 when the
     * item was not found.
     */
    private int position = 0;
    /**
     * Row pitch, in unscaled units, that focusPosition uses to place the focus frame.
     */
    final int rowHeight = 82;

    private EpgVerticalGrid  verticalGridSupportFragment;

    private CategoryList[] data;

    protected FrameLayout focusCategory;
    private CategoryList current;
    /**
     * showChannels and runShowChannels form a debounce: a pending runnable is removed before a new
     * one is posted.
     */
    private final Handler showChannels = new Handler();
    private Runnable runShowChannels;

    public EpgCategoriesFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_epg_categories, container, false);

        init();
        setup();

        focusCategory = mMainView.findViewById(R.id.focus_category);

        return mMainView;
    }

    public CategoryList getCurrent(){
        return current;
    }

    private void setup() {
        // The grid is a child fragment; if it is missing, setup returns early and leaves data
        // null.
        verticalGridSupportFragment = (EpgVerticalGrid)getChildFragmentManager().findFragmentById(R.id.categoriesList);

        if(verticalGridSupportFragment == null){
            return;
        }

        data = CategoryList.getAllCategoryList();
        Log.i(TAG, "Categories:" + data.length);
        ((DataObjectAdapter)verticalGridSupportFragment.getAdapter()).setData(data);

        verticalGridSupportFragment.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            // Clicks act only while the play dialog is shown. The metric uses the clicked item's
            // id, but the action sends the current category.
            if (EpgPlayDialog.isShow) {
                if (item instanceof CategoryList) {
                    if (current != null) {
                        Metrics.event("click_category", ((CategoryList) item).getId());
                        action("epg_select_category", current.getId());
                    }
                }
            }
        });

        verticalGridSupportFragment.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {

            // getPosition returns -1 for an unknown item, which focusPosition turns into a top of
            // -12.
            position = getPosition(item);

            Log.i(TAG, "position: " + position );
            focusPosition(position);

            if (EpgPlayDialog.isShow) {
                current = (CategoryList) item;

                if ("play_epg_categories".equals(Metrics.getCurrentPage())) {
                    if (current != null)
                        Metrics.event("focus_category", current.getId());
                }

                // The action fires only for a row that really holds focus, so programmatic
                // selections do not trigger it.
                if (itemViewHolder != null && itemViewHolder.view != null && itemViewHolder.view.isFocused()) {
                    action("select_category", position, current);
                }
            }
        });

        verticalGridSupportFragment.getVerticalGridView().setVerticalSpacing(GlobalVar.scaleVal(8));
        // The top padding of 74 matches the 74 offset that focusPosition adds to the frame
        // position.
        verticalGridSupportFragment.getVerticalGridView().setPadding(0,  GlobalVar.scaleVal(74), 0,  GlobalVar.scaleVal(80));
    }

    public void focusVisible(boolean vis){
        focusCategory.animate().alpha(vis?1.0f:0.0f).setDuration(150).start();
    }

    /**
     * Trace with rowHeight 82: position 2 gives 2*82+74-4 = 234. In a list of 10, position 7
     * satisfies 7+4 > 10, so visibleRow = 7-10+7 = 4 and top = 402. Position 5 of 10 keeps the
     * default 320, so the frame stays still while the list scrolls beneath it.
     */
    protected void focusPosition(int position){
        int top = 320;

        if (verticalGridSupportFragment.getVerticalGridView().getAdapter() != null) {
            if (position < 3 || verticalGridSupportFragment.getVerticalGridView().getAdapter().getItemCount() < 7) {
                top = (position * rowHeight) + 74 - 4;
            } else if( (position + 4) > verticalGridSupportFragment.getVerticalGridView().getAdapter().getItemCount()){
                // Near the end of the list the focus frame moves down instead of the list scrolling
                int visibleRow = 7 - verticalGridSupportFragment.getVerticalGridView().getAdapter().getItemCount() + position;
                Log.i(TAG, "row: " + visibleRow);
                top = (visibleRow * rowHeight) + 74;
            }
        }

        Log.i(TAG, "top:" + top + " position: " + position + " total: " + verticalGridSupportFragment.getVerticalGridView().getAdapter().getItemCount());

        // With wrap-around scrolling, a 30 ms move makes the frame jump at once instead of sliding
        // across the whole list.
        if( WinTools.getContext().getResources().getBoolean(R.bool.circle_scroll_epg) ) {
            focusCategory.animate().translationY(GlobalVar.scaleVal(top)).setDuration(30).start();
        }else {
            focusCategory.animate().translationY(GlobalVar.scaleVal(top)).setDuration(150).start();
        }
    }

    @Override
    protected void onEvent(@NonNull String type, long param, Intent data_intent) {
        super.onEvent(type, param, data_intent);

        switch (type){
            // Re-reads the full category list and replaces the adapter contents.
            case "reload_category":{
                if (verticalGridSupportFragment != null) {
                    data = CategoryList.getAllCategoryList();
                    ((DataObjectAdapter)verticalGridSupportFragment.getAdapter()).setData(data);
                }
            }break;
            // The page metric is recorded as a forward move when coming from "play_epg" and as a
            // back move from any other page.
            case "show_category": {
                if(!Metrics.getCurrentPage().equals( "play_epg_categories" ) ){
                    if( Metrics.getCurrentPage().equals( "play_epg" ) ) {
                        Metrics.page("play_epg_categories", param);
                    }else{
                        Metrics.back("play_epg_categories", param);
                    }
                }
                show_category(param);
            }break;
            case "select_category":{
                // Here param is a list index, not a category id.
                categorie_focus((int) param);
            }break;
            case "show_epg":{
                if (verticalGridSupportFragment != null) {
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        // After 100 ms, the first category is selected and focused when there is
                        // no current channel or when param is 2.
                        if(ChannelList.getCurrent()==null || param == 2){
                            verticalGridSupportFragment.setSelectedPositionQuick(0);
                            verticalGridSupportFragment.getVerticalGridView().requestFocus();
                        }
                    }, 100);
                }
            }break;
            case "def_catalog":{
                // The category arrives as the serializable "obj" extra, and its row is selected by
                // id.
                current = (CategoryList) data_intent.getSerializableExtra("obj");
                if( current != null) {
                    if (verticalGridSupportFragment != null) {
                        verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(getPosition(current.getId()));
                    }
                }
            }break;
        }
    }

    /**
     * Looks up the row index first so the focus frame can be moved after the grid selection.
     */
    public void showCategory(long id){
        position = getPosition(id);

        Log.i(TAG, "position: " + position );
        show_category(id);
        focusPosition(position);
    }

    public void show_category(long id){
        // Focus is requested both before and after the selection; a NullPointerException from a
        // missing grid or category is only logged.
        verticalGridSupportFragment.getVerticalGridView().requestFocus();
        try {
            current = CategoryList.getCategory(id);
            verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(getPosition(id));
            verticalGridSupportFragment.getVerticalGridView().requestFocus();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Indices from -1 up to past the end of data are ignored.
     */
    private void categorie_focus(int position){
        if(position==-1)
            return;
        if (position > data.length-1)
            return;

        if( !Metrics.getCurrentPage().equals( "play_epg_categories" ) ) {
            Metrics.back("play_epg_categories", data[position].getId());
        }

        categorie_focus_channel(data[position].getId());
    }

    private void categorie_focus_channel(long category_id) {
        if ( runShowChannels != null )
            showChannels.removeCallbacks( runShowChannels );

        // Debounce: only show channels if the category is still current after the delay
        showChannels.postDelayed( runShowChannels = () -> {
            if(current != null && category_id == current.id)
                showChannels(category_id);
        }, 100);
    }

    private void showChannels(long id){
        action("show_channels", id);
    }

    /**
     * Searches a fresh getAllCategoryList() result rather than data. The item must be a
     * CategoryList, and the method returns -1 for null, an empty list or no match.
     */
    private int getPosition(Object item){
        int position = 0;

        if( item != null){

            CategoryList[] list = CategoryList.getAllCategoryList();
            if (list != null) {
                for (CategoryList l : list) {

                    if (l.id == ((CategoryList) item).id) {
                        return position;
                    }

                    position+=1;
                }
            }
        }

        return -1;
    }

    /**
     * Same search by id, returning -1 when the id is absent.
     */
    private int getPosition(long id){
        int position = 0;

        CategoryList[] list = CategoryList.getAllCategoryList();
        if( list != null) {
            for (CategoryList l : list) {

                if (l.id == id) {
                    return position;
                }

                position += 1;
            }
        }

        return -1;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean result = false;
        if( event.getAction() == KeyEvent.ACTION_DOWN ){

            Log.i(TAG,"keyCode:" + event.getKeyCode());

            // Left is consumed without effect, and right opens the current category if there is
            // one.
            switch (event.getKeyCode()){
                case KeyEvent.KEYCODE_DPAD_LEFT:{
                    result = true;
                }break;
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    if( current != null){
                        action("epg_select_category", current.getId());
                    }
                    result = true;
                } break;

                case KeyEvent.KEYCODE_DPAD_UP:{
                    if( WinTools.getContext().getResources().getBoolean(R.bool.circle_scroll_epg) ) {
                        if (verticalGridSupportFragment != null && verticalGridSupportFragment.getVerticalGridView() != null) {
                            if (data != null && data.length > 0) {
                                int pos = verticalGridSupportFragment.getVerticalGridView().getSelectedPosition();
                                Log.i(TAG, "UpPosition: " + pos);
                                // Wrap around from the first category to the last
                                if (pos == 0) {
                                    verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(data.length - 1);
                                    current = data[data.length - 1];
                                    action("select_category", data.length - 1, current);
                                    result = true;
                                }
                            }
                        }
                    }
                }break;

                case KeyEvent.KEYCODE_DPAD_DOWN:{
                    if( WinTools.getContext().getResources().getBoolean(R.bool.circle_scroll_epg) ) {
                        if (verticalGridSupportFragment != null && verticalGridSupportFragment.getVerticalGridView() != null) {
                            if (data != null && data.length > 0) {
                                int pos = verticalGridSupportFragment.getVerticalGridView().getSelectedPosition();
                                Log.i(TAG, "DownPosition: " + pos);
                                // Wrap around from the last category to the first
                                if (pos == data.length - 1) {
                                    verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(0);
                                    current = data[0];
                                    action("select_category", 0L, current);
                                    result = true;
                                }
                            }
                        }
                    }
                }break;
            }
        }
        // Handled keys stop here; every other key goes to the default fragment dispatch.
        if (result)
            return true;

        return super.dispatchKeyEvent(event);
    }
}
