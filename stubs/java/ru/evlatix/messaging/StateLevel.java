// Stand-in for the device platform SDK (ru.evlatix.*), which only the platform's devices carry and no
// registry serves: how much of the app's state goes along with a message.
package ru.evlatix.messaging;

public enum StateLevel {
    ALL
}
