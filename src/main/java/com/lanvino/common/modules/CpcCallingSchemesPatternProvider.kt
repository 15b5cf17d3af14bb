package com.lanvino.common.modules

import java.util.regex.Pattern

/**
 * Produces [Pattern]. Matches an address that starts with one of the schemes the app places calls
 * to (sip:, sips:, tel:).
 */
internal object CpcCallingSchemesPatternProvider : () -> Pattern {
    override fun invoke(): Pattern = with(BriaGraph) {
        Pattern.compile("^(sip|sips|tel):", Pattern.CASE_INSENSITIVE)
    }
}
