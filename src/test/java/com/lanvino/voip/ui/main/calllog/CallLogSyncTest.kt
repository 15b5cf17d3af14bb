/*
 * Turns on remote sync of call history in settings and opens the call log screen. It then builds a
 * second sync client in the test process, connected to the same server with the same password and
 * account, and pushes entries through it. That client uses the app's own CallLogSyncHandler and
 * the same toRemoteSyncItem conversion, so items are encoded the way the app encodes them. Each
 * pushed entry must reach the local database and the visible list. A voicemail entry must come
 * back stored as a missed call.
 */
package com.lanvino.voip.ui.main.calllog

import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.remote.CallLogSyncHandler
import com.lanvino.common.controller.calllog.remote.toRemoteSyncItem
import com.lanvino.common.controller.remotesync.CallHistoryBitsHelper
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.voip.Host
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.ui.main.misc.EScreenList
import com.rendator.sdk.SipRemoteSyncApi
import com.rendator.sdk.android.SipPhoneAndroid
import com.rendator.sdk.pb.Remotesync.RemoteSyncSettings
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** With call history sync on, a call that another device syncs shows in the open call history. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class CallLogSyncTest {
    @Test
    fun aCallSyncedByAnotherDeviceShowsInTheOpenHistory() {
        // One server value is shared by the app's settings and the second client, so both reach
        // the same server.
        val server = "wss://sync.example/calls"
        BriaGraph.settings.set(ESetting.FeatureRemoteSync, true)
        BriaGraph.settings.set(ESetting.UseCallHistoryStrettoSync, true)
        BriaGraph.settings.set(ESetting.CallHistoryStrettoSyncUrl, server)
        BriaGraph.settings.set(ESetting.CallHistoryStrettoSyncPassword, "secret")
        // All sync settings are written before the main screen starts.
        val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual) as AbstractActivity
        val account = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Sip, "phone", "secret",
                EAccountSetting.AccountName to "phone")
        Host.await("the account registered") { account.isActive }
        main.newScreenManager.coordinator!!.flow().goTo(EScreenList.CALL_LOG_LIST)

        // The other device, connected to the same server, syncs a call made there as the app does.
        val other = SipRemoteSyncApi.get(SipPhoneAndroid(Host.app)).Create(CallLogSyncHandler(BriaGraph.settings, "other", Schedulers.single()))
        other.ConfigureSettings(RemoteSyncSettings().apply {
            webSocketSettings.webSocketURL = server
            password = "secret"
            accounts = listOf("sip:phone@example.com")
        })
        // Connect is called after ConfigureSettings and before any syncItem.
        other.Connect()
        val call = CallLogEntity(number = "7777", callType = CallType.OUTGOING, durationSeconds = 42, remoteName = "Zoe Far",
                accountUsername = "phone", accountDomain = "example.com", remoteDomain = "example.com")
        // Each item is converted with a fresh CallHistoryBitsHelper bound to the second client.
        other.syncItem(call.toRemoteSyncItem(CallHistoryBitsHelper(other), 0))
        Host.await("the other device's call listed") { "Zoe Far" in Host.visibleTexts(main) }

        // A voicemail synced there comes back as missed, from its caller's number.
        other.syncItem(call.copy(number = "8888", callType = CallType.VOICE_MAIL, remoteName = "Val Mail")
                .toRemoteSyncItem(CallHistoryBitsHelper(other), 0))
        Host.await("the voicemail listed") { "Val Mail" in Host.visibleTexts(main) }
        // Reads the stored rows directly: the first emission of getAll, narrowed to the one row
        // named Val Mail. single fails if no row or several rows match.
        val voicemail = BriaGraph.callLogApi.getAll().blockingFirst().single { it.remoteName == "Val Mail" }
        // Number and type are compared as one list, so a mismatch reports both values together.
        assertEquals(listOf("8888", CallType.MISSED), listOf(voicemail.number, voicemail.callType))
    }
}
