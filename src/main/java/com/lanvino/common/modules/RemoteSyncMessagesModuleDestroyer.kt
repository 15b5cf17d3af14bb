/*
 * Tears down a RemoteSyncMessagesModule held in a Lazy by calling destroyInstance. Reading value
 * first creates the module if it was never initialized.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.remotestorage.RemoteSyncMessagesModule

/**
 * Destroys instance [RemoteSyncMessagesModule]
 */
internal object RemoteSyncMessagesModuleDestroyer : (Lazy<RemoteSyncMessagesModule>) -> Unit {
    override fun invoke(it: Lazy<RemoteSyncMessagesModule>) = it.value.destroyInstance()
}
