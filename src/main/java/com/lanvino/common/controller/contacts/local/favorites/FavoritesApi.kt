/*
 * Declares the favorites contract: synchronous and streamed reads for the current owner, a full
 * read across all owners, add, update and remove calls for one item or a batch that report success
 * as a Boolean, a blocking phone-number lookup for a favorite, and storage of a remembered call
 * choice. destroy ends the instance's background work and storage.
 */
package com.lanvino.common.controller.contacts.local.favorites

import com.lanvino.common.uiframework.lists.array.ArrayListItem
import io.reactivex.Flowable

interface FavoritesApi {
    val allFavoritesByCurrentOwner: MutableList<FavoriteDataItem>
    val allFavoritesByCurrentOwnerFlowable: Flowable<MutableList<FavoriteDataItem>>
    val fullFavorites: MutableList<FavoriteDataItem>

    fun getFavoriteItemByCurrentOwner(contactID: Int): FavoriteDataItem?
    fun addFavorite(favorite: FavoriteDataItem): Boolean
    fun addFavorites(favorites: List<FavoriteDataItem>): Boolean
    fun updateFavorite(favorite: FavoriteDataItem): Boolean
    fun updateFavorites(favorites: Array<FavoriteDataItem>): Boolean
    fun removeFavorite(favorite: FavoriteDataItem): Boolean
    /**
     * The Int is a contact id, not the table's row id; the implementation finds the current
     * owner's favorite for that contact and deletes it.
     */
    fun removeFavorite(id: Int): Boolean
    fun removeFavorites(favorites: Array<FavoriteDataItem>): Boolean
    fun clearAllFavorites(): Boolean
    fun isContactFavoriteByCurrentOwner(contactID: Int): Boolean
    fun destroy()
    fun loadPhoneNumbersBlocking(favorite: FavoriteDataItem): ArrayList<ArrayListItem>
    fun updateFavoriteCallChoice(favorite: FavoriteDataItem, number: String?, rememberChoice: Boolean)
}
