package com.lanvino.common.util.kotlin

/**
 * Collection helpers for Java callers, which have no Kotlin collection extensions.
 */
object ListUtils {

    @JvmStatic
    fun all(items: IntArray, predicate: (Int) -> Boolean): Boolean = items.all(predicate)

    @JvmStatic
    fun <T> firstOrNull(items: Iterable<T>, predicate: (T) -> Boolean): T? = items.firstOrNull(predicate)

    @JvmStatic
    fun <T> filter(items: Iterable<T>, predicate: (T) -> Boolean): List<T> = items.filter(predicate)

    @JvmStatic
    fun <T> take(items: Iterable<T>, count: Int): List<T> = items.take(count)
}
