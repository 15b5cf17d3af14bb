/*
 * Two lookups turn the SDK's integer XMPP account status and error codes into names for log lines.
 * A code outside the listed ones does not throw; it yields "Unknown(n)", so status 9 logs as
 * "Unknown(9)".
 */
package com.lanvino.common.sdkwrapper

/**
 * Names for the SDK's XMPP account status and error codes, for logs.
 */
fun decodeXmppAccountStatus(status: Int): String = when (status) {
    1 -> "Connected"
    2 -> "Failure"
    3 -> "Disconnected"
    4 -> "Connecting"
    5 -> "Disconnecting"
    else -> "Unknown($status)"
}

/**
 * The error codes start at 1 with "None", so 0 falls to the else branch as "Unknown(0)".
 */
fun decodeXmppAccountError(error: Int): String = when (error) {
    1 -> "None"
    2 -> "NoHandlerSet"
    3 -> "IOError"
    4 -> "DNSError"
    5 -> "UnknownHost"
    6 -> "ConnectionRefused"
    7 -> "AlreadyEnabled"
    8 -> "NotEnabled"
    9 -> "AlreadyConnected"
    10 -> "NotConnected"
    11 -> "ParseError"
    12 -> "StreamError"
    13 -> "TLSFailed"
    14 -> "CompressionFailed"
    15 -> "NoSupportedAuth"
    16 -> "FailedToAuthenticate"
    else -> "Unknown($error)"
}
