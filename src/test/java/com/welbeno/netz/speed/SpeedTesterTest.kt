package com.welbeno.netz.speed

import com.welbeno.netz.withServer
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SpeedTesterTest {

    /** A slow first connection set-up must not reach the ping median of the other four. */
    @Test
    fun firstPingIsLeftOut() {
        var heads = 0
        val progress = withServer({ exchange ->
            val head = exchange.requestMethod == "HEAD"
            if (head) Thread.sleep(listOf(900L, 0, 0, 300, 300)[heads++])
            exchange.sendResponseHeaders(200, if (head) -1 else 100_000)
            exchange.responseBody.use { if (!head) it.write(ByteArray(100_000)) }
        }) { runBlocking { SpeedTester().measure(ActiveTransport.Wifi, null).toList() } }
        assertEquals(List(SpeedTester.PING_SAMPLES) { SpeedTester.Progress.Ping(it, 5) }, progress.take(5))
        val result = (progress.last() as SpeedTester.Progress.Finished).result
        // Kept 0, 0, 300, 300 ms: the median is 150 (with the first it would be 300).
        assertTrue(result.pingMillis!! in 150L..280L)
        assertEquals(100_000L, result.bytesLoaded)
    }

    /** A server that fails ends the check in Failed with its message; a refused connection in its own. */
    @Test
    fun failingServerGivesFailedWithItsMessage() {
        withServer({ exchange -> exchange.sendResponseHeaders(500, -1); exchange.close() }) { server ->
            fun last() = runBlocking { SpeedTester().measure(ActiveTransport.Cellular, "LTE").toList().last() }
            assertEquals(SpeedTester.Progress.Failed("Server antwortet mit 500"), last())
            server.stop(0)
            assertEquals(SpeedTester.Progress.Failed("Keine Verbindung zum Server. Bitte Internetverbindung prüfen."), last())
        }
    }
}
