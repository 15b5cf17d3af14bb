/*
 * Resolves a Contact either by Android contact id or by a dialled number or SIP address with an
 * optional display name, and hands it back through a builder as a plain value, Optional, Maybe,
 * Single or Observable. Id lookups read the contacts provider's data rows directly. Number lookups
 * try the voicemail number, the softphone table, Android phone rows and SIP rows, then buddies,
 * merging a local hit with its buddy, and finally LDAP and friend-list modules. Every path runs
 * through fetch(), and all provider queries share one projection and one mimetype filter, with
 * getLocalContactFromCursor folding one contact's rows into a single object.
 */
package com.lanvino.common.controller.contacts.local

import android.Manifest
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import android.text.TextUtils
import com.lanvino.common.R
import com.lanvino.common.buddy.BuddyFinderByNumberOrName
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.contacts.buddy.BuddyConversion
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.genband.GenbandContactDataConversion
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject
import com.lanvino.common.controller.contacts.ldap.LdapContactDataConversion
import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.genband.FriendUtils
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * Each WHERE fragment carries one ? placeholder, so whoever joins them must add exactly one
 * selection argument per fragment, in the same order.
 */
private val WHERE_MIMETYPE = ContactsContract.Data.MIMETYPE + "=?"
private val WHERE_CONTACT_ID = ContactsContract.Data.CONTACT_ID + "=?"

/**
 * The column order here defines the *_IDX constants below; reorder both together or every cursor
 * read shifts to the wrong column.
 */
private val PROJECTION = arrayOf(
        ContactsContract.Data.CONTACT_ID,
        ContactsContract.Data.RAW_CONTACT_ID,
        ContactsContract.Data.MIMETYPE,
        ContactsContract.Data.DISPLAY_NAME,
        ContactsContract.Data.PHOTO_URI,
        ContactsContract.CommonDataKinds.StructuredName.DATA1,
        ContactsContract.CommonDataKinds.StructuredName.DATA2,
        ContactsContract.CommonDataKinds.StructuredName.DATA3,
        ContactsContract.Data.CUSTOM_RINGTONE)

private val CONTACT_ID_IDX = 0 // ContactsContract.Data.CONTACT_ID
private val RAW_CONTACT_ID_IDX = 1 // ContactsContract.Data.RAW_CONTACT_ID
private val MIMETYPE_IDX = 2 // ContactsContract.Data.MIMETYPE
private val DISPLAY_NAME_IDX = 3 // ContactsContract.Data.DISPLAY_NAME
private val PHOTO_URI_IDX = 4 // ContactsContract.Data.PHOTO_URI
/**
 * DATA1 to DATA3 are generic data columns whose meaning depends on the row's mimetype; for
 * example, DATA2 is the given name on a name row but the type code on a phone row.
 */
private val DATA1_IDX = 5 // DATA1
private val DATA2_IDX = 6 // DATA2
private val DATA3_IDX = 7 // DATA3
private val CUSTOM_RINGTONE_IDX = 8 // CUSTOM_RINGTONE

/**
 * Phone data is matched through the provider's PHONE_NUMBERS_EQUAL SQL function instead of plain
 * equality, while the SIP variant below needs an exact DATA1 match.
 */
private var WHERE_PHONE_NUMBER = String.format("PHONE_NUMBERS_EQUAL(%s, ?)", ContactsContract.Data.DATA1)
private var WHERE_SIP_ADDRESS = String.format("(%s=?)", ContactsContract.Data.DATA1)



/**
 * Instances are built only through Builder, which pulls the collaborators from the app graph; init
 * turns the three search inputs into non-null strings.
 */
class ContactFetcher private constructor(internal val context: Context, //input params
                                         contactId: String?,
                                         searchNumber: String?,
                                         searchDisplayName: String?,
                                         private val contactsDB: ContactsDB,
                                         private val sipBuddies: SipBuddies,
                                         private val settings: ISettingsReader<ESetting>,
                                         private val buddyFinderByNumberOrName: BuddyFinderByNumberOrName,
                                         private val ldapModule: LdapModule?,
                                         private val accounts: IAccounts,
                                         private val genbandContactModule: GenbandContactModule?) {

    private val mContactId: String
    private val mSearchNumber: String
    private val mSearchDisplayName: String

    init {
        this.mContactId = if ((contactId == null)) "" else contactId
        // The number is cleaned so that a URI scheme is dropped; for example, sip:alice@host
        // becomes alice@host (see cleanupNumber).
        this.mSearchNumber = cleanupNumber(searchNumber)
        this.mSearchDisplayName = if ((searchDisplayName == null)) "" else searchDisplayName
    }

    // Holds the raw search inputs. The inner builders read them only when a terminal method runs,
    // so each terminal call creates a new ContactFetcher from the values set at that moment.
    class Builder internal constructor(internal val context: Context) {

        private var displayName: String? = null
        private var id: String? = null
        private var number: String? = null

        /**
         * An id lookup ignores any number or name, because fetch() checks the id first.
         */
        fun byId(id: String?): OptionsBuilder {
            this.id = id
            return OptionsBuilder()
        }

        /**
         * Returns a builder that can also take a display name, which then narrows every later
         * search stage by that name.
         */
        fun byNumber(number: String?): ByNumberBuilder {
            this.number = number
            return ByNumberBuilder()
        }


        open inner class OptionsBuilder {

            private fun createContactFetcher(): ContactFetcher {
                return ContactFetcher(
                        context,
                        id,
                        number,
                        displayName,
                        BriaGraph.contactsDB,
                        BriaGraph.sipBuddies,
                        BriaGraph.settings,
                        BriaGraph.buddyFinderByNumberOrName,
                        BriaGraph.ldapModule,
                        BriaGraph.accounts,
                        BriaGraph.genbandContactModule
                )
            }

            /**
             * Runs the lookup on the caller's thread and returns null when nothing is found;
             * exceptions thrown by fetch, such as a failed id query, reach the caller.
             */
            fun synchronous(): Contact? {
                return createContactFetcher().fetchSynchronous()
            }

            /**
             * Maybe.fromCallable completes empty when fetch returns null, and the work runs on the
             * io scheduler.
             */
            fun asMaybe(): Maybe<Contact> {
                return createContactFetcher().fetchMaybe()
                        .subscribeOn(Schedulers.io())
            }

            /**
             * Null is wrapped in Optional, so the Single succeeds on a miss and errors only when
             * fetch throws.
             */
            fun asSingle(): Single<Optional<Contact?>> {
                return createContactFetcher().fetchSingle()
                        .subscribeOn(Schedulers.io())
            }

            /**
             * Emits the contact and, for local contacts, emits it again on each provider change
             * until disposal; see ContactFetchOnSubscribe.
             */
            fun asObservable(): Observable<Contact> {
                return createContactFetcher().fetchObservable()
                        .subscribeOn(Schedulers.io())
            }

            fun synchronously(): Optional<Contact> {
                return createContactFetcher().fetchSynchronously()
            }
        }

        /**
         * This is an inner subclass, so andDisplayName writes into the same Builder instance and
         * returns itself to reach the terminal methods.
         */
        inner class ByNumberBuilder : OptionsBuilder() {
            fun andDisplayName(displayName: String?): OptionsBuilder {
                this@Builder.displayName = displayName
                return this
            }
        }
    }

    private fun fetchSynchronous(): Contact? {
        return fetch()
    }

    private fun fetchMaybe(): Maybe<Contact> {
        return Maybe.fromCallable { fetch() }
    }

    private fun fetchSingle(): Single<Optional<Contact?>> {
        return Single.fromCallable { Optional.fromNullable(fetch()) }
    }

    private fun fetchSynchronously(): Optional<Contact> {
        val contact = fetch()
        return Optional.fromNullable(contact)
    }

    private fun fetchObservable(): Observable<Contact> {
        // Every subscriber to the returned Observable runs subscribe on this one
        // ContactFetchOnSubscribe and so shares its stored timestamp.
        return Observable.create<Contact>(ContactFetchOnSubscribe(this))
    }

    // The mode is chosen by which input is non-empty: an id wins over a number, and with neither
    // set it returns null without touching any source.
    internal fun fetch(): Contact? {
        if (!TextUtils.isEmpty(mContactId)) {
            return fetchLocalContact()
        } else if (!TextUtils.isEmpty(mSearchNumber)) {
            return findContactEverywhere()
        }
        return null
    }

    private fun fetchLocalContact(): Contact? {
        if (TextUtils.isEmpty(mContactId)) {
            Log.e(TAG, "contactId is empty")
            return null
        }

        // Without READ_CONTACTS the lookup returns null instead of querying the provider.
        if (!PermissionHandler.checkPermission(context, Manifest.permission.READ_CONTACTS)) {
            Log.w(TAG, "READ_CONTACTS permission not granted.")
            return null
        }

        var contact: Contact? = null
        val selectionArgs: MutableList<String> = ArrayList<String>()
        selectionArgs.add(mContactId)
        // Selection arguments must stay in placeholder order: the contact id first, then the five
        // mimetypes appended by getLocalContactDataSelection, giving contact_id=? AND (mimetype=?
        // OR ...) with six arguments.
        val s = arrayOf<Any>(getLocalContactDataSelection(selectionArgs))
        val selection: String = String.format(WHERE_CONTACT_ID +" AND (%s)", *s)

        try {
            // A null cursor throws at !! and, like any other query failure, is logged and
            // rethrown, so id lookups fail with an error where the search helpers return null.
            val cursor = context.contentResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    PROJECTION,
                    selection,
                    selectionArgs.toTypedArray(),
                    null
            )!!
            cursor.use {
                if (it.moveToFirst()) {
                    contact = getLocalContactFromCursor(it)
                } else {
                    debug("No contact data found for contactId = "+mContactId)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Contacts exception", e)
            throw e
        }
        // This runs after the cursor is closed; a null contact passes through unchanged.
        addExternalData(contact)
        return contact
    }

    // Appends one mimetype argument per fragment to the caller's list and returns the fragments
    // joined with OR. Callers must add their own arguments before calling it so that positions
    // line up with the final selection, where this part always comes last.
    private fun getLocalContactDataSelection(selectionArgs: MutableList<String>): String {
        val selection: MutableList<String> = ArrayList<String>()
        selection.add(WHERE_MIMETYPE)
        selectionArgs.add(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)

        selection.add(WHERE_MIMETYPE)
        selectionArgs.add(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
        selection.add(WHERE_MIMETYPE)
        selectionArgs.add(ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)
        selection.add(WHERE_MIMETYPE)
        selectionArgs.add(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
        selection.add(WHERE_MIMETYPE)
        selectionArgs.add(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
        return TextUtils.join(" OR ", selection)
    }

    // Builds the contact starting from the cursor's current row: id, raw id, display name, photo
    // and ringtone come from that first row, then each row's mimetype fills in one kind of detail.
    // The loop stops at the end of the cursor or at the first row with a different contact id,
    // leaving any later rows unread.
    private fun getLocalContactFromCursor(cursor: Cursor): Contact {
        val contact = Contact(Contact.Type.LOCAL, cursor.getString(CONTACT_ID_IDX))
        contact.rawId = cursor.getInt(RAW_CONTACT_ID_IDX)
        contact.displayName = cursor.getString(DISPLAY_NAME_IDX)
        contact.photoUri = cursor.getString(PHOTO_URI_IDX)
        val customRingtoneUri = cursor.getString(CUSTOM_RINGTONE_IDX)
        contact.ringToneUri = if ((TextUtils.isEmpty(customRingtoneUri))) "" else customRingtoneUri

        do {
            val mimeType = cursor.getString(MIMETYPE_IDX)
            // In a Kotlin do-while, continue jumps to the loop condition, so a row without a
            // mimetype is skipped and the cursor still advances.
            if (mimeType == null) {
                continue
            }
            when (mimeType) {
                // DATA2 and DATA3 hold the given and family names; a later name row overwrites an
                // earlier one.
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                    var firstName = cursor.getString(DATA2_IDX)
                    var lastName = cursor.getString(DATA3_IDX)
                    if ((TextUtils.isEmpty(firstName))) {
                        firstName = ""
                    }
                    if ((TextUtils.isEmpty(lastName))) {
                        lastName = ""
                    }
                    contact.firstName = firstName
                    contact.lastName = lastName
                }

                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> {
                    val number = cursor.getString(DATA1_IDX)
                    if (!TextUtils.isEmpty(number)) {
                        // Type 0 is the provider's custom phone type, whose text label is stored
                        // in DATA3; every other type keeps a null label.
                        val type = cursor.getInt(DATA2_IDX)
                        var typeLabel: String? = null
                        if ((type == 0)) {
                            typeLabel = cursor.getString(DATA3_IDX)
                        }
                        var duplicate = false
                        // Numbers that PhoneNumberUtils.compare treats as the same, such as
                        // differently punctuated copies, are added only once, and the first row
                        // wins.
                        for (p in contact.phones) {
                            if (PhoneNumberUtils.compare(p.number, number)) {
                                duplicate = true
                                break
                            }
                        }
                        if (!duplicate) {
                            contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, type, number, typeLabel
                            ))
                        }
                    }
                }

                ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE -> {
                    var sipAddress = cursor.getString(DATA1_IDX)
                    // An empty SIP address is stored as null, unlike names and company, which
                    // become empty strings.
                    if ((TextUtils.isEmpty(sipAddress))) {
                        sipAddress = null
                    }
                    contact.sipAddress = sipAddress
                }

                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> {
                    var company = cursor.getString(DATA1_IDX)
                    if ((TextUtils.isEmpty(company))) {
                        company = ""
                    }
                    contact.company = company
                }

                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> {
                    // Emails are appended for every row without removing duplicates, and a null
                    // address is stored as an empty string.
                    val email = cursor.getString(DATA1_IDX)
                    val type = cursor.getInt(DATA2_IDX)
                    val typeLabel = cursor.getString(DATA3_IDX)
                    contact.emails.add(
                            ContactEmailAddressData(email ?: "", ContactEmailAddressData.Type.fromRawType(type),
                                    typeLabel
                            )
                    )
                }
            }
        } while (cursor.moveToNext() && contact.id == cursor.getString(CONTACT_ID_IDX))
        return contact
    }

    // Adds data from the app's own contactsDB, keyed by contact id: extension number and domain
    // when present, plus all softphone entries appended to the existing list.
    private fun addExternalData(contact: Contact?) {
        if (contact == null) return

        //add extension data
        val extensionData = contactsDB.getExtensionData(contact.id)
        if (extensionData != null) {
            contact.extension = extensionData.number
            contact.domain = extensionData.domain
        }

        //add softphones sip address
        contact.softphones.addAll(contactsDB.getAllSoftphones(contact.id))
    }

    // Tries the sources in a fixed order and returns the first hit: voicemail number, local
    // Android data, buddies found by the local id or by number and name, then LDAP, then the
    // friend list. A local hit and a buddy hit are merged into one LOCAL_AND_BUDDY contact. Each
    // Thread.interrupted() check lets a cancelled lookup stop between stages, and it also clears
    // the interrupt flag.
    private fun findContactEverywhere(): Contact? {
        var contact: Contact?
        val contactId: String
        var buddyContact: Contact? = null
        // Check for voicemail first.
        contact = checkIfVoiceMailNumber()
        if (contact != null) {
            return contact
        }
        if (Thread.interrupted()) {
            return null
        }
        //first try with local android sip address book
        var localContact: Contact? = null
        if (PermissionHandler.checkPermission(context, Manifest.permission.READ_CONTACTS)) {
            localContact = findLocalContact()
        }
        if (Thread.interrupted()) {
            return null
        }
        // An empty id makes findBuddy search by number and name instead of following the link from
        // a local contact id.
        contactId = localContact?.id ?: ""
        // then try with buddies
        buddyContact = findBuddy(contactId)
        if (Thread.interrupted()) {
            return null
        }
        if ((localContact != null) && (buddyContact != null)) {
            return mergeLocalContactWithBuddy(localContact, buddyContact)
        } else if ((localContact != null)) {
            return localContact
        } else if ((buddyContact != null)) {
            return buddyContact
        }
        if (Thread.interrupted()) {
            return null
        }

        // If nothing found in buddies, lookup with LDAP or Genband Friends
        contact = findLdapContact()
        if ((contact != null)) {
            return contact
        }
        if (Thread.interrupted()) {
            return null
        }
        contact = findGenbandFriendContact()
        if ((contact != null)) {
            return contact
        }
        return null
    }

    // The order matters: the softphone table is checked first, then phone numbers, then SIP
    // address rows, and only the first non-null result gets the external data added.
    private fun findLocalContact(): Contact? {
        // best case if we have it in our SipDB
        var contact = searchSoftphoneDatabase()

        if (contact == null) {
            // not found in the softphone database, so search by number
            contact = searchAndroidDatabaseByNumber()
        }

        if (contact == null) {
            // maybe it is SIP address
            contact = searchAndroidDatabaseBySipAddress()
        }

        addExternalData(contact)
        return contact
    }

    private fun searchSoftphoneDatabase(): Contact? {
        var contact: Contact? = null
        val contactIds: List<String>
        // The HaveSoftphoneType setting picks the lookup: either the full search string, or the
        // domain-stripped form matched against id and softphone pairs, of which only the ids are
        // kept.
        if (settings.getBool(ESetting.HaveSoftphoneType)) {
            contactIds = contactsDB.getContactIds(mSearchNumber)
        } else {
            val searchNumberNoDomain = SipAddressUtils.removeDomain(mSearchNumber)
            contactIds = ArrayList<String>(contactsDB.getIdSoftphonePairForQuery(searchNumberNoDomain).keys)
        }

        if (contactIds.isEmpty()) {
            return null
        }

        val whereClauses: MutableList<String> = ArrayList<String>()
        val selectionArgs: MutableList<String> = ArrayList<String>()
        // Adds one contact_id=? per id, joined with OR; for example, two ids and a display name
        // give ((contact_id=? OR contact_id=?) AND (display_name LIKE ?)) AND (five mimetype
        // tests), with eight arguments in that order.
        for (contactId in contactIds) {
            whereClauses.add(WHERE_CONTACT_ID)
            selectionArgs.add(contactId)
        }

        var contactDataSelection: String = TextUtils.join(" OR ", whereClauses)
        if (!TextUtils.isEmpty(mSearchDisplayName)) {
            // No % wildcards are added, so LIKE compares against the whole display name rather
            // than a substring.
            contactDataSelection = String.format("(%s) AND (%s LIKE ?)", contactDataSelection, ContactsContract.Contacts.DISPLAY_NAME)
            selectionArgs.add(mSearchDisplayName)
        }

        val selection = String.format("(%s) AND (%s)", contactDataSelection, getLocalContactDataSelection(selectionArgs))
        try {
            val cursor = context.contentResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    PROJECTION,
                    selection,
                    selectionArgs.toTypedArray(),
                    null
            )!!
            cursor.use {
                if (it.moveToFirst()) {
                    // When several ids match, only the contact of the first returned row is built.
                    contact = getLocalContactFromCursor(it)
                }else debug("No softphone data found for ${mSearchNumber}")
            }
        } catch (e: Exception) {
            // Search failures, including a null cursor, are logged and end as null, so the later
            // search stages still run.
            Log.w(TAG, "An exception has occurred while searching for a contact within the local softphone database.", e)
        }

        return contact
    }

    private fun searchAndroidDatabaseByNumber(): Contact? {
        // This search uses the string after SipAddressUtils.removeDomain, while the SIP address
        // search below keeps the full string.
        val searchNumberNoDomain = SipAddressUtils.removeDomain(mSearchNumber)
        var contact: Contact? = null
        var contactDataSelection: String?
        contactDataSelection = WHERE_PHONE_NUMBER
        val selectionArgs: MutableList<String> = ArrayList<String>()
        selectionArgs.add(searchNumberNoDomain)
        if (!TextUtils.isEmpty(mSearchDisplayName)) {
            contactDataSelection = String.format("(%s) AND (%s LIKE ?)", contactDataSelection, ContactsContract.Contacts.DISPLAY_NAME)
            selectionArgs.add(mSearchDisplayName)
        }
        val selection = String.format("(%s) AND (%s)", contactDataSelection, getLocalContactDataSelection(selectionArgs))

        try {
            // This queries the phone data URI, which the provider limits to phone rows, so the
            // contact built here carries only the header fields and phones.
            val cursor = context.contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    PROJECTION,
                    selection,
                    selectionArgs.toTypedArray(),
                    null
            )!!
            cursor.use {
                if (it.moveToFirst()) {
                    contact = getLocalContactFromCursor(it)
                }else debug("No data found for ${searchNumberNoDomain} in the Android database by number.")
            }
        } catch (e: Exception) {
            Log.w(TAG, "An exception has occurred while searching for a contact within the Android database.", e)
        }

        return contact
    }

    private fun searchAndroidDatabaseBySipAddress(): Contact? {
        var contact: Contact? = null
        var contactDataSelection: String?
        contactDataSelection = WHERE_SIP_ADDRESS
        val selectionArgs: MutableList<String> = ArrayList<String>()
        // Requires an exact DATA1 match with the cleaned search string, for example alice@host
        // after cleanupNumber.
        selectionArgs.add(mSearchNumber)
        if (!TextUtils.isEmpty(mSearchDisplayName)) {
            contactDataSelection = String.format("(%s) AND (%s LIKE ?)", contactDataSelection, ContactsContract.Contacts.DISPLAY_NAME)
            selectionArgs.add(mSearchDisplayName)
        }
        val selection = String.format("(%s) AND (%s)", contactDataSelection, getLocalContactDataSelection(selectionArgs))
        try {
            val cursor = context.contentResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    PROJECTION,
                    selection,
                    selectionArgs.toTypedArray(),
                    null
            )!!
            cursor.use {
                if (it.moveToFirst()) {
                    contact = getLocalContactFromCursor(it)
                }else debug("No data found for ${mSearchNumber} in the Android database by sip address.")
            }
        } catch (e: Exception) {
            Log.w(TAG, "An exception has occurred while searching for a contact within the Android database.", e)
        }
        return contact
    }

    private fun findBuddy(contactId: String): Contact? {

        if (!TextUtils.isEmpty(contactId)) {
            return fetchBuddyByContactId(contactId)
        } else {
            //no contact in contact database
            return searchBuddyDatabase()
        }
    }


    private fun fetchBuddyByContactId(contactId: String): Contact? {
        // The buddy link is looked up by local contact id, and a missing value yields null.
        val sipBuddy = sipBuddies.getSipBuddyByContactId(contactId)
            return if (sipBuddy.hasValue)
                BuddyConversion.getContact(sipBuddy.value)
            else null
    }



    private fun searchBuddyDatabase(): Contact? {
        // Buddies are matched by the search number and the display name together.
        val buddy = buddyFinderByNumberOrName.getBuddyByCallInfo(mSearchNumber, mSearchDisplayName)
        return if (buddy != null) BuddyConversion.getContact(buddy) else null
    }



    private fun findLdapContact(): Contact? {
        // Returns null when no LDAP module is configured; otherwise the module's result is
        // converted into a directory contact.
        if (ldapModule == null) return null

        var contact: Contact? = null
        val ldapContact = ldapModule.getContact(mSearchNumber, mSearchDisplayName)
        if ((ldapContact != null)) {
            contact = LdapContactDataConversion.getDirectoryContact(ldapContact)
        }
        return contact
    }

    private fun findGenbandFriendContact(): Contact? {
        val account: Account? = accounts.primaryAccount
        if ((account == null) || (genbandContactModule == null)) {
            return null
        }

        var contact: Contact? = null
        // An address without @ goes through FriendUtils.makeFullUserNameAndDomain, and one with @
        // goes through FriendUtils.replaceIpWithDomain using the primary account, before the
        // friend lookup.
        var resultAddress = mSearchNumber
        if (!resultAddress.contains("@")) {
            resultAddress = FriendUtils.makeFullUserNameAndDomain(resultAddress)
        } else {
            resultAddress = FriendUtils.replaceIpWithDomain(resultAddress, account)
        }
        val genbandFriendContact: GenbandFriendDataObject? = genbandContactModule.getFriendContactByPrimaryAddress(resultAddress)
        // A given display name must match the friend's name exactly and case-sensitively; with no
        // display name, any friend at that address is accepted.
        if ((genbandFriendContact != null) && (TextUtils.isEmpty(mSearchDisplayName) ||
                        TextUtils.equals(genbandFriendContact.displayName, mSearchDisplayName))) {
            contact = GenbandContactDataConversion.getFriendsContact(genbandFriendContact)
        }
        return contact
    }

    // Starts from a copy of the local contact, so local names, phones and photo take precedence.
    // The buddy always supplies its key and presence, and supplies photo or names only when the
    // local ones are missing. Names move as a set: first and last name are taken only when the
    // display name is empty.
    private fun mergeLocalContactWithBuddy(localContact: Contact, buddyContact: Contact): Contact {
        val contact = Contact(localContact)
        contact.type = Contact.Type.LOCAL_AND_BUDDY
        contact.buddyKey=buddyContact.buddyKey

        // use the buddy's photo if the local contact has none
        if (!contact.hasPhoto()) {
            contact.photo=buddyContact.photo
            contact.photoUri=buddyContact.photoUri
        }

        // if the local display name is empty, take the names from the buddy
        if (TextUtils.isEmpty(contact.displayName)) {
            contact.displayName = buddyContact.displayName
            contact.firstName=buddyContact.firstName
            contact.lastName=buddyContact.lastName
        }
        contact.presence=buddyContact.presence
        return contact
    }

    // Reads CONTACT_LAST_UPDATED_TIMESTAMP for one contact URI as a string. It returns an empty
    // string when no row matches, the cursor is null or the query throws, and callers treat that
    // empty value as a removed contact.
    internal fun getContactTimestamp(contactUri: Uri): String {
        var contactTimestamp = ""
        try {
            val cursor = context.contentResolver.query(
                    contactUri,
                    arrayOf(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP),
                    null,
                    null,
                    null
            )!!
            cursor.use {
                if (it.moveToFirst()) {
                    contactTimestamp = it.getString(0)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "An exception has occurred while getting contact's timestamp", e)
        }
        return contactTimestamp
    }

    // Only the primary account's voicemail number counts, and it must equal the cleaned search
    // string exactly; the resulting contact has an empty id and a localized display name.
    private fun checkIfVoiceMailNumber(): Contact? {
        val account = accounts.primaryAccount

        if (account != null) {
            val vmNumber = account.getStr(EAccountSetting.VMNumber)
            if (!TextUtils.isEmpty(vmNumber) && (vmNumber == mSearchNumber)) {
                val contact = Contact(Contact.Type.VOICE_MAIL, "")
                contact.displayName = context.getString(R.string.tVoiceMail)
                return contact
            }
        }
        return null
    }

    companion object {
        private const val TAG = "ContactFetcher"

        /**
         * Strips a URI scheme before the first colon when that colon comes before any @:
         * sip:alice@host gives alice@host and tel:123 gives 123. user@host:5060 stays unchanged
         * because its colon follows the @, and a leading colon at index 0 is kept. Null or empty
         * input returns an empty string.
         */
        private fun cleanupNumber(number: String?): String {
            var number = number
            if ((TextUtils.isEmpty(number))) {
                return ""
            }

            val i = (number!!).indexOf(":")
            if (i > 0) {
                val j = (number).indexOf("@")
                if ((i < j) || (j == -1)) {
                    number = (number).substring(i + 1)
                }
            }

            return number
        }

        /**
         * Debug messages are logged only when ClientConfig reports debug mode.
         */
        internal fun debug(message: String) {
            val config = ClientConfig.get()
            if (config.isDebugMode) {
                Log.d(TAG, message)
            }
        }

        internal fun builder(context: Context): Builder {
            return ContactFetcher.Builder(context)
        }
    }
}
