package com.lanvino.common.util

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View
import android.widget.TextView

import com.lanvino.common.javashims.JavaFunction2
import com.lanvino.common.uireusable.datatypes.MessageListItemData

/**
 * Makes web addresses, e-mail addresses and phone numbers in message text clickable, without
 * disturbing the spans already on the text (mentions).
 */
object LinkifyUtils {

    /** Links are made in plain text messages, not in transfers, notices or dividers. */
    @JvmStatic
    fun isLinksSupportedFor(context: Context, messageType: Int): Boolean =
            messageType == MessageListItemData.MESSAGE_TYPE_INCOMING || messageType == MessageListItemData.MESSAGE_TYPE_OUTGOING

    /**
     * Adds a click span over each link; a click goes to onClick with the link text. Spans of the
     * kept types that overlap a link win: no link is put over them.
     */
    @JvmStatic
    fun addLinks(textView: TextView, keptSpanTypes: List<Class<out Any>>, onClick: JavaFunction2<View, String, Boolean>) {
        val text = textView.text ?: return
        val spannable = text as? Spannable ?: SpannableString(text)
        var added = false
        for (pattern in listOf(Patterns.WEB_URL, Patterns.EMAIL_ADDRESS, Patterns.PHONE)) {
            val matcher = pattern.matcher(spannable)
            while (matcher.find()) {
                val start = matcher.start()
                val end = matcher.end()
                val overlapping = keptSpanTypes.any { spannable.getSpans(start, end, it).isNotEmpty() } ||
                        spannable.getSpans(start, end, ClickableSpan::class.java).isNotEmpty()
                if (overlapping) continue
                val link = spannable.subSequence(start, end).toString()
                spannable.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        onClick.apply(widget, link)
                    }
                }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                added = true
            }
        }
        if (added) {
            textView.text = spannable
            textView.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /** A web address without a scheme gets "http://": "example.com" gives "http://example.com". */
    @JvmStatic
    fun transformUrl(url: String): String =
            if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://").containsMatchIn(url)) url else "http://$url"
}
