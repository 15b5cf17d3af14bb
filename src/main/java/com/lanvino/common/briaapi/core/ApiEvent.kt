/*
 * Builds one outgoing text from a header and an optional event. It starts with the header
 * formatted by Header.Parser, then, only when a body is present, adds a newline and the event
 * written as XML by a Simple XML Persister into a string.
 */
package com.lanvino.common.briaapi.core

import com.lanvino.common.briaapi.handlers.Event
import org.simpleframework.xml.core.Persister
import java.io.StringWriter

data class ApiEvent(
    val header: Header,
    val body: Body?
) {
    class Body(val data: Event) {
        fun serialize(): String {
            val writer = StringWriter()
            val serializer = Persister()
            serializer.write(data, writer)
            return writer.toString()
        }
    }


    fun format(): String {
        var str = Header.Parser.format(header)
        if (body != null) {
            str += "\n"

            str += body.serialize()
        }
        return str
    }
}
