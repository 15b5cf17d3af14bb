/*
 * Assembles PttConversations from about twenty BriaGraph dependencies, including the PTT channels,
 * mute, audio device, call log and notification pieces. It also takes the SIP stack observable and
 * a string lookup that resolves resource ids through BriaGraph.
 */
package com.lanvino.common.modules

import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable

/**
 * Produces [PttConversations]
 */
internal object PttConversationsProvider : () -> PttConversations {
    /**
     * blockingFirst holds the calling thread until the buddy name formatter observable emits. If
     * that observable completes without emitting, blockingFirst throws instead.
     */
    override fun invoke() = PttConversations(
        BriaGraph.application,
        PttConversationsStringLookup(BriaGraph),
        BriaGraph.pushToTalk,
        SipStackManagerInstanceObservable.getObservable(),
        BriaGraph.settings,
        BriaGraph.toaster,
        BriaGraph.phoneCtrl,
        BriaGraph.accountsRx,
        BriaGraph.accounts,
        BriaGraph.rxSettings,
        BriaGraph.pttCallLog,
        BriaGraph.systemServices,
        BriaGraph.pttChannels,
        BriaGraph.pttMute,
        BriaGraph.pttAudioDevice,
        BriaGraph.permissionChecker,
        BriaGraph.backgroundOrForegroundObservable,
        BriaGraph.xmppBuddies,
        BriaGraph.getXmppBuddyNameFormatter().blockingFirst(),
        BriaGraph.notificationPtt
    )
}
