/*
 * Gives the updater tests a throwaway HTTP server on a free localhost port, and base gives the
 * root URL for building download addresses.
 */
package com.zalrizo.desktop.updates

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A local HTTP server for the tests: GET /<name> answers files[name], else 404. */
fun serve(files: Map<String, ByteArray>): HttpServer =
    HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { ex ->
            val body = files[ex.requestURI.path.removePrefix("/")]
            // A length of -1 tells HttpExchange that no body follows, which a 404 uses here.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            // Closing the response body ends the exchange, even when nothing was written.
            ex.responseBody.use { if (body != null) it.write(body) }
        }
        start()
    }

/**
 * Port 0 at creation binds a free port, and address.port reports the one chosen.
 */
val HttpServer.base get() = "http://localhost:${address.port}/"
