/*
 * Sends a print job over a plain TCP socket and reports the outcome as a PrintWriteResult instead
 * of throwing.
 */
package io.pelvenor.host.desktop

import io.pelvenor.desk.desktop.PrintWriteResult
import io.pelvenor.desk.desktop.TcpPrinter
import java.net.InetSocketAddress
import java.net.Socket
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.DesktopTcpPrinter")

private const val CONNECT_TIMEOUT_MS = 5_000
private const val IO_TIMEOUT_MS = 15_000

/** Raw-socket (port 9100 style) printer: connects, writes the whole job and closes. */
class DesktopTcpPrinter : TcpPrinter {
    override fun write(host: String, port: Int, bytes: ByteArray): PrintWriteResult {
        // The stage moves to write-failed once connected, so the reason shows which step failed.
        // The reason is the stage plus the exception message, or the class name when there is no
        // message.
        var stage = "connect-failed"
        return try {
            Socket().use { s ->
                s.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
                stage = "write-failed"
                s.soTimeout = IO_TIMEOUT_MS
                s.getOutputStream().apply { write(bytes); flush() }
                // Shutting down output after the flush signals the end of the job before the
                // socket closes.
                s.shutdownOutput()
            }
            PrintWriteResult(true)
        } catch (t: Throwable) {
            log.warn("TCP print to {}:{} failed: {}: {}", host, port, stage, t.toString())
            PrintWriteResult(false, "$stage: ${t.message ?: t::class.simpleName}")
        }
    }
}
