/*
 * Boolean visibility property for views that maps true to VISIBLE and false to GONE.
 */
package com.lanvino.common.ui

import android.view.View
import com.lanvino.common.util.CrashInDebug

var View.isVisible: Boolean
    get() = when (visibility) {
        View.VISIBLE -> true
        View.INVISIBLE -> {
            CrashInDebug.with("ViewExtensions", "Invisible is not supported")
            false
        }
        View.GONE -> false
        else -> {
            CrashInDebug.with("ViewExtensions", "Value $visibility is not supported")
            true
        }
    }
    set(value) {
        visibility = if (value) View.VISIBLE else View.GONE
    }
