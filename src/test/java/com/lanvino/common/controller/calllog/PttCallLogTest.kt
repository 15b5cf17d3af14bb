/*
 * Exercises PttCallLog against a real CallLogDatabase: adding push-to-talk entries, listing them
 * newest first, counting the owner's unseen missed ones, marking all as seen, and deleting one or
 * all. The unseen-missed count is subscribed with a TestObserver before any write, and its last
 * value is polled because the count arrives asynchronously. Entries default to the provisioning
 * username as owner and to a one-to-one session; tearDown destroys the database and the settings
 * so each test starts empty.
 */
package com.lanvino.common.controller.calllog

import com.lanvino.common.controller.accounts.core.AccountsKit.await
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttSessionType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Push-to-talk calls in the call history, with the unseen missed ones counted until seen. */
@RunWith(RobolectricTestRunner::class)
class PttCallLogTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = Settings.get(app)
    private val db = CallLogDatabase.get(app)

    @After
    fun tearDown() {
        CallLogDatabase.destroy()
        settings.destroy()
    }

    @Test
    fun pttCallsAreListedAndUnseenMissedOnesCountedUntilSeen() {
        // PttCallLog reads the owner through the graph.
        BriaGraph.initialize(app)
        // As PttCallLogProvider builds it.
        val log = PttCallLog(db, settings, BriaGraph.rxSettingsOwner)
        // As PttConversations records sessions.
        fun call(type: PttCallType, remoteId: String, at: Long, owner: String = settings.getStr(ESetting.ProvisioningUsername),
                 session: PttSessionType = PttSessionType.ONE_TO_ONE) =
                PttCallLogEntity(owner = owner, sessionType = session, callType = type, createdAt = at, remoteId = remoteId)

        // Subscribed before the writes, so its values record each change of the count.
        val unseen = log.countOfUnseenMissedLogs().test()
        // ids come back in list order, so ids[0] is the sip:amy entry.
        val ids = log.add(listOf(call(PttCallType.MISSED, "sip:amy", 1000), call(PttCallType.INCOMING, "sip:ben", 2000),
                call(PttCallType.OUTGOING, "xmpp:cat", 3000))).blockingGet()
        log.add(call(PttCallType.MISSED, "dispatch", 4000, session = PttSessionType.ONE_TO_MANY)).blockingGet()
        // Stored under another owner, so neither the count nor the listing of this log includes
        // it.
        log.add(call(PttCallType.MISSED, "sip:dan", 5000, owner = "someone else")).blockingGet()

        // Two: sip:amy and dispatch are this owner's missed calls, whatever their session type;
        // sip:dan belongs to another owner.
        await("two unseen missed calls") { unseen.values().lastOrNull() == 2 }
        // Ordered by createdAt descending (4000, 3000, 2000, 1000); sip:dan is left out because
        // its owner differs.
        assertEquals(listOf("dispatch", "xmpp:cat", "sip:ben", "sip:amy"), log.changes().blockingFirst().map { it.remoteId })

        log.markAllAsSeen().blockingAwait()
        // last() instead of lastOrNull(), since values already hold the earlier count of 2.
        await("no unseen missed calls") { unseen.values().last() == 0 }
        log.deleteById(ids[0]).blockingAwait()
        assertEquals(listOf("dispatch", "xmpp:cat", "sip:ben"), log.changes().blockingFirst().map { it.remoteId })
        log.deleteAll().blockingAwait()
        assertEquals(emptyList<PttCallLogEntity>(), log.changes().blockingFirst())
        // Another owner's calls are neither seen nor deleted by this one.
        assertEquals(1, db.pttCallLogDao().countOfUnseenMissedLogs("someone else").blockingFirst())
        // Disposing ends the subscription so it does not outlive the database destroyed in
        // tearDown.
        unseen.dispose()
    }
}
