/*
 * Builds ImListAdapterMentionsHelper over xmppBuddies only, so SIP buddies are not passed to it.
 * No teardown is registered.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.adapter.ImListAdapterMentionsHelper

/**
 * Produces [ImListAdapterMentionsHelper]
 */
internal object ImListAdapterMentionsHelperProvider : () -> ImListAdapterMentionsHelper {
    override fun invoke(): ImListAdapterMentionsHelper = with(BriaGraph) {
        ImListAdapterMentionsHelper(xmppBuddies)
    }
}
