package ag.a24h._leanback.activities.fragments.settings;

import ag.a24h.AppHost;
import ag.a24h.PaySteps;
import ag.a24h.SettingsJobTest;
import ag.a24h._leanback.activities.HomeMenuJobTest;

/**
 * The settings steps of SettingsJobTest, and the walk from the start into the settings hub.
 */
final class SettingsSteps {
    private SettingsSteps() {
    }

    static void key(String name) {
        SettingsJobTest.key(name);
    }

    static void menu(String item) {
        SettingsJobTest.menu(item);
    }

    /** From the start to the settings hub (its first page, General, beside the menu). */
    static void startToSettings() throws Exception {
        HomeMenuJobTest.startToHome();
        openSettings();
    }

    /** From the home screen to the settings hub. */
    static void openSettings() {
        menu("Settings");
        key("DPAD_CENTER");
        PaySteps.waitForText("Display format", 10000);
        AppHost.run(1200);   // the hub takes keys a second after it opens
    }

    /** Down (or Up) in the settings menu until the item with this text has the focus. */
    static void settingsItem(String item, String way) {
        for (int i = 0; i < 10 && !AppHost.focusedShows(item); i++) key(way);
        if (!AppHost.focusedShows(item)) {
            AppHost.screen("settings without focus on " + item);
            throw new AssertionError("settings item " + item + " not reached");
        }
    }
}
