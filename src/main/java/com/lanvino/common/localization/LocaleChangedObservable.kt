/*
 * Turns system locale-change broadcasts into an Rx stream of signals. A receiver registered at
 * construction pushes a signal into a serialized subject on each broadcast. getStringObservable
 * maps each signal to a string lookup and emits one up front. Call shutdown to unregister the
 * receiver.
 */
package com.lanvino.common.localization

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.Log
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class LocaleChangedObservable(private val application: Application) {

    /**
     * Call once when done, since unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    fun shutdown() {
        application.unregisterReceiver(receiver)
    }

    private val mSubject: Subject<GenericSignal> = PublishSubject.create<GenericSignal>().toSerialized()
    val rxObservable: Observable<GenericSignal> get() = mSubject

    /**
     * Emits a lookup at once, so subscribers can resolve strings before any change, then a new one
     * after each locale change.
     */
    val getStringObservable: Observable<(Int) -> String>
        get() = rxObservable
            .map<(Int) -> String> { application::getString }
            .startWith({ id: Int -> application.getString(id) } as (Int) -> String)

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            Log.d(LocaleChangedObservable::class.java.simpleName, intent?.toURI())
            mSubject.onNext(GenericSignal)
        }
    }

    // Registered after the subject and receiver are initialized
    init {
        application.registerReceiver(receiver, IntentFilter(Intent.ACTION_LOCALE_CHANGED))
    }
}
