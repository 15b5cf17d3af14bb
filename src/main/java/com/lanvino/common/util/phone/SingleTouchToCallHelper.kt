/*
 * Decides whether a single tap on an account places a call, combining global settings, the
 * account's own flags and the video controller's state.
 */
package com.lanvino.common.util.phone

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.video.VideoController

class SingleTouchToCallHelper(
        private val settings: ISettingsReader<ESetting>,
        private val videoCtrl: VideoController
) {
    fun shouldCallOnSingleTouch(account: Account): Boolean {
        with(settings) {
            val singleTouch = getBool(ESetting.SingleTouchtoCall)
            // SMS blocks the call only when both the account flag and the global Sms setting are
            // on.
            val isSms = account.getBool(EAccountSetting.IsSMS) && getBool(ESetting.Sms)
            val hasCustomPrefix = getBool(ESetting.FeatureCustomPrefixCalling) && getBool(ESetting.CustomPrefixCallingEnabled)
            // Passes when video is off for the account, or on with AlwaysOfferVideo set; video on
            // without it returns false.
            val videoIsAllowed = !videoCtrl.isVideoEnabled(account) || account.getBool(EAccountSetting.AlwaysOfferVideo)
            return singleTouch && !isSms && !hasCustomPrefix && videoIsAllowed
        }
    }
}
