package com.lanvino.common.util.phone

import android.content.Context
import android.telephony.TelephonyManager
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import java.util.Locale

/** Shows phone numbers the way the user's country writes them. */
class PhoneNumberUtils(private val context: Context) {

    private val countryIso: String
        get() {
            val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val iso = telephony?.networkCountryIso?.takeIf { it.isNotEmpty() } ?: Locale.getDefault().country
            return iso.uppercase(Locale.US)
        }

    /**
     * A number in the local format ("+15550100199" -> "+1 555-010-0199"); a SIP address keeps its
     * domain only with keepDomain. Anything that is not a number comes back as it was.
     */
    fun getFormattedNumber(number: String?, keepDomain: Boolean): String {
        if (number.isNullOrEmpty()) return ""
        val user = SipAddressUtils.removeDomain(number)
        if (!Validator.isNumeric(user)) {
            return if (keepDomain) SipAddressUtils.unSipify(number) else user
        }
        val formatted = android.telephony.PhoneNumberUtils.formatNumber(user, countryIso) ?: user
        val domain = SipAddressUtils.getDomain(number)
        return if (keepDomain && domain.isNotEmpty()) "$formatted@$domain" else formatted
    }
}
