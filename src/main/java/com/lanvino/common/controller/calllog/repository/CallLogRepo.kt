package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

/**
 * Reactive call-log store. CallLogRepoManager forwards every call to whichever implementation the
 * current settings select.
 */
interface CallLogRepo {

    /**
     * Puts given entity into the repository
     *
     * @return id of the [CallLogEntity]
     */
    fun put(entity: CallLogEntity): Single<Long>

    /**
     * Puts given list of items
     */
    fun put(entities: List<CallLogEntity>): Single<List<Long>>

    /**
     * Updates entity in the repository
     */
    fun update(entity: CallLogEntity): Single<Int>

    /**
     * Updates a list of items in the repository
     */
    fun update(entities: List<CallLogEntity>): Single<Int>

    /**
     * Obtains entity as [Maybe] with given id
     */
    fun get(id: Long): Maybe<CallLogEntity>

    fun getLast(callType: CallType): Maybe<CallLogEntity>

    /**
     * Returns all entities in the storage in
     * reactive way([Flowable])
     */
    fun getAll(): Flowable<List<CallLogEntity>>

    fun delete(entities: List<CallLogEntity>): Single<Unit>

    fun delete(entity: CallLogEntity): Single<Unit>

    /**
     * Takes any number of types. Entries matching any of them are deleted.
     */
    fun delete(vararg callTypes: CallType): Single<Unit>

    fun deleteAll(): Single<Unit>

    fun markAllRead(): Single<Unit>

    fun getCountOfUnreadMissedCalls(): Flowable<Int>

    fun getUnreadMissedCalls(): Flowable<List<CallLogEntity>>

    fun getCount(): Single<Int>

    /**
     * Forces repo to clean earlier acquired resources
     */
    fun destroy()
}
