package com.lanvino.common.controller.im.roomdb.entities

/**
 * Stored by name in the rooms table.
 */
enum class ChatRoomState {
    ACTIVE,
    LEFT,
    OFFLINE
}
