/*
 * Supports the render-verify path: it logs engine init states, waits for the engine to report
 * ready, and opens a browser wired to the verify handlers. On macOS the browser is built on a JBR
 * client that draws into an off-screen panel. Elsewhere the client comes from KCEF with default
 * rendering. Either way, openVerifyBrowser reports false when no client can be made.
 */
package io.pelvenor.desk.desktop

import dev.datlag.kcef.KCEF
import io.pelvenor.host.desktop.compose.JbrOsrPanel
import io.pelvenor.host.desktop.compose.KcefInitState
import io.pelvenor.host.desktop.compose.RenderVerifyBridgeHandlers
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.cef.browser.CefRendering
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.desk.desktop.RenderVerify")

internal fun logKcefState(state: KcefInitState) {
    log.info("render-verify: engine state {}", state)
}

/**
 * Runs [init] and returns on its first Ready; its first Failed is thrown as an
 * IllegalStateException. Every state also reaches [onState].
 */
internal suspend fun awaitEngineInit(init: suspend ((KcefInitState) -> Unit) -> Unit, onState: (KcefInitState) -> Unit) =
    coroutineScope {
        // coroutineScope returns only after the continuation is resumed and the launched init has
        // also finished. Cancelling the caller cancels both.
        suspendCancellableCoroutine<Unit> { cont ->
            launch { init(KcefInitNotifier(AtomicBoolean(false), onState, cont)) }
        }
    }

/** Opens a browser on [url] with the verify handlers; false when the engine gives no client. */
internal fun openVerifyBrowser(handlers: RenderVerifyBridgeHandlers, url: String): Boolean {
    if (isMacOs()) {
        val client = newJbrCefClientOrNull() ?: return false
        // All three handlers are registered before the browser is created, so they are in place
        // for its first load.
        client.addMessageRouter(handlers.router())
        client.addLoadHandler(handlers.load())
        client.addRequestHandler(handlers.request())
        val panel = JbrOsrPanel()
        val browser = client.createBrowser(url, panel.asRendering(), false)
        panel.attachBrowser(browser)
        browser.createImmediately()
    } else {
        val client = KCEF.newClientOrNullBlocking() ?: return false
        client.addMessageRouter(handlers.router())
        client.addLoadHandler(handlers.load())
        client.addRequestHandler(handlers.request())
        client.createBrowser(url, CefRendering.DEFAULT, false).createImmediately()
    }
    return true
}
