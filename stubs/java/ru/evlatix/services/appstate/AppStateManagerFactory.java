// Stand-in for the device platform SDK (ru.evlatix.*), which only the platform's devices carry and no
// registry serves: creates the one holder through which the platform follows the app's
// state. The stand-in only keeps the one-holder rule.
package ru.evlatix.services.appstate;

import android.content.Context;

import ru.evlatix.common.coroutines.CoroutineDispatchers;
import ru.evlatix.services.appstate.exceptions.AppStateManagerAlreadyExistsException;

public final class AppStateManagerFactory {
    private static boolean holderCreated = false;

    private AppStateManagerFactory() {
    }

    public static synchronized void createHolder(Context context, CoroutineDispatchers dispatchers)
            throws AppStateManagerAlreadyExistsException {
        if (holderCreated)
            throw new AppStateManagerAlreadyExistsException("the app state holder already exists");
        holderCreated = true;
    }
}
