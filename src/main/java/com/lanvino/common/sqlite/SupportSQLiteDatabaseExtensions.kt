package com.lanvino.common.sqlite

import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The column names of a table, in table order; empty when the table does not exist.
 */
fun SupportSQLiteDatabase.getColumns(table: String): List<String> {
    val columns = mutableListOf<String>()
    // PRAGMA takes no bound arguments; the name is quoted as an identifier.
    query("PRAGMA table_info(`" + table.replace("`", "``") + "`)").use { cursor ->
        val nameIndex = cursor.getColumnIndex("name")
        while (cursor.moveToNext()) {
            columns.add(cursor.getString(nameIndex))
        }
    }
    return columns
}
