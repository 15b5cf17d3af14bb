/*
 * Stores PttSessionType as its constant name and restores it with valueOf, which throws for names
 * that match no constant.
 */
package com.lanvino.common.controller.calllog.db.pttcalllogtable

import androidx.room.TypeConverter

class PttSessionTypeConverter {
    @TypeConverter
    fun fromSessionType(type: PttSessionType): String = type.name

    @TypeConverter
    fun toSessionType(name: String): PttSessionType = PttSessionType.valueOf(name)
}
