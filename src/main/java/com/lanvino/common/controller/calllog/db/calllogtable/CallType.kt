package com.lanvino.common.controller.calllog.db.calllogtable

/**
 * The kind of a call history entry. Stored by name (CallTypeConverter); the BroadWorks call log
 * sends the ordinal as its status, so the order of the constants is kept.
 */
enum class CallType {
    INCOMING,
    OUTGOING,
    MISSED,
    FORWARDED,
    COMPLETED_ELSEWHERE,
    BLOCKED,
    CONFERENCE,
    CONFERENCE_HOSTED,
    VOICE_MAIL
}
