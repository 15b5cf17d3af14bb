/*
 * Shows the details of one call-log group, either regular or push-to-talk. onCreate feeds both
 * repository streams into replaying subjects. onScreenStart reads the group id and type from the
 * Bundle and picks a stream. It filters each list and rebuilds one expanded group around the
 * chosen entry, then passes the result to onCallLogDataChanged. If the entry disappears, it fires
 * GO_UP.
 */
package com.lanvino.voip.ui.main.calllog

import android.os.Bundle

import com.lanvino.common.controller.calllog.compareNumber
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.voip.R

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

/*
* Represents group call log only
*/
class CallLogDetailsPresenter : CallLogAbstractPresenter() {

    /**
     * Subscription to the group's detail stream. It is replaced on every onScreenStart and
     * disposed in onUnsubscribe.
     */
    private var mCallLogDataChangedDisposable: Disposable? = null

    /**
     * BehaviorSubject replays the latest list, so a stream chosen later in onScreenStart gets data
     * at once. toSerialized makes onNext calls from different threads safe.
     */
    private val callLogSub: Subject<List<CallLogEntity>> = BehaviorSubject.create<List<CallLogEntity>>().toSerialized()
    private val pttCallLogSub: Subject<List<PttCallLogEntity>> = BehaviorSubject.create<List<PttCallLogEntity>>().toSerialized()
    /**
     * Holds only the two repository-to-subject subscriptions made in onCreate. They live until
     * onDestroy.
     */
    private var composite = CompositeDisposable()

    override val title: String
        get() = getString(R.string.tCallDetails)

    // fixme: something better then that
    override fun isTabsVisible(): Boolean = false

    /**
     * GO_UP is fired when the chosen entry is no longer in the repository list.
     */
    enum class Events : IPresenterEventTypeEnum {
        GO_UP
    }

    override fun onCreate() {
        super.onCreate()
        // Errors and completion are passed on as well, so the detail stream ends with its source.
        composite += mCallLogApi.getAll()
                .subscribe(callLogSub::onNext, callLogSub::onError, callLogSub::onComplete)
        composite += pttCallLog.changes()
                .subscribe(pttCallLogSub::onNext, pttCallLogSub::onError, pttCallLogSub::onComplete)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only the repository feeds are disposed here. The detail subscription is disposed in
        // onUnsubscribe.
        composite.dispose()
    }

    override fun onScreenNewConfig(data: Bundle?) {
        // A config change re-reads the Bundle. Values missing from it keep their previous state.
        onScreenStart(data)
    }

    private var mGroupEntityId: Long? = null
    private var mGroupType: GroupType? = null

    /**
     * Call this after onCreate so the subjects are fed. The id and type come from the new Bundle
     * or, if missing, from the previous call.
     */
    fun onScreenStart(data: Bundle?) {
        // If the key is missing, getLong returns the previous id, or -1 when none was set. If data
        // is null, the previous id is kept.
        mGroupEntityId = data?.getLong(KEY_CALL_LOG_DETAILS_GROUP_ID, mGroupEntityId ?: -1L) ?: mGroupEntityId
        if (mGroupEntityId == -1L) {
            CrashInDebug.with(TAG, "Unable to find id")
            return
        }

        val groupType = data?.getString(KEY_CALL_LOG_DETAILS_GROUP_TYPE)
        if (groupType == null) {
            if (mGroupType == null) {
                CrashInDebug.with(TAG, "No group type value")
                return
            }
        } else {
            // valueOf throws if the stored string is not a GroupType name.
            mGroupType = GroupType.valueOf(groupType)
        }

        (data?.getSerializable("FILTER_CALL_TYPE") as? CallLogFilter.FilterType)?.also {
            filter = filter.copyWithType(it)
        }

        // Only one detail stream may drive onCallLogDataChanged, so the old one is disposed first.
        mCallLogDataChangedDisposable?.dispose()
        mCallLogDataChangedDisposable = when (mGroupType!!) {
                GroupType.DEFAULT -> callLogSub
                        .doOnNext {
                            // The check uses the full list, not the filtered one, so filtering
                            // alone never fires GO_UP.
                            if (it.firstOrNull { it.id == mGroupEntityId } == null) {
                                firePresenterEvent(Events.GO_UP)
                            }
                        }
                        .map { it.filter(filter::filter) }
                        .map{ buildGroupedListFromCallLogEntities(it) }
                        .doOnNext { updateGroupsDisplayName(it) }

                // Both push-to-talk types use the same stream and grouping.
                GroupType.PTT_ONE_TO_ONE, GroupType.PTT_ONE_TO_MANY ->  pttCallLogSub
                        .doOnNext {
                            if (it.firstOrNull { it.id == mGroupEntityId } == null) {
                                firePresenterEvent(Events.GO_UP)
                            }
                        }
                        .map { it.filter(filter::filter) }
                        .map { buildGroupedListFromPttCallLogEntities(it) }
                        .doOnNext { updateGroupsDisplayName(it) }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribeBy(
                    onError = { Log.e(TAG, "CallLogRepo error", it) },
                    onComplete = { Log.w(TAG, "CallLogRepo complete") },
                    onNext = ::onCallLogDataChanged
            )
    }


    /**
     * Stops UI updates, but the subjects keep receiving repository data until onDestroy.
     */
    override fun onUnsubscribe() {
        super.onUnsubscribe()
        mCallLogDataChangedDisposable?.dispose()
    }

    companion object {
        const val KEY_CALL_LOG_DETAILS_GROUP_ID = "KEY_CALL_LOG_DETAILS_GROUP_ID"
        const val KEY_CALL_LOG_DETAILS_GROUP_TYPE = "KEY_CALL_LOG_DETAILS_GROUP_TYPE"

        private const val TAG = "CallLogDetailsPresenter"
    }

    /**
     * Called when call events get new state
     */
    override fun buildGroupedListFromCallLogEntities(newEntityList: List<CallLogEntity>): List<CallLogItemModel> {

        // Returns an empty list when the chosen id is not present.
        val newItems = mutableListOf<CallLogItemModel>()

        newEntityList
                .indexOfFirst { it.id == mGroupEntityId }
                .also { if (it == -1) return newItems }
                .let { topHeader ->
                    val topInGroup =  newEntityList[topHeader]

                // Walks from the chosen index toward index 0 and stops at the first entry whose
                // number differs. Example: numbers A,B,B,B,C with the chosen entry at index 3
                // collect indices 3,2,1 and stop at index 0.
                val entities = mutableListOf<CallLogEntity>()

                run out@ {
                    (topHeader downTo 0 step 1).forEach { index ->
                        val next = newEntityList[index]
                        if (topInGroup.compareNumber(next)) {
                            entities.add(next)
                        } else {
                            return@out
                        }
                    }
                }

                var currentHeader: CallLogGroupItem? = null
                // Reversed, the run is in list order, 1,2,3 in the example. Index 1 becomes the
                // expanded header without a call button. Indices 2 and 3 become its content rows.
                entities.asReversed().forEach {
                    if (currentHeader == null) {
                        currentHeader = buildGroup(it).apply {
                            isExpanded = true
                            isCallButtonVisible = false
                        }
                    } else {
                        currentHeader!!.items.add(buildContent(it))
                    }
                }

                // The output is the header followed by its items, so the view shows one open
                // group.
                currentHeader?.also {
                    newItems.add(it)
                    newItems.addAll(it.items)
                }

                return newItems
            }
    }

    /**
     * Same grouping as buildGroupedListFromCallLogEntities, but entries belong to the run when
     * their remoteId equals that of the chosen entry.
     */
    override fun buildGroupedListFromPttCallLogEntities(newEntityList: List<PttCallLogEntity>): List<CallLogItemModel> {

        val newItems = mutableListOf<CallLogItemModel>()

        newEntityList
            .indexOfFirst { it.id == mGroupEntityId }
            .also { if (it == -1) return newItems }
            .let { topHeader ->
                val topInGroup =  newEntityList[topHeader]

                val entities = mutableListOf<PttCallLogEntity>()

                // Stops at the first entry closer to index 0 whose remoteId differs.
                run out@ {
                    (topHeader downTo 0 step 1).forEach { index ->
                        val next = newEntityList[index]
                        if (topInGroup.remoteId == next.remoteId) {
                            entities.add(next)
                        } else {
                            return@out
                        }
                    }
                }

                // The earliest entry in the run becomes the expanded header. The rest, in list
                // order, become its content rows.
                var currentHeader: CallLogGroupItem? = null
                entities.asReversed().forEach {
                    if (currentHeader == null) {
                        currentHeader = buildGroupFromPttCallLogEntity(it).apply {
                            isExpanded = true
                            isCallButtonVisible = false
                        }
                    } else {
                        currentHeader!!.items.add(buildContentFromPttCallLogEntity(it))
                    }
                }

                // Nothing is added when the run is empty.
                currentHeader?.also {
                    newItems.add(it)
                    newItems.addAll(it.items)
                }

                return newItems
            }
    }

    /**
     * The list holds a single group that is always expanded, so positions are returned unchanged.
     */
    override fun updateExpanedPosition(items: List<CallLogItemModel>): List<CallLogItemModel> {
        // it's single group
        return items
    }
}
