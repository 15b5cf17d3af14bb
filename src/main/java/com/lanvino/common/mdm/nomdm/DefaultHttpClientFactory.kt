package com.lanvino.common.mdm.nomdm

import com.lanvino.common.mdm.HttpClientFactory
import com.lanvino.common.util.http.v2.CpcHttpConnection
import java.net.URL

/**
 * Plain connections of the platform's URL stack.
 */
class DefaultHttpClientFactory : HttpClientFactory {
    override fun newHttpConnection(url: URL): CpcHttpConnection = CpcHttpConnection(url)
}
