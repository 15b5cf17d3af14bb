package com.lanvino.common.controller.bw

import android.content.Context
import android.util.Base64
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.mdm.Factories
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.util.Log
import com.lanvino.common.util.http.HttpBasicUtility
import com.lanvino.common.util.http.v2.CpcHttpConnection
import java.net.URL
import java.util.concurrent.Executors
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Which BroadWorks services the user has, read from the XSI server that the settings name
 * (BroadWorksXsiServer, BroadWorksXsiUsername, BroadWorksXsiPassword). Unknown until loaded.
 */
class BWServiceMgtController(
    private val context: Context,
    private val settings: Settings,
    private val accounts: IAccounts,
    private val provisioning: IProvisioning,
    private val networkModule: NetworkModule,
    private val toaster: Toaster
) {

    private val executor = Executors.newSingleThreadExecutor { Thread(it, TAG).apply { isDaemon = true } }

    @Volatile
    private var services: Set<String> = emptySet()

    val isEnhancedCallLogsSupported: Boolean
        get() = services.contains(SERVICE_ENHANCED_CALL_LOGS)

    val isBasicCallLogsSupported: Boolean
        get() = services.contains(SERVICE_BASIC_CALL_LOGS)

    /** Reads the user's services again from the server, in the background. */
    fun reloadAllBroadWorksData() {
        executor.execute { load() }
    }

    private fun load() {
        val server = settings.getStr(ESetting.BroadWorksXsiServer).trim().trimEnd('/')
        val user = settings.getStr(ESetting.BroadWorksXsiUsername)
        val password = settings.getStr(ESetting.BroadWorksXsiPassword)
        if (server.isEmpty() || user.isEmpty() || networkModule.connectionType == INetworkObserver.ENetworkType.NONE) {
            Log.d(TAG, "load - no XSI server, user or network")
            return
        }
        var conn: CpcHttpConnection? = null
        try {
            conn = Factories.getHttpClientFactory().newHttpConnection(URL("$server/com.broadsoft.xsi-actions/v2.0/user/$user/services"))
            conn.setRequestMethod("GET")
            conn.setConnectTimeout(TIMEOUT_MS)
            conn.setReadTimeout(TIMEOUT_MS)
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("$user:$password".toByteArray(), Base64.NO_WRAP))
            val code = conn.responseCode
            if (code != 200) {
                Log.w(TAG, "load - HTTP $code")
                return
            }
            val body = HttpBasicUtility.readAllBytes(conn.inputStream)
            val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(body.inputStream())
            val names = doc.getElementsByTagName("name")
            services = (0 until names.length).map { names.item(it).textContent.trim() }.toSet()
            Log.d(TAG, "load - services: $services")
        } catch (e: Exception) {
            Log.w(TAG, "load - failed", e)
        } finally {
            conn?.disconnect()
        }
    }

    companion object {
        private const val TAG = "BWServiceMgtController"
        private const val TIMEOUT_MS = 20000
        private const val SERVICE_ENHANCED_CALL_LOGS = "Enhanced Call Logs"
        private const val SERVICE_BASIC_CALL_LOGS = "Basic Call Logs"
    }
}
