/*
 * Turns a response into message text: the body object is written as XML by Persister, its UTF-8
 * byte length goes into the header, then header lines, a blank line and the XML follow.
 */
package com.lanvino.common.briaapi.core

import java.io.StringWriter

import org.simpleframework.xml.convert.AnnotationStrategy
import org.simpleframework.xml.core.Persister
import org.simpleframework.xml.stream.Format

data class Response(val header: Header, val body: Body? = null) {
    class Body(val data: Any) {
        fun serialize() : String {
            val writer = StringWriter()
            val format = Format("<?xml version=\"1.0\" encoding= \"UTF-8\" ?>")
            // The strategy applies the converters that the DTOs name with @Convert.
            val serializer = Persister(AnnotationStrategy(), format)
            serializer.write(data, writer)
            return writer.toString()
        }
    }

    fun format() : String {
        var result = ""
        body?.let {
            result += it.serialize()
            // Counts bytes, not characters (é adds two), and changes this response's header in
            // place.
            header.contentLength = result.toByteArray(Charsets.UTF_8).size
        }
        var response = Header.format(header)

        // Without a body only the header lines are returned.
        if (result.length > 0) {
            response += "\n"
            response += result
        }

       return response
    }
}
