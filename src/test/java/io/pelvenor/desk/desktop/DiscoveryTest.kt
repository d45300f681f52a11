/*
 * Tests the native bridge's printer discovery and binding by sending it query strings as the page
 * would, then reading the replies and the scripts the recording browser captured. The first test
 * advertises a real mDNS service on loopback with JmDNS and waits for the discovered list to gain
 * it and then lose it. The second replaces private bridge fields by reflection, so a USB printer
 * can be bound and printed to without hardware.
 */
package io.pelvenor.desk.desktop

import io.pelvenor.host.desktop.DiscoveredCandidate
import io.pelvenor.host.desktop.cloudBackendConfig
import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

class DiscoveryTest {
    private val page = RecordingBrowser("https://desk.test/")

    /**
     * Both tests persist a printer, so the prefs file is deleted after each test.
     */
    @AfterTest fun clean() { printerPrefsFile.delete() }

    /**
     * Sends one query through handleQuery and returns the reply recorded by the callback.
     */
    private fun PelvenorNativeBridge.ask(request: String): String? =
        RecordingCallback().also { handleQuery(page.browser, request, it.callback) }.answer

    @Test fun `a printer registered on loopback is discovered, bound, and leaves the list when unregistered`() {
        val bridge = PelvenorNativeBridge(cloudBackendConfig("https://api.test"), "https://desk.test")
        assertEquals("ok:ok", bridge.ask("startMdnsDiscovery"))
        // Starting discovery dispatches an empty list right away, before any service is found.
        assertEquals("window.dispatchEvent(new CustomEvent(\"pelvenor:discovered\", { detail: [] }));", page.scripts.first())
        val advertiser = JmDNS.create(InetAddress.getByName("127.0.0.1"))
        val service = ServiceInfo.create("_pdl-datastream._tcp.local.", "Test Printer", 19100, "")
        advertiser.registerService(service)
        // Waits up to 30 s for a script whose list has the advertised host and port as an id.
        val found = page.awaitScript("\"id\":\"127.0.0.1:19100\"", 30_000)
        assertContains(found, "\"label\":\"Test Printer\"")
        assertEquals("ok:ok", bridge.ask("""persistPrinter:{"kind":"tcp","id":"127.0.0.1:19100","label":"Test Printer"}"""))
        // Clearing the scripts makes the next wait see only events that come after unregistering.
        page.scripts.clear()
        advertiser.unregisterService(service)
        page.awaitScript("detail: []", 30_000)
        assertEquals("ok:ok", bridge.ask("stopMdnsDiscovery"))
        advertiser.close()
    }

    @Test fun `a USB bind keeps the ids of the discovered printer`() {
        val bridge = PelvenorNativeBridge(cloudBackendConfig("https://api.test"), "https://desk.test")
        val written = CompletableFuture<Pair<Short, Short>>()
        // No USB device exists here: the discovered list and the device are put in their place.
        fun field(name: String) = PelvenorNativeBridge::class.java.getDeclaredField(name).apply { isAccessible = true }
        // Reflection sets the private cached candidates and USB backend by field name, so renaming
        // either field breaks this test.
        field("cachedUsbCandidates").set(bridge, listOf(DiscoveredCandidate("usb", "usb:04b8:0e15", "Epson", 0x04b8, 0x0e15)))
        field("usbPrinter").set(bridge, object : UsbPrinterBackend {
            override fun write(id: String, bytes: ByteArray, vendorId: Short, productId: Short) =
                PrintWriteResult(true).also { written.complete(vendorId to productId) }
        })
        assertEquals("ok:ok", bridge.ask("""persistPrinter:{"kind":"usb","id":"usb:04b8:0e15","label":"Epson"}"""))
        // The print is only queued here, so the write is awaited separately through the future.
        assertEquals("ok:queued", bridge.ask("tcpPrint:u1:AQI="))
        // The vendor and product ids of the discovered candidate must reach the backend unchanged.
        assertEquals(0x04b8.toShort() to 0x0e15.toShort(), written.get(10, TimeUnit.SECONDS))
    }
}
