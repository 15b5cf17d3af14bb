package com.lanvino.common.controller.im.util

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

/** Up to two initials of a name: "Sales Team" gives "ST", "bob" gives "B". */
fun String.getInitials(): String = trim()
        .split(Regex("\\s+"))
        .filter { it.isNotEmpty() }
        .take(2)
        .joinToString("") { it.substring(0, 1).uppercase() }

/** The message text for logs: its length and first character only, never the content. */
fun getObfuscatedText(message: InstantMessageData): String {
    val text = message.message ?: return "<null>"
    return if (text.isEmpty()) "<empty>" else "${text.first()}*** (${text.length} chars)"
}
