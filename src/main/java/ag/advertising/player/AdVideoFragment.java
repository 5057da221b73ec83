/*
 * Plays one ad video with ExoPlayer inside the AdPlayerFragment frame and reports its lifecycle to
 * the base class through action events: duration, progress, completion, errors, clicks and skips.
 * onCreateView inflates the layout, creates the player in initVideo and then starts it in play,
 * which returns early without a player, so that order matters. Timer ticks that arrive as
 * "update_timer_action" events drive updateTimer, which polls the player for duration and
 * position. The "adv_finish" event or detaching releases the player and sets it to null, and the
 * AdComplete flag keeps "ad_complete" to one report per play.
 */
package ag.advertising.player;

import ag.a24h.R;
import ag.a24h.api.billing.QuickPackets;
import ag.advertising.models.XMLVastModels;
import ag.common.tools.GlobalVar;
import ag.common.tools.exo.ExoUtil;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;

public class AdVideoFragment extends AdPlayerFragment implements Player.Listener {
    protected static final String TAG = "AdVideoFragment";
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    /**
     * Set false by play and true on the end of playback or by stop, so a stop suppresses any later
     * "ad_complete".
     */
    private boolean AdComplete = false;
    /**
     * Last position sent as "ad_progress"; starting at -1 lets the first position, even 0, be
     * reported.
     */
    private long positionPlayback = -1L;

    /**
     * Packs the media file, quick packets and disable flag into the fragment arguments, which
     * Android keeps when the fragment is recreated.
     */
    public static AdVideoFragment newInstance(XMLVastModels.MediaFile adUrl, QuickPackets[] qp, boolean allowDisable) {
        AdVideoFragment fragment = new AdVideoFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ad_url", adUrl);
        bundle.putSerializable("ad_quick_packets", qp);
        bundle.putBoolean("allowDisable", allowDisable);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_ad_video, container, false);

        // init runs before initVideo and play, and play needs the player that initVideo builds;
        // initControls runs after play.
        init();
        initVideo();
        play();
        initControls();
        return mMainView;
    }


    private void initVideo() {
        if (getContext() == null)
            return;
        // The view is kept unfocusable so remote keys reach the fragment's own controls rather
        // than the video surface.
        StyledPlayerView playerView = mMainView.findViewById(R.id.Video);
        playerView.setFocusable(false);
        playerView.setFocusableInTouchMode(false);
        DefaultTrackSelector.Parameters trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder(getContext()).build();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            trackSelector = new DefaultTrackSelector(activity, videoTrackSelectionFactory);
            trackSelector.setParameters(trackSelectorParameters);
        }
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getContext());
        // Extension decoders are preferred over platform decoders when both can handle the stream.
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        player = new SimpleExoPlayer.Builder(getContext(), renderersFactory).build();
        // The built-in controller is hidden; pause, resume and skip come through this fragment's
        // overrides.
        playerView.setUseController(false);
        playerView.setPlayer(player);
        player.addListener(this);
    }

    @Override
    public void setAllowDisable(boolean allowDisable) {
        super.setAllowDisable(allowDisable);
        // Shows the controls when disabling the ad is allowed and removes them otherwise.
        if(allowDisable) {
            initControls();
        }
        else{
            disableControls();
        }
    }

    @Override
    protected void clickTime() {
        if(player!=null){
            action("ad_click", player.getContentPosition());
        }
    }

    @Override
    protected void clickPayment() {
        action("ad_payment",player.getContentPosition());
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        switch (action) {
            case "adv_finish":
                Log.i(TAG, "adv_finish");
                releasePlayer();
                break;
            case "update_timer_action":
                updateTimer();
                break;
            case "ad_skip_coll_start":
                // Reports position 0 if the player has already been released.
                action("ad_skip_coll", player==null?0:player.getContentPosition());
                break;
        }
    }


    protected boolean isPlaying() {
        if (player == null) return false;
        // Counts buffering as playing, because only the intent to play and a state other than
        // ended are checked.
        return player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED;
    }


    protected void updateTimer() {
        if (player == null) return;
        // After the end, no further duration or progress events are sent.
        if (player.getPlaybackState() == Player.STATE_ENDED) return;

        // check total time video
        Log.i(TAG, "ad_duration: " + duration);
        // The duration is sent again whenever it changes; while ExoPlayer does not know it yet, it
        // returns an unset negative value, which keeps duration at or below 0 and is reported on
        // every tick until a real length arrives.
        if (duration <= 0 || duration != player.getDuration()) {
            duration = player.getDuration();
            action("ad_duration", duration);
        }

        if (isPlaying()) {
            long pos = player.getCurrentPosition();
            // Sends progress only when the position moved, so a stalled or paused player sends
            // nothing. For example, ticks at 4000, 4000, 5000 ms send 4000 and 5000.
            if (pos != positionPlayback) {
                Log.i(TAG, "progress: " + pos + " duration: " + duration);
                action("ad_progress", pos);
                positionPlayback = pos;
            }
        }
    }


    @Override
    public void onPlaybackStateChanged(@Player.State int playbackState) {
        // report completion once when playback ends
        if (playbackState == Player.STATE_ENDED) {
            Log.i(TAG, "ended:" + AdComplete);
            // The ended state can be entered again after a replay; the flag limits the report to
            // once per play.
            if (!AdComplete) {
                AdComplete = true;
                action("ad_complete", 0);
            }
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Log.i(TAG, "error");
        action("ad_error", 0);
    }

    @Override
    void resume() {
        if (player != null) player.setPlayWhenReady(true);
    }

    @Override
    void pause() {
        if (player != null) player.setPlayWhenReady(false);
    }

    @Override
    void stop() {
        Log.i(TAG, "stop");
        // Marking the ad complete here keeps a later end of playback from sending "ad_complete".
        AdComplete = true;
        if (player != null) player.setPlayWhenReady(false);
    }

    @Override
    public void onDetach() {
        // The player is freed before the base class detaches.
        releasePlayer();
        super.onDetach();
    }

    private void releasePlayer() {
        Log.i(TAG, "releasePlayer");
        if (player != null) {
            player.release();
            // Clearing the reference makes later calls see that no player exists.
            player = null;
            trackSelector = null;
        }
    }

    @Override
    void play() {
        if (getActivity() == null)
            return;
        if (player == null)
            return;
        // Each play resets the completion flag and duration so a new ad reports both afresh.
        initControls();
        AdComplete = false;
        duration = 0;
        // Moves the skip background to the left by a screen-scaled offset.
        bgSkip.setTranslationX(GlobalVar.scaleVal(-150));
        GlobalVar.GlobalVars().setActivity(getActivity());
        // The media file's value is the video URL, loaded as a single progressive file rather than
        // an adaptive stream.
        Uri url = Uri.parse(mediaFile.getValue());
        Log.i(TAG, "play: " + mediaFile.getValue());
        DataSource.Factory sourceFactory = ExoUtil.getDataSourceFactory(getContext());

        ProgressiveMediaSource AdVideoSource = new ProgressiveMediaSource.Factory(sourceFactory)
                .createMediaSource(MediaItem.fromUri(url));

        player.setMediaSource(AdVideoSource);
        player.prepare();

        player.setPlayWhenReady(true);
        showQuickPackets();
        // set focus
        if(mMainView.findViewById(R.id.payment).isFocused()){
            mMainView.findViewById(R.id.payment).requestFocus();
        }
        else {
            mMainView.findViewById(R.id.time_view).requestFocus();
        }
    }
}
