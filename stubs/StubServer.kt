// Stand-in for the vendor's download server and the backend's health endpoint, which cannot be had
// here: a JDK HttpServer on 127.0.0.1 that serves the files under [root] and answers GET /health.
package io.pelvenor.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class StubServer(private val root: File, private var fixedPort: Int = 0) {
    private var server: HttpServer? = null

    /** The bound port; after a stop, [start] binds the same port again. */
    val port: Int get() = fixedPort

    val origin: String get() = "http://127.0.0.1:$fixedPort"

    fun start(): StubServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), fixedPort), 0)
        s.createContext("/") { ex ->
            val path = ex.requestURI.path
            val file = File(root, path.removePrefix("/")).canonicalFile
            val body = when {
                path == "/health" -> "ok".toByteArray()
                file.isFile && file.path.startsWith(root.canonicalPath) -> file.readBytes()
                else -> null
            }
            ex.sendResponseHeaders(if (body == null) 404 else 200, if (body == null) -1 else body.size.toLong())
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        s.start()
        fixedPort = s.address.port
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
