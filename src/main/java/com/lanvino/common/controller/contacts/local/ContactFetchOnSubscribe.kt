/*
 * Supplies the subscribe logic for the Observable built by ContactFetcher. It fetches once and
 * emits the result, then either completes or, for local contacts, keeps the stream open by
 * registering a ContactContentObserver. A ContactFetchCancellable removes that observer on
 * dispose, and the last seen update timestamp kept here is shared with the observer.
 */
package com.lanvino.common.controller.contacts.local

import android.content.ContentUris
import android.provider.ContactsContract
import android.text.TextUtils
import com.lanvino.common.util.Log
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal class ContactFetchOnSubscribe internal constructor(
        internal val fetcher: ContactFetcher) : ObservableOnSubscribe<Contact> {
    internal var mContactTimestamp: String = ""

    override fun subscribe(emitter: ObservableEmitter<Contact>) {
        try {
            val contact = fetcher.fetch()
            if (contact == null) {
                emitter.tryOnError(NullPointerException("Contact is null, not found or removed"))
                return
            }
            emitter.onNext(contact)
            // Only contacts backed by an Android row can be observed; buddy, voicemail, directory
            // and other results complete right after their single emission.
            if ((contact.type == Contact.Type.LOCAL) || (contact.type == Contact.Type.LOCAL_AND_BUDDY)) {
                // listen to contact updated events using content provider
                val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.intId.toLong())
                mContactTimestamp = fetcher.getContactTimestamp(uri)
                if (TextUtils.isEmpty(mContactTimestamp)) {
                    // contact was removed
                    emitter.onComplete()
                    return
                }
                val et = ContactContentObserver(this, uri, emitter)
                // The observer is registered on the whole contacts URI, so any contact change
                // wakes it, and it then filters by this contact's own timestamp.
                fetcher.context.contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                        false, et)
                emitter.setCancellable(ContactFetchCancellable(this, et))
            } else {
                emitter.onComplete()
            }
        } catch (e: Exception) {
            Log.e("ContactFetcher", "Contacts exception: ", e)
            emitter.tryOnError(e)
        }
    }
}
