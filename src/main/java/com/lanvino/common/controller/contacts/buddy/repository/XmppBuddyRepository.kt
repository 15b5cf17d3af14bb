package com.lanvino.common.controller.contacts.buddy.repository

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.XmppChatParticipantKey

/** Where XMPP buddies are kept between runs, so the list shows before the roster arrives. */
interface XmppBuddyRepository {
    fun getBuddy(key: XmppChatParticipantKey): XmppBuddy?
    fun putBuddy(buddy: XmppBuddy)
    fun getAllBuddies(accountIdentifiers: List<String>): List<XmppBuddy>
    fun deleteBuddies(keys: List<XmppChatParticipantKey>)
    fun close()
}
