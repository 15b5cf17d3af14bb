package com.lanvino.common.util.im

/**
 * Cuts message text to the sizes the SDK and the networks accept, never splitting a surrogate
 * pair.
 */
object SdkStringCutter {

    /** At most maxSize characters; a cut that would split a surrogate pair keeps one less. */
    @JvmStatic
    fun truncate(text: String, maxSize: Int): String {
        if (text.length <= maxSize) return text
        var end = maxSize
        if (end > 0 && Character.isHighSurrogate(text[end - 1])) end--
        return text.substring(0, end)
    }

    /**
     * Splits text into pieces of at most maxSize characters, in order; "" gives no pieces.
     */
    @JvmStatic
    fun splitWithMaxSize(text: String, maxSize: Int): List<String> {
        val parts = ArrayList<String>()
        var rest = text
        while (rest.isNotEmpty()) {
            val part = truncate(rest, maxSize).ifEmpty { rest.substring(0, 1) }
            parts.add(part)
            rest = rest.substring(part.length)
        }
        return parts
    }
}
