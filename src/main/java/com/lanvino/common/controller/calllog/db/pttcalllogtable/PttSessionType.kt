package com.lanvino.common.controller.calllog.db.pttcalllogtable

/**
 * A push-to-talk session with one identity, or on a channel. Stored by name
 * (PttSessionTypeConverter).
 */
enum class PttSessionType {
    ONE_TO_ONE,
    ONE_TO_MANY
}
