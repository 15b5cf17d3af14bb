/*
 * Each call reads uiHelper from BriaGraph.remoteSyncMessagesModule at that moment; it keeps no
 * reference of its own.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.remotestorage.XmppSyncUiHelperImpl

internal object XmppSyncUiHelperProvider : () -> XmppSyncUiHelperImpl {
    override operator fun invoke() = BriaGraph.remoteSyncMessagesModule.uiHelper
}
