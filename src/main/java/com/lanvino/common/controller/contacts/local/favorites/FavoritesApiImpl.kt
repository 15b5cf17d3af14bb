/*
 * Keeps favorite contacts in a Room database and keeps them in step with the device contacts.
 * Reads for the "current owner" take the owner from Settings and also return rows whose owner is
 * empty. A throttled subscription to the contacts change stream runs updateFavoriteBase, which
 * looks up each favorite's contact. It then updates or removes rows through the same batch methods
 * that callers use. The database opens during construction, and destroy disposes the subscription
 * before closing the database.
 */
package com.lanvino.common.controller.contacts.local.favorites

import android.content.Context
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.ContactFetcher
import com.lanvino.common.controller.contacts.local.ContactsApiImpl
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.lists.array.ArrayListItem
import com.lanvino.common.util.Log
import com.lanvino.common.util.rx.RxSettingsOwner
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.TimeUnit

class FavoritesApiImpl(
        private val context: Context,
        private val mContactsApi: ContactsApiImpl,
        private val settings: Settings,
        private val rxSettingsOwner: RxSettingsOwner,
        private val startContactsSearch: () -> ContactFetcher.Builder,
) : FavoritesApi, DatabaseErrorHandler {

    companion object {
        private const val TAG = "FavoritesApiImpl"
    }

    private var mDatabase: FavoritesDatabase? = null
    /**
     * Every contacts change triggers a resync. throttleLast lets the latest change of each
     * one-second window through, so a burst of changes runs updateFavoriteBase once, after it.
     */
    private val mContactsObserverDisposable: Disposable = mContactsApi.observable
            .subscribeOn(Schedulers.io())
            .throttleLast(1, TimeUnit.SECONDS, Schedulers.io())
            .observeOn(Schedulers.computation())
            .subscribe({ uri -> updateFavoriteBase() }, {e -> Log.e(TAG, "Error ", e)})

    init {
        initialize()
    }

    private fun initialize() {
        mDatabase = FavoritesDatabase.create(context)
    }

    // Syncs stored favorites with the contacts: removes missing contacts, refreshes name and photo,
    // and clears a preferred number the contact no longer has.
    private fun updateFavoriteBase() {
        // Changed and vanished favorites are gathered here and written in one batch call each
        // after the loop, not one write per field change.
        val itemsToUpdate = mutableSetOf<FavoriteDataItem>()
        val itemsToRemove = mutableSetOf<FavoriteDataItem>()
        for (i in allFavoritesByCurrentOwner.indices) {
            val item = allFavoritesByCurrentOwner[i]
            var contact: Contact? = null
            try {
                // A lookup error is caught below and the favorite is kept. Only a missing
                // contact gives null, and then the favorite is removed.
                contact = startContactsSearch()
                    .byId(item.contactID.toString())
                    .asMaybe()
                    .blockingGet()
            } catch (e: Exception) {
                Log.e(TAG, "ContactsApi error", e)
                continue
            }
            if (contact == null) {
                itemsToRemove.add(item)
            } else {
                // TextUtils.isEmpty is true for null as well as "", so name is a non-null string
                // from here on.
                val name = if (TextUtils.isEmpty(contact.displayName)) "" else contact.displayName
                if (!TextUtils.equals(item.name, name)) {
                    item.name = name ?: throw NullPointerException()
                    itemsToUpdate.add(item)
                }
                if (!TextUtils.equals(item.imageUri, contact.photoUri)) {
                    item.imageUri = contact.photoUri
                    itemsToUpdate.add(item)
                }
                // A non-zero preferredAction means a remembered number. The stored address is
                // compared with each of the contact's numbers after the same formatting that
                // loadPhoneNumbersBlocking applies. If none matches, the favorite falls back to
                // 0/null, the same state updateFavoriteCallChoice sets when rememberChoice is
                // false.
                if (item.preferredAction != 0) {
                    val found = contact.allPhoneNumbers.any { phone ->
                        TextUtils.equals(item.preferredAddress, BriaGraph.phoneNumberUtils.getFormattedNumber(phone.number, false))
                    }
                    if (!found) {
                        item.preferredAction = 0
                        item.preferredAddress = null
                        itemsToUpdate.add(item)
                    }
                }
            }
        }
        // Both calls return false at once for an empty array, and their results are ignored, so a
        // pass with no changes writes nothing.
        updateFavorites(itemsToUpdate.toTypedArray())
        removeFavorites(itemsToRemove.toTypedArray())
    }

    /**
     * No backing field: every read of this property runs a new query with the owner that Settings
     * holds at that moment.
     */
    override val allFavoritesByCurrentOwner: MutableList<FavoriteDataItem>
        get() = mDatabase!!.dao.getAllFavoritesByOwnerAndEmptyOwner(settings.getOwner())

    /**
     * switchMap drops the previous owner's query stream whenever the owner changes, so emissions
     * always belong to the newest owner. LATEST keeps only the most recent owner if emissions
     * arrive faster than they are consumed.
     */
    @Suppress("ReactiveStreamsUnusedPublisher")
    override val allFavoritesByCurrentOwnerFlowable: Flowable<MutableList<FavoriteDataItem>>
        get() = rxSettingsOwner.behaviorObservable
            .toFlowable(BackpressureStrategy.LATEST)
            .switchMap { owner ->
                mDatabase!!.dao.getAllFavoritesByOwnerAndEmptyOwnerFlowable(owner)
            }

    override val fullFavorites: MutableList<FavoriteDataItem>
        get() = mDatabase!!.dao.getAll()

    override fun getFavoriteItemByCurrentOwner(contactID: Int): FavoriteDataItem? {
        return mDatabase!!.dao.getFavoriteItemByCurrentOwner(contactID, settings.getOwner())
    }

    /**
     * Room returns the new row id, so any non-negative id counts as success. With REPLACE, a row
     * with the same primary key is overwritten instead of failing.
     */
    override fun addFavorite(favorite: FavoriteDataItem): Boolean {
        return mDatabase!!.dao.insert(favorite) >= 0
    }

    /**
     * Success needs one id per item and no negative id; an empty list returns false without
     * touching the database.
     */
    override fun addFavorites(favorites: List<FavoriteDataItem>): Boolean {
        if (favorites.isEmpty()) return false

        val ids = mDatabase!!.dao.insert(favorites.toList())
        return ids.size == favorites.size && ids.all { it >= 0 }
    }

    /**
     * Room reports how many rows matched by primary key, so true means exactly this item's row was
     * written.
     */
    override fun updateFavorite(favorite: FavoriteDataItem): Boolean {
        return mDatabase!!.dao.update(favorite) == 1
    }

    override fun updateFavorites(favorites: Array<FavoriteDataItem>): Boolean {
        if (favorites.isEmpty()) return false
        // True only if every item matched a row. For example, 3 items with one already deleted
        // give 2 and return false.
        return mDatabase!!.dao.update(favorites.toList()) == favorites.size
    }

    override fun removeFavorite(favorite: FavoriteDataItem): Boolean {
        val result = mDatabase!!.dao.delete(favorite)
        return result == 1
    }

    override fun removeFavorite(id: Int): Boolean {
        val filteredItem = getFavoriteItemByCurrentOwner(id)
        filteredItem?.let { item -> return removeFavorite(item) }
        return false
    }

    override fun removeFavorites(favorites: Array<FavoriteDataItem>): Boolean {
        if (favorites.isEmpty()) return false
        return mDatabase!!.dao.delete(favorites.toList()) == favorites.size
    }

    /**
     * Deletes only the current owner's rows and the ownerless rows, leaving other owners'
     * favorites. It returns true whatever count is deleted.
     */
    override fun clearAllFavorites(): Boolean {
        mDatabase!!.dao.delete(allFavoritesByCurrentOwner)
        return true
    }

    override fun isContactFavoriteByCurrentOwner(contactID: Int): Boolean = getFavoriteItemByCurrentOwner(contactID) != null

    /**
     * The subscription is disposed first, so no resync starts against a database that is closing.
     */
    override fun destroy() {
        mContactsObserverDisposable.dispose()
        try {
            mDatabase!!.close()
        } catch (e: IOException) {
            Log.w(TAG, "", e)
        }
    }

    /**
     * Logs and then throws, so the operation that met the corrupted file fails instead of
     * continuing.
     */
    override fun onCorruption(database: SQLiteDatabase) {
        Log.e(TAG, "Data at $database is corrupted")
        throw IllegalStateException("Favorites data corruption error")
    }

    /**
     * A lookup error (onErrorComplete) and a missing contact both end in an empty list. Blank
     * numbers are skipped, so a contact with two numbers, one of them blank, gives one item
     * carrying the contact id, the combined label and the formatted number.
     */
    override fun loadPhoneNumbersBlocking(favorite: FavoriteDataItem): ArrayList<ArrayListItem> {
        return try {
            startContactsSearch()
                .byId(favorite.contactID.toString())
                .asMaybe()
                .onErrorComplete()
                .flatMapObservable { contact -> Observable.fromIterable(contact.allPhoneNumbers) }
                .filter { phone: PhoneNumber -> !TextUtils.isEmpty(phone.number) }
                .map { phone ->
                    val number = BriaGraph.phoneNumberUtils.getFormattedNumber(phone.number, false)
                    ArrayListItem(
                        favorite.contactID,
                        phone.getCombinedNumberLabel(context),
                        number)
                }
                .toList()
                .blockingGet() as ArrayList<ArrayListItem>
        } catch (e: Exception) {
            Log.e(TAG, "ContactsApi error", e)
            ArrayList()
        }
    }

    override fun updateFavoriteCallChoice(favorite: FavoriteDataItem, number: String?, rememberChoice: Boolean) {
        // Action 1 marks a remembered number; the number stored may be null. The updateFavorite
        // result is not checked.
        if (rememberChoice) {
            favorite.preferredAction = 1
            favorite.preferredAddress = number
        } else {
            favorite.preferredAction = 0
            favorite.preferredAddress = null
        }
        updateFavorite(favorite)
    }
}
