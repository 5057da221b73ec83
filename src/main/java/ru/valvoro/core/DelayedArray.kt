package ru.valvoro.core

/**
 * A list whose values are made from [source] only when they are first read, each at most once. The
 * made value is kept, so reading the same index again returns the same object: a Deferred made for
 * an element is started once and shared by every reader.
 *
 * [map] chains a further step over the values of this array, again made lazily per element.
 */
class DelayedArray<T, R>(
    private val source: List<T>,
    private val transform: (T) -> R
) : AbstractList<R>() {

    private val values = arrayOfNulls<Any?>(source.size)
    private val made = BooleanArray(source.size)

    override val size: Int
        get() = source.size

    override fun get(index: Int): R = synchronized(values) {
        if (!made[index]) {
            values[index] = transform(source[index])
            made[index] = true
        }
        @Suppress("UNCHECKED_CAST")
        values[index] as R
    }

    /**
     * The next step over this array's values; nothing is made until an element of the result is read.
     */
    fun <V> map(transform: (R) -> V): DelayedArray<R, V> = DelayedArray(this, transform)

    /**
     * Makes every value that is not made yet and returns them all in order.
     */
    fun await(): List<R> = List(size) { get(it) }
}

/**
 * The list as a DelayedArray whose values are its own elements, the start of a lazy [DelayedArray.map]
 * chain.
 */
val <T> List<T>.delayed: DelayedArray<T, T>
    get() = DelayedArray(this) { it }
