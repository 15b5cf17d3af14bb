package com.lanvino.common.controller.calllog.db.pttcalllogtable

/**
 * Direction of a push-to-talk session in the PTT call log. Stored by name (PttCallTypeConverter).
 */
enum class PttCallType {
    INCOMING,
    OUTGOING,
    MISSED
}
