/*
 * Keeps an in-memory map of SIP buddies, rebuilt from the contacts database's extension rows
 * joined with contact search results and photos. A reload runs at construction, on any contacts
 * change, when READ_CONTACTS is granted, after a successful migrate import and when the ImPresence
 * setting changes; with ImPresence off the map is emptied instead. Each finished reload hands the
 * key set to the presence controller, whose callbacks then update single buddies in place. Every
 * change is announced both to IObserver listeners and to two Rx processors, which buddiesFlowable
 * merges into debounced snapshots, and shutdown undoes all registrations.
 */
package com.lanvino.common.controller.contacts.buddy

import android.Manifest
import android.content.Context
import android.text.TextUtils

import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.controller.migrate.MigrateCtrl
import com.lanvino.common.controller.migrate.MigrateImport
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.SipBuddyPresenceController
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.PermissionsObservable
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import com.lanvino.common.util.SyncObservableDelegate

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers

import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class SipBuddies(
    private val context: Context,
    private val settings: Settings,
    private val presenceController: SipBuddyPresenceController,
    private val migrateControllerObservable: IObservable<MigrateCtrl.IObserver>,
    private val contactsDB: ContactsDB
) {

    /**
     * Holds the reload in flight; every new load disposes it first, so only the latest reload can
     * replace the map.
     */
    private var mLoadSipBuddiesFromDbDisposable: Disposable? = null
    /**
     * Concurrent because reload results are written on a computation thread while getters and
     * presence callbacks read from other threads.
     */
    private val mSipBuddyMap = ConcurrentHashMap<SipChatParticipantKey, SipBuddy>()
    private val mObservable = SyncObservableDelegate<IObserver>()
    /**
     * Serialized so onNext calls from different threads do not emit concurrently.
     */
    private val buddyListUpdatedRxProcessor = PublishProcessor.create<GenericSignal>().toSerialized()
    private val buddyPresenceChangedRxProcessor = PublishProcessor.create<GenericSignal>().toSerialized()
    private val mSubscriptions = CompositeDisposable()

    private val mSettingsObserver = object : ISettingsObserver {
        override fun onSettingsChanged(changedSettings: Set<ESetting>) {
            if (changedSettings.contains(ESetting.ImPresence)) {
                refreshBuddyStuff()
            }
        }
    }

    val observable: IObservable<IObserver>
        get() = mObservable

    interface IObserver {
        fun onBuddyRemoved(buddy: SipBuddy)
        fun onBuddyListUpdated()
        fun onBuddyPresenceChanged(buddy: SipBuddy)
    }

    /**
     * A live view of the map values, not a copy, so it reflects later reloads and removals.
     */
    val allBuddies: Collection<SipBuddy>
        get() = mSipBuddyMap.values

    private val mPresenceCtrlObserver = object : SipBuddyPresenceController.IObserver {
        override fun onRemoteSipEndPresenceChanged(sipChatParticipantKey: SipChatParticipantKey, presence: BuddyPresence) {
            // Presence for a key not in the map is ignored; the buddy is changed in place, so
            // anyone holding that instance sees the new presence.
            mSipBuddyMap[sipChatParticipantKey]?.apply {
                this.presence = presence
                mObservable.notifyObservers { it.onBuddyPresenceChanged(this) }
                buddyPresenceChangedRxProcessor.onNext(GenericSignal)
            }
        }
    }

    private val mMigrateCtrlObserver = object : MigrateCtrl.IObserver {
        override fun onImportStateChanged(state: MigrateImport.EMigrateImportState) {
            // Other import states do nothing.
            if (state == MigrateImport.EMigrateImportState.ImportSuccess) loadSipBuddiesFromDB()
        }
    }

    private var mContactsObserverDisposable: Disposable? = null

    init {
        settings.attachWeakObserver(mSettingsObserver, EnumSet.of(ESetting.ImPresence))
        presenceController.observable.attachWeakObserver(mPresenceCtrlObserver)
        migrateControllerObservable.attachWeakObserver(mMigrateCtrlObserver)
        // Any emission from the contacts API triggers a full reload from the database, not an
        // incremental update.
        mContactsObserverDisposable = BriaGraph.contactsApi.observable
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(
                { loadSipBuddiesFromDB() },
                { Log.e(TAG, "Contacts observable error: $it") }
            )

        // Reload once the contacts permission gets granted
        mSubscriptions.add(PermissionsObservable.observable
            .filter { it.permission == Manifest.permission.READ_CONTACTS }
            .filter { it.granted }
            .subscribe(
                { loadSipBuddiesFromDB() },
                { Log.e(TAG, "Permissions observable error: $it") }
            )
        )
        // Initial load; with ImPresence off this only empties the map and notifies.
        loadSipBuddiesFromDB()
    }

    /**
     * Shutdown clears the map without notifying any observer.
     */
    fun shutdown() {
        migrateControllerObservable.detachObserver(mMigrateCtrlObserver)
        presenceController.observable.detachObserver(mPresenceCtrlObserver)
        settings.detachObserver(mSettingsObserver)
        mContactsObserverDisposable?.dispose()
        mSubscriptions.dispose()
        mLoadSipBuddiesFromDbDisposable?.dispose()
        mSipBuddyMap.clear()
    }

    fun getBuddy(key: SipChatParticipantKey): SipBuddy? {
        return mSipBuddyMap[key]
    }

    fun getSipBuddyByContactId(contactId: String): Optional<SipBuddy> {
        if (TextUtils.isEmpty(contactId)) return Optional.missing()
        // Linear scan over all buddies; if several share a contact id, whichever the iteration
        // meets first is returned.
        val buddy = mSipBuddyMap.values.find { TextUtils.equals(it.contactId, contactId) }
        return Optional.fromNullable(buddy)
    }

    fun removeBuddy(sipBuddy: SipBuddy?) {
        if (sipBuddy == null) {
            CrashInDebug.with(TAG, "Sip buddy is null.")
            return
        }
        // Subscriptions are cancelled and the map entry removed before observers hear
        // onBuddyRemoved, so a listener that queries the map no longer finds the buddy.
        presenceController.cancelAllSipSubscriptions(sipBuddy.key)
        mSipBuddyMap.remove(sipBuddy.key)
        contactsDB.deleteExtension(sipBuddy.contactId)
        mObservable.notifyObservers { it.onBuddyRemoved(sipBuddy) }
        buddyListUpdatedRxProcessor.onNext(GenericSignal)
    }

    private fun refreshBuddyStuff() {
        Log.d(TAG, "onSettingsChanged()")
        // Both branches clear the map at once, but with presence on, observers are only notified
        // when the reload finishes, so readers may see an empty map until then.
        if (!settings.getBool(ESetting.ImPresence)) {
            mSipBuddyMap.clear()
            mObservable.notifyObservers { it.onBuddyListUpdated() }
            buddyListUpdatedRxProcessor.onNext(GenericSignal)
        } else {
            mSipBuddyMap.clear()
            loadSipBuddiesFromDB()
        }
    }

    private fun loadSipBuddiesFromDB() {
        Log.d(TAG, "loadSipBuddiesFromDB called")

        // Cancels any earlier reload so its stale result cannot overwrite a newer one.
        mLoadSipBuddiesFromDbDisposable?.dispose()

        if (!settings.getBool(ESetting.ImPresence)) {
            mSipBuddyMap.clear()
            mObservable.notifyObservers { it.onBuddyListUpdated() }
            buddyListUpdatedRxProcessor.onNext(GenericSignal)
            return
        }

        // A single item starts the pipeline: the database read runs on io, then each extension row
        // becomes a key and contact id and is matched against contact search and photo lookup on
        // computation.
        mLoadSipBuddiesFromDbDisposable = Observable.just(1)
            .observeOn(Schedulers.io())
            .map {
                Log.d(TAG, "Get all extensions.")
                // An extension whose contact is not found yields an empty Maybe and is dropped; a
                // missing photo becomes Optional.missing, so the buddy is still kept with a null
                // avatar.
                contactsDB.allExtensionsData
            }
            .observeOn(Schedulers.computation())
            .flatMapIterable { it }
            .flatMapMaybe { extension ->
                Maybe.just(Pair(SipChatParticipantKey(extension.accountId, extension.extension), extension.contactId))
            }
            .flatMapMaybe { (key, contactId) ->
                BriaGraph.startContactsSearch()
                    .byId(contactId)
                    .asMaybe()
                    .doOnComplete { Log.d(TAG, "Contact not found: $contactId") }
                    .map { Pair(key, it) }
            }
            .flatMapMaybe { (key, contact) ->
                contact.getPhotoAsMaybe(context)
                    .map { Optional.fromNullable(it) }
                    .defaultIfEmpty(Optional.missing())
                    .map { Triple(key, contact, it) }
            }
            .map { (key, contact, bitmap) ->
                (mSipBuddyMap[key] ?: SipBuddy(key))
                    .apply {
                        // The object filled here is the existing map entry for the key when one
                        // exists, so fields not set here, such as presence, survive a reload.
                        contactId = contact.id
                        // The address comes from the key, not the contact, so it stays stable if
                        // the contact's details change.
                        imAddress = this.key.formattedAsEmailAddress
                        firstName = contact.firstName
                        lastName = contact.lastName
                        displayName = contact.displayName
                        avatar = bitmap.asNullable()
                    }
            }
            .toList()
            .subscribe(
                { result ->
                    mLoadSipBuddiesFromDbDisposable?.dispose()
                    // The whole map is replaced in one step; for example, three extension rows
                    // whose contact is found for only two leave two buddies, and a repeated key
                    // keeps the last one written.
                    mSipBuddyMap.clear()
                    result.filterNotNull().forEach { mSipBuddyMap[it.key] = it }
                    // The full key set is sent so the controller can match its subscriptions to
                    // exactly the current buddies.
                    presenceController.updateSipSubscriptions(
                        mSipBuddyMap.values.map { it.key }.toSet()
                    )
                    // Listeners hear of the new list only after both the map and the presence
                    // subscriptions are updated; on failure only a log is written and the old map
                    // stays.
                    mObservable.notifyObservers { it.onBuddyListUpdated() }
                    buddyListUpdatedRxProcessor.onNext(GenericSignal)
                },
                { Log.e(TAG, "Loading sip buddies failed: $it") }
            )
    }

    val buddyListUpdatedFlowable: Flowable<GenericSignal>
        get() = buddyListUpdatedRxProcessor

    val buddyPresenceChangedFlowable: Flowable<GenericSignal>
        get() = buddyPresenceChangedRxProcessor

    /**
     * startWith gives a snapshot on subscribe, and the 10 ms debounce folds bursts, such as a
     * reload followed by three presence changes within 10 ms, into one emission of the live values
     * view.
     */
    val buddiesFlowable: Flowable<Collection<SipBuddy>>
        get() = buddyListUpdatedFlowable
            .mergeWith(buddyPresenceChangedFlowable)
            .startWith(GenericSignal)
            .debounce(10, TimeUnit.MILLISECONDS, Schedulers.computation())
            .map { allBuddies }

    companion object {
        private const val TAG = "SipBuddies"
    }
}
