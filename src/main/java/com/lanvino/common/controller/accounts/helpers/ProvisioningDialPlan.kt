package com.lanvino.common.controller.accounts.helpers

import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

/**
 * A dial plan as provisioning hands it to an account (EAccountSetting.ProvisioningDialPlan):
 * rules separated by ';' or line breaks, each "pattern=>replacement", where pattern is a regular
 * expression that must match the whole number and replacement may name its groups ($1 ...).
 * "^00(\d+)$=>+$1" turns 0044123 into +44123. The first rule that matches is applied.
 */
class ProvisioningDialPlan(plan: String) {

    class AppliedPlan(@JvmField val number: String, @JvmField val rule: String)

    private val rules: List<Pair<Pattern, String>> = plan.split(';', '\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .mapNotNull { rule ->
                val arrow = rule.indexOf("=>")
                if (arrow <= 0) {
                    Log.w(TAG, "Rule without '=>' skipped: $rule")
                    return@mapNotNull null
                }
                try {
                    Pair(Pattern.compile(rule.substring(0, arrow).trim()), rule.substring(arrow + 2).trim())
                } catch (e: PatternSyntaxException) {
                    Log.w(TAG, "Rule with a bad pattern skipped: $rule")
                    null
                }
            }

    /** The number the first matching rule makes, or missing when no rule matches. */
    fun apply(number: String): Optional<AppliedPlan> {
        for ((pattern, replacement) in rules) {
            val matcher = pattern.matcher(number)
            if (matcher.matches()) {
                return try {
                    Optional.fromNullable(AppliedPlan(matcher.replaceFirst(replacement), pattern.pattern()))
                } catch (e: RuntimeException) {
                    Log.w(TAG, "Rule ${pattern.pattern()} could not be applied: $e")
                    continue
                }
            }
        }
        return Optional.missing()
    }

    companion object {
        private const val TAG = "ProvisioningDialPlan"
    }
}
