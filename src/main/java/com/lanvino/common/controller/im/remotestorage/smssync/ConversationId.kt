package com.lanvino.common.controller.im.remotestorage.smssync

private data class ConversationId(
        val localAddress : String,
        val remoteAddress : String
)
