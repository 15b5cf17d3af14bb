/*
 * Lists the joined-room fields, each paired with the XML tag string it carries in xmlTag.
 */
package com.lanvino.common.controller.im.chatroom.joinedroom

enum class JoinRoomStorageField constructor(val xmlTag: String) {
    ROOM_ID ("roomId"),
    ROOM_NAME ("roomName"),
    ROOM_CREATOR ("roomCreator"),
    JOIN_TIME ("joinTime"),
    LAST_VIEWED ("lastViewed"),
    LAST_VIEWED_ID ("lastViewedMsgId"),
    NOTIFICATION ("notification"),
}
