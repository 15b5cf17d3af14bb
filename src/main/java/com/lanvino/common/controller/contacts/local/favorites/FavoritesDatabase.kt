/*
 * Defines the Room database that holds favorites, at schema version 2. create opens it with an
 * open-helper factory from Factories and allows queries on the main thread. It also registers the
 * single migration from version 1. That migration copies rows from the legacy Favorites table into
 * the new favorites_room table and then drops the old table.
 */
package com.lanvino.common.controller.contacts.local.favorites

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.lanvino.common.mdm.Factories
import com.lanvino.common.util.Log

@Database(entities = [(FavoriteDataItem::class)], version = 2, exportSchema = true)
abstract class FavoritesDatabase : RoomDatabase() {

    companion object {
        private const val TAG = "FavoritesDatabase"

        fun create(context: Context): FavoritesDatabase {
            val dbBuilder = Room.databaseBuilder(context, FavoritesDatabase::class.java, "favorites.db")
            return dbBuilder
                .openHelperFactory(Factories.getDBFactory().getSQLiteOpenHelperFactory())
                .allowMainThreadQueries()
                .addMigrations(MIGRATION_1_2)
                .build()
        }

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.d(TAG, "Creating favorites_room table..")
                database.execSQL("""
CREATE TABLE favorites_room (
_id INTEGER PRIMARY KEY UNIQUE NOT NULL, 
contactID INTEGER NOT NULL,
owner TEXT NOT NULL, 
name TEXT NOT NULL, 
preferred_address TEXT,
preferred_action INTEGER default '0' NOT NULL, 
image_uri TEXT)
""")

                Log.d(TAG, "Moving data..")
                // The old table's _id becomes contactID, and every moved row gets owner '', so
                // migrated favorites show up for any owner through the empty-owner filter. New _id
                // values are assigned by SQLite.
                database.execSQL("""
INSERT INTO favorites_room (contactID, owner, name, preferred_address, preferred_action, image_uri)
SELECT                      _id,       '',    name, preferred_address, preferred_action, image_uri FROM Favorites """)

                Log.d(TAG, "Cleaning up..")
                // The old table is dropped only after its rows are copied, within the same
                // migration.
                database.execSQL("DROP TABLE Favorites")
            }
        }
    }

    abstract val dao: FavoritesDao
}
