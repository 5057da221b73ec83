// Stand-in for the device platform SDK (ru.evlatix.*), which only the platform's devices carry and no
// registry serves: creates the app's access to the device's assistant.
package ru.evlatix.services.assistant;

import android.content.Context;

import ru.evlatix.common.binderhelper.BinderHelperFactory2Impl;
import ru.evlatix.common.coroutines.CoroutineDispatchers;

public final class PublicAssistantFactory {

    public PublicAssistantFactory(Context context, CoroutineDispatchers dispatchers,
                                  BinderHelperFactory2Impl binderHelperFactory) {
    }

    public PublicAssistantLib create() {
        return new PublicAssistantLib();
    }
}
