// Stand-in for the device platform SDK (ru.evlatix.*), which only the platform's devices carry and no
// registry serves: creates the device information manager.
package ru.evlatix.services.published.deviceinfo;

import android.content.Context;

import ru.evlatix.common.binderhelper.BinderHelperFactory2Impl;
import ru.evlatix.common.coroutines.CoroutineDispatchers;

public final class PublicDeviceInfoFactory {

    private PublicDeviceInfoFactory() {
    }

    public static PublicDeviceInfoManager create(Context context, CoroutineDispatchers dispatchers,
                                                 BinderHelperFactory2Impl binderHelperFactory) {
        return new PublicDeviceInfoManager(context.getApplicationContext());
    }
}
