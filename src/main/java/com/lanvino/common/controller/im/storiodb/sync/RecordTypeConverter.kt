/*
 * Stores RecordType as its constant name; valueOf throws when a stored name matches no constant.
 */
package com.lanvino.common.controller.im.storiodb.sync

import androidx.room.TypeConverter

class RecordTypeConverter {
    @TypeConverter
    fun fromActionType(type: RecordType): String {
        return type.name
    }

    @TypeConverter
    fun toActionType(name: String): RecordType {
        return RecordType.valueOf(name)
    }
}
