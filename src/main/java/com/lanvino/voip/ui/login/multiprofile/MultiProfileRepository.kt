/*
 * Stores the saved login profiles as one list setting, with username as the key, and exposes that
 * list as an Rx stream through SettingRxObservable, which builds its values from getAll(). Each
 * read yields an empty list when the setting is missing. Each write reads the current list, builds
 * a new one and replaces the whole setting.
 */
package com.lanvino.voip.ui.login.multiprofile

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.ProfileInfo
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.rx.SettingRxObservable
import io.reactivex.Observable

class MultiProfileRepository(private val settings: Settings) {

    private val mObservableList = SettingRxObservable(settings, ESetting.ProvisioningStoredProfiles) { getAll() }
    val observableList: Observable<List<ProfileInfo>>
        get() = mObservableList.observable

    private fun getList(): List<ProfileInfo> = settings.getList(ESetting.ProvisioningStoredProfiles, ProfileInfo::class.java)
            ?: emptyList()

    fun getAll(): List<ProfileInfo> = getList()

    /**
     * Keeps every profile whose username differs from the argument. A null argument removes only
     * profiles with a null username. An unknown name leaves the list as it was, but the setting is
     * still rewritten.
     */
    fun deleteProfile(username: String?) {
        val oldProfiles = getList()

        val newProfiles = oldProfiles
                .filter { it.username != username }

        settings[ESetting.ProvisioningStoredProfiles] = newProfiles
    }

    fun storeProfile(profileInfo: ProfileInfo) {
        val oldProfiles = getList()

        // This works as an upsert that moves the profile to the end: storing b into [a, b, c]
        // gives [a, c, b].
        val newProfiles = oldProfiles
                .filter { it.username != profileInfo.username } /*remove old element*/
                .plus(profileInfo) /*and re-add it*/

        settings[ESetting.ProvisioningStoredProfiles] = newProfiles
    }
}
