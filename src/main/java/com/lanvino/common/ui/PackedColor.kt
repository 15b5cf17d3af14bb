/*
 * Holds one resolved color int, compared by value as a data class.
 */
package com.lanvino.common.ui

import androidx.annotation.ColorInt

data class PackedColor(
    @ColorInt
    val value : Int
)
