/*
 * Plays video-on-demand streams in an ExoPlayer instance placed in the fragment's layout, and
 * reports player state outward through the base class's action events. onCreateView builds the
 * player once through initVideo. playUrl then picks an HLS, DASH or DRM-protected DASH source for
 * the current stream and starts playback, and onDestroy releases the player. Positions handed out
 * are the player position shifted by exoStart, which comes from the timeline period offset, and
 * callers add the base start-playback offset. Seek-preview events pause playback and merge rapid
 * seeks through seekNext and lastSeek, while listener callbacks turn ExoPlayer states into
 * play-state, finish and error reports.
 */
package ag.a24h.v4.vod;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.drm.DRMStream;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.PlayState;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.tools.exo.ExoUtil;
import ag.counters.Metrics;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.Locale;
import java.util.UUID;

/**
 * Registers itself as the player's listener in initVideo, so the callbacks below run for the one
 * player this fragment creates.
 */
public class VodPlayerEXOFragment extends VodPlayerBase implements
		Player.Listener {
	private final static String TAG = "VodPlayerEXOFragment";

	/**
	 * Holds the URL last passed to playUrl; in this class it is read only for the playback error
	 * metric in onPlayerError.
	 */
	protected String currentUrl = "";

	private StyledPlayerView mVideo;

	/**
	 * Stays null until initVideo runs with an attached activity, and goes back to null in
	 * releasePlayer; most methods return early while it is null.
	 */
	private SimpleExoPlayer player;
	private DataSource.Factory dataSourceFactory;
	private TrackSelector trackSelector;

	/**
	 * Offset in ms added to the raw player position, set in onTimelineChanged; a period that
	 * starts 5000 ms into its window gives -5000.
	 */
	private long exoStart = 0;
	/**
	 * Latest preview-seek target still waiting to be applied, with 0 meaning none is pending.
	 */
	private long seekNext = 0;
	/**
	 * Position sent by the last immediate preview seek, cleared to 0 by continuePlaySeek.
	 */
	private long lastSeek = 0;
	/**
	 * Id of the last video whose error went to Metrics, so repeated errors of the same video are
	 * reported once until another video fails.
	 */
	private long videoId = 0;

	/**
	 * Makes sure finish is sent only once per playUrl; playUrl resets it.
	 */
	private boolean isFinish = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		mMainView = inflater.inflate(R.layout.fragment_vod_player_exo, container, false);

		pbLoading = mMainView.findViewById(R.id.pbLoading);

		mVideo = mMainView.findViewById(R.id.Video);
		// The layout may lack the Video view, and then no player is built and every
		// player-dependent method stays inert.
		if( mVideo != null ) {
			initVideo();
		}
		init();
		return mMainView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releasing here frees the player's decoders and buffers once the fragment is gone.
		releasePlayer();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
			// The track selector is tied to the released player, so it is cleared along with it;
			// dataSourceFactory is kept.
			trackSelector = null;
		}
	}

	private DataSource.Factory buildDataSourceFactory() {
		return ExoUtil.getDataSourceFactory(getContext());
	}

	private void initVideo() {

		if( mVideo == null ) return;
		mVideo.setFocusable(false);
		mVideo.setFocusableInTouchMode(false);
		FragmentActivity activity = getActivity();

		if( activity != null ) {
			// Adaptive selection lets the player switch between bitrate variants of the stream.
			AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
			trackSelector = new DefaultTrackSelector(activity, videoTrackSelectionFactory);

			DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(activity);
			// Extension decoders, when present, are chosen ahead of the platform decoders.
			renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

			dataSourceFactory = buildDataSourceFactory();

			player = new SimpleExoPlayer.Builder(activity, renderersFactory)
					.setTrackSelector(trackSelector)
					.build();

			// The built-in controls are hidden; playback is driven only through this class's
			// methods and events.
			mVideo.setUseController(false);
			mVideo.setPlayer(player);
			player.addListener(this);
		}
	}

	@Override
	protected boolean isPlaying() {
		if( player == null ) return false;
		// Reports play-when-ready rather than actual playback, so it is already true while the
		// player is buffering.
		return player.getPlayWhenReady();
	}

	@Override
	protected long getDuration(){
		// Caches the total in duration: the first positive start offset plus exoStart plus player
		// duration is stored, and later calls only ever raise it. With start 0, exoStart 0 and a
		// 60000 ms stream, the result is 60000. While the player duration is still unknown the
		// cache stays 0.
		if( player != null )
			if( duration == 0 ) {
				if( player.getDuration() > 0 ) {
					Log.i(TAG, "position: duration:" + player.getDuration());
					if (getStartPlayback() + exoStart + player.getDuration() > 0) {
						duration = getStartPlayback() + exoStart + player.getDuration();
					}
				}
			} else {
				if( getStartPlayback() + exoStart + player.getDuration() > duration )
					duration = getStartPlayback() + exoStart + player.getDuration();

			}
		return duration;
	}

	@Override
	protected long getCurrentPosition(){
		if( player == null ) return 0;
		// Omits the start-playback offset; callers such as forward, rewind and updateTimer add
		// getStartPlayback themselves.
		return exoStart + player.getCurrentPosition();
	}

	@Override
	public void play(final String url) {
		// Resets the start offset and reports paused until onPlaybackStateChanged reports playing.
		setStartPlayback(0);
		action("playState", PlayState.PAUSED.getText());
		Log.i(TAG, "play:" + url);
		pbLoading.setVisibility(View.VISIBLE);
		playUrl(url);
	}

	@Override
	protected void seekTo(long milliseconds) {
		Log.i(TAG, "seekTo: " + milliseconds + " duration: " + duration);
		if( player!= null ) {
			// Hands the raw value to the player without removing exoStart or the start offset.
			player.seekTo(milliseconds);
			Log.i(TAG, "seekTo: " + milliseconds + " duration: " + duration);
		}
	}

	/**
	 * Builds a Widevine DASH source whose DRM session manager uses the stream's license URL. When
	 * DRM is unsupported it returns null, which lets mediaSource fall back to PlayReady.
	 */
	protected MediaSource mediaSourceDRM(DataSource.Factory dataSourceFactory, DRMStream drm ) {

		Uri uri = Uri.parse(drm.url);
		String licenseUrl = drm.license;
		UUID drmUuid = Util.getDrmUuid("widevine");
		drm.url = uri.toString();

		Log.i(TAG, "drm:" + licenseUrl + " url:" + uri );
		try {
			
			DefaultDrmSessionManager drmSessionManager = ExoUtil.buildDrmSessionManagerV18(drmUuid, licenseUrl);
			return new DashMediaSource.Factory(dataSourceFactory)
				.setDrmSessionManagerProvider(unusedMediaItem -> drmSessionManager)
				.setManifestParser(new FilteringManifestParser<>(new DashManifestParser(), null))
				.createMediaSource(MediaItem.fromUri(uri));
		} catch (UnsupportedDrmException e) {
			Log.i(TAG, "drm:" + licenseUrl + " url:" + uri, e);
			return null;
		}
	}
	/**
	 * PlayReady counterpart of mediaSourceDRM, built the same way; it returns null when that
	 * scheme is unsupported.
	 */
	protected MediaSource mediaSourceDRMPlay(DataSource.Factory dataSourceFactory, DRMStream drm ) {

		Uri uri = Uri.parse(drm.url);
		String licenseUrl = drm.license;

		UUID drmUuid = Util.getDrmUuid("playready");

		Log.i(TAG, "drm:" + licenseUrl + " url:" + uri );
		try {
			
			DefaultDrmSessionManager drmSessionManager = ExoUtil.buildDrmSessionManagerV18(drmUuid, licenseUrl);
			return new DashMediaSource.Factory(dataSourceFactory)
					.setDrmSessionManagerProvider(unusedMediaItem -> drmSessionManager)
					.setManifestParser(new FilteringManifestParser<>(new DashManifestParser(), null))
					.createMediaSource(MediaItem.fromUri(uri));
		} catch (UnsupportedDrmException e) {
			Log.i(TAG, "drm:" + licenseUrl + " url:" + uri, e);
			return null;
		}
	}

	/**
	 * Without DRM, the format comes from URL substrings: ".m3u8" or "formats=hls" selects HLS,
	 * ".mpd" selects DASH, and anything else is treated as HLS, so "a.mpd?formats=hls" plays as
	 * HLS. With DRM, only API 18 and later try dash_widevine and then dash_playready. The result
	 * is null when neither key is present, both fail, or the API is older.
	 */
	protected MediaSource mediaSource(Video.Episode.Stream st, String url) {

		MediaSource mediaSource = null;
		if( st.drm == null ) {

			Uri uri = Uri.parse(url);
			Log.i(TAG, "play:" + uri.toString());

			MediaItem mediaItem = MediaItem.fromUri(uri);

			if (url.contains(".m3u8") || url.contains("formats=hls")) {
				// Create a HLS mediaSource pointing to a playlist uri.
				mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
						.createMediaSource(mediaItem);
			} else if (url.contains(".mpd"))
				// .. and a DASH mediaSource pointing to a manifest uri.
				mediaSource = new DashMediaSource.Factory(dataSourceFactory)
						.createMediaSource(mediaItem);
			else {
				// Create a HLS mediaSource pointing to a playlist uri.
				mediaSource =  new HlsMediaSource.Factory(dataSourceFactory)
						.createMediaSource(mediaItem);
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				DRMStream widevine = st.drm.get("dash_widevine");
				if (widevine != null)
					mediaSource = mediaSourceDRM(dataSourceFactory, widevine);
				if (mediaSource == null && st.drm.get("dash_playready") != null) {
					mediaSource = mediaSourceDRMPlay(
							dataSourceFactory,
							st.drm.get("dash_playready"));
				}
			}
		}
		return mediaSource;
	}
	@Override
	protected void playUrl(final String url) {
		// Does nothing without a player or an attached activity, since getString below needs the
		// fragment attached.
		if (player == null)
			return;
		if(getActivity() == null)
			return;
		isFinish = false;
		Log.i(TAG, "url:" + url);
		currentUrl = url;
		// The spinner stays up until onPlaybackStateChanged sees play-when-ready.
		pbLoading.setVisibility(View.VISIBLE);

		try {
			MediaSource mediaSource = mediaSource( stream, url );
			// No usable source was found, so the spinner is hidden and a playback error is shown
			// instead of preparing the player.
			if (mediaSource == null) {
				pbLoading.setVisibility(View.GONE);
				GlobalVar.GlobalVars().error(new Message(new Message.Error(getString(R.string.error_play_vod))), 4);
				return;
			}
			player.setMediaSource(mediaSource);
			player.prepare();
			// With repeat off, the player reaches STATE_ENDED and the finish report can fire.
			player.setRepeatMode(Player.REPEAT_MODE_OFF);
			player.setPlayWhenReady(true);
		}
		catch (UnsatisfiedLinkError err) {
			// A native library failed to link; the alert appears only when the player_type
			// preference is set, and its button asks for the settings screen.
			if( GlobalVar.GlobalVars().getPrefBoolean("player_type"))
				WinTools.alert(getString(R.string.title_error), getString(R.string.error_init_play), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
							action("showSettings", 0);
					}
				});
		}
	}

	@Override
	protected void forward() {
		// Moves forward by one twentieth of duration and snaps to the nearest multiple of that
		// step. With duration 600000 the step is 30000, and position 95000 gives
		// round(125000/30000)=4, so the target is 120000. Any target past the end becomes duration
		// minus 1000.
		if( duration == 0 ) return;
		long step = Math.round(duration / 1F / 20);
		if( step == 0 ) return;
		long time = Math.round(1F * ( getStartPlayback() + getCurrentPosition() + step ) / step) * step;
		seek(time>duration?duration-1000:time, 0);
	}
	@Override
	protected void rewind() {
		// Subtracts half a step before rounding to a multiple of the step. With duration 600000
		// the step is 30000, and position 95000 gives round(80000/30000)=3, so the target is
		// 90000; a negative target is clamped to 0.
		if( duration == 0 ) return;
		int div = 20;
		int step = Math.round(duration / 1F / div);
		float f1 = getStartPlayback() + getCurrentPosition();
		float f2 = f1 - step/1F /2;
		float f3 = f2 / step;

		long time = Math.round(f3) * step;
		seek(time<0?0:time, 0);
	}

	@Override
	protected void VideoPause(){
		Log.i(TAG,"VideoPause");
		if( player != null ) {
			player.setPlayWhenReady(false);
			player.getPlaybackState();
		}
	}

	@Override
	protected void VideoStart(){
		if( player!= null ) {
			player.setPlayWhenReady(true);
			player.getPlaybackState();
		}
	}

	@Override
	protected void VideoStop(){
		if( player!= null ) {
			player.setPlayWhenReady(false);
		}
	}

	@Override
	public void onTimelineChanged(Timeline timeline, int reason) {
		if( player != null ) {
			// A period index outside the timeline, as with an empty one, means there is no offset.
			if( player.getCurrentPeriodIndex() >= timeline.getPeriodCount()) {
				exoStart = 0;
			} else {
				// Negating the period's position in its window makes exoStart + player position
				// measured from the period start.
				exoStart = -timeline.getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period()).getPositionInWindowMs();
				Log.i(TAG, "exoStart: " + exoStart);
			}
		}
	}

	@Override
	protected void onEvent(String event, long position, Intent data) {
		super.onEvent(event, position, data);
		switch (event) {
			// Pauses, then seeks only when the target falls in a different whole second from the
			// player position, so 12345 against 12900 does nothing.
			case "previewTempSeek":
				if( player != null ) {
					Log.i(TAG, "<seek previewTempSeek:" + position + " setPlayWhenReady: " + player.getPlayWhenReady());
					if (player.getPlayWhenReady()) {
						player.setPlayWhenReady(false);
						player.getPlaybackState();
					}
					if (position / 1000 != player.getCurrentPosition() / 1000) {
						// a previous seek is still pending: remember the target and apply it shortly
						if( lastSeek != 0 && lastSeek != player.getCurrentPosition() ) {
							if( seekNext == 0 ) {
								seekNext = position;
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									public void run() {
										action("previewTempSeekNext", position);
									}
								}, 50);
							}
							else
								seekNext = position;

							break;
						}
						player.seekTo(position);
						player.setPlayWhenReady(false);
						lastSeek = position;
						Log.i(TAG, ">play previewTempSeek:" + position / 1000);
					}
				}
				break;
			// Applies whatever target is stored at that moment and clears it, so a burst of
			// previews ends in one seek.
			case "previewTempSeekNext":
				if( seekNext != 0 && player != null ) {
					player.seekTo(seekNext);
					seekNext = 0;
				}
				break;
			case "continuePlaySeek":
				Log.i(TAG, "play previewTempSeek continuePlay:" + position / 1000);
				if( player != null )
					player.seekTo(position);
				// Resumes 10 ms after the seek and clears the preview state, so the next preview
				// starts fresh.
				Handler handler = new Handler();
				handler.postDelayed(this::VideoStart, 10);
				lastSeek = 0;
				seekNext = 0;
				break;
		}

	}

	@Override
	protected void saveTime(long position){
		Log.i(TAG,"SaveTime:" + position );
		super.saveTime(position);
	}

	@Override
	public void onPlaybackStateChanged(int playbackState) {
		if( player!= null ) {
			boolean playWhenReady = player.getPlayWhenReady();
			Log.i(TAG, "playWhenReady: " + playWhenReady + " playbackState:" + playbackState);
			// Stores the full duration as the saved position and sends finish only once per
			// playUrl.
			if( playbackState == Player.STATE_ENDED) {
				if( !isFinish ) {
					saveTime(duration);
					Log.i(TAG, "!Duration: finish " + duration);
					isFinish = true;
					action("finish", 0);
				}
			}
			else {
				// Any other state while play-when-ready, buffering included, hides the spinner and
				// reports playing.
				if( playWhenReady ) {
					pbLoading.setVisibility(View.GONE);
					action("pbLoading", 0);
					action("playState", PlayState.PLAYING.getText() );
				}
				else
					action("playState", PlayState.PAUSED.getText());
			}
		}
	}

	@Override
	public void onIsLoadingChanged(boolean isLoading) {}

	@Override
	public void onRepeatModeChanged(int repeatMode) {}

	@Override
	public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}

	@Override
	public void onPlayerError(PlaybackException error) {

		GlobalVar.GlobalVars().error(new Message(new Message.Error(WinTools.getContext().getString(R.string.error_play_vod))), 4);
		// The error message is shown on every failure, but the metric is sent only for a new video
		// id, with the position in seconds; RuntimeException is caught so the retry below is still
		// scheduled.
		if( mVideoPlay != null && mVideoPlay.id != videoId) {
			videoId = mVideoPlay.id;
			try {
				String message = error.getCause() == null ? error.getMessage() : error.getCause().getMessage();
				String type = error.getCause() == null ? error.getClass().getName() : error.getCause().getClass().getName();
				if( player != null) player.getCurrentPosition();
				Metrics.playbackError(error.errorCode, type, 4, currentUrl, player.getCurrentPosition() / 1000, message, mVideoPlay.source.id, 0);
			} catch (RuntimeException ex){
				ex.printStackTrace();
			}
		}
		// retry from the current position after a second
		Handler mHideHandler = new Handler();
		// Retries a second later by seeking to the absolute position, the start offset plus the
		// shifted player position.
		mHideHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				seek(getCurrentPosition() + getStartPlayback(),0);
				mHideHandler.removeCallbacks(this);
			}
		}, 1000);
	}

	@Override
	protected void updateTimer(boolean init){
		super.updateTimer(init);
		// While playing before autoStartPosition, jumps there and skips the info overlay for this
		// tick.
		if( isPlaying() && getStartPlayback() + getCurrentPosition() < autoStartPosition ) {
			seekTo(autoStartPosition);
			return;
		}
		// Rebuilds the overlay text on each timer tick while show_playback_info is on.
		if (GlobalVar.GlobalVars().getPrefBoolean("show_playback_info")) {
			String tr = "video: " + getVideoString();
			tr += "\naudio: " + getAudioString();
			action( "show_video_info", 0, new Name(0L,tr));
		}
	}

	private static String getPixelAspectRatioString(float pixelAspectRatio) {
		// Leaves out the ratio when it is unknown or square, and otherwise prints two decimals,
		// e.g. " par:1.33".
		return pixelAspectRatio == Format.NO_VALUE || pixelAspectRatio == 1 ? ""
				: (" par:" + String.format(Locale.US, "%.02f", pixelAspectRatio));
	}

	private static String getDecoderCountersBufferCountString(DecoderCounters counters) {
		if (counters == null) {
			return "";
		}
		// Syncs counters written by the playback thread before they are read; the labels stand for
		// skipped input, skipped output, rendered, dropped, max consecutive dropped and
		// dropped-to-keyframe buffers.
		counters.ensureUpdated();
		return " sib:"
				+ counters.skippedInputBufferCount
				+ " sb:"
				+ counters.skippedOutputBufferCount
				+ " rb:"
				+ counters.renderedOutputBufferCount
				+ " db:"
				+ counters.droppedBufferCount
				+ " mcdb:"
				+ counters.maxConsecutiveDroppedBufferCount
				+ " dk:"
				+ counters.droppedToKeyframeCount;
	}

	protected String getVideoString() {

		// Gives "none" with no player and an empty string until a video format and its counters
		// both exist.
		if( player == null ) return "none";

		Format format = player.getVideoFormat();
		DecoderCounters decoderCounters = player.getVideoDecoderCounters();

		if( format == null || decoderCounters == null ) return "";

		return format.sampleMimeType
			+ "(id:" + format.id +
			" r:" + format.width + "x" + format.height +
			getPixelAspectRatioString(format.pixelWidthHeightRatio)
			+ getDecoderCountersBufferCountString(decoderCounters)
			+ " bitrate:" + format.bitrate +
			")";
	}

	private String getAudioString() {

		// Gives an empty string with no player or before an audio format is known.
		if( player != null ) {
			Format format = player.getAudioFormat();
			if( format == null ) return "";
			return getAudioString(format);
		}
		return "";
	}

	private String getAudioString(Format format) {

		// Gives "no" while audio counters are missing and "no player" once the player has been
		// released.
		if( player != null ) {
			DecoderCounters decoderCounters = player.getAudioDecoderCounters();

			if( decoderCounters == null)
				return "no";

			return format.sampleMimeType
					+ " (id:"+ format.id + " language:" + format.language
					+ " hz:"+ format.sampleRate
					+ " ch:" + format.channelCount + getDecoderCountersBufferCountString(decoderCounters)
					+ ")";
		}
		return "no player";
	}

}
