/*
 * Unregisters the contact observer from the owning fetcher's content resolver when the Rx
 * subscription is disposed, which stops further update emissions.
 */
package com.lanvino.common.controller.contacts.local

import io.reactivex.functions.Cancellable

internal class ContactFetchCancellable(
        private val outer: ContactFetchOnSubscribe,
        private val contentObserver: ContactContentObserver
) : Cancellable {
    override fun cancel() {
        outer.fetcher.context.contentResolver.unregisterContentObserver(contentObserver)
    }
}
