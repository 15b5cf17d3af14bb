package com.lanvino.common.util

import androidx.annotation.StringRes
import com.lanvino.common.R

/**
 * String resources whose text a branded build may replace.
 */
class BrandedStrings {
    /** Shown when an account cannot register because mobile data is off. */
    @StringRes
    val cellDataConnectionIsNotEnabled: Int = R.string.tNoDataNetworkAvailable
}
