/*
 * Resolves an XMPP chat participant key to a known buddy and gathers that buddy's phone numbers
 * for a number chooser. init returns false and logs context when the key is null, no buddy matches
 * it, or the buddy has no numbers. In the last case it also shows a long toast. Only after init
 * returns true do buddyKey and numbers describe a real buddy. Its dependencies are read from
 * BriaGraph each time they are accessed.
 */
package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.crashlytics.ICrashlytics
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.xmpp.BareJid
import com.lanvino.voip.R

class ChooseNumberOfXmppBuddyPresenter : AbstractPresenter() {
    private val xmppBuddies: XmppBuddies
        get() = BriaGraph.xmppBuddies

    private val crashlytics: ICrashlytics
        get() = BriaGraph.crashlytics

    private val toaster: Toaster
        get() = BriaGraph.toaster

    /**
     * This fixed default holds until init reaches the assignment below.
     */
    var buddyKey : XmppChatParticipantKey = XmppChatParticipantKey("invalid account", BareJid.from("a@b.c")!!)
    var numbers: List<String> = emptyList()

    fun init(xmppChatParticipantKey: XmppChatParticipantKey?) : Boolean {
        if (xmppChatParticipantKey == null) {
            crashlytics.logContextInfo(TAG, "xmppChatParticipantKey is null")
            return false
        }

        // A linear scan over all buddies that takes the first one whose key equals the given key.
        val buddy = xmppBuddies.allBuddies.firstOrNull { it.key == xmppChatParticipantKey }
        if (buddy == null) {
            crashlytics.logContextInfo(TAG, "buddy not found, key: $xmppChatParticipantKey")
            return false
        }

        buddyKey = xmppChatParticipantKey
        // When the numbers are empty, buddyKey and numbers are already overwritten before init
        // returns false. Failures on a null key or a missing buddy leave both fields unchanged.
        numbers = getNumbers(buddy)

        if (numbers.isEmpty()) {
            crashlytics.logContextInfo(TAG, "no numbers for buddy")
            toaster.toastLongWhenInForeground(getString(R.string.tBuddyHasNoNumbers))
            return false
        }

        return true
    }

    companion object {
        private const val TAG = "ChooseNumberOfXmppBuddyPresenter"

        /**
         * vCard phone numbers come first, in list order, without a blank check. The softphone is
         * added last, and only if it is not blank. For example, phones "100" and "200" with a
         * softphone of " " give ["100", "200"]. A missing vCard gives an empty list.
         */
        fun getNumbers(buddy: XmppBuddy): List<String> {
            val numbers = mutableListOf<String>()
            buddy.vCard?.phoneList?.apply {
                numbers.addAll(this.map { it.number })
            }

            buddy.vCard?.softphone?.apply {
                if (!this.isBlank()) {
                    numbers.add(this)
                }
            }

            return numbers
        }
    }
}
