/*
 * Formats a push-to-talk identity as one indented debug line. It shows the type (0 as SIP, 1 as
 * XMPP, otherwise "Unknown: n"), then the user name, then the display name in parentheses.
 */
package com.lanvino.common.pushtotalk

import com.rendator.sdk.pb.nano.Pushtotalk

object DebugIdentityFormatter : (Pushtotalk.PttIdentity) -> String {
    override fun invoke(identity: Pushtotalk.PttIdentity): String {
        val type =
            when (identity.identityType) {
                0 -> "SIP"
                1 -> "XMPP"
                else -> "Unknown: ${identity.identityType}"
            }

        return "    $type ${identity.userName} (${identity.displayName})"
    }
}
