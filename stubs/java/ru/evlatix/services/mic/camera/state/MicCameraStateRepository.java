// Stand-in for the device platform SDK (ru.evlatix.*), which only the platform's devices carry and no
// registry serves: the microphone state the app shares with the platform. The stand-in keeps
// it here: setMicEnabled changes it, and getMicState's collectors see every change.
package ru.evlatix.services.mic.camera.state;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class MicCameraStateRepository {
    private final MutableStateFlow<Boolean> micEnabled = StateFlowKt.MutableStateFlow(false);

    MicCameraStateRepository() {
    }

    /** The API version the stand-in answers to. */
    public Integer getVersion() {
        return 1;
    }

    public void setMicEnabled(boolean enabled) {
        micEnabled.setValue(enabled);
    }

    /** Whether the microphone is enabled: the current value, then each change. */
    public Flow<Boolean> getMicState() {
        return micEnabled;
    }
}
