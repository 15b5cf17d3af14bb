/*
 * Maps each CallQuality value to the drawable, color and label resources shown for it on the call
 * screen. A fixed companion map holds one asset set per known quality. findAssets looks a quality
 * up in that map and falls back to the Unknown set when the quality has no entry.
 */
package com.lanvino.voip.ui.call.presenters

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import com.lanvino.common.controller.phone.CallQuality
import com.lanvino.common.util.CrashInDebug
import com.lanvino.voip.R

class CallQualityUiAssets(
        @DrawableRes val drawable: Int,
        @ColorRes val color: Int,
        @StringRes val label: Int
) {
    companion object {
        /**
         * Unknown must stay a key here, because findAssets uses it as the fallback for any quality
         * missing from this map.
         */
        private val map = mapOf(
                CallQuality.Unknown to CallQualityUiAssets(
                        drawable = R.drawable.ic_connectionhealth_unknown,
                        color = R.color.call_quality_unknown,
                        label = R.string.tCallQualityUnknown
                ),
                CallQuality.Good to CallQualityUiAssets(
                        drawable = R.drawable.ic_connectionhealth_good,
                        color = R.color.call_quality_good,
                        label = R.string.tCallQualityGood
                ),
                CallQuality.Fair to CallQualityUiAssets(
                        drawable = R.drawable.ic_connectionhealth_fair,
                        color = R.color.call_quality_fair,
                        label = R.string.tCallQualityFair
                ),
                CallQuality.Poor to CallQualityUiAssets(
                        drawable = R.drawable.ic_connectionhealth_poor,
                        color = R.color.call_quality_poor,
                        label = R.string.tCallQualityPoor
                )
        )

        private val LOG_TAG = CallQualityUiAssets::class.java.simpleName

        @JvmStatic
        fun findAssets(callQuality: CallQuality): CallQualityUiAssets {
            // If a quality has no entry, it is reported through CrashInDebug with its value and
            // the Unknown assets are returned. getValue cannot fail here, since Unknown is always
            // in the map.
            val assets = map[callQuality]
            if (assets == null) {
                CrashInDebug.with(LOG_TAG, "Unknown callQuality value: $callQuality")
                return map.getValue(CallQuality.Unknown)
            }
            return assets
        }
    }
}
