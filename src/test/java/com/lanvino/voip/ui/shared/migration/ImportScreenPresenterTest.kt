package com.lanvino.voip.ui.shared.migration

import android.Manifest
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PermissionInfo
import android.os.Handler
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcelable
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.controller.migrate.EImportDecision
import com.lanvino.common.controller.migrate.EMigrateApp
import com.lanvino.common.controller.migrate.MigrateConst
import com.lanvino.common.controller.migrate.MigrateUtil
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.Host
import com.lanvino.voip.service.BriaVoipService
import com.lanvino.voip.ui.shared.migration.ImportScreenPresenter.State
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The import screen brings in the settings and accounts of a sibling app, over its "migrate" service; the sibling reaches ours. */
@RunWith(RobolectricTestRunner::class)
class ImportScreenPresenterTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var settings: Settings
    private lateinit var presenter: ImportScreenPresenter

    @Before
    fun setUp() {
        // The graph lives as long as the process: it is started once, as BriaApplication starts it.
        if (runCatching { ControllerAndSipStackInitializer.sipPhoneAndroid }.isFailure) {
            BriaGraph.initialize(app)
            Host.startControllers(app)
        }
        settings = BriaGraph.settings
        settings.set(ESetting.ImportDecision, EImportDecision.UNDECIDED)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = EMigrateApp.Bria.packageName
            longVersionCode = 400
            applicationInfo = ApplicationInfo().apply { packageName = EMigrateApp.Bria.packageName }
        })
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // As PresenterManager.getPresenter makes it.
        presenter = ImportScreenPresenter().apply { onCreate() }
    }

    @After
    fun tearDown() = presenter.onDestroy()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The next request that reached the sibling's service. */
    private fun request(expected: String): Intent {
        idle()
        var intent = shadowOf(app).nextStartedService
        while (intent != null && intent.action != MigrateConst.INTENT_ACTION) intent = shadowOf(app).nextStartedService
        assertEquals(expected, intent?.getStringExtra(MigrateConst.INTENT_EXTRA_REQUEST))
        return intent!!
    }

    /** The sibling's answer, through the messenger that the request carries. */
    private fun answer(request: Intent, what: Int, fill: Bundle.() -> Unit = {}) {
        val data = Bundle().apply {
            putString(MigrateConst.RESPONSE_SESSION_ID, request.getStringExtra(MigrateConst.INTENT_EXTRA_SESSION_ID))
            fill()
        }
        request.getParcelableExtra<Messenger>(MigrateConst.INTENT_EXTRA_MESSENGER)!!.send(Message.obtain().also { it.what = what; it.data = data })
        idle()
    }

    /** Answers the discover request; returns the request for the settings that follows it. */
    private fun discover(): Intent {
        val discover = request(MigrateConst.INTENT_EXTRA_REQUEST_DISCOVER)
        // Android keeps a copy of the intent that a PendingIntent is made from; Robolectric keeps the object, which
        // MigrateImport goes on to fill with the discover request. Empty it, as the copy is.
        PendingIntent.getForegroundService(app, 0, Intent(MigrateConst.INTENT_ACTION).setComponent(discover.component),
                PendingIntent.FLAG_NO_CREATE)?.let { shadowOf(it).savedIntent.apply { action = null }.replaceExtras(null as Bundle?) }
        answer(discover, MigrateConst.MSG_DISCOVER_RESPONSE) { putParcelable(MigrateConst.RESPONSE_DATA, MigrateUtil.DiscoverResponse("key")) }
        return request(MigrateConst.INTENT_EXTRA_REQUEST_GET_SETTINGS).also {
            assertEquals("key", it.getStringExtra(MigrateConst.INTENT_EXTRA_SESSION_KEY))
        }
    }

    /** The sibling's settings: those in [values] (name to JSON), and none of the others asked for. */
    private fun answerSettings(get: Intent, values: Map<String, String>) {
        val names = get.getStringArrayExtra(MigrateConst.INTENT_EXTRA_SETTINGS)!!
        assertTrue(names.toList().containsAll(values.keys))
        answer(get, MigrateConst.MSG_GET_SETTINGS_RESPONSE) {
            putParcelableArrayList(MigrateConst.RESPONSE_DATA, ArrayList<Parcelable>(names.map { name ->
                MigrateUtil.GetSettingsResponse(name, values[name]?.let { ESetting.valueOf(name).type.id }, values[name])
            }))
        }
    }

    private val siblingAccount = """{"TemplateId": "generic_sip", "AccountType": "Sip", "Identifier": "zoe-at-sibling",
        "AccountName": "Zoe", "UserName": "zoe", "Domain": "example.com", "Enabled": false}"""

    @Test
    fun importBringsInTheSiblingsSettingsAndAccounts() {
        assertTrue(BriaGraph.migrateCtrl.isImportEligible)
        presenter.importFrom(EMigrateApp.Bria)
        assertEquals(State.STATE_IN_PROGRESS, presenter.currentState)
        answerSettings(discover(), mapOf("Account0" to siblingAccount, "Vibrate" to "false", "ForwardToNumber" to "\"5551234\"",
                "PlayRingtone" to "\"loud\""))
        // Nothing is taken in before the import has ended well.
        assertEquals(true, settings.getBool(ESetting.Vibrate))
        val contacts = request(MigrateConst.INTENT_EXTRA_REQUEST_GET_CONTACTS)
        answer(contacts, MigrateConst.MSG_GET_CONTACTS_RESPONSE) {
            putParcelable(MigrateConst.RESPONSE_DATA, BriaGraph.contactsDB.migrationReadContacts())
        }
        request(MigrateConst.INTENT_EXTRA_REQUEST_END_SESSION)
        assertEquals(State.STATE_IMPORT_SUCCESS, presenter.currentState)

        assertEquals(false, settings.getBool(ESetting.Vibrate))
        assertEquals("5551234", settings.getStr(ESetting.ForwardToNumber))
        // A value that does not read as its setting's type is left out; the others still come in.
        assertEquals(true, settings.getBool(ESetting.PlayRingtone))
        // The account gets what its template holds and the sibling did not send.
        assertEquals(true, settings.getMap(ESetting.Account0, String::class.java, Any::class.java)["IsSMS"])
        val zoe = BriaGraph.accounts.getAccountByNickname("Zoe")!!
        assertEquals(EAccountType.Sip, zoe.type)
        assertEquals("zoe", zoe.getStr(EAccountSetting.UserName))

        presenter.userAcknowledgedSuccessfulImport()
        assertEquals(EImportDecision.IMPORTED, settings.getEnum(ESetting.ImportDecision, EImportDecision::class.java))
        assertTrue(settings.getBool(ESetting.ImportCompleted))
    }

    @Test
    fun anImportThatFailsTakesNothingInAndCanBeTriedAgain() {
        val vibrate = settings.getBool(ESetting.Vibrate)
        presenter.importFrom(EMigrateApp.Bria)
        answerSettings(discover(), mapOf("Vibrate" to "${!vibrate}"))
        request(MigrateConst.INTENT_EXTRA_REQUEST_GET_CONTACTS)
        // The sibling never answers for the contacts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(MigrateConst.REQUEST_TIMEOUT_SEC.toLong()))
        assertEquals(State.STATE_FIRST_PROMPT, presenter.currentState)
        assertEquals(vibrate, settings.getBool(ESetting.Vibrate))

        // A sibling that wants its user logged in first: the user is asked again after that.
        presenter.importFrom(EMigrateApp.Bria)
        answer(discover(), MigrateConst.MSG_LOGIN_REQUIRED)
        assertEquals(State.STATE_LOGIN_REQUIRED, presenter.currentState)
        assertEquals(EImportDecision.UNDECIDED, settings.getEnum(ESetting.ImportDecision, EImportDecision::class.java))
    }
    @Test
    fun theSiblingsMigrateRequestReachesTheExportThroughTheService() {
        // Android lets another package start the service only when it is exported; the permission keeps it to the
        // sibling, signed with the same key.
        val info = app.packageManager.getServiceInfo(ComponentName(app, BriaVoipService::class.java), 0)
        assertTrue(info.exported)
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, app.packageManager.getPermissionInfo(info.permission, 0).protection)
        val answers = mutableListOf<Int>()
        val messenger = Messenger(Handler(Looper.getMainLooper()) { answers += it.what; true })
        val discover = Intent(MigrateConst.INTENT_ACTION).setComponent(ComponentName(app, BriaVoipService::class.java))
                .putExtra(MigrateConst.INTENT_EXTRA_REQUEST, MigrateConst.INTENT_EXTRA_REQUEST_DISCOVER)
                .putExtra(MigrateConst.INTENT_EXTRA_MESSENGER, messenger).putExtra(MigrateConst.INTENT_EXTRA_SESSION_ID, "s1")
        Robolectric.buildService(BriaVoipService::class.java, discover).create().startCommand(0, 1)
        idle()
        assertEquals(listOf(MigrateConst.MSG_DISCOVER_RESPONSE), answers)
    }
}
