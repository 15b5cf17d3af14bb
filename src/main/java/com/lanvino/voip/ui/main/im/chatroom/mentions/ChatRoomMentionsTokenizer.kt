package com.lanvino.voip.ui.main.im.chatroom.mentions

import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.widget.MultiAutoCompleteTextView

import com.lanvino.common.controller.im.chatroom.MentionsFinder

/**
 * Splits the composed text of a room message at mentions: a token is what follows an '@' that
 * starts the text or follows a delimiter, so only "@na" asks for suggestions, never plain words
 * or mail addresses. The '@' stays in the text and the chosen name is put after it, followed by a
 * space, which lets ConvScreen turn it into a mention.
 */
class ChatRoomMentionsTokenizer : MultiAutoCompleteTextView.Tokenizer {

    override fun findTokenStart(text: CharSequence, cursor: Int): Int {
        var i = cursor
        while (i > 0 && text[i - 1] != '@' && !MentionsFinder.isMentionDelimiter(text[i - 1])) {
            i--
        }
        if (i > 0 && text[i - 1] == '@' && (i == 1 || MentionsFinder.isMentionDelimiter(text[i - 2]))) {
            return i
        }
        // No mention under the cursor: an empty token, which asks for nothing.
        return cursor
    }

    override fun findTokenEnd(text: CharSequence, cursor: Int): Int {
        var i = cursor
        while (i < text.length && !MentionsFinder.isMentionDelimiter(text[i])) {
            i++
        }
        return i
    }

    override fun terminateToken(text: CharSequence): CharSequence {
        if (text.isNotEmpty() && text[text.length - 1] == ' ') {
            return text
        }
        if (text is Spanned) {
            val terminated = SpannableString("$text ")
            TextUtils.copySpansFrom(text, 0, text.length, Any::class.java, terminated, 0)
            return terminated
        }
        return "$text "
    }
}
