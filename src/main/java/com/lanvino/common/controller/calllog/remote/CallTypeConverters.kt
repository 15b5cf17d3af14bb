package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType

fun toSdkCallType(type: CallType): Int = when (type) {
    CallType.OUTGOING -> 1
    CallType.INCOMING -> 2
    // A voicemail is a call that was not answered here, so it is synced as missed, the caller's
    // number in `from` as for other incoming calls.
    CallType.VOICE_MAIL -> 3
    CallType.MISSED -> 3
    CallType.FORWARDED -> 4
    CallType.COMPLETED_ELSEWHERE -> 5
    CallType.BLOCKED -> 6
    CallType.CONFERENCE -> 10
    CallType.CONFERENCE_HOSTED -> 11
}

private const val TAG = "MapFunctions"

fun fromSdkCallType(index: Int): CallType = when (index) {
    1 -> CallType.OUTGOING
    2 -> CallType.INCOMING
    3 -> CallType.MISSED
    4 -> CallType.FORWARDED
    5 -> CallType.COMPLETED_ELSEWHERE
    6 -> CallType.BLOCKED
    10 -> CallType.CONFERENCE
    11 -> CallType.CONFERENCE_HOSTED
    else -> CallType.INCOMING
}

/**
 * Conference types are checked first, so a video conference yields 16 or 8, never 1.
 */
fun utilizationStateFromCallType(log: CallLogEntity): Int = when {
    log.callType == CallType.CONFERENCE -> 16
    log.callType == CallType.CONFERENCE_HOSTED -> 8
    log.videoCall -> 1
    else -> 0
}
