package com.lanvino.common.sdkwrapper

/**
 * The SIP stack's media encryption (SRTP). The SDK stand-in carries no media, so there is nothing
 * to set up here; the graph holds the one instance.
 */
class MediaEncryption
