/*
 * Plays one promo video in a loop inside this fragment with ExoPlayer, with no on-screen controls.
 * onCreateView builds the player and calls play, which loads mediaFile. So setPlayUrl must be
 * called first: if mediaFile is null, nothing is loaded and only an error retry calls play again.
 * The fragment listens to its own player. The first tracks change shows the view, the ended state
 * seeks back to the start, and errors retry play before the view is hidden. Pause, resume and stop
 * only toggle setPlayWhenReady, and the player is released on detach or before a new one is built.
 */
package ag.a24h._leanback.system;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.common.tools.GlobalVar;
import ag.common.tools.exo.ExoUtil;
import ag.counters.Metrics;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;

public class PromoVideoFragment extends Base24hFragment implements Player.Listener {
    protected static final String TAG = PromoVideoFragment.class.getSimpleName();

    /**
     * URL given to the player, set only through setPlayUrl.
     */
    protected String mediaFile;

    /**
     * Counts player errors over the fragment's life; play does not reset it, so the retry limit is
     * not per play call.
     */
    protected int errorCount = 0;
    /**
     * Cleared by each play call and set by the first tracks change after it, so the view is made
     * visible once per play.
     */
    protected boolean startPlay = false;
    protected StyledPlayerView mVideo ;

    public void setPlayUrl( String url){
        mediaFile= url.contains("http") ? url : "http:"+url;

    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.Listener.super.onIsPlayingChanged(isPlaying);
        // Reports promo_play_start with 1 when playback starts and 0 when it stops or pauses.
        action("promo_play_start", isPlaying?1L:0L);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    private int scaleType=0;
    public void setScaleType( int scaleType ){
        this.scaleType=scaleType;
        if( mVideo != null  )
            mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mMainView= inflater.inflate(R.layout.fragment_promo_video, container, false);
        init();
        // If building the player runs out of memory, the host activity is asked to free memory
        // when it is an EventsActivity, and then playback is built once more. A second
        // OutOfMemoryError is not caught. On any other activity the error is dropped and no player
        // exists.
        try {
            initPlayback();
        }catch (OutOfMemoryError ignored){
            if( getActivity() instanceof  EventsActivity ) {
                ((EventsActivity) getActivity()).freeMemory();
                initPlayback();
            }
        }
        return mMainView;
    }

    private void initPlayback() {
        initVideo();
        play();
    }

    private void initVideo() {
        // When detached, mVideo and player are left null, and play then returns early.
        if( getContext() == null ) return;
        // Releasing first keeps a rebuild from leaving the previous player running.
        releasePlayer();
        mVideo = mMainView.findViewById(R.id.video);
        mVideo.setFocusable(false);
        mVideo.setFocusableInTouchMode(false);
        DefaultTrackSelector.Parameters trackSelectorParameters = new DefaultTrackSelector.Parameters.Builder( getContext()).build();

        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();

        FragmentActivity activity =getActivity();
        if( activity != null ) {
            trackSelector = new DefaultTrackSelector( activity, videoTrackSelectionFactory );
            trackSelector.setParameters(trackSelectorParameters);
        }
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getContext());
        // Включить fallback
        renderersFactory.setEnableDecoderFallback(true);
        // With PREFER, extension decoders are tried ahead of the platform decoders.
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        mVideo.setRepeatToggleModes(Player.REPEAT_MODE_ALL);
        player = new ExoPlayer.Builder(getContext(),renderersFactory ).build();

        mVideo.setUseController(false);
        mVideo.setPlayer(player);
        // The fragment is the listener, so the error, tracks and state callbacks below all come
        // from this player.
        player.addListener(this);
        mVideo.setResizeMode( AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Errors 1 to 5 each schedule play again after 1000 ms, and only the first is sent to
        // Metrics, with the cause's message and class when there is a cause and the position in
        // whole seconds. A sixth error reports playback_error and hides the video view instead.
        if( errorCount < 5 ) {
            if( errorCount == 0) {
                String msg = (error.getCause() == null) ? error.getMessage() : error.getCause().getMessage();
                String ex = (error.getCause() == null) ? error.getClass().getName() : error.getCause().getClass().getName();
                Metrics.playbackError( error.errorCode, ex, 0, mediaFile, player.getCurrentPosition()/1000, msg, 0, 0);
            }
            errorCount++;
            // A Handler built with no Looper posts to the calling thread's looper, and play then
            // rebuilds and prepares the media source.
            new Handler().postDelayed( this::play, 1000);
            Log.i(TAG, "error");
        }else {
            action("playback_error", 0L );
            mMainView.findViewById(R.id.video).setVisibility(View.GONE);
        }

    }

    @Override
    public void onTracksChanged(@NonNull Tracks tracks) {
        Player.Listener.super.onTracksChanged(tracks);
       // Only the first tracks change after play reveals the view; later changes during the same
       // play do nothing.
       if( !startPlay ) {
           startPlay = true;
           if( mVideo != null )
               mVideo.setVisibility( View.VISIBLE );
       }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        Log.i(TAG, "playbackState: "+playbackState);
        // The loop is made here: on the ended state the player seeks to window 0 at position 0 and
        // plays again.
        if( Player.STATE_ENDED ==  playbackState ) {
            if (player != null ) {
                player.seekTo( 0, 0 );
                player.setPlayWhenReady( true );
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (player != null ) {
            player.setPlayWhenReady( true );
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause and onStop only pause, so the same player resumes in onResume.
        if ( player != null ) {
            player.setPlayWhenReady( false );
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "stop");
        if ( player != null)
            player.setPlayWhenReady( false );
    }

    @Override
    public void onDetach() {
        // The player is released on detach (and before a new one is built); onPause and onStop just
        // pause it, so it survives stop/start.
        releasePlayer();
        super.onDetach();
    }

    private void releasePlayer() {
        Log.i(TAG, "releasePlayer");
        if (player != null) {
            player.release();
            player = null;
            // The track selector goes with the player, and initVideo builds a new one.
            trackSelector = null;
        }
    }

    private DefaultTrackSelector trackSelector;
    private ExoPlayer player;

    void play() {
        // Reset first so that the next tracks change reveals the view again.
        startPlay = false;
        if( getActivity() == null  || player == null ) return;
        // Registers the current activity with GlobalVar before the media is loaded.
        GlobalVar.GlobalVars( ).setActivity( getActivity() );
        if( mediaFile != null ){
            Log.i(TAG, "play: " + mediaFile);

            Uri uri = Uri.parse( mediaFile );
            DataSource.Factory dataSourceFactory = ExoUtil.getDataSourceFactory( getContext() );
            // A progressive source loads the URL as one media file through the data source factory
            // from ExoUtil.
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(uri));
            player.setMediaSource(mediaSource);
            // Video is scaled to fit the surface.
            player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            player.prepare();
            player.setPlayWhenReady( true );
        }
    }

}
