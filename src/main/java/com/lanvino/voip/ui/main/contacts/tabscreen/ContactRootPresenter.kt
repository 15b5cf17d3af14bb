/*
 * Backs the tabbed contacts root screen by building a ContactTabManager in onCreate and relaying
 * tab, search and sub-filter state to it. The manager holds that state, and this presenter fires
 * events so the screen can follow it. When the manager reports a changed tab, a hidden tab sends
 * the filter back to CONTACTS before the screen is told to refresh tab visibility. onCreate must
 * run before any other member is used, because the manager is lateinit. onDestroy ends the
 * subscription.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.annotation.SuppressLint
import android.os.Bundle

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.datatypes.ContactTabItem
import com.lanvino.common.util.GlobalConstants
import com.lanvino.voip.ui.main.contacts.ContactTabManager

import io.reactivex.disposables.Disposable

import java.util.ArrayList

open class ContactRootPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        FILTER_TYPE_CHANGED,
        SHOW_TOAST,
        UPDATE_TAB_VISIBILITY
    }

    private val settings: Settings get() = BriaGraph.settings
    private val teams: TeamsModule get() = BriaGraph.teams
    private val accounts: IAccounts get() = BriaGraph.accounts
    private val pushToTalk: PushToTalk get() = BriaGraph.pushToTalk

    open lateinit var mContactTabManager : ContactTabManager
    private var mUpdatedTabObserver : Disposable ?= null

    @SuppressLint("RxSubscribeOnError")
    override fun onCreate() {
        super.onCreate()
        mContactTabManager = ContactTabManager(context, settings, accounts, pushToTalk, BriaGraph.buddyRequests)
        // Each emitted tab whose visibility is false resets the filter, which also fires
        // FILTER_TYPE_CHANGED. The screen therefore gets that event before UPDATE_TAB_VISIBILITY.
        // A null emission throws at the forced unwrap.
        mUpdatedTabObserver = mContactTabManager.updatedTabObserver.subscribe {
            if (!it!!.visibility)
                changedFilterTab(GlobalConstants.EContactsFilterType.CONTACTS)
            firePresenterEvent(ContactRootPresenter.Events.UPDATE_TAB_VISIBILITY)
        }
    }

    override fun onDestroy() {
        // Disposing here means no tab update reaches this presenter after destruction, and
        // clearing the field makes a second call a no-op.
        mUpdatedTabObserver?.dispose()
        mUpdatedTabObserver = null
        super.onDestroy()
    }

    /**
     * Throws if the manager has no tab list yet.
     */
    open val allTabs: ArrayList<ContactTabItem>
        get() = mContactTabManager.allTabList!!

    fun setActiveTab(activeTab: GlobalConstants.EContactsFilterType) {
        mContactTabManager.setActiveTab(activeTab)
    }

    fun setActiveTab(state: Bundle?) {
        mContactTabManager.setActiveTab(state)
    }

    fun getActiveTab(): ContactTabItem {
        return mContactTabManager.activeTab
    }

    /**
     * Unlike setActiveTab, this also tells the screen that the filter changed.
     */
    fun changedFilterTab(activeTab: GlobalConstants.EContactsFilterType) {
        setActiveTab(activeTab)
        firePresenterEvent(Events.FILTER_TYPE_CHANGED)
    }

    val tabScreens: Array<IScreenEnum>
        get() = mContactTabManager.getTabsScreen()

    /**
     * Reads and writes the active tab's own search string, so each tab keeps its last query. A
     * null string reads as empty.
     */
    var searchQuery: String
        get() = mContactTabManager.activeTab.lastSearchString ?: ""
        set(searchString) {
            mContactTabManager.activeTab.lastSearchString = searchString
        }

    var subFilterType: Int
        get() = mContactTabManager.subFilterType
        set(position) {
            mContactTabManager.subFilterType = position
        }

    /**
     * Maps a sub-filter position to an availability. SUBTYPE_ONLINE gives Online, while
     * SUBTYPE_ALL and any other position give All, so an unknown position filters nothing out.
     */
    fun switcherAvailabiity(position: Int): BuddyAvailability {
        if (position == mContactTabManager.SUBTYPE_ALL)
            return BuddyAvailability.All
        if (position == mContactTabManager.SUBTYPE_ONLINE)
            return BuddyAvailability.Online
        return BuddyAvailability.All
    }
}
