package com.lanvino.common.sip

/**
 * SIP response codes (RFC 3261) the call code looks at.
 */
enum class EStandardSipStatus(val code: Int) {
    SC_OK(200),
    SC_MOVED_TEMPORARILY(302),
    SC_BUSY_HERE(486),
    SC_REQUEST_TERMINATED(487)
}
