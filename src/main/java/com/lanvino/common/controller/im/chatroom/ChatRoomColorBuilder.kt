package com.lanvino.common.controller.im.chatroom

import android.graphics.Color

/**
 * Gives each room or group a steady colour of its own, picked from its name.
 */
object ChatRoomColorBuilder {
    private val PALETTE = intArrayOf(
            Color.rgb(0xE5, 0x39, 0x35), Color.rgb(0xD8, 0x1B, 0x60), Color.rgb(0x8E, 0x24, 0xAA),
            Color.rgb(0x5E, 0x35, 0xB1), Color.rgb(0x39, 0x49, 0xAB), Color.rgb(0x1E, 0x88, 0xE5),
            Color.rgb(0x00, 0x89, 0x7B), Color.rgb(0x43, 0xA0, 0x47), Color.rgb(0x6D, 0x4C, 0x41),
            Color.rgb(0xF4, 0x51, 0x1E), Color.rgb(0x54, 0x6E, 0x7A), Color.rgb(0x00, 0x83, 0x8F))

    /** The same text always gives the same colour; case is ignored. */
    @JvmStatic
    fun getColorFromString(text: String): Int {
        val hash = text.lowercase().hashCode()
        return PALETTE[Math.floorMod(hash, PALETTE.size)]
    }
}
