/*
 * Presents the favorites tab: it turns stored favorites into a sorted, sectioned list and handles
 * calling, removing and restoring favorites. The `data` chain combines favorites, SIP buddies and
 * the name formatter, resolves each favorite to a contact and pushes the result into
 * `listDataProcessor`. `listData`, `listDataFlowable` and the visibility flags read that
 * processor, so they only see new lists while something subscribes to `data`. Permission-based
 * flags re-read READ_CONTACTS only when `permissionsMayHaveChanged` is called. Results for the UI
 * leave through presenter events typed by `Events`.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.os.Bundle
import android.text.TextUtils
import androidx.annotation.DrawableRes
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers

class FavoriteTabPresenter : AbstractPresenter() {

    private val favoritesApi get() = BriaGraph.favoritesApi
    private val phoneCtrl get() = BriaGraph.phoneCtrl
    private val sipBuddies get() = BriaGraph.sipBuddies
    private val permissionChecker get() = BriaGraph.permissionChecker
    private val contactNameFormatter get() = BriaGraph.getContactNameFormatter()
    private val startContactsSearch get() = BriaGraph::startContactsSearch
    /**
     * Seeded with a signal so `readContactsFlowable` emits at once on subscribe. Each later signal
     * triggers a fresh permission check.
     */
    private val permissionProcessor = BehaviorProcessor.createDefault(GenericSignal)
    /**
     * Starts as an empty list, so the visibility flags and `listData` have a value before `data`
     * first emits.
     */
    private var listDataProcessor = BehaviorProcessor.createDefault(ListData(emptyList(), Sections(listOf())))


    /**
     * Loads numbers blocking on the caller's thread. With no numbers it shows a toast and opens no
     * dialog. Otherwise it passes the favorite and its numbers under the companion keys.
     */
    fun handleFavoriteOptionDialog(favorite: FavoriteDataItem) {
        val favoriteNumberList = favoritesApi.loadPhoneNumbersBlocking(favorite)
        if (favoriteNumberList.isEmpty()) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tFavoriteNoNumbers))
            return
        }
        val bundle = Bundle(2).apply {
            putParcelable(KEY_FAVORITE_ITEM, favorite)
            putParcelableArrayList(KEY_FAVORITE_NUMBERS, favoriteNumberList)
        }
        firePresenterEvent(Events.FAVORITE_CALL_OPTION_DIALOG, bundle)
    }

    fun directlyCallFavorite(favorite: FavoriteDataItem) {
        val favoriteNumberList = favoritesApi.loadPhoneNumbersBlocking(favorite)
        if (favoriteNumberList.isEmpty()) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tFavoriteNoNumbers))
            return
        }
        // A non-empty preferred address wins. Otherwise the first loaded number's `secondaryText`
        // is dialed, and `!!` throws if that is null.
        val number = if (TextUtils.isEmpty(favorite.preferredAddress)) favoriteNumberList[0].secondaryText!! else favorite.preferredAddress!!
        directlyCallFavorite(favorite, number)
    }

    /**
     * True only with no preferred address and at least two numbers. For example, two numbers and
     * an empty preferred address give true, while one number gives false.
     */
    fun shouldShowOptionCall(favorite: FavoriteDataItem): Boolean {
        val favoriteNumberList = favoritesApi.loadPhoneNumbersBlocking(favorite)
        return TextUtils.isEmpty(favorite.preferredAddress) && favoriteNumberList.size > 1
    }

    fun updateFavoriteCallChoice(
        favorite: FavoriteDataItem,
        number: String?,
        rememberChoice: Boolean
    ) {
        favoritesApi.updateFavoriteCallChoice(favorite, number, rememberChoice)
    }

    /**
     * The click is reported before dialing. If `call` returns false, the toast shows `lastError`'s
     * description.
     */
    fun directlyCallFavorite(favorite: FavoriteDataItem, number: String) {
        BIAnalytics.get().reportUIClick("dial-from-Favorites-listing")
        if (!phoneCtrl.call(
                number,
                null,
                favorite.name,
                CallData.ECallType.Generic
            )
        ) {
            firePresenterEvent(
                Events.SHOW_TOAST,
                phoneCtrl.lastError.description
            )
        }
    }

    /**
     * The event carries the item before it is removed, so the UI can offer undo, which calls
     * `undoFavoriteRemove` to add it back.
     */
    fun deleteActiveItemFromFavorite(favoriteDataItem: FavoriteDataItem) {
        firePresenterEvent(Events.SHOW_UNDO_ACTION_FOR_REMOVE, favoriteDataItem)
        favoritesApi.removeFavorite(favoriteDataItem)
    }

    fun undoFavoriteRemove(favorite: FavoriteDataItem) {
        favoritesApi.addFavorite(favorite)
    }

    fun clearAllFavorites(): Boolean {
        return favoritesApi.clearAllFavorites()
    }

    /**
     * Returns at once because the processor always holds a value, which may be the initial empty
     * list.
     */
    val listData get() = listDataProcessor.blockingFirst()

    /**
     * Each read builds a new chain. Favorites whose synchronous contact lookup returns null are
     * dropped. Presence comes from the first buddy with a matching `contactId`. Sections are built
     * from display names in sorted order.
     */
    val data: Flowable<ListData>
        get() = Flowables.combineLatest(
            favoritesApi.allFavoritesByCurrentOwnerFlowable,
            sipBuddies.buddiesFlowable,
            contactNameFormatter.toFlowable(BackpressureStrategy.LATEST))
            .onBackpressureLatest()
            .observeOn(Schedulers.computation())
            .map { (favorites, sipBuddies, nameFormatter) ->
                favorites
                    .mapNotNull { favorite -> startContactsSearch().byId(favorite.contactID.toString()).synchronous()?.let { favorite to it } }
                    .sortedWith(ContactNameComparator(nameFormatter))
                    .map { (favorite, contact) ->
                        Item(
                            favoriteId = contact.id,
                            avatarUri = contact.photoUri,
                            presenceIcon = sipBuddies.firstOrNull { it.contactId == contact.id }?.presence?.status?.iconResourceId,
                            nameForDisplay = nameFormatter.formatNameForDisplayAndSignifySortOrder(contact),
                            presenceText = sipBuddies.firstOrNull { it.contactId == contact.id }?.presence?.getPresenceNote(context)
                        ).apply { this.favorite = favorite }
                    }
                    .let { items -> ListData(items, Sections(items.map { it.nameForDisplay.toString() })) }
            }
            .doOnNext { data -> listDataProcessor.onNext(data) }

    /**
     * `hide()` stops callers from pushing values into the processor.
     */
    val listDataFlowable: Flowable<ListData>
        get() = listDataProcessor.hide()

    val recyclerVisible: Flowable<Boolean>
        get() = Flowables.combineLatest(listDataFlowable, readContactsFlowable)
            .observeOn(Schedulers.computation())
            .map { (listData, canReadContacts) -> canReadContacts && listData.items.isNotEmpty() }

    /**
     * The indexer appears only above ten items, so 10 gives false and 11 gives true. The
     * permission is not checked here.
     */
    val alphabetIndexerVisible: Flowable<Boolean>
        get() = listDataProcessor.map { listData -> listData.items.size > 10 }

    val noDataTextVisible: Flowable<Boolean>
        get() = Flowables.combineLatest(listDataProcessor, readContactsFlowable)
            .observeOn(Schedulers.computation())
            .map { (listData, canReadContacts) -> canReadContacts && listData.items.isEmpty() }

    val missingPermissionContainerVisible: Flowable<Boolean>
        get() = readContactsFlowable.map { !it }

    fun permissionsMayHaveChanged() {
        permissionProcessor.onNext(GenericSignal)
    }

    /**
     * The check runs once per permission signal. Granting or revoking elsewhere is not seen until
     * the next signal.
     */
    private val readContactsFlowable: Flowable<Boolean>
        get() = permissionProcessor.map { permissionChecker.isPermissionGranted(Manifest.permission.READ_CONTACTS) }

    class ListData(
        var items: List<Item>,
        val sections: Sections,
    )

    data class Item(
        val favoriteId: String,
        val avatarUri: String?,
        @DrawableRes val presenceIcon: Int?,
        val nameForDisplay: CharSequence,
        val presenceText: String?
    ) {
        /**
         * Set through `apply` when `data` builds the item. Reading it before that throws.
         */
        lateinit var favorite: FavoriteDataItem
    }

    enum class Events : IPresenterEventTypeEnum { SHOW_TOAST, FAVORITE_CALL_OPTION_DIALOG, SHOW_UNDO_ACTION_FOR_REMOVE }

    companion object {
        private val TAG = FavoriteTabPresenter::class.java.simpleName
        const val KEY_FAVORITE_ITEM = "KEY_FAVORITE_ITEM"
        const val KEY_FAVORITE_NUMBERS = "KEY_FAVORITE_NUMBERS"
    }
}
