/*
 * Creates a GroupChat from settings alone; nothing is registered for shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.GroupChat

internal object GroupChatProvider : Function0<@JvmSuppressWildcards GroupChat> {
    override fun invoke(): GroupChat = GroupChat(BriaGraph.settings)
}
