/*
 * Tint helpers for drawables that take either a color resource id or a resolved color int.
 */
package com.lanvino.common.ui

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

fun Drawable.tintWithColorRes(context: Context, @ColorRes id: Int): Drawable = tintWithColorProper(ContextCompat.getColor(context, id))

fun Drawable.tintWithColorProper(@ColorInt color: Int): Drawable {
    // Mutating first keeps the tint from spreading to other drawables that share this one's loaded
    // state.
    mutate()

    setTint(color)

    return this
}
