/*
 * Settings-stored pair of start and end address strings, each typed as STR. It compares and hashes
 * by both fields.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.settings.core.types.SettingTypeId
import kotlin.jvm.JvmField

class PttUnicastIpRange {
    @SettingTypeId("STR")
    @JvmField
    var start: String = ""
    @SettingTypeId("STR")
    @JvmField
    var end: String = ""

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PttUnicastIpRange

        if (start != other.start) return false
        if (end != other.end) return false

        return true
    }

    override fun hashCode(): Int {
        var result = start.hashCode()
        result = 31 * result + end.hashCode()
        return result
    }
}
