/*
 * Receives each participant lookup result, which ParticipantMatcher delivers on the main thread.
 */
package com.lanvino.common.controller.collaboration.utils.matcher

interface OnParticipantMatchedListener {
    fun onParticipantMatched(matched: ParticipantMatch)
}
