package com.dorsaren.sdk;

/**
 * Thrown by TeleportSDK.start() when the sdk can't be started: init() was not called, the api key
 * is missing, no proxy port could be opened or the engine refused to start.
 */
public class InitializationException extends Exception
{
    public InitializationException(String message)
    {
        super(message);
    }
}
