package com.lanvino.common.controller.im.chatroom

import org.junit.Assert.assertEquals
import org.junit.Test

/** Where a mention in a room message starts and ends. */
class MentionsFinderTest {
    @Test
    fun mentionsStartAfterADelimiterAndEndBeforeTheNextOrATrailingDot() {
        assertEquals(listOf(Mention(1, 5, "alice"), Mention(13, 3, "bob"), Mention(23, 4, "carl")),
                MentionsFinder.findMentions("@alice, (hi @bob) and @carl."))
        // Not a mention: an address inside a word, a lone '@', a run of dots.
        assertEquals(emptyList<Mention>(), MentionsFinder.findMentions("mail bob@example.com or @ or @..."))
        // A second '@' ends the first mention; the dot inside a name stays.
        assertEquals(listOf("a.b"), MentionsFinder.findMentions("@a.b@c").map { it.text })
    }
}
