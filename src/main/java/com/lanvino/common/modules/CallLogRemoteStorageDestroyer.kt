/*
 * Tears down a CallLogRemoteStorage held in a Lazy. Reading value creates the instance first if it
 * was never initialized.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage

/**
 * Destroys instance [CallLogRemoteStorage]
 */
internal object CallLogRemoteStorageDestroyer : (Lazy<CallLogRemoteStorage>) -> Unit {
    override fun invoke(it: Lazy<CallLogRemoteStorage>) = it.value.destroy()
}
