package com.lanvino.common.controller.im.roomdb.entities

/**
 * A room password as typed; ChatRoomTypeConverters encrypts it for the rooms table.
 */
data class ChatRoomPassword(val plainPassword: String = "")
