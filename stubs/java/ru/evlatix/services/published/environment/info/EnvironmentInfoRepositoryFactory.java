// Stand-in for the device platform SDK (ru.evlatix.*), which only the platform's devices carry and no
// registry serves: creates the environment information repository.
package ru.evlatix.services.published.environment.info;

import android.content.Context;

import ru.evlatix.common.binderhelper.BinderHelperFactory2Impl;
import ru.evlatix.common.coroutines.CoroutineDispatchers;

public final class EnvironmentInfoRepositoryFactory {

    public EnvironmentInfoRepositoryFactory(Context context, CoroutineDispatchers dispatchers,
                                            BinderHelperFactory2Impl binderHelperFactory) {
    }

    public EnvironmentInfoRepository create() {
        return new EnvironmentInfoRepository();
    }
}
