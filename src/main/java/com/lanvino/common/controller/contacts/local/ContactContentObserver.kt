/*
 * Watches the contacts provider for one subscribed local contact and pushes a freshly fetched copy
 * into the Rx emitter whenever that contact's last-updated timestamp changes. It completes the
 * stream once the timestamp can no longer be read, and keeps the timestamp in the owning
 * ContactFetchOnSubscribe.
 */
package com.lanvino.common.controller.contacts.local

import android.database.ContentObserver
import android.net.Uri
import android.text.TextUtils
import io.reactivex.ObservableEmitter

internal class ContactContentObserver(
        private val outer: ContactFetchOnSubscribe,
        private val contactUri: Uri,
        private val emitter: ObservableEmitter<Contact>
) : ContentObserver(null) {
    override fun onChange(selfChange: Boolean) {
        val timestamp = outer.fetcher.getContactTimestamp(contactUri)
        if (TextUtils.isEmpty(timestamp)) {
            // contact was removed
            emitter.onComplete()
            return
        }
        // re-fetch only when the contact itself was updated
        if (timestamp != outer.mContactTimestamp) {
            outer.mContactTimestamp = timestamp
            val contact = outer.fetcher.fetch()
            // A null re-fetch emits nothing and leaves the stream open; the stored timestamp has
            // already moved on, so the same change is not retried.
            if (contact != null) {
                emitter.onNext(contact)
            }
        }
    }
}
