package ru.valvoro.ctc_android_adsdk.view

/**
 * Work a PlayerLayerView runs as the ad's playback time passes (see its pointsHandlers).
 */
abstract class PointHandler {
    /**
     * Called on each time update with the seconds played.
     */
    abstract fun onTime(currentTime: Double)
}

/**
 * Runs [action] once, on the first time update at or past [time] seconds.
 */
class Once(private val time: Double, private val action: () -> Unit) : PointHandler() {
    private var isDone = false

    override fun onTime(currentTime: Double) {
        if (!isDone && currentTime >= time) {
            isDone = true
            action()
        }
    }
}

/**
 * A handler that runs [action] on every time update. It is a function, not a class, so the name
 * does not hide kotlin.Any in this package.
 */
@Suppress("FunctionName")
fun Any(action: () -> Unit): PointHandler = object : PointHandler() {
    override fun onTime(currentTime: Double) {
        action()
    }
}
