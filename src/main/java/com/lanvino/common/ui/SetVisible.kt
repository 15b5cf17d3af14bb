package com.lanvino.common.ui

import android.view.View

/**
 * Shows the view (VISIBLE) or removes it from the layout (GONE).
 */
fun View.setVisible(visible: Boolean) {
    isVisible = visible
}
