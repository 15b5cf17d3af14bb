package com.lanvino.common.controller.im.roomdb.entities

/**
 * Stored by name in the rooms table.
 */
enum class ChatRoomAnonymousMode {
    NON_ANONYMOUS,
    SEMI_ANONYMOUS,
    FULL_ANONYMOUS
}
