/*
 * Exposes profiles from a MultiProfileRepository as a stream sorted by username and applies the
 * adapter's edits to that repository. Deleting the last remaining profile fires DISMISS so that
 * the screen closes.
 */
package com.lanvino.voip.ui.login.multiprofile

import com.lanvino.common.controller.settings.branding.ProfileInfo
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import io.reactivex.Observable

class ProfileListScreenPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        DISMISS
    }

    /**
     * Assigned in init from the settings getter, which reads BriaGraph on every access, so it
     * works even though it is declared after the init block.
     */
    private var mRepository: MultiProfileRepository

    /**
     * Shared by reference with the adapter, which records the expanded rows here.
     */
    val expandedItems: MutableSet<String> = HashSet()

    init {
        mRepository = MultiProfileRepository(settings)
    }

    private val settings: Settings
        get () = BriaGraph.settings

    fun getObservableList(): Observable<List<ProfileInfo>> {
        // sortedBy is stable, so profiles with the same username keep their repository order.
        return mRepository.observableList.map { it.sortedBy { p -> p.username } }
    }

    fun delete(profileInfo: ProfileInfo) {
        mRepository.deleteProfile(profileInfo.username);

        if (mRepository.getAll().isEmpty()) {
            firePresenterEvent(Events.DISMISS)
        }
    }

    fun setNewValueForKeepPassword(profileInfo: ProfileInfo, newValue: Boolean) {
        profileInfo.keepPassword = newValue
        // When keep-password is switched off, the password is cleared before storing, so the saved
        // profile no longer holds it.
        if (!profileInfo.keepPassword) {
            profileInfo.password = null
        }
        mRepository.storeProfile(profileInfo)
    }

}
