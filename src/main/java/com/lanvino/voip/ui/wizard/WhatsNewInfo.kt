package com.lanvino.voip.ui.wizard

import androidx.annotation.DrawableRes

/**
 * One page of What's New: a picture (0 for none), a title and a description.
 */
data class WhatsNewInfo(
    @DrawableRes val drawable: Int,
    val title: String,
    val description: String,
    val highlighted: Boolean
)
