package io.pelvenor.desk.desktop

/** Outcome of one printer write: [reason] says why it failed, or is null on success. */
data class PrintWriteResult(val ok: Boolean, val reason: String? = null)

/**
 * write must return, not throw: the busy guard is released only after it returns.
 */
interface TcpPrinter {
    fun write(host: String, port: Int, bytes: ByteArray): PrintWriteResult
}

interface UsbPrinterBackend {
    fun write(id: String, bytes: ByteArray, vendorId: Short, productId: Short): PrintWriteResult
}
