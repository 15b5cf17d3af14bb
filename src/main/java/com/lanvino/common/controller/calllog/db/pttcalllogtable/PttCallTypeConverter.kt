/*
 * Stores PttCallType as its constant name and restores it with valueOf, which throws for an
 * unknown name.
 */
package com.lanvino.common.controller.calllog.db.pttcalllogtable

import androidx.room.TypeConverter

 class PttCallTypeConverter {
     @TypeConverter
     fun fromCallType(type: PttCallType): String = type.name

     @TypeConverter
     fun toSessionType(name: String): PttCallType = PttCallType.valueOf(name)
 }
