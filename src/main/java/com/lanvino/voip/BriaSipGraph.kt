/*
 * Holds app-wide helpers for the VoIP module, all wired from BriaGraph. The account icons and the
 * presence editability decider are built once, on first access. chatRoomMentionsAdapter builds a
 * new adapter on every call.
 */
package com.lanvino.voip

import androidx.annotation.ColorInt

import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.main.accounts.AccountIcons
import com.lanvino.voip.ui.main.im.PresenceChangePresenter
import com.lanvino.voip.ui.main.im.chatroom.mentions.ChatRoomMentionsAdapter

object BriaSipGraph {
    val accountIcons: AccountIcons by lazy { AccountIcons(BriaGraph.application) }

    /**
     * Each call returns a fresh adapter that colors mention spans with the given color, so callers
     * must not expect a shared instance.
     */
    fun chatRoomMentionsAdapter(@ColorInt spanForeColor: Int) = ChatRoomMentionsAdapter(
            BriaGraph.application,
            BriaGraph.settings,
            BriaGraph.xmppBuddies,
            BriaGraph.getCHAT_REPO(),
            BriaGraph.getChatRoomApi(),
            spanForeColor
    )

    val imStatusChangePresenterEditabilityDecider by lazy {
        PresenceChangePresenter.EditabilityDecider(
                BriaGraph.settings,
                BriaGraph.presenceStatusChangeEnabledProvider,
                BriaGraph.ownPresenceManager
        )
    }
}
