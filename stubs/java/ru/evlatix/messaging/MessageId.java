// Stand-in for the device platform SDK (ru.evlatix.*), which only the platform's devices carry and no
// registry serves: the id of one sent message, which its answers carry.
package ru.evlatix.messaging;

public final class MessageId {
    private final String value;

    MessageId(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
