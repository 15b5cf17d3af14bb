package com.lanvino.common.ui.util

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView

/**
 * Paints every occurrence of a search query (ignoring case) in a text view's text with one colour.
 */
class SearchQueryColorizer(private val color: Int) {

    fun colorize(textView: TextView, query: String) {
        val text = textView.text?.toString() ?: return
        if (query.isEmpty()) {
            textView.text = text
            return
        }
        val spannable = SpannableString(text)
        var start = text.indexOf(query, ignoreCase = true)
        while (start >= 0) {
            spannable.setSpan(ForegroundColorSpan(color), start, start + query.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            start = text.indexOf(query, start + query.length, ignoreCase = true)
        }
        textView.text = spannable
    }
}
