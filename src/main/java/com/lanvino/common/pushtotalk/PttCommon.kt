/*
 * Derives push-to-talk UI data from a session. getMicIcon picks the mic button drawable from
 * direction and state. getPttContactData resolves the remote party to a SIP URI plus a photo
 * bitmap or URI, and mapForMicButton combines both into PttMicButtonImages. The contact lookup
 * goes to the XMPP buddy list or to a contact search by number, depending on the remote identity
 * type.
 */
package com.lanvino.common.pushtotalk

import androidx.annotation.DrawableRes

import com.lanvino.common.R
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.local.ContactFetcher
import com.lanvino.common.pushtotalk.PttConversations.PttSession
import com.lanvino.common.pushtotalk.PttConversations.PttSession.Some.Ongoing.Direction
import com.lanvino.common.pushtotalk.PttConversations.PttSession.Some.Ongoing.State.Active
import com.lanvino.common.pushtotalk.PttConversations.PttSession.Some.Ongoing.State.Ending
import com.lanvino.common.pushtotalk.PttConversations.PttSession.Some.Ongoing.State.Idle
import com.lanvino.common.pushtotalk.PttConversations.PttSession.Some.Ongoing.State.Initiated
import com.lanvino.common.pushtotalk.PttConversations.PttSession.Some.Ongoing.State.Talking

private const val TAG = "PttCommon"

/**
 * Three cases show a connected icon: outgoing Active shows connected-not-talking, outgoing Talking
 * shows connected-talking, and incoming Talking shows connected-not-talking. Every other case,
 * including tentative and no session, shows pending.
 */
@DrawableRes
fun getMicIcon(session: PttSession): Int =
    when (session) {
        is PttSession.Some.Ongoing ->
            when (session.direction) {
                is Direction.Incoming ->
                    when (session.state) {
                        Idle -> R.drawable.ic_ptt_pending
                        Initiated -> R.drawable.ic_ptt_pending
                        Active -> R.drawable.ic_ptt_pending
                        Talking -> R.drawable.ic_ptt_connected_not_talking
                        Ending -> R.drawable.ic_ptt_pending
                    }
                Direction.Outgoing ->
                    when (session.state) {
                        Idle -> R.drawable.ic_ptt_pending
                        Initiated -> R.drawable.ic_ptt_pending
                        Active -> R.drawable.ic_ptt_connected_not_talking
                        Talking -> R.drawable.ic_ptt_connected_talking
                        Ending -> R.drawable.ic_ptt_pending
                    }
            }
        is PttSession.Some.Tentative -> R.drawable.ic_ptt_pending
        PttSession.None -> R.drawable.ic_ptt_pending
    }

fun PttSession.mapForMicButton(
    xmppBuddies: XmppBuddies,
    startContactsSearch: () -> ContactFetcher.Builder
): PttMicButtonImages {
    val micIcon = getMicIcon(this)
    val pttContactData = getPttContactData(this, xmppBuddies, startContactsSearch)
    return PttMicButtonImages(micIcon, pttContactData.photoBitmap, pttContactData.photoUri)
}

fun getPttContactData(
    pttSession: PttSession,
    xmppBuddies: XmppBuddies,
    startContactsSearch: () -> ContactFetcher.Builder
): PttContactData {
    // A null remote identity yields contact data with all three fields null.
    val remoteIdentity = pttSession.getRemoteIdentity() ?: return PttContactData(null, null, null)

    return when (remoteIdentity.type) {
        PttIdentity.Type.Xmpp -> {
            val buddy =
                xmppBuddies.allBuddies.firstOrNull {
                    // The raw JID is compared to the username ignoring case, so "Bob@host" matches
                    // "bob@host". The first match in allBuddies wins.
                    it.key.jid.rawValue.equals(remoteIdentity.username, ignoreCase = true)
                }
            if (buddy == null) PttContactData(null, null, null) else PttContactData(getSipUri(buddy), buddy.avatarIcon, null)
        }
        PttIdentity.Type.Sip -> {
            val result = startContactsSearch().byNumber(remoteIdentity.username).synchronously()
            // SIP contacts supply a photo URI and no bitmap, while XMPP buddies supply the avatar
            // bitmap and no URI.
            if (result.hasValue) PttContactData(getSipUri(result.value), null, result.value.photoUri)
            else PttContactData(null, null, null)
        }
    }
}
