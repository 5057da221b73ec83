package ru.valvoro.core

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands one call to every registered delegate, in the order they were added. The list is copied on
 * write, so a delegate may add or remove delegates while it is being called.
 */
class MulticastDelegate<T> {
    private val delegates = CopyOnWriteArrayList<T>()

    /**
     * A delegate already in the list is not added a second time.
     */
    fun addDelegate(delegate: T) {
        delegates.addIfAbsent(delegate)
    }

    fun removeDelegate(delegate: T) {
        delegates.remove(delegate)
    }

    /**
     * Runs [call] for each delegate present when the call starts.
     */
    fun invoke(call: (T) -> Unit) {
        for (delegate in delegates) {
            call(delegate)
        }
    }
}
