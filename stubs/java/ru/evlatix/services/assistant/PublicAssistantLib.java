// Stand-in for the device platform SDK (ru.evlatix.*), which only the platform's devices carry and no
// registry serves: the app's access to the device's assistant.
package ru.evlatix.services.assistant;

public final class PublicAssistantLib {

    PublicAssistantLib() {
    }

    /** The API version the stand-in answers to. */
    public Integer getVersion() {
        return 1;
    }
}
