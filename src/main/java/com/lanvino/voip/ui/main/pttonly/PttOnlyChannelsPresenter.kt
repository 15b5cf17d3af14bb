/*
 * Opens a PTT channel's dialog through the RECORD_AUDIO permission check. The same openChat lambda
 * is passed as both callback arguments.
 */
package com.lanvino.voip.ui.main.pttonly

import android.Manifest
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttChannel
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R

class PttOnlyChannelsPresenter : AbstractPresenter() {

    fun openPttChannel(channel: PttChannel) {
        mLazy.permissionHelper.executeDependingOnPermission(Manifest.permission.RECORD_AUDIO, openChat(channel), openChat(channel), 301, getString(R.string.tPermissionMicrophone))
    }

    /**
     * Returns a fresh lambda for each call and does not invoke it.
     */
    private fun openChat(channel: PttChannel) = { BriaGraph.pttConversations.openDialogForChannel(channel) }
}
