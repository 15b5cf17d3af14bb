package com.lanvino.common.util.broadworks

import com.lanvino.common.controller.calllog.db.calllogtable.CallType

/**
 * One page of the XSI enterprise directory. Each entry holds the fields of one directoryDetails
 * element (additionalDetails included), by element name.
 */
class BroadWorksEnterprise(
    val startIndex: Int,
    val numberOfRecords: Int,
    val totalAvailableRecords: Int,
    val entries: List<Map<String, String>>
)

/** The user's call logs as the XSI server lists them (basic or enhanced). */
class BroadWorksCallLogs(val entries: List<BroadWorksCallLogEntry>)

/** One call log entry: placed (OUTGOING), received (INCOMING) or missed (MISSED). */
class BroadWorksCallLogEntry(
    val callType: CallType,
    val callLogId: String,
    val phoneNumber: String,
    val countryCode: String,
    val name: String,
    /** Epoch milliseconds; 0 when the server gave none. */
    val time: Long,
    val durationSeconds: Int
)
