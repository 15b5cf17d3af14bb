/*
 * Wraps the PTT call-log DAO in RxJava types so database reads and writes run on the IO scheduler,
 * and nothing touches the database until a subscriber arrives. Writes return a Single with the
 * DAO's result or a Completable. The two Flowable queries follow the owner stream from BriaGraph
 * and restart the DAO query whenever the owner changes.
 */
package com.lanvino.common.controller.calllog

import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.rx.RxSettingsOwner

import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class PttCallLog(
    private val db: CallLogDatabase,
    val settings: Settings,
    rxSettingsOwner: RxSettingsOwner
) {

    /**
     * The DAO's return value becomes the Single's value; the insert runs on an IO thread only once
     * subscribed.
     */
    fun add(entity: PttCallLogEntity) = Single.fromCallable {
        db.pttCallLogDao().put(entity)
    }.subscribeOn(Schedulers.io())

    fun add(entity: List<PttCallLogEntity>) = Single.fromCallable {
        db.pttCallLogDao().put(entity)
    }.subscribeOn(Schedulers.io())

    fun update(entity: PttCallLogEntity) = Single.fromCallable {
        db.pttCallLogDao().update(entity)
    }.subscribeOn(Schedulers.io())

    fun update(entity: List<PttCallLogEntity>) = Single.fromCallable {
        db.pttCallLogDao().update(entity)
    }.subscribeOn(Schedulers.io())

    /**
     * Completable.fromCallable discards the DAO's result and signals only completion or the thrown
     * error.
     */
    fun delete(entity: PttCallLogEntity) = Completable.fromCallable {
        db.pttCallLogDao().delete(entity)
    }.subscribeOn(Schedulers.io())

    fun delete(entity: List<PttCallLogEntity>) = Completable.fromCallable {
        db.pttCallLogDao().delete(entity)
    }.subscribeOn(Schedulers.io())

    /**
     * Unlike deleteAll, no owner is passed, so the DAO call receives only the type.
     */
    fun deleteAllByType(type: PttCallType) = Completable.fromCallable {
        db.pttCallLogDao().deleteAllByType(type)
    }.subscribeOn(Schedulers.io())

    /**
     * settings.owner is read inside the callable, so the owner current at subscription time is
     * used.
     */
    fun deleteById(id: Long) = Completable.fromCallable {
        db.pttCallLogDao().deleteById(id, settings.owner)
    }.observeOn(Schedulers.io()).subscribeOn(Schedulers.io())

    fun deleteAll() = Completable.fromCallable {
        db.pttCallLogDao().deleteAll(settings.owner)
    }.observeOn(Schedulers.io()).subscribeOn(Schedulers.io())

    fun markAllAsSeen() = Completable.fromCallable {
        db.pttCallLogDao().markAllAsSeen(settings.owner)
    }.observeOn(Schedulers.io()).subscribeOn(Schedulers.io())


    /**
     * Here settings.owner is read when getAllByType is called, so a later owner change does not
     * affect the returned stream.
     */
    fun getAllByType(type: PttCallType) =
        db.pttCallLogDao().getAllByOwnerAndType(settings.owner, type)
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())

    /**
     * switchMap drops the previous owner's count query when a new owner arrives, and LATEST keeps
     * only the newest owner if downstream lags.
     */
    fun countOfUnseenMissedLogs(): Flowable<Int> =
        BriaGraph.rxSettingsOwner.behaviorObservable.observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
            .toFlowable(BackpressureStrategy.LATEST)
            .switchMap {
                db.pttCallLogDao().countOfUnseenMissedLogs(it)
            }

    /**
     * Same owner-following pattern as countOfUnseenMissedLogs, emitting the current owner's entity
     * list.
     */
    fun changes(): Flowable<List<PttCallLogEntity>> =
        BriaGraph.rxSettingsOwner.behaviorObservable.observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
            .toFlowable(BackpressureStrategy.LATEST)
            .switchMap {
                db.pttCallLogDao().changesBy(it)
            }

}
