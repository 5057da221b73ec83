/*
 * Shows the seasons of the video passed in the hosting activity's "video" intent extra as leanback
 * rows, one row per season holding that season's episode cards, and starts playback of a clicked
 * episode. A click sends a "playVideo" action with the episode id, and a "playVideo" event
 * arriving in onEvent calls playVideo. How playVideo plays depends on the host: inside VodActivity
 * it sends global actions; otherwise it checks source availability and age access, then launches
 * VodActivity for a result. When an activity result comes back, reload fetches the video again and
 * swaps each row's episodes in place. A "vodProgress" event stores a position in milliseconds,
 * which select writes into the chosen episode's history as seconds.
 */
package ag.a24h.v5.archive;

import ag.a24h.R;
import ag.a24h._leanback.common.AtvFragment;
import ag.a24h.api.Message;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.History;
import ag.a24h.home.CardPresenterSelector;
import ag.a24h.v4.vod.VodActivity;
import ag.common.data.ArrayObjectAdapter;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.RowHeaderView;
import androidx.leanback.widget.RowPresenter;

public class EpisodeFragment extends AtvFragment
{

    /**
     * Set from the intent extra in onActivityCreated and replaced by reload; row index s in the
     * adapter always corresponds to seasons()[s] of this object.
     */
    private Video nCurrentVideo;
    protected  ArrayObjectAdapter mAdapter;
    /**
     * Last "vodProgress" value in milliseconds; select converts it to seconds, and while it is 0
     * select leaves episode history seconds untouched.
     */
    private long currentProgress = 0;

    public void loadData(){}

    /**
     * Season numbers are treated as 1-based row indexes, so season 2 selects row 1. The task runs
     * with that row's view holder, finds the episode's index among the season's episodes by id,
     * and moves the row's grid selection there.
     */
    public void select( Video.Episode episode ){

        // A null episode leaves the current selection as it is.
        if ( episode == null ){
            return;
        }

        setSelectedPosition( episode.season - 1, false, new Presenter.ViewHolderTask(){
            @Override
            public void run(Presenter.ViewHolder holder) {

                super.run( holder );
                ListRowPresenter.ViewHolder h = (ListRowPresenter.ViewHolder) holder;

                Video.Episode[] episodes = nCurrentVideo.seasons()[episode.season - 1].episodes();

                // position counts the non-matching episodes skipped so far, so at a match it
                // equals that episode's index in the row.
                int position = 0;
                for( Video.Episode episode_: episodes ) {
                    if ( episode_.getId() != episode.getId() ){
                        position++;
                        continue;
                    }
                    // Guarantees a History object exists before progress seconds are written into
                    // it.
                    if ( episode_.history == null ){
                        episode_.history = new History();
                    }

                    h.getGridView().setSelectedPosition(position);
                    if ( currentProgress > 0 ) {
                        if (episode_.history == null) {
                            episode_.history = new History();
                        }
                        // Rounds to whole seconds, e.g. 90400 ms gives 90.4, stored as 90, and
                        // 1500 ms gives 1.5, stored as 2.
                        episode_.history.seconds = Math.round( currentProgress / 1000.0f );

                        // The grid may have no adapter attached yet; the redraw of the changed
                        // card is skipped in that case.
                        if (h.getGridView().getAdapter() != null) {
                            h.getGridView().getAdapter().notifyItemChanged(position );
                        }
                    }

                }

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after every activity result, including the VodActivity started by playVideo with
        // request code 1, so the rows show freshly loaded episode data.
        reload();
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {

        super.onEvent(event, id, data);

        // Events other than these two are handled only by the superclass.
        switch (event){
            case "vodProgress":
                // For "vodProgress" the id parameter carries the playback position rather than an
                // item id.
                this.currentProgress = id;
                break;
            case  "playVideo" :
                playVideo(id);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        Log.i(TAG, "onCreate");
        super.onActivityCreated(savedInstanceState);
        init();

        // Only ListRow has a presenter, so mAdapter holds ListRows only, which reload relies on
        // when it casts each item.
        ClassPresenterSelector classPresenterSelector = new ClassPresenterSelector();
        classPresenterSelector.addClassPresenter( ListRow.class, new CommonListRowPresenter() );
        mAdapter = new ArrayObjectAdapter( classPresenterSelector );
        setAdapter( mAdapter );

        if ( getActivity() != null && getActivity().getIntent() != null ) {

            // Without a "video" extra no rows are built and no click or selection listeners are
            // installed.
            nCurrentVideo = (Video) getActivity().getIntent().getSerializableExtra("video");

            if (nCurrentVideo != null ) {

                Video.Season[] seasons = nCurrentVideo.seasons();

                CardPresenterSelector episodePresenter = new CardPresenterSelector();
                // Header ids equal the row's index in mAdapter, and that id is what the
                // "select_row" action reports.
                int id = 0;
                for (Video.Season season : seasons) {
                    DataObjectAdapter dataAdapter = new DataObjectAdapter(episodePresenter );
                    // The label uses the season's own id, not its position, followed by the
                    // localized word for season.
                    String season_num = season.getId() + " " + WinTools.getString( R.string.season );
                    HeaderItem header = new HeaderItem( id, season_num );
                    dataAdapter.setDataIndex( season.episodes(), null  );
                    mAdapter.add(new ListRow( header, dataAdapter ) );
                    id++;
                }

                // Every clicked item is cast to DataView, and the id of its wrapped object is sent
                // as the episode id.
                setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> action("playVideo",
                        ((DataObjectAdapter.DataView) item).object.getId()));

                setOnItemViewSelectedListener((view, item, rowViewHolder, row) -> {
                    if (item instanceof DataObjectAdapter.DataView) {
                        // The focus metric records the card's position within its row;
                        // "select_row" is sent for every selection, DataView or not.
                        Metrics.event("episode_position_focus", ((DataObjectAdapter.DataView) item).position);
                    }
                    action("select_row", row.getId());
                });
            }
        }
    }

    private void reload(){
        // Reloads the video by id and rebinds each existing row to the same-index season of the
        // new data. Rows are never added or removed, so a season beyond the current row count is
        // not shown. A load error is passed to the global error display.
        Video.one( nCurrentVideo.id , new Video.LoaderOne() {
            @Override
            public void onLoad(Video video) {

                nCurrentVideo = video;

                Video.Season[] seasons = nCurrentVideo.seasons();
                for ( int s = 0; s < getAdapter().size(); s++ ) {

                    ListRow row = (ListRow)getAdapter().get( s );
                    // Skips rows whose season no longer exists in the reloaded data, leaving their
                    // old episodes in place.
                    if ( s < seasons.length ){
                        ((DataObjectAdapter)row.getAdapter()).setDataIndex( seasons[ s ].episodes() );
                    }

                }
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error( message, 2 );
            }
        });
    }

    /**
     * Acts only when hosted in VodActivity, sending "vodVideoRestart" in place of "vodVideo"; in
     * any other host it does nothing.
     */
    public void restartPlayVideo(long episodeId){

        if ( getActivity() instanceof VodActivity ){
            Metrics.event("play_episode", episodeId );

            GlobalVar.GlobalVars().action("vodVideoRestart", episodeId, nCurrentVideo );
            GlobalVar.GlobalVars().action("hide_mode_video", 0);
        }
    }

    public void playVideo( long episodeId )
    {

        if ( getActivity() instanceof VodActivity ){

            Metrics.event("play_episode", episodeId );

            GlobalVar.GlobalVars().action("vodVideo", episodeId, nCurrentVideo );
            GlobalVar.GlobalVars().action("hide_mode_video", 0);
       } else if( Video.notExist( nCurrentVideo.source.id)) {

           // When the video's source is reported as not existing, this fragment and a pending
           // "playVideo" destination for this episode are stored before the access message is
           // shown.
           Destination.baseFragment = this;
           WinTools.getActivity().setDestination( new Destination( nCurrentVideo.id, "playVideo", episodeId ));
           nCurrentVideo.accessMessage();

        } else if( nCurrentVideo != null && ( nCurrentVideo.age < 18 || ! AgeTime.notAccess() )) {

            // Reached only when the age rating is under 18 or AgeTime.notAccess() is false;
            // otherwise the click has no effect.
            Intent intent = new Intent( getActivity(), VodActivity.class);
            intent.putExtra("video", nCurrentVideo);
            intent.putExtra("episode_id", episodeId );

            startActivityForResult(intent, 1);
        }
    }

    class CommonListRowPresenter extends ListRowPresenter {
        CommonListRowPresenter() {
            // Focus zoom factor 0 and false for the focus dimmer, so cards neither zoom nor dim
            // when focused.
            super( 0, false);
        }

        @Override
        protected void initializeRowViewHolder(RowPresenter.ViewHolder holder) {
            super.initializeRowViewHolder(holder);


            final ViewHolder vh = (ViewHolder) holder;

            // Rows start 140 scaled pixels from the left, and the focused card is aligned at 30
            // percent of the row's width.
            vh.getGridView().setPadding(GlobalVar.scaleVal( 140 ), 0, 0, 0);
            vh.getGridView().setWindowAlignmentOffsetPercent( 30 );

            vh.getGridView().setHorizontalSpacing( GlobalVar.scaleVal( 14 ) );
            vh.getGridView().setVerticalSpacing(0 );

            // Runs for every row holder initialization, each time installing a new
            // HomeHeaderPresenter and turning off row shadows.
            setHeaderPresenter(new HomeHeaderPresenter());
            setShadowEnabled(false);
        }
    }

    class HomeHeaderPresenter extends RowHeaderPresenter {

        @Override
        public void onBindViewHolder( Presenter.ViewHolder vh, Object item) {

            super.onBindViewHolder(vh, item);

            final RowHeaderPresenter.ViewHolder holder = (RowHeaderPresenter.ViewHolder) vh;

            final RowHeaderView tv =  holder.view.findViewById( androidx.leanback.R.id.row_header );

            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal( 22 ));
            tv.setPadding( GlobalVar.scaleVal( 30 ), 0, 0,0);

            // The header height is fixed at 30 scaled pixels to fit the 22-pixel text set above.
            holder.view.getLayoutParams().height  = GlobalVar.scaleVal( 30 );

            // hide the header text when the row has no title
            if ( tv.getText().equals("")){
                tv.setVisibility(View.GONE);
            } else {
                tv.setVisibility(View.VISIBLE);
            }
        }
    }
}
