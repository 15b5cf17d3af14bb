package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.rx.RxSettingsOwner
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** With call history sync on, each change to the history is queued for the remote-sync server. */
@RunWith(RobolectricTestRunner::class)
class RemoteSyncRepoImplTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = Settings.get(app)
    private val db = CallLogDatabase.get(app)
    // As CallLogRemoteStorageProvider builds it. No SIP stack has reached it, so its sync module is not up.
    private val remote = CallLogRemoteStorage(settings, AccountsKit.accounts(app, settings), db.callLogDao(),
            db.hardDeleteDao(), db.syncDao())
    private val repos = mutableListOf<RemoteSyncRepoImpl>()

    @After
    fun tearDown() {
        repos.forEach { it.destroy() }
        remote.destroy()
        CallLogDatabase.destroy()
        settings.destroy()
    }

    // As CallLogRepoManager.create builds it when remote sync is on.
    private fun repo() = RemoteSyncRepoImpl(db, remote, settings, RxSettingsOwner(settings)).also { repos += it }

    private fun entry(number: String, type: CallType, date: Long) =
            CallLogEntity(number = number, callType = type, date = date, provisioningUser = settings.owner)

    private fun queue() = db.syncDao().getAllJoinedItemsBy(settings.owner).subscribeOn(Schedulers.io()).blockingGet()
            .map { "${it.callLog.number} ${it.item.action}" }.sorted()

    private fun stored() = db.callLogDao().getAll(settings.owner).subscribeOn(Schedulers.io()).blockingGet().map { it.number }

    @Test
    fun addedSeenAndDeletedEntriesAreQueuedForSync() {
        val repo = repo()
        val ids = repo.put(listOf(entry("alice", CallType.MISSED, 1000), entry("bob", CallType.OUTGOING, 2000))).blockingGet()
        val carol = repo.get(repo.put(entry("carol", CallType.INCOMING, 3000)).blockingGet()).blockingGet()
        repo.update(carol.copy(unread = false)).blockingGet()
        // Only the entries still unread are marked seen on the server.
        repo.markAllRead().blockingGet()
        repo.delete(repo.get(ids[1]).blockingGet()).blockingGet()
        repo.delete(CallType.MISSED).blockingGet()
        repo.deleteAll().blockingGet()

        assertEquals(emptyList<CallLogEntity>(), repo.getAll().blockingFirst())
        // Deleted entries stay in the table, flagged, so that their queued requests stay with them.
        assertEquals(listOf(
                "alice DELETE_ITEM", "alice MARK_AS_SEEN", "alice SYNC_ITEM",
                "bob DELETE_ITEM", "bob MARK_AS_SEEN", "bob SYNC_ITEM",
                "carol DELETE_ITEM", "carol MARK_AS_SEEN", "carol SYNC_ITEM"), queue())
    }

    @Test
    fun newRepositoryDropsNeverSyncedEntriesWithNothingQueued() {
        fun putLocally(vararg entries: CallLogEntity) =
                Single.fromCallable { db.callLogDao().put(entries.toList()) }.subscribeOn(Schedulers.io()).blockingGet()
        // Left from before sync was on: one the server never had, one it has.
        putLocally(entry("dave", CallType.INCOMING, 1000), entry("erin", CallType.INCOMING, 2000).copy(serverId = 7, syncRevision = 3))
        val repo = repo()
        AccountsKit.await("the never synced entry dropped") { "dave" !in stored() }
        assertEquals(listOf("erin"), stored())

        repo.put(entry("frank", CallType.OUTGOING, 3000)).blockingGet()
        putLocally(entry("gina", CallType.INCOMING, 500))
        repo()
        // The clean-up goes newest first, so gina is the last entry it looks at.
        AccountsKit.await("the clean-up done again") { "gina" !in stored() }
        assertEquals(listOf("frank", "erin"), stored())
    }
}
