package io.pelvenor.desk.desktop

import io.pelvenor.host.desktop.buildPrintResultDispatch
import io.pelvenor.host.server.bridgeJson
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.cef.browser.CefBrowser

private const val NO_PRINTER = "no-printer"

/** The scope print writes run on; it outlives any one page load. */
object BrowserLifecycleScope : CoroutineScope {
    /**
     * SupervisorJob keeps one failed job from cancelling the others, and IO suits the blocking
     * socket and USB writes.
     */
    override val coroutineContext = SupervisorJob() + Dispatchers.IO
}

fun newPrintJobId(): String = UUID.randomUUID().toString()

/**
 * Always UTC with milliseconds and a literal Z, so timestamps from different machines sort as
 * text.
 */
private val iso8601Ms = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

fun nowIso8601Ms(): String = iso8601Ms.format(Instant.now())

/** Vendor and product id of a USB printer id `usb:VVVV:PPPP` (hex); 0 where a part is unreadable. */
fun String.extractVidPid(): Pair<Short, Short> {
    val parts = split(':')
    // Anything missing or not hex gives 0. For "usb:1a2b:3c4d" the result is 0x1A2B to 0x3C4D, and
    // "ffff" turns into -1 as a Short.
    fun hex(i: Int): Short = parts.getOrNull(i)?.toIntOrNull(16)?.toShort() ?: 0
    return hex(1) to hex(2)
}

/**
 * Turns a receipt JSON `{"lines":[...]}` into ESC/POS bytes: initialise, one line each, feed, cut.
 * Runs while the busy guard is held, so it never throws: unreadable JSON prints no lines.
 */
fun buildReceiptBytesPublic(json: String): ByteArray {
    // Missing "lines", a non-array value or unparsable JSON all give an empty list, so only the
    // init, feed and cut bytes are written.
    val lines = runCatching { bridgeJson.parseToJsonElement(json).jsonObject["lines"] as? JsonArray }.getOrNull().orEmpty()
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0x1B, 0x40))
    for (line in lines) {
        // Strings print their content without quotes; any other element prints as its JSON text.
        val text = (line as? JsonPrimitive)?.content ?: line.toString()
        // Characters outside ASCII are encoded as '?'.
        out.write(text.toByteArray(Charsets.US_ASCII))
        out.write(0x0A)
    }
    // Feeds four lines, then cuts the paper.
    out.write(byteArrayOf(0x1B, 0x64, 0x04))
    out.write(byteArrayOf(0x1D, 0x56, 0x00))
    return out.toByteArray()
}

/**
 * Writes one job's bytes to the printer of its [kind], releases the bridge's busy guard and sends
 * `pelvenor:print-result` with [jobId] into [browser].
 */
internal fun enqueuePrintJob(
    kind: String,
    bridge: PelvenorNativeBridge,
    id: String,
    bytes: ByteArray,
    vidForWrite: Short,
    pidForWrite: Short,
    browser: CefBrowser?,
    jobId: String,
) {
    // Any kind other than "usb" is sent over TCP.
    val result =
        if (kind == "usb") {
            // When vid and pid are 0, the USB backend reads them from the id instead.
            bridge.usbPrinter.write(id, bytes, vidForWrite, pidForWrite)
        } else {
            // Non-USB ids end in "HOST:PORT".
            val colon = id.lastIndexOf(':')
            // A colon at index 0 or no colon means there is no host to dial. The job fails
            // with no-printer instead of throwing.
            if (colon <= 0) {
                // Every early exit releases the guard and reports a result, so the page never
                // waits on a job that was dropped.
                bridge.busy.set(false)
                browser?.executeJavaScript(
                    buildPrintResultDispatch(jobId, ok = false, reason = NO_PRINTER, ts = Instant.now().toString()),
                    browser.url,
                    0,
                )
                return
            }
            val host = id.substring(0, colon)
            val port = id.substring(colon + 1).toIntOrNull()
            if (port == null) {
                bridge.busy.set(false)
                browser?.executeJavaScript(
                    buildPrintResultDispatch(jobId, ok = false, reason = NO_PRINTER, ts = Instant.now().toString()),
                    browser.url,
                    0,
                )
                return
            }
            bridge.tcpPrinter.write(host, port, bytes)
        }
    // Release the busy guard before touching the browser.
    bridge.busy.set(false)
    browser?.executeJavaScript(
        buildPrintResultDispatch(jobId, result.ok, result.reason, ts = Instant.now().toString()),
        browser.url,
        0,
    )
}
