/*
 * Abstraction that supplies the SQLite open-helper factory used for database setup.
 */
package com.lanvino.common.mdm

import androidx.sqlite.db.SupportSQLiteOpenHelper

interface DBFactory {
    fun getSQLiteOpenHelperFactory(): SupportSQLiteOpenHelper.Factory
}
