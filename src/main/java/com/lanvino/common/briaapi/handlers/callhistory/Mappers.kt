/*
 * Converts a stored call log row into the CallHistory record that is written as XML. In doing so
 * it folds the database's call types into the three record types that the XML uses.
 */
package com.lanvino.common.briaapi.handlers.callhistory

import com.lanvino.common.briaapi.handlers.callhistory.dtos.CallHistory
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType

/**
 * Number, duration and date are copied unchanged into number, duration and timeInitiated. Only the
 * id changes form: it becomes a string through toString.
 */
fun map(item: CallLogEntity) : CallHistory = CallHistory(
        type = item.callType.toHistoryType(),
        number = item.number,
        displayName = item.remoteName,
        duration = item.durationSeconds,
        timeInitiated = item.date,
        id = item.id.toString()
)

/**
 * This when expression has no else branch, so it must list every CallType value. Adding a new
 * CallType will stop compiling until it is placed in one of these groups.
 */
private fun CallType.toHistoryType() : CallHistory.RecordType = when (this) {
        // Forwarded, completed-elsewhere and both conference kinds count as received, not only
        // plain incoming calls.
        com.lanvino.common.controller.calllog.db.calllogtable.CallType.INCOMING,
        com.lanvino.common.controller.calllog.db.calllogtable.CallType.FORWARDED,
        com.lanvino.common.controller.calllog.db.calllogtable.CallType.COMPLETED_ELSEWHERE,
        com.lanvino.common.controller.calllog.db.calllogtable.CallType.CONFERENCE,
        com.lanvino.common.controller.calllog.db.calllogtable.CallType.CONFERENCE_HOSTED -> CallHistory.RecordType.received
        com.lanvino.common.controller.calllog.db.calllogtable.CallType.OUTGOING -> CallHistory.RecordType.dialed
        // Voicemail and blocked calls are reported as missed, the same as plain missed calls.
        com.lanvino.common.controller.calllog.db.calllogtable.CallType.MISSED,
        com.lanvino.common.controller.calllog.db.calllogtable.CallType.VOICE_MAIL,
        com.lanvino.common.controller.calllog.db.calllogtable.CallType.BLOCKED -> CallHistory.RecordType.missed
}
