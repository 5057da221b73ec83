// Stand-in for the device platform SDK (ru.evlatix.*), which only the platform's devices carry and no
// registry serves: the user's device settings the platform publishes to apps.
package ru.evlatix.services.published.environment.info;

public final class UserSettingsInfo {
    private final boolean childModeEnabled;

    public UserSettingsInfo(boolean childModeEnabled) {
        this.childModeEnabled = childModeEnabled;
    }

    public boolean isChildModeEnabled() {
        return childModeEnabled;
    }
}
