package com.lanvino.common.controller.im.roomdb.entities

/**
 * Stored by name in the rooms table. value and mucWhoIsValue are what the room configuration form
 * (muc#roomconfig_anonymity, muc#roomconfig_whois) takes for each mode.
 */
enum class ChatRoomAnonymousMode(val value: String, val mucWhoIsValue: String) {
    NON_ANONYMOUS("nonanonymous", "anyone"),
    SEMI_ANONYMOUS("semianonymous", "moderators"),
    FULL_ANONYMOUS("fullanonymous", "none")
}
