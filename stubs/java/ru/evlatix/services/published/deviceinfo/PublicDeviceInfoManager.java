// Stand-in for the device platform SDK (ru.evlatix.*), which only the platform's devices carry and no
// registry serves: hands the device information to listeners. Off the platform the device's
// id is Android's own ANDROID_ID.
package ru.evlatix.services.published.deviceinfo;

import android.content.Context;
import android.provider.Settings;

import ru.evlatix.services.published.deviceinfo.entities.PublicDeviceInfo;

public final class PublicDeviceInfoManager {

    public interface DeviceInfoListener {
        void onPublicDeviceInfo(PublicDeviceInfo publicDeviceInfo);
    }

    private final Context context;

    PublicDeviceInfoManager(Context context) {
        this.context = context;
    }

    /** Tells the listener the device information at once; nothing is told when the id is unknown. */
    public void registerDeviceInfoListener(DeviceInfoListener listener) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null)
            listener.onPublicDeviceInfo(new PublicDeviceInfo(id));
    }
}
