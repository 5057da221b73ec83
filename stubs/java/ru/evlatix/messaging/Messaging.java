// Stand-in for the device platform SDK (ru.evlatix.*), which only the platform's devices carry and no
// registry serves: messaging between the app and the device's voice assistant. Off the
// platform no assistant is there to receive a message, so every sent action is answered with
// onError for its id.
package ru.evlatix.messaging;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Messaging {

    public interface Listener {
        void onNavigationCommand(Payload payload);

        void onMessage(MessageId messageId, Payload payload);

        void onError(MessageId messageId, Throwable throwable);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    Messaging() {
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public MessageId sendAction(MessageName name, Payload payload, StateLevel stateLevel, ServerActionMode mode) {
        MessageId id = new MessageId(UUID.randomUUID().toString());
        IllegalStateException error = new IllegalStateException(
                "no assistant on this device to take " + name + " (" + mode + ")");
        for (Listener listener : listeners)
            listener.onError(id, error);
        return id;
    }
}
