/*
 * Drives PelvenorNativeBridge through fake CEF objects. Queries go in as "method:argument" strings
 * via handleQuery, and answers come back as the "ok:" or "fail:" strings kept by
 * RecordingCallback. Scripts the bridge pushes to the page collect in RecordingBrowser.scripts,
 * where tests read them directly or poll with awaitScript when they arrive later. A loopback
 * ServerSocket acts as the TCP printer, so tests that bind it can read back the exact bytes
 * written. printerPrefsFile is on-disk state that every bridge reads, so it is deleted around each
 * test to keep one test's binding out of the next.
 */
package io.pelvenor.desk.desktop

import io.pelvenor.host.desktop.CandidateCheckResult
import io.pelvenor.host.desktop.PayloadCheckResult
import io.pelvenor.host.desktop.cloudBackendConfig
import io.pelvenor.host.desktop.isForeignOriginNavigation
import io.pelvenor.host.desktop.validateCandidate
import io.pelvenor.host.desktop.validatePayload
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.cef.network.CefRequest
import org.mockito.Mockito

class NativeBridgeTest {
    private val origin = "https://desk.test"
    private val page = RecordingBrowser("$origin/home")
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())

    /**
     * Each bridge reads this file when constructed, as the restart test shows, so a leftover
     * binding would otherwise be loaded at once.
     */
    @BeforeTest fun clean() { printerPrefsFile.delete() }

    @AfterTest fun close() { server.close(); printerPrefsFile.delete() }

    /**
     * Each call builds a new bridge; two calls in one test behave like an app restart that shares
     * only the prefs file.
     */
    private fun bridge() = PelvenorNativeBridge(cloudBackendConfig("https://api.test"), origin)

    /**
     * The answer is read as soon as handleQuery returns, so this is null unless the bridge called
     * success or failure synchronously.
     */
    private fun PelvenorNativeBridge.ask(request: String): String? =
        RecordingCallback().also { handleQuery(page.browser, request, it.callback) }.answer

    /**
     * Binds the loopback server as a TCP printer using a "host:port" id; "ok:ok" is the success
     * answer, and a binding also pushes a printer snapshot script to the page.
     */
    private fun PelvenorNativeBridge.bindServer() =
        assertEquals("ok:ok", ask("""persistPrinter:{"kind":"tcp","id":"127.0.0.1:${server.localPort}","label":"Front"}"""))

    /** Everything the next client writes to the loopback printer. */
    private fun receive(): CompletableFuture<ByteArray> =
        CompletableFuture.supplyAsync { server.accept().use { it.getInputStream().readBytes() } }

    /**
     * Payloads travel as standard Base64 inside the query string; for example, byteArrayOf(1)
     * becomes "AQ==".
     */
    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    @Test fun `load handler installs the bridge on the allowed origin only, and foreign navigation is cancelled`() {
        val b = bridge()
        // There are three load starts: a main frame on the allowed origin, a main frame on a
        // foreign URL, and a non-main frame; only the first injects the script, hence the single
        // script below.
        b.createLoadHandler().onLoadStart(page.browser, page.frame(), CefRequest.TransitionType.TT_LINK)
        b.createLoadHandler().onLoadStart(page.browser, page.frame("https://evil.test/"), CefRequest.TransitionType.TT_LINK)
        b.createLoadHandler().onLoadStart(page.browser, page.frame(main = false), CefRequest.TransitionType.TT_LINK)
        assertEquals(1, page.scripts.size)
        assertContains(page.scripts[0], "window.pelvenorNative")
        // The install snippet embeds the backend config as JSON, so the origin passed to
        // cloudBackendConfig appears in it.
        assertContains(page.scripts[0], "\"apiOrigin\":\"https://api.test\"")
        // CefRequest is a class, so Mockito stubs only its URL getter.
        fun request(url: String) = Mockito.mock(CefRequest::class.java).also { Mockito.`when`(it.url).thenReturn(url) }
        val handler = b.createRequestHandler()
        // A true result cancels navigation: main-frame navigation to another origin is cancelled,
        // while same-origin navigation and sub-frame navigation pass.
        assertTrue(handler.onBeforeBrowse(page.browser, page.frame(), request("https://evil.test/x"), true, false))
        assertFalse(handler.onBeforeBrowse(page.browser, page.frame(), request("$origin/next"), true, false))
        assertFalse(handler.onBeforeBrowse(page.browser, page.frame(main = false), request("https://evil.test/x"), true, false))
    }

    /**
     * Same origin means equal scheme, host and port, while path and query are ignored; a different
     * scheme, an explicit extra port, a longer host or an unparseable URL all count as foreign.
     */
    @Test fun `origin rule compares scheme, host and port`() {
        assertFalse(isForeignOriginNavigation("https://desk.test/a?b", "https://desk.test"))
        assertTrue(isForeignOriginNavigation("http://desk.test/", "https://desk.test"))
        assertTrue(isForeignOriginNavigation("https://desk.test:8443/", "https://desk.test"))
        assertTrue(isForeignOriginNavigation("https://desk.test.evil/", "https://desk.test"))
        assertTrue(isForeignOriginNavigation("not a url", "https://desk.test"))
    }

    @Test fun `persistPrinter binds, pushes the snapshot and survives a restart, clearPrinter unbinds`() {
        val b = bridge()
        b.bindServer()
        assertContains(page.scripts.single(), "pelvenor:printer")
        assertTrue(printerPrefsFile.exists())
        // The second bridge reads the binding back from printerPrefsFile, and its next main-frame
        // load replays the printer id into the page.
        val restarted = bridge()
        assertEquals("Front", restarted.getPrinterLabel())
        restarted.createLoadHandler().onLoadStart(page.browser, page.frame(), CefRequest.TransitionType.TT_LINK)
        assertContains(page.scripts.last(), "\"id\":\"127.0.0.1:${server.localPort}\"")
        // clearPrinter deletes the file and unbinds, so the following tcpPrint answers no-printer
        // instead of queuing.
        assertEquals("ok:ok", restarted.ask("clearPrinter"))
        assertFalse(printerPrefsFile.exists())
        assertEquals("ok:no-printer", restarted.ask("tcpPrint:j1:${b64(byteArrayOf(1))}"))
    }

    @Test fun `persistPrinter answers each rejection and keeps the binding`() {
        val b = bridge()
        // Rejections are answered through success with a reason word, not through failure; only
        // the unknown method below reaches failure.
        assertEquals("ok:invalid-json", b.ask("persistPrinter:{"))
        assertEquals("ok:invalid-kind", b.ask("""persistPrinter:{"kind":"lpt","id":"x","label":"l"}"""))
        // An id without the "host:port" shape is invalid-id, and a USB id with only one field
        // after "usb:" is refused, while one with two fields passes in either letter case.
        assertEquals("ok:invalid-id", b.ask("""persistPrinter:{"kind":"tcp","id":"9100","label":"l"}"""))
        assertEquals("ok:invalid-id", b.ask("""persistPrinter:{"kind":"usb","id":"usb:04b8","label":"l"}"""))
        assertEquals("ok:invalid-host", b.ask("""persistPrinter:{"kind":"tcp","id":"bad host:9100","label":"l"}"""))
        // A port of 70000 is above 65535, so the port check rejects it even though the host is
        // valid.
        assertEquals("ok:invalid-port", b.ask("""persistPrinter:{"kind":"tcp","id":"printer.lan:70000","label":"l"}"""))
        // None of the rejected requests stored a binding, so the label stays empty.
        assertEquals("", b.getPrinterLabel())
        assertIs<CandidateCheckResult.Ok>(validateCandidate("usb", "usb:04B8:0e15", "Epson"))
        assertEquals("fail:unknown-method", b.ask("reboot"))
    }

    @Test fun `tcpPrint writes the bytes to the bound printer and reports the result`() {
        val b = bridge()
        b.bindServer()
        val got = receive()
        val bytes = byteArrayOf(0x1B, 0x40, 0x41, 0x0A)
        // "queued" is answered before the write happens; the outcome arrives later as a pushed
        // script, hence awaitScript.
        assertEquals("ok:queued", b.ask("tcpPrint:job-7:${b64(bytes)}"))
        // The timeout makes a write that never arrives fail the test instead of hanging it.
        assertContentEquals(bytes, got.get(10, TimeUnit.SECONDS))
        val result = page.awaitScript("pelvenor:print-result")
        assertContains(result, "\"jobId\":\"job-7\"")
        assertContains(result, "\"ok\":true")
    }

    @Test fun `tcpPrint rejections release the busy guard`() {
        val b = bridge()
        // With nothing bound, no-printer is answered before the payload is even looked at.
        assertEquals("ok:no-printer", b.ask("tcpPrint:j:AAAA"))
        b.bindServer()
        // The payload needs a colon between the job id and the data, and the data must be valid
        // Base64.
        assertEquals("ok:invalid-payload", b.ask("tcpPrint:nocolon"))
        assertEquals("ok:invalid-payload", b.ask("tcpPrint:j:%%%"))
        // 2,000,000 Base64 characters decode to 1,500,000 bytes, which is over the size limit.
        assertEquals("ok:payload-too-large", b.ask("tcpPrint:j:" + "A".repeat(2_000_000)))
        // busy is the guard a running job holds; setting it by hand makes the next print answer
        // busy without queuing.
        b.busy.set(true)
        assertEquals("ok:busy", b.ask("tcpPrint:j:AAAA"))
        b.busy.set(false)
        // "AAAA" decodes to three zero bytes; once the result script arrives, the guard must be
        // released.
        assertEquals("ok:queued", b.ask("tcpPrint:j:AAAA"))
        page.awaitScript("pelvenor:print-result")
        assertFalse(b.busy.get())
        assertIs<PayloadCheckResult.Invalid>(validatePayload(""))
    }

    @Test fun `a bound USB printer reports its failure reason here`() {
        val b = bridge()
        assertEquals("ok:ok", b.ask("""persistPrinter:{"kind":"usb","id":"usb:04b8:0e15","label":"Epson"}"""))
        // A USB binding still answers "queued"; the failure shows only in the pushed result, which
        // carries a non-null reason, and busy is cleared after a failed job as well.
        assertEquals("ok:queued", b.ask("tcpPrint:u1:${b64(byteArrayOf(1, 2))}"))
        val result = page.awaitScript("pelvenor:print-result")
        assertContains(result, "\"ok\":false")
        assertFalse(result.contains("\"reason\":null"))
        assertFalse(b.busy.get())
    }

    @Test fun `enqueuePrint sends the receipt as ESC-POS to the bound printer`() {
        val b = bridge()
        val receipt = """{"lines":["Coffee  2.50","Total   2.50"]}"""
        // With no printer bound, enqueuePrint returns false and leaves the busy guard clear.
        assertFalse(b.enqueuePrint(receipt, page.browser))
        assertFalse(b.busy.get())
        b.bindServer()
        val got = receive()
        assertTrue(b.enqueuePrint(receipt, page.browser))
        // Each entry of the JSON "lines" array is written followed by a newline, between a
        // two-byte prefix and a six-byte suffix.
        val expected = byteArrayOf(0x1B, 0x40) + "Coffee  2.50\nTotal   2.50\n".toByteArray() + byteArrayOf(0x1B, 0x64, 4, 0x1D, 0x56, 0)
        assertContentEquals(expected, got.get(10, TimeUnit.SECONDS))
        // The print-ready event reports the encoded size: 2 + 13 + 13 + 6 = 34 bytes.
        assertContains(page.awaitScript("pelvenor:print-ready"), "\"sizeBytes\":${expected.size}")
        page.awaitScript("pelvenor:print-result")
        // Input that isn't JSON yields only the prefix and suffix, with no lines between them.
        assertContentEquals(byteArrayOf(0x1B, 0x40, 0x1B, 0x64, 4, 0x1D, 0x56, 0), buildReceiptBytesPublic("not json"))
    }

    @Test fun `a corrupt prefs file leaves nothing bound`() {
        printerPrefsFile.parentFile.mkdirs()
        printerPrefsFile.writeText("{broken")
        // A prefs file that fails to parse is ignored at construction, leaving the label empty
        // instead of throwing.
        assertEquals("", bridge().getPrinterLabel())
    }
}
