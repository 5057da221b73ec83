// Stand-in for the device platform SDK (ru.evlatix.*), which only the platform's devices carry and no
// registry serves: the device environment the platform publishes to apps. Off the platform
// there is no child mode to switch on, so the user settings are one value with it off.
package ru.evlatix.services.published.environment.info;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

public final class EnvironmentInfoRepository {

    EnvironmentInfoRepository() {
    }

    /** The API version the stand-in answers to. */
    public Integer getVersion() {
        return 1;
    }

    public Flow<UserSettingsInfo> getUserSettingsInfo() {
        return FlowKt.flowOf(new UserSettingsInfo(false));
    }
}
