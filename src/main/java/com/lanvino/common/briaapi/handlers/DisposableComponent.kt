package com.lanvino.common.briaapi.handlers

/**
 * A part that holds subscriptions or listeners and releases them when its owner is disposed.
 */
interface DisposableComponent {
    fun dispose() {}
}
