/*
 * Turns an integer XMPP error code into a localized message taken from the Android string
 * resources. Code 1 yields no message. Any code outside 1 to 16 raises a debug-only crash report
 * and falls back to a generic login error text.
 */
package com.lanvino.common.controller.accounts.core.registration.channels

import android.content.Context

import com.lanvino.common.R
import com.lanvino.common.util.CrashInDebug

object XmppCommon {
    private const val TAG = "XmppCommon"

    /**
     * Callers must handle a null result, which is returned only for code 1.
     */
    fun getXmppErrorDescription(context: Context, errorCode: Int): String? {
        return when (errorCode) {
            1 -> null
            2 -> context.getString(R.string.msgNoHandlerSet)
            3 -> context.getString(R.string.msgIOError)
            4 -> context.getString(R.string.msgDNSError)
            5 -> context.getString(R.string.tUnknownHost)
            6 -> context.getString(R.string.msgConnectionRefused)
            7 -> context.getString(R.string.msgAlreadyEnabled)
            8 -> context.getString(R.string.msgNotEnabled)
            9 -> context.getString(R.string.msgAlreadyConnected)
            10 -> context.getString(R.string.msgNotConnected)
            11 -> context.getString(R.string.msgParseError)
            12 -> context.getString(R.string.msgStreamError)
            13 -> context.getString(R.string.msgTLSFailed)
            14 -> context.getString(R.string.msgCompressionFailed)
            15 -> context.getString(R.string.msgNoSupportedAuth)
            16 -> context.getString(R.string.msgFailedToAuthenticate)
            else -> {
                CrashInDebug.with(TAG, "Unknown error: $errorCode")
                context.getString(R.string.tLoginError) + errorCode
            }
        }
    }

}
