package com.lanvino.common.briaapi.handlers.instantmessages.dtos

/** Serialized by name: the kind of account a chat is started on. */
enum class ImType { sip, xmpp }
