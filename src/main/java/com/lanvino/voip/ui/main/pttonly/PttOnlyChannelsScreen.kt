/*
 * Shows PTT channels through a ContactListPtt built in onCreate. Its callbacks are wired to popup
 * menus, to the presenter's openPttChannel and to long toasts. onStart starts the list and a
 * mute-state subscription, both held in mStartStopDisposables. Each mute change invalidates the
 * menu, and updateMenuItems then prunes items by mute state and settings. Menu clicks navigate,
 * log out, toggle mute or show dialogs that createDialog builds from the PTT_MUTE and
 * AUDIO_CHOOSER_DIALOG ids.
 */
package com.lanvino.voip.ui.main.pttonly

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import com.lanvino.common.BriaApplication
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.Orion
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Utils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactListPtt
import com.lanvino.voip.ui.main.misc.EPhoneActivityList
import com.lanvino.voip.ui.main.misc.EScreenList
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo

@Layout(R.layout.ptt_only_channels)
@Menu(R.menu.ptt_only_menu)
class PttOnlyChannelsScreen : AbstractScreen<PttOnlyChannelsPresenter>() {

    /**
     * Assigned in onCreate and used in onStart, so onCreate must run first.
     */
    private lateinit var mContactListPtt: ContactListPtt
    /**
     * Dialog ids passed to showDialog and matched in createDialog, so they must stay distinct from
     * each other.
     */
    private val PTT_MUTE: Int = 1
    private val AUDIO_CHOOSER_DIALOG: Int = 2

    override fun getPresenterClass(): Class<PttOnlyChannelsPresenter> {
        return PttOnlyChannelsPresenter::class.java
    }

    override fun getTitle(): String? {
        return getString(R.string.tPushToTalk)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Global collaborators come from BriaGraph, and UI actions are routed back to this screen
        // and its presenter.
        mContactListPtt = ContactListPtt(
                getActivity(),
                { menuId, anchor, menuAdjuster, callback -> showPopupMenu(menuId, anchor, menuAdjuster, callback) },
                { channel -> presenter.openPttChannel(channel) },
                { text -> toastLong(text) },
                BriaGraph.permissionChecker,
                BriaGraph.pushToTalk,
                BriaGraph.pttChannels,
                BriaGraph.pttMute)
        mContactListPtt.onCreate(mLayout)
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        // The list and the mute subscription share mStartStopDisposables, so they are released
        // together.
        mContactListPtt.onStart(mStartStopDisposables)
        // The mute state is observed on the main thread because invalidateMenu touches UI. An
        // error is reported and ends the subscription, after which mute changes no longer refresh
        // the menu.
        BriaGraph.pttMute
                .isMutedObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ invalidateMenu() }, { CrashInDebug.with("PttOnlyChannelsScreen", it) })
                .addTo(mStartStopDisposables)
    }

    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        // Only the item matching the current state stays. When muted, the mute item is removed and
        // unmute remains.
        if (BriaGraph.pttMute.isMuted) {
            menu.removeItem(R.id.mi_ptt_only_mute_ptt)
        } else {
            menu.removeItem(R.id.mi_ptt_only_unmute_ptt)
        }
        // Help stays only when FeatureWebHelp is on and the help URL is non-empty. Otherwise it is
        // removed.
        if (BriaGraph.settings.getBool(ESetting.FeatureWebHelp)) {
            var help: String = Utils.getHelpUrl(getActivity(), BriaGraph.settings)
            if (help.isEmpty())
                menu.removeItem(R.id.mi_ptt_only_help)
        } else
            menu.removeItem(R.id.mi_ptt_only_help)
        // The hda item needs both FeatureRemoteDebug and a non-empty RemoteDebugUrl.
        if (!BriaGraph.settings.getBool(ESetting.FeatureRemoteDebug) || TextUtils.isEmpty(BriaGraph.settings.getStr(ESetting.RemoteDebugUrl)))
            menu.removeItem(R.id.mi_ptt_only_hda)
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        // Unmatched ids do nothing here. Every click, handled or not, still returns the base class
        // result.
        when (menuItem.itemId) {
            R.id.mi_ptt_only_logout -> logOut()
            R.id.mi_ptt_only_about -> mCoordinator.flow().goTo(EScreenList.PTT_ONLY_ABOUT_SCREEN)
            // Exit is posted and calls die on the application object cast to BriaApplication.
            R.id.mi_ptt_only_exit -> post({ (getActivity().applicationContext as BriaApplication).die() })
            R.id.mi_ptt_only_help -> {
                // The URL is read again at click time, and an empty URL leaves the click without
                // effect.
                val url = Utils.getHelpUrl(getActivity(), BriaGraph.settings)
                if (!TextUtils.isEmpty(url)) {
                    val bundle = Bundle()
                    bundle.putString("webview_url", url)
                    bundle.putString("webview_title", getString(R.string.tHelp))
                    // WEBVIEW's parent is set to this screen before navigating, and the bundle
                    // carries the URL and title.
                    EScreenList.WEBVIEW.setParent(EScreenList.PTT_ONLY_CHANNELS)
                    mCoordinator.flow(bundle).goTo(EScreenList.WEBVIEW)
                }
            }
            R.id.mi_ptt_only_mute_ptt -> showDialog(PTT_MUTE)
            R.id.mi_ptt_only_advance_settings -> mCoordinator.flow().goTo(EScreenList.PTT_ONLY_ADVANCED_SETTINGS_SCREEN)
            R.id.mi_ptt_only_unmute_ptt -> BriaGraph.pttMute.unmute()
            R.id.mi_ptt_only_audio_options -> showDialog(AUDIO_CHOOSER_DIALOG)
            R.id.mi_ptt_only_hda -> mCoordinator.flow().goTo(EScreenList.PTT_ONLY_HELP_DESK)
        }
        return super.onMenuItemClick(menuItem)
    }

    /**
     * Both own ids build a ScreenHolderDialog hosting a screen with the caller's bundle. Other ids
     * go to the base class.
     */
    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        if (which == PTT_MUTE)
            return ScreenHolderDialog.builder(getActivity())
                    .screen(EScreenList.PTT_MUTE_OPTIONS)
                    .style(8)
                    .bundle(data)
                    .build()
        else if (which == AUDIO_CHOOSER_DIALOG)
            return ScreenHolderDialog.builder(getActivity())
                    .screen(EScreenList.PTT_AUDIO_DEVICE_CHOICE)
                    .style(8)
                    .bundle(data)
                    .build()
        else
            return super.createDialog(which, data)
    }

    private fun logOut() {
        // The provisioning password is cleared only when FeatureClearPasswordOnProvLogout is on.
        // That update is committed before the provisioning logout.
        if (BriaGraph.settings.getBool(ESetting.FeatureClearPasswordOnProvLogout)) {
            val transaction = BriaGraph.settings.startTransaction()
            transaction.set(ESetting.ProvisioningPassword, "")
            transaction.commitUpdates()
        }
        BriaGraph.provisioning.logOut()
        val bundle = Bundle()
        // AVOID_WIZARD is set in the bundle passed to the LOGIN activity.
        bundle.putBoolean("AVOID_WIZARD", true)
        Orion.get().showActivity(getActivity(), EPhoneActivityList.LOGIN, bundle, true)
    }
}
