/*
 * Keeps a call log list that merges regular call log entries and, when push-to-talk is enabled,
 * push-to-talk entries into one flat list of group and content rows, narrowed by the current
 * filter. Subclasses turn entities into rows. Repository streams flow through restartGetAll into
 * onCallLogDataChanged, which replaces mGroupedList and tells the view what changed. After every
 * list change, and as the user scrolls, contact lookups run only over the visible window of rows
 * and fill in names, photos and number types on group rows. onCreate must wire the repositories
 * before any stream starts, onSubscribe and onUnsubscribe attach and detach the view-bound
 * listeners, and onDestroy disposes every subscription.
 */
package com.lanvino.voip.ui.main.calllog

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment

import com.lanvino.common.controller.calllog.getRemoteDefaultDisplayName
import com.lanvino.common.controller.calllog.PttCallLog
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttSessionType
import com.lanvino.common.controller.calllog.repository.CallLogRepo
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.ContactsApiImpl
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.voip.R

import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.combineLatest
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

import kotlin.properties.Delegates

/**
 * Subclasses supply the title, the grouping of entities into rows, the expanded-row handling and
 * the response to new screen arguments; everything else is shared here.
 */
abstract class CallLogAbstractPresenter : AbstractPresenter() {

    companion object {
        private const val TAG = "CallLogAbstractPresenter"
        const val FILTER_CALL_TYPE = "FILTER_CALL_TYPE"
        const val FILTER_TEXT_QUERY = "FILTER_TEXT_QUERY"
    }

    /**
     * Sent to the view through firePresenterEvent. onCallLogDataChanged chooses
     * DATA_SET_SIZE_CHANGED or DATA_SET_CHANGED by comparing sizes, and DATA_SET_UPDATED carries
     * the index of the single row whose contact info changed.
     */
    enum class Events : IPresenterEventTypeEnum {
        DATA_SET_CHANGED,
        DATA_SET_SIZE_CHANGED,
        DATA_SET_UPDATED,
        SHOW_MESSAGE_LONG,
        SHOW_DELETE_CALL_RECORD_CONFIRMATION,
        SHOW_PLAY_RECORD_VIEW,
        SHOW_SHARE_RECORD_VIEW,
        UPDATE_SELECTED_TAB,
        CLOSE_SEARCH_BAR,
        OPEN_SEARCH_BAR,
    }

    /**
     * These getters read BriaGraph on every access instead of caching the controllers.
     */
    private val collaborationController: CollaborationController get() = BriaGraph.collaborationController
    private val phoneCtrl: PhoneController get() = BriaGraph.phoneCtrl
    private val settings: Settings get() = BriaGraph.settings
    private val pushToTalk: PushToTalk get() = BriaGraph.pushToTalk

    /**
     * Assigned in onCreate; reading them earlier throws, and that includes assigning filter, whose
     * handler calls mCallLogApi.
     */
    protected lateinit var mCallLogApi: CallLogRepo
    protected lateinit var mContactsApi: ContactsApiImpl
    protected lateinit var pttCallLog: PttCallLog
    var isInTabletMode: Boolean = false

    /**
     * Delegates.observable runs the handler on every assignment, even when the new filter equals
     * the old one, so each set restarts contact lookups and the list query.
     */
    var filter: CallLogFilter by Delegates.observable(CallLogFilter(CallLogFilter.FilterType.ALL)) { _, old, new ->
        Log.d(TAG, "FilterType property changed (type): ${old.type} -> ${new.type}")
        Log.d(TAG, "FilterType property changed (query): ${old.query} -> ${new.query}")
        // Read marks are cleared only when leaving the MISSED tab. MISSED to ALL marks everything
        // read, while ALL to MISSED leaves the marks in place.
        if (old.type == CallLogFilter.FilterType.MISSED && new.type != CallLogFilter.FilterType.MISSED) {
            // listOfNotNull drops the push-to-talk entry when the feature is off, and
            // toSingleDefault turns that Completable into a Single so both can be merged.
            val clearMissedMarks = listOfNotNull(
                mCallLogApi.markAllRead(),
                if (isPttOn()) pttCallLog.markAllAsSeen().toSingleDefault(Unit) else null
            )
            mClearMissedDisposable += Single.merge(clearMissedMarks)
                .subscribe({}, { Log.e(TAG,"Error occurred while marking all call logs as read.", it) })
        }
        firePresenterEvent(Events.UPDATE_SELECTED_TAB)
        stopUpdatingContactInfo()
        // The query is restarted because the repository would not emit again until its data
        // changed, so the new filter would otherwise not apply to rows already loaded.
        restartGetAll()
    }

    /**
     * This value and mLastVisiblePosition define the window of rows that contact lookups cover.
     * The scroll callbacks keep both up to date.
     */
    private var mFirstVisiblePosition: Int = 0
    /**
     * The list is replaced on the posting thread but copied and read from io threads during
     * contact lookups. A CopyOnWriteArrayList gives those readers a stable snapshot while it is
     * replaced.
     */
    val mGroupedList: MutableList<CallLogItemModel> = CopyOnWriteArrayList()
    private val tabsVisible = true

    //Rx
    private var mGetAllDisposable: Disposable? = null
    private val mDisposables = CompositeDisposable()
    private val mClearMissedDisposable = CompositeDisposable()
    private val mDoUpdatingContactInfoDisposables = CompositeDisposable()
    /**
     * Holds one lookup per row index through add(index, …), and onViewRecycled removes it with
     * remove(position).
     */
    private val mUpdateGroupDisposables = SparseArrayDisposable()
    private var mRestartUpdatingContactInfoDisposable: Disposable? = null
    /**
     * Before any scroll report, the first lookup covers rows 0 to 10, which is 10 - 0 + 1 = 11
     * rows.
     */
    private var mLastVisiblePosition: Int = 10 //is visible for only first time before scrolling
    /**
     * onScrolling compares this value with the current orientation when dy is 0, to tell a
     * rotation apart from a plain resize.
     */
    private var mOrientation: Int = 0

    /**
     * ACTION_TIME_TICK arrives once a minute, and each one forces all rows to redraw.
     */
    private val mTimeTickReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            firePresenterEvent(Events.DATA_SET_CHANGED)
        }
    }

    init {
        // Recorded at construction, so a later onScrolling with dy 0 only counts as a rotation if
        // the orientation has changed since then.
        mOrientation = resources.configuration.orientation
    }

    abstract val title: String

    /**
     * When a subclass returns false, onCreate does not switch to the missed tab automatically and
     * isConferenceTabVisible returns false.
     */
    open fun isTabsVisible(): Boolean = tabsVisible

    override fun onCreate() {
        super.onCreate()

        // These assignments must come before restartGetAll and before anything assigns filter,
        // because both use these repositories.
        mCallLogApi = BriaGraph.callLogApi
        pttCallLog = BriaGraph.pttCallLog
        mContactsApi = BriaGraph.contactsApi

        if (isTabsVisible()) {
            val list = mutableListOf<Flowable<Int>>(mCallLogApi.getCountOfUnreadMissedCalls())
            if (isPttOn()) {
                list.add(pttCallLog.countOfUnseenMissedLogs())
            }
            // merge interleaves the two unread counts, so distinctUntilChanged compares whichever
            // count arrived last. Regular 2 followed by push-to-talk 2 emits once, while 2
            // followed by 3 emits twice. Zero counts are dropped, so the tab never switches away
            // from MISSED here.
            val observable: Flowable<Int> = Flowable.merge(list).filter { it > 0 }.distinctUntilChanged()

            mDisposables += observable.subscribeBy(
                    onError = { Log.e(TAG, "CallLogApi.getCountOfUnreadMissedCalls error", it) },
                    onComplete = { Log.w(TAG, "CallLogApi.getCountOfUnreadMissedCalls complete") },
                    onNext = {
                        filter = CallLogFilter(CallLogFilter.FilterType.MISSED)
                        firePresenterEvent(Events.UPDATE_SELECTED_TAB)
                    })
        }

        restartGetAll()

        // throttleFirst lets the first change in each one-second window through and drops the
        // rest. Changes at 0 ms, 300 ms and 900 ms produce one refresh; a change at 1100 ms
        // produces another.
        val contactsObservable = mContactsApi.observable
                .subscribeOn(Schedulers.io())
                .throttleFirst(1, TimeUnit.SECONDS, Schedulers.io())
                .observeOn(Schedulers.io())

        mDisposables += contactsObservable.subscribeBy(
                onError = { Log.e(TAG, "ContactsApi.getObservable error", it) },
                onComplete = { Log.w(TAG, "ContactsApi.getObservable complete") },
                onNext = { onContactsChanged() })
    }

    private fun restartGetAll() {
        mGetAllDisposable?.dispose()
        // The push-to-talk stream is always built but only used when push-to-talk is on. filter is
        // read on every emission, not captured when the stream is built.
        val flowable1 = pttCallLog.changes()
            .map { entities -> entities.filter { filter.filter(it) } }
            .map { buildGroupedListFromPttCallLogEntities(it) }

        // Only regular call log groups get updateGroupsDisplayName; push-to-talk groups keep
        // remoteId as their name until a contact lookup replaces it.
        var flowable2 = mCallLogApi.getAll()
                .map { entities -> entities.filter { filter.filter(it) } }
                .map { buildGroupedListFromCallLogEntities(it).apply(::updateGroupsDisplayName) }

        if (isPttOn()) {
            // combineLatest emits nothing until both sources have emitted once. After that, a
            // change in either source produces a merged list sorted newest first by createdAt.
            flowable2 = flowable1.combineLatest(flowable2)
                .map { listOf(it.first, it.second).flatten().sortedByDescending { item -> item.createdAt() } }
        }

        // The subclass gets the merged list so it can restore the expanded state before the list
        // is shown.
        flowable2 = flowable2.map { updateExpanedPosition(it.toMutableList()) }

        mGetAllDisposable = flowable2
            .subscribeBy(
                onError = { Log.e(TAG, "CallLogApi.getAll error", it) },
                onComplete = { Log.w(TAG, "CallLogApi.getAll complete") },
                onNext = { onCallLogDataChanged(it) }
            )
    }

    override fun onDestroy() {
        super.onDestroy()

        // mGetAllDisposable is held outside the composites because restartGetAll replaces it, so
        // it needs its own dispose call.
        mGetAllDisposable?.dispose()
        // A disposed CompositeDisposable disposes anything added to it later, so no subscription
        // started after this point stays alive.
        mDisposables.dispose()
        mClearMissedDisposable.dispose()

        mDoUpdatingContactInfoDisposables.dispose()
        mUpdateGroupDisposables.dispose()
    }

    override fun onSubscribe() {
        super.onSubscribe()

        firePresenterEvent(Events.DATA_SET_CHANGED)
        firePresenterEvent(Events.UPDATE_SELECTED_TAB)
        // The receiver is registered on the application context and must be unregistered in
        // onUnsubscribe.
        context.applicationContext.registerReceiver(mTimeTickReceiver, IntentFilter(Intent.ACTION_TIME_TICK))
        BriaGraph.buddies.observable.attachWeakObserver(mBuddyObserver)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()

        context.applicationContext.unregisterReceiver(mTimeTickReceiver)
        BriaGraph.buddies.observable.detachObserver(mBuddyObserver)

        // Lookups stop while no view is attached; the next list emission or scroll starts them
        // again.
        stopUpdatingContactInfo()
    }

    fun isConferenceTabVisible() = isTabsVisible() && collaborationController.isCollabAvailable

    fun onItemPlayCallRecordButtonClicked(position: Int) {
        // Any active call blocks playback, because the check is against a callCount of 0.
        if (phoneCtrl.callCount != 0) {
            firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tCannotPlayRecordingDuringCall))
            Log.w(TAG, "Call in progress, cannot play recording during a call.")
            return
        }

        // Group rows give null here. A missing recording file gives a null URI, and in both cases
        // nothing is shown.
        getContentItemAt(position)?.let {
            RecordingUtils.getFileUri(context, it.recordFileName)?.let { model ->
                firePresenterEvent(Events.SHOW_PLAY_RECORD_VIEW, model)
            }
        }
    }

    fun onItemShareCallRecordButtonClicked(position: Int) {
        getContentItemAt(position)?.let { itemModel ->
            RecordingUtils.getFileUri(context, itemModel.recordFileName)?.let {
                // The share text uses the display name of the group that holds this row, or an
                // empty name if no group holds it.
                val remoteName = findGroupItemBy(itemModel)?.displayName ?: ""
                val str = getString(com.lanvino.voip.R.string.tCallRecordingShareText, remoteName)
                firePresenterEvent(Events.SHOW_SHARE_RECORD_VIEW, Pair(it, str))
            }
        }
    }

    fun onItemSaveCallRecordButtonClicked(position: Int) {
        getContentItemAt(position)?.run {
            // The copy goes to the device's shared music folder, where the user reaches it outside the app.
            val copy = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), recordFileName)
            // copyTo overwrites an existing file of the same name, and runCatching turns any
            // failure, such as a missing source file, into the failure message.
            val saved = runCatching { File(RecordingUtils.getRecordingFolder(context), recordFileName).copyTo(copy, true) }
            firePresenterEvent(Events.SHOW_MESSAGE_LONG, if (saved.isSuccess) getString(R.string.tRecordingSavedTo, copy.absolutePath)
                    else getString(R.string.tFailedToSaveRecording))
        }
    }

    fun onItemDeleteCallRecordButtonClicked(position: Int) {
        firePresenterEvent(Events.SHOW_DELETE_CALL_RECORD_CONFIRMATION, position)
    }

    /**
     * The file is deleted first. If that fails, the call log row keeps its file name and the user
     * sees an error.
     */
    fun onDeleteCallRecordConfirmed(position: Int) {
        getContentItemAt(position)?.run {
            if (!RecordingUtils.deleteFile(context, recordFileName)) {
                firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tFailedToDeleteRecording))
                return@run
            }

            // The stored entry is reloaded, its recordFileName blanked and written back, so the
            // next list emission hides the record info for that call.
            val observable = mCallLogApi.get(id.toLong()).flatMapSingle {
                it.recordFileName = ""
                mCallLogApi.update(it)
            }

            mDisposables += observable.subscribeBy(
                    onError = { Log.e(TAG, "Failed to clear the record file name of the call log", it) },
                    onSuccess = { })
        }
    }

    fun isListEmpty() = mGroupedList.isEmpty()

    protected abstract fun buildGroupedListFromCallLogEntities(newEntityList: List<CallLogEntity>): List<CallLogItemModel>

    protected abstract fun buildGroupedListFromPttCallLogEntities(newEntityList: List<PttCallLogEntity>): List<CallLogItemModel>

    /**
     * The "g" prefix keeps a group id apart from the content id of the same entity: entity 42
     * gives group "g42" and content "42".
     */
    protected fun buildGroup(callLogEntity: CallLogEntity): CallLogGroupItem =
        CallLogGroupItem(
            id = "g${callLogEntity.id}",
            number = SipAddressUtils.removeDomain(callLogEntity.number),
            displayName = callLogEntity.getRemoteDefaultDisplayName(),
            date = callLogEntity.date,
            accountName = callLogEntity.accountUsername,
            accountId = callLogEntity.accountId,        // for hosted collab
            accountDomain = callLogEntity.accountDomain,
            remoteDomain = callLogEntity.remoteDomain,     // for hosted collab
            hostedCollab = callLogEntity.hostedCollab
        ).apply {
            // A new group starts with exactly this entity's call type and content row.
            callTypes.add(callLogEntity.callType)
            items.add(buildContent(callLogEntity))
        }

    /**
     * With remote sync on, COMPLETED_ELSEWHERE calls show their duration; with it off they do not.
     * A 30-second call of that type is shown in the first case and hidden in the second. A
     * duration of -1 and a MISSED call always hide it.
     */
    protected fun buildContent(callLogEntity: CallLogEntity): CallLogContentItem =
            CallLogContentItem(
                id = callLogEntity.id.toString(),
                callType = callLogEntity.callType,
                date = callLogEntity.date,
                durationSeconds = callLogEntity.durationSeconds,
                recordFileName = callLogEntity.recordFileName,
                forwardedTo = callLogEntity.forwardedTo,
                isCallForwardedInfoVisible = callLogEntity.forwardedTo.isNotEmpty(),
                isCallDateColored = callLogEntity.callType == CallType.MISSED,
                isCallDurationVisible = if (settings.getBool(ESetting.FeatureRemoteSync))
                                            callLogEntity.callType != CallType.MISSED && callLogEntity.durationSeconds != -1
                                       else
                                            callLogEntity.callType != CallType.MISSED && callLogEntity.callType != CallType.COMPLETED_ELSEWHERE && callLogEntity.durationSeconds != -1,
                isRecordInfoVisible = callLogEntity.recordFileName.isNotEmpty(),
                false,
                remoteName = callLogEntity.remoteName,
                hostedCollab = callLogEntity.hostedCollab,
                deviceName = callLogEntity.deviceName,
                externalId = callLogEntity.externalId,
                isPttItem = false
            )

    /**
     * For one-to-one sessions the remote domain is the text after the first '@'. If remoteId has
     * no '@', substringAfter returns the whole remoteId.
     */
    protected fun buildGroupFromPttCallLogEntity(entity: PttCallLogEntity): CallLogGroupItem {
        val type: GroupType
        val domain: String
        if (entity.sessionType == PttSessionType.ONE_TO_ONE) {
            type = GroupType.PTT_ONE_TO_ONE
            domain = entity.remoteId.substringAfter('@')
        } else {
            type = GroupType.PTT_ONE_TO_MANY
            domain = ""
        }

        // accountId -1 and an empty accountDomain mean no account. Number and displayName both
        // start as remoteId.
        return CallLogGroupItem(
            id = "g${entity.id}",
            number = entity.remoteId,
            displayName = entity.remoteId,
            date = entity.createdAt,
            accountId = -1,
            accountDomain = "",
            remoteDomain = domain,
            hostedCollab = false,
            type = type
        ).apply {
            callTypes.add(mapToCallLogType(entity.callType))
            items.add(buildContentFromPttCallLogEntity(entity))
        }
    }

    /**
     * Push-to-talk rows never show a duration, forwarding or recording, and their date is always
     * colored.
     */
    protected fun buildContentFromPttCallLogEntity(entity: PttCallLogEntity): CallLogContentItem =
        CallLogContentItem(
            id = entity.id.toString(),
            callType = mapToCallLogType(entity.callType),
            date = entity.createdAt,
            durationSeconds = 0,
            recordFileName = "",
            forwardedTo = "",
            isCallForwardedInfoVisible = false,
            isCallDateColored = true,
            isCallDurationVisible = false,
            isRecordInfoVisible = false,
            false,
            remoteName = entity.remoteDisplayName,
            hostedCollab = false,
            deviceName = "",
            externalId = "",
            isPttItem = true,
        )

    /**
     * The when covers every PttCallType value, so adding a new push-to-talk type fails to compile
     * until it is mapped here.
     */
    protected fun mapToCallLogType(pttCallType: PttCallType): CallType = when(pttCallType) {
        PttCallType.MISSED -> CallType.MISSED
        PttCallType.INCOMING -> CallType.INCOMING
        PttCallType.OUTGOING -> CallType.OUTGOING
    }

    /**
     * Running lookups are stopped first because they report results by row index. Once the list is
     * replaced, an old index may point at a different row.
     */
    @Synchronized
    protected fun onCallLogDataChanged(newGroupedList: List<CallLogItemModel>) {
        stopUpdatingContactInfo()
        // The size check picks the event: a different row count sends DATA_SET_SIZE_CHANGED, and
        // an equal count sends DATA_SET_CHANGED.
        post {
            val currentSize = mGroupedList.size
            mGroupedList.clear()
            mGroupedList.addAll(newGroupedList)
            if (currentSize != mGroupedList.size)
                firePresenterEvent(Events.DATA_SET_SIZE_CHANGED)
            else
                firePresenterEvent(Events.DATA_SET_CHANGED)
            // Lookups restart over the stored visible window, because the new group objects carry
            // no contact info yet.
            restartUpdatingContactInfo()
        }
    }

    protected abstract fun updateExpanedPosition(list: List<CallLogItemModel>): List<CallLogItemModel>

    /**
     * Returns the first group whose buddyKey matches, or null if none does.
     */
    protected fun findGroupItemBy(buddyKey: String): CallLogGroupItem? =
            mGroupedList.find { it.isGroup() && (it as CallLogGroupItem).buddyKey == buddyKey } as? CallLogGroupItem

    /**
     * Matching uses the content item's equals, and the first group containing it wins.
     */
    protected fun findGroupItemBy(contentItem: CallLogContentItem): CallLogGroupItem? =
            mGroupedList.find { it.isGroup() && (it as CallLogGroupItem).items.contains(contentItem) } as? CallLogGroupItem

    /**
     * Returns null for -1, for positions past the end, and for content rows.
     */
    protected fun getGroupItemAt(position: Int): CallLogGroupItem? {
        if (position == -1)
            return null
        if (position > mGroupedList.size - 1)
            return null
        return mGroupedList[position] as? CallLogGroupItem
    }

    /**
     * Returns null for DEFAULT groups, so callers only ever get push-to-talk groups.
     */
    protected fun getPttGroupItemAt(position: Int): CallLogGroupItem? {
        return getGroupItemAt(position)?.let {
            if (it.type == GroupType.DEFAULT) null else it
        }
    }

    /**
     * Returns null when the row at that position is a group.
     */
    protected fun getContentItemAt(position: Int): CallLogContentItem? = mGroupedList[position] as? CallLogContentItem

    protected fun isGroup(position: Int) = mGroupedList[position].isGroup()

    /**
     * A linear scan that returns the first expanded group's index, or -1 when no group is
     * expanded.
     */
    protected fun getExpandedPosition(): Int {
        for (i in 0 until mGroupedList.size)
            if (mGroupedList[i].isGroup() && (mGroupedList[i] as CallLogGroupItem).isExpanded)
                return i
        return -1
    }

    protected fun getSelectedPosition(): Int {
        for (i in 0 until mGroupedList.size)
            if (mGroupedList[i].isGroup() && (mGroupedList[i] as CallLogGroupItem).isSelected)
                return i
        return -1
    }

    /**
     * Updates the groups in place and returns Unit, so apply(::updateGroupsDisplayName) passes the
     * same list on.
     */
    protected fun updateGroupsDisplayName(groupedList: List<CallLogItemModel>) {
        groupedList.forEach {
            (it as? CallLogGroupItem)?.updateDisplayName()
        }
    }

    private fun onCountOfUnreadMissedCallsChanged(count: Int) {
        if (count > 0 && isTabsVisible()) {
            firePresenterEvent(Events.UPDATE_SELECTED_TAB)
        }
    }

    /**
     * Every group is marked deprecated, so a lookup that finds no contact still clears the old
     * contact fields in its onComplete branch.
     */
    private fun onContactsChanged() {
        stopUpdatingContactInfo()
        mGroupedList.filterIsInstance(CallLogGroupItem::class.java).forEach {
            it.isContactInfoDeprecated = true
        }
        restartUpdatingContactInfo()
    }

    /**
     * A removed buddy or a changed buddy list counts as a contact change. A presence change
     * redraws all rows, but only when some group holds that buddy's key.
     */
    private val mBuddyObserver = object : Buddies.IObserver {
        override fun onBuddyRemoved(buddy: Buddy) {
            onContactsChanged()
        }

        override fun onBuddyListUpdated() {
            onContactsChanged()
        }

        override fun onBuddyPresenceChanged(buddy: Buddy) {
            val buddyKey = BuddyKeyUtils.getNewBuddyKey(buddy)
            findGroupItemBy(buddyKey)?.let {
                firePresenterEvent(Events.DATA_SET_CHANGED)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first permission and its first result are checked.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            when (permissions.firstOrNull()) {
                Manifest.permission.READ_CONTACTS -> restartUpdatingContactInfo() //If permission READ_CONTACTS was granted than restart updating contact info
            }
        }
    }

    /**
     * With no delay, the restart runs at once on the caller's thread. Otherwise a timer fires on
     * the computation scheduler and the lookup runs on io. A window from 3 to 12 covers 12 - 3 + 1
     * = 10 rows, walking down from row 3.
     */
    @Synchronized
    private fun restartUpdatingContactInfo(delay: Long = 0L) {
        val callback = { _: Long ->
            stopUpdatingContactInfo()
            startUpdatingContactInfo(mFirstVisiblePosition, mLastVisiblePosition - mFirstVisiblePosition + 1, true)

        }

        // Cancels any restart still waiting, so only the latest request runs.
        mRestartUpdatingContactInfoDisposable?.dispose()

        if (delay == 0L) {
            callback(0L)
        } else {
            val observable: Observable<Long> = Observable.timer(delay, TimeUnit.MILLISECONDS, Schedulers.computation())
                    .observeOn(Schedulers.io())
            mRestartUpdatingContactInfoDisposable = observable.subscribeBy(
                    onNext = callback,
                    onComplete = { })
        }
    }

    /**
     * clear is used instead of dispose because it cancels the current lookups but keeps the
     * composites usable for later adds.
     */
    private fun stopUpdatingContactInfo() {
        mRestartUpdatingContactInfoDisposable?.dispose()
        mDoUpdatingContactInfoDisposables.clear()
        mUpdateGroupDisposables.clear()
    }

    private fun startUpdatingContactInfo(startPosition: Int, count: Int, isScrollDown: Boolean) {
        val observable = doUpdatingContactInfo(startPosition, count, isScrollDown).subscribeOn(Schedulers.io())
        mDoUpdatingContactInfoDisposables += observable.subscribeBy(
                onError = { Log.e(TAG, "Updating contact info failed", it) },
                onComplete = { })
    }

    /**
     * The end index for scrolling down is start + count - 1, so start 5 with count 4 ends at row
     * 8. Scrolling up it is start - (count - 1), so start 5 with count 4 ends at row 2.
     */
    private fun doUpdatingContactInfo(startPosition: Int, count: Int, isScrollDown: Boolean): Completable {
        val obs = Completable.create { emitter: CompletableEmitter ->
            val endPosition = if (isScrollDown) startPosition + count - 1 else startPosition - (count - 1)
            val currentList = mutableListOf<CallLogItemModel>()
            // The lookup walks a copy of the list, so a concurrent replacement cannot shift
            // indices while it runs.
            currentList.addAll(mGroupedList)

            // A start outside the list completes at once. This happens, for example, when a
            // scroll-down start is one past the last row.
            if (startPosition < 0 || currentList.size - 1 < startPosition) {
                emitter.onComplete()
                return@create
            }

            if (isScrollDown) {
                // Walks forward from the start row and stops past endPosition or once the lookup
                // is disposed.
                val iterator = currentList.listIterator(startPosition)
                while (iterator.hasNext()) {
                    val i = iterator.nextIndex()
                    val prItem = iterator.next()
                    if (i <= endPosition && !emitter.isDisposed) {
                        updateGroup(prItem, i)
                    } else break
                }
            } else {
                // The iterator starts at start + 1, so the first previous() returns the start row.
                // A negative endPosition just runs the walk down to row 0.
                val iterator = currentList.listIterator(startPosition + 1)
                while (iterator.hasPrevious()) {
                    val i = iterator.previousIndex()
                    val prItem = iterator.previous()
                    if (i >= endPosition && !emitter.isDisposed) {
                        updateGroup(prItem, i)
                    } else break
                }
            }

            emitter.onComplete()
        }

        return obs
    }

    private fun updateGroup(callLogItem: CallLogItemModel, index: Int) {
        if (callLogItem.isGroup()) {
            val groupItem = callLogItem as? CallLogGroupItem ?: return
            // Conference and voicemail groups keep their own names and are never matched to
            // contacts.
            if (groupItem.isConference() || groupItem.isVoiceMail())
                return//not want to update these items

            debug("callLogTest: index $index, start")

            // getAssociatedContact can end three ways: onSuccess when a contact is found,
            // onComplete when none is, and onError when the lookup fails.
            val observable = groupItem.getAssociatedContact().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

            val disposable: Disposable = observable.subscribeBy(
                    onError = { t: Throwable -> Log.e(TAG, "callLogTest: index $index, error", t) },
                    onComplete = {
                        debug("callLogTest: index $index, complete")
                        if (groupItem.contactId.isEmpty() && !groupItem.isContactInfoDeprecated)
                            return@subscribeBy

                        groupItem.contactId = ""
                        groupItem.buddyKey = null
                        // don't override type=PTT_ONE_TO_MANY displayName
                        if (groupItem.type != GroupType.PTT_ONE_TO_MANY) {
                            // getRemoteName is preferred, with the current displayName kept when
                            // it returns null.
                            groupItem.displayName = groupItem.getRemoteName() ?: groupItem.displayName
                        }

                        groupItem.contactPhoto = null
                        groupItem.numberType = ""
                        groupItem.externalId = ""

                        firePresenterEvent(Events.DATA_SET_UPDATED, index)
                    },
                    onSuccess = { contact: Contact ->
                        debug("callLogTest: index $index, success")
                        groupItem.contactId = contact.id
                        groupItem.buddyKey = contact.buddyKey ?: groupItem.buddyKey
                        groupItem.displayName = contact.displayName ?: groupItem.displayName
                        groupItem.contactPhoto = contact.getPhotoAsMaybe(context).subscribeOn(Schedulers.io()).blockingGet()

                        val phoneNumber: PhoneNumber? = contact.allPhoneNumbers.find {
                            // The first of the contact's numbers that matches the group number
                            // supplies the number type label.
                            groupItem.compareNumber(it.number)
                        }

                        groupItem.numberType = phoneNumber?.getSubTypeString(context) ?: groupItem.numberType
                        groupItem.externalId = contact.friendKey ?: groupItem.externalId
                        groupItem.isContactInfoDeprecated = false

                        firePresenterEvent(Events.DATA_SET_UPDATED, index)
                    })

            // Stored under the row index, so onViewRecycled can cancel the lookup for that row.
            mUpdateGroupDisposables.add(index, disposable)
        }
    }

    fun onScrolling(newFirstVisiblePosition: Int, newLastVisiblePosition: Int, newVisibleItemCount: Int, dy: Int) {
        when {
            // dy 0 means a layout change. A rotation restarts lookups at once, while a change of
            // the last visible row alone waits 400 ms.
            dy == 0 -> {
                if (mOrientation != resources.configuration.orientation) {
                    mFirstVisiblePosition = newFirstVisiblePosition
                    mLastVisiblePosition = newLastVisiblePosition
                    mOrientation = resources.configuration.orientation
                    Log.d(TAG, "callLogTest: orientation changed: $mOrientation")
                    restartUpdatingContactInfo()
                } else if (mLastVisiblePosition != newLastVisiblePosition) { //recycleview size changed
                    mFirstVisiblePosition = newFirstVisiblePosition
                    mLastVisiblePosition = newLastVisiblePosition

                    // Each restart cancels the one still waiting, so a burst of resize callbacks
                    // within 400 ms runs a single lookup.
                    restartUpdatingContactInfo(400)
                }
            }

            dy > 0 -> {
                // Only rows newly revealed at the bottom are looked up: a last row moving from 10
                // to 14 gives start 11 and count 4, which covers rows 11 to 14.
                val startPositionDown = mLastVisiblePosition + 1
                val countDown = Math.abs(mLastVisiblePosition - newLastVisiblePosition)

                if (countDown != 0) {
                    mFirstVisiblePosition = newFirstVisiblePosition
                    mLastVisiblePosition = newLastVisiblePosition
                    startUpdatingContactInfo(startPositionDown, countDown, true)
                }
            }

            dy < 0 -> {
                // Scrolling up walks backwards from the row above the old first visible row,
                // covering as many rows as the first position moved.
                val startPositionUp = mFirstVisiblePosition - 1
                val countUp = Math.abs(mFirstVisiblePosition - newFirstVisiblePosition)
                if (countUp != 0) {
                    mFirstVisiblePosition = newFirstVisiblePosition
                    mLastVisiblePosition = newLastVisiblePosition
                    startUpdatingContactInfo(startPositionUp, countUp, false)
                }
            }
        }
    }

    /**
     * Records the window without starting a lookup; the next list change or restart uses it.
     */
    fun onScrollStopped(newFirstVisiblePosition: Int, newLastVisiblePosition: Int, newVisibleItemCount: Int) {
        debug("callLogTest: pool size ${mUpdateGroupDisposables.size()}")
        mFirstVisiblePosition = newFirstVisiblePosition
        mLastVisiblePosition = newLastVisiblePosition
    }

    /**
     * Negative positions are ignored, and any other position cancels that row's lookup.
     */
    fun onViewRecycled(position: Int) {
        if (position < 0)
            return

        debug("callLogTest: index $position, remove")
        mUpdateGroupDisposables.remove(position)
    }

    abstract fun onScreenNewConfig(arguments: Bundle?)

    /**
     * Read on every call. A change only affects streams built after it, in onCreate or
     * restartGetAll.
     */
    private fun isPttOn() = pushToTalk.isEnabled
}
