/*
 * Holds the start line and four named fields of an HTTP-like message and converts them to and from
 * text. format writes a request line when a method is set, otherwise a status line, then one
 * "Name: value" line per non-null field. parse reads only request heads.
 */
package com.lanvino.common.briaapi.core

data class Header(
        val method: Method? = null,
        val route: String? = null,
        val statusCode: StatusCode? = null,
        var userAgent: String? = null,
        var transactionId: String? = null,
        var contentType: String? = "application/xml",
        var contentLength: Int? = null
) {
    enum class Method{POST, GET}

    /**
     * Each constant carries the code and reason phrase that format puts in a status line, e.g.
     * OK_200 gives "HTTP/1.1 200 OK".
     */
    enum class StatusCode(val statusCode: String, val statusText:String) {
        OK_200("200", "OK"),
        BAD_REQUEST_400("400", "Bad Request"),
        BAD_REQUEST_401("401", "Unauthorized"),
        SERVICE_UNAVAILABLE_503("503", "Service Unavailable")
    }

    companion object Parser {
        private const val user_agent = "User-Agent"
        private const val transaction_id = "Transaction-ID"
        private const val content_type = "Content-Type"
        private const val content_length = "Content-Length"
        const val protocolVersion = "HTTP/1.1"

        fun format(header: Header) : String {
            // mutableMapOf keeps insertion order, so fields always print in the order User-Agent,
            // Transaction-ID, Content-Type, Content-Length.
            val headers = mutableMapOf<String, String?>()
            headers[user_agent] = header.userAgent
            headers[transaction_id] = header.transactionId
            headers[content_type] = header.contentType
            headers[content_length] = header.contentLength?.toString()

            var result = ""

            // Request line when a method is set, status line otherwise
            result += header.method?.let {
                "${it.name} ${header.route}"
            } ?: run {
                "$protocolVersion ${header.statusCode?.statusCode} ${header.statusCode?.statusText}"
            }

            // Lines end with a bare newline, not CR LF.
            result += "\n"

            headers.forEach() {
                // Null fields are skipped; contentType defaults to application/xml, so it prints
                // unless set to null.
                if (it.value != null) {
                    result += "${it.key}: ${it.value}"
                    result += "\n"
                }
            }

            return result
        }

        fun parse(text: String) : Header {
            val lines = text.lines()
            var method : Method?
            var route : String?
            var userAgent : String?
            var transactionId : String?
            var contentType : String?
            var contentLength : Int?

            if (lines.first().contains(protocolVersion)) {
                // A first line holding the protocol version is a status line, which parse rejects.
                throw IllegalStateException("Parsing response headers not implemented") //TODO implement.
            }

            // For "POST /orders", text before the first slash gives POST and route becomes
            // "/orders"; any other word makes valueOf throw IllegalArgumentException.
            method = Method.valueOf(lines.get(0).substringBefore('/').trim())
            route = lines.get(0).substring(lines.get(0).indexOf('/')).trim()

            // Each field takes the first line containing its name (case-sensitive) and keeps what
            // follows the first colon, trimmed, or null if none.
            userAgent = lines.firstOrNull {
                it.contains(user_agent)
            }?.substringAfter(':')?.trim()

            transactionId = lines.firstOrNull {
                it.contains(transaction_id)
            }?.substringAfter(':')?.trim()

            contentType = lines.firstOrNull {
                it.contains(content_type)
            }?.substringAfter(':')?.trim()

            // Absent Content-Length gives 0; a non-numeric value makes toInt throw
            // NumberFormatException.
            contentLength = 0
            lines.firstOrNull {
                it.contains(content_length)
            }?.substringAfter(':')?.trim()?.let { contentLength = it.toInt() }

            return Header(method, route,null, userAgent, transactionId, contentType, contentLength)
        }
    }
}
