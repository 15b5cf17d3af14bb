package com.lanvino.voip.ui.main.coordinator

import com.lanvino.common.customelements.internal.views.tabs.BadgeInfo
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.helpers.badges.BadgeId
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.main.settings.SettingsScreenPresenter

/**
 * Presenter of the main activity's coordinators, on phones and tablets alike.
 */
class PhoneCoordinatorPresenter : AbstractMainCoordinatorPresenter() {

    /**
     * A tab's badge: on Contacts the number of pending buddy requests, on Settings the badge that
     * the Settings list shows. Null when there is none.
     */
    fun getBadge(badge: BadgeId): BadgeInfo? = when (badge) {
        BadgeId.CONTACTS -> BriaGraph.buddyRequests.buddyRequestsList.size.takeIf { it > 0 }?.let { BadgeInfo(it.toString()) }
        BadgeId.SETTINGS -> BriaGraph.presenterManager.getPresenter(SettingsScreenPresenter::class.java, EScreenList.SETTINGS)
                .tabBadge?.let { BadgeInfo(it.icon.takeIf { icon -> icon != -1 }, it.text) }
    }
}
