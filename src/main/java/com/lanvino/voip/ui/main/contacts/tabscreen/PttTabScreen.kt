/*
 * Shows the push-to-talk channel list. On create it builds a ContactListPtt with popup, toast and
 * open-channel callbacks plus the graph's push-to-talk services, and on start it subscribes the
 * presenter and hands the list the start/stop disposables. Channel taps go to the presenter, which
 * handles permission and opens the dialog.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactListPtt

@Layout(R.layout.ptt_channels)
class PttTabScreen: AbstractScreen<PttTabPresenter>() {
    override fun getPresenterClass() = PttTabPresenter::class.java
    override fun getTitle(): String? = getString(R.string.tPtt)

    private lateinit var contactListPtt: ContactListPtt

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // presenter::openPttChannel is bound to the presenter instance that exists at creation, so
        // later taps reach that same object.
        contactListPtt = ContactListPtt(activity,
            ::showPopupMenu,
            presenter::openPttChannel,
            ::toastLong,
            BriaGraph.permissionChecker,
            BriaGraph.pushToTalk,
            BriaGraph.pttChannels,
            BriaGraph.pttMute
        ).apply {
            onCreate(mLayout)
        }
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
        // onStop only unsubscribes the presenter, so the list's subscriptions rely on
        // mStartStopDisposables to end.
        contactListPtt.onStart(mStartStopDisposables)
    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
    }

    override fun onStop(isFinishing: Boolean) {
        super.onStop(isFinishing)
        presenter.unsubscribe()
    }

    /**
     * Intentionally empty, since the presenter's Events enum has no values to receive.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
    }
}
