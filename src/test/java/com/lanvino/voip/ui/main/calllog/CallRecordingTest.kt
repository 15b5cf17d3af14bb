/*
 * Places a real call to 2001 and turns recording on once the call is confirmed. After hanging up,
 * it opens the call log and expands the call's card to reach its recording row. Save must put
 * exactly one file in the public music folder, with the same bytes as the same-named file in the
 * app's recording folder. It must also show a toast naming the saved path. Play must start a
 * chooser wrapping an intent whose data is a content URI, and reading that URI must return the
 * saved file's bytes.
 */
package com.lanvino.voip.ui.main.calllog

import android.content.ContentResolver
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Environment
import android.view.View
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.observers.ECallStates
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.util.RecordingUtils
import com.lanvino.voip.Host
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The Save of a recorded call's row copies the recording into the device's music folder and says where; its
 * Play hands the player a content URI that reads the recording.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class CallRecordingTest {
    @Test
    fun saveCopiesARecordingToTheMusicFolder() {
        val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual) as AbstractActivity
        val account = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Sip, "phone", "secret",
                EAccountSetting.AccountName to "phone")
        Host.await("the account registered") { account.isActive }
        val phone = BriaGraph.phoneCtrl
        assertTrue(phone.call("2001", "phone", "Bob", CallData.ECallType.Generic))
        val call = phone.callListCopy.single()
        Host.await("2001 answered") { call.callState == ECallStates.STATE_CONFIRMED }
        // Recording is switched on only after the call is confirmed. The short sleep leaves an
        // interval between starting the recording and ending the call.
        phone.turnOnCallRecording()
        Thread.sleep(100)
        phone.hangup(call.callId)
        Host.await("the call ended") { phone.callCount == 0 }

        main.newScreenManager.coordinator!!.flow().goTo(EScreenList.CALL_LOG_LIST)
        // The card exists only once the list row is bound. Clicking it expands the row, so the
        // recording buttons get laid out.
        Host.await("the call listed") { main.findViewById<View>(R.id.calllog_list_item_group_card) != null }
        main.findViewById<View>(R.id.calllog_list_item_group_card).performClick()
        Host.await("its recording row") { main.findViewById<View>(R.id.calllog_list_item_content_record_save_button) != null }
        main.findViewById<View>(R.id.calllog_list_item_content_record_save_button).performClick()

        // single() requires the music folder to hold exactly this one file. listFiles returns null
        // if the folder does not exist.
        val saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).listFiles()!!.single()
        // The saved copy keeps the source's file name, which is used here to find the original
        // recording.
        assertArrayEquals(File(RecordingUtils.getRecordingFolder(Host.app), saved.name).readBytes(), saved.readBytes())
        // The toast is shown asynchronously, so the test waits for it before comparing its text.
        Host.await("the message") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(Host.app.getString(R.string.tRecordingSavedTo, saved.absolutePath), ShadowToast.getTextOfLatestToast())

        // Registers a resolver for the chooser action, so the chooser intent has a target in the
        // test package manager.
        shadowOf(Host.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Chooser" } })
        main.findViewById<View>(R.id.calllog_list_item_content_record_play_button).performClick()
        var chooser: Intent? = null
        // nextStartedActivity removes one intent per call. Polling keeps taking intents until one
        // is the chooser, and any intent taken before it is dropped.
        Host.await("the player chooser") { chooser = shadowOf(Host.app).nextStartedActivity; chooser?.action == Intent.ACTION_CHOOSER }
        // The player's own intent is carried in the chooser's EXTRA_INTENT, and its data is the
        // URI under test.
        val uri = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.data!!
        assertEquals(ContentResolver.SCHEME_CONTENT, uri.scheme)
        // Reading through the content resolver must return the same bytes as the saved copy.
        assertArrayEquals(saved.readBytes(), Host.app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }
}
