// Stand-in for the device platform SDK (ru.evlatix.*), which only the platform's devices carry and no
// registry serves: the device information the platform publishes to apps.
package ru.evlatix.services.published.deviceinfo.entities;

public final class PublicDeviceInfo {
    private final String deviceId;

    public PublicDeviceInfo(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
