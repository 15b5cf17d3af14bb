/*
 * Keeps a pager, a tab strip and the presenter's active tab in step. mVisibleTabs is the shared
 * index space: page i, tab i and the target of messages at position i are the same ContactTabItem.
 * For that reason the adapter and strip are rebuilt together whenever visibility changes. Tapping
 * a tab moves the pager, and a page change reports the tab to the presenter. showActiveTab moves
 * both back to the presenter's choice, with a guard at each step against moving to where they
 * already are. Search text and the sub filter live in the presenter, while the group-view choice
 * lives here.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.uireusable.ScreenPagerAdapter
import com.lanvino.common.uireusable.datatypes.ContactTabItem
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList

/**
 * The contacts root: one pager page per visible tab of the ContactTabManager (contacts, buddies,
 * favorites, directories, ...), a tab strip to switch them, and a toolbar with search, the buddy
 * filters and "clear favorites". Search text, its clearing and closing, the online filter and the
 * group view go to the active tab screen as messages (SEARCH_VALUE_KEY, SEARCH_CLEAR_KEY,
 * SEARCH_CLOSE_KEY, SUB_FILTER_CHANGED, GROUP_VIEW, CLEAR_ALL_FAVORITES), which the tab screens
 * act on when they come from CONTACT_ROOT_SCREEN.
 */
@Layout(R.layout.contact_root_screen)
@com.lanvino.common.uiframework.annotations.Menu(R.menu.contact_root_menu)
class ContactRootScreen : AbstractScreen<ContactRootPresenter>() {

    @InjectView(R.id.contact_root_tabs)
    private lateinit var mTabs: TabLayout

    @InjectView(R.id.contact_root_pager)
    private lateinit var mPager: ViewPager

    @InjectView(R.id.contact_root_search_view)
    private lateinit var mSearchView: CustomSearchView

    private lateinit var mAdapter: ScreenPagerAdapter
    /**
     * Empty until onCreate fills it, so getOrNull lookups yield null before then.
     */
    private var mVisibleTabs: List<ContactTabItem> = emptyList()
    /**
     * Sent to the active tab only when toggled, never on a tab switch.
     */
    private var mGroupView = true

    override fun getPresenterClass(): Class<ContactRootPresenter> = ContactRootPresenter::class.java

    override fun getTitle(): String = getString(R.string.tSwitchToContacts)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come first, because visibleTabs and showActiveTab both read the active tab.
        presenter.setActiveTab(mBundle)
        mVisibleTabs = visibleTabs()
        // Built from the same list the strip is filled from, which keeps page and tab positions
        // aligned.
        mAdapter = ScreenPagerAdapter(screenManager, screensOf(mVisibleTabs), mBundle)
        mPager.adapter = mAdapter
        fillTabStrip()
        mPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Skips a report when the page already shows the presenter's active tab, so a move
                // made by showActiveTab does not echo back as a change.
                mVisibleTabs.getOrNull(position)?.let {
                    if (it != presenter.getActiveTab()) presenter.changedFilterTab(it.tagName)
                }
            }
        })
        mTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Only moves the pager when it differs, so a tab selected by showActiveTab does
                // not reposition it again.
                if (mPager.currentItem != tab.position) mPager.currentItem = tab.position
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        mSearchView.setEventHandler(object : CustomSearchView.EventHandler {
            override fun onOpened() {}
            // Close and clear are only forwarded, while searchFor also stores the query so
            // reopening search can restore it.
            override fun onClosed() = sendToActiveTab(Bundle().apply { putBoolean("SEARCH_CLOSE_KEY", true) })
            override fun onClear() = sendToActiveTab(Bundle().apply { putBoolean("SEARCH_CLEAR_KEY", true) })
            override fun searchFor(searchString: String?) {
                // Null becomes the empty string both in the presenter and in the message.
                presenter.searchQuery = searchString ?: ""
                sendToActiveTab(Bundle().apply { putString("SEARCH_VALUE_KEY", searchString ?: "") })
            }
        })
        // Runs after the listeners are attached; the page it moves to matches the active tab, so
        // onPageSelected reports nothing.
        showActiveTab()
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // Events reach this screen only between onStart and onStop.
        presenter.subscribe(this)
    }

    override fun onResume() {
        super.onResume()
        // The activity's resume skips the pages, so the current one is resumed here.
        mAdapter.updateScreenStates(mPager.currentItem)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        super.onPresenterEvent(event)
        when (event.type as ContactRootPresenter.Events) {
            ContactRootPresenter.Events.FILTER_TYPE_CHANGED -> {
                // A new tab starts with its own last search, or with none.
                if (mSearchView.isOpen) mSearchView.close()
                showActiveTab()
            }
            ContactRootPresenter.Events.SHOW_TOAST -> toastShort(event.data as String?)
            ContactRootPresenter.Events.UPDATE_TAB_VISIBILITY -> {
                mVisibleTabs = visibleTabs()
                // New pages get a null bundle; the strip is refilled from the same list before
                // showActiveTab selects.
                mAdapter.setScreens(screensOf(mVisibleTabs), null)
                fillTabStrip()
                // If the active tab has just been hidden, showActiveTab falls back to the first
                // visible tab.
                showActiveTab()
            }
        }
    }

    override fun updateMenuItems(menu: Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        val tab = presenter.getActiveTab()
        if (tab.tagName != EContactsFilterType.FAVORITES) menu.removeItem(R.id.mi_favorites_clear)
        if (!tab.hasSubFilter) menu.removeItem(R.id.mi_contact_root_online)
        else menu.findItem(R.id.mi_contact_root_online)?.isChecked = presenter.subFilterType == presenter.mContactTabManager.SUBTYPE_ONLINE
        if (!tab.hasSwitcher) menu.removeItem(R.id.mi_contact_root_group_view)
        else menu.findItem(R.id.mi_contact_root_group_view)?.isChecked = mGroupView
        // The active tab prunes the rest (favorites drops "clear" while it has no favorites).
        activeTabScreen()?.updateMenuItems(menu, "MENU_INFLATION_NORMAL")
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.mi_contact_root_search -> {
                mSearchView.open(presenter.getActiveTab().cleanSearchOnClose)
                // An empty stored query leaves the field as open left it; otherwise the last query
                // is put back.
                presenter.searchQuery.takeIf { it.isNotEmpty() }?.let { mSearchView.setSearchString(it) }
            }
            // Addressed to the favorites screen directly; the item only exists while favorites is
            // the active tab.
            R.id.mi_favorites_clear -> sendMessage(Bundle().apply { putBoolean("CLEAR_ALL_FAVORITES", true) }, EScreenList.FAVORITE_TAB_SCREEN)
            R.id.mi_contact_root_online -> {
                // isChecked still holds the state before the tap, so a checked item switches back
                // to all and an unchecked one to online.
                presenter.subFilterType = if (item.isChecked) presenter.mContactTabManager.SUBTYPE_ALL else presenter.mContactTabManager.SUBTYPE_ONLINE
                val availability: BuddyAvailability = presenter.switcherAvailabiity(presenter.subFilterType)
                sendToActiveTab(Bundle().apply { putSerializable("SUB_FILTER_CHANGED", availability) })
                invalidateMenu()
            }
            R.id.mi_contact_root_group_view -> {
                // Inverts the pre-tap check state; invalidateMenu then redraws the check from
                // mGroupView.
                mGroupView = !item.isChecked
                sendToActiveTab(Bundle().apply { putBoolean("GROUP_VIEW", mGroupView) })
                invalidateMenu()
            }
            else -> return activeTabScreen()?.onMenuItemClick(item) ?: false
        }
        return true
    }

    override fun onBackPressed(unloading: Boolean): Boolean {
        // While unloading, back is not taken by the search view.
        if (!unloading && mSearchView.isOpen) {
            mSearchView.close()
            return true
        }
        return super.onBackPressed(unloading)
    }

    override fun onDestroy(finishing: Boolean) {
        // Pages are cleaned before this screen's own destruction.
        mAdapter.clean()
        super.onDestroy(finishing)
    }

    /**
     * Keeps the presenter's order; hidden tabs get neither a page nor a strip entry.
     */
    private fun visibleTabs(): List<ContactTabItem> = presenter.allTabs.filter { it.visibility }

    private fun screensOf(tabs: List<ContactTabItem>): Array<IScreenEnum> = tabs.map { it.screen }.toTypedArray()

    private fun fillTabStrip() {
        // Cleared first, so refilling after a visibility change does not duplicate tabs.
        mTabs.removeAllTabs()
        mVisibleTabs.forEach { item ->
            val tab = mTabs.newTab().setText(item.textNameId)
            // An icon id of 0 means the tab shows text only.
            if (item.iconTabId != 0) tab.setIcon(item.iconTabId)
            // Added unselected; showActiveTab selects the right tab afterwards.
            mTabs.addTab(tab, false)
        }
    }

    /** Moves the pager and the tab strip to the presenter's active tab and rebuilds the menu. */
    private fun showActiveTab() {
        // A hidden active tab gives indexOf -1, which becomes 0. Moving the pager there then fires
        // onPageSelected, which reports that first tab to the presenter.
        val index = mVisibleTabs.indexOf(presenter.getActiveTab()).coerceAtLeast(0)
        if (mPager.currentItem != index) mPager.currentItem = index
        mTabs.getTabAt(index)?.let { if (!it.isSelected) it.select() }
        // Rebuilding the menu lets updateMenuItems prune it for the new tab.
        invalidateMenu()
    }

    /**
     * The screen enum is branded before lookup; the result is null when no visible tab is at the
     * current position or the manager returns none.
     */
    private fun activeTabScreen(): AbstractScreen<*>? =
        mVisibleTabs.getOrNull(mPager.currentItem)?.let { screenManager.getScreen(screenManager.screenBranding.brand(it.screen)) }

    private fun sendToActiveTab(message: Bundle) {
        // With no visible tab at the current position, for example when the list is empty, the
        // message is dropped.
        mVisibleTabs.getOrNull(mPager.currentItem)?.let { sendMessage(message, it.screen) }
    }
}
