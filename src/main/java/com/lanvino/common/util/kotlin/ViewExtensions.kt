/*
 * Reads and sets INVISIBLE visibility, which hides a View but keeps its layout space.
 */
package com.lanvino.common.util.kotlin

import android.view.View

val View.isInvisible get() = visibility == View.INVISIBLE
fun View.setInvisible() { visibility = View.INVISIBLE }
