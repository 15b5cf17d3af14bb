/*
 * Each invocation asks the BriaGraph to start a contacts search and returns its ContactFetcher
 * builder.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.contacts.local.ContactFetcher
import com.lanvino.common.modules.BriaGraph

class StartContactsSearchFunction(private val graph: BriaGraph) : (() -> ContactFetcher.Builder) {
    override fun invoke(): ContactFetcher.Builder = graph.startContactsSearch()
}
