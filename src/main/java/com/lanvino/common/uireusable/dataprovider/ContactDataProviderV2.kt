/*
 * Builds the contact list for the UI by querying the Android contacts provider and copying each
 * row into a MatrixCursor with the FilterResult column layout, which constructDataObject later
 * reads back into ContactDataItem objects. provideFullDataSet serves the unfiltered list and
 * rebuilds the alphabet index alongside it, while provideFilteredDataSet matches a typed prefix
 * and merges softphone numbers from the local ContactsDB into the result. Both sort by the
 * ContactSortOrder setting through getSortOrderQuery. Contact change notifications, buddy list
 * updates and the two contact order settings lead to refilter, and presence changes or removal of
 * a SIP buddy are reported to the stored listener by cursor position. Item actions look the
 * contact up again by its id to build an IM key, delete it, or check IM availability.
 */
package com.lanvino.common.uireusable.dataprovider

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.text.TextUtils
import androidx.annotation.Size
import com.lanvino.common.R
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.local.ContactFetcher
import com.lanvino.common.controller.contacts.local.ContactsApiImpl
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.contacts.local.provider.ContactQueries
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.Server
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.license.features.EFeature
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.Log
import com.lanvino.common.util.t9.ContactDataItem
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.EnumSet
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Constructor parameters not kept as properties (contactChangedObservable, buddies) are used only
 * in init to subscribe; startContactsSearch is invoked anew for each lookup, giving a fresh
 * ContactFetcher.Builder every time.
 */
class ContactDataProviderV2(
    val mContext: Context,
    private val settings: Settings,
    contactChangedObservable: Observable<Uri>,
    private val contactsApi: ContactsApiImpl,
    private val contactsDB: ContactsDB,
    buddies: Buddies,
    private val sipBuddyAccounts: SipBuddyAccounts,
    private val licenseController: LicenseController,
    private val startContactsSearch: () -> ContactFetcher.Builder
) : AbstractFilterableCursorDataProvider<IPersonListItem>(mContext),
    ISettingsObserver, IContactActionDataProvider<IPersonListItem> {

    private val TAG = "ContactDataProviderV2"
    /**
     * Direct reference to the listener passed to attachWeakListenerV2; the buddy observer reports
     * item updates and removals through it, and it is null until a listener is attached or after
     * any detach.
     */
    private var mIContactDataProviderListenerListener: IExtraFilterableDataProviderListener? = null
    private val SOFTPHONE_MIMETYPE = ""
    /**
     * Column order matters: the fallback pass in provideFilteredDataSet reads index 0 as the
     * display name and index 1 as the photo URI.
     */
    private val CONTACT_ROW_PROJECTION = arrayOf(
        ContactsContract.Contacts.DISPLAY_NAME,
        ContactsContract.Contacts.PHOTO_URI
    )
    /**
     * Gives "_id = ?" with the contact id bound as the single argument, so the id is never spliced
     * into the SQL text.
     */
    private val CONTACT_ROW_SELECTION = String.format(
        "%s = ?", ContactsContract.Data._ID
    )

    /**
     * String resource shown when the list has no rows.
     */
    override fun getErrorDataString(): Int {
        return R.string.tContactsEmpty
    }

    /**
     * Moves the cursor to the requested row before reading, so its position is left there
     * afterwards; columns are read by FilterResult indices, which must match the order in which
     * fillRow adds values.
     */
    override fun constructDataObject(data: Cursor, position: Int): IPersonListItem {
        data.moveToPosition(position)
        return ContactDataItem.createBuilder()
            .setId(data.getString(ContactQueries.FilterResult.ID))
            .setFirstName(data.getString(ContactQueries.FilterResult.FIRST_NAME))
            .setLastName(data.getString(ContactQueries.FilterResult.LAST_NAME))
            .setQueryData(data.getString(ContactQueries.FilterResult.QUERY_DATA))
            .setQueryDataType(data.getString(ContactQueries.FilterResult.QUERY_DATA_TYPE))
            .setImageUri(data.getString(ContactQueries.FilterResult.PHOTO_URI))
            .build()
    }

    @SuppressLint("Recycle")
    override fun provideFullDataSet(contentResolver: ContentResolver): Cursor {
        // The alphabet index is rebuilt from scratch on every full query;
        // counterSelectionsPosition is the row index calculateAlphabetIndexer records for each new
        // letter.
        counterSelectionsPosition = 0
        alphabetPositions?.clear()
        alphabetStrings.clear()
        val projection = ContactQueries.AllContacts.PROJECTION
        // ShowAllContacts picks the selection without a group restriction; otherwise the narrower
        // AllContacts.SELECTION applies.
        val selection = if (settings.getBool(ESetting.ShowAllContacts)) {
            ContactQueries.AllContacts.SELECTION_NO_GROUP
        } else {
            ContactQueries.AllContacts.SELECTION
        }
        val sortOrder = getSortOrderQuery()
        // Starts as an empty cursor so an empty query result or a caught exception still returns a
        // valid cursor with the right columns.
        var result = MatrixCursor(ContactQueries.FilterResult.PROJECTION, 1)
        try {
            contentResolver.query(
                ContactQueries.AllContacts.CONTENT_URI, projection,
                selection, null, sortOrder
            ).use { cursor ->
                if (cursor!!.moveToFirst()) {
                    // Sized to the source row count, since the full list writes exactly one row
                    // per contact.
                    result = MatrixCursor(
                        ContactQueries.FilterResult.PROJECTION, cursor.count
                    )
                    do {
                        val id = cursor.getString(ContactQueries.AllContacts.ID)
                        // A null or empty thumbnail becomes an empty string, so the photo column
                        // never holds null.
                        val uri = if (TextUtils.isEmpty(
                                cursor.getString(
                                    ContactQueries.AllContacts.PHOTO_THUMBNAIL_DATA
                                )
                            )
                        ) ""
                        else cursor.getString(
                            ContactQueries.AllContacts.PHOTO_THUMBNAIL_DATA
                        )
                        val fullName = cursor.getString(
                            ContactQueries.AllContacts.DISPLAY_NAME
                        )
                        // A null display name is treated as empty, which splitFullName turns into
                        // two empty parts.
                        val arrayOfSplitNames = splitFullName(fullName ?: "")
                        calculateAlphabetIndexer(arrayOfSplitNames)

                        // The full list carries no data value or mimetype for a row; both are
                        // passed empty.
                        fillRow(
                            result, id, arrayOfSplitNames, "", "", uri
                        )
                        // Incremented after indexing, so the position stored for a letter is this
                        // row's own index.
                        counterSelectionsPosition++
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: java.lang.Exception) {
            // Any failure, including a null cursor reaching the !! above, is only logged; result
            // is returned as it stood when the failure happened.
            Log.w(TAG, "Contacts exception, it can be if contact permission not granted " + e.message)
        }
        return result
    }

    /**
     * Records one section per distinct uppercase initial, in first-seen order. Example, rows in
     * cursor order Ada Lovelace, Alan Turing, Bob Smith: with FirstName sorting they give strings
     * [A, B] and positions [0, 2]; with any other sorting they give [L, T, S] and [0, 1, 2].
     */
    private fun calculateAlphabetIndexer(arrayOfSplitNames: Array<String>) {

        // A blank display name has no first letter to index
        if (arrayOfSplitNames.isNotEmpty() && arrayOfSplitNames[0].isNotEmpty()) {
            val alphabetString: String =
                if ((settings.getInt(ESetting.ContactSortOrder)) == ContactsSortBy.FirstName.rawValue) {
                    Character.toUpperCase(arrayOfSplitNames[0][0]).toString()
                } else {
                    if (TextUtils.isEmpty(arrayOfSplitNames[1])) {
                        Character.toUpperCase(arrayOfSplitNames[0][0]).toString()
                    } else {
                        Character.toUpperCase(arrayOfSplitNames[1][0]).toString()
                    }

                }
            // Only the first row carrying each letter is recorded; a letter met again later is not
            // added a second time.
            if (!alphabetStrings.contains(alphabetString)) {
                alphabetStrings.add(alphabetString)
                alphabetPositions?.add(counterSelectionsPosition)
            }
        }
    }

    /**
     * Builds prefix-filtered rows and interleaves softphone numbers known to ContactsDB. For each
     * contact id the cursor returns, all its softphone numbers are written once, just before that
     * contact's first data row; contacts with softphone numbers but no matching provider row are
     * appended afterwards with only their first number. Example: query "jo", softphones {7: [100,
     * 101], 9: [200]}, provider rows 7/phone, 7/email give 7/100, 7/101, 7/phone, 7/email, then
     * 9/200.
     */
    override fun provideFilteredDataSet(
        contentResolver: ContentResolver,
        query: String
    ): Cursor {
        val selection = if (settings.getBool(ESetting.ShowAllContacts)) {
            ContactQueries.Filter.SELECTION_NO_GROUP
        } else {
            ContactQueries.Filter.SELECTION
        }
        // The query is bound as four identical "prefix%" arguments, one per placeholder expected
        // by the Filter selections.
        val selection_args = arrayOf("$query%", "$query%", "$query%", "$query%")
        val sortOrder = getSortOrderQuery()
        // Softphone numbers per contact id for this query, taken from the local ContactsDB rather
        // than the system provider.
        val contactIdSoftphonePairs: Map<String, List<String>> = contactsDB.getIdSoftphonePairForQuery(query)
        // Tracks per contact id whether its softphone rows were written; an id absent from the map
        // reads as null, which never equals false, so it skips the softphone branch.
        val haveAddedSoftphone: MutableMap<String, Boolean> = HashMap()

        for (id: String in contactIdSoftphonePairs.keys)
            haveAddedSoftphone[id] = false

        // Stays null if the query throws, returns null or yields no rows; the fallback below then
        // creates an empty cursor.
        var result: MatrixCursor? = null
        try {
            contentResolver.query(ContactQueries.Filter.URI,
                ContactQueries.Filter.PROJECTION,
                selection,
                selection_args, sortOrder).use { cursor ->
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        result = MatrixCursor(
                            ContactQueries.FilterResult.PROJECTION, cursor.count
                        )
                        do {
                            val id = cursor.getString(
                                ContactQueries.Filter.ID
                            )
                            val arrayOfSplitDisplayName =
                                splitFullName(
                                    cursor.getString(
                                        ContactQueries.Filter.DISPLAY_NAME
                                    )
                                )
                            val mimetype = cursor.getString(
                                ContactQueries.Filter.MIMETYPE
                            )
                            val uri = if (TextUtils.isEmpty(
                                    cursor.getString(
                                        ContactQueries.Filter.PHOTO_URI
                                    )
                                )
                            ) ""
                            else cursor.getString(
                                ContactQueries.Filter.PHOTO_URI
                            )
                            // Data may be null; such a row adds nothing itself, though softphone
                            // rows for the contact may still be written before it.
                            val data: String? = cursor.getString(
                                ContactQueries.Filter.DATA
                            )
                            val softphoneNumbers = contactIdSoftphonePairs[id]
                            if (null != softphoneNumbers &&
                                haveAddedSoftphone[id] == false
                            ) {
                                for (softphoneNumber: String in softphoneNumbers) {
                                    // Marking the id stops the numbers from being repeated for the
                                    // contact's later provider rows and keeps it out of the
                                    // fallback pass.
                                    haveAddedSoftphone[id] = true
                                    fillRow(
                                        result, id, arrayOfSplitDisplayName,
                                        SOFTPHONE_MIMETYPE, softphoneNumber, uri
                                    )
                                }
                            }
                            data?.let {
                                fillRow(
                                    result, id, arrayOfSplitDisplayName,
                                    mimetype, it, uri
                                )
                            }
                        } while (cursor.moveToNext())
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "Contacts exception", e)
        }
        if (result == null) {
            // The size is only an initial capacity; MatrixCursor grows as rows are added.
            result = MatrixCursor(
                ContactQueries.FilterResult.PROJECTION,
                haveAddedSoftphone.entries.size
            )
        }
        // Contacts whose softphone numbers were never written, because no filtered provider row
        // carried their id, are fetched one at a time by id.
        for ((key: String, value: Boolean) in haveAddedSoftphone.entries) {
            if (value == false) {
                try {
                    getContactRow(contentResolver, key).use { cursor ->
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                var displayName =
                                    splitFullName(cursor.getString(0))
                                val softphoneNumbers = contactIdSoftphonePairs[key]
                                // Only the first softphone number is used in this pass, unlike the
                                // branch above, which writes every number.
                                val softphoneNumber = softphoneNumbers?.get(0)
                                val uri =
                                    if (TextUtils.isEmpty(cursor.getString(1))) ""
                                    else cursor.getString(1)
                                fillRow(
                                    result!!, key, displayName, SOFTPHONE_MIMETYPE,
                                    softphoneNumber.toString(), uri
                                )
                            }
                        }
                    }
                } catch (e: java.lang.Exception) {
                    // A failing lookup is logged and skipped, so the remaining fallback contacts
                    // are still added.
                    Log.e(TAG, "Contacts exception", e)
                }
            }
        }
        return result!!
    }

    /**
     * MatrixCursor's row builder fills columns left to right, so values go in FilterResult order:
     * id, first name, last name, data, mimetype label, photo URI.
     */
    private fun fillRow(
        result: MatrixCursor, id: String,
        arrayOfSplitDisplayName: Array<String>, mimeType: String, data: String,
        photoUri: String
    ) {
        result.newRow().add(id).add(arrayOfSplitDisplayName[0])
            .add(arrayOfSplitDisplayName[1]).add(data)
            .add(convertMimetypeForUi(mimeType)).add(photoUri)
    }

    /**
     * Trims characters up to and including the space character from both ends, then splits at the
     * first space. Example: "  Ada  King Lovelace\n" trims to "Ada  King Lovelace" and splits into
     * "Ada" and " King Lovelace"; a name without a space gives the name and an empty second part;
     * an all-blank name gives two empty parts.
     */
    @Size(2)
    private fun splitFullName(displayName: String): Array<String> {
        var startIndex = 0
        var endIndex = displayName.length - 1
        // The loop first advances startIndex past leading whitespace, then switches to moving
        // endIndex back over trailing whitespace, stopping at the first non-blank character from
        // the end.
        var firstNameDrop = true
        while (startIndex <= endIndex) {
            val index = if (firstNameDrop) startIndex else endIndex
            val charAt = displayName[index]
            val isWhiteSpace = charAt <= ' '
            if (firstNameDrop) {
                if (isWhiteSpace) startIndex++ else firstNameDrop = false
            } else {
                if (isWhiteSpace) endIndex-- else break
            }
        }
        val editName = displayName.subSequence(startIndex, endIndex + 1).toString()
        var firstSpaceIndex = editName.indexOf(" ")
        // After trimming, the first character is never a space, so any space found has an index
        // above zero and both branches return two elements.
        return if (firstSpaceIndex > 0) arrayOf(
            editName.substring(0, firstSpaceIndex),
            editName.substring(firstSpaceIndex + 1)
        ) else arrayOf(editName, "")
    }

    /**
     * Returns a ContactsContract column name used as ORDER BY; LastName sorting uses the
     * alternative sort key and every other setting value uses sort_key.
     */
    fun getSortOrderQuery(): String {
        val sortBy = ContactsSortBy.fromRawIntValue(settings.getInt(ESetting.ContactSortOrder))
        return if (sortBy == ContactsSortBy.LastName) "sort_key_alt"
        else "sort_key"
    }

    /**
     * Maps a provider mimetype to the label stored in the QUERY_DATA_TYPE column, checking the
     * softphone marker first; a structured-name row gets an empty label. An unrecognised mimetype
     * throws in debug mode and becomes "Unknown" otherwise.
     */
    private fun convertMimetypeForUi(
        rawMimetype: String
    ): String {
        return if (TextUtils.equals(rawMimetype, SOFTPHONE_MIMETYPE)) {
            "Softphone"
        } else if (TextUtils.equals(
                rawMimetype,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
            )
        ) {
            return ""
        } else if (TextUtils.equals(rawMimetype, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
            "Phone"
        } else if (TextUtils.equals(rawMimetype, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
            "Email"
        } else if (TextUtils.equals(rawMimetype, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)) {
            "Sip Address"
        } else {
            val config = ClientConfig.get()
            if (config.isDebugMode) {
                throw RuntimeException("Unknown mimetype: $rawMimetype")
            } else {
                "Unknown"
            }
        }
    }

    /**
     * Returns the cursor unclosed and possibly null; the caller owns it and must close it, as the
     * fallback pass does with use.
     */
    fun getContactRow(contentResolver: ContentResolver, contactId: String): Cursor? {
        val cursor = contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            CONTACT_ROW_PROJECTION,
            CONTACT_ROW_SELECTION,
            arrayOf(contactId),
            null
        )
        return cursor
    }

    /**
     * Registers with the base class and also keeps a direct reference, which the buddy observer
     * needs for updatedItem and removedItem.
     */
    override fun attachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        attachWeakListener(iExtraFilterableDataProviderListener)
        mIContactDataProviderListenerListener = iExtraFilterableDataProviderListener
    }

    override fun detachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        detachWeakListener(iExtraFilterableDataProviderListener)
        // Cleared without comparing against the stored listener.
        mIContactDataProviderListenerListener = null
    }

    /**
     * Availability sub-filtering has no effect on this provider.
     */
    override fun filterDataProvider(subFilter: BuddyAvailability) {
    }

    override fun filterDataProvider(query: CharSequence) {
        filterData(query)
    }

    /**
     * Fetches the contact again by id with a blocking call, so it waits on the calling thread. The
     * contact's domain is parsed into a Server, and the registered SIP account for that host
     * supplies the local user@domain for the key; if the contact, server or account is missing,
     * the result is an empty string.
     */
    override fun makeKeyForSendIm(parentPosition: Int, childPosition: Int): String {
        val person = getItemAt(childPosition)
        val contactId = person?.uniqueIdentifier
        val contact =
            startContactsSearch().byId(contactId)
                .asMaybe().blockingGet()
        contact?.let {
            val server = Server.tryCreateFromString(contact.domain)
            server?.let {
                val userAccount = sipBuddyAccounts.findRegisteredAccountForServer(it.host).asNullable()
                userAccount?.let { account ->
                    return BuddyKeyUtils.getNewBuddyKey(
                        EAccountType.Sip,
                        ImpsUtils.getUserAtDomainForAccount(account),
                        contact.extensionWithDomain
                    )
                }
            }
        }
        return ""
    }


    /**
     * Every item may be deleted.
     */
    override fun canDeleteActiveItem(parentPosition: Int, childPosition: Int): Boolean {
        return true
    }

    private var removeItemDisposable: Disposable? = null

    /**
     * Deletion runs on the io scheduler and this method returns at once without refiltering; each
     * call replaces removeItemDisposable.
     */
    override fun removeActiveItem(parentPosition: Int, childPosition: Int) {
        val person = getItemAt(childPosition)
        person?.uniqueIdentifier?.let { contactId ->
            removeItemDisposable = contactsApi.removeContact(
                contactId
            ).subscribeOn(Schedulers.io()).subscribeBy(
                onError = { Log.e(TAG, "removeItemDisposable error", it) },
                onComplete = { android.util.Log.i(TAG, "removeItemDisposable complete ") })
        }
    }


    /**
     * IM counts as available only when the IMPS feature is licensed and ImPresence is on; the
     * contact is then fetched by id with a blocking call and qualifies when its extension is not
     * blank.
     */
    override fun checkIMAvailableForContact(parentPosition: Int, childPosition: Int): Boolean {
        val underLicense = licenseController.checkFeature(EFeature.IMPS)
        if (underLicense && settings.getBool(ESetting.ImPresence)) {
            val person = getItemAt(childPosition)
            val contactId = person?.uniqueIdentifier
            val contact =
                startContactsSearch().byId(contactId)
                    .asMaybe().blockingGet()
            return contact?.extension.isNullOrBlank().not()
        } else {
            return false
        }
    }

    /**
     * Parallel lists rebuilt by provideFullDataSet: alphabetStrings[i] is a section letter and
     * alphabetPositions[i] the row index where it first appears.
     */
    private var alphabetStrings: ArrayList<String> = ArrayList()
    private var alphabetPositions: ArrayList<Int>? = ArrayList<Int>(20)
    private var counterSelectionsPosition = 0

    /**
     * Returns the field itself, so its contents change when the next full query rebuilds it.
     */
    override fun getAlphabetPositions(): ArrayList<Int>? {
        return alphabetPositions
    }

    override fun getAlphabetStrings(): Array<String> {
        return alphabetStrings.toTypedArray()
    }

    /**
     * Only the two settings registered in mObservedSettings trigger a refilter; other changes
     * reaching here are ignored.
     */
    override fun onSettingsChanged(changedSettings: MutableSet<ESetting>) {
        if (changedSettings.contains(ESetting.ContactSortOrder) || changedSettings.contains(ESetting.ContactDisplayOrder)) {
            refilter()
        }
    }

    private val mObservedSettings = EnumSet.of(
        ESetting.ContactSortOrder,
        ESetting.ContactDisplayOrder
    )

    private var contactChangedDisposable: Disposable? = null
    /**
     * Held in a field so it stays reachable as long as this provider is.
     */
    private val mBuddyObserver: Buddies.IObserver = object : Buddies.IObserver {
        // Any change to the buddy list rebuilds the list through refilter.
        override fun onBuddyListUpdated() {
            refilter()
        }

        // Scans the displayed cursor from the start for the first row whose id matches the SIP
        // buddy's contact id and reports that row's index as the visible position, with 0 as the
        // group position. Non-SIP buddies and unmatched ids produce no callback; the cursor is
        // left at the matched or last row.
        override fun onBuddyPresenceChanged(buddy: Buddy) {
            if (buddy is SipBuddy) {
                mDisplayedData?.let { cursor ->
                    if (cursor.moveToFirst()) {
                        do {
                            val contactId = cursor.getString(ContactQueries.Filter.ID)
                            if (contactId == buddy.contactId) { // get position from cursor
                                val visiblePosition = cursor.position
                                val position = 0
                                mIContactDataProviderListenerListener?.updatedItem(
                                    position,
                                    visiblePosition
                                )
                                return
                            }
                        } while (cursor.moveToNext())
                    }
                }
            }
        }

        // Same scan as onBuddyPresenceChanged but calls removedItem; this method does not change
        // the cursor's rows.
        override fun onBuddyRemoved(buddy: Buddy) {
            if (buddy is SipBuddy) {
                mDisplayedData?.let { cursor ->
                    if (cursor.moveToFirst()) {
                        do {
                            val contactId = cursor.getString(ContactQueries.Filter.ID)
                            if (contactId == buddy.contactId) { // get position from cursor
                                val visiblePosition = cursor.position
                                val position = 0
                                mIContactDataProviderListenerListener?.removedItem(
                                    position,
                                    visiblePosition
                                )
                                return
                            }
                        } while (cursor.moveToNext())
                    }
                }
            }
        }
    }

    init {
        // throttleLast passes the latest change of each one-second window. A burst of five
        // notifications within 300 ms triggers one refilter, after the burst.
        contactChangedDisposable = contactChangedObservable
            .subscribeOn(Schedulers.io())
            .throttleLast(1, TimeUnit.SECONDS, Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    Log.i(TAG, "ContactChangedDisposable error = " + it.message)
                },
                onComplete = { android.util.Log.i(TAG, "contactChangedDisposable complete ") },
                onNext = {
                    refilter()
                }
            )
        // Kotlin runs property initializers and init blocks in declaration order, so this block
        // must stay below mBuddyObserver and mObservedSettings, or it would pass them before they
        // are set.
        buddies.observable.attachWeakObserver(mBuddyObserver)
        settings.attachWeakObserver(this, mObservedSettings)
    }

    /** Ends the contact changes' subscription, which otherwise keeps this provider refiltering. */
    fun destroy() {
        // RxJava disposables tolerate repeated dispose calls, so calling destroy again does
        // nothing further.
        contactChangedDisposable?.dispose()
    }

}
