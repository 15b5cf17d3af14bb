package com.lanvino.common.modules

import com.lanvino.common.javashims.JavaSupplier

/**
 * Adapts a Kotlin function to [JavaSupplier].
 */
internal class JavaSupplierAdapter(private val function: () -> Any?) : JavaSupplier<Any?> {
    /**
     * Each get runs the wrapped function again; nothing is cached, and null passes through.
     */
    override fun get(): Any? = function()
}
