/*
 * Links OutageProbe and the bridge to backend configs. The probe polls a StubServer health
 * endpoint and switches its config between outage and cloud as the server goes down and comes
 * back. The bridge pushes a changed config to the page and embeds it in later install snippets.
 */
package io.pelvenor.host.desktop

import io.pelvenor.desk.desktop.PelvenorNativeBridge
import io.pelvenor.desk.desktop.RecordingBrowser
import io.pelvenor.stubs.StubServer
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.cef.network.CefRequest

class OutageProbeTest {
    @Test fun `the probe turns to outage while the health endpoint is down and back to cloud after`() = runBlocking {
        val health = StubServer(Files.createTempDirectory("stub").toFile()).start()
        val scope = CoroutineScope(Dispatchers.IO)
        // A 100 ms poll interval keeps both switches well within the 10 s timeout.
        val probe = OutageProbe(health.origin, scope, intervalMs = 100)
        probe.start()
        withTimeout(10_000) {
            // StubServer.start binds the port it used before, so health.origin stays valid after
            // the stop and restart.
            health.stop()
            // first suspends until an outage config is emitted; equality with outageBackendConfig
            // shows it was built from the same origin.
            assertEquals(outageBackendConfig(health.origin), probe.config.first { it.mode == "outage" })
            health.start()
            assertEquals(cloudBackendConfig(health.origin), probe.config.first { it.mode == "cloud" })
        }
        health.stop()
        // Cancelling the scope stops the polling coroutine so it does not outlive the test.
        scope.cancel()
    }

    @Test fun `a new backend config reaches the page and the next install snippet`() {
        val page = RecordingBrowser("https://desk.test/")
        val bridge = PelvenorNativeBridge(cloudBackendConfig("https://api.test"), "https://desk.test")
        // updateConfig pushes exactly one backend-changed event carrying the new mode.
        bridge.updateConfig(outageBackendConfig("https://api.test"), page.browser)
        assertContains(page.scripts.single(), "pelvenor:backend-changed")
        assertContains(page.scripts.single(), "\"mode\":\"outage\"")
        bridge.createLoadHandler().onLoadStart(page.browser, page.frame(), CefRequest.TransitionType.TT_LINK)
        // The next install snippet embeds the updated config rather than the one given to the
        // constructor.
        assertContains(page.scripts.last(), "config: {\"mode\":\"outage\"")
    }
}
