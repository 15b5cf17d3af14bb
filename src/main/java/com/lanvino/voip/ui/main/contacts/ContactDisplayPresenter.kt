/*
 * Shows one contact on a detail screen and turns the user's taps into calls, chats, email,
 * favorite changes and deletion, all reported to the view as presenter events. start() checks a
 * Bundle holding a filter type and a contact id, then loads the contact either from a live
 * contacts search or from a single LDAP lookup. Each load ends in handleContactChanged, which
 * either sends the view up or refreshes the photo, presence and phone-number holders. The photo
 * and holders are built on background schedulers and delivered back on the main thread. A
 * buddy-list observer and a calls listener keep the screen in step with presence, buddy removal
 * and the end of the last call. Tapping a number runs account selection and a decision step that
 * either dials at once, prompts, opens the dialer or reports an error.
 */
package com.lanvino.voip.ui.main.contacts

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils

import androidx.annotation.MainThread

import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.AndFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.helpers.ProvisioningDialPlan
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.ldap.LdapContactDataConversion
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttIdentity
import com.lanvino.common.pushtotalk.getSipUri
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import com.lanvino.common.util.kotlin.ListUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.DialerScreen

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Registered as a buddies observer in onCreate and removed in onDestroy, so buddy callbacks arrive
 * only between those two calls.
 */
open class ContactDisplayPresenter : AbstractPresenter(), Buddies.IObserver {

    // events

    enum class Events : IPresenterEventTypeEnum {
        /**
         * SHOW_INFO_SHORT and SHOW_INFO_LONG carry a String message. START_EMAIL_ACTIVITY carries
         * an Intent. SHOW_IM_CONVERSATION, PHONE_SELECT and SHOW_DIALER carry a Bundle. The other
         * events carry no payload.
         */
        SHOW_INFO_SHORT,
        SHOW_INFO_LONG,
        START_EMAIL_ACTIVITY,
        CONTACT_UPDATED,
        PHOTO_UPDATED,
        PRESENCE_UPDATED,
        PHONE_NUMBERS_UPDATED,
        PHONE_SELECT,
        SHOW_IM_CONVERSATION,
        SHOW_DIALER,
        GO_UP,
        CALL_ENDED
    }

    /**
     * Reset to null whenever a photo load starts. It is set again only from the main-thread
     * subscriber, just before PHOTO_UPDATED fires.
     */
    var contactPhoto: Bitmap? = null
        private set
    /**
     * True from the moment a valid bundle starts a load until handleContactChanged runs, whatever
     * the outcome.
     */
    var isLoading: Boolean = false
        private set

    /**
     * Holds the photo, phone-number and delete subscriptions. It is cleared on unsubscribe and
     * disposed on destroy; mContactDisposable is kept apart, so the contact subscription survives
     * onUnsubscribe.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Null until the first load succeeds, and null again after a failed or empty load. Every
     * getter below falls back to a default when it is null.
     */
    protected var mContact: Contact? = null
    /**
     * Replaced as a whole on the main thread by updatePhoneNumberHolders. Code that reads it right
     * after a refresh may still see an empty list until PHONE_NUMBERS_UPDATED fires.
     */
    protected var mPhoneNumberHolders: MutableList<PhoneNumberHolder> = arrayListOf()
    protected var mContactPresence: BuddyPresence? = null
    /**
     * Set from the bundle in prepareContact. It decides the loading path and whether
     * onBuddyListUpdated reacts.
     */
    protected var mContactFilterType: EContactsFilterType = EContactsFilterType.UNKNOWN
    /**
     * Only one contact load is kept at a time; prepareContact disposes the old one before storing
     * the new one.
     */
    protected var mContactDisposable: Disposable? = null

    /**
     * Each of these getters asks BriaGraph on every access rather than keeping its own reference.
     */
    private val settings: ISettingsReader<ESetting> 
        get() = BriaGraph.settings
    private val accounts: IAccounts
        get() = BriaGraph.accounts
    private val videoController: VideoController
        get() = BriaGraph.videoController
    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl
    private val sipBuddies: SipBuddies
        get() = BriaGraph.sipBuddies
    private val pushToTalk: PushToTalk
        get() = BriaGraph.pushToTalk
    private val pttConversations: PttConversations
        get() = BriaGraph.pttConversations

    /**
     * Fires CALL_ENDED only when the call that ended is flagged as the last one, not for every
     * ended call.
     */
    private val callsApiListener = object : CallsApiAdapter() {
        override fun onCallEnded(endedCall: CallInfo, last: Boolean) {
            if (last) {
                firePresenterEvent(Events.CALL_ENDED)
            }
        }
    }

    val displayName: String?
        get() = mContact?.displayName

    val nickname: String?
        get() = mContact?.nickname

    val company: String?
        get() = mContact?.company

    val phoneNumberHolders: List<PhoneNumberHolder>
        get() = mPhoneNumberHolders

    /**
     * Reading this can change the contact: homeEmailAddress appends an empty HOME entry when none
     * exists.
     */
    val email: String?
        get() = homeEmailAddress.email

    /**
     * Empty string when there is no presence, so the view never receives null.
     */
    val presenceNote: String
        get() = mContactPresence?.getPresenceNote(context) ?: ""

    val presenceIcon: Drawable?
        get() = mContactPresence?.status?.getIcon(context)

    /**
     * Open so that subclasses can widen or narrow when the IM button shows.
     */
    open val isSendImButtonVisible: Boolean
        get() = isBuddy

    /**
     * Also goes through homeEmailAddress, so with no HOME email it adds an empty one and returns
     * false.
     */
    val isSendMailButtonVisible: Boolean
        get() = !TextUtils.isEmpty(homeEmailAddress.email)

    /**
     * Depends on the holder list, which fills asynchronously, so it can be false just after a
     * refresh even when the contact has numbers.
     */
    val isDividerVisible: Boolean
        get() = mContact?.let {
            !TextUtils.isEmpty(it.sipAddress) || !mPhoneNumberHolders.isEmpty()
        } ?: false

    /**
     * Identity comparison on the enum value; LDAP contacts come from the directory lookup path in
     * prepareContact.
     */
    open val isRemoteContact: Boolean
        get() = mContact?.let {
            it.type === Contact.Type.LDAP
        } ?: false

    /**
     * Looks up favorites by the contact's integer id under the current owner, the same key
     * toggleFavorite uses.
     */
    val isFavorite: Boolean
        get() = mContact?.let { // safe check if contact null
            BriaGraph.favoritesApi.isContactFavoriteByCurrentOwner(it.intId)
        } ?: false

    /**
     * True only when a SIP buddy is linked to this contact's id; other buddy types are not looked
     * up here.
     */
    protected val isBuddy: Boolean
        protected get() = mContact?.let {
            sipBuddies.getSipBuddyByContactId(it.id).hasValue
        } ?: false

    /**
     * Builds the same CONTACT_TYPE/CONTACT_ID bundle that start() accepts and adds the edit
     * action. With no contact loaded, only the action key is present.
     */
    val editContactBundle: Bundle
        get() = getCurrentContactInfo(null).apply {
            putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
        }

    /**
     * Uses a weak observer attachment, while onDestroy detaches explicitly.
     */
    @MainThread
    override fun onCreate() {
        super.onCreate()
        BriaGraph.buddies.observable.attachWeakObserver(this)
        phoneCtrl.callsApi.addListener(callsApiListener)
    }

    /**
     * Unregisters before disposing, so no buddy or call callback can reach a presenter whose
     * subscriptions are gone.
     */
    @MainThread
    override fun onDestroy() {
        BriaGraph.buddies.observable.detachObserver(this)
        phoneCtrl.callsApi.removeListener(callsApiListener)
        dispose(mContactDisposable)
        dispose(compositeDisposable)
        super.onDestroy()
    }

    /**
     * Uses clear() instead of dispose(), so the same container can accept new subscriptions if the
     * view subscribes again.
     */
    override fun onUnsubscribe() {
        super.onUnsubscribe()
        compositeDisposable.clear()
    }

    /**
     * A bundle is valid when it has a CONTACT_TYPE key and a non-empty CONTACT_ID. A valid bundle
     * always reloads from scratch. A missing or invalid one only redraws the contact already held,
     * or goes up when none is held, which makes repeated calls without a bundle harmless.
     */
    open fun start(bundle: Bundle?) {
        if (bundle == null || !validBundle(bundle)) {
            if (mContact != null) {
                Log.i(TAG, "Bundle is null or invalid, try to update with exist data")
                updateContactData()
            } else {
                Log.e(TAG, "No data at all!")
                firePresenterEvent(Events.GO_UP)
            }
        } else {
            // possible parametes change - always update presenter data
            isLoading = true
            // isLoading stays true until handleContactChanged is reached on one of the paths
            // below.
            prepareContact(bundle)
        }
    }

    /**
     * Configuration changes go through the same validation and reload as a first start.
     */
    fun newConfig(bundle: Bundle?) {
        start(bundle)
    }

    //region helpers

    protected open fun validBundle(bundle: Bundle): Boolean =
        bundle.containsKey("CONTACT_TYPE")
            && bundle.getString("CONTACT_ID", "").isNotEmpty()

    /**
     * State is cleared before loading, so if the load fails the old contact is not left on screen.
     * The cast expects CONTACT_TYPE to hold an EContactsFilterType; any other serializable there
     * throws.
     */
    protected open fun prepareContact(bundle: Bundle) {
        mContact = null
        mPhoneNumberHolders.clear()
        mContactFilterType = bundle.getSerializable("CONTACT_TYPE") as EContactsFilterType
        val contactId = bundle.getString("CONTACT_ID", "")

        // CONTACTS and BUDDIES keep a live subscription that can deliver many updates. LDAP is a
        // single lookup. Every other type goes up at once.
        when (mContactFilterType) {
            EContactsFilterType.CONTACTS, EContactsFilterType.BUDDIES -> {
                // Disposing first keeps a late emission from the previous id from overwriting the
                // contact that is being loaded now.
                dispose(mContactDisposable)
                mContactDisposable = BriaGraph
                    .startContactsSearch()
                    .byId(contactId)
                    .asObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { contact -> // contact changed or created
                            Log.d(TAG, "onNext: contact name: ${contact.displayName}")
                            // Each emission reruns the full refresh, so edits made elsewhere show
                            // up while the screen is open.
                            handleContactChanged(contact)
                        },
                        { error -> // contact removed or error
                            Log.e(TAG, "onError: An error has occurred or contact removed", error)
                            // Both a stream error and an empty LDAP result pass null, which leads
                            // to GO_UP.
                            handleContactChanged(null)
                        },
                        {
                            Log.w(TAG, "onComplete: Observing is not possible")
                        }
                    )
            }
            // A null from getLdapContact makes fromCallable complete empty, which lands in the
            // third handler and goes up.
            EContactsFilterType.LDAP -> { // ldap
                dispose(mContactDisposable)
                mContactDisposable = Maybe
                    .fromCallable { getLdapContact(contactId) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { contact -> handleContactChanged(contact) },
                        { error -> handleContactChanged(null) },
                        { handleContactChanged(null) }
                    )
            }
            else -> {
                // Unknown or unhandled filter types are treated like a missing contact.
                handleContactChanged(null)
            }
        }
    }

    /**
     * Runs on the io scheduler. If ldapModule is null, the !! throws inside fromCallable and the
     * error reaches the onError branch in prepareContact.
     */
    private fun getLdapContact(contactId: String): Contact? {
        val ldapContact = BriaGraph.ldapModule!!.getContact(contactId)
        return ldapContact?.let { LdapContactDataConversion.getDirectoryContact(it) }
    }

    /**
     * The single place where a load finishes. It always clears isLoading and either sends the view
     * up or refreshes every part of the screen.
     */
    protected fun handleContactChanged(contact: Contact?) {
        isLoading = false
        mContact = contact
        if (mContact == null) {
            Log.e(TAG, "contact is null, go up")
            firePresenterEvent(Events.GO_UP)
        } else {
            updateContactData()
        }
    }

    /**
     * CONTACT_UPDATED fires first and synchronously, so text fields update before the photo and
     * numbers arrive. Presence fires its event inline; the photo and number events come later from
     * background work.
     */
    protected fun updateContactData() {
        firePresenterEvent(Events.CONTACT_UPDATED)
        updateContactPhoto()
        updatePresence()
        updatePhoneNumberHolders()
    }

    /**
     * When the contact has no photo, the Maybe is empty and switchIfEmpty supplies the default
     * avatar bitmap. Errors are only logged, so contactPhoto stays null and PHOTO_UPDATED does not
     * fire.
     */
    protected fun updateContactPhoto() {
        contactPhoto = null // clear last contact photo
        mContact?.let {
            compositeDisposable.add(
                it.getPhotoAsMaybe(context)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .observeOn(Schedulers.io())
                    .switchIfEmpty(Maybe.fromCallable {
                        // fall back to the default avatar
                        val drawable = AndroidUtils.getDrawable(context, R.drawable.default_avatar)
                        (drawable as BitmapDrawable).bitmap
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ bitmap ->
                        Log.d(TAG, "Photo loaded successfully")
                        contactPhoto = bitmap
                        firePresenterEvent(Events.PHOTO_UPDATED)
                    }, { error ->
                        Log.d(TAG, "Load photo failed", error) // ignore
                    })
            )
        }
    }

    /**
     * PRESENCE_UPDATED fires even when no buddy matches, so the view can clear a stale icon and
     * note.
     */
    protected open fun updatePresence() {
        mContactPresence = null // remove last presence
        mContact?.let {
            val buddy = sipBuddies.getSipBuddyByContactId(it.id)
            if (buddy.hasValue) {
                mContactPresence = buddy.value.presence
            }
        }
        firePresenterEvent(Events.PRESENCE_UPDATED)
    }

    protected fun updatePhoneNumberHolders() {
        // The list is cleared on the calling thread, new holders are built on the computation
        // scheduler and replace the list on the main thread.
        // PHONE_NUMBERS_UPDATED fires on the main thread whether filling succeeds or fails.
        mPhoneNumberHolders.clear()
        compositeDisposable.add(
            Single.fromCallable {
                // Built as a new list off the main thread instead of filling mPhoneNumberHolders
                // in place, so the main thread never sees a half-built list.
                val holders: MutableList<PhoneNumberHolder> = arrayListOf()
                mContact?.let {
                    val showDomainName = settings.getBool(ESetting.ShowUriDomain)
                    for (phoneNumber in it.allPhoneNumbers) {
                        val holder = PhoneNumberHolder()
                        val number = phoneNumber.getNumber(showDomainName)
                        // Entries whose display form is empty still get a holder, with blank
                        // fields. The holder list therefore has one item per allPhoneNumbers
                        // entry, in the same order, which phoneSelected relies on when it indexes
                        // allPhoneNumbers.
                        if (!TextUtils.isEmpty(number)) {
                            holder.type = phoneNumber.getSubTypeString(context)
                            holder.number = number
                            holder.fullNumber = phoneNumber.number
                        }
                        // Example: with three numbers where the second has an empty display form,
                        // the list is [filled, blank, filled], and index 2 still maps to the third
                        // number.
                        holders.add(holder)
                    }
                }
                holders
            }.subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { holders ->
                        mPhoneNumberHolders = holders
                        firePresenterEvent(Events.PHONE_NUMBERS_UPDATED)
                    },
                    { error ->
                        Log.e(TAG, "updatePhoneNumberHolders failed", error)
                        firePresenterEvent(Events.PHONE_NUMBERS_UPDATED)
                    }
                )
        )
    }

    /**
     * These three checks hide editing, deleting and favoriting for LDAP contacts and for a screen
     * with no contact.
     */
    open fun shouldDisplayEditContactMenu(): Boolean =
        mContact?.let { /*safe check*/ it.type !== Contact.Type.LDAP } ?: false

    open fun shouldDisplayDeleteContactMenu(): Boolean =
        mContact?.let { /*safe check*/ it.type !== Contact.Type.LDAP } ?: false

    /**
     * Elvis binds more tightly than &&, so this is (non-LDAP contact) && (at least one holder). It
     * stays false until the holders have loaded.
     */
    open fun canDisplayFavoriteToggle(): Boolean =
        mContact?.let { /*safe check*/ it.type !== Contact.Type.LDAP } ?: false
                && !mPhoneNumberHolders.isEmpty()

    // public behaviour

    fun toggleFavorite() {
        // Adds the contact when no favorite exists for the current owner, otherwise removes it.
        // The same integer id is used for lookup and insertion, so repeated taps alternate between
        // the two.
        mContact?.let {
            val favoriteItem = BriaGraph.favoritesApi.getFavoriteItemByCurrentOwner(it.intId)
            if (favoriteItem == null) {
                // An empty or null display name becomes an empty string, so the !! below never
                // meets null.
                val contactDisplayName = if (TextUtils.isEmpty(it.displayName)) "" else it.displayName
                val favoriteItemToAdd =
                    FavoriteDataItem.builder(it.intId, BriaGraph.settings.owner, contactDisplayName!!)
                        .setImageUri(it.photoUri)
                        .build()
                // A failed add shows a short message and a successful one a long message.
                if (!BriaGraph.favoritesApi.addFavorite(favoriteItemToAdd!!)) {
                    val message = getString(R.string.tFavoriteAddFailed)
                    firePresenterEvent(Events.SHOW_INFO_SHORT, message)
                } else {
                    val message = getString(R.string.tFavoriteAddSuccess)
                    firePresenterEvent(Events.SHOW_INFO_LONG, message)
                }
            } else {
                // A successful removal shows nothing; only a failure is reported.
                if (!BriaGraph.favoritesApi.removeFavorite(favoriteItem)) {
                    val message = getString(R.string.tFavoriteRemoveFailed)
                    firePresenterEvent(Events.SHOW_INFO_SHORT, message)
                }
            }
        }
    }

    /**
     * With no email, the intent still goes out, with an empty mailto address. The email getter may
     * append an empty HOME entry to the contact.
     */
    fun sendEmail() {
        val emailString = email ?: ""
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.data = Uri.fromParts("mailto", emailString, null)
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailString))
        firePresenterEvent(Events.START_EMAIL_ACTIVITY, emailIntent)
    }

    /**
     * Chat opens only when the buddy's own account is both an active SIP and an active IM account.
     * Other active accounts do not count.
     */
    open fun sendIm() {
        if (mContact == null) return
        val sipBuddy = sipBuddies.getSipBuddyByContactId(mContact!!.id) // shouldn't be null!
        if (!sipBuddy.hasValue) {
            CrashInDebug.with(TAG, "Not a buddy: " + mContact!!.id)
            return
        }
        // The AndFilter requires both conditions on each account, and the buddy's key accountId
        // must equal the account identifier.
        val activeAccounts = accounts.getAccounts(AndFilter.get(AccountsFilter.ACTIVE_SIP, AccountsFilter.ACTIVE_IM))
        val activeAccount = ListUtils.firstOrNull(activeAccounts) { account ->
            account.identifier == sipBuddy.value.key.accountId
        }

        if (activeAccount != null) {
            showImScreenWithData()
        } else {
            firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tNoAccountActive))
            Log.d(TAG, "unable to send message, account is not registered")
        }
    }

    /**
     * Checks the contact and buddy again because subclasses can call or override this apart from
     * sendIm.
     */
    protected open fun showImScreenWithData() {
        if (mContact == null) {
            CrashInDebug.with(TAG, "No contact.")
            return
        }
        val sipBuddy = sipBuddies.getSipBuddyByContactId(mContact!!.id)
        if (!sipBuddy.hasValue) {
            CrashInDebug.with(TAG, "Not a buddy: " + mContact!!.id)
            return
        }
        // The conversation is opened with exactly one participant, identified by the buddy's
        // unique identifier.
        val buddyIds = arrayListOf(sipBuddy.value.uniqueIdentifier)
        val bundle = Bundle(2).apply {
            putInt("CONVERSATION_TYPE", ChatType.SIP.typeId)
            putStringArrayList("BUDDY_IDS", buddyIds)
        }
        firePresenterEvent(Events.SHOW_IM_CONVERSATION, bundle)
    }

    /**
     * Buddy-list changes are ignored for contacts opened from the CONTACTS or LDAP paths, while
     * onBuddyRemoved below reacts for any filter type.
     */
    override fun onBuddyListUpdated() {
        // not observer concrete buddy change, observe buddy list changes instead
        // if buddy removed, go up
        if (mContactFilterType === EContactsFilterType.BUDDIES && mContact != null) {
            val sipBuddy = sipBuddies.getSipBuddyByContactId(mContact!!.id)
            if (!sipBuddy.hasValue) {
                firePresenterEvent(Events.GO_UP)
            }
        }
    }

    /**
     * The buddy's contactId is compared with the shown contact's id; other buddies and buddy types
     * are ignored.
     */
    override fun onBuddyRemoved(buddy: Buddy) {
        if (mContact != null && buddy is SipBuddy && TextUtils.equals(buddy.contactId, mContact!!.id)) {
            firePresenterEvent(Events.GO_UP)
        }
    }

    /**
     * Only presence is refreshed; the photo and numbers stay as they are.
     */
    override fun onBuddyPresenceChanged(buddy: Buddy) {
        // if buddy changed presence and match contact id
        if (mContact != null && buddy is SipBuddy) {
            if (TextUtils.equals(buddy.contactId, mContact!!.id)) {
                updatePresence()
            }
        }
    }

    /**
     * Returns the first HOME email. If there is none, an empty HOME entry is appended to the
     * contact and looked up again, and the second lookup finds it. With no contact, a throwaway
     * empty entry is returned and nothing is stored.
     */
    private val homeEmailAddress: ContactEmailAddressData
        private get() {
            mContact?.let {
                for (data in it.emails) {
                    if (data.type == ContactEmailAddressData.Type.HOME) {
                        return data
                    }
                }
                // if no home type email, add new one
                it.emails.add(ContactEmailAddressData("", ContactEmailAddressData.Type.HOME))
                return homeEmailAddress
            }
            return ContactEmailAddressData("")
        }

    /**
     * Writes into the given bundle when one is passed, otherwise into a new one. With no contact
     * it adds nothing, so the result would fail start()'s validation. BUDDIES contacts also get a
     * SIP subtype.
     */
    open fun getCurrentContactInfo(out: Bundle?): Bundle {
        val destination = out ?: Bundle()
        if (mContact != null) {
            destination.putSerializable("CONTACT_TYPE", mContactFilterType)
            destination.putString("CONTACT_ID", mContact!!.id)
            if (mContactFilterType === EContactsFilterType.BUDDIES) {
                destination.putString("CONTACT_SUB_TYPE", "SIP")
            }
        }
        return destination
    }

    /**
     * Only messages are shown here; leaving the screen after a delete is not triggered by this
     * method. With no contact it goes up at once.
     */
    open fun handleDeleteContact() {
        if (mContact != null) {
            compositeDisposable.add(
                BriaGraph.contactsApi.removeContact(mContact!!.id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            val message = getString(R.string.tContactDeleted)
                            firePresenterEvent(Events.SHOW_INFO_LONG, message)
                        },
                        {
                            val message = getString(R.string.tCannotDeleteContact)
                            firePresenterEvent(Events.SHOW_INFO_LONG, message)
                        }
                    )
            )
        } else {
            // no contact, go up
            firePresenterEvent(Events.GO_UP)
        }
    }

    /**
     * The index is checked against allPhoneNumbers, so an out-of-range tap or a separator entry
     * does nothing.
     */
    fun phoneSelected(index: Int) {
        val contact = mContact ?: return
        val numbersList = contact.allPhoneNumbers
        if (index < 0 || index >= numbersList.size) {
            return
        }
        val selectedPhone = numbersList[index]
        // separator entry, nothing to dial
        if (selectedPhone.subType == -555) return
        // The primary account is the default and may be null. A number with a domain part switches
        // to the first active SIP account for that domain when one exists.
        var selectedAccount = accounts.primaryAccount

        val domain = SipAddressUtils.getDomain(selectedPhone.number)
        if (domain?.isNotEmpty() == true) {
            val domainAccounts = accounts.getAccounts(AndFilter.get(AccountsFilter.ACTIVE_SIP, AccountsFilter.DOMAIN(domain)))
            if (!domainAccounts.isEmpty()) selectedAccount = domainAccounts.first()
        }

        // check if default textTo phone is valid and if there is any account
        // to perform this action for user selected number
        if (selectedPhone.mainType == PhoneNumber.MainType.PHONE_NUMBER &&
            selectedPhone.isCustom &&
            selectedPhone.subtypeLabel == getString(R.string.tSMS)
        ) {
            // Only custom phone entries labelled with the SMS string need an SMS-capable account;
            // other numbers skip this check.
            if (!isSendSMSEnabled(selectedAccount)) {
                firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tNoActiveSmsAccount))
                return
            }
        }

        // The call is blocked only when all three hold: native dialer fallback is off, the
        // selected account is not Registered, and no SMS API account is usable.
        val hasActiveSipAccount = selectedAccount?.state == ERegistrationState.Registered
        if (!settings.getBool(ESetting.FeatureNativeDialerFallback)
            && !hasActiveSipAccount
            && !isSmsApiAccountPresent()
        ) {
            firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tNoActiveAccount))
            return
        }

        // Outcomes: AUTO_CALL means a call already started and nothing more is needed; ERROR shows
        // the phone controller's last error; PROMPT hands account, contact and number to a
        // chooser; CONFIRM opens the dialer prefilled.
        when (callDecisionHandler(selectedAccount, selectedPhone, contact)) {
            AutoCallOrPrompt.CALL_RESULT_AUTO_CALL -> {}
            AutoCallOrPrompt.CALL_RESULT_ERROR -> {
                firePresenterEvent(
                    Events.SHOW_INFO_LONG, phoneCtrl.lastError.description
                )
            }
            AutoCallOrPrompt.CALL_RESULT_PROMPT -> {
                firePresenterEvent(
                    Events.PHONE_SELECT, Bundle(4).apply {
                        // -1 stands for no selected account, since the primary account can be
                        // null.
                        putInt(
                            "KEY_SELECTED_ACCOUNT",
                            selectedAccount?.id ?: -1
                        )
                        putSerializable("KEY_CONTACT_TYPE", contact.type)
                        putString("KEY_CONTACT_NAME", contact.displayName)
                        putParcelable("KEY_PHONE_NUMBER", selectedPhone)
                    }
                )
            }
            AutoCallOrPrompt.CALL_RESULT_CONFIRM -> {
                firePresenterEvent(
                    Events.SHOW_DIALER, Bundle(1).apply {
                        // The dialer gets the raw number, not the sanitized and
                        // dial-plan-transformed number that direct calls use.
                        putString(DialerScreen.KEY_DIAL_NUMBER, selectedPhone.number ?: "")
                    }
                )
            }
        }
    }

    /**
     * All three must hold: an account exists, its IsSMS setting is on, and the global Sms setting
     * is on.
     */
    fun isSendSMSEnabled(account: Account?): Boolean {
        return (account != null
            && account.getBool(EAccountSetting.IsSMS)
            && settings.getBool(ESetting.Sms))
    }

    private fun getNumberTransformByProvisioningDialPlan(numberToTransform: String): String {
        var numberToTransform = numberToTransform
        Log.d(TAG, "Number before prov dial plan transform $numberToTransform")
        // Considers only enabled SIP accounts with a non-empty provisioning dial plan, in the
        // order getAccounts returns them.
        val sipAccounts = accounts.getAccounts { account: Account ->
            account.type === EAccountType.Sip
                && !TextUtils.isEmpty(account.getStr(EAccountSetting.ProvisioningDialPlan))
                && account.isEnabled
        }
        // Every enabled SIP account with a dial plan is tried in turn. The first plan that matches
        // transforms the number. If no plan matches, the number is returned unchanged.
        for (sipAccount in sipAccounts) {
            // A new plan object is built from the account's setting text on every call; nothing is
            // cached between calls.
            val transformedNumber = ProvisioningDialPlan(
                sipAccount.getStr(EAccountSetting.ProvisioningDialPlan)
            ).apply(numberToTransform)
            if (transformedNumber.hasValue) {
                numberToTransform = transformedNumber.value.number
                Log.d(
                    TAG, "dialPlan: number to dial: "
                        + transformedNumber.value.number
                        + " with dial patern from sip acc " + sipAccount.identifier)
                break
            }
        }
        Log.d(TAG, "Number after prov dial plan transform $numberToTransform")
        return numberToTransform
    }

    /**
     * Only the first enabled SMS API account is checked for IsSMS. A later account with IsSMS on
     * does not count if the first has it off.
     */
    private fun isSmsApiAccountPresent(): Boolean {
        val smsAccounts = accounts.getAccounts { account: Account ->
            account.type === EAccountType.SmsApi && account.isEnabled
        }
        return smsAccounts.isNotEmpty()
            && smsAccounts.get(0).getBool(EAccountSetting.IsSMS)
            && settings.getBool(ESetting.Sms)
    }

    /**
     * Dials directly only when single-touch calling is branded on and no other choice is possible
     * (custom prefix, transfer or SMS). Worked case: single-touch on, one active SIP account, no
     * video, confirm dialing off leads to phoneCtrl.call and AUTO_CALL; with confirm dialing on,
     * the same case returns CONFIRM.
     */
    private fun callDecisionHandler(selectedAccount: Account?,
                                    phoneNumber: PhoneNumber?,
                                    contact: Contact): AutoCallOrPrompt {
        if (phoneNumber == null) {
            return AutoCallOrPrompt.CALL_RESULT_ERROR
        }
        // A null PhoneNumber is reported as ERROR before any setting is read.
        var sanitizedNumber = phoneNumber.number
        // local account ids, SIP addresses and custom IM entries are dialed as they are
        if (phoneNumber.subType != -999
            && phoneNumber.mainType != PhoneNumber.MainType.SIP_ADDRESS
            && phoneNumber.mainType != PhoneNumber.MainType.IM_CUSTOM) {
            sanitizedNumber = Validator.getSanitizedPhoneNumber(sanitizedNumber)
        }
        // The dial-plan step always runs, on the sanitized number or on the original one for the
        // exempt types.
        val transformedNumber = getNumberTransformByProvisioningDialPlan(sanitizedNumber)

        val isSingleCallTouchEnabledFromBranding =
            settings.getBool(ESetting.SingleTouchtoCall)

        val isCustomCallPrefixEnabled =
            settings.getBool(ESetting.FeatureCustomPrefixCalling)
                && settings.getBool(ESetting.CustomPrefixCallingEnabled)

        val callTransferDisabledFromClientConfig =
            ClientConfig.get().getGuiVisibility(EGuiElement.CallControlTransfer) === EGuiVisibility.Hidden

        // Short-circuiting keeps callListCopy from being read unless exactly one call is active
        // and the phone is in a call. Transfer applies only when that call's account nickname
        // matches the selected account.
        val isSingleCallTouchAllowedToTransferCall =
            phoneCtrl.callCount == 1 && phoneCtrl.phoneState === IPhoneCtrlEvents.EPhoneState.eInCall
                && !callTransferDisabledFromClientConfig
            && (phoneCtrl.callListCopy.get(0) as CallData).accountNickname == selectedAccount?.nickname
            && !settings.getBool(ESetting.DisableCallTransfer)

        val isSmsEnabled = (selectedAccount != null
            && selectedAccount.getBool(EAccountSetting.IsSMS)
            && settings.getBool(ESetting.Sms))

        // Unlike isSmsApiAccountPresent, this looks at any SMS API account with IsSMS on, whether
        // or not it is enabled.
        val smsApiEnabledAndAccountPresent = (
            settings.getBool(ESetting.FeatureSMSApi)
            && accounts.getAccounts { account: Account ->
                account.type === EAccountType.SmsApi && account.getBool(EAccountSetting.IsSMS)
            }.isNotEmpty())

        val isSmsButtonEnabledAndVisible = isSmsEnabled || smsApiEnabledAndAccountPresent

        // A null selected account also counts as the single-account case, so dialing goes ahead
        // with an empty account name.
        val isOnlyOneSipAcc =
            selectedAccount == null
                || accounts.getAccounts(AccountsFilter.ACTIVE_SIP).size == 1

        // These two flags exclude each other for a given account: video on with AlwaysOfferVideo
        // on places a video call, while video on without it falls through to PROMPT so the user
        // can choose.
        val videoForAllCallsEnabled = selectedAccount != null
            && videoController.isVideoEnabled(selectedAccount)
            && selectedAccount.getBool(EAccountSetting.AlwaysOfferVideo)

        val videoPerCallEnabled = selectedAccount != null
            && videoController.isVideoEnabled(selectedAccount)
            && !selectedAccount.getBool(EAccountSetting.AlwaysOfferVideo)

        // When this setting is on, audio-only calls go to the dialer for confirmation instead of
        // being placed.
        val autoAccept = settings.getBool(ESetting.FeatureConfirmDialing)

        // Any one of custom prefix, transfer opportunity or SMS availability forces a prompt, even
        // with single-touch branding on.
        val dialWithoutPrompt = (!isCustomCallPrefixEnabled
            && !isSingleCallTouchAllowedToTransferCall
            && !isSmsButtonEnabledAndVisible
            && isSingleCallTouchEnabledFromBranding)

        if (dialWithoutPrompt) {
            // An empty nickname is passed when no account is selected.
            val accountName = if (selectedAccount != null) selectedAccount.nickname else ""
            if (videoForAllCallsEnabled) {
                // call video
                val started: Boolean = phoneCtrl.callVideo(transformedNumber, accountName, contact.displayName)
                return if (started) {
                    AutoCallOrPrompt.CALL_RESULT_AUTO_CALL
                } else {
                    AutoCallOrPrompt.CALL_RESULT_ERROR
                }
            }
            if (videoPerCallEnabled) {
                return AutoCallOrPrompt.CALL_RESULT_PROMPT
            }
            // audio only call
            if (isOnlyOneSipAcc) {
                // Confirmation is offered only on the single-account audio path; video calls
                // placed above skip it.
                if (autoAccept) {
                    return AutoCallOrPrompt.CALL_RESULT_CONFIRM
                }
                // in case of audio only
                if (phoneCtrl.call(transformedNumber, accountName, contact.displayName, CallData.ECallType.Generic)) {
                    return AutoCallOrPrompt.CALL_RESULT_AUTO_CALL
                } else {
                    return AutoCallOrPrompt.CALL_RESULT_ERROR
                }
            }
        }

        // Reached when direct dialing is off or when several SIP accounts are active, so the user
        // must pick.
        return AutoCallOrPrompt.CALL_RESULT_PROMPT
    }

    /**
     * Null when no contact is loaded; the PTT button stays hidden while this is null or empty.
     */
    private val sipUriForPttCall: String?
        private get() {
            return mContact?.let { getSipUri(it) }
        }

    /**
     * Uses the URI passed in rather than sipUriForPttCall, and an empty name when the contact has
     * no display name.
     */
    fun startPttCall(sipUri: String) {
        val identity = PttIdentity(PttIdentity.Type.Sip, sipUri, displayName ?: "")
        pttConversations.openDialogForOneToOne(identity)
    }

    /**
     * Both conditions must hold: one-to-one PTT is enabled and the contact yields a non-empty SIP
     * URI.
     */
    val pttVisible: Boolean
        get() = pushToTalk.isOneToOneEnabled && !sipUriForPttCall.isNullOrEmpty()

    companion object {
        private const val TAG = "ContactDisplayPresenter"
    }

    /**
     * Private result of callDecisionHandler, each value handled in phoneSelected's when block.
     */
    private enum class AutoCallOrPrompt {
        CALL_RESULT_AUTO_CALL,
        CALL_RESULT_ERROR,
        CALL_RESULT_PROMPT,
        CALL_RESULT_CONFIRM
    }

    /**
     * number is the display form (domain shown or hidden by ShowUriDomain) and fullNumber is the
     * stored number. All three fields stay empty for entries whose display form is empty.
     */
    class PhoneNumberHolder {
        var type: String = ""
        var number: String = ""
        var fullNumber: String = ""
    }
}
