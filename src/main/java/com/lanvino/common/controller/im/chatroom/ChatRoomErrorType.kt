/*
 * Translates the SDK's integer room error codes into enum constants, each keeping its code as
 * sdkValue for the way back.
 */
package com.lanvino.common.controller.im.chatroom

/**
 * Room errors as the SDK numbers them (Xmppmultiuserchat.ErrorType_*).
 */
enum class ChatRoomErrorType(val sdkValue: Int) {
    NoError(0),
    PasswordRequired(1),
    UserBanned(2),
    RoomNotFound(3),
    CreationRestricted(4),
    ReservedNicknameRequired(5),
    NotAMember(6),
    NicknameConflict(7),
    MaximumUsersReached(8),
    OtherError(9);

    companion object {
        /**
         * Scans all ten constants; a code that none carries, such as 12, falls back to OtherError,
         * so the result is never null.
         */
        @JvmStatic
        fun fromSdkValue(value: Int): ChatRoomErrorType = values().firstOrNull { it.sdkValue == value } ?: OtherError
    }
}
