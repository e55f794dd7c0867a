/*
 * Tests downloading a file from a web page into an installed drive's ISO folder. A local HTTP
 * server on a free port serves [served] at /linux.iso. browse clicks Download, runs the
 * BrowserActivity it starts, and makes that activity's WebView report a download of a URL on the
 * server. It then passes the browser's result back to the main activity, and the test answers the
 * app's dialogs and reads the ISO back.
 */
package com.torbera.multiosusb

import android.content.Intent
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import com.torbera.commons.BrowserActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import kotlin.random.Random

class DownloadTest : AppTest() {
    private lateinit var server: HttpServer
    /**
     * A var, so a test can serve new bytes for the second download.
     */
    private var served = Random.nextBytes(2 * 1024 * 1024)

    /** A web server on this machine: /linux.iso answers [served], anything else 404. */
    @Before
    fun serve() {
        // Port 0 lets the system choose a free port, read back later from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val found = exchange.requestURI.path == "/linux.iso"
            // A length of -1 means the 404 goes out with no body.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) served.size.toLong() else -1)
            if (found) exchange.responseBody.write(served)
            exchange.close()
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    /** Download, then the browser's page starts a download of [path] (or is closed when null). */
    private fun browse(path: String?, size: Long = served.size.toLong()) {
        Thread.sleep(1000) // MixButton takes one click a second
        click(R.id.btnDownload)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(0, started.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK) // a new task answers at once, cancelled
        // The browser is built from the very intent the main activity started, so its result
        // belongs to that request.
        val browser = Robolectric.buildActivity(BrowserActivity::class.java, started.intent).setup().get()
        if (path == null) browser.finish()
        else shadowOf(browser.findViewById<WebView>(R.id.webView)).downloadListener
            .onDownloadStart("http://127.0.0.1:${server.address.port}$path", "", "", null, size)
        // The browser's result code and intent go back to the main activity as the answer to the
        // intent it started.
        shadowOf(activity).receiveResult(started.intent, shadowOf(browser).resultCode, shadowOf(browser).resultIntent)
    }

    @Test
    fun downloadsIntoIsos() {
        installed()
        browse("/linux.iso")
        answer(string(R.string.operation_completed_successfully))
        assertArrayEquals(served, readIso("linux.iso"))
    }

    @Test
    fun aMissingFileOrATooBigOneIsAnError() {
        installed()
        browse("/missing.iso")
        answer("HTTP 404")
        // The reported size, 300 MiB, is larger than the drive, so the download is refused as out
        // of space.
        browse("/linux.iso", size = 300L * 1024 * 1024)
        answer(string(R.string.no_enough_space))
        // Closing the browser without a download ends the flow with nothing written; neither name
        // may exist afterwards.
        browse(null)
        assertNull(readIso("missing.iso"))
        assertNull(readIso("linux.iso"))
    }

    @Test
    fun aFileThatExistsIsReplacedWhenConfirmed() {
        installed()
        browse("/linux.iso")
        answer(string(R.string.operation_completed_successfully))
        served = Random.nextBytes(1024)
        browse("/linux.iso")
        answer(string(R.string.file_already_exist_replace_it))
        answer(string(R.string.operation_completed_successfully))
        assertArrayEquals(served, readIso("linux.iso"))
    }
}
