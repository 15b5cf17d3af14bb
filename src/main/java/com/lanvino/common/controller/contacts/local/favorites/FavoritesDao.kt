/*
 * Room data access for the favorites_room table. The owner-scoped queries return rows for the
 * given owner plus rows with an empty owner, once as a list and once as a Flowable. Room re-emits
 * the Flowable when the table changes. Inserts and updates replace a conflicting row. Deletes
 * match rows by primary key and return how many rows went away.
 */
package com.lanvino.common.controller.contacts.local.favorites

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import io.reactivex.Flowable

@Dao
interface FavoritesDao {
    @Query("""
        SELECT * 
        FROM favorites_room 
        ORDER BY name""")
    fun getAll(): MutableList<FavoriteDataItem>

    /**
     * IS behaves like = here but also matches when both sides are NULL.
     */
    @Query("""
        SELECT * FROM 
        favorites_room 
        WHERE contactID IS :contactID""")
    fun getById(contactID: Int): FavoriteDataItem?

    @Query("""
        SELECT * FROM 
        favorites_room 
        WHERE contactID IS :contactID 
        AND (owner IS :owner OR owner = '')""")
    fun getFavoriteItemByCurrentOwner(contactID: Int, owner: String): FavoriteDataItem?

    @Query("""
        SELECT * FROM 
        favorites_room 
        WHERE owner = '' OR owner IS :owner""")
    fun getAllFavoritesByOwnerAndEmptyOwner(owner: String): MutableList<FavoriteDataItem>

    @Query("""
        SELECT * FROM 
        favorites_room 
        WHERE owner = '' OR owner IS :owner""")
    fun getAllFavoritesByOwnerAndEmptyOwnerFlowable(owner: String): Flowable<MutableList<FavoriteDataItem>>

    /**
     * The return value is the inserted row id; an existing row with the same primary key is
     * replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: FavoriteDataItem): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(items: List<FavoriteDataItem>): List<Long>

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(item: FavoriteDataItem): Int

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(item: List<FavoriteDataItem>): Int

    /**
     * Deletes by the entity's primary key and returns the number of rows removed, 0 when none
     * matched.
     */
    @Delete
    fun delete(item: FavoriteDataItem): Int

    @Delete
    fun delete(item: List<FavoriteDataItem>): Int
}
