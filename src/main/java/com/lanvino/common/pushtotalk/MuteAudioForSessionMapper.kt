/*
 * Maps a session paired with the speakerphone flag to whether audio output should be muted. Muting
 * needs the speakerphone flag set and an ongoing incoming session in the Active or Talking state.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.pushtotalk.PttConversations.PttSession
import com.lanvino.common.pushtotalk.PttConversations.PttSession.Some.Ongoing.Direction
import com.lanvino.common.pushtotalk.PttConversations.PttSession.Some.Ongoing.State

import io.reactivex.functions.Function

object MuteAudioForSessionMapper : Function<Pair<PttSession, Boolean>, Boolean> {
    /**
     * @return true if audio should be muted for the [session]
     */
    override fun apply(it: Pair<PttSession, Boolean>): Boolean {
        val session = it.first
        val isSpeakerPhoneOn = it.second
        // These whens are expressions with no else branch, so a new state, direction or session
        // kind will not compile until it is mapped here.
        val isTransmittingIntoSpeaker =
            when (session) {
                is PttSession.Some.Ongoing ->
                    when (session.direction) {
                        is Direction.Incoming ->
                            when (session.state) {
                                State.Idle -> false
                                State.Initiated -> false
                                State.Active -> true
                                State.Talking -> true
                                State.Ending -> false
                            }
                        Direction.Outgoing -> false
                    }
                is PttSession.Some.Tentative -> false
                PttSession.None -> false
            }
        // Incoming Talking with speakerphone off gives false, and the same session with
        // speakerphone on gives true.
        return isSpeakerPhoneOn && isTransmittingIntoSpeaker
    }
}
