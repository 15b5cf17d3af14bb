package com.lanvino.common.briaapi.handlers.contacts.dtos

/** Serialized by name: the kind of account a presence belongs to. */
enum class PresenceType { sip, xmpp }
