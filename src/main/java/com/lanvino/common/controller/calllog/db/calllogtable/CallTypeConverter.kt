package com.lanvino.common.controller.calllog.db.calllogtable

import androidx.room.TypeConverter

/**
 * Converts the enumeration [CallType] to and from its name when Room
 * entities are read from or written to SQLite.
 */
class CallTypeConverter {

    /**
     * Stored by name, so renaming a constant breaks reading existing rows.
     */
    @TypeConverter
    fun fromCallType(callType: CallType): String {
        return callType.name
    }

    @TypeConverter
    fun toCallType(name: String): CallType {
        // Throws for a name no constant has.
        return CallType.valueOf(name)
    }
}
