/*
 * Tests LocalDbRepoImpl over a real CallLogDatabase: putting entries, listing them newest first,
 * getting the last of a type, counting, updating, listing and counting unread missed calls,
 * marking all read, and deleting by entry, by call type or all. Entries are stamped with
 * settings.owner, and each test also stores one entry under another owner to check that listings,
 * counts and deletes leave it alone. Single and Flowable results are read with blocking calls;
 * tearDown destroys the database and the settings.
 */
package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.rx.RxSettingsOwner
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The local call history store behind CallLogRepoManager. */
@RunWith(RobolectricTestRunner::class)
class LocalDbRepoImplTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = Settings.get(app)
    private val db = CallLogDatabase.get(app)
    // As CallLogRepoManager.create builds it when neither BroadWorks nor remote sync is on.
    private val repo = LocalDbRepoImpl(db.callLogDao(), db.hardDeleteDao(), settings, RxSettingsOwner(settings))

    @After
    fun tearDown() {
        CallLogDatabase.destroy()
        settings.destroy()
    }

    /**
     * Every entry is owned by the current owner unless a test copies it with another
     * provisioningUser.
     */
    private fun entry(number: String, type: CallType, date: Long) =
            CallLogEntity(number = number, callType = type, date = date, provisioningUser = settings.owner)

    /**
     * The owner's history as "number/type" strings, in the order getAll emits them.
     */
    private fun numbers() = repo.getAll().blockingFirst().map { "${it.number}/${it.callType}" }

    @Test
    fun storedEntriesListNewestFirstAndUnreadMissedCallsAreCountedUntilMarkedRead() {
        // Dates 1000, 3000 and 2000 are put out of order, so the newest-first listing has to come
        // from date rather than insertion order.
        val ids = repo.put(listOf(entry("alice", CallType.MISSED, 1000), entry("bob", CallType.OUTGOING, 3000),
                entry("alice", CallType.BLOCKED, 2000))).blockingGet()
        repo.put(entry("carol", CallType.MISSED, 4000).copy(provisioningUser = "someone else")).blockingGet()
        assertEquals(3, ids.size)
        assertEquals(listOf("bob/OUTGOING", "alice/BLOCKED", "alice/MISSED"), numbers())
        // alice at 1000 is this owner's newest MISSED entry; carol's at 4000 belongs to another
        // owner and is passed over.
        assertEquals("alice", repo.getLast(CallType.MISSED).blockingGet().number)
        // Three: carol's entry is not counted.
        assertEquals(3, repo.getCount().blockingGet())

        // The badge counts missed and blocked calls; the notification lists missed ones only.
        assertEquals(2, repo.getCountOfUnreadMissedCalls().blockingFirst())
        assertEquals(listOf("alice"), repo.getUnreadMissedCalls().blockingFirst().map { it.number })

        // ids[0] is alice's MISSED entry, since ids follow the order of the list put.
        val missed = repo.get(ids[0]).blockingGet()
        // update returns the number of rows it changed: one here.
        assertEquals(1, repo.update(missed.copy(remoteName = "Alice")).blockingGet())
        assertEquals("Alice", repo.get(ids[0]).blockingGet().remoteName)

        repo.markAllRead().blockingGet()
        assertEquals(0, repo.getCountOfUnreadMissedCalls().blockingFirst())
        assertEquals(emptyList<CallLogEntity>(), repo.getUnreadMissedCalls().blockingFirst())
    }

    @Test
    fun deletesRemoveOneEntryTheGivenTypesOrAllOfTheOwner() {
        val ids = repo.put(listOf(entry("alice", CallType.MISSED, 1000), entry("bob", CallType.CONFERENCE, 2000),
                entry("carol", CallType.CONFERENCE_HOSTED, 3000), entry("dave", CallType.INCOMING, 4000),
                entry("erin", CallType.OUTGOING, 5000))).blockingGet()
        repo.put(entry("frank", CallType.MISSED, 6000).copy(provisioningUser = "someone else")).blockingGet()

        // One call takes several types: both conference kinds go, and bob and carol leave the
        // list.
        repo.delete(CallType.CONFERENCE, CallType.CONFERENCE_HOSTED).blockingGet()
        assertEquals(listOf("erin/OUTGOING", "dave/INCOMING", "alice/MISSED"), numbers())
        repo.delete(CallType.MISSED).blockingGet()
        assertEquals(listOf("erin/OUTGOING", "dave/INCOMING"), numbers())
        // ids[3] is dave's INCOMING entry; deleting by entity removes only that row.
        repo.delete(repo.get(ids[3]).blockingGet()).blockingGet()
        assertEquals(listOf("erin/OUTGOING"), numbers())

        repo.deleteAll().blockingGet()
        assertEquals(emptyList<String>(), numbers())
        // Another owner's history stays.
        assertEquals(1, db.callLogDao().getAll("someone else").subscribeOn(Schedulers.io()).blockingGet().size)
    }
}
