package com.lanvino.common.controller.im.roomdb.entities

/**
 * Stored by ordinal in the read column: the DAO queries take 0 as unread and not swiped and 1 as
 * read, so the order is fixed.
 */
enum class MessageReadState {
    UNREAD_NOT_SWIPED,
    READ,
    UNREAD_SWIPED
}
