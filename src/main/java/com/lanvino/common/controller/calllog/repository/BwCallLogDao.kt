/*
 * Keeps a call history that is fetched from a BroadWorks XSI server and cached in memory, exposed
 * through the CallLogRepo reactive interface. Server loads run on the io scheduler, replace the
 * cached map, and push a newest-first list into a replaying subject that getAll subscribers
 * observe. Deletes remove entries locally and emit at once, then ask the server to delete; if that
 * fails, a fresh server load resyncs the cache. Which server endpoint a delete uses depends on the
 * call-log API that the most recent load succeeded with, so a load must precede any meaningful
 * delete. Missed-call storage is refreshed with every list this class emits.
 */
package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.bw.BWServiceMgtController
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager
import com.lanvino.common.util.broadworks.BroadWorksException
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

import java.util.concurrent.ConcurrentHashMap

class BwCallLogDao(
    private val settings: Settings,
    private val broadWorksModule: BroadworksModule,
    private val bwServiceMgtController: BWServiceMgtController
) : CallLogRepo {

    companion object {
        private const val TAG = "BwCallLogDao"
    }

    /**
     * Records which call-log API the last load used; deletes dispatch on it.
     */
    private enum class ServiceApi { NONE, BASIC, ENHANCED}

    /**
     * At most one server load is tracked; each new trigger disposes the previous one, so only the
     * latest load can emit.
     */
    private var mLoadDataFromServerDisposable: Disposable? = null

    private var mCurrentServiceApi = ServiceApi.NONE

    /**
     * Cache keyed by entity id, written from io threads by loads and read or modified from caller
     * threads.
     */
    private val mAllDataMap = ConcurrentHashMap<Long, CallLogEntity>()

    /**
     * Serialized so onNext calls from io threads and caller threads reach subscribers one at a
     * time; as a BehaviorSubject it replays the latest list to each new subscriber.
     */
    private val mGetAllSubject: Subject<List<CallLogEntity>> = BehaviorSubject.create<List<CallLogEntity>>().toSerialized()
    /**
     * LATEST backpressure lets a slow subscriber skip intermediate lists and receive only the
     * newest one.
     */
    private val mGetAllFlowable = mGetAllSubject.toFlowable(BackpressureStrategy.LATEST)

    /**
     * Holds pending server deletes; deleteAll and destroy clear it.
     */
    private var mDeleteDataFromServerDisposable = CompositeDisposable()

    /**
     * Receives every emitted list and derives the unread missed-call data from it.
     */
    private val mMissedCallStorage = BwMissedCallStorage(settings)

    /**
     * The given entities are ignored; storing means reloading from the server, and the returned id
     * is a placeholder, not a real key.
     */
    override fun put(entities: List<CallLogEntity>): Single<List<Long>> {
        mLoadDataFromServerDisposable?.dispose()
        mLoadDataFromServerDisposable = loadDataFromServerObservable()
            .subscribeOn(Schedulers.io())
            .subscribe(
                Consumer { mGetAllSubject.onNext(it) },
                Consumer { Log.e(TAG, "Load data from server error", it) },
                Action { }
            )
        return Single.just(listOf(0L))
    }

    /**
     * Same as the list version: triggers a server reload and returns a placeholder id.
     */
    override fun put(entity: CallLogEntity): Single<Long> {
        mLoadDataFromServerDisposable?.dispose()
        mLoadDataFromServerDisposable = loadDataFromServerObservable()
            .subscribeOn(Schedulers.io())
            .subscribe(
                Consumer { mGetAllSubject.onNext(it) },
                Consumer { Log.e(TAG, "Load data from server error", it) },
                Action { }
            )
        return Single.just(0L)
    }

    override fun update(entity: CallLogEntity): Single<Int> {
        // no support
        return Single.just(0)
    }

    override fun update(entities: List<CallLogEntity>): Single<Int> {
        // no support
        return Single.just(0)
    }

    override fun get(id: Long): Maybe<CallLogEntity> {
        // fromCallable treats a null result as empty, so an unknown id completes the Maybe with no
        // value.
        return Maybe.fromCallable { mAllDataMap[id] }
    }

    override fun getLast(callType: CallType): Maybe<CallLogEntity> {
        return Maybe.fromCallable {
            // The list is sorted newest first, so the first match is the most recent entry of that
            // type; with no match the Maybe completes empty.
            toSortedList(mAllDataMap).firstOrNull { it.callType == callType }
        }
    }

    /**
     * Each call restarts the server load, cancelling one still in progress.
     */
    override fun getAll(): Flowable<List<CallLogEntity>> {
        mLoadDataFromServerDisposable?.dispose()

        mLoadDataFromServerDisposable = loadDataFromServerObservable()
            .subscribeOn(Schedulers.io())
            .subscribe(
                Consumer { mGetAllSubject.onNext(it) },
                Consumer { Log.e(TAG, "Load data from server error", it) }
            )

        // Each new subscriber is sent the cached list on subscribe (the subject replays its latest
        // list to a subscriber added after it) and gets the server result later.
        return mGetAllFlowable
            .doOnSubscribe {
                mGetAllSubject.onNext(toSortedList(mAllDataMap))
            }
            .subscribeOn(Schedulers.io())
    }

    override fun delete(entities: List<CallLogEntity>): Single<Unit> {
        // Local removal and emission happen before the server call, so the UI updates without
        // waiting on the network.
        for (entity in entities) {
            mAllDataMap.remove(entity.id)
        }

        val sortedList = toSortedList(mAllDataMap)
        mMissedCallStorage.update(sortedList)
        mGetAllSubject.onNext(sortedList)

        // Server deletes still pending from an earlier call are left to finish; destroy() disposes them.
        for (entity in entities) {
            // On a server error the chain falls back to a full reload, replacing the optimistic
            // local state with what the server holds.
            val deleteDisposable: Disposable = deleteDataFromServerObservable(entity.externalId, entity.callType.ordinal)
                .subscribeOn(Schedulers.io())
                .onErrorResumeNext(loadDataFromServerObservable())
                .subscribe(
                    Consumer { mGetAllSubject.onNext(it) },
                    Consumer { Log.w(TAG, "Delete data error", it) }
                )
            mDeleteDataFromServerDisposable.plusAssign(deleteDisposable)
        }
        return Single.just(Unit)
    }

    override fun delete(vararg callTypes: CallType): Single<Unit> {
        // Builds the retained subset first; for example, with entries of two types and one of them
        // passed, only entries of the other type are kept.
        val partOfStoredMap = LinkedHashMap<Long, CallLogEntity>()
        for ((key, value) in mAllDataMap) {
            if (!callTypes.contains(value.callType)) {
                partOfStoredMap[key] = value
            }
        }
        // The cache is cleared and refilled rather than pruned in place.
        mAllDataMap.clear()
        mAllDataMap.putAll(partOfStoredMap)

        val sortedList = toSortedList(mAllDataMap)
        mMissedCallStorage.update(sortedList)
        mGetAllSubject.onNext(sortedList)

        for (callType in callTypes) {
            // The enum's ordinal is sent as the server call status, so reordering CallType changes
            // what the server is asked to delete.
            val deleteDisposable = deleteDataFromServerObservable(callStatus = callType.ordinal)
                .subscribeOn(Schedulers.io())
                .onErrorResumeNext(loadDataFromServerObservable())
                .subscribe(
                    Consumer { mGetAllSubject.onNext(it) },
                    Consumer { Log.w(TAG, "Delete data by $callType error", it) }
                )
            mDeleteDataFromServerDisposable.plusAssign(deleteDisposable)
        }
        return Single.just(Unit)
    }

    override fun delete(entity: CallLogEntity): Single<Unit> {
        return delete(listOf(entity))
    }

    override fun deleteAll(): Single<Unit> {
        // The cache is emptied and an empty list emitted before the server is contacted.
        mAllDataMap.clear()
        val sortedList = toSortedList(mAllDataMap)
        mMissedCallStorage.update(sortedList)
        mGetAllSubject.onNext(sortedList)

        // Pending per-entity and per-type deletes are disposed because the single
        // delete-everything request below supersedes them.
        mDeleteDataFromServerDisposable.clear()
        val deleteDisposable =
            deleteDataFromServerObservable()
                .subscribeOn(Schedulers.io())
                .onErrorResumeNext(loadDataFromServerObservable())
                .subscribe(
                    Consumer { mGetAllSubject.onNext(it) },
                    Consumer { Log.w(TAG, "Delete all data error", it) }
                )
        mDeleteDataFromServerDisposable.plusAssign(deleteDisposable)

        return Single.just(Unit)
    }

    override fun markAllRead(): Single<Unit> {
        // Affects only the missed-call storage; the cached entities and the getAll stream are
        // unchanged.
        mMissedCallStorage.markAllRead()
        return Single.just(Unit)
    }

    override fun getCountOfUnreadMissedCalls(): Flowable<Int> {
        return mMissedCallStorage.getCountOfUnreadMissedCalls()
    }

    override fun getUnreadMissedCalls(): Flowable<List<CallLogEntity>> {
        return mMissedCallStorage.getUnreadMissedCalls()
    }

    override fun getCount(): Single<Int> {
        // Single.just captures the size when getCount is called, not when the Single is
        // subscribed.
        return Single.just(mAllDataMap.size)
    }

    /**
     * Cancels pending deletes and the running load and empties the cache; the subject is not
     * completed, so existing subscribers stay attached.
     */
    override fun destroy() {
        mDeleteDataFromServerDisposable.clear()
        mLoadDataFromServerDisposable?.dispose()
        mAllDataMap.clear()
    }

    private fun loadDataFromServerObservable(): Observable<List<CallLogEntity>> {
        // fromCallable defers all work until subscription, which is why this can be passed to
        // onErrorResumeNext without contacting the server first.
        return Observable.fromCallable {
            // When BroadWorks is not fully enabled, nothing is fetched and the current cache is
            // returned unchanged.
            if (broadWorksModule.isBroadworksFullEnabled) {
                try {
                    val bwAccount: Account = broadWorksModule.broadWorksAccount!!
                    val username = bwAccount.getStr(EAccountSetting.BwUserName)
                    val password = bwAccount.getStr(EAccountSetting.BwPassword)
                    val domain = bwAccount.getStr(EAccountSetting.Domain)
                    val xsiServer = settings.getStr(ESetting.BroadWorksXsiServer)

                    // Results go into a fresh map and replace the cache only after a load
                    // succeeds, so a failed fetch leaves the old entries in place.
                    var dataMap = ConcurrentHashMap<Long, CallLogEntity>()
                    val isEnhancedSupported = bwServiceMgtController.isEnhancedCallLogsSupported
                    val isBasicSupported = bwServiceMgtController.isBasicCallLogsSupported
                    // With both APIs available, enhanced is tried first and any exception from it
                    // falls back to basic; a failure of the basic call itself is not caught here.
                    if (isEnhancedSupported && isBasicSupported) {
                        try {
                            val enhancedHistory = BroadWorksConnectionManager.loadEnhancedCallLogs(username, domain, password, xsiServer)
                            dataMap = BroadWorksObjectConversion.toCallLogEntityMap(enhancedHistory, bwAccount)
                            mCurrentServiceApi = ServiceApi.ENHANCED
                        } catch (e: Exception) {
                            Log.w(TAG, "Load Enhanced call logs failed [${e.message}], try to switch to Basic call logs")
                            val basicHistory = BroadWorksConnectionManager.loadBasicCallLogs(username, domain, password, xsiServer)
                            dataMap = BroadWorksObjectConversion.toCallLogEntityMap(basicHistory, bwAccount)
                            mCurrentServiceApi = ServiceApi.BASIC
                        }
                    } else if (isEnhancedSupported) {
                        val enhancedHistory = BroadWorksConnectionManager.loadEnhancedCallLogs(username, domain, password, xsiServer)
                        dataMap = BroadWorksObjectConversion.toCallLogEntityMap(enhancedHistory, bwAccount)
                        mCurrentServiceApi = ServiceApi.ENHANCED
                    } else if (isBasicSupported) {
                        val basicHistory = BroadWorksConnectionManager.loadBasicCallLogs(username, domain, password, xsiServer)
                        dataMap = BroadWorksObjectConversion.toCallLogEntityMap(basicHistory, bwAccount)
                        mCurrentServiceApi = ServiceApi.BASIC
                    } else {
                        // With neither API supported, the empty map below clears the cache.
                        mCurrentServiceApi = ServiceApi.NONE
                    }
                    // Clear and putAll are two steps, so a reader between them can briefly see an
                    // empty cache.
                    mAllDataMap.clear()
                    mAllDataMap.putAll(dataMap)
                } catch (e : BroadWorksException) {
                    // On a BroadWorks error the API is reset, so later deletes only log, and the
                    // previous cache is kept; other exception types end the observable with an
                    // error.
                    mCurrentServiceApi = ServiceApi.NONE
                }
            }

            val sortedList = toSortedList(mAllDataMap)

            // Missed-call storage is refreshed on every load path, including when nothing was
            // fetched.
            mMissedCallStorage.update(sortedList)

            sortedList
        }
    }

    private fun deleteDataFromServerObservable(bwCallLogId: String = "", callStatus: Int = -1): Observable<List<CallLogEntity>> {
        return Observable.fromCallable {
            if (broadWorksModule.isBroadworksFullEnabled) {
                try {
                    val bwAccount: Account = broadWorksModule.broadWorksAccount!!
                    val username = bwAccount.getStr(EAccountSetting.BwUserName)
                    val password = bwAccount.getStr(EAccountSetting.BwPassword)
                    val domain = bwAccount.getStr(EAccountSetting.Domain)
                    val xsiServer = settings.getStr(ESetting.BroadWorksXsiServer)

                    // Uses the API recorded by the last load; before any load it is still NONE and
                    // the delete only logs.
                    when (mCurrentServiceApi) {
                        ServiceApi.NONE -> Log.w(
                            TAG, "Failed to delete call log " +
                                "[status=$callStatus, id=$bwCallLogId] - service unavailable!")
                        ServiceApi.BASIC -> BroadWorksConnectionManager.deleteBasicCallLog(callStatus, bwCallLogId, username, domain, password, xsiServer)
                        ServiceApi.ENHANCED -> BroadWorksConnectionManager.deleteEnhancedCallLog(callStatus, bwCallLogId, username, domain, password, xsiServer)
                    }

                } catch (e: BroadWorksException) {
                    Log.w(TAG, "Failed to delete call log " +
                            "[status=$callStatus, id=$bwCallLogId] - error", e)
                    // Rethrown so the caller's onErrorResumeNext can replace this delete with a
                    // full reload.
                    throw e
                }
            }
            // Returns the cache as already updated locally by the caller, not a server response.
            toSortedList(mAllDataMap)
        }
    }

    private fun toSortedList(map: Map<Long, CallLogEntity>): List<CallLogEntity> {
        // Returns a new list sorted newest first by date; entries with equal dates keep the map's
        // iteration order.
        return map.values.sortedByDescending { it.date }
    }
}
