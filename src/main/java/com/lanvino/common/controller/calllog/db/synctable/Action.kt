package com.lanvino.common.controller.calllog.db.synctable

/**
 * What a pending remote-sync request does with its call log entry. Stored by name
 * (ActionConverter).
 */
enum class Action {
    SYNC_ITEM,
    MARK_AS_SEEN,
    DELETE_ITEM
}
