/*
 * Discovers raw-socket printers over mDNS and keeps the resolved ones in a map keyed by service
 * name. start() creates JmDNS on a single worker thread and registers a listener. Added services
 * are resolved on that worker; resolved or removed services update the map and call the change
 * listener. The object's lock guards started, jmdns and the map. Events from an instance that
 * stop() has replaced are ignored.
 */
package io.pelvenor.host.desktop

import java.net.InetAddress
import java.util.concurrent.Executors
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceListener
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.DesktopMdnsPrinterDiscovery")

private const val SERVICE_TYPE = "_pdl-datastream._tcp.local."

/**
 * Browses mDNS for raw-socket printers; [snapshot] gives the resolved ones as "tcp" candidates.
 * JmDNS binds to the address in the system property `pelvenor.mdns.bind`, else to its default.
 */
class DesktopMdnsPrinterDiscovery {
    private val found = LinkedHashMap<String, DiscoveredCandidate>()
    @Volatile private var onChanged: () -> Unit = {}
    @Volatile private var jmdns: JmDNS? = null
    private var started = false
    // JmDNS create, resolve and close block, so they run here rather than on the caller's thread.
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "mdns-discovery").apply { isDaemon = true } }

    fun setOnChanged(listener: () -> Unit) { onChanged = listener }

    @Synchronized fun snapshot(): List<DiscoveredCandidate> = found.values.toList()

    @Synchronized fun start() {
        if (started) return
        started = true
        worker.execute {
            val bind = System.getProperty("pelvenor.mdns.bind")?.trim().orEmpty()
            val dns = try {
                if (bind.isEmpty()) JmDNS.create() else JmDNS.create(InetAddress.getByName(bind))
            } catch (e: Exception) {
                log.warn("mDNS start failed (bind '{}'): {}", bind, e.toString())
                // Resetting started lets a later start() try again.
                synchronized(this) { started = false }
                return@execute
            }
            // stop() may have come while JmDNS was starting.
            if (synchronized(this) { if (started) jmdns = dns; !started }) return@execute dns.close()
            dns.addServiceListener(SERVICE_TYPE, Listener(dns))
            log.info("mDNS discovery started on {}", dns.inetAddress)
        }
    }

    @Synchronized fun stop() {
        started = false
        found.clear()
        val dns = jmdns ?: return
        // Clearing jmdns first makes update() drop late events from the old instance. stop() does
        // not call the change listener.
        jmdns = null
        worker.execute { runCatching { dns.close() }.onFailure { log.warn("mDNS close failed: {}", it.toString()) } }
    }

    private fun update(dns: JmDNS, name: String, candidate: DiscoveredCandidate?) {
        val changed = synchronized(this) {
            if (jmdns !== dns) return
            // A put counts as a change only when the stored candidate differs. Re-resolving a
            // service at the same address does not notify.
            if (candidate == null) found.remove(name) != null else found.put(name, candidate) != candidate
        }
        // The listener runs outside the lock, on whichever thread delivered the event.
        if (changed) runCatching { onChanged() }.onFailure { log.warn("mDNS change listener failed", it) }
    }

    private inner class Listener(private val dns: JmDNS) : ServiceListener {
        override fun serviceAdded(event: ServiceEvent) =
            worker.execute { if (jmdns === dns) dns.requestServiceInfo(event.type, event.name, 1_000L) }

        override fun serviceRemoved(event: ServiceEvent) = update(dns, event.name, null)

        override fun serviceResolved(event: ServiceEvent) {
            val info = event.info
            // Prefers an IPv4 address, then any address, then the server name without its trailing
            // dot. With none of these, the service is skipped.
            val host = info.inet4Addresses.firstOrNull()?.hostAddress ?: info.inetAddresses.firstOrNull()?.hostAddress
                ?: info.server?.removeSuffix(".")?.ifEmpty { null } ?: return
            if (info.port > 0) update(dns, event.name, DiscoveredCandidate("tcp", "$host:${info.port}", event.name))
        }
    }
}
