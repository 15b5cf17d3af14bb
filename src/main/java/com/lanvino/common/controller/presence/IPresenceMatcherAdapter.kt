package com.lanvino.common.controller.presence

/**
 * Implemented by adapters that accept a presence matcher.
 */
interface IPresenceMatcherAdapter {

    /**
     * Null is accepted, so implementations must cope with having no matcher.
     */
    fun setPresenceMatcher(presenceMatcher: IPresenceMatcher?)
}
