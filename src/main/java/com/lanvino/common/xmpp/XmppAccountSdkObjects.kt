/*
 * Keeps the SDK account, roster and vCard objects of one account, and forwards their callbacks to
 * aggregators shared by all accounts. Each forwarded event carries accountIdentifier so that
 * listeners can tell accounts apart. The roster and vCard setters move the handlers to whichever
 * object is current, and destroy clears all three references through those setters.
 */
package com.lanvino.common.xmpp

import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppRoster
import com.rendator.sdk.XmppVCard
import com.rendator.sdk.handler.XmppRosterHandler
import com.rendator.sdk.handler.XmppVCardHandler
import com.rendator.sdk.pb.Xmpproster
import com.rendator.sdk.pb.Xmppvcard

/**
 * The SDK account, roster and vCard objects of one XMPP account. Setting the roster or vCard
 * object hooks its events into the aggregators under this account's identifier; destroy unhooks
 * them.
 */
class XmppAccountSdkObjects(
    val accountIdentifier: String,
    private val xmppRosterEventAggregator: XmppRosterEventAggregator,
    private val xmppVCardEventAggregator: XmppVCardEventAggregator,
) : XmppSdk {

    var xmppAccount: XmppAccount? = null

    /**
     * A roster update also passes this object as the XmppSdk, so observers can reach this
     * account's roster and vCard objects.
     */
    private val mRosterHandler = object : XmppRosterHandler {
        override fun onRosterUpdate(roster: XmppRoster, event: Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent) {
            xmppRosterEventAggregator.onRosterUpdate(accountIdentifier, this@XmppAccountSdkObjects, event)
        }

        override fun onError(roster: XmppRoster, event: Xmpproster.XmppRosterEvents.ErrorEvent) {
            xmppRosterEventAggregator.onError(accountIdentifier, event)
        }

        override fun onSubscriptionRequest(roster: XmppRoster, event: Xmpproster.XmppRosterEvents.SubscriptionRequestEvent) {
            // Only the requester's address is taken from the event, so the display name is always
            // null here.
            xmppRosterEventAggregator.onSubscriptionRequest(accountIdentifier, event.address, null)
        }
    }

    private val mVCardHandler = object : XmppVCardHandler {
        override fun onVCardFetched(vcard: XmppVCard, event: Xmppvcard.XmppVCardEvents.VCardFetchedEvent) {
            xmppVCardEventAggregator.onVCardFetched(accountIdentifier, event)
        }
    }

    override var xmppRoster: XmppRoster? = null
        set(value) {
            // Detaches the handler from the old roster before storing and attaching the new one,
            // so a replaced roster no longer reports; assigning null only detaches.
            field?.removeHandler(mRosterHandler)
            field = value
            value?.addHandler(mRosterHandler)
        }

    override var xmppVCard: XmppVCard? = null
        set(value) {
            field?.removeHandler(mVCardHandler)
            field = value
            value?.addHandler(mVCardHandler)
        }

    fun destroy() {
        // These assignments go through the setters, which removes both handlers; xmppAccount has
        // no setter and is simply dropped.
        xmppRoster = null
        xmppVCard = null
        xmppAccount = null
    }
}
