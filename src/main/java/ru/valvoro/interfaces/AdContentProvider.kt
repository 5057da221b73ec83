package ru.valvoro.interfaces

/**
 * A loaded piece of ad content and the kind of view that shows it: the viewer makes the view with
 * [createView] and prepares it with [data].
 */
interface AdContentProvider<T> {
    val data: T

    /**
     * Makes a new, unprepared view for this content. It must be called on the main thread.
     */
    fun createView(): AdView
}
