/*
 * Chooses one call log backend and forwards every CallLogRepo call to it. create picks BroadWorks
 * when it is fully enabled, else remote sync when both sync flags are on, else the local database,
 * and each time it also starts a background purge of conference history if collaboration is off.
 * The constructor watches four settings, and any change to them destroys the current backend and
 * builds a new one. destroy cancels pending purges and releases the current backend.
 */
package com.lanvino.common.controller.calllog.repository

import android.content.Context

import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.bw.BWServiceMgtController
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import com.lanvino.common.util.rx.RxSettingsOwner

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.EnumSet

class CallLogRepoManager(
    context: Context,
    private val settings: Settings,
    private val broadWorksModule: BroadworksModule,
    private val bwServiceMgtController: BWServiceMgtController,
    private val rxSettingsOwner: RxSettingsOwner,
    private val remote: CallLogRemoteStorage
) : CallLogRepo, ISettingsObserver {

    private val TAG = "CallLogRepoManager"
    private val db = CallLogDatabase.get(context)
    /**
     * Holds the collaboration purge subscriptions so destroy can cancel any that are still
     * running.
     */
    private val composite = CompositeDisposable()

    /**
     * create uses db and composite, and Kotlin initializes properties in declaration order, so
     * this line must stay below them; it runs before the init block below.
     */
    private var repo: CallLogRepo = create()

    init {
        // Only these four settings trigger a rebuild; FeatureCollaboration and
        // CollaborationEnabled are not in the set, so toggling them alone does not rerun the
        // purge.
        settings.attachWeakObserver(
            this,
            EnumSet.of(
                ESetting.BroadWorksEnabled,
                ESetting.BroadWorksEnterpriseCallLog,
                ESetting.FeatureRemoteSync,
                ESetting.UseCallHistoryStrettoSync
            )
        )
    }

    private fun isBwOn(): Boolean {
        return broadWorksModule.isBroadworksFullEnabled
    }

    /**
     * Both flags must be true; if either is off and BroadWorks is off, the local database backend
     * is used.
     */
    private fun isSyncOn(): Boolean {
        return settings.getBool(ESetting.FeatureRemoteSync)
                && settings.getBool(ESetting.UseCallHistoryStrettoSync)
    }
    /**
     * Returns early only when FeatureCollaboration and CollaborationEnabled are both true;
     * otherwise it loads this owner's CONFERENCE and CONFERENCE_HOSTED entries and hard-deletes
     * them by id.
     */
    private fun alignDataWithSettings() {
        if (settings.getBool(ESetting.FeatureCollaboration)
            && settings.getBool(ESetting.CollaborationEnabled)
        ) {
            return
        }
        Log.d(TAG, "Collaboration is off delete all collaboration history from local database.")
        val dao = db.callLogDao()
        // Runs the query and the deletion on the io scheduler; empty results are filtered out, so
        // no delete call or log happens for them.
        val disposable = dao
            .getAllByCallTypes(arrayOf(CallType.CONFERENCE, CallType.CONFERENCE_HOSTED), settings.getOwner())
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .filter { it.isNotEmpty() }
            .subscribe(
                {
                    db.hardDeleteDao().delete(ArrayList<Long>(it.map { e -> e.id }))
                    Log.d(TAG, "Deleted ${it.size} collaboration logs from db.")
                },
                {
                    // Failures are only logged; the backend chosen by create is still returned.
                    Log.e(
                        TAG,
                        "Error occurred while deleting collaboration history",
                        it
                    )
                })
        // Each create call adds one more subscription here, and all of them are cleared together
        // in destroy.
        disposable.addTo(composite)
    }

    /**
     * The set of changed settings is ignored; the old backend is destroyed before the replacement
     * is built.
     */
    override fun onSettingsChanged(changedSettings: MutableSet<ESetting>) {
        repo.destroy()
        repo = create()
    }

    /**
     * The order of checks sets priority, e.g. BroadWorks on with both sync flags on still gives
     * BwCallLogDao, and BroadWorks off with sync on gives RemoteSyncRepoImpl.
     */
    private fun create(): CallLogRepo {
        Log.d(TAG, "Creating repo instance")
        val repo = when {
            isBwOn() -> BwCallLogDao(settings, broadWorksModule, bwServiceMgtController)
            isSyncOn() -> RemoteSyncRepoImpl(db, remote, settings, rxSettingsOwner)
            else -> LocalDbRepoImpl(db.callLogDao(), db.hardDeleteDao(), settings, rxSettingsOwner)
        }
        alignDataWithSettings()
        Log.d(TAG, "${repo.javaClass.name} repo impl created")
        return repo
    }

    override fun put(entity: CallLogEntity): Single<Long> = repo.put(entity)

    override fun put(entities: List<CallLogEntity>): Single<List<Long>> = repo.put(entities)

    override fun update(entity: CallLogEntity): Single<Int> = repo.update(entity)

    override fun update(entities: List<CallLogEntity>): Single<Int> = repo.update(entities)

    override fun get(id: Long): Maybe<CallLogEntity> = repo.get(id)

    override fun getLast(callType: CallType) = repo.getLast(callType)

    override fun getAll(): Flowable<List<CallLogEntity>> = repo.getAll()

    override fun delete(entities: List<CallLogEntity>): Single<Unit> = repo.delete(entities)

    override fun delete(entity: CallLogEntity): Single<Unit> = repo.delete(entity)

    override fun delete(vararg callTypes: CallType): Single<Unit> = repo.delete(*callTypes)

    override fun deleteAll(): Single<Unit> = repo.deleteAll()

    override fun markAllRead(): Single<Unit> = repo.markAllRead()

    override fun getCountOfUnreadMissedCalls() = repo.getCountOfUnreadMissedCalls()

    override fun getUnreadMissedCalls() = repo.getUnreadMissedCalls()

    override fun getCount(): Single<Int> = repo.getCount()

    /**
     * Clears the purge subscriptions first, then releases whichever backend is current at that
     * moment.
     */
    override fun destroy() {
        composite.clear()
        repo.destroy()
    }
}
