package com.lanvino.common.controller.calllog.remote

import io.reactivex.functions.Consumer

/** Ignores the emitted value. */
internal object Module20 : Consumer<Long> {
    /**
     * A stateless singleton, so every subscriber shares one instance with nothing to reset.
     */
    override fun accept(it: Long) {}
}
