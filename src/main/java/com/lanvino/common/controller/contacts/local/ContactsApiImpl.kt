/*
 * Wraps the system contacts provider: it counts contacts, creates, updates and removes them
 * through ContactManager, and publishes contact URIs on one serialized subject that callers read
 * through observable. URIs come from a ContentObserver on the contacts URI and from each
 * successful write. The observer is registered at construction if READ_CONTACTS is already
 * granted, or later when PermissionsObservable reports that grant. destroy disposes the permission
 * subscription, unregisters the observer and completes the subject, so no events follow it.
 */
package com.lanvino.common.controller.contacts.local

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract

import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.permission.PermissionsObservable
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class ContactsApiImpl(
    private val context: Context,
    settings: Settings,
    private val contactsDB: () -> ContactsDB
) {

    companion object {
        private const val TAG = "ContactsApiImpl"

        /**
         * Appends the id to the contacts content URI, so "42" becomes the URI for contact 42; an
         * id that is not a Long makes toLong throw NumberFormatException.
         */
        private fun getContactUri(contactId: String) = ContactsContract.Contacts.CONTENT_URI
            .let { contactsUri -> ContentUris.withAppendedId(contactsUri, contactId.toLong()) }
    }

    private var mContactsObserver: ContentObserver? = null
    /**
     * Serialized because onNext is called both from the main-thread observer and from whatever
     * thread runs the write Singles and Completable.
     */
    private val mBridgeObservable: Subject<Uri> = PublishSubject.create<Uri>().toSerialized()
    private val mPermissionsObservableDisposable: Disposable

    init {
        // Each READ_CONTACTS grant calls registerObserver, which does nothing once an observer
        // exists; errors in the stream are only logged.
        mPermissionsObservableDisposable = PermissionsObservable.observable
            .subscribeOn(Schedulers.io())
            .filter { (_, permission, _) -> permission == Manifest.permission.READ_CONTACTS }
            .filter { (_, _, granted) -> granted }
            .subscribe({ (_, _, _) ->
                registerObserver()
            }, { e -> Log.e(TAG, "", e) })
        // Covers the case where permission was granted before construction, when no grant event
        // will arrive.
        registerObserver()
    }

    fun count(): Int {
        if (!PermissionHandler.checkPermission(context, Manifest.permission.READ_CONTACTS)) {
            Log.w(TAG, "READ_CONTACTS permission is not granted")
            // A return of 0 can mean no permission, no contacts, a null cursor or a failed query.
            return 0
        }
        try {
            context.contentResolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                arrayOf(ContactsContract.Contacts._ID),
                null, null, null
            )?.use { return it.count }
        } catch (e: Exception) {
            CrashInDebug.with(TAG, e)
        }
        return 0
    }

    val observable: Observable<Uri>
        get() = mBridgeObservable

    fun createContact(newContact: Contact): Single<String> {
        // Nothing runs until subscription, and the caller picks the scheduler; an empty id is
        // turned into an error, and the URI is emitted only on success.
        return Single
            .fromCallable {
                ContactManager(context, contactsDB.invoke())
                    .createContact(newContact)
                    .also { contactId ->
                        if (contactId.isEmpty()) throw Exception("Create contact failed")
                        mBridgeObservable.onNext(getContactUri(contactId))
                    }
            }
    }

    fun updateContact(updatedContact: Contact): Single<String> {
        return Single
            .fromCallable {
                if (!ContactManager(context, contactsDB.invoke()).updateContact(updatedContact)) {
                    throw Exception("Update contact [id = ${updatedContact.id}] failed")
                }
                // The URI is emitted only after ContactManager reports success; a failure throws
                // before it.
                mBridgeObservable.onNext(getContactUri(updatedContact.id))
                updatedContact.id
            }
    }

    fun removeContact(contactId: String): Completable {
        return Completable
            .fromAction {
                if (!ContactManager(context, contactsDB.invoke()).removeContact(contactId)) {
                    throw Exception("Remove contact [id = $contactId] failed")
                }
                mBridgeObservable.onNext(getContactUri(contactId))
            }
    }

    fun destroy() {
        mPermissionsObservableDisposable.dispose()
        unregisterObserver()
    }

    private fun registerObserver() {
        if (!PermissionHandler.checkPermission(context, Manifest.permission.READ_CONTACTS)) {
            Log.d(TAG, "READ_CONTACTS permission is not granted yet")
            return
        }
        // Stops a second registration when the grant event arrives after init has already
        // registered.
        if (mContactsObserver != null) {
            Log.d(TAG, "Contacts observer already registered")
            return
        }
        mContactsObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {

            override fun onChange(selfChange: Boolean) {
                // Forwards the overload with no URI using the whole contacts URI, so subscribers
                // always receive a Uri.
                onChange(selfChange, ContactsContract.Contacts.CONTENT_URI)
            }

            override fun onChange(selfChange: Boolean, uri: Uri) {
                mBridgeObservable.onNext(uri)
            }
        }
        // With notifyForDescendants false, only notifications for this exact URI or its ancestors
        // reach the observer.
        context.contentResolver.registerContentObserver(
            ContactsContract.Contacts.CONTENT_URI,
            false,
            mContactsObserver!!
        )
        Log.d(TAG, "Contacts observer successfully registered")
    }

    private fun unregisterObserver() {
        // After onComplete the PublishSubject ignores later onNext calls, so writes made after
        // destroy emit nothing.
        mBridgeObservable.onComplete()
        if (mContactsObserver != null) {
            context.contentResolver.unregisterContentObserver(mContactsObserver!!)
            mContactsObserver = null
        }
    }
}
