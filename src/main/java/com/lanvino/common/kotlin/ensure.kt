package com.lanvino.common.kotlin

/**
 * @param[any] gets passed any type and returns it.
 */
object ensure {
    /**
     * Returns its argument unchanged; T keeps the caller's static type.
     */
    private fun <T> exhaustive(any: T) = any
}
