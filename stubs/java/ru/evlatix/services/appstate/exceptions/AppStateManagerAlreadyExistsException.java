// Stand-in for the device platform SDK (ru.evlatix.*), which only the platform's devices carry and no
// registry serves: thrown when the app's state holder is created a second time.
package ru.evlatix.services.appstate.exceptions;

public class AppStateManagerAlreadyExistsException extends Exception {
    public AppStateManagerAlreadyExistsException(String message) {
        super(message);
    }
}
