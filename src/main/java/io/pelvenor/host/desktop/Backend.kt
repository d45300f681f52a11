/*
 * Tracks whether the backend is reachable. OutageProbe polls the health endpoint on the given
 * scope and exposes a StateFlow holding either the cloud or the outage config for the same origin.
 * It starts in cloud mode, so readers see the cloud config until a probe fails.
 */
package io.pelvenor.host.desktop

import io.pelvenor.host.BackendConfig
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

fun cloudBackendConfig(origin: String): BackendConfig = BackendConfig(mode = "cloud", apiOrigin = origin)

fun outageBackendConfig(origin: String): BackendConfig = BackendConfig(mode = "outage", apiOrigin = origin)

/**
 * Polls `<backendOrigin>/health` and publishes the cloud config while the backend answers, the
 * outage config while it does not.
 */
class OutageProbe(
    private val backendOrigin: String,
    private val scope: CoroutineScope,
    private val intervalMs: Long = 15_000,
) {
    private val started = AtomicBoolean(false)
    private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()
    // The configs are data classes, so an unchanged poll sets an equal value and StateFlow does
    // not notify collectors again.
    private val state = MutableStateFlow(cloudBackendConfig(backendOrigin))

    val config: StateFlow<BackendConfig> = state

    /** Starts polling once; later calls do nothing. */
    fun start() {
        if (!started.compareAndSet(false, true)) return
        scope.launch {
            while (true) {
                // The first probe runs at once and the delay follows each probe, so one cycle is
                // probe time plus intervalMs.
                state.value = if (isHealthy()) cloudBackendConfig(backendOrigin) else outageBackendConfig(backendOrigin)
                delay(intervalMs)
            }
        }
    }

    private fun isHealthy(): Boolean = runCatching {
        val request = HttpRequest.newBuilder(URI("$backendOrigin/health")).timeout(Duration.ofSeconds(5)).GET().build()
        // A non-2xx status, a timeout, a bad URI or any other exception counts as unhealthy.
        client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode() in 200..299
    }.getOrDefault(false)
}
