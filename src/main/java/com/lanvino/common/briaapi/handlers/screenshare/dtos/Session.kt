/*
 * A session has a required <joinUrl> and an optional <status>; the handler passes "" rather than
 * null for joinUrl.
 */
package com.lanvino.common.briaapi.handlers.screenshare.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "session")
data class Session(
    @field:Element(name = "joinUrl", required = true) @param:Element(name = "joinUrl", required = true)
    var joinUrl: String,
    @field:Element(name = "status", required = false) @param:Element(name = "status", required = false)
    var status: StateType?
)
