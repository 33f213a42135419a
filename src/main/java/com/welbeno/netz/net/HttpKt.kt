@file:JvmName("HttpKt")

package com.welbeno.netz.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Öffnet eine HTTP-Verbindung mit den angegebenen Timeouts. */
fun openHttp(
    url: String,
    connectTimeoutMillis: Int,
    readTimeoutMillis: Int,
): HttpURLConnection =
    (URL(withBaseUrl(url)).openConnection() as HttpURLConnection).apply {
        // Both values are in milliseconds. Zero means no timeout.
        connectTimeout = connectTimeoutMillis
        readTimeout = readTimeoutMillis
    }

/**
 * Ist die JVM-Eigenschaft `netz.baseUrl` gesetzt, tritt sie an die Stelle von Schema, Host und
 * Port (Pfad und Query bleiben; siehe `stubs/`). Ohne sie bleibt die URL, wie sie ist.
 */
private fun withBaseUrl(url: String): String =
    System.getProperty("netz.baseUrl")?.let { it.trimEnd('/') + URL(url).file } ?: url

/** Wirft, falls die Antwort nicht HTTP 200 ist. */
@Throws(IOException::class)
fun HttpURLConnection.requireOk() {
    // Any code other than 200 throws, including other 2xx codes.
    if (responseCode != HttpURLConnection.HTTP_OK) {
        throw IOException("Server antwortet mit $responseCode")
    }
}
