package ag.common.system;

import ag.common.tools.WinTools;
import ag.common.wrapper.SentryWrapper;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.audio.AudioCapabilities;

/**
 * What the device's sound output can do: the output devices and the encodings the HDMI/SPDIF
 * output passes through (AC3, E-AC3, DTS). The result goes to the log and to the crash reports
 * (Sentry tags), so playback problems with multichannel sound can be told apart by device.
 * Run once at start (R.bool.use_audio), off the main thread.
 */
public class Audio {
    private static final String TAG = "Audio";

    public static void getAudioSystem() {
        try {
            Context context = WinTools.getContext();
            if (context == null)
                return;

            AudioCapabilities capabilities = AudioCapabilities.getCapabilities(context);
            boolean ac3 = capabilities.supportsEncoding(C.ENCODING_AC3);
            boolean eac3 = capabilities.supportsEncoding(C.ENCODING_E_AC3);
            boolean dts = capabilities.supportsEncoding(C.ENCODING_DTS);
            Log.i(TAG, "capabilities: " + capabilities + " ac3: " + ac3 + " eac3: " + eac3 + " dts: " + dts);

            StringBuilder outputs = new StringBuilder();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                        if (outputs.length() > 0)
                            outputs.append(',');
                        outputs.append(device.getType());
                        Log.i(TAG, "output: type " + device.getType() + " name " + device.getProductName()
                                + " channels " + java.util.Arrays.toString(device.getChannelCounts())
                                + " encodings " + java.util.Arrays.toString(device.getEncodings()));
                    }
                }
            }

            SentryWrapper.addTag("audio_passthrough", (ac3 ? "ac3 " : "") + (eac3 ? "eac3 " : "") + (dts ? "dts" : ""));
            SentryWrapper.addTag("audio_channels", String.valueOf(capabilities.getMaxChannelCount()));
            SentryWrapper.addTag("audio_outputs", outputs.toString());
        } catch (RuntimeException | NoClassDefFoundError | NoSuchMethodError e) {
            e.printStackTrace();
        }
    }
}
