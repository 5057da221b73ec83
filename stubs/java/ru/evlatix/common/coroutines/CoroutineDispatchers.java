// Stand-in for the device platform SDK (ru.evlatix.*), which only the platform's devices carry and no
// registry serves: the coroutine dispatchers handed to the SDK's factories. The stand-ins do
// their work on the caller's thread, so they read none.
package ru.evlatix.common.coroutines;

public interface CoroutineDispatchers {

    final class Default implements CoroutineDispatchers {
        public static final Default INSTANCE = new Default();

        private Default() {
        }
    }
}
