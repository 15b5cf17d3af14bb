package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.controller.contacts.buddy.XmppBuddy

/**
 * How adding an XMPP buddy ended: the buddy showed up in the roster, or the wait failed.
 */
sealed class AddBuddyResult

class AddBuddySuccess(val buddy: XmppBuddy) : AddBuddyResult()

sealed class AddBuddyFail : AddBuddyResult() {
    /** The buddy did not show up in time. */
    object Timeout : AddBuddyFail()

    /** The roster reported an error without a message. */
    object UnknownError : AddBuddyFail()

    /** The roster reported an error with this message. */
    class Error(val message: String) : AddBuddyFail()
}
