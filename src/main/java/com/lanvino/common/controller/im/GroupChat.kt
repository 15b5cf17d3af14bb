/*
 * Answers two group-chat questions from settings and member data: whether the feature is on, and
 * whether a chat room's members equal a given participant set.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.im.ParticipantsSet

class GroupChat(private val settings: ISettingsReader<ESetting>) {

    /**
     * True only when all four settings are true; && stops reading settings at the first false one.
     */
    val isEnabled
        get() = settings.getBool(ESetting.FeatureImps) &&
                    settings.getBool(ESetting.ImPresence) &&
                    settings.getBool(ESetting.FeatureGroupChat) &&
                    settings.getBool(ESetting.GroupChatEnabled)
    
    fun doParticipantsMatch(groupChat: ChatRoom, participantsSet: ParticipantsSet): Boolean {
        // Both sides are reduced to key sets after removeSelf, so order and repeated keys don't
        // affect the result.
        val a = groupChat.members.removeSelf().map { it.key }.toSet()
        val b = participantsSet.removeSelf().map { it.key }.toSet()
        return a == b
    }
}
