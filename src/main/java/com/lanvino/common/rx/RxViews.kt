/*
 * Extension helpers that subscribe a stream on the Android main thread, send errors to
 * CrashInDebug, and register the subscription in a caller-owned CompositeDisposable.
 */
package com.lanvino.common.rx

import com.lanvino.common.util.CrashInDebug
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

/**
 * Clearing or disposing startStopDisposables stops delivery to block, and block always runs on the
 * main thread.
 */
fun <T> Observable<T>.subscribeOnStart(startStopDisposables: CompositeDisposable, block: (T) -> Unit) {
    this
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                    { block(it) },
                    { CrashInDebug.with(TAG, it) }
            )
            .addTo(startStopDisposables)
}

/**
 * Flowable counterpart with the same threading, error routing and disposal rules.
 */
fun <T> Flowable<T>.subscribeOnStart(startStopDisposables: CompositeDisposable, block: (T) -> Unit) {
    this
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ block(it) }, { CrashInDebug.with(TAG, it) })
            .addTo(startStopDisposables)
}

private const val TAG = "RxViews"
