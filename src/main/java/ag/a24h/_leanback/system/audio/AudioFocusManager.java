/*
 * Keeps requesting media audio focus every five seconds while a static enable flag is on, and
 * turns focus changes into app-wide actions. The constructor does the setup only on Android O or
 * newer when one of the vendor checks passes. Otherwise it returns before setting the singleton,
 * so getInstance gives null and audioManager stays unset. The enable flag is static and shared:
 * the constructor turns it off, and AudioSystem.muteAll turns it off and back on a second later.
 */
package ag.a24h._leanback.system.audio;

import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.wrapper.SberWrapper;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
    protected static final String TAG = AudioFocusManager.class.getSimpleName();
    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;
    private AudioAttributes audioAttributes;

    /**
     * Read by the polling task on every tick; setEnable logs only when the value actually changes.
     */
    static boolean enable  = false;
    public static void setEnable(boolean enable) {
        if( AudioFocusManager.enable != enable ){
            AudioFocusManager.enable = enable;
            Log.i(TAG, "enable: "+enable );
        }

    }
    private ScheduledExecutorService scheduledExecutorService;

    /**
     * Holds the last instance whose constructor passed the checks.
     */
    protected static AudioFocusManager self;
    public static AudioFocusManager getInstance(){
        return  self;
    }

    public AudioFocusManager(Context context ) {
        Log.i(TAG, "create");
        // Returns before any field is set, so such an instance has no audioManager, request or
        // executor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !(Vendor.isKvant() || SberWrapper.isSber() ) ) return;
        self = this;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);


        audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes)
                .setAcceptsDelayedFocusGain(false)
                .setOnAudioFocusChangeListener(this)
                .build();
        Log.i(TAG, "init");
        scheduledExecutorService = Executors.newScheduledThreadPool( 1 );
        // The first check runs immediately, then every 5 s on one background thread, which is the
        // thread requestAudioFocus runs on.
        scheduledExecutorService.scheduleAtFixedRate( this::checkState, 0, 5, TimeUnit.SECONDS);
        // Polling starts switched off until something calls setEnable(true).
        setEnable( false );
    }

    public void close(){
        // Uses the same vendor checks as the constructor; on Android older than O the executor is
        // null and the second check returns.
        if (!(Vendor.isKvant() || SberWrapper.isSber()) ) return;
        // not created on systems older than Android O
        if (scheduledExecutorService == null) return;
        scheduledExecutorService.shutdown();
    }

    protected void checkState(){
        Log.i(TAG, "checkState: " + enable );
        // While disabled, a tick only logs.
        if( !enable ) return;
        requestAudioFocus();
    }

    /**
     * Needs an instance whose constructor got past its checks, since it uses audioManager and
     * audioFocusRequest.
     */
    public void requestAudioFocus() {
        int result = audioManager.requestAudioFocus(audioFocusRequest);
        // Every result other than granted is only logged, failed included; the next poll is the
        // only retry.
        switch (result) {
            case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                Log.i(TAG, "requestAudioFocus: AUDIOFOCUS_REQUEST_GRANTED" );
                break;
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
            default:
                Log.i(TAG, "requestAudioFocus: " + result);
        }
    }

    public void abandonAudioFocus() {
        Log.i(TAG, "abandonAudioFocus");
        // Releases focus by listener through the AudioManager call that takes a listener, not
        // through audioFocusRequest.
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.i(TAG, "onAudioFocusChange: " + focusChange);
        // Gain fires resume_activity. A duckable transient loss marks the manager muted and fires
        // player_pause. A full or transient loss is only logged.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.i(TAG, "AUDIOFOCUS_GAIN");
                GlobalVar.GlobalVars( ).action( "resume_activity", 0L);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.i(TAG, "AUDIOFOCUS_LOSS");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.i(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                setMute( true );
                Log.i(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                GlobalVar.GlobalVars( ).action( "player_pause", 0L);
                break;
        }
    }


    /**
     * Records the last setMute value; here only the duckable loss case sets it, to true.
     */
    protected boolean isMute=false;
    protected void setMute( boolean mute ){
        Log.i(TAG, "setMute:"+mute + " old: "+ isMute);
        isMute = mute;
    }
}
