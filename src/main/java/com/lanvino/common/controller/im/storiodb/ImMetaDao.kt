/*
 * Reads and writes rows of the im_meta table that ImDatabase's first migration creates.
 */
package com.lanvino.common.controller.im.storiodb

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lanvino.common.controller.im.storiodb.entities.ImMetaData

@Dao
interface ImMetaDao {
    @Query(
        """
        SELECT * 
        FROM im_meta 
        WHERE Name = :name AND Value = :value
        """
    )
    /**
     * Returns null unless a row matches both name and value.
     */
    fun getMetaData(name: String, value: String): ImMetaData?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: ImMetaData): Long
}
