/*
 * Shows the settings items in a recycler list and turns a tap into navigation. Most items move the
 * coordinator's flow to a fixed screen, web items pass a URL in the bundle to the web view, and
 * the BroadWorks shortcuts open the BroadWorks settings on one chosen page. The adapter is wired
 * once in onCreate. The screen is subscribed to its presenter only between onStart and onStop, so
 * ITEM_LIST_CHANGED redraws the list only while the screen is shown.
 */
package com.lanvino.voip.ui.main.settings

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.annotation.MainThread
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.Orion
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.CustomWebTab
import com.lanvino.common.util.Utils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.main.settings.SettingsScreenPresenter.ESettingsListItem
import com.lanvino.voip.ui.main.misc.EPhoneActivityList

/**
 * The settings menu: the presenter's items, each opening the screen its name says. Items whose
 * screen is not part of the app do nothing.
 */
@Layout(R.layout.settings_screen)
class SettingsScreen : AbstractScreen<SettingsScreenPresenter>(), OnRecyclerItemClickListener {

    @InjectView(R.id.settings_screen_list)
    private var mList: RecyclerView? = null

    private val mAdapter = IconizedListAdapter()

    override fun getPresenterClass(): Class<out SettingsScreenPresenter> = SettingsScreenPresenter::class.java

    override fun getTitle(): String = getString(R.string.tSettings)

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter reads items straight from the presenter's provider, so a list change needs
        // only a notify, not a new copy.
        mAdapter.setDataProvider(presenter.settingsItemListDataProvider)
        mAdapter.setOnItemClickListener(this)
        // mList is nullable, so if no view was injected these calls are skipped and no adapter is
        // attached.
        mList?.layoutManager = LinearLayoutManager(activity)
        mList?.adapter = mAdapter
    }

    @MainThread
    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // Paired with the unsubscribe in onStop; events fired while stopped are not received.
        presenter.subscribe(this)
    }

    @MainThread
    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type == SettingsScreenPresenter.Events.ITEM_LIST_CHANGED) {
            mAdapter.notifyDataSetChanged()
        }
    }

    override fun onItemClick(item: View?, index: Int) {
        // The item's id is either a CustomWebTab, matched first by type, or an ESettingsListItem;
        // this when is a statement, so an id that matches no branch does nothing.
        when (val id = presenter.settingsItemListDataProvider.getItemAt(index).id) {
            is CustomWebTab -> showWebView(id.url, id.title)
            ESettingsListItem.Accounts -> mCoordinator.flow().goTo(EScreenList.ACCOUNT_LIST)
            ESettingsListItem.ExtraItem -> showWebView(presenter.extraItemUrl, presenter.extraItemName)
            // The help page's URL comes from Utils for the current settings, and is shown under
            // the tHelp title.
            ESettingsListItem.Help -> showWebView(Utils.getHelpUrl(activity, BriaGraph.settings), getString(R.string.tHelp))
            ESettingsListItem.HelpDesk -> mCoordinator.flow().goTo(EScreenList.HELP_DESK)
            ESettingsListItem.About -> mCoordinator.flow().goTo(EScreenList.ABOUT)
            ESettingsListItem.Premium -> mCoordinator.flow().goTo(EScreenList.SUBSCRIPTION)
            ESettingsListItem.Preferences -> mCoordinator.flow().goTo(EScreenList.DEVELOPER_SETTINGS)
            ESettingsListItem.Advanced -> mCoordinator.flow().goTo(EScreenList.SETTINGS_VIEWER)
            ESettingsListItem.Developer -> mCoordinator.flow().goTo(EScreenList.DEVELOPER)
            ESettingsListItem.CollabSettings -> mCoordinator.flow().goTo(EScreenList.COLLAB_SETTINGS)
            ESettingsListItem.Broadworks -> mCoordinator.flow().goTo(EScreenList.BW_SETTINGS)
            // Dnd, Fwd and Rmn all open BW_SETTINGS, differing only in which page is shown first.
            ESettingsListItem.Dnd -> showBwPage(EGuiElement.BroadworksDoNotDisturb)
            ESettingsListItem.Fwd -> showBwPage(EGuiElement.BroadworksCallForwardAlways)
            ESettingsListItem.Rmn -> showBwPage(EGuiElement.BroadworksSimultaneousRing)
            ESettingsListItem.Announcements -> {
                val bundle = Bundle()
                // Unlike showWebView, this passes the link on without checking that it is empty.
                bundle.putString("webview_url", presenter.ssmLink)
                mCoordinator.flow(bundle).goTo(EScreenList.ANNOUNCEMENTS)
            }
            ESettingsListItem.UpdateEmergencyAddress, ESettingsListItem.E911 -> mCoordinator.flow().goTo(EScreenList.UPDATE_EMERGENCY_ADDRESS)
            // When a warning is needed, logout waits for the positive button of dialog
            // LOGOUT_WARNING; otherwise it happens at once.
            ESettingsListItem.Logout -> if (presenter.showLogoutWarning()) showDialog(LOGOUT_WARNING) else logout()
        }
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        // Builds the dialog that showDialog asked for by id; the negative button just closes it,
        // and other ids go to the base class.
        if (which == LOGOUT_WARNING) {
            return AlertDialog.Builder(activity)
                .setMessage(R.string.tLogoutWithActiveCall)
                .setPositiveButton(R.string.tLogoutButton) { _, _ -> logout() }
                .setNegativeButton(R.string.tCancel, null)
                .create()
        }
        return super.createDialog(which, data)
    }

    /** The BroadWorks settings, opened on one of their pages. */
    private fun showBwPage(page: EGuiElement) {
        val bundle = Bundle()
        // AbstractPreferenceScreen.onCreate opens the page whose GUI element name equals this
        // string, or the page with no parent if none matches.
        bundle.putString(AbstractPreferenceScreen.KEY_PAGE, page.name)
        mCoordinator.flow(bundle).goTo(EScreenList.BW_SETTINGS)
    }

    private fun showWebView(url: String?, title: String?) {
        // A null or empty URL opens nothing.
        if (TextUtils.isEmpty(url)) return
        val bundle = Bundle()
        bundle.putString("webview_url", url)
        bundle.putString("webview_title", title)
        // WEBVIEW is an enum constant, so the parent set here stays set for later navigations to
        // it from anywhere.
        EScreenList.WEBVIEW.setParent(EScreenList.SETTINGS)
        mCoordinator.flow(bundle).goTo(EScreenList.WEBVIEW)
    }

    /** A provisioned login goes back to the login screen once logged out. */
    private fun logout() {
        presenter.logout()
        // Without FeatureProvisioning, logging out ends after the presenter's logout and this
        // screen stays.
        if (!BriaGraph.settings.getBool(ESetting.FeatureProvisioning)) return
        val bundle = Bundle()
        // The login activity is opened with AVOID_WIZARD set to true.
        bundle.putBoolean("AVOID_WIZARD", true)
        Orion.get().showActivity(activity, EPhoneActivityList.LOGIN, bundle, true)
    }

    companion object {
        /**
         * Only an id passed to showDialog and matched again in createDialog.
         */
        private const val LOGOUT_WARNING = 3400
    }
}
