/*
 * Builds XSI request URLs for one user, sends them over HTTP with Basic authentication, and parses
 * the XML answers into directory pages and call log entries. Every public call goes through
 * userUrl and request, and both derive the account from userId, so the URL and the credentials
 * name the same user. Missing settings, HTTP errors and parsing failures all surface as
 * BroadWorksException, and the object keeps no state between calls.
 */
package com.lanvino.common.util.broadworks

import android.util.Base64
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.mdm.Factories
import com.lanvino.common.util.Log
import com.lanvino.common.util.XmlUtils
import com.lanvino.common.util.http.HttpBasicUtility
import com.lanvino.common.util.http.v2.CpcHttpConnection
import org.w3c.dom.Element
import java.net.URL
import java.net.URLEncoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Talks to the BroadWorks XSI server (XSI actions v2.0, HTTP Basic authentication): the enterprise
 * directory and the basic and enhanced call logs of user@domain.
 */
object BroadWorksConnectionManager {

    private const val TAG = "BroadWorksConnectionManager"
    /**
     * Used for both the connect and the read timeout, so each phase may wait up to 20 seconds.
     */
    private const val TIMEOUT_MS = 20000
    private const val BASIC_CALL_LOGS = "CallLogs"
    private const val ENHANCED_CALL_LOGS = "EnhancedCallLogs"

    /** One page of the enterprise directory: `length` users from the 1-based index `first`. */
    @JvmStatic
    @Throws(BroadWorksException::class)
    fun loadEnterprise(user: String?, domain: String?, password: String?, xsiServer: String?, first: Int, length: Int): BroadWorksEnterprise {
        // The request runs outside the try, so its BroadWorksException reaches the caller
        // unwrapped; only parsing errors get the directory message.
        val xml = request("GET", userUrl(user, domain, xsiServer) + "/directories/Enterprise?start=$first&results=$length", user, domain, password)
        try {
            val doc = XmlUtils.createXmlDocument(xml)
            val root = doc.documentElement
            val details = root.getElementsByTagName("directoryDetails")
            val entries = ArrayList<Map<String, String>>(details.length)
            for (i in 0 until details.length) {
                val fields = HashMap<String, String>()
                // getElementsByTagName("*") returns all descendants, so nested elements are walked
                // too, and only leaf elements become fields.
                val children = (details.item(i) as Element).getElementsByTagName("*")
                for (j in 0 until children.length) {
                    val child = children.item(j) as Element
                    if (child.getElementsByTagName("*").length == 0) {
                        // The namespace prefix is dropped, so "p:tag" is stored as "tag"; a name
                        // without ':' is kept whole, and a repeated leaf name overwrites the
                        // earlier value.
                        fields[child.tagName.substringAfter(':')] = child.textContent.trim()
                    }
                }
                entries.add(fields)
            }
            // Missing or non-numeric counters fall back to the requested start index and to the
            // number of parsed entries.
            return BroadWorksEnterprise(
                intOf(root, "startIndex", first),
                intOf(root, "numberOfRecords", entries.size),
                intOf(root, "totalAvailableRecords", entries.size),
                entries
            )
        } catch (e: Exception) {
            throw BroadWorksException("Bad enterprise directory answer", e)
        }
    }

    @JvmStatic
    @Throws(BroadWorksException::class)
    fun loadBasicCallLogs(user: String?, domain: String?, password: String?, xsiServer: String?): BroadWorksCallLogs =
        loadCallLogs(BASIC_CALL_LOGS, user, domain, password, xsiServer)

    @JvmStatic
    @Throws(BroadWorksException::class)
    fun loadEnhancedCallLogs(user: String?, domain: String?, password: String?, xsiServer: String?): BroadWorksCallLogs =
        loadCallLogs(ENHANCED_CALL_LOGS, user, domain, password, xsiServer)

    /**
     * Deletes one entry (callStatus is the CallType ordinal, bwCallLogId its id), all entries of
     * one kind (empty id), or the whole log (callStatus -1).
     */
    @JvmStatic
    @Throws(BroadWorksException::class)
    fun deleteBasicCallLog(callStatus: Int, bwCallLogId: String, user: String?, domain: String?, password: String?, xsiServer: String?) {
        deleteCallLog(BASIC_CALL_LOGS, callStatus, bwCallLogId, user, domain, password, xsiServer)
    }

    @JvmStatic
    @Throws(BroadWorksException::class)
    fun deleteEnhancedCallLog(callStatus: Int, bwCallLogId: String, user: String?, domain: String?, password: String?, xsiServer: String?) {
        deleteCallLog(ENHANCED_CALL_LOGS, callStatus, bwCallLogId, user, domain, password, xsiServer)
    }

    private fun loadCallLogs(kind: String, user: String?, domain: String?, password: String?, xsiServer: String?): BroadWorksCallLogs {
        val xml = request("GET", userUrl(user, domain, xsiServer) + "/directories/$kind", user, domain, password)
        try {
            val root = XmlUtils.createXmlDocument(xml).documentElement
            val entries = ArrayList<BroadWorksCallLogEntry>()
            // Entries are appended section by section in the order placed, received, missed, not
            // sorted by time.
            for ((section, callType) in listOf("placed" to CallType.OUTGOING, "received" to CallType.INCOMING, "missed" to CallType.MISSED)) {
                val sections = root.getElementsByTagName(section)
                for (s in 0 until sections.length) {
                    val items = (sections.item(s) as Element).getElementsByTagName("callLogsEntry")
                    for (i in 0 until items.length) {
                        entries.add(toCallLogEntry(items.item(i) as Element, callType))
                    }
                }
            }
            return BroadWorksCallLogs(entries)
        } catch (e: Exception) {
            throw BroadWorksException("Bad $kind answer", e)
        }
    }

    private fun toCallLogEntry(e: Element, callType: CallType): BroadWorksCallLogEntry {
        // When startTime is absent the time element is used; a value that timeOf cannot read gives
        // 0.
        val start = timeOf(text(e, "startTime").ifEmpty { text(e, "time") })
        val answer = timeOf(text(e, "answerTime"))
        val release = timeOf(text(e, "releaseTime"))
        // Duration runs from answer to release, truncated to whole seconds: answer 1000 and
        // release 62500 give 61. An unanswered call (answer 0), or a release not after the answer,
        // gives 0.
        val duration = if (answer > 0 && release > answer) ((release - answer) / 1000).toInt() else 0
        // The number is the first non-empty of phoneNumber, dialedNumber and
        // callingPresentationNumber, and the name the first non-empty of name and
        // callingPresentationName.
        return BroadWorksCallLogEntry(
            callType,
            text(e, "callLogId"),
            text(e, "phoneNumber").ifEmpty { text(e, "dialedNumber").ifEmpty { text(e, "callingPresentationNumber") } },
            text(e, "countryCode"),
            text(e, "name").ifEmpty { text(e, "callingPresentationName") },
            start,
            duration
        )
    }

    private fun deleteCallLog(kind: String, callStatus: Int, bwCallLogId: String, user: String?, domain: String?, password: String?, xsiServer: String?) {
        var path = userUrl(user, domain, xsiServer) + "/directories/$kind"
        // Any negative status, such as -1, skips the section and deletes the whole log of this
        // kind.
        if (callStatus >= 0) {
            // Ordinals outside CallType, or of a type other than these three, throw before any
            // request is sent.
            val section = when (CallType.values().getOrNull(callStatus)) {
                CallType.OUTGOING -> "Placed"
                CallType.INCOMING -> "Received"
                CallType.MISSED -> "Missed"
                else -> throw BroadWorksException("No $kind list for call status $callStatus")
            }
            path += "/$section"
            if (bwCallLogId.isNotEmpty()) {
                // The id is URL-encoded so characters such as '/' cannot add path segments; a full
                // path ends like /directories/CallLogs/Missed/<id>.
                path += "/" + URLEncoder.encode(bwCallLogId, "UTF-8")
            }
        }
        request("DELETE", path, user, domain, password)
    }

    private fun userUrl(user: String?, domain: String?, xsiServer: String?): String {
        // Surrounding spaces and trailing slashes are removed, so "xsi.example.com/" and
        // "xsi.example.com" give the same base.
        var server = xsiServer?.trim()?.trimEnd('/') ?: ""
        if (server.isEmpty()) throw BroadWorksException("No XSI server")
        if (!server.contains("://")) server = "https://$server"
        return "$server/com.broadsoft.xsi-actions/v2.0/user/" + URLEncoder.encode(userId(user, domain), "UTF-8")
    }

    /** user@domain; a user that already holds a domain is kept. */
    private fun userId(user: String?, domain: String?): String {
        val name = user?.trim() ?: ""
        if (name.isEmpty()) throw BroadWorksException("No XSI user")
        val host = domain?.trim() ?: ""
        return if (name.contains("@") || host.isEmpty()) name else "$name@$host"
    }

    private fun request(method: String, url: String, user: String?, domain: String?, password: String?): String {
        var conn: CpcHttpConnection? = null
        try {
            conn = Factories.getHttpClientFactory().newHttpConnection(URL(url))
            conn.setRequestMethod(method)
            conn.setConnectTimeout(TIMEOUT_MS)
            conn.setReadTimeout(TIMEOUT_MS)
            val credentials = userId(user, domain) + ":" + (password ?: "")
            // NO_WRAP keeps the Base64 text on one line, since a line break would split the
            // header; a null password is sent as empty after the colon.
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP))
            val code = conn.responseCode
            // Any status outside 200 to 299 fails with the method, URL and code in the message.
            if (code !in 200..299) {
                throw BroadWorksException("$method $url: HTTP $code")
            }
            // DELETE answers are not read and yield ""; other methods return the whole body as
            // text.
            return if (method == "DELETE") "" else HttpBasicUtility.readFromInputStream(conn.inputStream)
        } catch (e: BroadWorksException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "$method $url failed", e)
            throw BroadWorksException("$method $url failed", e)
        } finally {
            // Runs after the body has been read, and also on every failure path once a connection
            // exists.
            conn?.disconnect()
        }
    }

    private fun text(e: Element, tag: String): String {
        val nodes = e.getElementsByTagName(tag)
        return if (nodes.length > 0) nodes.item(0).textContent.trim() else ""
    }

    private fun intOf(root: Element, tag: String, fallback: Int): Int =
        text(root, tag).toIntOrNull() ?: fallback

    /** Epoch milliseconds, or an ISO 8601 time such as 2020-05-04T13:32:04.000-04:00; 0 if neither. */
    private fun timeOf(value: String): Long {
        if (value.isEmpty()) return 0
        value.toLongOrNull()?.let { return it }
        // The form with milliseconds is tried first; XXX accepts offsets such as -04:00 and Z, and
        // a value that fits neither pattern falls through to 0.
        for (pattern in arrayOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX")) {
            try {
                return SimpleDateFormat(pattern, Locale.US).parse(value)?.time ?: 0
            } catch (ignored: ParseException) {
            }
        }
        return 0
    }
}
