/*
 * Talks to a BroadWorks XSI server over HTTP with Basic authentication, using the server, user and
 * password from the settings. reloadAllBroadWorksData fetches the user's service list on a single
 * background thread and replaces the cached set of service names, which the call-log flags read.
 * getService and setService read and write one service's fields on the calling thread through xsi.
 * xsi builds the request, checks the status and wraps I/O failures in BroadWorksException.
 * Settings are read anew on every request, so changed credentials apply to the next call.
 */
package com.lanvino.common.controller.bw

import android.content.Context
import android.text.TextUtils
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
import com.lanvino.common.util.broadworks.BroadWorksException
import com.lanvino.common.util.http.HttpBasicUtility
import com.lanvino.common.util.http.v2.CpcHttpConnection
import java.io.IOException
import java.net.URL
import java.util.concurrent.Executors
import javax.xml.parsers.DocumentBuilderFactory
import org.xml.sax.SAXException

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

    /**
     * One daemon thread runs loads one after another in submission order and does not keep the
     * process alive.
     */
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
        // Trailing slashes are cut so the server value joins the request path with a single slash.
        val server = settings.getStr(ESetting.BroadWorksXsiServer).trim().trimEnd('/')
        val user = settings.getStr(ESetting.BroadWorksXsiUsername)
        val password = settings.getStr(ESetting.BroadWorksXsiPassword)
        // Without a server, a user or a network connection, no request is made and the cached
        // services stay as they are.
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
            // NO_WRAP keeps the Base64 text on one line; a wrapped encoding would put a newline
            // inside the header value.
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("$user:$password".toByteArray(), Base64.NO_WRAP))
            val code = conn.responseCode
            // Only exactly 200 counts here, while xsi accepts any 2xx status.
            if (code != 200) {
                Log.w(TAG, "load - HTTP $code")
                return
            }
            val body = HttpBasicUtility.readAllBytes(conn.inputStream)
            val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(body.inputStream())
            val names = doc.getElementsByTagName("name")
            // Every name element in the response, at any depth, becomes a service name after
            // trimming, and the call-log flags compare against these names exactly.
            services = (0 until names.length).map { names.item(it).textContent.trim() }.toSet()
            Log.d(TAG, "load - services: $services")
        } catch (e: Exception) {
            // Any failure, parse errors included, is only logged, and services keeps its earlier
            // value.
            Log.w(TAG, "load - failed", e)
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * The fields of one of the user's XSI services (DoNotDisturb, CallForwardingAlways...), by
     * element name. Blocks; throws BroadWorksException when the server does not answer it.
     */
    @Throws(BroadWorksException::class)
    fun getService(service: String): Map<String, String> {
        val doc = try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xsi("GET", service, null).inputStream())
        } catch (e: SAXException) {
            throw BroadWorksException("GET $service: malformed response", e)
        }
        val fields = doc.documentElement.getElementsByTagName("*")
        // getElementsByTagName("*") yields every descendant element. Keeping those with at most
        // one child node drops containers of several elements, and substringAfter strips a
        // namespace prefix, so <xsi:active>true</xsi:active> gives active=true. An element with
        // one child element also passes with that child's text, and a repeated name keeps the last
        // value.
        return (0 until fields.length).map { fields.item(it) }.filter { it.childNodes.length <= 1 }
            .associate { it.nodeName.substringAfter(':') to it.textContent.trim() }
    }

    /** Sets fields of one of the user's XSI services. Blocks; throws BroadWorksException on failure. */
    @Throws(BroadWorksException::class)
    fun setService(service: String, values: Map<String, String>) {
        val body = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><$service xmlns=\"http://schema.broadsoft.com/xsi\">")
        // Values are HTML-escaped but names are pasted as they are, so each key must be a valid
        // XML element name. Fields are written in the map's order.
        values.forEach { (name, value) -> body.append("<$name>").append(TextUtils.htmlEncode(value)).append("</$name>") }
        xsi("PUT", service, body.append("</$service>").toString())
    }

    private fun xsi(method: String, service: String, body: String?): ByteArray {
        val server = settings.getStr(ESetting.BroadWorksXsiServer).trim().trimEnd('/')
        val user = settings.getStr(ESetting.BroadWorksXsiUsername)
        val password = settings.getStr(ESetting.BroadWorksXsiPassword)
        // Unlike in load, a missing server or user is an error for these blocking calls.
        if (server.isEmpty() || user.isEmpty()) throw BroadWorksException("No XSI server or user")
        var conn: CpcHttpConnection? = null
        try {
            conn = Factories.getHttpClientFactory().newHttpConnection(URL("$server/com.broadsoft.xsi-actions/v2.0/user/$user/services/$service"))
            conn.setRequestMethod(method)
            conn.setConnectTimeout(TIMEOUT_MS)
            conn.setReadTimeout(TIMEOUT_MS)
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("$user:$password".toByteArray(), Base64.NO_WRAP))
            if (body != null) {
                conn.setRequestProperty("Content-Type", "application/xml")
                // Setting doOutput before writing makes the connection send the body, and the XML
                // is written as UTF-8, matching its declaration.
                conn.setDoOutput(true)
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = conn.responseCode
            if (code !in 200..299) throw BroadWorksException("$method $service: HTTP $code")
            // A PUT's response body is not read and an empty array is returned; only a GET's body
            // is parsed, by getService.
            return if (body != null) ByteArray(0) else HttpBasicUtility.readAllBytes(conn.inputStream)
        } catch (e: IOException) {
            // I/O failures, timeouts included, become BroadWorksException, so callers handle one
            // exception type.
            throw BroadWorksException("$method $service failed", e)
        } finally {
            conn?.disconnect()
        }
    }

    companion object {
        private const val TAG = "BWServiceMgtController"
        /**
         * Applied to both connect and read, so a request can wait up to 20 seconds for each.
         */
        private const val TIMEOUT_MS = 20000
        private const val SERVICE_ENHANCED_CALL_LOGS = "Enhanced Call Logs"
        private const val SERVICE_BASIC_CALL_LOGS = "Basic Call Logs"
    }
}
