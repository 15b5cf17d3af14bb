package com.lanvino.common.kotlin

import com.lanvino.common.util.CrashInDebug

/**
 * @param[any] gets passed any type and returns it.
 */
object ensure {
    /**
     * Returns its argument unchanged; T keeps the caller's static type.
     */
    private fun <T> exhaustive(any: T) = any

    /**
     * ensure { when (...) { ... } } makes the when an expression, so it must cover every case.
     * Inline, so a return inside the block returns from the enclosing function.
     */
    inline operator fun <T> invoke(block: () -> T): T = block()

    /**
     * A condition the caller relies on; a false one is reported (a crash in debug builds).
     */
    fun that(condition: Boolean) {
        if (!condition) CrashInDebug.with("ensure", "Condition not met")
    }
}

/**
 * (when (...) { ... }).ensure() makes the when an expression, so it must cover every case.
 */
fun <T> T.ensure(): T = this
