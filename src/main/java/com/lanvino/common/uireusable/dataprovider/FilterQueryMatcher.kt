/*
 * Checks, ignoring case, that each whitespace-separated query word is a prefix of some word in the
 * given strings; tokenize lowercases, splits on whitespace runs and drops empty pieces.
 */
package com.lanvino.common.uireusable.dataprovider

class FilterQueryMatcher(query: String?) {
    val queryTokens: List<String> = tokenize(query ?: "")

    fun isMatch(vararg stringsToMatch: String): Boolean {
        val tokens = ArrayList<String>()
        stringsToMatch.forEach { string ->
            tokens.addAll(tokenize(string))
        }

        // Query "jo sm" matches "John Smith" but not "Smithjo", and an empty query matches
        // anything.
        if (queryTokens.any { queryToken ->  !tokens.any { it.startsWith(queryToken) } }) {
            return false
        } else {
            return true
        }
    }

    companion object {
        fun tokenize(string: String?): List<String> {
            return string?.toLowerCase()?.split(Regex("\\s+"))?.filter {
                it.isNotEmpty()
            } ?: emptyList()
        }
    }
}
