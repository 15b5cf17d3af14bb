/*
 * Keeps the in-memory list of XMPP buddies for every XMPP account, keyed by account identifier
 * plus bare JID, and mirrors it into a local database opened per settings owner. Roster updates,
 * fetched vCards, and account, registration, settings and billing changes all feed the map, while
 * user actions go out through each account's SDK roster. Database work and roster processing run
 * on one single-thread executor. The repository is opened by the first task queued in the
 * constructor, so every later repository access must also go through that executor. Changes are
 * announced through IObserver, and a private observer forwards them into Rx processors exposed as
 * Flowables.
 */
package com.lanvino.common.controller.contacts.buddy

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.EXmppRegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.EXmppProxyRegistrationState
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.billing.IBillingCtrlObserver
import com.lanvino.common.controller.contacts.buddy.repository.XmppBuddyLocalDbRepository
import com.lanvino.common.controller.contacts.buddy.repository.XmppBuddyRepository
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.threads.SingleThreadScheduledAndLoggedExecutor
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.xmpp.BareJid
import com.lanvino.common.xmpp.XmppRosterEventAggregator
import com.lanvino.common.xmpp.XmppSdk
import com.lanvino.common.xmpp.XmppSubscriptionState
import com.lanvino.common.xmpp.XmppVCardEventAggregator
import com.rendator.sdk.XmppRoster
import com.rendator.sdk.XmppVCard
import com.rendator.sdk.pb.Xmpproster
import com.rendator.sdk.pb.Xmppvcard

import io.reactivex.Flowable
import io.reactivex.processors.FlowableProcessor
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers

import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import org.threeten.bp.Clock
import org.threeten.bp.Duration
import org.threeten.bp.Instant

/**
 * Construction registers this instance with the accounts, settings, buddy-request, roster and
 * vCard sources and queues the database open. shutdown undoes those registrations, and billing
 * events arrive only after additionalInit is called.
 */
class XmppBuddies(private val context: Context, private val settings: Settings,
                  internal val accounts: IAccounts, internal val buddyRequests: BuddyRequests,
                  private val xmppRosterEventAggregator: XmppRosterEventAggregator,
                  private val xmppVCardEventAggregator: XmppVCardEventAggregator,
                  singleThreadScheduledAndLoggedExecutor: SingleThreadScheduledAndLoggedExecutor) {

    /**
     * Held only so shutdown can detach the billing observer; it stays null until additionalInit
     * runs, and then shutdown skips it.
     */
    private var mBillingCtrlObservable: IObservable<IBillingCtrlObserver>? = null

    /**
     * Assigned only inside executor tasks: first by the task queued in the constructor, and again
     * on each owner change. Code that reads it must run on the same executor after that first
     * task, or it meets an uninitialised property.
     */
    private lateinit var mXmppBuddyRepository: XmppBuddyRepository

    internal val mObservable = SyncObservableDelegate<IObserver>()

    /**
     * Keyed by account identifier plus bare JID, so one contact known to two accounts has two
     * entries. It is concurrent because the executor thread, event threads and callers of public
     * methods all write to it.
     */
    internal val mXmppBuddyMap = ConcurrentHashMap<XmppChatParticipantKey, BuddyHolder>()
    /**
     * The user's own identities, filled only from vCard events whose JID contains an account user
     * name. They are keyed by JID alone, without the account.
     */
    private val mSelfInfo = ConcurrentHashMap<BareJid, XmppBuddy>()

    /**
     * Single-threaded, so queued tasks run one at a time in submission order; that order keeps the
     * repository's open, reads, writes and close from overlapping.
     */
    internal val executor: SingleThreadScheduledAndLoggedExecutor

    /**
     * Attached weakly in init, so this field is what keeps the observer alive for as long as this
     * instance lives.
     */
    private val mAcknowledgeSubscriptionRequestObserver = object : BuddyRequests.IAcknowledgeSubscriptionRequest {
        override fun acknowledgeSubscriptionRequest(request: BuddyRequest, response: IBuddyRequest.EXmppResponseType) {
            this@XmppBuddies.acknowledgeSubscriptionRequest(request, response)
        }
    }

    private val mAccountsChangeObserver = object : IAccountsChangeObserver {
        override fun onAccountsChanged(aInfo: AccountsChangeInfo) {
            if (!aInfo.removedAccounts.isEmpty()) {
                // Removed accounts lose their buddies from memory only; their database rows are
                // left in place.
                for (acc in aInfo.removedAccounts) {
                    if (acc.type == EAccountType.Xmpp) {
                        removeXmppBuddiesTiedToAccount(acc)
                    }
                }
            }

            if (!aInfo.addedAccounts.isEmpty()) {
                for (acc in aInfo.addedAccounts) {
                    if (acc.type == EAccountType.Xmpp) {
                        // Loading is queued on the executor, so buddies of a new account appear
                        // after this callback has returned.
                        loadXmppBuddiesTiedToAccount(acc)
                    }
                }
            }

            if (aInfo.hasUpdatedAccounts()) {
                // For updated accounts the map is checked against the full current XMPP account
                // list, not only the changed ones, and entries of any account no longer listed are
                // dropped.
                pruneXmppBuddies(accounts.getAccounts(AccountsFilter.XMPP))
            }
        }
    }

    private val mAccountsStateObserver = object : IAccountsStateObserver {

        override fun onChannelStateChanged(aAccount: Account, aChannel: AbstractRegistrationManager.RegistrationChannelId, aState: IRegistrationChannelState) {
            if (aChannel.channel === ERegistrationChannel.Xmpp) {
                // The cast relies on the Xmpp channel reporting EXmppRegistrationState and the
                // proxy channel reporting EXmppProxyRegistrationState. Any state other than
                // Registered marks every buddy of the account as Unknown. Reaching Registered does
                // not restore presence here; presence is set again only where roster items are
                // processed.
                if ((aState as EXmppRegistrationState) != EXmppRegistrationState.Registered) {
                    setXmppBuddyPresenceToUnknown(aAccount)
                }
            } else if (aChannel.channel === ERegistrationChannel.XmppProxy) {
                if ((aState as EXmppProxyRegistrationState) != EXmppProxyRegistrationState.Registered) {
                    setXmppBuddyPresenceToUnknown(aAccount)
                }
            }

        }

        // The overall registration state is not used; only the per-channel states above matter.
        override fun onStateChanged(aAccount: Account, aState: ERegistrationState) {

        }
    }

    private val mSettingsObserver = object : ISettingsObserver {
        override fun onSettingsChanged(changedSettings: Set<ESetting>) {
            // The observer is also registered with an ImPresence filter, but the changed set is
            // still checked before the map is cleared.
            if (changedSettings.contains(ESetting.ImPresence)) {
                refreshBuddyStuff()
            }
        }
    }

    private val mSettingsOwnerObserver = object : ISettingsOwnerObserver {
        override fun onOwnerChanged() {
            // The settings now belong to another owner, so the repository is reopened for that
            // owner and its stored buddies are loaded into the map.
            initLocalXmppBuddyRepository()
        }
    }

    private val mBillingCtrlObserver = object : IBillingCtrlObserver {
        override fun onInitialisationFinished() {}

        override fun onItemPurchasedStateChange(aItem: EBillingItem, aPurchased: Boolean) {
            // Exceptions from the refresh are caught and logged, so they never reach the code that
            // delivers billing events.
            try {
                Log.v(TAG, "onItemPurchasedStateChange")
                if (aItem == EBillingItem.IMPSFeature) {
                    Log.v(TAG, "IMPS")
                    refreshBuddyStuff()
                }
            } catch (e: Exception) {
                Log.v(TAG, "e: $e")
            }

        }

        override fun onBillingNotificationPending() {}

        override fun onSubscriptionStateChanged() {}
    }

    private val mXmppVCardEventAggregatorObserver = object : XmppVCardEventAggregator.IObserver {
        override fun onVCardFetched(accountIdentifier: String, evt: Xmppvcard.XmppVCardEvents.VCardFetchedEvent) {

            // With global presence off, fetched vCards are thrown away entirely, and neither
            // buddies nor self info are updated.
            if (!settings.getBool(ESetting.ImPresence)) {
                Log.e(TAG, "onVCardFetched - global IMPS disabled")
                return
            }

            val acc = accounts.getAccount(accountIdentifier)
            if (acc == null) {
                Log.d(TAG, "onVCardFetched - acc is null or not registered, skip operation")
                return
            }

            Log.d(TAG, "onVCardFetched - jid: " + evt.jid + ", acc: " + accountIdentifier)

            val detail = evt.detail
            // The trim removes every character up to and including space, which covers control
            // characters as well as blanks. A missing formatted name becomes the empty string.
            val formattedName = if (detail.formattedname != null) detail.formattedname.trim { it <= ' ' } else ""

            val name = detail.name

            // Missing given or family names are taken from the formatted name, split at its first
            // space. Example: "Ada King Lovelace" with empty given and family gives firstname
            // "Ada" and lastname "King Lovelace". "Ada" alone gives firstname "Ada" and leaves
            // lastname as the vCard had it.
            var firstname: String? = name.given
            if (TextUtils.isEmpty(firstname)) {
                firstname = if (!formattedName.contains(" ")) formattedName else formattedName.substring(0, formattedName.indexOf(" "))
            }

            var lastname: String? = name.family
            if (TextUtils.isEmpty(lastname)) {
                if (formattedName.contains(" ")) {
                    lastname = formattedName.substring(formattedName.indexOf(" ") + 1, formattedName.length)
                }
            }

            // The raw photo bytes go into the VCard unchanged; only the avatar Bitmap is decoded
            // and scaled down.
            val photo = detail.photo?.binval

            val vCard = VCard(firstname, name.middle, lastname, formattedName, detail.organization.getUnits(0),
                    transformPhoneNumbers(detail.telephoneListList), detail.nano.cpsoftphone, transformEmails(detail.emailListList), detail.url, detail.cpCollab, photo)
            val scaledAvatar = decodeAndScaleAvatar(photo)

            // The event JID is preferred. The JID inside the vCard detail is tried only when the
            // event JID cannot be parsed, and the event is dropped when neither parses.
            var jid = BareJid.from(evt.jid)
            if (jid == null) {
                Log.w(TAG, "Could not create bare jid with: " + evt.jid + ". Falling back to vcard jid: " + evt.detail.jid + ".")
                jid = BareJid.from(evt.detail.jid)
                if (jid == null) {
                    CrashInDebug.with(TAG, "Could not create bare jid with neither " + evt.jid + " nor " + evt.detail.jid + ". Account: " + accountIdentifier + ". Names: " + formattedName + ", " + firstname + ", " + lastname)
                    return
                }
            }

            // The key is built from the account's identifier, matching the keys that roster
            // processing and the database load put in the map.
            val key = XmppChatParticipantKey(acc.identifier, jid)

            if (mXmppBuddyMap.containsKey(key)) {
                val holder = mXmppBuddyMap[key]!!
                // Marking resets the holder's one-day vCard timer, which stops roster updates from
                // requesting this vCard again until the day has passed.
                holder.markVCardUpdated()
                val matchingBuddy = holder.xmppBuddy
                matchingBuddy.setAvatar(scaledAvatar)
                matchingBuddy.setVCard(vCard)
                // The write is queued on the executor, and the database row is rewritten only when
                // the stored fields differ.
                updateRecordInLocalDBIfNeeded(matchingBuddy)
            } else {
                val userName = acc.getStr(EAccountSetting.UserName)
                // A vCard for an address not in the map is kept only when the event JID contains
                // the account's user name as a plain substring. It is then stored as self info
                // with Offline presence and never enters the buddy map.
                if (evt.jid.contains(userName)) {
                    val selfInfo = XmppBuddy(key)
                    selfInfo.imAddress = ImpsUtils.getUserAtDomainForAccount(acc)
                    selfInfo.displayName = vCard.formattedName
                    selfInfo.presence = BuddyPresence(EPresenceStatus.Offline, "")
                    selfInfo.setAvatar(scaledAvatar)
                    selfInfo.setVCard(vCard)
                    mSelfInfo[jid] = selfInfo
                }
            }

            // Observers are notified for every event that got this far, including vCards for
            // unknown addresses that were neither stored nor kept as self info.
            mObservable.notifyObservers { it.onBuddyListUpdated() }
        }
    }

    private val mXmppRosterEventAggregatorObserver = XmppRosterEventAggregatorObserver(this)

    /**
     * Serialized because onNext is called from whatever thread notifies mObservable.
     * PublishProcessor keeps no history, so subscribers see only signals sent after they
     * subscribe.
     */
    private val buddyListUpdatedRxProcessor: FlowableProcessor<Any> = PublishProcessor.create<Any>().toSerialized()

    val buddyListUpdatedFlowable: Flowable<Any>
        get() = buddyListUpdatedRxProcessor

    /**
     * Presence changes are merged with list updates in buddiesFlowable. There, startWith gives
     * each subscriber an immediate emission, and the 10 ms debounce folds a burst of signals into
     * one read of allBuddies, such as the one-per-buddy notifications from
     * setXmppBuddyPresenceToUnknown.
     */
    private val buddyPresenceChangedRxProcessor: FlowableProcessor<Any> = PublishProcessor.create<Any>().toSerialized()

    val buddyPresenceChangedFlowable: Flowable<Any>
        get() = buddyPresenceChangedRxProcessor

    // To be coalesced.
    val buddiesFlowable: Flowable<Collection<XmppBuddy>>
        get() = buddyListUpdatedFlowable
                .mergeWith(buddyPresenceChangedFlowable)
                .startWith(Any())
                .debounce(10, TimeUnit.MILLISECONDS, Schedulers.computation())
                .map { allBuddies }

    /**
     * Carries only a signal and does not say which buddy was removed; observers that need the
     * buddy must use IObserver.onBuddyRemoved.
     */
    private val buddyRemovedRxProcessor: FlowableProcessor<Any> = PublishProcessor.create<Any>().toSerialized()

    val buddyRemovedFlowable: Flowable<Any>
        get() = buddyRemovedRxProcessor

    /**
     * Bridges IObserver callbacks into the Rx processors. It is attached weakly to mObservable and
     * kept alive by this field.
     */
    private val localObserver = object : IObserver {
        override fun onBuddyRemoved(buddy: XmppBuddy) {
            buddyRemovedRxProcessor.onNext(Any())
        }

        override fun onBuddyListUpdated() {
            buddyListUpdatedRxProcessor.onNext(Any())
        }

        override fun onBuddyPresenceChanged(buddy: XmppBuddy) {
            buddyPresenceChangedRxProcessor.onNext(Any())
        }
    }

    init {
        // The executor must be assigned before initLocalXmppBuddyRepository, which queues on it.
        // That queued task is the first one, so the repository exists before any later executor
        // task reads it.
        this.executor = singleThreadScheduledAndLoggedExecutor
        initLocalXmppBuddyRepository()
        accounts.attachChangeObserver(mAccountsChangeObserver)
        accounts.attachStateObserver(mAccountsStateObserver)
        settings.attachWeakObserver(mSettingsObserver, EnumSet.of(ESetting.ImPresence))
        settings.attachWeakOwnerObserver(mSettingsOwnerObserver)
        buddyRequests.acknowledgeSubscriptionRequestObservable.attachWeakObserver(mAcknowledgeSubscriptionRequestObserver)
        xmppRosterEventAggregator.observable.attachWeakObserver(mXmppRosterEventAggregatorObserver)
        xmppVCardEventAggregator.observable.attachWeakObserver(mXmppVCardEventAggregatorObserver)
        mObservable.attachWeakObserver(localObserver)
    }

    private fun pruneXmppBuddies(xmppAccounts: List<Account>) {
        // Converted to a set so that each membership test in the loop is a hash lookup.
        val identifiers = xmppAccounts.map({ it.identifier }).toSet()

        var dirty = false
        val iterator = mXmppBuddyMap.values.iterator()
        while (iterator.hasNext()) {
            val holder = iterator.next()
            if (!identifiers.contains(holder.xmppBuddy.key.accountIdentifier)) {
                // Removing through the values iterator is supported by ConcurrentHashMap and drops
                // the whole entry. The iterator is weakly consistent, so entries inserted
                // meanwhile may or may not be visited.
                iterator.remove()
                dirty = true
            }
        }

        // Observers hear about the prune only when at least one entry was removed.
        if (dirty) {
            mObservable.notifyObservers { it.onBuddyListUpdated() }
        }
    }

    fun additionalInit(billingCtrlObservable: IObservable<IBillingCtrlObserver>) {
        mBillingCtrlObservable = billingCtrlObservable
        billingCtrlObservable.attachWeakObserver(mBillingCtrlObserver)
    }

    fun shutdown() {
        Log.d(TAG, "shutdown()")
        xmppVCardEventAggregator.observable.detachObserver(mXmppVCardEventAggregatorObserver)
        xmppRosterEventAggregator.observable.detachObserver(mXmppRosterEventAggregatorObserver)
        accounts.detachChangeObserver(mAccountsChangeObserver)
        accounts.detachStateObserver(mAccountsStateObserver)
        settings.detachObserver(mSettingsObserver)
        settings.detachOwnerObserver(mSettingsOwnerObserver)
        mBillingCtrlObservable?.detachObserver(mBillingCtrlObserver)
        buddyRequests.acknowledgeSubscriptionRequestObservable.detachObserver(mAcknowledgeSubscriptionRequestObserver)
        // The map is cleared without notifying observers.
        mXmppBuddyMap.clear()
        // Closing is queued, not done inline, so database tasks already on the executor finish
        // before the repository closes. isInitialized avoids reading the lateinit property if it
        // was never assigned.
        executor.execute(object : Runnable {
            override fun run() {
                if (this@XmppBuddies::mXmppBuddyRepository.isInitialized) {
                    mXmppBuddyRepository.close()
                }
            }
        })
    }

    val observable: IObservable<IObserver>
        get() = mObservable


    /**
     * Updates the buddies of the given account from its roster items, fetches the vCards that are due
     * and prunes the buddies that are no longer in the roster.
     *
     * Buddies the user isn't subscribed to are shown as blocked; the others get the presence of the
     * resource with the highest aggregation priority, or Offline when there are no resource items.
     */
    internal fun updateBuddyListForProxyChannel(accountId: String, sdk: XmppSdk, rosterItems: List<Xmpproster.RosterItem>) {
        // The whole update runs on the executor, so it comes after any pending repository open and
        // before any close that shutdown queues later.
        executor.execute(object : Runnable {
            override fun run() {
                // If the account was removed after the roster event was raised, the update does
                // nothing.
                val acc = accounts.getAccount(accountId) ?: return

                // When this is null, buddies are still updated but no vCards are requested.
                val xmppVCard: XmppVCard? = sdk.xmppVCard

                for (item in rosterItems) {
                    val jid = BareJid.from(item.address)

                    // Unparseable addresses are skipped here, and mapNotNull below leaves the same
                    // addresses out of the prune keys.
                    if (jid == null) {
                        CrashInDebug.with(TAG, "Could not create bare jid: " + item.address)
                        continue
                    } else {
                        val key = XmppChatParticipantKey(acc.identifier, jid)
                        var holder: BuddyHolder? = mXmppBuddyMap[key]
                        // A new roster contact gets a holder with no refresh time, so its vCard
                        // counts as due at once.
                        if (holder == null) {
                            holder = BuddyHolder(XmppBuddy(key))
                            mXmppBuddyMap[holder.xmppBuddy.key] = holder
                        }

                        val buddyRef = jid.rawValue
                        val buddy = holder.xmppBuddy

                        // Subscription, address and display name are overwritten from every roster
                        // item, not only for new holders.
                        buddy.setSubscription(XmppSubscriptionState.fromSdkValue(item.subscription))

                        buddy.imAddress = buddyRef
                        buddy.displayName = item.displayName

                        val presence: BuddyPresence
                        if (!buddy.userIsSubscribedToThisBuddy()) {
                            presence = BuddyPresence(EPresenceStatus.Blocked, "")
                        } else {
                            Log.inDebug(TAG, "jid: " + ImpsUtils.getRemoteAddress(item.address) + " , resCount: " + item.resourceCount)
                            val (buddyState, buddyStatus) = convertXmppRosterResourceItemsToPresence(item.resourceList)
                            // AppearOffline from the winning resource is shown as plain Offline,
                            // while that resource's status text is still kept.
                            val finalState = if (buddyState == EPresenceStatus.AppearOffline) EPresenceStatus.Offline else buddyState
                            presence = BuddyPresence(finalState, buddyStatus)
                        }
                        buddy.setPresence(presence)

                        // A vCard is requested only for a non-empty address with a subscription
                        // other than None, and only when the holder reports it due. The due flag
                        // resets only when the vCard event arrives, so until then every roster
                        // update asks again.
                        if (!TextUtils.isEmpty(buddyRef) && buddy.subscription != XmppSubscriptionState.None) {
                            if (holder.shouldUpdateVCard) {
                                Log.d(TAG, "Fetching VCard for " + jid.rawValue)
                                xmppVCard?.fetchVCard(buddyRef)
                            }
                        }
                    }
                }

                // Keys are rebuilt from this roster list; entries of this account whose key is
                // missing from it are dropped from memory.
                val jids = rosterItems.mapNotNull({ BareJid.from(it.address) })
                val currentBuddyKeys = jids.map({ XmppChatParticipantKey(accountId, it) })

                pruneInMemoryMap(acc, currentBuddyKeys)
                // This queues another executor task. Because the current task is still running,
                // the database prune runs after the in-memory prune and sees the reduced map.
                pruneLocalXmppDb(acc)

                mObservable.notifyObservers { it.onBuddyListUpdated() }
            }
        })
    }

    /**
     * Called through the buddy-requests observer, which ignores the Boolean result. It returns
     * false only when no account has the request's nickname; a missing roster is logged and still
     * returns true.
     */
    private fun acknowledgeSubscriptionRequest(request: BuddyRequest, response: IBuddyRequest.EXmppResponseType): Boolean {
        Log.d(TAG, "acknowledgeSubscriptionRequest $request $response")

        val acc = accounts.getAccountByNickname(request.accountNickname)

        if (acc == null) {
            CrashInDebug.with(TAG, "No account for " + request.accountNickname)
            return false
        }

        val xmppRoster: XmppRoster? = acc.sdkXmppObjects?.xmppRoster
        if (xmppRoster != null) {
            val jid = request.uri
            // A null display name becomes empty; further down, an empty name is replaced by the
            // JID for the presence subscription.
            var displayName = request.displayName ?: ""

            val bareJid = BareJid.from(jid)
            // An unparseable URI leaves existingBuddy null, so Accept adds a new roster item and
            // Block only rejects.
            val existingBuddy: BuddyHolder? = if (bareJid != null) {
                val key = XmppChatParticipantKey(acc.identifier, bareJid)
                mXmppBuddyMap[key]
            } else null

            // Accept runs in this order: accept their subscription, make sure a roster item exists
            // (keeping an existing buddy's name), then subscribe to their presence in return.
            // Example: an unknown JID with no display name is added with an empty name and
            // subscribed with the JID as its name.
            if (response ===  IBuddyRequest.EXmppResponseType.Accept) {
                xmppRoster.acceptSubscriptionRequest(jid)

                if (existingBuddy != null) {
                    displayName = existingBuddy.xmppBuddy.displayName
                    xmppRoster.updateRosterItem(jid, displayName, ArrayList<String>())
                } else {
                    xmppRoster.addRosterItem(jid, displayName, ArrayList<String>())
                }

                Log.d(TAG, "xmppSubscribe " + xmppRoster.hashCode() + " acc:" + request.accountNickname + " jid: " + jid + "display_name: " + displayName)
                if (displayName.isEmpty()) {
                    displayName = jid
                }
                val emptySdpDescs = ArrayList<String>()
                xmppRoster.subscribePresence(jid, displayName, "", emptySdpDescs)
            } else if (response === IBuddyRequest.EXmppResponseType.Block) {
                // Block first removes the local buddy, which unsubscribes and removes the roster
                // item, and then rejects the request. Any other response type does nothing.
                if (existingBuddy != null) {
                    removeBuddy(existingBuddy.xmppBuddy)
                }

                xmppRoster.rejectSubscriptionRequest(jid)
            }
        } else {
            Log.e(TAG, "acknowledgeSubscriptionRequest - unexpected case, xmppRoaster is null!")
        }

        return true
    }

    /**
     * Every outcome, failures included, is reported through the returned result rather than
     * thrown.
     */
    fun addXmppBuddy(account: Account, remoteAddr: String, displayName: String): AddNewXmppBuddyResult {
        Log.d(TAG, "addNewBuddy($account, $remoteAddr, $displayName")
        return addNewXmppBuddyWithName(account, remoteAddr, displayName)
    }

    private fun addNewXmppBuddyWithName(acc: Account?, remoteAddr: String, name_: String?): AddNewXmppBuddyResult {
        if (acc == null) {
            return AddNewXmppBuddyResult.AccountNotFound
        }

        // Checks run in this order, and the first one that fails decides the result: missing
        // account, account unable to do XMPP, missing roster, bad JID, buddy already present.
        if (!acc.canPerformXmppOperations()) {
            return AddNewXmppBuddyResult.AccountNotRegistered
        }

        val xmppRoster: XmppRoster? = acc.sdkXmppObjects?.xmppRoster
        if (xmppRoster == null) {
            CrashInDebug.with(TAG, "Roster not present for " + acc.identifier)
            return AddNewXmppBuddyResult.AccountNotRegistered
        }

        var name = name_ ?: ""
        name = name.trim { it <= ' ' }

        // An address without a domain part gets the account's domain appended.
        var address = remoteAddr
        if (!address.contains("@")) {
            val serviceDomain = acc.getStr(EAccountSetting.Domain)
            if (!TextUtils.isEmpty(serviceDomain)) {
                address = String.format("%s@%s", address, serviceDomain)
            } else {
                Log.e(TAG, "addNewXmppBuddyWithName - unexpected case, domain for: " + address + " is NULL!")
            }
        }

        val bareJid = BareJid.from(address)
        if (bareJid == null) {
            CrashInDebug.with(TAG, "Bad jid: $address")
            return AddNewXmppBuddyResult.InvalidJid
        }

        val key = XmppChatParticipantKey(acc.identifier, bareJid)

        // Duplicates are detected by account identifier plus bare JID, so the same address under
        // another account is not a duplicate.
        if (mXmppBuddyMap[key] != null) {
            return AddNewXmppBuddyResult.BuddyAlreadyExists
        }

        // This method never writes to mXmppBuddyMap; the new entry has to come from later roster
        // data or the database.
        xmppRoster.addRosterItem(address, name, ArrayList<String>())

        // A pending buddy request from the same address is accepted instead of subscribing.
        for (f in buddyRequests.buddyRequestsList) {
            // A match needs both the account nickname and the full address, domain included, to be
            // equal. On a match the request goes to buddyRequests and the method returns without
            // calling subscribePresence itself.
            if (TextUtils.equals(f.accountNickname, acc.nickname)
                    && TextUtils.equals(f.uri, address)) {
                buddyRequests.handleXmppResponse(f, IBuddyRequest.EXmppResponseType.Accept)

                return AddNewXmppBuddyResult.OK
            }
        }

        Log.d(TAG, "xmppSubscribe " + xmppRoster.hashCode() + " acc:" + acc.identifier + " jid: " + address + "display_name: " + name)
        val emptySdpDescs = ArrayList<String>()
        // An empty name falls back to the address as the subscription's display name.
        xmppRoster.subscribePresence(address, if (name.isEmpty()) address else name, "", emptySdpDescs)

        return AddNewXmppBuddyResult.OK
    }

    fun removeBuddy(xmppBuddy: XmppBuddy) {
        val acc = accounts.getAccount(xmppBuddy.key.accountIdentifier)
        if (acc == null) {
            CrashInDebug.with(TAG, "Account not found: " + xmppBuddy.key.accountIdentifier)
            return
        }

        val xmppRoster: XmppRoster? = acc.sdkXmppObjects?.xmppRoster
        if (xmppRoster == null) {
            CrashInDebug.with(TAG, "Roster not found: " + xmppBuddy.key.accountIdentifier)
            return
        }

        Log.d(TAG, "xmppUnsubscribe " + xmppRoster.hashCode() + " acc:" + acc.identifier + " jid: " + xmppBuddy.key.jid)
        // Roster calls go in this order: unsubscribe from their presence, cancel the accepted
        // subscription, then remove the roster item. The database row stays until pruneLocalXmppDb
        // finds it missing from memory.
        xmppRoster.unsubscribePresence(xmppBuddy.key.jid.rawValue)
        xmppRoster.cancelAcceptedSubscription(xmppBuddy.key.jid.rawValue, "")
        xmppRoster.removeRosterItem(xmppBuddy.key.jid.rawValue)

        // The local entry is removed only after the roster calls have been issued. When the
        // account or roster is missing, the method returns early and nothing changes locally.
        mXmppBuddyMap.remove(xmppBuddy.key)

        mObservable.notifyObservers { it.onBuddyRemoved(xmppBuddy) }
    }

    /**
     * The buddy's local displayName is left as it is; only the roster item, addressed by
     * imAddress, is renamed. Observers are told the list changed even when the roster is null.
     */
    fun editBuddyName(buddy: XmppBuddy, displayName: String) {
        if (mXmppBuddyMap.containsKey(buddy.key)) {
            val acc = accounts.getAccount(buddy.key.accountIdentifier)
            if (acc == null || !acc.canPerformXmppOperations()) {
                return
            }

            val xmppRoster: XmppRoster? = acc.sdkXmppObjects?.xmppRoster
            if (xmppRoster != null) {
                xmppRoster.updateRosterItem(buddy.imAddress, displayName, ArrayList<String>())
            }

            mObservable.notifyObservers { it.onBuddyListUpdated() }
        } else {
            CrashInDebug.with(TAG, "buddy " + buddy.imAddress + " not in map.")
        }
    }

    /**
     * Each read builds a new list from the current map values, so callers may keep or iterate it
     * while the map changes.
     */
    val allBuddies: Collection<XmppBuddy>
        get() = mXmppBuddyMap.values.map({ it.xmppBuddy })

    fun getXmppBuddyByDisplayName(displayName: String): XmppBuddy? {
        if (TextUtils.isEmpty(displayName)) {
            return null
        }
        // Both sides are trimmed and compared ignoring case, and buddies with empty names never
        // match. Map order is unspecified, so when two buddies share a name either may be
        // returned.
        val name = displayName.trim({ it <= ' ' })

        val holder = mXmppBuddyMap.values.firstOrNull({
                !TextUtils.isEmpty(it.xmppBuddy.displayName) &&
                        name.equals(it.xmppBuddy.displayName.trim({ it <= ' ' }),
                                ignoreCase = true)
            })
        return holder?.xmppBuddy
    }

    /**
     * A live view of the self-info values, not a copy.
     */
    val selfInfos: Collection<XmppBuddy>
        get() = mSelfInfo.values

    /** The own XMPP identity of the first XMPP account that has one. */
    val selfXmppBuddy: XmppBuddy?
        get() = mSelfInfo.values.firstOrNull()

    /**
     * Buddies whose user name (the JID before '@') matches the pattern, ignoring case; a '*' in
     * the pattern stands for any run of characters.
     */
    fun findBuddiesByNamePattern(pattern: String): List<XmppBuddy> {
        // Each '*' becomes '.*' and every other part is quoted, so regex characters such as '.'
        // match literally, and matches requires the whole userId to fit. Example: "jo*n" matches
        // "john" and "jon" but not "johnny".
        val regex = Regex(pattern.split('*').joinToString(".*") { Regex.escape(it) }, RegexOption.IGNORE_CASE)
        return allBuddies.filter { regex.matches(it.userId) }
    }

    /**
     * The buddy is compared with the stored row first, so an unchanged buddy causes no write. Only
     * display name, address and vCard take part in that comparison.
     */
    private fun updateRecordInLocalDBIfNeeded(buddy: XmppBuddy) {
        executor.execute(object : Runnable {
            override fun run() {
                val buddyInDb = mXmppBuddyRepository.getBuddy(buddy.key)
                if (buddyInDb == null) {
                    mXmppBuddyRepository.putBuddy(buddy)
                } else {
                    if (!buddiesAreEqualForPurposesOfLocalDb(buddy, buddyInDb)) {
                        mXmppBuddyRepository.putBuddy(buddy)
                    }
                }
            }
        })
    }

    /**
     * Buddies already Unknown are skipped, so repeated non-registered states send no repeat
     * notifications. One onBuddyPresenceChanged goes out per changed buddy.
     */
    private fun setXmppBuddyPresenceToUnknown(aAcc: Account) {
        executor.execute(object : Runnable {
            override fun run() {
                val allBuddies = this@XmppBuddies.allBuddies

                val buddies = allBuddies.filter({ it.key.accountIdentifier == aAcc.identifier })
                val relevantBuddies = buddies.filter({ it.presence.status != EPresenceStatus.Unknown })
                for (b in relevantBuddies) {
                    b.presence = BuddyPresence(EPresenceStatus.Unknown, "")
                    mObservable.notifyObservers { it.onBuddyPresenceChanged(b) }
                }
            }
        })
    }

    /**
     * Runs on the calling thread and touches only entries of the given account. Removing while
     * walking the key enumeration is allowed on a ConcurrentHashMap. currentBuddyKeys is a list,
     * so each check is a linear scan.
     */
    internal fun pruneInMemoryMap(acc: Account, currentBuddyKeys: List<XmppChatParticipantKey>) {
        mXmppBuddyMap.keys().iterator().forEach({
            if (it.accountIdentifier == acc.identifier) {
                if (!currentBuddyKeys.contains(it)) {
                    mXmppBuddyMap.remove(it)
                }
            }
        })
    }

    /**
     * Example: the database holds A, B and C for the account and memory holds A and C, so B is
     * deleted. Keys that exist only in memory are not written here.
     */
    internal fun pruneLocalXmppDb(acc: Account) {
        executor.execute(object : Runnable {
            override fun run() {
                val xmppBuddiesInDb = mXmppBuddyRepository.getAllBuddies(listOf(acc.identifier))
                val buddyKeysInDb = xmppBuddiesInDb.map({ it.key })

                val xmppBuddiesInMemory = allBuddies
                val xmppBuddiesInMemoryForThisAccount =
                        xmppBuddiesInMemory.filter({ it.key.accountIdentifier == acc.identifier })
                val buddyKeysInMemory = xmppBuddiesInMemoryForThisAccount.map({ it.key })

                val buddyKeysNotInMemory = buddyKeysInDb - buddyKeysInMemory
                mXmppBuddyRepository.deleteBuddies(buddyKeysNotInMemory)
            }
        })
    }

    /**
     * Always runs as an executor task, so it closes the previous owner's repository before opening
     * the new one. Only accounts returned by the XMPP filter are loaded, and each loaded row
     * replaces any existing holder, which makes its vCard due again.
     */
    private fun initLocalXmppBuddyRepository() {
        executor.execute(object : Runnable {
            override fun run() {
                if (this@XmppBuddies::mXmppBuddyRepository.isInitialized) {
                    mXmppBuddyRepository.close()
                }
                Log.d(TAG, "Creating mXmppBuddyRepository for owner: " + settings.owner)
                mXmppBuddyRepository = XmppBuddyLocalDbRepository(context, settings.owner)

                // Populate buddies from local DB
                val xmppAccounts = accounts.getAccounts(AccountsFilter.XMPP)
                val accountIdentifiers = xmppAccounts.map({ it.identifier })

                val buddies = mXmppBuddyRepository.getAllBuddies(accountIdentifiers)
                for (buddy in buddies) {
                    mXmppBuddyMap[buddy.key] = BuddyHolder(buddy)
                }
                mObservable.notifyObservers { it.onBuddyListUpdated() }
            }
        })
    }

    /**
     * Both branches empty the map, but observers are told only when IMPS is turned off. With IMPS
     * on, the map is refilled by the next proxy roster update.
     */
    private fun refreshBuddyStuff() {
        Log.d(TAG, "onSettingsChanged()")
        if (!settings.getBool(ESetting.ImPresence)) {
            mXmppBuddyMap.clear()
            mObservable.notifyObservers { it.onBuddyListUpdated() }
        } else {
            mXmppBuddyMap.clear()
        }
    }

    private fun loadXmppBuddiesTiedToAccount(acc: Account) {
        // The type check runs on the caller's thread. The load itself is queued, so it uses
        // whichever repository is current when it runs.
        if (acc.type != EAccountType.Xmpp) {
            CrashInDebug.with(TAG, "acc $acc is not XMPP type")
            return
        }

        executor.execute(object : Runnable {
            override fun run() {
                Log.d(TAG, "Loading XMPP buddies for account: " + acc.identifier)
                val buddiesInDb = mXmppBuddyRepository.getAllBuddies(listOf(acc.identifier))
                Log.d(TAG, buddiesInDb.size.toString() + " buddies in local DB.")
                for (buddyInDb in buddiesInDb) {
                    // Existing holders for these keys are replaced, which discards their vCard
                    // refresh times.
                    mXmppBuddyMap[buddyInDb.key] = BuddyHolder(buddyInDb)
                }
                mObservable.notifyObservers { it.onBuddyListUpdated() }
            }
        })
    }

    /**
     * Unlike the load, this runs synchronously on the caller's thread, and it leaves database rows
     * untouched.
     */
    private fun removeXmppBuddiesTiedToAccount(acc: Account) {
        if (acc.type != EAccountType.Xmpp) {
            CrashInDebug.with(TAG, "acc $acc is not XMPP type")
            return
        }

        var dirty = false
        val iterator = mXmppBuddyMap.values.iterator()
        while (iterator.hasNext()) {
            val holder = iterator.next()
            if (TextUtils.equals(holder.xmppBuddy.key.accountIdentifier, acc.identifier)) {
                iterator.remove()
                dirty = true
            }
        }

        if (dirty) {
            mObservable.notifyObservers { it.onBuddyListUpdated() }
        }
    }

    fun getBuddy(key: XmppChatParticipantKey): XmppBuddy? {
        var buddy: XmppBuddy? = mXmppBuddyMap[key]?.xmppBuddy

        if (buddy == null) {
            // Self info is looked up by JID alone, so this fallback ignores the account part of
            // the key.
            buddy = mSelfInfo[key.jid]
        }

        return buddy
    }

    /**
     * An explicit fetch bypasses the one-day check and does not touch the holder's refresh time.
     * It is silently skipped when the account has no SDK vCard object.
     */
    fun fetchVCard(key: XmppChatParticipantKey) {
        Log.d(TAG, "Explicit fetch for " + key)
        val buddyHolder = mXmppBuddyMap[key]
        if (buddyHolder == null) {
            CrashInDebug.with(TAG, "Buddy not found " + key)
            return
        }

        val xmppAccount = accounts.getAccount(key.accountIdentifier)
        if (xmppAccount == null) {
            CrashInDebug.with(TAG, "Account not found " + key)
            return
        }

        Log.d(TAG, "Fetching VCard for " + key.jid.rawValue)
        xmppAccount.sdkXmppObjects?.xmppVCard?.fetchVCard(key.jid.rawValue)
    }

    /**
     * Pairs a buddy with the time its vCard was last received; "now" is read from the clock, which
     * defaults to system UTC.
     */
    internal class BuddyHolder constructor(val xmppBuddy: XmppBuddy,
                                           private val clock: Clock = Clock.systemUTC()) {
        private var lastVCardRefresh: Instant? = null

        fun markVCardUpdated() {
            this.lastVCardRefresh = clock.instant()
        }

        val shouldUpdateVCard: Boolean
            get() {
                val lastRefresh = lastVCardRefresh ?: return true
                val now = clock.instant()
                // The vCard is due when it was never refreshed, or when strictly more than one day
                // has passed. Example: refreshed at 10:00, it is not yet due at 10:00 the next
                // day, and it is due one millisecond later.
                return now > lastRefresh.plus(Duration.ofDays(1))
            }
    }

    /**
     * onBuddyListUpdated carries no details, so implementations re-read allBuddies or getBuddy to
     * see what changed.
     */
    interface IObserver {
        fun onBuddyListUpdated()
        fun onBuddyPresenceChanged(buddy: XmppBuddy)
        fun onBuddyRemoved(buddy: XmppBuddy)
    }

    companion object {
        private val TAG = "XmppBuddies"

        private fun collectPhoneTypes(phone: Xmppvcard.XmppVCardDetail.Telephone): Set<VCardPhoneNumber.Type> {
            // LinkedHashSet keeps the order of the checks below, so a number flagged both work and
            // cell yields Cell before Work.
            val types = LinkedHashSet<VCardPhoneNumber.Type>()
            if (phone.fax) types.add(VCardPhoneNumber.Type.Fax)
            if (phone.pager) types.add(VCardPhoneNumber.Type.PagerVCard)
            if (phone.cell) types.add(VCardPhoneNumber.Type.Cell)
            if (phone.video) types.add(VCardPhoneNumber.Type.Video)
            if (phone.bbs) types.add(VCardPhoneNumber.Type.Bbs)
            if (phone.modem) types.add(VCardPhoneNumber.Type.Modem)
            if (phone.isdn) types.add(VCardPhoneNumber.Type.Isdn)
            if (phone.pcs) types.add(VCardPhoneNumber.Type.Pcs)
            if (phone.home) types.add(VCardPhoneNumber.Type.Home)
            if (phone.work) types.add(VCardPhoneNumber.Type.Work)
            if (phone.voice) types.add(VCardPhoneNumber.Type.Voice)
            return types
        }

        /**
         * Numbers that are null, empty or only whitespace are dropped before mapping; pref is
         * passed through, and the final order is left to VCard.sortPhones.
         */
        fun transformPhoneNumbers(sdkPhoneNumbers: List<Xmppvcard.XmppVCardDetail.Telephone>): List<VCardPhoneNumber> {
            return VCard.sortPhones(sdkPhoneNumbers
                    .filter({ !it.number.isNullOrBlank() })
                    .map({ VCardPhoneNumber(it.number, collectPhoneTypes(it), it.pref) })
                    .toList())
        }

        /**
         * Same as the phone path: blank addresses are dropped, pref is kept, and VCard.sortEmails
         * decides the order.
         */
        fun transformEmails(sdkEmails: List<Xmppvcard.XmppVCardDetail.Email>): List<VCardEmail> {
            return VCard.sortEmails(sdkEmails
                    .filter({ !it.userid.isNullOrBlank() })
                    .map({ VCardEmail(it.userid, collectEmailTypes(it), it.pref) })
                    .toList())
        }

        private fun collectEmailTypes(email: Xmppvcard.XmppVCardDetail.Email): Set<VCardEmail.Type> {
            val types = LinkedHashSet<VCardEmail.Type>()
            if (email.home) types.add(VCardEmail.Type.Home)
            if (email.work) types.add(VCardEmail.Type.Work)
            if (email.internet) types.add(VCardEmail.Type.Internet)
            if (email.x400) types.add(VCardEmail.Type.X400)
            return types
        }

        /**
         * Returns the smallest whole factor that brings both sides to 96 or less, rounding each
         * ratio up. Example: 200x100 gives 3 for width (200/96 is 2 with a remainder) and 2 for
         * height, so 3; anything within 96x96 gives 1.
         */
        private fun getScale(width: Int, height: Int): Int {
            var scale = 1
            if (height > 96 || width > 96) {
                val heightScale = (height / 96) + if (height % 96 > 0) 1 else 0
                val widthScale = (width / 96) + if (width % 96 > 0) 1 else 0
                scale = if (heightScale > widthScale) heightScale else widthScale
                Log.i(TAG, "xmpp avatar dimensions are too large w:$width, h:$height; new scale$scale")
            }
            return scale
        }

        fun decodeAndScaleAvatar(avatarBytes: ByteArray?): Bitmap? {
            // Null or empty input yields null before any decoding is tried.
            if (avatarBytes == null) {
                return null
            } else if (avatarBytes.isEmpty()) {
                return null
            }

            return try {
                val measureOpts = BitmapFactory.Options()
                // The first pass reads only the dimensions, without allocating pixels; the second
                // decodes the image using the sample size that getScale derives from them.
                measureOpts.inJustDecodeBounds = true
                BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.size, measureOpts)
                val showOpts = BitmapFactory.Options()
                showOpts.inSampleSize = getScale(measureOpts.outWidth, measureOpts.outHeight)
                BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.size, showOpts)
            } catch (e: Exception) {
                CrashInDebug.with(TAG, e)
                null
            }

        }

        /**
         * Fields outside display name, address and vCard, such as presence and avatar, are
         * ignored, so changes to them alone never rewrite the row. Differing keys are reported and
         * count as unequal.
         */
        fun buddiesAreEqualForPurposesOfLocalDb(buddy: XmppBuddy, buddyInDb: XmppBuddy): Boolean {
            val keysEqual = buddy.key == buddyInDb.key
            if (!keysEqual) {
                CrashInDebug.with(TAG, "Unexpected comparison: " + buddy.key + " <> " + buddyInDb.key)
                return false
            }
            return buddy.displayName == buddyInDb.displayName && buddy.imAddress == buddyInDb.imAddress && buddy.vCard == buddyInDb.vCard
        }

        internal fun convertXmppRosterResourceItemsToPresence(items: List<Xmpproster.ResourceItem>): Pair<EPresenceStatus, String> {

            // Starts from Offline with empty text, so an empty list gives Offline. A resource
            // replaces the current choice only with a strictly higher priority, so on a tie the
            // earlier resource's state and text stay. Example: priorities 2, 5, 5 yield the first
            // resource with priority 5.
            var buddyState = EPresenceStatus.Offline
            var buddyStatus = ""
            for (resItem in items) {
                val statusStr = resItem.presenceStatusText
                val presenceType = resItem.presenceType
                val generalActivityType = resItem.userActivityGeneralType
                val specificActivityType = resItem.userActivitySpecificType
                val newState =
                        ImpsUtils.getXmppUIPresenceStatusFromJni(presenceType, generalActivityType, specificActivityType)

                Log.inDebug(TAG, "[res: " + resItem.resource + " - " + newState + " (pt: " + presenceType + ", ga: " + generalActivityType + " , sa: " + specificActivityType + ")]")
                if (ImpsUtils.getAggregationPriority(newState) > ImpsUtils.getAggregationPriority(buddyState)) {
                    buddyStatus = statusStr
                    buddyState = newState
                }
            }

            return buddyState to buddyStatus
        }
    }
}
