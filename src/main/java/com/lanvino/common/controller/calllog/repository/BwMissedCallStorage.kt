package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.schedulers.Schedulers

/**
 * Keeps a map, persisted in settings, from missed-call externalId to an unread flag, and publishes
 * the unread count after every write.
 */
internal class BwMissedCallStorage(private val settings: Settings) {

    private var mMissedCallsList: List<CallLogEntity> = emptyList()
    private val mCountOfUnreadMissedCallsBehaviorProcessor =
        BehaviorProcessor.createDefault(calculateCountOfUnreadMissedCalls())
    /**
     * Declared after mMissedCallsList because its initial value reads that property.
     */
    private val mUnreadMissedCallsBehaviorProcessor =
        BehaviorProcessor.createDefault(mMissedCallsList)

    fun update(missedCalls: List<CallLogEntity>) {
        mMissedCallsList = missedCalls
        val currentMap = getMissedCallsIdMap()
        val incomingMap = getNewMissedCallsIdMap(missedCalls)

        // Keep the read state of calls that were already known
        if (currentMap?.isEmpty() == false) {
            // Only ids in the new list survive. Known ids keep their stored flag, new ids start
            // unread, and ids no longer reported are dropped.
            incomingMap.entries.forEach {
                currentMap[it.key]?.let { isUnread -> it.setValue(isUnread) }
            }
        }

        setMissedCallsIdMap(incomingMap)
    }

    fun getCountOfUnreadMissedCalls(): Flowable<Int> {
        return mCountOfUnreadMissedCallsBehaviorProcessor
            .subscribeOn(Schedulers.io())
            .onBackpressureLatest()!!
    }

    fun getUnreadMissedCalls(): Flowable<List<CallLogEntity>> {
        return mUnreadMissedCallsBehaviorProcessor
            .subscribeOn(Schedulers.io())
            .onBackpressureLatest()!!
    }

    fun calculateCountOfUnreadMissedCalls(): Int {
        // With no stored map yet, the count is 0.
        return getMissedCallsIdMap()?.filterValues { it }?.size ?: 0
    }

    fun markAllRead() {
        // With no stored map, null is written back, and the count is still republished.
        setMissedCallsIdMap(getMissedCallsIdMap()?.mapValuesTo(mutableMapOf()) { false })
    }

    private fun getMissedCallsIdMap(): MutableMap<String, Boolean>? {
        return settings.getMap(
            ESetting.BroadWorksMissedCallsIdMap,
            String::class.java,
            Boolean::class.javaObjectType
        )
    }

    private fun setMissedCallsIdMap(missedCallsIdMap: Map<String, Boolean>?) {
        settings.set(ESetting.BroadWorksMissedCallsIdMap, missedCallsIdMap)
        mCountOfUnreadMissedCallsBehaviorProcessor.onNext(calculateCountOfUnreadMissedCalls())
    }

    private fun getNewMissedCallsIdMap(calLogs: List<CallLogEntity>): MutableMap<String, Boolean> {
        // Duplicate externalIds collapse into one entry, so ids a, a, b give {a=true, b=true} and
        // a count of 2.
        return calLogs.filter { it.callType == CallType.MISSED }.map { it.externalId to true }
            .toMap(mutableMapOf())
    }
}
