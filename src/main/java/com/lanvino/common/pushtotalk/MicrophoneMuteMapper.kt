/*
 * Maps a push-to-talk session to whether the microphone should be muted. Only an ongoing outgoing
 * session outside Talking mutes, so Outgoing plus Active gives true. Incoming, tentative and
 * absent sessions always give false.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.pushtotalk.PttConversations.PttSession
import com.lanvino.common.pushtotalk.PttConversations.PttSession.Some.Ongoing.Direction
import com.lanvino.common.pushtotalk.PttConversations.PttSession.Some.Ongoing.State

import io.reactivex.functions.Function

object MicrophoneMuteMapper : Function<PttSession, Boolean> {
    /**
     * @return true if microphone should be muted for the session [it]
     */
    override fun apply(it: PttSession) =
        when (it) {
            is PttSession.Some.Ongoing -> it.direction is Direction.Outgoing && it.state != State.Talking
            else -> false
        }
}
