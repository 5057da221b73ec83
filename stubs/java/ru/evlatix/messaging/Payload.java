// Stand-in for the device platform SDK (ru.evlatix.*), which only the platform's devices carry and no
// registry serves: the JSON text a message carries.
package ru.evlatix.messaging;

public final class Payload {
    private final String data;

    public Payload(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
