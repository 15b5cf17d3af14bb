/*
 * Teardown callback that FavoritesApiProvider registers for shutdown; it calls destroy on the
 * given FavoritesApiImpl.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl

internal object FavoritesApiDestroyer : Function1<@JvmSuppressWildcards FavoritesApiImpl, @JvmSuppressWildcards Unit> {
    override fun invoke(it: FavoritesApiImpl) {
        it.destroy()
    }
}
