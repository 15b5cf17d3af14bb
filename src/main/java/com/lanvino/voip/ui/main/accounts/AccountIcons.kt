package com.lanvino.voip.ui.main.accounts

import android.content.Context
import androidx.annotation.DrawableRes
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.voip.R

/**
 * The icons that show an account's state in account lists: its registration, and whether it
 * receives push notifications.
 */
class AccountIcons(private val context: Context) {

    /** A disabled account shows offline; an enabled one shows its registration state. */
    @DrawableRes
    fun getAccountIcon(account: Account): Int {
        if (!account.isEnabled) {
            return R.drawable.ic_presence_offline
        }
        return when (account.state) {
            ERegistrationState.Registered -> R.drawable.ic_presence_available
            ERegistrationState.Registering, ERegistrationState.Unregistering -> R.drawable.ic_presence_away
            ERegistrationState.RegistrationFailed -> R.drawable.ic_presence_busy
            ERegistrationState.Unregistered, null -> R.drawable.ic_presence_offline
        }
    }

    /**
     * The push icon of an account that uses push notifications, else 0 (no icon). Both variants
     * (inverse for a dark background) use the same placeholder.
     */
    @DrawableRes
    fun getPushIcon(account: Account, inverse: Boolean): Int {
        return if (account.isEnabled && account.getBool(EAccountSetting.UsePushNotifications)) {
            R.drawable.ic_stat_notify_push
        } else {
            0
        }
    }
}
