package com.lanvino.common.ui.util

import android.widget.EditText

object EditTextUtils {

    /**
     * Gives the field the focus without moving its cursor or selection, which focusing can reset.
     */
    @JvmStatic
    fun requestFocusAndPreserveSelection(editText: EditText) {
        val length = editText.text?.length ?: 0
        val start = editText.selectionStart.coerceIn(0, length)
        val end = editText.selectionEnd.coerceIn(0, length)
        editText.requestFocus()
        editText.setSelection(start, end)
    }
}
