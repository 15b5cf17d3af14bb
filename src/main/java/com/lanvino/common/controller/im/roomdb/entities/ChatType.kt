/*
 * Chat kinds with the integer ids they are stored under; typeFromInt maps an unknown id, e.g. 7,
 * to INVALID instead of throwing.
 */
package com.lanvino.common.controller.im.roomdb.entities

enum class ChatType(val typeId: Int) {
    XMPP(1),
    SIP(2),
    SMS(3),
    SMS_API(4),
    GROUPCHAT_COLLAB(14),
    PCR_GROUPCHAT(15),
    CHAT_ROOM(-10),
    INVALID(-1);

    fun isIm() = this == XMPP || this == SIP || this == GROUPCHAT_COLLAB
    fun isSMS() = this == SMS || this == SMS_API

    companion object {
        fun typeFromInt(typeId: Int): ChatType = values().find { it.typeId == typeId } ?: INVALID
    }
}
