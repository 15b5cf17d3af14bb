/*
 * Wraps two call-log DAOs as RxJava sources, deferring each blocking DAO call with
 * Single.fromCallable and subscribing every chain on the io scheduler. Owner-scoped queries and
 * bulk deletes pass settings.owner, while the three streams follow rxSettingsOwner and switch to a
 * new DAO query whenever the owner changes. Writes and deletes by entity or id pass no owner.
 */
package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.db.calllogtable.DeleteDao
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.rx.RxSettingsOwner
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * Open, with protected dependencies, so a subclass can override single operations and still reach
 * the same DAOs and settings.
 */
open class LocalDbRepoImpl(
        protected val baseDao: CallLogBaseDao,
        protected val deleteDao: DeleteDao,
        protected val settings: Settings,
        protected val rxSettingsOwner: RxSettingsOwner
): CallLogRepo {

    /**
     * The insert runs only when subscribed, on an io thread, and emits the Long that baseDao.put
     * returns.
     */
    override fun put(entity: CallLogEntity): Single<Long> {
        return Single.fromCallable { baseDao.put(entity) }.subscribeOn(Schedulers.io())
    }

    override fun put(entities: List<CallLogEntity>): Single<List<Long>> {
        return Single.fromCallable { baseDao.put(entities) }.subscribeOn(Schedulers.io())
    }

    override fun update(entity: CallLogEntity): Single<Int> {
        return Single.fromCallable { baseDao.update(entity) }.subscribeOn(Schedulers.io())
    }

    override fun update(entities: List<CallLogEntity>): Single<Int> {
        return Single.fromCallable { baseDao.update(entities) }.subscribeOn(Schedulers.io())
    }

    /**
     * settings.owner is read when get is called, not when it is subscribed; the fromCallable
     * methods below read it at subscription time instead.
     */
    override fun get(id: Long): Maybe<CallLogEntity> {
        return baseDao.get(id, settings.owner).subscribeOn(Schedulers.io())
    }

    override fun getLast(callType: CallType): Maybe<CallLogEntity> {
        return baseDao.getLast(callType, settings.owner).subscribeOn(Schedulers.io())
    }

    /**
     * LATEST keeps only the newest owner if emissions outpace the downstream, and switchMap drops
     * the previous owner's query, so one emitted list never mixes two owners.
     */
    override fun getAll(): Flowable<List<CallLogEntity>> {
        return rxSettingsOwner.behaviorObservable
                .toFlowable(BackpressureStrategy.LATEST)
                .switchMap { baseDao.callLogChanges(it) }
                .subscribeOn(Schedulers.io())
    }

    /**
     * Only each entity's id reaches the DAO, so other fields have no effect on what is deleted.
     */
    override fun delete(entities: List<CallLogEntity>): Single<Unit> {
        return Single.fromCallable {
            deleteDao.delete(entities.map { it.id })
        }.subscribeOn(Schedulers.io())
    }

    override fun delete(entity: CallLogEntity): Single<Unit> {
        return Single.fromCallable {
            deleteDao.delete(entity.id)
        }.subscribeOn(Schedulers.io())
    }

    /**
     * user must be passed by name because it follows the vararg parameter that the spread operator
     * fills.
     */
    override fun delete(vararg callTypes: CallType): Single<Unit> {
        return Single.fromCallable {
            deleteDao.delete(*callTypes, user = settings.owner)
        }.subscribeOn(Schedulers.io())
    }

    override fun deleteAll(): Single<Unit> {
        return Single.fromCallable {
            deleteDao.deleteAll(settings.owner)
        }.subscribeOn(Schedulers.io())
    }

    override fun markAllRead(): Single<Unit> {
        return Single.fromCallable {
            baseDao.markAllRead(settings.owner)
        }.subscribeOn(Schedulers.io())
    }

    override fun getCountOfUnreadMissedCalls(): Flowable<Int> {
        // Like getAll, each owner emission replaces the previous DAO query via switchMap, so the
        // count follows the current owner.
        return rxSettingsOwner.behaviorObservable
                .toFlowable(BackpressureStrategy.LATEST)
                .switchMap { baseDao.countOfUnreadMissedCallsChanges(it) }
                .subscribeOn(Schedulers.io())
    }

    /**
     * distinctUntilChanged drops a list equal to the one just emitted, for example when the DAO
     * stream yields the same rows twice in a row.
     */
    override fun getUnreadMissedCalls(): Flowable<List<CallLogEntity>> {
        return rxSettingsOwner.behaviorObservable
                .toFlowable(BackpressureStrategy.LATEST)
                .switchMap { baseDao.countUnreadMissedCallsChanges(it) }
                .distinctUntilChanged()
                .subscribeOn(Schedulers.io())
    }

    /**
     * A one-shot count for the owner at call time; unlike the streams above, it does not follow
     * later owner changes.
     */
    override fun getCount(): Single<Int> {
        return baseDao.getCount(settings.owner)
                .subscribeOn(Schedulers.io())
    }

    /**
     * No subscriptions or resources are held here, so there is nothing to release.
     */
    override fun destroy() {
        // noop
    }
}
