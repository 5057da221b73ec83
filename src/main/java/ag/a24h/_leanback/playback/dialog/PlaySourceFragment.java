/*
 * Shows a Leanback rows screen with two ListRows, row 0 for episodes or sources and row 1 for
 * sources, each with empty 720-wide WidthEmpty spacers at both ends. Each row's content
 * description, "content" or "catchUp", records what it holds; the selection listener combines that
 * tag with the selected row to pick window alignment. Focusing or clicking a Content, CatchUp or
 * Library item sends a matching select_ or play_ action, but only while PlaySourcesDialog.isShow.
 * setContent, setContentCatch and focusCatch fill rows and preselect the current item; they use
 * mAdapter, which is built in onViewCreated, so they must run after the view exists.
 */
package ag.a24h._leanback.playback.dialog;

import ag.a24h._leanback.common.AtvFragment;
import ag.a24h._leanback.playback.epg.CardSelector;
import ag.a24h._leanback.playback.epg.presenters.ContentEpisodeSourcePresenter;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.presenters.ScheduleContentListRowPresenter;
import ag.a24h.api.Message;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.contents.CatchUp;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.contents.Sources;
import ag.a24h.api.models.system.WidthEmpty;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.ArrayObjectAdapter;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridView;

import java.util.ArrayList;
import java.util.Arrays;

public class PlaySourceFragment extends AtvFragment {
    final static protected String TAG = "PlaySourceFragment";
    /**
     * The two-row adapter; stays null when the fragment has no activity at view creation.
     */
    protected ArrayObjectAdapter mAdapter;
    /**
     * Last content given to setContent; the asynchronous episode callback compares against it to
     * drop results for older content.
     */
    protected Content parentContent;
    /**
     * Set by selectSchedule; setContent uses its episode to choose the current item, and in live
     * playback episodes are ignored while it is null.
     */
    protected ScheduleContent currentScheduleContent;
    /**
     * Last item that was focused (while the dialog shows) or clicked.
     */
    protected DataObjectAdapter.DataView dataView;
    /**
     * Row holder from the last selection; the "progress" event uses it to find the selected
     * episode card.
     */
    protected RowPresenter.ViewHolder currentRowViewHolder;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onViewCreated(view, savedInstanceState);
        init();

        Activity activity = getActivity();
        // Without an activity, no rows or listeners are created.
        if (activity == null) return;

        getVerticalGridView().setWindowAlignment(VerticalGridView.WINDOW_ALIGN_HIGH_EDGE);
        getVerticalGridView().setVerticalSpacing(GlobalVar.scaleVal(140));



        // Only ListRow has a presenter, so every item added to mAdapter must be a ListRow.
        ClassPresenterSelector classPresenterSelector = new ClassPresenterSelector();
        classPresenterSelector.addClassPresenter(ListRow.class, new ScheduleContentListRowPresenter());
        mAdapter = new ArrayObjectAdapter(classPresenterSelector);

        {//список серий
            // Row 0: episodes from setContent or sources from setContentCatch(…, 0).
            DataObjectAdapter listRowAdapter = new DataObjectAdapter(CardSelector.getPresenter());
            HeaderItem header = new HeaderItem(0, "");
            mAdapter.add(new ListRow(header, listRowAdapter));
        }
        {//список источников
            // Row 1: sources, the row focusCatch works on.
            DataObjectAdapter listRowAdapter = new DataObjectAdapter(CardSelector.getPresenter());
            HeaderItem header = new HeaderItem(0, "");
            mAdapter.add(new ListRow(header, listRowAdapter));
        }

        setAdapter(mAdapter);
        // Listeners are attached after the adapter, so selection callbacks always see both rows.
        setup();
    }

    protected void setup(){
        setOnItemViewSelectedListener((OnItemViewSelectedListener) (itemViewHolder, item, rowViewHolder, row) -> {
            Log.i(TAG, "getSelectedPosition: " + getSelectedPosition());
            currentRowViewHolder = rowViewHolder;
            if (getVerticalGridView() != null) {

                // The grid margins are set again on every selection change.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getVerticalGridView().getLayoutParams();
                params.setMargins(0, GlobalVar.scaleVal(276), 0, GlobalVar.scaleVal(100));
                getVerticalGridView().setLayoutParams(params);

                // Offset is in unscaled units before scaleVal: row 1 aligns low, 63, or 50 when
                // tagged "catchUp"; position 2 uses 86; row 0 aligns high, 77, 73 for "content" or
                // 50 for "catchUp". For example, row 0 tagged "content" gives scaleVal(73).
                int windowAlignmentOffset = 50;
                if (getSelectedPosition() == 1){
                    getVerticalGridView().setWindowAlignment(VerticalGridView.WINDOW_ALIGN_LOW_EDGE);
                    ListRow listRow = (ListRow) mAdapter.get(1);

                    if (!"catchUp".contentEquals(listRow.getContentDescription())){
                        windowAlignmentOffset = 63;
                    }
                }
                else
                if (getSelectedPosition() == 2){
                    windowAlignmentOffset = 86;
                }
                else
                {
                    getVerticalGridView().setWindowAlignment(VerticalGridView.WINDOW_ALIGN_HIGH_EDGE);
                    ListRow listRow = (ListRow) mAdapter.get(0);
                    Log.i(TAG, "getContentDescription: " + listRow.getContentDescription());
                    windowAlignmentOffset = 77;
                    if ("content".contentEquals(listRow.getContentDescription())){
                        windowAlignmentOffset = 73;
                    }
                    else if ("catchUp".contentEquals(listRow.getContentDescription())){
                        windowAlignmentOffset = 50;
                    }
                    Log.i(TAG, "setWindowAlignmentOffset: " + windowAlignmentOffset);
                }
                Log.i(TAG, "setWindowAlignmentOffset: " + windowAlignmentOffset);
                getVerticalGridView().setWindowAlignmentOffset(GlobalVar.scaleVal(windowAlignmentOffset));

                // Actions fire only for an item whose view currently has focus and only while the
                // sources dialog is marked as shown.
                if (item != null && itemViewHolder != null){
                    if (itemViewHolder.view.isFocused()){
                        if (PlaySourcesDialog.isShow){
                            if (item instanceof DataObjectAdapter.DataView && itemViewHolder != null)
                                if (itemViewHolder.view.isFocused()) {
                                    dataView = (DataObjectAdapter.DataView) item;
                                    // Each object type has its own metrics event, logged only on
                                    // the "schedule_dialog" page, and its own select action
                                    // carrying the id and the object; each check is a separate if.
                                    if (dataView.object instanceof Content){
                                        Content content = (Content) dataView.object;
                                        if ("schedule_dialog".equals(Metrics.getCurrentPage()))Metrics.event("focus_content", content.getId());
                                        action("select_content_list", content.getId(), content);
                                    }
                                    if (dataView.object instanceof CatchUp){
                                        CatchUp content = (CatchUp) dataView.object;
                                        if ("schedule_dialog".equals(Metrics.getCurrentPage()))Metrics.event("focus_catchup", content.getId());
                                        action("select_content_catch_up", content.getId(), content);
                                    }
                                    if (dataView.object instanceof Library){
                                        Library content = (Library) dataView.object;
                                        if ("schedule_dialog".equals(Metrics.getCurrentPage()))Metrics.event("focus_library", content.getId());
                                        action("select_content_library", content.getId(), content);
                                    }
                                }
                        }
                    }
                }

            }

        });

        setOnItemViewClickedListener((OnItemViewClickedListener) (itemViewHolder, item, rowViewHolder, row) -> {

            // Clicks are ignored while the sources dialog is not marked as shown.
            if (!PlaySourcesDialog.isShow) return;

            // Click handling mirrors selection but sends the play_ actions and does not require
            // focus.
            if (item != null && item instanceof DataObjectAdapter.DataView) {
               dataView = (DataObjectAdapter.DataView) item;

                if (dataView.object instanceof Content){
                    Content content = (Content) dataView.object;
                    if ("schedule_dialog".equals(Metrics.getCurrentPage()))Metrics.event("click_content", content.getId());
                    action("play_content_list", content.getId(), content);
                }


                if (dataView.object instanceof CatchUp){
                    CatchUp content = (CatchUp) dataView.object;
                    if ("schedule_dialog".equals(Metrics.getCurrentPage()))Metrics.event("click_catchup", content.getId());
                    action("play_catch_up_list", content.getId(), content);
                }

                if (dataView.object instanceof Library){
                    Library content = (Library) dataView.object;
                    if ("schedule_dialog".equals(Metrics.getCurrentPage()))Metrics.event("click_library", content.getId());
                    action("play_library_list", content.getId(), content);
                }

            }

        });
    }

    //выбрать анонс для показт сезонаов и тсерий
    protected void selectSchedule(ScheduleContent scheduleContent){
        // Only stores the schedule; it takes effect on the next episode load in setContent.
        currentScheduleContent = scheduleContent;
    }


    public void setContentCatch(Sources sources){
        // Fills row 0.
        setContentCatch(sources, 0);
    }



    /**
     * Empty or null sources tag the row "catchUp", clear it and send "empty_sources" with the row
     * index. Otherwise the row gets spacer -1, libraries, catch-ups and spacer -2, and only row 0
     * also gets a preselected item.
     */
    public void setContentCatch(Sources sources, int index) {

        final ListRow listRow = (ListRow) mAdapter.get(index);
        DataObjectAdapter adapter = (DataObjectAdapter) listRow.getAdapter();
        if ((sources == null) || sources.isEmpty()){
            listRow.setContentDescription("catchUp");
            adapter.setDataIndex(new DataObject[0]);
            action("empty_sources", index);
        }
        else
        {
            ArrayList<DataObject> catches = new ArrayList<>();
            catches.add(new WidthEmpty(-1, 720));
            if (sources.getLibrariesSize() > 0){
                catches.addAll(Arrays.asList(sources.getLibraryes()));
            }
            if (sources.catchUps != null){
                catches.addAll(Arrays.asList(sources.catchUps));
            }
            catches.add(new WidthEmpty(-2, 720));

            ScheduleContent sc = ScheduleContent.getScheduleContentCurrent();
            Log.i(TAG, "setContentCatch:" + index + " size: " + catches.size());

            // For row 0 the loop counts from 0 across the padded list, so a match gives its
            // adapter index; the leading spacer is never a match.
            int start = 1;
            if (index < mAdapter.size()) {
                Log.i(TAG, "set setContentCatch: " + index + " size: " + catches.size() );
                listRow.setContentDescription("catchUp");
                adapter.setDataIndex(catches.toArray(new DataObject[0]));

                if (index == 0) {
                    start = 0;
                    // For [spacer, library A, catch-up B, spacer] in live playback with B matching
                    // the current schedule, start ends at 2.
                    for (DataObject catchItem: catches) { //найти текущий просматриваемый
                        // Live playback matches a CatchUp by string id against the current
                        // schedule; vod matches a Library by id against Library.getCurrent().
                        if ((PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live)
                                && (sc != null)
                                && (catchItem instanceof CatchUp)
                                && (((CatchUp)catchItem).getStringId()
                                .equals( sc.getStringId()))
                                ) {
                            break;
                        }

                        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.vod) {
                            Library l = Library.getCurrent();

                            if ((l != null) && (catchItem instanceof Library)
                                    && (((Library) catchItem).getId() == l.getId())) {
                                break;
                            }
                        }
                        start++;
                    }
                    // текущий не найден: выбираем первый элемент после пустого
                    if (start == catches.size()) {
                        start = 1;
                    }

                    Log.i(TAG, "set setContentCatch: " + index + " size: " + catches.size() + " position: " + start );
                    ListRowPresenter.SelectItemViewHolderTask task = new ListRowPresenter.SelectItemViewHolderTask(start);
                    task.setSmoothScroll(false);
                    // Selects row 0 without animation, and the task moves to item start inside it.
                    setSelectedPosition(0, false, task);
                }
            }
        }
    }

    @Override
    protected void onEvent(String event, long param, Intent data) {
        super.onEvent(event, param, data);
        // On "progress", only the selected episode card is refreshed, and only when row 0 is
        // selected and tagged "content".
        if ("progress".equals(event)) {
                if (getSelectedPosition() == 0) { //если выбраны серии(контейнеры) обновим их
                    if (mAdapter != null){
                        ListRow listRow = (ListRow) mAdapter.get(0);
                        if (listRow != null) {
                            if ((currentRowViewHolder != null) && "content".contentEquals(listRow.getContentDescription())) {
                                Presenter.ViewHolder viewHolder =  currentRowViewHolder.getSelectedItemViewHolder();
                                if (viewHolder instanceof ContentEpisodeSourcePresenter.ContentEpisodeViewHolder){
                                    ((ContentEpisodeSourcePresenter.ContentEpisodeViewHolder) viewHolder).update();
                                }

                            }

                        }
                    }
                }
        }
    }


    public void focusCatch(){

        // Always works on row 1; the adapter data is read as DataView wrappers, whose object field
        // holds the item.
        final ListRow listRow = (ListRow) mAdapter.get(1);
        DataObjectAdapter adapter = (DataObjectAdapter) listRow.getAdapter();
        DataObjectAdapter.DataView[] catches = (DataObjectAdapter.DataView[]) adapter.getData();

        ScheduleContent sc = ScheduleContent.getScheduleContentCurrent();
        // With no current schedule the first real item (index 1) is chosen; with one, the search
        // looks for a CatchUp whose channel_id equals the current channel's id.
        int start = 1;
        if (catches != null) {
            if (sc != null) {
                start = 0;
                // For [spacer, catch-up on channel 5, catch-up on channel 7, spacer] with current
                // channel 7, start ends at 2.
                for (DataObjectAdapter.DataView catchItem : catches) { //найти текущий просматриваемый

                    if ((catchItem.object instanceof CatchUp)) {
                        CatchUp cu = (CatchUp) catchItem.object;
                        if ((ChannelList.getCurrent() != null) && (cu.channel_id == ChannelList.getCurrent().getId())) {
                            break;
                        }
                    }
                    start++;
                }
                // текущий не найден: выбираем первый элемент после пустого
                if (start == catches.length) {
                    start = 1;
                }
            }

            Log.i(TAG, "set setContentCatch: " + 1 + " size: " + catches.length + " position: " + start );
            ListRowPresenter.SelectItemViewHolderTask task = new ListRowPresenter.SelectItemViewHolderTask(start);
            task.setSmoothScroll(false);
            // Row 1 scrolls smoothly, while the item selection within it does not.
            setSelectedPosition(1, true, task);
        }
    }


    public void setContent(final Content content) {
        // Row 0 is tagged "content" immediately, before the episodes load.
        final ListRow listRow = (ListRow) mAdapter.get(0);
        listRow.setContentDescription("content");
        DataObjectAdapter adapter = (DataObjectAdapter) listRow.getAdapter();
        parentContent = content;
        Log.i(TAG, "setContent: " + (content == null ? null : content.name));
        // A null content clears row 0 and starts no load.
        if (content == null) {
            adapter.setData(new DataObject[0]);
        }
        else {
            content.loadEpisodes(new Content.LoaderEpisodesContents(){

                @Override
                public void onLoad(Content[] episodes) {
                    // An empty episode list leaves row 0 as it was.
                    if (episodes.length != 0) {

                        //если это локальная трансляция
                        //то всякую хрень лучше не выделять
                        if ((PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live)) {
                            if (currentScheduleContent == null) {
                                return;
                            }
                        }


                        // A newer content was set while loading, so this result is dropped.
                        if ((parentContent == null) || (parentContent.getId() != content.getId())){
                            return;
                        }

                        // position is 1-based, which equals the adapter index once the leading
                        // spacer is added; for example, a match on the third episode gives start
                        // 3.
                        int position = 0;
                        int start = 1;
                        for (Content episode: episodes) { //найти текущий просматриваемый
                            position ++;
                            // With a schedule, only its contentEpisode id counts; a schedule
                            // without contentEpisode finds no match and the first episode (index
                            // 1) is selected.
                            if (currentScheduleContent != null) {
                                if (currentScheduleContent.contentEpisode != null) {
                                    if (episode.getId() == currentScheduleContent.contentEpisode.getId()) {
                                        Log.d(TAG, "contentEpisode: " + episode.name + " position: " + start);
                                        // The select action for the matched episode is sent before
                                        // the row data is replaced.
                                        action("select_content_list", episode.getId(), episode);
                                        start = position;
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                if (Content.isCurrent(episode.getId())){
                                    Log.d(TAG, "contentEpisode: " + episode.name + " position: " + start);
                                    action("select_content_list", episode.getId(), episode);
                                    start = position;
                                    break;
                                }
                            }

                        }

                        ListRowPresenter.SelectItemViewHolderTask task = new ListRowPresenter.SelectItemViewHolderTask(start);
                        task.setSmoothScroll(false);

                        Log.i(TAG, "episodes: " + episodes.length);
                        ArrayList<DataObject> episodesArray = new ArrayList<>();
                        episodesArray.add(new WidthEmpty(-1, 720));
                        episodesArray.addAll(Arrays.asList(episodes));
                        episodesArray.add(new WidthEmpty(-2, 720));
                        // The row is replaced with the spacer-padded episodes, and then listeners
                        // are notified.
                        adapter.setDataIndex(episodesArray.toArray(new DataObject[0]));
                        adapter.notifyChangedData();
                        setSelectedPosition(0, false, task);
                        setSelectedPosition(0, false, task);
                    }
                }

                @Override
                public void onError(int error_code, Message message) {
                    // A failed load goes to the global error handler, and row 0 keeps its previous
                    // data.
                    GlobalVar.GlobalVars().error(message, 4);
                }
            });

        }

    }

    /**
     * Clears the data in both rows but leaves the rows and their content descriptions in place.
     */
    protected void restoreState(){
        for (int i = 0; i<2; i++){
            ListRow listRow = (ListRow) getAdapter().get(i);
            if (listRow != null) {
                if (listRow.getAdapter() != null) {
                    DataObjectAdapter adapter = (DataObjectAdapter) listRow.getAdapter();
                    adapter.setDataIndex(new DataObject[0]);
                }
            }
        }

    }
}
