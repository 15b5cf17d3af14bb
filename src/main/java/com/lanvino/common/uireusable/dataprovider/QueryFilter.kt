/*
 * Finds query tokens in text, ignoring case, where each token must begin at the start of the text
 * or right after a whitespace character, though it may end mid-word. isMatch only reports whether
 * every token has such an occurrence. colorizeMatches also paints the first such occurrence of
 * each token in the highlight color. Tokens come from getQueryTokens, which reuses
 * FilterQueryMatcher's tokenizer, so they are lowercase and free of whitespace.
 */
package com.lanvino.common.uireusable.dataprovider

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import com.lanvino.common.ui.PackedColor

class QueryFilter(private val highlightColor: PackedColor) {

    class QueryTokens(val tokens: List<String>)

    /**
     * Returns updated text or, if nothing was changed, original text
     */
    fun colorizeMatches(text: CharSequence?, queryTokens: QueryTokens): CharSequence? {
        var spannable = text
        if (text == null) {
            return spannable
        }
        /**
         * Wrapping happens only on the first match, so text without matches comes back as the same
         * object, and text that is already Spannable gets the spans added to the caller's own
         * object.
         */
        findTokens(text, queryTokens, { index, length ->
            if (spannable!! !is Spannable) {
                spannable = SpannableString.valueOf(spannable)
            }

            (spannable as Spannable).setSpan(
                ForegroundColorSpan(highlightColor.value),
                index, index + length,
                0
            )
        })
        return spannable
    }

    /**
     * Does CharSequence somehow match string?
     */
    fun isMatch(text: CharSequence?, queryTokens: QueryTokens): Boolean {
        return findTokens(text, queryTokens, null)
    }



    companion object {

        fun getQueryTokens(queryString: String?) = QueryTokens(FilterQueryMatcher.tokenize(queryString))

        /**
         * Finds spans of tokens in text and invoke callback on every found token.
         * Returns true if all tokens were found
         */
        private fun findTokens(text: CharSequence?, queryTokens: QueryTokens, tokenMatchCallback: ((startIndex: Int, length: Int) -> Unit)?): Boolean {
            if (text == null) {
                return false
            }

            // An empty query matches any non-null text, while null text never matches.
            if (queryTokens.tokens.isEmpty()) {
                return true
            }

            for (queryToken in queryTokens.tokens) {
                var index = text.indexOf(queryToken, 0, true)
                if (index < 0) {
                    return false // one of query tokens not found
                } else {
                    if (index == 0) {
                        // Index 0 counts as a word start without checking a preceding character.
                        tokenMatchCallback?.invoke(index, queryToken.length)
                    } else {
                        var found = false
                        // For token "an" in "Banana and", hits at 1 and 3 follow letters, so the
                        // search moves on to 7, which follows a space and becomes the match.
                        while (index >= 0 && !found) {
                            if (text[index - 1].isWhitespace()) {
                                tokenMatchCallback?.invoke(index, queryToken.length)
                                found = true
                            }
                            if (!found && index < text.length - 1) {
                                index = text.indexOf(queryToken, index + 1, true)
                            } else {
                                index = -1
                            }
                        }

                        if (!found) {
                            // query token not found
                            return false
                        }
                    }
                }
            }
            return true
        }
    }


}
