/*
 * Tests the desktop printer writers directly, outside the bridge. TCP writes go to a loopback
 * ServerSocket, and USB writes are tried against ids with no device behind them; each returns a
 * PrintWriteResult with ok and an optional reason.
 */
package io.pelvenor.host.desktop

import io.pelvenor.desk.desktop.PrintWriteResult
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class PrintersTest {
    private val loopback = InetAddress.getByName("127.0.0.1")

    @Test
    fun tcpPrinterDeliversExactBytes() {
        // A varying byte pattern means any dropped, repeated or reordered chunk changes the
        // content that is compared.
        val job = ByteArray(200_000) { (it * 31).toByte() }
        ServerSocket(0, 1, loopback).use { server ->
            val received = CompletableFuture.supplyAsync { server.accept().use { it.getInputStream().readBytes() } }
            val result = DesktopTcpPrinter().write("127.0.0.1", server.localPort, job)
            assertEquals(PrintWriteResult(true), result)
            assertContentEquals(job, received.get())
        }
    }

    @Test
    fun tcpPrinterReportsClosedPort() {
        // Closing the socket right away leaves a port with nothing listening, so the connect fails
        // and the reason starts with "connect-failed".
        val port = ServerSocket(0, 1, loopback).use { it.localPort }
        val result = DesktopTcpPrinter().write("127.0.0.1", port, byteArrayOf(1, 2, 3))
        assertFalse(result.ok)
        assertTrue(result.reason!!.startsWith("connect-failed"), result.reason)
    }

    @Test
    fun usbPrinterWithoutDeviceFailsWithReason() {
        // The write is expected to fail with a reason, and an id without the "usb:" prefix fails
        // too.
        val result = DesktopUsbPrinter().write("usb:04b8:0202", byteArrayOf(0x1b, 0x40), 0, 0)
        assertFalse(result.ok)
        assertNotNull(result.reason)
        assertFalse(DesktopUsbPrinter().write("not-usb", byteArrayOf(1), 0, 0).ok)
        // The test expects discovery to find no printers in this environment.
        assertTrue(DesktopUsbPrinterDiscovery.usbPrinters().isEmpty())
    }
}
