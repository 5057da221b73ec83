// Stand-in for the device platform SDK (ru.evlatix.*), which only the platform's devices carry and no
// registry serves: whether a server action runs with the app in the foreground or in the
// background.
package ru.evlatix.messaging;

public enum ServerActionMode {
    FOREGROUND,
    BACKGROUND
}
