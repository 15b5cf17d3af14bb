/*
 * Holds a local and a remote address, compared by both values.
 */
package com.lanvino.common.controller.im.remotestorage.smssync

internal data class ConversationId(
        val localAddress : String,
        val remoteAddress : String
)
