package com.lanvino.common.util

/**
 * Shows typed smileys as emoji: ":)" becomes 🙂. A smiley is replaced only when it stands alone,
 * between spaces or at the ends of the text, so addresses and URLs are left alone.
 */
object EmoticonUtils {
    private val EMOTICONS = linkedMapOf(
            ":-)" to "\uD83D\uDE42", ":)" to "\uD83D\uDE42",
            ":-(" to "\uD83D\uDE41", ":(" to "\uD83D\uDE41",
            ":-D" to "\uD83D\uDE00", ":D" to "\uD83D\uDE00",
            ";-)" to "\uD83D\uDE09", ";)" to "\uD83D\uDE09",
            ":-P" to "\uD83D\uDE1B", ":P" to "\uD83D\uDE1B",
            ":-O" to "\uD83D\uDE2E", ":O" to "\uD83D\uDE2E",
            "<3" to "\u2764\uFE0F")

    @JvmStatic
    fun injectEmoticons(text: String?): String {
        if (text.isNullOrEmpty()) return text ?: ""
        return text.split(' ').joinToString(" ") { word -> EMOTICONS[word] ?: word }
    }
}
