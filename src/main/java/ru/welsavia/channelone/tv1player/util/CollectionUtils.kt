package ru.welsavia.channelone.tv1player.util

object CollectionUtils {

    /**
     * The main value first, then the others; blank entries and repeats are left out.
     */
    @JvmStatic
    fun createValidList(value: String?, values: List<String?>?): List<String> =
        (listOf(value) + values.orEmpty())
            .filterNotNull()
            .filter { it.isNotBlank() }
            .distinct()
}
