package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.buddy.XmppBuddyObservables
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.xmpp.BareJid
import com.lanvino.common.xmpp.XmppRosterEventAggregator
import com.lanvino.common.xmpp.XmppSdk
import com.lanvino.common.xmpp.XmppSubscriptionState
import com.rendator.sdk.pb.Xmpproster

/**
 * Applies an XMPP account's roster to its buddies: every roster item becomes or updates a buddy
 * (subscription, name, presence from its resources), due vCards are fetched, buddies no longer on
 * the roster are pruned from memory and the local DB, and incoming subscription requests become
 * buddy requests. Runs on the XmppBuddies executor.
 */
internal class XmppRosterEventAggregatorObserver(private val xmppBuddies: XmppBuddies) : XmppRosterEventAggregator.IObserver {

    override fun onRosterUpdate(accountIdentifier: String, sdk: XmppSdk, event: Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent) {
        val rosterItems = ArrayList(event.rosterList)
        xmppBuddies.executor.execute {
            applyRoster(accountIdentifier, sdk, rosterItems)
        }
    }

    override fun onSubscriptionRequest(accountIdentifier: String, address: String, displayName: String?) {
        val acc = xmppBuddies.accounts.getAccount(accountIdentifier)
        if (acc == null) {
            CrashInDebug.with(TAG, "No account for subscription request: $accountIdentifier")
            return
        }
        val jid = BareJid.from(address)
        if (jid == null) {
            Log.w(TAG, "Ignoring subscription request from $address")
            return
        }
        xmppBuddies.buddyRequests.addBuddyRequest(BuddyRequest(acc.nickname, jid.rawValue, displayName))
    }

    private fun applyRoster(accountIdentifier: String, sdk: XmppSdk, rosterItems: List<Xmpproster.RosterItem>) {
        val acc = xmppBuddies.accounts.getAccount(accountIdentifier) ?: return
        val currentKeys = ArrayList<XmppChatParticipantKey>()

        for (item in rosterItems) {
            val jid = BareJid.from(item.address)
            if (jid == null) {
                CrashInDebug.with(TAG, "Could not create bare jid: " + item.address)
                continue
            }
            val key = XmppChatParticipantKey(acc.identifier, jid)
            currentKeys.add(key)

            var holder = xmppBuddies.mXmppBuddyMap[key]
            val isNew = holder == null
            if (holder == null) {
                holder = XmppBuddies.BuddyHolder(XmppBuddy(key))
                xmppBuddies.mXmppBuddyMap[key] = holder
            }
            val buddy = holder.xmppBuddy

            buddy.setSubscription(XmppSubscriptionState.fromSdkValue(item.subscription))
            buddy.imAddress = jid.rawValue
            buddy.displayName = item.displayName

            // Without a subscription to the buddy its presence is not received: it shows Blocked,
            // as for the proxy channel.
            val presence = if (!buddy.userIsSubscribedToThisBuddy()) {
                BuddyPresence(EPresenceStatus.Blocked, "")
            } else {
                val (state, status) = XmppBuddies.convertXmppRosterResourceItemsToPresence(item.resourceList)
                BuddyPresence(if (state == EPresenceStatus.AppearOffline) EPresenceStatus.Offline else state, status)
            }
            val presenceChanged = buddy.presence != presence
            buddy.setPresence(presence)

            if (buddy.subscription != XmppSubscriptionState.None && holder.shouldUpdateVCard) {
                Log.d(TAG, "Fetching VCard for " + jid.rawValue)
                sdk.xmppVCard?.fetchVCard(jid.rawValue)
            }

            if (isNew) {
                XmppBuddyObservables.notifyNewBuddy(buddy)
            } else if (presenceChanged) {
                xmppBuddies.mObservable.notifyObservers { it.onBuddyPresenceChanged(buddy) }
            }
        }

        // Buddies of this account that left the roster go from memory first, then from the DB.
        xmppBuddies.pruneInMemoryMap(acc, currentKeys)
        xmppBuddies.pruneLocalXmppDb(acc)

        xmppBuddies.mObservable.notifyObservers { it.onBuddyListUpdated() }
    }

    companion object {
        private const val TAG = "XmppRosterObserver"
    }
}
