/*
 * Tracks the music stream volume and moves it between a full level, volumeValue, and a lowered
 * level at 70% of it, volumeMin. One shared instance is created lazily by getInstance from the
 * WinTools context. AudioVolumeObserver reports volume changes, and these reset the two levels
 * unless they come within 500 ms of the last step this class made. That way its own steps are not
 * taken for user changes. setMin drops at once, while change animates between the levels over 500
 * ms.
 */
package ag.a24h._leanback.system.audio;

import ag.common.tools.WinTools;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

public class AudioSystem {
    private static final String TAG = AudioSystem.class.getSimpleName();
    final protected AudioManager audioManager;
    final protected AudioVolumeObserver audioVolumeObserver;
    /**
     * Last ringer mode reported by the observer.
     */
    protected int AudioVolumeMode;
    /**
     * Last music volume read here; stays 0 below Android P until the observer reports a change.
     */
    protected int audioVolumeValue;
    final protected int maxVolumeValue;
    /**
     * Full and lowered levels, with volumeMin kept at about 70% of volumeValue.
     */
    protected Integer volumeValue;
    protected Integer volumeMin;

    protected AudioSystem.State current = State.max;
    protected static AudioSystem audioSystem;
    /**
     * Time in ms of the last volume step made by this class; observer callbacks within 500 ms of
     * it are ignored.
     */
    protected long changing = 0;

    public static AudioSystem getInstance() {
        if( audioSystem == null ){
            audioSystem = new AudioSystem( WinTools.getContext() );
        }
        return audioSystem;
    }

    public void muteAll(){
        Log.i(TAG, "muteAll");
        // Switches focus polling off and back on after 1000 ms, posted on the calling thread's
        // looper.
        AudioFocusManager.setEnable( false );

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AudioFocusManager.setEnable( true );
            }
        }, 1000);
    }

    public AudioSystem( Context context ) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioVolumeObserver = new AudioVolumeObserver( context );

        volumeValue = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Math.round rounds halves up: a volume of 10 gives 7, and 15 gives round(10.5) = 11.
        volumeMin = Math.round(volumeValue * 70.0f / 100.0f);
        maxVolumeValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.i(TAG, "maxVolumeValue: "+maxVolumeValue + " volumeValue: "+ volumeValue);
        audioVolumeObserver.start( v -> {
            AudioVolumeMode = v;
            Log.i(TAG, "onAudioModeVolumeChanged: " + AudioVolumeMode );
        } , v -> {
            audioVolumeValue = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            Log.i(TAG, "AudioVolumeValue: " +audioVolumeValue +" current: "+current + " time: "+ ((System.currentTimeMillis()-changing) / 1000));
            // Changes within 500 ms of this class's own step are ignored, so its animation does
            // not overwrite the levels.
            if( System.currentTimeMillis()-changing > 500 ){
                // In the min state a user change moves the lowered level and derives the full one,
                // e.g. 6 gives volumeValue round(6 / 0.7) = 9. Otherwise the change is the new
                // full level, e.g. 12 gives volumeMin round(8.4) = 8.
                if( current == State.min ){
                    if( audioVolumeValue != volumeMin ){
                        volumeMin = audioVolumeValue;
                        volumeValue = Math.round( volumeMin / 0.7f );
                        Log.i(TAG, "new volumeMin: "+volumeMin + " volumeValue: "+ volumeValue + " for min");
                    }
                }else {
                    volumeValue = audioVolumeValue;
                    volumeMin = Math.round( volumeValue * 0.7f );
                    Log.i(TAG, "new volumeValue: "+volumeValue + " volumeMin: "+ volumeMin + " for max");
                }
            }
        } );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            audioVolumeValue = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            Log.i(TAG, "AudioVolumeValue: " +audioVolumeValue);
        }
    }

    public int getVolumeValue(){
        // Clamps the cached value to the stream maximum and recomputes volumeMin from that
        // maximum.
        if( audioVolumeValue > maxVolumeValue ){
            audioVolumeValue = maxVolumeValue;
            volumeMin = Math.round(maxVolumeValue * 70.0f / 100.0f);
        }
        return audioVolumeValue;
    }

    public int getValue() {
        // Reads the stream directly on Android P and newer, and returns 0 below it.
        int streamVolume = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            Log.i(TAG, "AudioVolumeValue: " + audioVolumeValue);
        }
        return streamVolume;
    }

    public void setVolume( int volume ){
        setAudioVolumeValue( volume );

    }

    protected void setAudioVolumeValue( int value )  {
        try {
            Log.i(TAG, "setAudioVolumeValue: " + value);
            // Flags 0 show no volume UI; any exception is logged and swallowed, so the volume may
            // stay unchanged with no error to the caller.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
        }catch ( SecurityException e ){
            Log.i(TAG, "setStreamVolume:", e);
        }catch ( Exception e ){
            Log.i(TAG, "setStreamVolume2:", e);
        }
    }

    public State getCurrent(){
        return current;
    }
    public void setMin() {
        // Jumps straight to volumeMin without animation, and sets changing first so the observer
        // ignores the resulting change.
        if( current == State.min ) return;

        if( volumeValue == null )
            volumeValue =  getVolumeValue();

        volumeMin = Math.round(volumeValue * 70.0f / 100.0f);

        changing = System.currentTimeMillis();
        current = State.min;
        setAudioVolumeValue( volumeMin );
        Log.i(TAG, "setMin:"+current);
    }

    public enum State { min, max };

     /**
      * Sets current first and does not check the old state. The update listener reads current on
      * every frame, so a later call during a running animation also reverses that animation's
      * direction.
      */
     public void change( State to  ) {
        Log.i(TAG, "change to:"+to+ " volumeMin: "+volumeMin + " volumeValue: "+ volumeValue + " dif: "+(volumeValue - volumeMin) );
        current = to;
        ValueAnimator animator = new ValueAnimator();
        if( volumeValue > maxVolumeValue ){
            volumeValue = maxVolumeValue;
        }
        // Example: volumeValue 10 gives volumeMin 7 and a difference of 3. Going to max steps 7 up
        // to 10, and going to min steps 10 down to 7.
        volumeMin = Math.round(volumeValue * 0.7f );
        Log.i(TAG, "change to:"+to+ " volumeMin: "+volumeMin + " volumeValue: "+ volumeValue + " dif: "+(volumeValue - volumeMin) + " fix");
        animator.setIntValues(0, volumeValue - volumeMin);
        animator.addUpdateListener(  animation -> {
            // Each frame refreshes changing, so the observer ignores every step of the animation.
            changing = System.currentTimeMillis();
            int value = current == State.max ? Math.round( volumeMin + ((Integer)animation.getAnimatedValue())) : Math.round(volumeValue  - ((Integer)animation.getAnimatedValue()));
          changing = System.currentTimeMillis();
           setAudioVolumeValue( value );
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                    changing = System.currentTimeMillis();
                Log.i(TAG, "change onAnimationEnd:"+to);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Refreshed again at the end so the last step is also ignored for 500 ms.
                changing = System.currentTimeMillis();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setDuration( 500 );
        animator.start();
        Log.i(TAG, "change to:"+to + " start");
    }
}
