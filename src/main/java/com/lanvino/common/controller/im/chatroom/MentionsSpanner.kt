/*
 * Styles a mention range bold in one color and tags it with a MentionInfo span holding the range
 * length, wire text and both style spans.
 */
package com.lanvino.common.controller.im.chatroom

import android.graphics.Typeface
import android.text.Spannable
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

import androidx.annotation.ColorInt

object MentionsSpanner {
    fun setSpans(spannable: Spannable, @ColorInt spanForeColor: Int, mentionStart: Int, mentionEnd: Int, wireText: String) {
        val colorSpan = ForegroundColorSpan(spanForeColor)
        spannable.setSpan(colorSpan, mentionStart, mentionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val boldSpan = StyleSpan(Typeface.BOLD)
        spannable.setSpan(boldSpan, mentionStart, mentionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Length is taken from the range when the span is set, so start 4 and end 9 give 5.
        spannable.setSpan(MentionInfo(mentionEnd - mentionStart, wireText, listOf(colorSpan, boldSpan)), mentionStart, mentionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * otherSpans holds the exact color and bold span objects set with this mention.
     */
    data class MentionInfo(val length: Int, val wireText: String, val otherSpans: List<Any>)
}
