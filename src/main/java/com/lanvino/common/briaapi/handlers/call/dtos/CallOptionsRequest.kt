/*
 * Serializes a "callOptions" element with four StateType settings: anonymous, lettersToNumbers,
 * autoAnswer and callWaiting. Every element is marked required, so reading fails if any of the
 * four is missing. The paired @field/@param annotations let Simple XML construct the data class
 * directly.
 */
package com.lanvino.common.briaapi.handlers.call.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "callOptions")
data class CallOptionsRequest(
        @field:Element(name = "anonymous", required = true) @param:Element(name = "anonymous", required = true)
        var anonymous: StateType,
        @field:Element(name = "lettersToNumbers", required = true) @param:Element(name = "lettersToNumbers", required = true)
        var lettersToNumbers: StateType,
        @field:Element(name = "autoAnswer", required = true) @param:Element(name = "autoAnswer", required = true)
        var autoAnswer: StateType,
        @field:Element(name = "callWaiting", required = true) @param:Element(name = "callWaiting", required = true)
        var callWaiting: StateType
)
