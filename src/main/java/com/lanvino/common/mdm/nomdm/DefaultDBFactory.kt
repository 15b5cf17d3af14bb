/*
 * Default implementation that returns the framework SQLite open-helper factory, creating a new
 * instance on each call.
 */
package com.lanvino.common.mdm.nomdm

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.lanvino.common.mdm.DBFactory

class DefaultDBFactory : DBFactory {
    override fun getSQLiteOpenHelperFactory(): SupportSQLiteOpenHelper.Factory = FrameworkSQLiteOpenHelperFactory()
}
