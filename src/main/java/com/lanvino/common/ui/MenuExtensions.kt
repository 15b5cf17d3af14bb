/*
 * Sets a menu item's click handler to run the lambda and always consume the click.
 */
package com.lanvino.common.ui

import android.view.MenuItem

fun MenuItem.onClick(onClick: () -> Unit) {
    setOnMenuItemClickListener {
        onClick()
        true
    }
}
