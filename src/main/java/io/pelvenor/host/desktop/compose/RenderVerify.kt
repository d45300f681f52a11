/*
 * Checks from end to end that the browser engine can start and render. It serves one fixed page
 * from a loopback HTTP server on a free port, starts the engine through the supplied functions,
 * opens a browser on that page with the bridge's handlers and waits for the main frame's load
 * result. The bridge's load handler is wrapped so that the result arrives through a deferred.
 * Afterwards the function prints one line, disposes the engine, stops the server and exits the
 * process.
 */
package io.pelvenor.host.desktop.compose

import com.sun.net.httpserver.HttpServer
import io.pelvenor.desk.desktop.cefDispose
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.system.exitProcess
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.browser.CefMessageRouter
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.handler.CefRequestHandler
import org.cef.network.CefRequest

/** Factories for the bridge's message router, load handler and request handler. */
class RenderVerifyBridgeHandlers(
    val router: () -> CefMessageRouter,
    val load: () -> CefLoadHandler,
    val request: () -> CefRequestHandler,
)

/**
 * A fixed body returned for every path on the loopback server; the page only has to load.
 */
private const val VERIFY_PAGE = "<!doctype html><html><body><p>render-verify</p></body></html>"

/**
 * `--verify`: starts the engine the way the platform does, loads a small page served on loopback
 * through the bridge's handlers, prints the verdict, disposes the engine and exits 0 on success,
 * 1 on failure.
 */
fun runRenderVerify(
    handlersFor: (allowedOrigin: String) -> RenderVerifyBridgeHandlers,
    jcefInit: suspend ((KcefInitState) -> Unit) -> Unit,
    kcefInit: suspend (List<String>, (KcefInitState) -> Unit) -> Unit,
    awaitEngine: suspend (suspend ((KcefInitState) -> Unit) -> Unit, (KcefInitState) -> Unit) -> Unit,
    openBrowser: (RenderVerifyBridgeHandlers, String) -> Boolean,
): Nothing {
    // Port 0 lets the system pick a free port; the port is read back below to build the origin.
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { ex ->
        val body = VERIFY_PAGE.toByteArray()
        ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
    server.start()
    // Uses the port that was actually bound and is passed to handlersFor as the allowed origin.
    val origin = "http://127.0.0.1:${server.address.port}"
    val loaded = CompletableDeferred<Boolean>()
    val bridge = handlersFor(origin)
    // Only the load handler is replaced: each call to the factory wraps a fresh bridge load
    // handler in a VerdictLoadHandler that completes loaded.
    val handlers = RenderVerifyBridgeHandlers(bridge.router, { VerdictLoadHandler(bridge.load(), loaded) }, bridge.request)
    // os.name picks the start path: jcefInit on macOS, otherwise kcefInit with an empty argument
    // list.
    val isMacOs = System.getProperty("os.name").orEmpty().contains("mac", ignoreCase = true)

    val failure: String? = runBlocking {
        runCatching {
            // Allows up to ten minutes for the engine to start; a timeout becomes the failure
            // message.
            withTimeout(600_000) {
                // The state callback is empty, so progress states are thrown away here.
                awaitEngine(if (isMacOs) jcefInit else { onState -> kcefInit(emptyList(), onState) }) { }
            }
            // Any of these becomes the failure: openBrowser returns false, the load ends with a
            // status other than 200 or with an error, or no answer comes within one minute.
            check(openBrowser(handlers, "$origin/")) { "the engine gave no browser client" }
            check(withTimeout(60_000) { loaded.await() }) { "the verify page did not load" }
        }.exceptionOrNull()?.let { it.message ?: it.toString() }
    }
    println(if (failure == null) "render-verify: OK" else "render-verify: FAILED: browser engine could not start or render: $failure")
    // Errors during disposal are swallowed, so the exit code still reflects the verdict.
    runCatching { cefDispose() }
    server.stop(0)
    // Exits with 0 on success and 1 on any failure; the return type Nothing holds because
    // exitProcess does not return.
    exitProcess(if (failure == null) 0 else 1)
}

/** Hands load starts to the bridge and completes [loaded] when the main frame ends or fails. */
private class VerdictLoadHandler(
    private val bridge: CefLoadHandler,
    private val loaded: CompletableDeferred<Boolean>,
) : CefLoadHandlerAdapter() {
    /**
     * Load starts are passed on so the bridge still sees them; load ends and errors are not passed
     * on.
     */
    override fun onLoadStart(browser: CefBrowser?, frame: CefFrame?, transitionType: CefRequest.TransitionType?) =
        bridge.onLoadStart(browser, frame, transitionType)

    override fun onLoadEnd(browser: CefBrowser?, frame: CefFrame?, httpStatusCode: Int) {
        // Only the main frame counts and subframes are ignored. A deferred completes only once, so
        // the first result wins.
        if (frame?.isMain == true) loaded.complete(httpStatusCode == 200)
    }

    override fun onLoadError(
        browser: CefBrowser?,
        frame: CefFrame?,
        errorCode: CefLoadHandler.ErrorCode?,
        errorText: String?,
        failedUrl: String?,
    ) {
        if (frame?.isMain == true) loaded.complete(false)
    }
}
