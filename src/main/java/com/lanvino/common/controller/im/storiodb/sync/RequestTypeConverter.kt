/*
 * Stores RequestType as its constant name; valueOf throws when a stored name matches no constant.
 */
package com.lanvino.common.controller.im.storiodb.sync

import androidx.room.TypeConverter

class RequestTypeConverter {
    @TypeConverter
    fun fromActionType(type: RequestType): String {
        return type.name
    }

    @TypeConverter
    fun toActionType(name: String): RequestType {
        return RequestType.valueOf(name)
    }
}
