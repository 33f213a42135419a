package com.welbeno.netz

import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL

/** The stub server of `stubs/` that surefire points `netz.baseUrl` at. */
internal val stubBase: String = System.getProperty("netz.baseUrl") ?: "http://127.0.0.1:8765"

/** A file the stub server serves, as text. */
internal fun stubText(path: String): String = URL(stubBase + path).readText()

/** Runs [block] with `netz.baseUrl` at a server on 127.0.0.1 whose every request [handler] answers. */
internal fun <T> withServer(handler: HttpHandler, block: (HttpServer) -> T): T {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/", handler)
    server.start()
    System.setProperty("netz.baseUrl", "http://127.0.0.1:${server.address.port}")
    try {
        return block(server)
    } finally {
        System.setProperty("netz.baseUrl", stubBase)
        server.stop(0)
    }
}

/**
 * Runs [block] with `netz.baseUrl` at a server on 127.0.0.1 that answers [routes] (path → status
 * and body) itself and fetches every other path from the stub server.
 */
internal fun <T> withStandIn(routes: Map<String, Pair<Int, String>>, block: () -> T): T =
    withServer({ exchange ->
        val path = exchange.requestURI.path
        val (code, body) = routes[path]?.let { (c, b) -> c to b.toByteArray() }
            ?: (URL(stubBase + path).openConnection() as HttpURLConnection).let { it.responseCode to it.inputStream.readBytes() }
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }) { block() }
