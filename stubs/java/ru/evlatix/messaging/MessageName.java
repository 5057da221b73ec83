// Stand-in for the device platform SDK (ru.evlatix.*), which only the platform's devices carry and no
// registry serves: the names of the messages an app sends to the assistant.
package ru.evlatix.messaging;

public enum MessageName {
    SERVER_ACTION
}
