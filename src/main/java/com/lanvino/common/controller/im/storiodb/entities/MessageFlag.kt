package com.lanvino.common.controller.im.storiodb.entities

/**
 * The file-transfer states a MessageStatus can be set to, as low-byte values of ImStatusData.
 */
enum class MessageFlag(val value: Int) {
    OUT_FT_LOCAL_CANCEL(ImStatusData.OUTGOING_FLAG_LOCAL_CANCEL),
    INCOMING_FT_RECEIVING(ImStatusData.INCOMING_FLAG_RECEIVING),
    INCOMING_FT_REJECTED(ImStatusData.INCOMING_FLAG_REJECTED),
    INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO(ImStatusData.INCOMING_FLAG_WAITING_FOR_USER_PROMPT_SHOW_INFO)
}
