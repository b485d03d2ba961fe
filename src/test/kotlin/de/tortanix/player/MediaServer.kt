package de.tortanix.player

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A server on 127.0.0.1 for the player tests. Every GET is answered with a silent mono μ-law WAV
 * of [seconds] (Robolectric has no decoder for it, so it plays on the clock), except paths that
 * start with one of [failing], which get a body that no extractor or playlist parser reads, so
 * each try fails at once. POSTs get 204. Each request is recorded.
 */
class MediaServer(seconds: Int) : AutoCloseable {
    data class Request(val method: String, val uri: String, val userAgent: String?, val cookie: String?, val body: String)

    val requests = CopyOnWriteArrayList<Request>()
    val failing = CopyOnWriteArrayList<String>()
    private val wav = ByteBuffer.allocate(44 + 8000 * seconds).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()).putInt(36 + 8000 * seconds).put("WAVEfmt ".toByteArray())
        putInt(16).putShort(7).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
        put("data".toByteArray()).putInt(8000 * seconds)
        while (hasRemaining()) put(0xFF.toByte())
    }.array()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val uri = ex.requestURI.toString()
            requests += Request(ex.requestMethod, uri, ex.requestHeaders.getFirst("User-Agent"),
                ex.requestHeaders.getFirst("Cookie"), ex.requestBody.readBytes().decodeToString())
            try {
                when {
                    ex.requestMethod == "POST" -> ex.sendResponseHeaders(204, -1)
                    else -> {
                        val body = if (failing.any { uri.startsWith(it) }) "kaputt".toByteArray() else wav
                        ex.sendResponseHeaders(200, body.size.toLong())
                        ex.responseBody.write(body)
                    }
                }
            } catch (_: java.io.IOException) {
                // The player closed the connection early.
            }
            ex.close()
        }
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}"

    fun requestsTo(prefix: String) = requests.filter { it.uri.startsWith(prefix) }

    override fun close() = server.stop(0)
}
