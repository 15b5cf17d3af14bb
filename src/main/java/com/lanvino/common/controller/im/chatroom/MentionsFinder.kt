package com.lanvino.common.controller.im.chatroom

/**
 * Finds "@name" mentions in room messages. A mention starts with '@' at the start of the text or
 * after a delimiter and runs to the next delimiter; a trailing '.' is not part of it.
 */
object MentionsFinder {
    private const val DELIMITERS = ",;:!?()[]{}<>\"'"

    @JvmStatic
    fun isMentionDelimiter(c: Char): Boolean = c.isWhitespace() || DELIMITERS.indexOf(c) >= 0

    @JvmStatic
    fun findMentions(text: String): List<Mention> {
        val mentions = mutableListOf<Mention>()
        var i = 0
        while (i < text.length) {
            if (text[i] == '@' && (i == 0 || isMentionDelimiter(text[i - 1]))) {
                val start = i + 1
                var end = start
                while (end < text.length && !isMentionDelimiter(text[end]) && text[end] != '@') {
                    end++
                }
                while (end > start && text[end - 1] == '.') {
                    end--
                }
                if (end > start) {
                    mentions.add(Mention(start, end - start, text.substring(start, end)))
                }
                i = maxOf(end, start)
            } else {
                i++
            }
        }
        return mentions
    }
}
