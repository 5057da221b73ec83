package com.dorsaren.sdk.playlists.exceptions;

/**
 * A playlist body could not be read or rewritten; the caller forwards the original response.
 */
public class HandlePlaylistException extends Exception {
    public HandlePlaylistException(String message, Throwable cause) {
        super(message, cause);
    }
}
