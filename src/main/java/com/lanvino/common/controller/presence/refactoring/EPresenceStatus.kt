/*
 * Maps each presence status to an icon drawable and a label string and resolves them through a
 * Context. Icons are shared between statuses, so an icon alone does not identify the status. The
 * companion chooses which status means online from a feature setting.
 */
package com.lanvino.common.controller.presence.refactoring

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.AndroidUtils

enum class EPresenceStatus(
    @DrawableRes imageResource: Int,
    @StringRes stringResource: Int
) {

    Available(R.drawable.ic_presence_available, R.string.pr_status_available),
    Away(R.drawable.ic_presence_away, R.string.pr_status_away),
    Busy(R.drawable.ic_presence_busy, R.string.pr_status_busy),
    DoNotDisturb(R.drawable.ic_presence_disturb, R.string.pr_status_do_not_disturb),
    OnThePhone(R.drawable.ic_presence_on_phone, R.string.pr_status_on_the_phone),
    AppearOffline(R.drawable.ic_presence_offline, R.string.pr_status_appear_offline),
    Offline(R.drawable.ic_presence_offline, R.string.pr_status_offline),
    /**
     * Unknown uses a transparent drawable, so it shows no visible icon.
     */
    Unknown(R.drawable.transparent, R.string.pr_status_unknown),
    Connected(R.drawable.ic_presence_available, R.string.pr_status_connected),
    OutToLunch(R.drawable.ic_presence_away, R.string.pr_status_out_to_lunch),
    BeRightBack(R.drawable.ic_presence_away, R.string.pr_status_be_right_back),
    OnVacation(R.drawable.ic_presence_busy, R.string.pr_status_on_vacation),
    OnHoliday(R.drawable.ic_presence_busy, R.string.pr_status_on_holiday),
    Idle(R.drawable.ic_presence_away, R.string.pr_status_idle),
    Blocked(R.drawable.ic_presence_offline, R.string.pr_status_blocked),
    /**
     * Other shares its label with Unknown, so both read the same on screen.
     */
    Other(R.drawable.ic_presence_offline, R.string.pr_status_unknown),
    PendingAuthorization(R.drawable.ic_presence_watch, R.string.pr_status_pendingauth);

    /**
     * Can be reassigned inside the module; as each constant exists once per process, a change
     * applies everywhere that constant is used.
     */
    @DrawableRes
    var iconResourceId: Int = imageResource
        internal set

    fun getIcon(context: Context): Drawable? {
        // May return null, so callers must handle a missing drawable.
        return AndroidUtils.getDrawable(context, iconResourceId)
    }

    @StringRes
    internal val stringResource: Int = stringResource

    fun getString(context: Context): String {
        return context.getString(stringResource)
    }

    companion object {

        fun getBrandedOnlineStatus(settingsReader: ISettingsReader<ESetting>): EPresenceStatus {
            // With FeatureGenband on, returns Connected, which shares Available's icon but has its
            // own label.
            return if (settingsReader.getBool(ESetting.FeatureGenband)) {
                EPresenceStatus.Connected
            } else {
                EPresenceStatus.Available
            }
        }
    }
}
