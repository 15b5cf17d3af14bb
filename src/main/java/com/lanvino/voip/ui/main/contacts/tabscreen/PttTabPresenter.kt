/*
 * Opens the push-to-talk dialog for a channel picked in the tab, going through a microphone
 * permission check first. Its Events enum is empty, so it never sends the screen an event.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttChannel
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R

class PttTabPresenter : AbstractPresenter() {

    private val pushToTalk: PushToTalk
        get() = BriaGraph.pushToTalk

    private val pttConversations: PttConversations
        get() = BriaGraph.pttConversations

    fun openPttChannel(channel: PttChannel) {
        // Both callbacks passed here open the same channel dialog, so the dialog opens on either
        // path of the RECORD_AUDIO check.
        mLazy.permissionHelper.executeDependingOnPermission(
            "android.permission.RECORD_AUDIO",
            {
                pttConversations.openDialogForChannel(channel)
            },
            {
                pttConversations.openDialogForChannel(channel)
            },
            301,
            getString(R.string.tPermissionMicrophone)
        )
    }

    enum class Events : IPresenterEventTypeEnum
}
