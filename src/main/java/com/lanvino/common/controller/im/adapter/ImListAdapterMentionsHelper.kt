/*
 * Turns chat room message text into a CharSequence whose mentions are styled and, for known
 * contacts or the local user, clickable. processMentions finds mentions with MentionsFinder, and
 * splitMessageToChunks cuts the text into unmarked and mention chunks in text order.
 * filterKnownMentionsAndExpandUsernamesToDisplayNames then classifies each mention chunk as a
 * well-known mention, another buddy, self, or plain text. processMentions appends the chunks to a
 * SpannableStringBuilder, styles mention ranges through MentionsSpanner and, for buddy and self
 * mentions, attaches a ClickableSpan that calls the caller's callback. Outside chat rooms, for
 * null or blank text, and when no mentions are found, the input is returned unchanged.
 */
package com.lanvino.common.controller.im.adapter

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View

import androidx.annotation.ColorInt

import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.adapter.ChunkedString.Chunk
import com.lanvino.common.controller.im.chatroom.Mention
import com.lanvino.common.controller.im.chatroom.MentionsFinder
import com.lanvino.common.controller.im.chatroom.MentionsSpanner
import com.lanvino.common.controller.im.chatroom.WellKnowMention

class ImListAdapterMentionsHelper(
    private val xmppBuddies: XmppBuddies
) {

    companion object {
        /**
         * Lists three span classes; of these, only ClickableSpan is set directly by this class.
         */
        val spanTypesUsed: List<Class<out Any>> = listOf(
            ForegroundColorSpan::class.java,
            ClickableSpan::class.java,
            StyleSpan::class.java
        )
    }


    /**
     * Builds chunks that cover the whole message in order. It walks the mentions sorted by start
     * and keeps a cursor at the end of the last mention consumed.
     */
    fun splitMessageToChunks(
        messageText: String,
        mentions: List<Mention>
    ): ChunkedString<Mention> {
        // Example: for "hi @bob and @ann" with mentions (start 3, length 4) and (start 12, length
        // 4), the fold yields "hi ", "@bob", " and " and "@ann". It ends with the cursor at 16,
        // the text length, so no tail chunk is added.
        val chunks = mentions.sortedBy { it.start }
            .fold(
                Triple(0, mutableListOf<Chunk<Mention>>(), messageText)
            ) { (currentStartIndex, acc, accText),
                mention ->

                if (currentStartIndex < mention.start) {
                    // A gap chunk is added only when text lies between the cursor and this
                    // mention, so adjacent mentions produce no empty chunks.
                    acc.add(Chunk(accText.substring(currentStartIndex, mention.start), null))
                }

                acc.add(
                    Chunk(
                        accText.substring(mention.start, mention.start + mention.length),
                        mention
                    )
                )

                val newStart = mention.start + mention.length

                Triple(newStart, acc, accText)
            }
            .let { (lastStartIndex, acc, messageText) ->
                if (lastStartIndex < messageText.length) {
                    // Text after the last mention becomes an unmarked tail. With no mentions the
                    // cursor stays at 0 and the whole message is one unmarked chunk, while an
                    // empty message yields no chunks.
                    acc.add(
                        Chunk(
                            messageText.substring(lastStartIndex, messageText.length),
                            null
                        )
                    )
                }
                acc
            }

        return ChunkedString(chunks)
    }

    fun filterKnownMentionsAndExpandUsernamesToDisplayNames(
        chunkedString: ChunkedString<Mention>
    ): List<PlainTextOrMentionChunk> {

        // Matches only when the chunk text exactly equals the mentionText of some WellKnowMention.
        fun MentionChunkIdentity(chunk: Chunk<Mention>): PlainTextOrMentionChunk? =
            if (WellKnowMention.values().any { it.mentionText == chunk.text }) PlainTextOrMentionChunk.HardcodedMention(chunk) else null

        // Takes the first buddy that findBuddiesByNamePattern returns for the chunk text; a null
        // result or an empty list gives null.
        val buddyByUsername: (
            Chunk<Mention>
        ) -> PlainTextOrMentionChunk? =
            { chunk ->
                val buddyToMention = chunk
                    .let { mention ->
                        xmppBuddies.findBuddiesByNamePattern(mention.text)?.firstOrNull()
                    }

                buddyToMention?.let { xmppBuddy ->
                    PlainTextOrMentionChunk.BuddyNotSelfMention(xmppBuddy, chunk)
                }
            }

        // Runs after the buddy lookup, so a self username that the name pattern lookup also
        // matches becomes BuddyNotSelfMention, not SelfMention.
        val selfByUsername: (
            Chunk<Mention>
        ) -> PlainTextOrMentionChunk? =
            { chunk ->
                val selfXmppBuddy = xmppBuddies.selfXmppBuddy

                if (chunk.text == selfXmppBuddy?.userId) {
                    PlainTextOrMentionChunk.SelfMention(selfXmppBuddy, chunk)
                } else {
                    null
                }
            }

        // Each mapper is wrapped in a lambda so it runs only if the earlier ones returned null.
        // The first non-null result wins, and PlainText is used for text outside mentions and when
        // all of them return null.
        return chunkedString
            .map { chunk ->
                if (chunk.mark == null) PlainTextOrMentionChunk.PlainText(chunk) else listOf(
                    { MentionChunkIdentity(chunk) },
                    { buddyByUsername(chunk) },
                    { selfByUsername(chunk) }
                )
                    .firstNotNullOfOrNull { mentionMapper -> mentionMapper() }
                    ?: PlainTextOrMentionChunk.PlainText(chunk)
            }
    }

    fun processMentions(
        messageText: String?,
        @ColorInt spanForeColor: Int,
        isChatRoom: Boolean,
        onBuddyClicked: (XmppBuddy) -> Unit,
        onSelfClicked: (XmppBuddy) -> Unit
    ): CharSequence? = when {

        // Text outside a chat room, null included, is returned untouched and is never searched for
        // mentions.
        !isChatRoom -> messageText

        messageText.isNullOrBlank() -> messageText

        else -> MentionsFinder
            .findMentions(messageText)
            .let { messageMentions ->
                when {
                    // Returns the original String, not a Spannable, so callers get spans only when
                    // at least one mention was found.
                    messageMentions.isEmpty() -> messageText

                    else -> {
                        val messageChunks = splitMessageToChunks(messageText, messageMentions)

                        val messageChunksFinalized =
                            filterKnownMentionsAndExpandUsernamesToDisplayNames(
                                messageChunks
                            )

                        val sb = SpannableStringBuilder()

                        messageChunksFinalized.forEach { chunk ->
                            val start = sb.length
                            // start and end are read around the append so that every span covers
                            // exactly this chunk's text in the rebuilt string, whatever its
                            // length.
                            sb.append(chunk.text)
                            val end = sb.length

                            when (chunk) {
                                is PlainTextOrMentionChunk.HardcodedMention -> {
                                    // Well-known mentions get only the MentionsSpanner spans and
                                    // no click action.
                                    MentionsSpanner.setSpans(
                                        sb, spanForeColor, start, end, chunk.text
                                    )
                                }
                                is PlainTextOrMentionChunk.BuddyNotSelfMention -> {
                                    // The style spans are computed from the chunk's originalText,
                                    // while their range covers the text that was appended.
                                    MentionsSpanner.setSpans(
                                        sb, spanForeColor, start, end, chunk.originalText
                                    )
                                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps the clickable range from
                                    // growing if text is later inserted at its edges.
                                    sb.setSpan(
                                        object : ClickableSpan() {
                                            override fun onClick(widget: View) {
                                                onBuddyClicked(chunk.xmppBuddy)
                                            }
                                        },
                                        start, end,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                }
                                is PlainTextOrMentionChunk.SelfMention -> {
                                    MentionsSpanner.setSpans(
                                        sb, spanForeColor, start, end, chunk.originalText
                                    )
                                    // Same as the buddy case, but the click goes to onSelfClicked.
                                    sb.setSpan(
                                        object : ClickableSpan() {
                                            override fun onClick(widget: View) {
                                                onSelfClicked(chunk.xmppBuddy)
                                            }
                                        },
                                        start, end,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                }
                                is PlainTextOrMentionChunk.PlainText -> {
                                    // plain text gets no spans
                                }
                            }
                        }

                        sb
                    }
                }
            }
    }

}
