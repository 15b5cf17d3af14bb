package com.lanvino.common.mdm

import com.lanvino.common.util.http.v2.CpcHttpConnection
import java.net.URL

/**
 * Opens HTTP connections, so that a managed (MDM) build can route them through its own stack.
 */
interface HttpClientFactory {
    fun newHttpConnection(url: URL): CpcHttpConnection
}
