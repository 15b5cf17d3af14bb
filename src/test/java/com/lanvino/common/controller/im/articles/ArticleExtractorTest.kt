/*
 * Serves one HTML page from an in-process HTTP server on a free localhost port and feeds its link
 * to the article extractor. The test then checks the preview reported to the listener and the one
 * kept for later lookup. A second link on the same server has no handler, so it must give a failed
 * result. Results are delivered through the main looper, so each wait idles that looper before
 * looking at the list.
 */
package com.lanvino.common.controller.im.articles

import android.os.Looper
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.Host
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** A link in a message gets its page's title and text as a preview; a dead link gets none. */
@RunWith(RobolectricTestRunner::class)
class ArticleExtractorTest {
    /**
     * Port 0 lets the system pick a free port, which is read back later through
     * server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/lunch") { exchange ->
            val page = ("<html><head><title>Lunch menu</title><meta name=\"description\" content=\"Today's dishes\"></head>" +
                    "<body><p>Soup of the day is tomato with basil, served with fresh bread from the bakery downstairs.</p>" +
                    "</body></html>").toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            // The declared length is the byte count of the UTF-8 page, matching the body written
            // on the next line.
            exchange.sendResponseHeaders(200, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
        start()
    }

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun aPageGivesItsTitleAndTextAndADeadLinkGivesNoPreview() {
        val app = RuntimeEnvironment.getApplication()
        BriaGraph.initialize(app)
        // The task asks the collaboration controller about the link first, which needs the started stack.
        Host.startControllers(app)
        val results = CopyOnWriteArrayList<ArticleResult>()
        val extractor = ArticleExtractor(10, app.cacheDir.path)
        extractor.setListener { results += it }
        val base = "http://localhost:${server.address.port}"
        extractor.loadArticleData("$base/lunch", "m1")
        AccountsKit.await("the preview") { shadowOf(Looper.getMainLooper()).idle(); results.isNotEmpty() }
        val preview = results.single()
        assertEquals(listOf("m1", "Lunch menu"), listOf(preview.messageId, preview.title))
        // The details start with the paragraph text rather than the meta description: its first 15
        // characters are "Soup of the day".
        assertEquals("Soup of the day", preview.details!!.take(15))
        // The same result is kept under its URL, so a lookup returns it without loading again.
        assertEquals(preview, extractor.getArticleInfo("$base/lunch"))

        // No context is registered for /gone, so the server answers 404 and the second result must
        // be a failure.
        extractor.loadArticleData("$base/gone", "m2")
        AccountsKit.await("the dead link") { shadowOf(Looper.getMainLooper()).idle(); results.size == 2 }
        assertFalse(results[1].isSuccess)
        extractor.finish()
    }
}
