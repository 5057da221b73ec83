/*
 * Watches system settings for changes, comparing the ringer mode and six stream volumes with the
 * last values seen. It calls one listener when the ringer mode changes and another with the
 * indexes of the streams that changed. start registers a content observer on the Settings.System
 * URI and its descendants, delivering on the main looper, and stop unregisters it. The baseline is
 * taken when the observer is built, so callbacks report only changes made after start.
 */
package ag.a24h._leanback.system.audio;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;

public class AudioVolumeObserver {

    private final Context mContext;
    private AudioVolumeContentObserver mAudioVolumeContentObserver;

    public AudioVolumeObserver(Context context) {
        mContext = context;
    }

    /**
     * Must be stop listener before activity onDestroy
     */
    public void start(OnAudioModeVolumeChangedListener listenerMode,
                                            OnAudioStreamVolumeChangedListener listenerStream
                                            ) {
        try {
            // Stopping first keeps repeated start calls from leaving two observers registered.
            stop();

            // Callbacks run on the main thread, whatever thread called start.
            Handler handler = new Handler(Looper.getMainLooper());
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            mAudioVolumeContentObserver = new AudioVolumeContentObserver(handler, audioManager, listenerMode, listenerStream );
            // With descendants included, any system setting change triggers onChange, not only
            // volume changes.
            mContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true,
                    mAudioVolumeContentObserver);
        } catch (NoSuchFieldError | NoSuchMethodError nsfme) {
            // On such errors the stack trace is printed and start returns without throwing.
            nsfme.printStackTrace();
        }
    }

    public void stop() {
        if (mAudioVolumeContentObserver == null) {
            return;
        }
        mContext.getContentResolver().unregisterContentObserver(mAudioVolumeContentObserver);
        mAudioVolumeContentObserver = null;
    }

    private static class AudioVolumeContentObserver extends ContentObserver {

        private final AudioManager mAudioManager;
        private final OnAudioModeVolumeChangedListener mVolumeModeListener;
        private final OnAudioStreamVolumeChangedListener mVolumeStreamListener;
        /**
         * Index order is 0 voice call, 1 system, 2 ring, 3 music, 4 alarm, 5 notification;
         * listeners get these indexes, not the AudioManager stream constants.
         */
        private final int[] currentVolumeStreams = new int[6];
        private final int[] lastVolumeStreams = new int[6];
        /**
         * One list is reused and cleared on each onChange, so a listener should not keep a
         * reference to it.
         */
        private final ArrayList<Integer> changedVolumeStreams = new ArrayList<>();
        private int lastVolumeMode;

        public AudioVolumeContentObserver(Handler handler, AudioManager audioManager,
                                          OnAudioModeVolumeChangedListener listenerMode,
                                          OnAudioStreamVolumeChangedListener listenerStream) {
            super(handler);
            mAudioManager = audioManager;
            mVolumeModeListener = listenerMode;
            mVolumeStreamListener = listenerStream;
            // The baseline read here means the first onChange reports only differences from the
            // moment of start.
            lastVolumeMode = mAudioManager.getRingerMode();
            lastVolumeStreams[0] = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            lastVolumeStreams[1] = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
            lastVolumeStreams[2] = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
            lastVolumeStreams[3] = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            lastVolumeStreams[4] = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            lastVolumeStreams[5] = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        }

        @Override
        public void onChange(boolean selfChange) {
            int currentVolumeMode = mAudioManager.getRingerMode();
            currentVolumeStreams[0] = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            currentVolumeStreams[1] = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
            currentVolumeStreams[2] = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
            currentVolumeStreams[3] = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            currentVolumeStreams[4] = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            currentVolumeStreams[5] = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            // The ringer mode listener is called before the stream listener, and each is called
            // only when its values differ.
            if (currentVolumeMode != lastVolumeMode) {
                lastVolumeMode = currentVolumeMode;
                mVolumeModeListener.onAudioModeVolumeChanged(currentVolumeMode);
            }
            changedVolumeStreams.clear();
            for (int i =0 ; i< 6; i++) {
                // The last value is updated as it is compared, so each change is reported once.
                if (currentVolumeStreams[i] != lastVolumeStreams[i]) {
                    lastVolumeStreams[i] = currentVolumeStreams[i];
                    changedVolumeStreams.add(i);
                }
            }
            if (!changedVolumeStreams.isEmpty()) {
                mVolumeStreamListener.onAudioStreamVolumeChanged(changedVolumeStreams);
            }
        }
    }

    public interface OnAudioModeVolumeChangedListener {
        void onAudioModeVolumeChanged(int currentVolumeMode);
    }

    public interface OnAudioStreamVolumeChangedListener {
        void onAudioStreamVolumeChanged(ArrayList<Integer> streams);
    }
}
