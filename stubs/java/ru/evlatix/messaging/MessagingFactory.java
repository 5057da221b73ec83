// Stand-in for the device platform SDK (ru.evlatix.*), which only the platform's devices carry and no
// registry serves: creates the app's messaging with the assistant.
package ru.evlatix.messaging;

import android.content.Context;

public final class MessagingFactory {

    private MessagingFactory() {
    }

    public static Messaging create(Context context) {
        return new Messaging();
    }
}
