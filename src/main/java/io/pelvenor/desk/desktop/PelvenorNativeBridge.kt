/*
 * Connects a page in the embedded CEF browser to desktop printers. It injects a script when an
 * allowed main frame starts loading, cancels main-frame navigation to other origins, and answers
 * string queries sent through a message router. The bound kind, id and label fields, plus the USB
 * VID/PID, are shared state: queries set or clear them, snippet building and printing read them,
 * and they are saved to a prefs file. A print request is refused while the busy flag is set, and
 * the write runs on a coroutine scope that is given the browser for result events. The constructor
 * loads saved prefs first, so the first injected snippet can show a restored printer.
 */
package io.pelvenor.desk.desktop

import io.pelvenor.host.BackendConfig
import io.pelvenor.host.desktop.CandidateCheckResult
import io.pelvenor.host.desktop.DesktopMdnsPrinterDiscovery
import io.pelvenor.host.desktop.DesktopTcpPrinter
import io.pelvenor.host.desktop.DesktopUsbPrinter
import io.pelvenor.host.desktop.DesktopUsbPrinterDiscovery
import io.pelvenor.host.desktop.DiscoveredCandidate
import io.pelvenor.host.desktop.PayloadCheckResult
import io.pelvenor.host.desktop.buildBackendChangedDispatch
import io.pelvenor.host.desktop.buildDiscoveredDispatch
import io.pelvenor.host.desktop.buildInstallSnippet
import io.pelvenor.host.desktop.buildPrintReadyDispatch
import io.pelvenor.host.desktop.buildPrinterSnapshotUpdate
import io.pelvenor.host.desktop.ensureAppDir
import io.pelvenor.host.desktop.isForeignOriginNavigation
import io.pelvenor.host.desktop.validateCandidate
import io.pelvenor.host.desktop.validatePayload
import io.pelvenor.host.server.bridgeJson
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.browser.CefMessageRouter
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.handler.CefMessageRouterHandler
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.network.CefRequest
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Named logger for warnings about failed USB refresh, bad persistPrinter JSON and prefs load or
 * save failures.
 */
private val log: Logger = LoggerFactory.getLogger("io.pelvenor.desk.desktop.PelvenorNativeBridge")

/**
 * Native bridge between the embedded browser and the desktop printers.
 *
 * Host-owned native bridge. Print jobs are routed by device id either to the USB printer
 * or to the network (TCP) printer.
 */
class PelvenorNativeBridge(
    private var currentConfig: BackendConfig,
    private val allowedOrigin: String,
    private val ioScope: CoroutineScope = CoroutineScope(Dispatchers.IO),
) {
    internal val tcpPrinter: TcpPrinter = DesktopTcpPrinter()
    internal val usbPrinter: UsbPrinterBackend = DesktopUsbPrinter()
    // Set with compareAndSet when a job is accepted, and reset here only when the payload or bound
    // id check rejects the job. Once a job is launched, nothing in this class clears it;
    // enqueuePrintJob receives this bridge and can reach this internal flag.
    internal val busy = AtomicBoolean(false)
    private val mdnsDiscovery = DesktopMdnsPrinterDiscovery()

    // Kind, id and label are only serialized or saved when all three are non-null, and
    // clearPrinter nulls them together.
    private var boundKind: String? = null
    private var boundId: String? = null
    private var boundLabel: String? = null
    // USB VID/PID — 0 sentinel means "not a USB printer / not yet resolved"
    private var boundVendorId: Short = 0
    private var boundProductId: Short = 0

    // Cached USB candidate list (refreshed on startMdnsDiscovery)
    @Volatile private var cachedUsbCandidates: List<DiscoveredCandidate> = emptyList()

    // Runs at construction, so a printer saved in an earlier session is bound before any snippet
    // is built.
    init {
        loadPrinterPrefs()
    }

    // Builds the script injected on each allowed main-frame load. The candidate is the JSON of the
    // three bound fields, or the literal text null if any of them is missing. The status is always
    // "unknown" because no printer check runs here.
    private fun buildSnippet(): String {
        val label = boundLabel ?: ""
        val candidateJson = if (boundKind != null && boundId != null && boundLabel != null) {
            bridgeJson.encodeToString(
                CandidateJson.serializer(),
                CandidateJson(boundKind!!, boundId!!, boundLabel!!),
            )
        } else {
            "null"
        }
        // Instant.toString gives ISO-8601 in UTC ending in Z, placed straight into the JSON
        // string.
        val statusJson = """{"status":"unknown","at":"${Instant.now()}"}"""
        return buildInstallSnippet(
            config = currentConfig,
            printerLabel = label,
            candidateJson = candidateJson,
            statusJson = statusJson,
        )
    }

    // Takes a fresh mDNS snapshot and appends the USB list cached at the last discovery start, so
    // mDNS entries come first in the array.
    private fun buildDiscoveredJson(): String {
        val mdns = mdnsDiscovery.snapshot()
        val all = mdns + cachedUsbCandidates
        return bridgeJson.encodeToString(ListSerializer(DiscoveredCandidate.serializer()), all)
    }

    private fun refreshUsbCache() {
        cachedUsbCandidates = DesktopUsbPrinterDiscovery.usbPrinters()
    }

    // True only for the main frame whose URL is not foreign to allowedOrigin. A null or blank
    // frame URL falls back to the browser URL. If both are null, the inner `return false` exits
    // the whole function, so a frame with no known URL is never allowed. A subframe returns false.
    private fun isAllowedFrame(browser: CefBrowser?, frame: CefFrame?): Boolean {
        return frame != null && frame.isMain &&
            isForeignOriginNavigation(
                urlStr = frame.url?.takeIf { it.isNotBlank() } ?: browser?.url ?: return false,
                allowedOrigin = allowedOrigin,
            ).not()
    }

    // The snippet is run with the browser's current URL as script URL and 0 as start line.
    fun createLoadHandler(): CefLoadHandlerAdapter = object : CefLoadHandlerAdapter() {
        override fun onLoadStart(
            browser: CefBrowser?,
            frame: CefFrame?,
            transitionType: CefRequest.TransitionType?,
        ) {
            if (!isAllowedFrame(browser, frame)) return
            browser?.executeJavaScript(buildSnippet(), browser.url, 0)
        }
    }

    // Returning true cancels navigation. Subframes and requests with no URL are never blocked
    // here.
    fun createRequestHandler(): CefRequestHandlerAdapter = object : CefRequestHandlerAdapter() {
        override fun onBeforeBrowse(
            browser: CefBrowser?,
            frame: CefFrame?,
            request: CefRequest?,
            user_gesture: Boolean,
            is_redirect: Boolean,
        ): Boolean {
            // Return true to CANCEL navigation when it is on a foreign origin.
            if (frame == null || !frame.isMain) return false
            val url = request?.url ?: return false
            return isForeignOriginNavigation(url, allowedOrigin)
        }
    }

    // The two names are the JS functions the page calls to send and cancel queries.
    fun createMessageRouter(): CefMessageRouter {
        val config = CefMessageRouter.CefMessageRouterConfig("__pelvenorNativeQuery", "__pelvenorNativeQueryCancel")
        val router = CefMessageRouter.create(config)
        router.addHandler(object : CefMessageRouterHandler {
            // Holds the native pointer CEF assigns to this handler. The identifier argument is
            // ignored, so there is one slot per handler.
            private val nativeRef = AtomicLong(0L)
            override fun setNativeRef(identifer: String, nativeRef: Long) { this.nativeRef.set(nativeRef) }
            override fun getNativeRef(identifer: String): Long = this.nativeRef.get()

            override fun onQuery(
                browser: CefBrowser?,
                frame: CefFrame?,
                query_id: Long,
                request: String,
                persistent: Boolean,
                callback: CefQueryCallback?,
            ): Boolean {
                // Defense-in-depth: reject queries from frames not on the allowed origin.
                if (!isAllowedFrame(browser, frame)) {
                    // Rejected frames get code -1, but true is still returned so the query counts
                    // as handled.
                    callback?.failure(-1, "forbidden")
                    return true
                }
                handleQuery(browser, request, callback)
                return true
            }

            // Nothing to cancel, because onQuery answers every query before returning.
            override fun onQueryCanceled(browser: CefBrowser?, frame: CefFrame?, query_id: Long) = Unit
        }, /* first = */ false)
        return router
    }

    // Dispatches on the request text. Each branch answers the callback exactly once, with a
    // success string or with failure "unknown-method". A null callback just drops the answer.
    internal fun handleQuery(browser: CefBrowser?, request: String, callback: CefQueryCallback?) {
        when {
            request.startsWith("persistPrinter:") -> {
                val json = request.removePrefix("persistPrinter:")
                val result = tryPersistBind(json)
                // Only a successful bind with a live browser pushes the new snapshot to the page.
                // Failed binds only return their error string.
                if (result == "ok" && browser != null) {
                    val label = boundLabel ?: ""
                    val candidateJson = if (boundKind != null && boundId != null && boundLabel != null) {
                        bridgeJson.encodeToString(
                            CandidateJson.serializer(),
                            CandidateJson(boundKind!!, boundId!!, boundLabel!!),
                        )
                    } else {
                        "null"
                    }
                    val statusJson = """{"status":"unknown","at":"${Instant.now()}"}"""
                    browser.executeJavaScript(
                        buildPrinterSnapshotUpdate(label, candidateJson, statusJson),
                        browser.url,
                        0,
                    )
                }
                callback?.success(result)
            }
            // With all fields null, savePrinterPrefs deletes the prefs file instead of writing it.
            request == "clearPrinter" -> {
                boundKind = null
                boundId = null
                boundLabel = null
                boundVendorId = 0
                boundProductId = 0
                savePrinterPrefs()
                callback?.success("ok")
            }
            // Format is "tcpPrint:<jobId>:<base64>", split at the first colon after the prefix.
            // For example, "tcpPrint:j1:QUJD" gives jobId "j1" and payload "QUJD". Routing uses
            // the bound kind, not this prefix.
            request.startsWith("tcpPrint:") -> {
                val rest = request.removePrefix("tcpPrint:")
                val sep = rest.indexOf(':')
                if (sep < 0) {
                    callback?.success("invalid-payload")
                    return
                }
                callback?.success(enqueuePrint(browser, rest.substring(0, sep), rest.substring(sep + 1)))
            }
            // Besides starting mDNS, this refreshes the USB cache and sends the merged list to the
            // page right away.
            request == "startMdnsDiscovery" -> {
                startDiscovery(browser)
                callback?.success("ok")
            }
            // Only mDNS is stopped. The cached USB list stays and is still merged into later
            // lists.
            request == "stopMdnsDiscovery" -> {
                mdnsDiscovery.stop()
                callback?.success("ok")
            }
            else -> callback?.failure(-1, "unknown-method")
        }
    }

    // The change callback is set before start() so changes found early are still sent. It captures
    // the browser passed to this call.
    private fun startDiscovery(browser: CefBrowser?) {
        mdnsDiscovery.setOnChanged {
            browser?.executeJavaScript(buildDiscoveredDispatch(buildDiscoveredJson()), browser.url, 0)
        }
        mdnsDiscovery.start()
        // Populate the cached USB list synchronously and defensively so that a throw in
        // usbPrinters() does not propagate to the caller.
        try {
            refreshUsbCache()
        } catch (t: Throwable) {
            log.warn("USB cache refresh failed ({}): {}", t::class.simpleName, t.message, t)
        }
        // Sends the list once now, so the page sees USB entries and any mDNS results so far even
        // if no change event ever fires.
        browser?.executeJavaScript(buildDiscoveredDispatch(buildDiscoveredJson()), browser.url, 0)
    }

    // Decodes the candidate, validates it, and stores the validated values from the result, not
    // the raw input. Bound state only changes on Ok.
    private fun tryPersistBind(json: String): String {
        val candidate = try {
            bridgeJson.decodeFromString(
                CandidateJson.serializer(),
                json,
            )
        } catch (e: Exception) {
            log.warn("persistPrinter: invalid JSON: ${e.message}")
            return "invalid-json"
        }
        return when (val result = validateCandidate(candidate.kind, candidate.id, candidate.label)) {
            is CandidateCheckResult.Ok -> {
                boundKind = result.kind
                boundId = result.id
                // Labels are capped at 128 characters; a 200-character label is stored as its
                // first 128.
                boundLabel = result.label.take(128)
                // Capture VID/PID for USB printers at bind time.
                if (result.kind == "usb") {
                    // Looks in the cached list first and scans USB again only on a miss, for
                    // example when discovery was never started. If no match is found, VID/PID fall
                    // back to the 0 sentinel.
                    val vidPid = cachedUsbCandidates.firstOrNull { it.id == result.id }
                        ?: DesktopUsbPrinterDiscovery.usbPrinters().firstOrNull { it.id == result.id }
                    boundVendorId = vidPid?.vendorId ?: 0
                    boundProductId = vidPid?.productId ?: 0
                } else {
                    boundVendorId = 0
                    boundProductId = 0
                }
                savePrinterPrefs()
                "ok"
            }
            // Each rejection maps to its own result string, and the current binding is left
            // unchanged.
            CandidateCheckResult.InvalidKind -> "invalid-kind"
            CandidateCheckResult.InvalidId -> "invalid-id"
            CandidateCheckResult.InvalidHost -> "invalid-host"
            CandidateCheckResult.InvalidPort -> "invalid-port"
        }
    }

    // Checks run in order: bound printer present, bound values still valid, busy flag claimed,
    // payload valid. Revalidation matters because loadPrinterPrefs stores file values without
    // calling validateCandidate. The flag is claimed before the payload check, so both payload
    // failures must reset it.
    private fun enqueuePrint(browser: CefBrowser?, jobId: String, b64: String): String {
        val kind = boundKind ?: return "no-printer"
        val id = boundId ?: return "no-printer"
        val label = boundLabel ?: ""
        if (validateCandidate(kind, id, label) !is CandidateCheckResult.Ok) return "no-printer"
        if (!busy.compareAndSet(false, true)) return "busy"

        return when (val check = validatePayload(b64)) {
            is PayloadCheckResult.TooLarge -> { busy.set(false); "payload-too-large" }
            is PayloadCheckResult.Invalid -> { busy.set(false); "invalid-payload" }
            is PayloadCheckResult.Ok -> {
                val bytes = check.decodedBytes
                // Copied into locals before launching, so a bind or clear during the write cannot
                // change the VID/PID this job uses.
                val vidForWrite = boundVendorId
                val pidForWrite = boundProductId
                // Returns "queued" at once; the outcome is reported later under jobId by
                // enqueuePrintJob.
                ioScope.launch {
                    enqueuePrintJob(kind, this@PelvenorNativeBridge, id, bytes, vidForWrite, pidForWrite, browser, jobId)
                }
                "queued"
            }
        }
    }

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
        // The busy flag is claimed first; with no bound id it is released and false is returned.
        if (!busy.compareAndSet(false, true)) return false
        val id = boundId ?: return false.also { busy.set(false) }

        // The kind is the text before the first colon of the bound id, so an id "usb:x" gives
        // "usb" and an id with no colon gives "".
        val kind = id.substringBefore(':', missingDelimiterValue = "")
        val vidForWrite: Short = if (kind == "usb") id.extractVidPid().first else 0
        val pidForWrite: Short = if (kind == "usb") id.extractVidPid().second else 0
        // The bytes are built before the ready event, because that event carries their size.
        val bytes = buildReceiptBytesPublic(json)
        val jobId = newPrintJobId()
        // The page gets print-ready before the background write begins.
        browser?.executeJavaScript(
            buildPrintReadyDispatch(jobId, sizeBytes = bytes.size, ts = nowIso8601Ms()),
            browser.url,
            0,
        )
        // Fire the print write on the shared scope; browser retained for result CustomEvent dispatch
        BrowserLifecycleScope.launch {
            // Runs on BrowserLifecycleScope rather than ioScope, unlike the query path.
            enqueuePrintJob(kind, this@PelvenorNativeBridge, id, bytes, vidForWrite, pidForWrite, browser, jobId)
        }
        return true
    }

    // Later injected snippets use the new config, and an already loaded page is told through a
    // dispatched event.
    fun updateConfig(config: BackendConfig, browser: CefBrowser?) {
        currentConfig = config
        browser?.executeJavaScript(buildBackendChangedDispatch(config), browser.url, 0)
    }

    fun getPrinterLabel(): String = boundLabel ?: ""

    // A missing file leaves the bridge unbound. Decode errors are logged and skipped before any
    // field is assigned. VID/PID are not read here and stay 0.
    private fun loadPrinterPrefs() {
        if (!printerPrefsFile.exists()) return
        runCatching {
            val c = bridgeJson.decodeFromString(CandidateJson.serializer(), printerPrefsFile.readText())
            boundKind = c.kind
            boundId = c.id
            boundLabel = c.label
        }.onFailure { log.warn("Failed to load printer prefs: ${it.message}") }
    }

    // Writes the file when all three fields are set and deletes it otherwise. The app dir is
    // ensured first, and any failure is logged, not thrown.
    private fun savePrinterPrefs() {
        runCatching {
            ensureAppDir()
            if (boundKind != null && boundId != null && boundLabel != null) {
                printerPrefsFile.writeText(
                    bridgeJson.encodeToString(
                        CandidateJson.serializer(),
                        CandidateJson(boundKind!!, boundId!!, boundLabel!!),
                    ),
                )
            } else {
                printerPrefsFile.delete()
            }
        }.onFailure { log.warn("Failed to save printer prefs: ${it.message}") }
    }
}
