/*
 * Exposes graph.startContactsSearch as a function; FavoritesApiProvider hands it to
 * FavoritesApiImpl.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.local.ContactFetcher

internal class ContactsSearchSupplier(private val graph: BriaGraph) : Function0<ContactFetcher.Builder> {
    override fun invoke(): ContactFetcher.Builder = graph.startContactsSearch()
}
