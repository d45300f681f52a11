package io.pelvenor.desk.desktop

import io.pelvenor.host.desktop.buildPrintReadyDispatch
import io.pelvenor.host.desktop.buildPrintResultDispatch
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch
import org.cef.browser.CefBrowser
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val log: Logger = LoggerFactory.getLogger("io.pelvenor.desk.desktop.PelvenorNativeBridge")

private const val NO_PRINTER = "no-printer"

/**
 * Host-owned native bridge. Print jobs are routed by device id either to the USB printer
 * or to the network (TCP) printer.
 */
public class PelvenorNativeBridge(
    private val currentId: AtomicReference<String?>,
    private val busy: AtomicBoolean,
    private val usbPrinter: UsbPrinterBackend,
    private val tcpPrinter: TcpPrinter,
) {
    /**
     * Starts a print job for the current device. Returns false when another job is still
     * in flight. The bytes are written in the background; afterwards the busy guard is
     * released and a `pelvenor:print-result` event carrying the job id is dispatched into
     * [browser].
     */
    public fun enqueuePrint(
        json: String,
        browser: CefBrowser? = null,
    ): Boolean {
        // Acquires the single-job guard. From here on, every exit path must clear busy, or all
        // later prints are refused.
        if (!busy.compareAndSet(false, true)) return false
        // With no selected device, the guard is released at once and the call reports not started.
        val id = currentId.get() ?: return false.also { busy.set(false) }

        // The kind is the text before the first colon. An id without a colon gives "", so it takes
        // the network path.
        val kind = id.substringBefore(':', missingDelimiterValue = "")
        // Vendor and product ids are parsed only for USB ids. Network ids pass 0 for both.
        val vidForWrite: Short = if (kind == "usb") id.extractVidPid().first else 0
        val pidForWrite: Short = if (kind == "usb") id.extractVidPid().second else 0
        val bytes = buildReceiptBytesPublic(json)
        val jobId = newPrintJobId()
        // The ready event is sent before the write starts, so the page learns the job id and byte
        // count first.
        browser?.executeJavaScript(
            buildPrintReadyDispatch(jobId, sizeBytes = bytes.size, ts = nowIso8601Ms()),
            browser.url,
            0,
        )
        // Fire the print write on the shared scope; browser retained for result CustomEvent dispatch
        BrowserLifecycleScope.launch {
            val result =
                if (kind == "usb") {
                    usbPrinter.write(id, bytes, vidForWrite, pidForWrite)
                } else {
                    // Non-USB ids end in "HOST:PORT".
                    val colon = id.lastIndexOf(':')
                    // A colon at index 0 or no colon means there is no host to dial. The job fails
                    // with no-printer instead of throwing.
                    if (colon <= 0) {
                        busy.set(false)
                        browser?.executeJavaScript(
                            buildPrintResultDispatch(jobId, ok = false, reason = NO_PRINTER, ts = Instant.now().toString()),
                            browser.url,
                            0,
                        )
                        return@launch
                    }
                    val host = id.substring(0, colon)
                    val port = id.substring(colon + 1).toIntOrNull()
                    if (port == null) {
                        busy.set(false)
                        browser?.executeJavaScript(
                            buildPrintResultDispatch(jobId, ok = false, reason = NO_PRINTER, ts = Instant.now().toString()),
                            browser.url,
                            0,
                        )
                        return@launch
                    }
                    tcpPrinter.write(host, port, bytes)
                }
            // Release the busy guard before touching the browser.
            busy.set(false)
            browser?.executeJavaScript(
                buildPrintResultDispatch(jobId, result.ok, result.reason, ts = Instant.now().toString()),
                browser.url,
                0,
            )
        }
        // True only means the job was accepted. Success or failure arrives later as the
        // print-result event.
        return true
    }
}
