// Stand-in for the device platform SDK (ru.evlatix.*), which only the platform's devices carry and no
// registry serves: creates the microphone/camera state repository.
package ru.evlatix.services.mic.camera.state;

import android.content.Context;

import ru.evlatix.common.coroutines.CoroutineDispatchers;

public final class MicCameraStateRepositoryFactory {

    public MicCameraStateRepositoryFactory(Context context, CoroutineDispatchers dispatchers) {
    }

    public MicCameraStateRepository create() {
        return new MicCameraStateRepository();
    }
}
