package com.welbeno.netz.speed

import com.welbeno.netz.net.percentOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of the speed check's result: ping median, speed and rating, partial, percent. */
class SpeedRulesTest {

    private fun result(
        pings: List<Long> = listOf(30),
        bytes: Long = 1_000_000,
        millis: Long = 1_000,
        expected: Long = 1_000_000,
        truncated: Boolean = false,
    ) = buildSpeedResult(pings, bytes, millis, expected, truncated, ActiveTransport.Cellular, "LTE")

    @Test
    fun pingIsTheMedianOfTheKeptSamples() {
        assertEquals(40L, result(pings = listOf(90, 40, 20)).pingMillis)
        assertEquals(35L, result(pings = listOf(50, 20, 30, 40)).pingMillis)
        assertNull(result(pings = emptyList()).pingMillis)
    }

    @Test
    fun speedAndRatingFromBytesAndDuration() {
        // 1 MB in 1 s is 8 Mbit/s.
        assertEquals(8.0, result().megabitsPerSecond, 1e-9)
        assertEquals(SpeedRating.Usable, result().rating)
        assertEquals(SpeedRating.Slow, result(bytes = 500_000).rating)
        assertEquals(SpeedRating.Good, result(bytes = 3_125_000).rating)
        assertEquals(0.0, result(millis = 0).megabitsPerSecond, 0.0)
    }

    @Test
    fun partialOnlyWhenTheDeadlineCutTheDownload() {
        assertTrue(result(bytes = 400_000, truncated = true).partial)
        assertTrue(result(expected = 0, truncated = true).partial)
        assertFalse(result(truncated = true).partial)
        assertFalse(result(bytes = 400_000).partial)
    }

    @Test
    fun percentIsUnknownWithoutTotal() {
        assertNull(percentOf(500, 0))
        assertNull(percentOf(500, -1))
        assertEquals(0, percentOf(0, 1_000))
        assertEquals(49, percentOf(499, 1_000))
        assertEquals(100, percentOf(1_000, 1_000))
    }
}
