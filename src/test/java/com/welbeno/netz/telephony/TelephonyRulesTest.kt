/*
 * Pins down the pure telephony rules with plain JUnit asserts and no Android runtime: LinkQuality
 * grading from SNR and RSRQ, the headline and uplink note built from signal and link quality,
 * SignalHistory's rolling window, stability and cell-change markers, TimingAdvance's conversion to
 * metres per network generation, band naming and the neighbour sort order. Most cases sit on both
 * sides of a threshold, so moving any boundary by one makes a test fail.
 */
package com.welbeno.netz.telephony

import com.welbeno.netz.ui.main.NEIGHBOR_ORDER
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the cell readings: link quality, headline, history, timing advance, band names. */
class TelephonyRulesTest {

    @Test
    fun linkQualityThresholdsAndSnrBeforeRsrq() {
        // 13 is the lowest SNR still graded Clean and 0 the lowest still SlightlyDisturbed, so
        // these four rows fix both boundaries from each side.
        assertEquals(LinkQuality.Clean, LinkQuality.of(13, null))
        assertEquals(LinkQuality.SlightlyDisturbed, LinkQuality.of(12, null))
        assertEquals(LinkQuality.SlightlyDisturbed, LinkQuality.of(0, null))
        assertEquals(LinkQuality.Disturbed, LinkQuality.of(-1, null))
        // A plausible SNR decides alone; an implausible one hands over to RSRQ.
        assertEquals(LinkQuality.Clean, LinkQuality.of(20, -30))
        // SNR 41 counts as implausible here, so RSRQ -10 decides and the result is Clean.
        assertEquals(LinkQuality.Clean, LinkQuality.of(41, -10))
        // RSRQ alone at -15 grades SlightlyDisturbed, while SNR -24 is plausible and decides
        // Disturbed whatever RSRQ says.
        assertEquals(LinkQuality.SlightlyDisturbed, LinkQuality.of(null, -15))
        assertEquals(LinkQuality.Disturbed, LinkQuality.of(-24, -16))
        // SNR 41 is set aside and RSRQ -44 is rejected too, so nothing is left to judge and the
        // result is null rather than a guess.
        assertNull(LinkQuality.of(41, -44))
        assertNull(LinkQuality.of(null, null))
    }

    @Test
    fun headlineFallsBackToAdviceAndOtherwiseSummarises() {
        // The advice text is used whenever the signal is None, there is no measurement or the link
        // quality is null; the summary sentence appears only when all three are present.
        assertEquals(HeadlineGuidance(SignalQuality.None.advice, null),
            headlineGuidance(SignalQuality.None, LinkQuality.Disturbed, hasMeasurement = true))
        assertEquals(HeadlineGuidance(SignalQuality.Good.advice, null),
            headlineGuidance(SignalQuality.Good, LinkQuality.Disturbed, hasMeasurement = false))
        assertEquals(HeadlineGuidance(SignalQuality.Fair.advice, null),
            headlineGuidance(SignalQuality.Fair, null, hasMeasurement = true))

        // Weak reception on a disturbed link puts that link's reason into detail, while a clean
        // link leaves detail null.
        val weak = headlineGuidance(SignalQuality.Fair, LinkQuality.Disturbed, hasMeasurement = true)
        assertTrue(weak.text.startsWith("Schwacher Empfang und dazu stark gestört"))
        assertEquals(LinkQuality.Disturbed.reason, weak.detail)
        val good = headlineGuidance(SignalQuality.Good, LinkQuality.Clean, hasMeasurement = true)
        assertTrue(good.text.startsWith("Guter Empfang, saubere Verbindung"))
        assertNull(good.detail)

        // The uplink power note appears for Fair reception with a measurement, but not for Good
        // reception or without a measurement.
        assertNotNull(uplinkPowerNote(SignalQuality.Fair, hasMeasurement = true))
        assertNull(uplinkPowerNote(SignalQuality.Good, hasMeasurement = true))
        assertNull(uplinkPowerNote(SignalQuality.Poor, hasMeasurement = false))
    }

    /**
     * Builds a history with one sample per value, stepMillis apart starting at 0 and all marked
     * cell "A"; a null value is a gap with no reading.
     */
    private fun history(vararg dbm: Int?, stepMillis: Long = 5_000): SignalHistory =
        dbm.foldIndexed(SignalHistory.Empty) { i, h, v -> h + SignalSample(i * stepMillis, v, "A") }

    @Test
    fun historyWindowAndStability() {
        // Samples at 0 s, 30 s and 150 s: the one at 0 s is dropped once the newest is at 150 s,
        // while the one 120 s old stays, so the window reaches back at least 120 s but less than
        // 150 s.
        val windowed = SignalHistory.Empty +
            SignalSample(0, -90, null) + SignalSample(30_000, -91, null) + SignalSample(150_000, -92, null)
        assertEquals(listOf(30_000L, 150_000L), windowed.samples.map { it.elapsedMillis })

        // Nine measured values (the gap does not count), then ten over too short a span.
        assertEquals(SignalStability.Collecting, history(-90, -90, null, -90, -90, -90, -90, -90, -90, -90).stability())
        // Ten values 3 s apart span only 27 s, which counts as too short even though the count is
        // reached; at the default 5 s step the span is 45 s.
        assertEquals(SignalStability.Collecting, history(*Array(10) { -90 }, stepMillis = 3_000).stability())

        // Nine readings at -90 plus one more give these spreads: 6 dB is Stable, 7 to 12 dB is
        // Fluctuating and 13 dB is Unstable.
        val base = Array<Int?>(9) { -90 }
        assertEquals(SignalStability.Stable, history(*base, -96).stability())
        assertEquals(SignalStability.Fluctuating, history(*base, -97).stability())
        assertEquals(SignalStability.Fluctuating, history(*base, -102).stability())
        assertEquals(SignalStability.Unstable, history(*base, -103).stability())
        // minDbm is the weakest reading in the window.
        assertEquals(-103, history(*base, -103).minDbm)
    }

    @Test
    fun cellChangesSkipUnmarkedSamples() {
        // The null marker is skipped, so the second A is not a change; changes are recorded at A→B
        // (3 s), B→A (5 s) and A→C (6 s).
        val markers = listOf("A", null, "A", "B", "B", "A", "C")
        val history = markers.foldIndexed(SignalHistory.Empty) { i, h, m -> h + SignalSample(i * 1_000L, -90, m) }
        assertEquals(listOf(3_000L, 5_000L, 6_000L), history.cellChangeMarkers)
        // Three changes count as frequent, but dropping the last sample leaves two, which do not.
        assertTrue(history.hasFrequentCellChanges())
        assertFalse((SignalHistory(history.samples.dropLast(1))).hasFrequentCellChanges())
    }

    @Test
    fun timingAdvanceRanges() {
        // TA 10 on LTE gives 781 m, and TA 63 on GSM gives 34,902 m, about 554 m per step.
        assertEquals(TaDistance(781, TimingAdvance.LTE_UNIT_METERS), TimingAdvance.of(10, NetworkGeneration.Lte))
        assertEquals(34_902, TimingAdvance.of(63, NetworkGeneration.Gsm)?.meters)
        assertEquals(0, TimingAdvance.of(0, NetworkGeneration.Gsm)?.meters)
        // Valid ranges are 0 to 63 on GSM and 0 to 1282 on LTE; negative values, null, WCDMA and
        // NR all give null.
        assertNull(TimingAdvance.of(64, NetworkGeneration.Gsm))
        assertNotNull(TimingAdvance.of(1282, NetworkGeneration.Lte))
        assertNull(TimingAdvance.of(1283, NetworkGeneration.Lte))
        assertNull(TimingAdvance.of(-1, NetworkGeneration.Lte))
        assertNull(TimingAdvance.of(null, NetworkGeneration.Gsm))
        assertNull(TimingAdvance.of(5, NetworkGeneration.Wcdma))
        assertNull(TimingAdvance.of(5, NetworkGeneration.Nr))
    }

    @Test
    fun bandLabels() {
        // primaryBand takes the first listed band and is null for an empty list; only known bands
        // get a frequency suffix, so B250 stays bare.
        assertEquals(3, RadioBands.primaryBand(NetworkGeneration.Lte, listOf(3, 20)))
        assertNull(RadioBands.primaryBand(NetworkGeneration.Nr, emptyList()))
        assertEquals("B20 (800 MHz)", RadioBands.nameWithFrequency(NetworkGeneration.Lte, 20))
        assertEquals("n78 (3500 MHz)", RadioBands.nameWithFrequency(NetworkGeneration.Nr, 78))
        assertEquals("B250", RadioBands.nameWithFrequency(NetworkGeneration.Lte, 250))
    }

    /** Neighbours: strongest first, unmeasured last; ties by PCI, then channel, missing values last. */
    @Test
    fun neighbourOrder() {
        // Only dBm, PCI and ARFCN vary and everything else is fixed, so the comparator's
        // tie-breaks are tested on their own.
        fun cell(dbm: Int?, pci: Int?, arfcn: Int?) =
            NeighborCell(NetworkGeneration.Lte, null, null, null, null, "PCI", pci, "EARFCN", arfcn, emptyList(), dbm, 0)
        val cells = listOf(cell(null, 1, 1), cell(-90, null, 1), cell(-90, 5, null), cell(-90, 5, 300), cell(-70, 9, 9))
        // Expected order by index: the -70 cell first; then the -90 cells with PCI 5, channel 300
        // before the missing channel; then the -90 cell without a PCI; and the unmeasured cell
        // last.
        assertEquals(listOf(4, 3, 2, 1, 0), cells.sortedWith(NEIGHBOR_ORDER).map(cells::indexOf))
    }
}
