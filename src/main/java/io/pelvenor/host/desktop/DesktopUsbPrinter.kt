/*
 * Prints to and lists USB printers through libusb. Each call opens a fresh context via
 * withDevices, which frees the device list and exits the context when its block returns.
 * printerPort picks the interface and bulk OUT endpoint of the first printer-class interface it
 * finds. write turns every failure into a reason string in its result rather than throwing.
 */
package io.pelvenor.host.desktop

import io.pelvenor.desk.desktop.PrintWriteResult
import io.pelvenor.desk.desktop.UsbPrinterBackend
import java.nio.ByteBuffer
import java.nio.IntBuffer
import org.slf4j.LoggerFactory
import org.usb4java.ConfigDescriptor
import org.usb4java.Context
import org.usb4java.Device
import org.usb4java.DeviceDescriptor
import org.usb4java.DeviceHandle
import org.usb4java.DeviceList
import org.usb4java.LibUsb

private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.DesktopUsbPrinter")

private const val TRANSFER_TIMEOUT_MS = 30_000L
/**
 * Accepts one to four hex digits per part.
 */
private val usbId = Regex("usb:([0-9a-fA-F]{1,4}):([0-9a-fA-F]{1,4})")

/** Interface number and bulk OUT endpoint of the device's first printer-class interface. */
private fun printerPort(dev: Device): Pair<Int, Byte>? {
    val cfg = ConfigDescriptor()
    if (LibUsb.getActiveConfigDescriptor(dev, cfg) != LibUsb.SUCCESS) return null
    try {
        for (i in cfg.iface()) for (a in i.altsetting()) {
            if (a.bInterfaceClass() != LibUsb.CLASS_PRINTER) continue
            val ep = a.endpoint().firstOrNull {
                // Bit 7 of the address clear means an OUT endpoint. The low two attribute bits
                // give the transfer type, which must be bulk.
                it.bEndpointAddress().toInt() and 0x80 == 0 && it.bmAttributes().toInt() and 3 == LibUsb.TRANSFER_TYPE_BULK.toInt()
            } ?: continue
            return a.bInterfaceNumber().toInt() to ep.bEndpointAddress()
        }
        return null
    } finally {
        LibUsb.freeConfigDescriptor(cfg)
    }
}

private fun descriptor(dev: Device) = DeviceDescriptor().takeIf { LibUsb.getDeviceDescriptor(dev, it) == LibUsb.SUCCESS }

/** Runs [block] over the devices of a fresh libusb context; [orElse] when libusb cannot start. */
private fun <T> withDevices(orElse: T, block: (List<Device>) -> T): T {
    val ctx = Context()
    if (LibUsb.init(ctx) != LibUsb.SUCCESS) return orElse
    val list = DeviceList()
    try {
        if (LibUsb.getDeviceList(ctx, list) < 0) return orElse
        // Passing true unreferences the devices as the list is freed, so Device values from block
        // must not be kept after it returns.
        try { return block(list.toList()) } finally { LibUsb.freeDeviceList(list, true) }
    } finally {
        LibUsb.exit(ctx)
    }
}

/** Writes a job with one bulk transfer to the printer-class interface of a USB printer. */
class DesktopUsbPrinter : UsbPrinterBackend {
    override fun write(id: String, bytes: ByteArray, vendorId: Short, productId: Short): PrintWriteResult {
        val reason = try {
            // Group 0 is the whole match, which holds non-hex letters and parses to null. Only
            // groups 1 and 2 are used.
            val g = usbId.matchEntire(id)?.groupValues?.map { it.toIntOrNull(16)?.toShort() }
            // With both ids zero, they are parsed from id instead: "usb:04b8:0202" gives 1208 and
            // 514. Values above 7fff wrap to negative shorts (ffff becomes -1), matching the
            // signed shorts the descriptor returns.
            val zero = vendorId == 0.toShort() && productId == 0.toShort()
            val vid = if (zero) g?.get(1) else vendorId
            val pid = if (zero) g?.get(2) else productId
            if (vid == null || pid == null) "invalid-id" else withDevices<String?>("usb-init-failed") { devices ->
                val dev = devices.firstOrNull { d -> descriptor(d)?.let { it.idVendor() == vid && it.idProduct() == pid } == true }
                    ?: return@withDevices "device-not-found"
                val port = printerPort(dev) ?: return@withDevices "no-printer-interface"
                val h = DeviceHandle()
                // On an open failure the libusb error name goes into the reason, and no handle is
                // closed.
                LibUsb.open(dev, h).let { if (it != LibUsb.SUCCESS) return@withDevices "open-failed: ${LibUsb.errorName(it)}" }
                try { send(h, port.first, port.second, bytes) } finally { LibUsb.close(h) }
            }
        } catch (t: Throwable) { // the native library may fail to load
            (if (t is LinkageError) "usb-init-failed: " else "usb-error: ") + (t.message ?: t::class.simpleName)
        }
        if (reason == null) return PrintWriteResult(true)
        log.warn("USB print to {} failed: {}", id, reason)
        return PrintWriteResult(false, reason)
    }

    /** Claims [iface] and sends [bytes] to [endpoint]; null on success, else the reason. */
    private fun send(h: DeviceHandle, iface: Int, endpoint: Byte, bytes: ByteArray): String? {
        // Records whether this call detached the kernel driver, so only then is it reattached at
        // the end.
        val detached = LibUsb.kernelDriverActive(h, iface) == 1 && LibUsb.detachKernelDriver(h, iface) == LibUsb.SUCCESS
        try {
            LibUsb.claimInterface(h, iface).let { if (it != LibUsb.SUCCESS) return "claim-failed: ${LibUsb.errorName(it)}" }
            try {
                val n = IntBuffer.allocate(1)
                // bulkTransfer needs a direct buffer. rewind moves the position back to 0 after
                // put, so all bytes are sent.
                val rc = LibUsb.bulkTransfer(h, endpoint, ByteBuffer.allocateDirect(bytes.size).put(bytes).rewind(), n, TRANSFER_TIMEOUT_MS)
                // Success needs every byte sent. A short transfer is reported with counts, e.g.
                // "(512 of 2048 bytes sent)".
                if (rc == LibUsb.SUCCESS && n[0] == bytes.size) return null
                return "transfer-failed: ${LibUsb.errorName(rc)} (${n[0]} of ${bytes.size} bytes sent)"
            } finally {
                // The nested finally blocks release the interface before the kernel driver is
                // reattached.
                LibUsb.releaseInterface(h, iface)
            }
        } finally {
            if (detached) LibUsb.attachKernelDriver(h, iface)
        }
    }
}

/** Lists the attached USB devices that have a printer-class interface. */
object DesktopUsbPrinterDiscovery {
    fun usbPrinters(): List<DiscoveredCandidate> = try {
        withDevices(emptyList()) { devices ->
            devices.mapNotNull { dev ->
                val d = descriptor(dev)?.takeIf { printerPort(dev) != null } ?: return@mapNotNull null
                // Masking with 0xffff turns negative shorts back into four unsigned hex digits,
                // e.g. -1 becomes "ffff".
                val vp = "%04x:%04x".format(d.idVendor().toInt() and 0xffff, d.idProduct().toInt() and 0xffff)
                DiscoveredCandidate("usb", "usb:$vp", "USB printer ${vp.uppercase()}", d.idVendor(), d.idProduct())
            }
        }
    } catch (t: Throwable) {
        log.warn("USB printer scan failed: {}", t.message ?: t::class.simpleName)
        emptyList()
    }
}
