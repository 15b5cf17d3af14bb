package com.lanvino.common.controller.im.storiodb.sync

/**
 * What a pending sync request is about. Stored by name.
 */
enum class RecordType {
    IM,
    CONVERSATION
}
