/*
 * Holds a BriaGraph instance and passes each call on to its startContactsSearch().
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.local.ContactFetcher

internal class CallHeadsContactsSearch(
        private val graph: BriaGraph
) : () -> ContactFetcher.Builder {

    override fun invoke(): ContactFetcher.Builder =

        graph.startContactsSearch()
}
