package com.dorsaren.sdk.interfaces;

import android.os.Looper;

/**
 * Tells the dispatcher how much media the player holds ahead of the playback position.
 */
public interface BufferSizeGetter {
    /**
     * @return buffered duration in milliseconds
     */
    long getBufferSize();

    /**
     * The looper of the player's thread, where getBufferSize() is called; null means the main
     * looper.
     */
    Looper looper();
}
