package com.lanvino.common.controller.im.storiodb.sync

/**
 * What a pending sync request asks the server to do. Stored by name.
 */
enum class RequestType {
    SYNC_ITEM,
    UPDATE_AS_SEEN,
    DELETE_ITEM
}
