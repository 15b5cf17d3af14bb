/*
 * Builds a FavoritesApiImpl from the contacts API, settings and reactive settings, and registers
 * FavoritesApiDestroyer as its teardown.
 */
package com.lanvino.common.modules

import android.content.Context
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl

internal object FavoritesApiProvider : Function0<@JvmSuppressWildcards FavoritesApiImpl> {
    /**
     * Contact searches are passed as a supplier, so the graph is asked only when FavoritesApiImpl
     * invokes it.
     */
    override fun invoke(): FavoritesApiImpl = BriaGraph.registerForShutdown(
        FavoritesApiImpl(
            BriaGraph.application as Context,
            BriaGraph.contactsApi,
            BriaGraph.settings,
            BriaGraph.rxSettingsOwner,
            ContactsSearchSupplier(BriaGraph)
        ), FavoritesApiDestroyer
    )
}
