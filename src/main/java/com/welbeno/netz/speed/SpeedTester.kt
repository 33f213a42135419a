/*
 * Measures round-trip time and download throughput, reported as a cold Flow of Progress events.
 * measure first sends PING_SAMPLES HEAD requests through pingOnce and keeps every sample except
 * the first. It then opens the download with openDownload and reads it in 64 KiB chunks until the
 * stream ends, a read times out after data has arrived, or DEADLINE_MILLIS passes. Any error emits
 * one Failed event and ends the flow, and success ends with Finished. flowOn moves all of this
 * work onto Dispatchers.IO.
 */
package com.welbeno.netz.speed

import com.welbeno.netz.net.networkErrorMessage
import com.welbeno.netz.net.openHttp
import com.welbeno.netz.net.percentOf
import com.welbeno.netz.net.requireOk

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Verbindungstest, der Antwortzeit und Downloadgeschwindigkeit der aktiven
 * Verbindung misst.
 */
class SpeedTester(
    private val pingUrl: String = PING_URL,
    private val downloadUrl: String = DOWNLOAD_URL,
) {
    /**
     * Ping is emitted before each request, so completed runs 0 to 4 of total 5. Download(null) is
     * emitted before the download connection opens. Unless the flow is cancelled, it ends with
     * exactly one Finished or Failed.
     */
    sealed interface Progress {
        data class Ping(val completed: Int, val total: Int) : Progress
        data class Download(val percent: Int?) : Progress
        data class Finished(val result: SpeedResult) : Progress
        data class Failed(val message: String) : Progress
    }

    /**
     * Startet die Messung und meldet Fortschritt als [Progress]. Die Messung
     * läuft auf dem IO-Dispatcher.
     */
    fun measure(transport: ActiveTransport, networkType: String?): Flow<Progress> = flow {
        // Because index 0 is skipped, this list ends up with PING_SAMPLES - 1 values, which is 4.
        val samples = mutableListOf<Long>()
        for (index in 0 until PING_SAMPLES) {
            emit(Progress.Ping(index, PING_SAMPLES))
            // Any exception from pingOnce stops the whole measurement, so no download is
            // attempted.
            val sample = runCatching { pingOnce() }
                .getOrElse { throwable ->
                    emit(Progress.Failed(throwable.networkErrorMessage(PING_FAILED)))
                    return@flow
                }
            // Die erste Messung wird nicht gewertet.
            if (index > 0) samples.add(sample)
        }
        emit(Progress.Download(null))
        val connection = runCatching { openDownload() }
            .getOrElse { throwable ->
                emit(Progress.Failed(throwable.networkErrorMessage(DOWNLOAD_FAILED)))
                return@flow
            }
        // contentLengthLong is -1 when the server sends no length, and the coercion turns that
        // into 0.
        val expectedBytes = connection.contentLengthLong.coerceAtLeast(0)
        // Timing starts only after openDownload has returned, so connection setup is not part of
        // the measured duration.
        val startedAt = System.nanoTime()
        var bytes = 0L
        var durationMillis = 0L
        var deadlineReached = false
        try {
            val buffer = ByteArray(64 * 1024)
            var lastProgressMillis = 0L
            connection.inputStream.use { input ->
                while (true) {
                    // A timeout before the first byte is rethrown and reaches the Exception
                    // handler below, which reports Failed.
                    val read = try {
                        input.read(buffer)
                    } catch (throwable: SocketTimeoutException) {
                        // Ein Lese-Timeout nach bereits empfangenen Daten
                        // beendet die Messung vorzeitig.
                        if (bytes == 0L) throw throwable
                        deadlineReached = true
                        -1
                    }
                    if (read < 0) break
                    bytes += read
                    durationMillis = elapsedMillis(startedAt)
                    // The deadline is only checked after a read returns. If reads stall at 14 s,
                    // the read timeout fires near 29 s, and the elapsed time is taken at that
                    // point.
                    if (durationMillis >= DEADLINE_MILLIS) {
                        deadlineReached = true
                        break
                    }
                    // Progress is throttled to one event per 200 ms. With the last event at 200
                    // and a read finishing at 450, an event is emitted and 450 becomes the new
                    // mark.
                    if (durationMillis - lastProgressMillis >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressMillis = durationMillis
                        emit(Progress.Download(percentOf(bytes, expectedBytes)))
                    }
                }
            }
            // The elapsed time is taken again here because the loop may end without updating it,
            // for example on an empty body or a timeout.
            durationMillis = elapsedMillis(startedAt)
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            emit(Progress.Failed(throwable.networkErrorMessage(DOWNLOAD_FAILED)))
            return@flow
        } finally {
            // This runs on success, on failure and on cancellation alike.
            connection.disconnect()
        }
        emit(
            Progress.Finished(
                buildSpeedResult(
                    pingSamples = samples,
                    downloadBytes = bytes,
                    durationMillis = durationMillis,
                    expectedBytes = expectedBytes,
                    truncatedAtDeadline = deadlineReached,
                    transport = transport,
                    networkType = networkType,
                ),
            ),
        )
    }.flowOn(Dispatchers.IO)

    private fun pingOnce(): Long {
        val connection = openHttp(pingUrl, CONNECT_TIMEOUT_MILLIS, PING_READ_TIMEOUT_MILLIS).apply {
            requestMethod = "HEAD"
            useCaches = false
            setRequestProperty("Cache-Control", "no-cache")
        }
        val start = System.nanoTime()
        // The failure is captured rather than thrown so that the round-trip time is taken and the
        // body is drained before rethrowing.
        val failure = runCatching { connection.requireOk() }.exceptionOrNull()
        val rtt = elapsedMillis(start)
        // Antwort vollständig lesen und den Stream schließen.
        runCatching { connection.inputStream.use { it.readBytes() } }
        if (failure != null) {
            connection.disconnect()
            throw failure
        }
        return rtt
    }

    /**
     * The caller owns the returned connection and must disconnect it. On error, the connection is
     * disconnected here instead.
     */
    @Throws(IOException::class)
    private fun openDownload(): HttpURLConnection {
        val connection = openHttp(downloadUrl, CONNECT_TIMEOUT_MILLIS, READ_TIMEOUT_MILLIS).apply {
            useCaches = false
            // Requesting identity encoding keeps the counted bytes comparable with Content-Length.
            setRequestProperty("Accept-Encoding", "identity")
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            connection.requireOk()
            return connection
        } catch (error: Exception) {
            connection.disconnect()
            throw error
        }
    }

    /**
     * Integer division truncates, so 1_999_999 ns gives 1 ms.
     */
    private fun elapsedMillis(startedAtNanos: Long): Long =
        (System.nanoTime() - startedAtNanos) / 1_000_000

    companion object {
        const val BASE_URL = "https://speed.example/apps/netz"
        const val PING_URL = "https://speed.example/"
        const val DOWNLOAD_URL = "$BASE_URL/speedtest.bin"
        const val DEADLINE_MILLIS = 15_000L
        const val PING_SAMPLES = 5
        private const val CONNECT_TIMEOUT_MILLIS = 10_000
        private const val READ_TIMEOUT_MILLIS = 15_000
        private const val PING_READ_TIMEOUT_MILLIS = 10_000
        private const val PROGRESS_INTERVAL_MILLIS = 200L
        private const val PING_FAILED = "Antwortzeit nicht messbar"
        private const val DOWNLOAD_FAILED = "Verbindungstest fehlgeschlagen"
    }
}
