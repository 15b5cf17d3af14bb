/*
 * Callbacks that deliver the user's allow or decline choice for a user agent.
 */
package com.lanvino.common.briaapi

interface AccessListener {

    fun onAllowed(userAgent: String)

    fun onDeclined(userAgent: String)

}
